-- Version 17: marked goods, search by item code.
ALTER TABLE items ADD COLUMN item_mark INTEGER DEFAULT 0;
CREATE INDEX IF NOT EXISTS idx_items_code ON items (item_code);
