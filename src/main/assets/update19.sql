-- Version 19: print form options.
ALTER TABLE docs1 ADD COLUMN doc_note TEXT;
ALTER TABLE docs1 ADD COLUMN doc_outname TEXT;
ALTER TABLE docs1 ADD COLUMN doc_options TEXT;
