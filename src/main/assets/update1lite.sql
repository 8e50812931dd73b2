-- Version 8 -> 9: the tables and columns of the light (phone) edition of the base.
-- Each statement is run on its own: one that fails (e.g. a column already there) is skipped.
ALTER TABLE nums ADD COLUMN prefix TEXT;
ALTER TABLE nums ADD COLUMN suffix TEXT;
ALTER TABLE units ADD COLUMN unit_code TEXT;

CREATE TABLE IF NOT EXISTS vendors (
 _id SERIAL NOT NULL PRIMARY KEY,
 vendor_name TEXT
);
CREATE TABLE IF NOT EXISTS countries (
 _id SERIAL NOT NULL PRIMARY KEY,
 country_name TEXT,
 country_code TEXT
);
CREATE TABLE IF NOT EXISTS account_types (
 _id SERIAL NOT NULL PRIMARY KEY,
 type_name TEXT,
 parent_id INTEGER DEFAULT 0
);
INSERT OR IGNORE INTO account_types (_id, type_name, parent_id) VALUES (0, 'Customers', 0);
INSERT OR IGNORE INTO account_types (_id, type_name, parent_id) VALUES (1, 'Suppliers', 0);
INSERT OR IGNORE INTO account_types (_id, type_name, parent_id) VALUES (2, 'Own organisations', 0);
CREATE TABLE IF NOT EXISTS docs1 (
 _id SERIAL NOT NULL PRIMARY KEY,
 doc_name TEXT,
 doc_type INTEGER,
 doc_form TEXT,
 doc_editor TEXT
);

ALTER TABLE accounts ADD COLUMN account_type INTEGER DEFAULT 0;
ALTER TABLE accounts ADD COLUMN account_fullname TEXT;
ALTER TABLE accounts ADD COLUMN account_legaladdress TEXT;
ALTER TABLE accounts ADD COLUMN account_email TEXT;
ALTER TABLE accounts ADD COLUMN account_inn TEXT;
ALTER TABLE accounts ADD COLUMN account_kpp TEXT;
ALTER TABLE accounts ADD COLUMN account_okpo TEXT;
ALTER TABLE accounts ADD COLUMN account_ogrn TEXT;
ALTER TABLE accounts ADD COLUMN account_bank TEXT;
ALTER TABLE accounts ADD COLUMN account_bankcity TEXT;
ALTER TABLE accounts ADD COLUMN account_bik TEXT;
ALTER TABLE accounts ADD COLUMN account_accnum TEXT;
ALTER TABLE accounts ADD COLUMN account_corrnum TEXT;
ALTER TABLE accounts ADD COLUMN account_note TEXT;

ALTER TABLE invoices ADD COLUMN inv_ship_date TEXT;
ALTER TABLE invoices ADD COLUMN inv_active INTEGER DEFAULT 1;
ALTER TABLE invoices ADD COLUMN inv_changed INTEGER DEFAULT 0;
ALTER TABLE invoices ADD COLUMN inv_note TEXT;
ALTER TABLE invcitem ADD COLUMN invcitem_linenumber INTEGER;
