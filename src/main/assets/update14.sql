-- Version 14: goods without discount, expiry date, minimal stock.
ALTER TABLE items ADD COLUMN item_nodiscount INTEGER DEFAULT 0;
ALTER TABLE items ADD COLUMN item_expiry TEXT;
ALTER TABLE items ADD COLUMN item_min NUMERIC;
