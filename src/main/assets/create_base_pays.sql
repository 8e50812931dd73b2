-- Payments against documents.
CREATE TABLE IF NOT EXISTS pays (
 _id SERIAL NOT NULL PRIMARY KEY,
 pay_invoice_id INTEGER,
 pay_account_id INTEGER,
 pay_type INTEGER,
 pay_date TEXT,
 pay_sum NUMERIC DEFAULT 0,
 pay_num TEXT,
 pay_note TEXT
);
CREATE INDEX IF NOT EXISTS idx_pays_invoice ON pays (pay_invoice_id);
