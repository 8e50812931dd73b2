-- Version 11: amounts without VAT in document lines, partners without VAT.
ALTER TABLE invcitem ADD COLUMN invcitem_price_novat NUMERIC DEFAULT 0;
ALTER TABLE invcitem ADD COLUMN invcitem_total_novat NUMERIC DEFAULT 0;
ALTER TABLE invcitem ADD COLUMN invcitem_total_vat NUMERIC DEFAULT 0;
ALTER TABLE accounts ADD COLUMN account_no_vat INTEGER DEFAULT 0;
