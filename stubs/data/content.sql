-- Made-up sample content for the local stand-in server (stubs/server.py), written for this project.
-- The text is invented; only book names and ids follow views/VerseAdapterView's reference table.
-- Column order of every table is the cursor order of the DAOs that read it.
CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');

CREATE TABLE version_info (version_major INTEGER, version_minor INTEGER);
INSERT INTO version_info VALUES (1, 6);

CREATE TABLE volumes (id INTEGER PRIMARY KEY, title TEXT, short_title TEXT, version_id INTEGER, sort_order INTEGER);
INSERT INTO volumes VALUES (1, 'Old Testament', 'OT', 1, 1);
INSERT INTO volumes VALUES (2, 'New Testament', 'NT', 1, 2);
INSERT INTO volumes VALUES (3, 'Hymns', 'Hymns', 1, 3);

CREATE TABLE books (id INTEGER PRIMARY KEY, gw_book_id INTEGER, short_title TEXT, title TEXT, lds_ref TEXT, no_summary INTEGER, yancey_ref TEXT);
INSERT INTO books VALUES (1, 1, 'Gen.', 'Genesis', 'gen', 0, 'GEN');
INSERT INTO books VALUES (29, 23, 'Isa.', 'Isaiah', 'isa', 0, 'ISA');
INSERT INTO books VALUES (47, 40, 'Matt.', 'Matthew', 'matt', 0, 'MAT');
INSERT INTO books VALUES (57, 50, 'Philip.', 'Philippians', 'philip', 0, 'PHP');
INSERT INTO books VALUES (200, 0, 'Hymns', 'Hymns', 'hymns', 1, '');

CREATE TABLE has_books (id INTEGER PRIMARY KEY, version_id INTEGER, book_id INTEGER, volume_id INTEGER, sort_order INTEGER);
INSERT INTO has_books VALUES (1, 1, 1, 1, 1);
INSERT INTO has_books VALUES (2, 1, 29, 1, 2);
INSERT INTO has_books VALUES (3, 1, 47, 2, 1);
INSERT INTO has_books VALUES (4, 1, 57, 2, 2);
INSERT INTO has_books VALUES (5, 1, 200, 3, 1);

-- content is filled from the verses at the end of this file.
CREATE TABLE chapters (id INTEGER PRIMARY KEY, book_id INTEGER, version_id INTEGER, chapter_number INTEGER,
	summary_short TEXT, title TEXT, sort_order INTEGER, content TEXT, volume_id INTEGER, next_chapter_id INTEGER,
	prev_chapter_id INTEGER, summary_long TEXT, versed_content INTEGER, source TEXT, volume_state INTEGER,
	book_state INTEGER, chapter_state INTEGER, audio_url TEXT, video_url TEXT);
INSERT INTO chapters VALUES (9, 1, 1, 0, 'How this sample book is laid out.', 'Genesis Introduction', 0, '', 1, 1, 0,
	'A short note before the first chapter. Its paragraphs carry no verse numbers.', 0, 'sample', 0, 0, 0, NULL, NULL);
INSERT INTO chapters VALUES (1, 1, 1, 1, 'The first morning; light settles on the hills and dry land rises.', 'Genesis 1', 1, '', 1, 2, 9,
	'Darkness and water before the first morning; light, land and green things in turn.', 1, 'sample', 0, 0, 0,
	'https://media.example/media/sample.mp3', NULL);
INSERT INTO chapters VALUES (2, 1, 1, 2, 'A day of rest; a river leaves the garden in four streams.', 'Genesis 2', 2, '', 1, 2286, 1,
	'The garden at rest, its river and its keeper.', 1, 'sample', 0, 0, 0, NULL, NULL);
INSERT INTO chapters VALUES (2286, 29, 1, 55, 'An invitation to the thirsty; a lamp lit at dusk.', 'Isaiah 55', 3, '', 1, 0, 2,
	'The thirsty are called to the river, and strangers come toward the light.', 1, 'sample', 0, 0, 0, NULL, NULL);
INSERT INTO chapters VALUES (3657, 47, 1, 5, 'A teacher speaks on the hill above the lake.', 'Matthew 5', 4, '', 2, 3658, 0,
	'Sayings about quiet hearts, shared bread and the light of friends.', 1, 'sample', 0, 0, 0, NULL, NULL);
INSERT INTO chapters VALUES (3658, 47, 1, 6, 'The fishermen mend their nets.', 'Matthew 6', 5, '', 2, 3361, 3657,
	'Evening by the water; the nets and the boats.', 1, 'sample', 0, 0, 0, NULL, NULL);
INSERT INTO chapters VALUES (3361, 57, 1, 4, 'A letter ends with greetings and thanks.', 'Philippians 4', 6, '', 2, 0, 3658,
	'The closing lines of a letter to friends.', 1, 'sample', 0, 0, 0, NULL, NULL);
INSERT INTO chapters VALUES (5001, 200, 1, 1, 'Hymn 1', 'Morning Breaks on the Quiet Hills', 7, '', 3, 5341, 0,
	'', 1, 'sample', 0, 0, 0, NULL, NULL);
INSERT INTO chapters VALUES (5341, 200, 1, 341, 'Hymn 341', 'Bread Upon the Table', 8, '', 3, 0, 5001,
	'', 1, 'sample', 0, 0, 0, NULL, NULL);

-- Footnote markers in a verse: <a href='scriptures://foot?CHAPTER_ID#REFERENCE'>word</a>; the reference
-- names rows of footnotes (chapter_id, reference).
CREATE TABLE verses (id INTEGER PRIMARY KEY, book_id INTEGER, chapter_number INTEGER, verse TEXT, verse_number INTEGER,
	version_id INTEGER, volume_id INTEGER, chapter_id INTEGER, sort_order INTEGER);
INSERT INTO verses VALUES (1, 1, 0, 'These pages are sample text written for testing the reader. The book names are real, the words are not.', 0, 1, 1, 9, 1);
INSERT INTO verses VALUES (2, 1, 0, 'Chapters with verse numbers follow; footnote links, citations and an audio recording appear in the first chapter.', 0, 1, 1, 9, 2);
INSERT INTO verses VALUES (3, 1, 1, 'Before the first morning the deep lay still, and a slow wind crossed the dark water.', 1, 1, 1, 1, 1);
INSERT INTO verses VALUES (4, 1, 1, 'Then a word was spoken over the hills, and <a href=''scriptures://foot?1#2a''>light</a> came down and rested on the high places.', 2, 1, 1, 1, 2);
INSERT INTO verses VALUES (5, 1, 1, 'The light was named day and the dark was named night, and each was given an hour of its own.', 3, 1, 1, 1, 3);
INSERT INTO verses VALUES (6, 1, 1, 'The water drew back into one basin, and the dry land rose up, warm as bread from the oven.', 4, 1, 1, 1, 4);
INSERT INTO verses VALUES (7, 1, 1, 'Green things sprang from the soil, each one carrying its seed, and the land was glad.', 5, 1, 1, 1, 5);
INSERT INTO verses VALUES (8, 1, 2, 'When the work was done there came a morning of rest, and the garden was quiet.', 1, 1, 1, 2, 1);
INSERT INTO verses VALUES (9, 1, 2, 'A <a href=''scriptures://foot?2#2a''>river</a> ran out of the garden to water it, and past the gate it split into four streams.', 2, 1, 1, 2, 2);
INSERT INTO verses VALUES (10, 1, 2, 'The first stream bent toward the east, through a country of yellow stone.', 3, 1, 1, 2, 3);
INSERT INTO verses VALUES (11, 1, 2, 'A keeper was placed in the garden to tend it, and he walked its paths in the cool of the evening.', 4, 1, 1, 2, 4);
INSERT INTO verses VALUES (12, 29, 55, 'Come down to the <a href=''scriptures://foot?2286#1a''>river</a>, all you who are dry; the water there asks no coin.', 1, 1, 1, 2286, 1);
INSERT INTO verses VALUES (13, 29, 55, 'Why trade your silver for a crust of bread, and your strength for a meal that leaves you empty?', 2, 1, 1, 2286, 2);
INSERT INTO verses VALUES (14, 29, 55, 'Turn your ear this way and listen, and your heart will wake like a field after rain.', 3, 1, 1, 2286, 3);
INSERT INTO verses VALUES (15, 29, 55, 'A guide is set among the peoples, one who walks ahead and waits at every ford.', 4, 1, 1, 2286, 4);
INSERT INTO verses VALUES (16, 29, 55, 'Strangers from far countries will come running, drawn by the <a href=''scriptures://foot?2286#5a''>light</a> that rests upon you.', 5, 1, 1, 2286, 5);
INSERT INTO verses VALUES (17, 29, 55, 'The lamp is lit at dusk; go out to meet it before the road grows dark.', 6, 1, 1, 2286, 6);
INSERT INTO verses VALUES (18, 29, 55, 'Let the traveller leave the crooked path, and he will find a warm door standing open.', 7, 1, 1, 2286, 7);
INSERT INTO verses VALUES (19, 47, 5, 'The teacher climbed the low <a href=''scriptures://foot?3657#1a''>hill</a> above the lake, and the people sat down in the grass around him.', 1, 1, 2, 3657, 1);
INSERT INTO verses VALUES (20, 47, 5, 'He looked at them for a long while, and then he began to speak.', 2, 1, 2, 3657, 2);
INSERT INTO verses VALUES (21, 47, 5, 'Glad is the one who keeps a quiet heart, for the morning will find that one rested and ready.', 3, 1, 2, 3657, 3);
INSERT INTO verses VALUES (22, 47, 5, 'Glad is the one who shares <a href=''scriptures://foot?3657#4a''>bread</a> at the gate, for that table will never stand bare.', 4, 1, 2, 3657, 4);
INSERT INTO verses VALUES (23, 47, 5, 'Glad are those who mend old quarrels, for they will be counted as friends of the <a href=''scriptures://foot?3657#5a''>light</a>.', 5, 1, 2, 3657, 5);
INSERT INTO verses VALUES (24, 47, 5, 'A kind word costs little and travels far; send it ahead of you like a runner.', 6, 1, 2, 3657, 6);
INSERT INTO verses VALUES (25, 47, 5, 'Do your work in plain sight, so that others may find their own way home by it.', 7, 1, 2, 3657, 7);
INSERT INTO verses VALUES (26, 47, 5, 'Whoever plants a tree for the next summer does well; whoever plants one for the next hundred does better.', 8, 1, 2, 3657, 8);
INSERT INTO verses VALUES (27, 47, 5, 'When the sun went down he stopped, and the people went home along the shore.', 9, 1, 2, 3657, 9);
INSERT INTO verses VALUES (28, 47, 6, 'At evening the fishermen drew their boats onto the sand and spread their nets to dry.', 1, 1, 2, 3658, 1);
INSERT INTO verses VALUES (29, 47, 6, 'They mended every torn square by lamplight, so that the morning catch would not slip away.', 2, 1, 2, 3658, 2);
INSERT INTO verses VALUES (30, 47, 6, 'The youngest asked why they worked so late, and the oldest said: a net is only as strong as its smallest knot.', 3, 1, 2, 3658, 3);
INSERT INTO verses VALUES (31, 57, 4, 'Stand steady, my friends, like posts that hold the fence against the wind.', 1, 1, 2, 3361, 1);
INSERT INTO verses VALUES (32, 57, 4, 'I thank you for the bread and the oil you sent down the river road when I had none.', 2, 1, 2, 3361, 2);
INSERT INTO verses VALUES (33, 57, 4, 'Think on whatever is honest and kind, and let the rest fall away like chaff in the wind.', 3, 1, 2, 3361, 3);
INSERT INTO verses VALUES (34, 57, 4, 'Greet everyone in the house by name; the friends who are with me send their greetings too.', 4, 1, 2, 3361, 4);
INSERT INTO verses VALUES (35, 200, 1, 'Morning breaks on the quiet hills, the light comes softly down; the sparrow wakes, the river spills its silver through the town.', 1, 1, 3, 5001, 1);
INSERT INTO verses VALUES (36, 200, 1, 'Rise up and greet the open day with hands prepared to give; the lamp of night is put away, and all that sleeps shall live.', 2, 1, 3, 5001, 2);
INSERT INTO verses VALUES (37, 200, 341, 'Bread upon the table, water in the jar, thanks for every neighbour, near ones and afar.', 1, 1, 3, 5341, 1);
INSERT INTO verses VALUES (38, 200, 341, 'Light upon the doorstep, welcome at the gate; none who come here hungry ever have to wait.', 2, 1, 3, 5341, 2);

CREATE TABLE footnotes (id INTEGER PRIMARY KEY, book_id INTEGER, chapter_number INTEGER, reference TEXT, note TEXT,
	version_id INTEGER, chapter_id INTEGER, link TEXT, ref_chapter_id INTEGER);
INSERT INTO footnotes VALUES (1, 1, 1, '2a', 'Isa. 55:5 light that rests upon a people', 1, 1, '<a href="scriptures://link?2286#5">Isa. 55:5</a>', 2286);
INSERT INTO footnotes VALUES (2, 1, 1, '2a', 'Matt. 5:5 friends of the light', 1, 1, '<a href="scriptures://link?3657#5">Matt. 5:5</a>', 3657);
INSERT INTO footnotes VALUES (3, 1, 2, '2a', 'Isa. 55:1 water that asks no coin', 1, 2, '<a href="scriptures://link?2286#1">Isa. 55:1</a>', 2286);
INSERT INTO footnotes VALUES (4, 29, 55, '1a', 'Gen. 2:2-3 the river of the garden', 1, 2286, '<a href="scriptures://link?2#2-3">Gen. 2:2-3</a>', 2);
INSERT INTO footnotes VALUES (5, 29, 55, '5a', 'Gen. 1:2 light on the high places', 1, 2286, '<a href="scriptures://link?1#2">Gen. 1:2</a>', 1);
INSERT INTO footnotes VALUES (6, 47, 5, '1a', 'Or: the slope above the shore.', 1, 3657, '', 0);
INSERT INTO footnotes VALUES (7, 47, 5, '4a', 'Gen. 1:4 warm as bread from the oven; Isa. 55:2', 1, 3657, '<a href="scriptures://link?1#4">Gen. 1:4</a>', 1);
INSERT INTO footnotes VALUES (8, 47, 5, '5a', 'Isa. 55:5 strangers drawn by the light', 1, 3657, '<a href="scriptures://link?2286#5">Isa. 55:5</a>', 2286);

-- Derived: the chapter text in reading order, and the full-text index of the verses.
UPDATE chapters SET content = (SELECT group_concat(p, '') FROM (SELECT '<p class="verse"><span class="number">'
	|| CASE WHEN chapters.versed_content = 1 THEN verse_number ELSE '' END || '</span> ' || verse || '</p>' AS p
	FROM verses WHERE verses.chapter_id = chapters.id ORDER BY sort_order));

CREATE VIRTUAL TABLE verses_search USING fts3 (verse, volume_id, book_id, chapter_id);
INSERT INTO verses_search (verse, volume_id, book_id, chapter_id) SELECT verse, volume_id, book_id, chapter_id FROM verses ORDER BY id;
