-- Version 20: discount limit and options of goods, reserves.
ALTER TABLE items ADD COLUMN item_max_discount NUMERIC(4,2);
ALTER TABLE items ADD COLUMN item_options INTEGER DEFAULT 0;
ALTER TABLE invoices ADD COLUMN inv_reserve INTEGER DEFAULT 0;
ALTER TABLE qty_store ADD COLUMN qty_reserve NUMERIC(20,4) DEFAULT 0;
