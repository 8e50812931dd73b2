-- Version 10: price levels of goods and the price level of a partner.
ALTER TABLE items ADD COLUMN item_price_vendor NUMERIC;
ALTER TABLE items ADD COLUMN item_price_discount NUMERIC;
ALTER TABLE items ADD COLUMN item_price_partner NUMERIC;
ALTER TABLE items ADD COLUMN item_price_megapartner NUMERIC;
ALTER TABLE accounts ADD COLUMN account_discount_price INTEGER DEFAULT 0;
