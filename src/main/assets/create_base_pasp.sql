-- Identity documents (passports) of private partners.
CREATE TABLE IF NOT EXISTS pasp (
 _id SERIAL NOT NULL PRIMARY KEY,
 pasp_account_id INTEGER,
 pasp_series TEXT,
 pasp_number TEXT,
 pasp_issued_by TEXT,
 pasp_issue_date TEXT,
 pasp_birth_date TEXT,
 pasp_address TEXT
);
CREATE INDEX IF NOT EXISTS idx_pasp_account ON pasp (pasp_account_id);
