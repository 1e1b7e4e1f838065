-- Made-up sample citations for the local stand-in server (stubs/server.py). A row says that the source
-- verse (source_book_id, source_chapter_num, source_verse_num) cites the reference verse; both are verses
-- of the sample content database (content.sql).
CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');

CREATE TABLE citations (id INTEGER PRIMARY KEY, source_title TEXT, source_subtitle TEXT, source_book_id INTEGER,
	source_chapter_num INTEGER, source_verse_num INTEGER, ref_book_id INTEGER, ref_chapter_num INTEGER, ref_verse_num INTEGER);
INSERT INTO citations VALUES (1, 'Matthew 5:5', 'Friends of the light', 47, 5, 5, 29, 55, 5);
INSERT INTO citations VALUES (2, 'Philippians 4:2', 'Bread sent down the river road', 57, 4, 2, 29, 55, 1);
INSERT INTO citations VALUES (3, 'Isaiah 55:1', 'Come down to the river', 29, 55, 1, 1, 2, 2);
INSERT INTO citations VALUES (4, 'Genesis 1:2', 'Light on the high places', 1, 1, 2, 47, 5, 5);
INSERT INTO citations VALUES (5, 'Isaiah 55:6', 'The lamp is lit at dusk', 29, 55, 6, 1, 1, 2);
INSERT INTO citations VALUES (6, 'Matthew 5:4', 'Bread at the gate', 47, 5, 4, 29, 55, 1);
