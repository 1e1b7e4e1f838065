-- Made-up sample "My Content" volumes for the local stand-in server (stubs/server.py). Every new
-- account gets a copy; myContentZipSync.pl hands them out one volume per gzipped XML file.
-- Chapter pages are HTML; a link scriptures:ref?CHAPTER_ID#VERSE opens a verse of the sample content.
CREATE TABLE sample_volumes (id INTEGER PRIMARY KEY, title TEXT);
CREATE TABLE sample_chapters (volume_id INTEGER, title TEXT, sort_order INTEGER, content TEXT);
INSERT INTO sample_volumes VALUES (1, 'Study Notes: Light and Water');
INSERT INTO sample_chapters VALUES (1, 'Where the River Runs', 1,
	'<html><body><h3>Where the River Runs</h3><p>The river appears in the garden and again at the call to the thirsty.
	Compare <a href="scriptures:ref?2#2">Genesis 2:2</a> with <a href="scriptures:ref?2286#1">Isaiah 55:1</a>.</p>
	<p>Question for the week: who is waiting downstream?</p></body></html>');
INSERT INTO sample_chapters VALUES (1, 'A Lamp at Dusk', 2,
	'<html><body><h3>A Lamp at Dusk</h3><p>Read <a href="scriptures:ref?2286#6">Isaiah 55:6</a> aloud, then
	<a href="scriptures:ref?3657#5">Matthew 5:5</a>. Write down one quarrel worth mending.</p></body></html>');
INSERT INTO sample_volumes VALUES (2, 'Family Reading Plan');
INSERT INTO sample_chapters VALUES (2, 'Week One', 1,
	'<html><body><h3>Week One</h3><ul><li>Monday: <a href="scriptures:ref?1#1">Genesis 1</a></li>
	<li>Wednesday: <a href="scriptures:ref?3658#1">Matthew 6</a></li><li>Friday: sing hymn 341.</li></ul></body></html>');
