-- Agreements (contracts) with partners.
CREATE TABLE IF NOT EXISTS agreement (
 _id SERIAL NOT NULL PRIMARY KEY,
 agr_account_id INTEGER,
 agr_num TEXT,
 agr_date TEXT,
 agr_end_date TEXT,
 agr_discount NUMERIC DEFAULT 0,
 agr_note TEXT
);
CREATE INDEX IF NOT EXISTS idx_agreement_account ON agreement (agr_account_id);
