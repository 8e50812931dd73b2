-- Version 9: vendor, country and customs data of goods.
ALTER TABLE items ADD COLUMN item_vendor_id INTEGER REFERENCES vendors(_id);
ALTER TABLE items ADD COLUMN item_vendor_code TEXT;
ALTER TABLE items ADD COLUMN item_country_id INTEGER REFERENCES countries(_id);
ALTER TABLE items ADD COLUMN item_gtd TEXT;
ALTER TABLE items ADD COLUMN item_weight NUMERIC;
ALTER TABLE items ADD COLUMN item_note TEXT;
ALTER TABLE items ADD COLUMN item_description TEXT;
