-- Seed data of a new orders database (the asset named by R.string.asset_sql_file).

-- counters: the next item code, account code and document numbers
INSERT OR IGNORE INTO nums (_id, cnt) VALUES (1, 1);
INSERT OR IGNORE INTO nums (_id, cnt) VALUES (2, 1);
INSERT OR IGNORE INTO nums (_id, cnt) VALUES (3, 1);
INSERT OR IGNORE INTO nums (_id, cnt) VALUES (4, 1);
INSERT OR IGNORE INTO nums (_id, cnt) VALUES (17, 1);
INSERT OR IGNORE INTO nums (_id, cnt) VALUES (18, 1);
-- own organisation account, default VAT %
INSERT OR IGNORE INTO nums (_id, cnt) VALUES (5, 3);
INSERT OR IGNORE INTO nums (_id, cnt) VALUES (6, 0);
-- default partners of new documents (0: ask), form printed on accept (0: none)
INSERT OR IGNORE INTO nums (_id, cnt) VALUES (7, 0);
INSERT OR IGNORE INTO nums (_id, cnt) VALUES (8, 0);
INSERT OR IGNORE INTO nums (_id, cnt) VALUES (9, 0);
-- highest discount %, store, default unit of new goods (the first unit of the units list)
INSERT OR IGNORE INTO nums (_id, cnt) VALUES (12, 99.99);
INSERT OR IGNORE INTO nums (_id, cnt) VALUES (16, 0);
INSERT OR IGNORE INTO nums (_id, cnt) VALUES (25, 1);

INSERT OR IGNORE INTO account_types (_id, type_name, parent_id) VALUES (0, 'Customers', 0);
INSERT OR IGNORE INTO account_types (_id, type_name, parent_id) VALUES (1, 'Suppliers', 0);
INSERT OR IGNORE INTO account_types (_id, type_name, parent_id) VALUES (2, 'Own organisations', 0);

-- the own organisation (nums 5)
INSERT OR IGNORE INTO accounts (_id, account_name, account_code, account_type, account_fullname)
 VALUES (3, 'My company', '3', 2, 'My company');

INSERT INTO status (status_name) VALUES ('New');
INSERT INTO status (status_name) VALUES ('In progress');
INSERT INTO status (status_name) VALUES ('Shipped');
INSERT INTO status (status_name) VALUES ('Closed');

INSERT INTO paytypes (paytypes_name) VALUES ('Cash');
INSERT INTO paytypes (paytypes_name) VALUES ('Card');
INSERT INTO paytypes (paytypes_name) VALUES ('Bank transfer');
INSERT INTO paytypes (paytypes_name) VALUES ('On credit');
INSERT INTO paytypes (paytypes_name) VALUES ('Other');

INSERT INTO users (user_name) VALUES ('admin');

INSERT INTO convert (conv_from, conv_to, conv_ratio) VALUES ('kg', 'g', 1000);
INSERT INTO convert (conv_from, conv_to, conv_ratio) VALUES ('t', 'kg', 1000);
INSERT INTO convert (conv_from, conv_to, conv_ratio) VALUES ('l', 'ml', 1000);
INSERT INTO convert (conv_from, conv_to, conv_ratio) VALUES ('m3', 'l', 1000);
INSERT INTO convert (conv_from, conv_to, conv_ratio) VALUES ('m', 'cm', 100);
INSERT INTO convert (conv_from, conv_to, conv_ratio) VALUES ('m', 'mm', 1000);
INSERT INTO convert (conv_from, conv_to, conv_ratio) VALUES ('km', 'm', 1000);
INSERT INTO convert (conv_from, conv_to, conv_ratio) VALUES ('m2', 'cm2', 10000);
INSERT INTO convert (conv_from, conv_to, conv_ratio) VALUES ('dozen', 'pcs', 12);
INSERT INTO convert (conv_from, conv_to, conv_ratio) VALUES ('h', 'min', 60);
INSERT INTO convert (conv_from, conv_to, conv_ratio) VALUES ('pair', 'pcs', 2);
