-- Version 16: more partner details.
ALTER TABLE accounts ADD COLUMN account_swift TEXT;
ALTER TABLE accounts ADD COLUMN account_iban TEXT;
ALTER TABLE accounts ADD COLUMN account_contract TEXT;
ALTER TABLE accounts ADD COLUMN account_www TEXT;
ALTER TABLE accounts ADD COLUMN account_fax TEXT;
ALTER TABLE accounts ADD COLUMN account_person TEXT;
ALTER TABLE accounts ADD COLUMN account_person1 TEXT;
ALTER TABLE accounts ADD COLUMN account_person2 TEXT;
