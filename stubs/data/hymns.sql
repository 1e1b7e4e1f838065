-- Made-up sample hymns for assets/hymns.sqlite (rebuilt by: python3 stubs/server.py --make-hymns
-- src/main/assets/hymns.sqlite). The server zips page images for every hymn here and serves the
-- recordings at /media/hymns/<id>-words.mp3 and /media/hymns/<id>-music.mp3.
CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');

CREATE TABLE hymns (id INTEGER PRIMARY KEY, name TEXT, words_url TEXT, nowords_url TEXT);
INSERT INTO hymns VALUES (1, 'Morning Breaks on the Quiet Hills', 'https://media.example/media/hymns/1-words.mp3', 'https://media.example/media/hymns/1-music.mp3');
INSERT INTO hymns VALUES (2, 'The River Sings Beneath the Stone', 'https://media.example/media/hymns/2-words.mp3', 'https://media.example/media/hymns/2-music.mp3');
INSERT INTO hymns VALUES (19, 'Lantern in the Evening', 'https://media.example/media/hymns/19-words.mp3', 'https://media.example/media/hymns/19-music.mp3');
INSERT INTO hymns VALUES (85, 'Harvest Song of the Valley', 'https://media.example/media/hymns/85-words.mp3', 'https://media.example/media/hymns/85-music.mp3');
INSERT INTO hymns VALUES (212, 'Quiet Are the Fields at Night', 'https://media.example/media/hymns/212-words.mp3', 'https://media.example/media/hymns/212-music.mp3');
INSERT INTO hymns VALUES (341, 'Bread Upon the Table', 'https://media.example/media/hymns/341-words.mp3', 'https://media.example/media/hymns/341-music.mp3');

CREATE TABLE topics (id INTEGER PRIMARY KEY, name TEXT);
INSERT INTO topics VALUES (1, 'Morning');
INSERT INTO topics VALUES (2, 'Gratitude');
INSERT INTO topics VALUES (3, 'Light');
INSERT INTO topics VALUES (4, 'Peace');

CREATE TABLE has_topic (hymn_id INTEGER, topic_id INTEGER);
INSERT INTO has_topic VALUES (1, 1);
INSERT INTO has_topic VALUES (1, 3);
INSERT INTO has_topic VALUES (2, 4);
INSERT INTO has_topic VALUES (19, 3);
INSERT INTO has_topic VALUES (19, 4);
INSERT INTO has_topic VALUES (85, 2);
INSERT INTO has_topic VALUES (212, 4);
INSERT INTO has_topic VALUES (341, 2);
INSERT INTO has_topic VALUES (341, 3);
