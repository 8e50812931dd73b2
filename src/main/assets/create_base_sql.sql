-- Orders database, schema version 20.
-- Run by OrdersDatabase.runSqlAsset: statements end with a semicolon, lines starting with two
-- dashes are skipped, "_id SERIAL NOT NULL PRIMARY KEY" becomes an SQLite autoincrement key.
-- No semicolon may appear inside a statement.

-- counters and settings: 1 item code, 2 account code, 3/4/18/17 document numbers of types
-- 0/1/2/3, 5 own organisation account, 6 default VAT %, 7/8 default partner of new purchase /
-- other documents, 9 form printed on accept, 12 max discount %, 16 store, 25 default unit
CREATE TABLE IF NOT EXISTS nums (
 _id INTEGER PRIMARY KEY,
 cnt NUMERIC,
 prefix TEXT,
 suffix TEXT
);

CREATE TABLE IF NOT EXISTS units (
 _id SERIAL NOT NULL PRIMARY KEY,
 unit_name TEXT,
 unit_code TEXT
);

CREATE TABLE IF NOT EXISTS groups (
 _id SERIAL NOT NULL PRIMARY KEY,
 group_name TEXT
);

CREATE TABLE IF NOT EXISTS vendors (
 _id SERIAL NOT NULL PRIMARY KEY,
 vendor_name TEXT
);

CREATE TABLE IF NOT EXISTS countries (
 _id SERIAL NOT NULL PRIMARY KEY,
 country_name TEXT,
 country_code TEXT
);

CREATE TABLE IF NOT EXISTS status (
 _id SERIAL NOT NULL PRIMARY KEY,
 status_name TEXT
);

CREATE TABLE IF NOT EXISTS paytypes (
 _id SERIAL NOT NULL PRIMARY KEY,
 paytypes_name TEXT
);

-- partner groups (a tree by parent_id): 0 customers, 1 suppliers, 2 own organisations
CREATE TABLE IF NOT EXISTS account_types (
 _id SERIAL NOT NULL PRIMARY KEY,
 type_name TEXT,
 parent_id INTEGER DEFAULT 0
);

CREATE TABLE IF NOT EXISTS accounts (
 _id SERIAL NOT NULL PRIMARY KEY,
 account_name TEXT,
 account_code TEXT,
 account_type INTEGER DEFAULT 0,
 account_fullname TEXT,
 account_address TEXT,
 account_legaladdress TEXT,
 account_phone TEXT,
 account_fax TEXT,
 account_email TEXT,
 account_www TEXT,
 account_inn TEXT,
 account_kpp TEXT,
 account_okpo TEXT,
 account_ogrn TEXT,
 account_bank TEXT,
 account_bankcity TEXT,
 account_bik TEXT,
 account_accnum TEXT,
 account_corrnum TEXT,
 account_swift TEXT,
 account_iban TEXT,
 account_contract TEXT,
 account_person TEXT,
 account_person1 TEXT,
 account_person2 TEXT,
 account_note TEXT,
 account_description TEXT,
 account_discount NUMERIC DEFAULT 0,
 account_discount_price INTEGER DEFAULT 0,
 account_no_vat INTEGER DEFAULT 0
);

-- units, groups, vendors and countries in use by goods cannot be deleted (0 is stored as NULL)
CREATE TABLE IF NOT EXISTS items (
 _id SERIAL NOT NULL PRIMARY KEY,
 item_code TEXT,
 item_name TEXT,
 item_price NUMERIC DEFAULT 0,
 item_num NUMERIC DEFAULT 0,
 item_unit_id INTEGER REFERENCES units(_id),
 item_group_id INTEGER REFERENCES groups(_id),
 item_num_in_pack NUMERIC DEFAULT 1,
 item_vat NUMERIC DEFAULT 0,
 item_is_service INTEGER DEFAULT 0,
 item_art TEXT,
 item_note TEXT,
 item_description TEXT,
 item_vendor_id INTEGER REFERENCES vendors(_id),
 item_vendor_code TEXT,
 item_country_id INTEGER REFERENCES countries(_id),
 item_gtd TEXT,
 item_weight NUMERIC,
 item_expiry TEXT,
 item_min NUMERIC,
 item_cost NUMERIC,
 item_price_vendor NUMERIC,
 item_price_discount NUMERIC,
 item_price_partner NUMERIC,
 item_price_megapartner NUMERIC,
 item_nodiscount INTEGER DEFAULT 0,
 item_max_discount NUMERIC(4,2),
 item_options INTEGER DEFAULT 0,
 item_changed INTEGER DEFAULT 0,
 item_mark INTEGER DEFAULT 0
);

-- a barcode belongs to one item: an item with barcodes can only be deleted after them
CREATE TABLE IF NOT EXISTS barcodes (
 code TEXT,
 item_id INTEGER REFERENCES items(_id),
 is_pack INTEGER DEFAULT 0
);

-- documents: inv_type 0 purchase, 1 sale, 2 return to supplier, 3 return from buyer
CREATE TABLE IF NOT EXISTS invoices (
 _id SERIAL NOT NULL PRIMARY KEY,
 inv_type INTEGER DEFAULT 0,
 inv_num TEXT,
 inv_date TEXT,
 inv_ship_date TEXT,
 inv_partner_id INTEGER,
 inv_org_id INTEGER,
 inv_store_id INTEGER,
 inv_pay_type INTEGER REFERENCES paytypes(_id),
 inv_status_id INTEGER REFERENCES status(_id),
 inv_discount NUMERIC DEFAULT 0,
 inv_accept INTEGER DEFAULT 0,
 inv_active INTEGER DEFAULT 1,
 inv_changed INTEGER DEFAULT 0,
 inv_reserve INTEGER DEFAULT 0,
 inv_uuid TEXT,
 inv_note TEXT,
 inv_description TEXT
);

-- document lines: goods used in a document cannot be deleted
CREATE TABLE IF NOT EXISTS invcitem (
 _id SERIAL NOT NULL PRIMARY KEY,
 invcitem_invoice_id INTEGER REFERENCES invoices(_id),
 invcitem_item_id INTEGER REFERENCES items(_id),
 invcitem_linenumber INTEGER,
 invcitem_qty NUMERIC DEFAULT 0,
 invcitem_price NUMERIC DEFAULT 0,
 invcitem_price_novat NUMERIC DEFAULT 0,
 invcitem_total_novat NUMERIC DEFAULT 0,
 invcitem_vat NUMERIC DEFAULT 0,
 invcitem_total_vat NUMERIC DEFAULT 0,
 invcitem_total NUMERIC DEFAULT 0,
 invcitem_cost NUMERIC,
 invcitem_isout INTEGER DEFAULT 0,
 invcitem_note TEXT
);

-- item pictures, base64 JPEG text
CREATE TABLE IF NOT EXISTS image (
 _id SERIAL NOT NULL PRIMARY KEY,
 image_item_id INTEGER,
 image_image TEXT
);

-- stock by store
CREATE TABLE IF NOT EXISTS qty_store (
 _id SERIAL NOT NULL PRIMARY KEY,
 qty_item_id INTEGER,
 qty_store_id INTEGER,
 qty_qty NUMERIC DEFAULT 0,
 qty_reserve NUMERIC(20,4) DEFAULT 0
);

-- print forms and reports (doc_type: 0-3 documents, 10 item card, 11 item list, 13 reports ...)
CREATE TABLE IF NOT EXISTS docs1 (
 _id SERIAL NOT NULL PRIMARY KEY,
 doc_name TEXT,
 doc_type INTEGER,
 doc_form TEXT,
 doc_note TEXT,
 doc_outname TEXT,
 doc_editor TEXT,
 doc_options TEXT
);

-- unit conversions
CREATE TABLE IF NOT EXISTS convert (
 _id SERIAL NOT NULL PRIMARY KEY,
 conv_from TEXT,
 conv_to TEXT,
 conv_ratio NUMERIC
);

-- extra named values of documents, goods and partners
CREATE TABLE IF NOT EXISTS invoice_params (
 _id SERIAL NOT NULL PRIMARY KEY,
 param_invoice_id INTEGER,
 param_name TEXT,
 param_value TEXT
);

CREATE TABLE IF NOT EXISTS item_params (
 _id SERIAL NOT NULL PRIMARY KEY,
 param_item_id INTEGER,
 param_name TEXT,
 param_value TEXT
);

CREATE TABLE IF NOT EXISTS account_params (
 _id SERIAL NOT NULL PRIMARY KEY,
 param_account_id INTEGER,
 param_name TEXT,
 param_value TEXT
);

CREATE TABLE IF NOT EXISTS user_groups (
 _id SERIAL NOT NULL PRIMARY KEY,
 ugroup_name TEXT
);

CREATE TABLE IF NOT EXISTS users (
 _id SERIAL NOT NULL PRIMARY KEY,
 user_name TEXT,
 user_group_id INTEGER,
 user_note TEXT
);

CREATE INDEX IF NOT EXISTS idx_items_code ON items (item_code);
CREATE INDEX IF NOT EXISTS idx_barcodes_code ON barcodes (code);
CREATE INDEX IF NOT EXISTS idx_invcitem_invoice ON invcitem (invcitem_invoice_id);
CREATE INDEX IF NOT EXISTS idx_image_item ON image (image_item_id);
