-- Version 13: stores.
ALTER TABLE invoices ADD COLUMN inv_store_id INTEGER;
CREATE TABLE IF NOT EXISTS qty_store (
 _id SERIAL NOT NULL PRIMARY KEY,
 qty_item_id INTEGER,
 qty_store_id INTEGER,
 qty_qty NUMERIC DEFAULT 0
);
