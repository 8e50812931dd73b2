-- Version 18: cost of goods.
ALTER TABLE items ADD COLUMN item_cost NUMERIC;
ALTER TABLE invcitem ADD COLUMN invcitem_cost NUMERIC;
