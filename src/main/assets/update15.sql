-- Version 15: notes of document lines, lines given out.
ALTER TABLE invcitem ADD COLUMN invcitem_note TEXT;
ALTER TABLE invcitem ADD COLUMN invcitem_isout INTEGER DEFAULT 0;
