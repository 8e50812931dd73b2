-- Version 12: document identity for the exchange, own organisation, descriptions.
ALTER TABLE invoices ADD COLUMN inv_uuid TEXT;
ALTER TABLE invoices ADD COLUMN inv_org_id INTEGER;
ALTER TABLE invoices ADD COLUMN inv_description TEXT;
ALTER TABLE accounts ADD COLUMN account_description TEXT;
