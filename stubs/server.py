#!/usr/bin/env python3
"""Local stand-in for the app's download, account and sync servers (not the real service).

A small replacement, Python 3 standard library only, for the servers the app names with
https://...example hosts; the app reaches it through the `scriptures.server` setting. Everything
it hands out is made-up sample data written for this project, kept as SQL text in stubs/data/:

  /download/checkdb.html            database version "M.N" of the sample content (version_info)
  /download/getdb.html              gzipped content database; with db=citations the citations one
  /download/hymns/hymns.zip         page images <id>-1.png, <id>-2.png of every hymn in hymns.sql
  /media/sample.mp3, /media/hymns/<id>-words.mp3, /media/hymns/<id>-music.mp3   short silent MP3s
  /cgi-bin/create.pl, /cgi-bin/verify.pl      accounts, answered as <response><type>...</response>
  /cgi-bin/syncV2.pl                POST uploads items (echoed with server ids), GET answers what
                                    changed since lastsyncdate
  /cgi-bin/myContentZipSync.pl      next changed My Content volume of the user: a zipURL to
                                    /my_content/<user>/<volume>.xml.gz, or a deleted id; plus queue

Accounts, synced items and My Content volumes live in the server's own SQLite file.

Usage:
  python3 stubs/server.py [PORT [SERVER_DB]]   listen on 127.0.0.1:PORT (default 8642); SERVER_DB
                                               (or $SCRIPTURES_STUB_DB) defaults to a fresh temp file
  python3 stubs/server.py --make-hymns PATH    build the hymns database (src/main/assets/hymns.sqlite)
"""
import calendar
import colorsys
import gzip
import io
import json
import os
import re
import shutil
import signal
import sqlite3
import struct
import sys
import tempfile
import threading
import time
import xml.etree.ElementTree as ET
import zipfile
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit
from xml.sax.saxutils import escape

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'data')
XML = '<?xml version="1.0" encoding="UTF-8"?>'
KINDS = ('bookmark', 'highlight', 'note', 'tag', 'journalEntry')
DATE = '%Y-%m-%d %H:%M:%S'
SCHEMA = """
CREATE TABLE IF NOT EXISTS accounts (id INTEGER PRIMARY KEY, username TEXT UNIQUE, password TEXT, udid TEXT,
    device TEXT, app_version TEXT, newsletter TEXT, avatar TEXT, created TEXT);
CREATE TABLE IF NOT EXISTS items (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER, kind TEXT, parent INTEGER,
    action INTEGER, modified TEXT, fields TEXT);
CREATE TABLE IF NOT EXISTS volumes (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER, title TEXT, created TEXT,
    modified TEXT, deleted INTEGER DEFAULT 0);
CREATE TABLE IF NOT EXISTS chapters (volume_id INTEGER, title TEXT, sort_order INTEGER, content TEXT);
"""


def build_db(sql_name, path):
    """Builds an SQLite file from stubs/data/<sql_name>."""
    if os.path.exists(path):
        os.remove(path)
    con = sqlite3.connect(path)
    with open(os.path.join(DATA, sql_name), encoding='utf-8') as f:
        con.executescript(f.read())
    con.commit()
    con.close()
    return path


def png(width, height, rgb):
    """A plain one-colour RGB PNG."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    rows = (b'\0' + bytes(rgb) * width) * height
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
        + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


# About one second of silence: MPEG-1 Layer III frames, 128 kbit/s, 44.1 kHz, mono, empty main data.
SILENT_MP3 = (b'\xff\xfb\x90\xc0' + bytes(413)) * 38


def el(name, value):
    return '<%s>%s</%s>' % (name, escape(str(value)), name)


def fields_of(node, skip):
    return [[child.tag, child.text or ''] for child in node if child.tag not in skip]


class Stub:
    """The server's data: built databases, images, and the SQLite file of accounts and items."""

    def __init__(self, work, db_path):
        content = build_db('content.sql', os.path.join(work, 'scriptures.sqlite'))
        citations = build_db('citations.sql', os.path.join(work, 'citations.sqlite'))
        hymns = build_db('hymns.sql', os.path.join(work, 'hymns.sqlite'))
        with sqlite3.connect(content) as con:
            self.version = '%d.%d' % con.execute('SELECT version_major, version_minor FROM version_info').fetchone()
        self.gz = {}
        for name, path in (('content', content), ('citations', citations)):
            with open(path, 'rb') as f:
                self.gz[name] = gzip.compress(f.read())
        with sqlite3.connect(hymns) as con:
            self.hymn_ids = [row[0] for row in con.execute('SELECT id FROM hymns ORDER BY id')]
        self.hymns_zip = self.make_hymns_zip()
        sample = sqlite3.connect(':memory:')
        with open(os.path.join(DATA, 'my_content.sql'), encoding='utf-8') as f:
            sample.executescript(f.read())
        self.sample = [(title, sample.execute('SELECT title, sort_order, content FROM sample_chapters WHERE volume_id = ? '
            'ORDER BY sort_order', (vid,)).fetchall()) for vid, title in sample.execute('SELECT id, title FROM sample_volumes ORDER BY id')]
        sample.close()
        self.lock = threading.Lock()
        self.db = sqlite3.connect(db_path, check_same_thread=False)
        self.db.executescript(SCHEMA)
        latest = self.db.execute('SELECT max(m) FROM (SELECT max(modified) m FROM items UNION ALL '
            'SELECT max(modified) FROM volumes)').fetchone()[0]
        self.last = calendar.timegm(time.strptime(latest, DATE)) if latest else 0

    def make_hymns_zip(self):
        out = io.BytesIO()
        with zipfile.ZipFile(out, 'w', zipfile.ZIP_DEFLATED) as z:
            for hymn in self.hymn_ids:
                hue = (hymn * 37 % 360) / 360.0
                for page, light in ((1, 0.80), (2, 0.90)):
                    rgb = [int(c * 255) for c in colorsys.hls_to_rgb(hue, light, 0.5)]
                    z.writestr('%d-%d.png' % (hymn, page), png(60, 80, rgb))
        return out.getvalue()

    def stamp(self):
        """A sync date later than every one handed out before (call with the lock held)."""
        self.last = max(int(time.time()), self.last + 1)
        return time.strftime(DATE, time.gmtime(self.last))

    def user(self, p):
        row = self.db.execute('SELECT id FROM accounts WHERE username = ? AND password = ?',
            (p.get('username', ''), p.get('password', ''))).fetchone()
        return row[0] if row else None

    # Accounts

    def create(self, p):
        name, password = p.get('username', '').strip(), p.get('password', '').strip()
        if not name or not password:
            return 'error', 'Missing Information', 'A username and a password are both needed.'
        with self.lock:
            if self.db.execute('SELECT 1 FROM accounts WHERE username = ?', (name,)).fetchone():
                return 'error', 'Account Exists', 'That username is already taken.'
            now = self.stamp()
            uid = self.db.execute('INSERT INTO accounts (username, password, udid, device, app_version, newsletter, '
                'avatar, created) VALUES (?, ?, ?, ?, ?, ?, ?, ?)', (name, password, p.get('udid', ''), p.get('device', ''),
                p.get('app_version', ''), p.get('newsletter', ''), '', now)).lastrowid
            for title, chapters in self.sample:
                vid = self.db.execute('INSERT INTO volumes (user_id, title, created, modified) VALUES (?, ?, ?, ?)',
                    (uid, title, now, self.stamp())).lastrowid
                self.db.executemany('INSERT INTO chapters VALUES (?, ?, ?, ?)', [(vid,) + c for c in chapters])
            self.db.commit()
        return 'success', 'Account Created', 'The account %s has been created.' % name

    def verify(self, p):
        with self.lock:
            if self.user(p) is None:
                return 'error', 'Sign In Failed', 'Wrong username or password.'
        return 'success', 'Signed In', 'Welcome back, %s.' % p.get('username', '')

    # Sync

    def item_xml(self, iid, kind, action, modified, fields):
        if action == 3:
            return '<%s><delete>%d</delete></%s>' % (kind, iid, kind)
        out = '<%s>%s%s%s' % (kind, el('id', iid), ''.join(el(k, v) for k, v in json.loads(fields)), el('syncDate', modified))
        if kind == 'tag':
            for rid, rfields in self.db.execute("SELECT id, fields FROM items WHERE parent = ? AND kind = 'reference' "
                    'ORDER BY id', (iid,)):
                out += '<reference>%s%s</reference>' % (el('referenceId', rid), ''.join(el(k, v) for k, v in json.loads(rfields)))
        return out + '</%s>' % kind

    def changes(self, uid, since):
        with self.lock:
            rows = self.db.execute("SELECT id, kind, action, modified, fields FROM items WHERE user_id = ? AND kind != "
                "'reference' AND modified > ? ORDER BY action = 3, id", (uid, since)).fetchall()
            return ''.join(self.item_xml(*row) for row in rows), self.stamp()

    def upload(self, uid, items):
        """Stores each uploaded item; returns the echoes, deletions after the rest."""
        echoes, deletes = [], []
        with self.lock:
            now = self.stamp()
            for node in ET.fromstring(items):
                kind, gone = node.tag, node.findtext('delete')
                if kind == 'myContent' and gone:
                    self.db.execute('UPDATE volumes SET deleted = 1, modified = ? WHERE id = ? AND user_id = ?',
                        (self.stamp(), int(gone), uid))
                    deletes.append('<myContent><delete>%d</delete></myContent>' % int(gone))
                if kind not in KINDS:
                    continue
                if gone:
                    iid = int(gone)
                    self.db.execute('UPDATE items SET action = 3, modified = ? WHERE id = ? AND user_id = ? AND kind = ?',
                        (now, iid, uid, kind))
                    self.db.execute("DELETE FROM items WHERE parent = ? AND user_id = ? AND kind = 'reference'", (iid, uid))
                    deletes.append(self.item_xml(iid, kind, 3, now, None))
                    continue
                ids = [int(t) for t in (e.text or '' for e in node.findall('id')) if re.fullmatch(r'-?\d+', t.strip())]
                iid = max(ids, default=-1)
                fields = json.dumps(fields_of(node, ('id', 'syncDate', 'reference')))
                if iid > 0 and self.db.execute('SELECT 1 FROM items WHERE id = ? AND user_id = ? AND kind = ?',
                        (iid, uid, kind)).fetchone():
                    action = 2
                    self.db.execute('UPDATE items SET action = 2, modified = ?, fields = ? WHERE id = ?', (now, fields, iid))
                else:
                    action = 1
                    iid = self.db.execute('INSERT INTO items (user_id, kind, parent, action, modified, fields) '
                        'VALUES (?, ?, 0, 1, ?, ?)', (uid, kind, now, fields)).lastrowid
                if kind == 'tag':
                    self.save_references(uid, iid, node, now)
                echoes.append(self.item_xml(iid, kind, action, now, fields))
            self.db.commit()
            return ''.join(echoes + deletes), now

    def save_references(self, uid, tag, node, now):
        """A tag's references are replaced by the uploaded ones; known reference ids are kept."""
        old = {row[0] for row in self.db.execute("SELECT id FROM items WHERE parent = ? AND kind = 'reference'", (tag,))}
        self.db.execute("DELETE FROM items WHERE parent = ? AND kind = 'reference'", (tag,))
        for ref in node.findall('reference'):
            rid = (ref.findtext('referenceId') or '').strip()
            rid = int(rid) if rid.isdigit() and int(rid) in old else None
            self.db.execute("INSERT INTO items (id, user_id, kind, parent, action, modified, fields) VALUES "
                "(?, ?, 'reference', ?, 1, ?, ?)", (rid, uid, tag, now, json.dumps(fields_of(ref, ('referenceId',)))))

    # My Content

    def next_volume(self, uid, since, host):
        with self.lock:
            rows = self.db.execute('SELECT id, deleted, modified FROM volumes WHERE user_id = ? AND modified > ? '
                'ORDER BY modified, id', (uid, since)).fetchall()
        if not rows:
            return '<queue>0</queue>'
        vid, deleted, modified = rows[0]
        if deleted:
            body = el('deleted', vid) + el('syncDate', modified)
        else:
            body = el('zipURL', 'http://%s/my_content/%d/%d.xml.gz' % (host, uid, vid))
        return body + el('queue', len(rows) - 1)

    def volume_xml(self, uid, vid):
        with self.lock:
            volume = self.db.execute('SELECT title, created, modified FROM volumes WHERE id = ? AND user_id = ? AND '
                'deleted = 0', (vid, uid)).fetchone()
            chapters = self.db.execute('SELECT title, sort_order, content FROM chapters WHERE volume_id = ? ORDER BY '
                'sort_order', (vid,)).fetchall()
        if volume is None:
            return None
        title, created, modified = volume
        out = XML + '\n<myContent>' + el('id', vid) + el('title', title) + el('creationDate', created)
        out += el('modificationDate', modified) + el('syncDate', modified)
        for ctitle, order, content in chapters:
            out += '<chapter>%s%s<chapterContent><![CDATA[%s]]></chapterContent></chapter>' % (el('chapterTitle', ctitle),
                el('chapterSortOrder', order), content.replace(']]>', ']]]]><![CDATA[>'))
        return out + '</myContent>\n'


class Handler(BaseHTTPRequestHandler):
    stub = None

    def do_GET(self):
        self.route(parse_qs(urlsplit(self.path).query, keep_blank_values=True))

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get('Content-Length') or 0)).decode('utf-8')
        self.route(parse_qs(body, keep_blank_values=True))

    def send(self, body, ctype='text/xml; charset=utf-8', status=200):
        if isinstance(body, str):
            body = body.encode('utf-8')
        self.send_response(status)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def answer(self, kind, title, message, status=200):
        self.send(XML + '<response><type>%s</type>%s%s<avatar></avatar></response>' % (kind, el('title', title),
            el('message', message)), status=status)

    def route(self, query):
        stub, path, p = self.stub, urlsplit(self.path).path, {k: v[0] for k, v in query.items()}
        media = re.fullmatch(r'/media/(?:sample|hymns/(\d+)-(?:words|music))\.mp3', path)
        content = re.fullmatch(r'/my_content/(\d+)/(\d+)\.xml\.gz', path)
        volume = content and stub.volume_xml(int(content.group(1)), int(content.group(2)))
        if path == '/download/checkdb.html':
            self.send(stub.version, 'text/plain')
        elif path == '/download/getdb.html':
            self.send(stub.gz['citations' if p.get('db') == 'citations' else 'content'], 'application/x-gzip')
        elif path == '/download/hymns/hymns.zip':
            self.send(stub.hymns_zip, 'application/zip')
        elif media and (media.group(1) is None or int(media.group(1)) in stub.hymn_ids):
            self.send(SILENT_MP3, 'audio/mpeg')
        elif path == '/cgi-bin/create.pl':
            self.answer(*stub.create(p))
        elif path == '/cgi-bin/verify.pl':
            self.answer(*stub.verify(p))
        elif path in ('/cgi-bin/syncV2.pl', '/cgi-bin/myContentZipSync.pl'):
            with stub.lock:
                uid = stub.user(p)
            if uid is None:
                self.answer('error', 'Sign In Failed', 'Wrong username or password.', 403)
            elif path == '/cgi-bin/myContentZipSync.pl':
                self.send(XML + '<response>%s</response>' % stub.next_volume(uid, p.get('lastsyncdate', ''),
                    self.headers.get('Host') or '127.0.0.1:%d' % self.server.server_port))
            else:
                if self.command == 'POST':
                    items, now = stub.upload(uid, p.get('items', '<data/>'))
                else:
                    items, now = stub.changes(uid, p.get('lastsyncdate', ''))
                # The client keeps the last syncDate of the document, so the answer's own comes last.
                self.send(XML + '<data>%s<queue>0</queue>%s</data>' % (items, el('syncDate', now)))
        elif volume:
            self.send(gzip.compress(volume.encode('utf-8')), 'application/x-gzip')
        else:
            self.send('not found', 'text/plain', 404)


def main(args):
    if args[:1] == ['--make-hymns'] and len(args) == 2:
        build_db('hymns.sql', args[1])
        return
    port = int(args[0]) if args else 8642
    work = tempfile.mkdtemp(prefix='scriptures-stub-')
    db_path = args[1] if len(args) > 1 else os.environ.get('SCRIPTURES_STUB_DB') or os.path.join(work, 'server.sqlite')
    signal.signal(signal.SIGTERM, lambda *a: sys.exit(0))
    try:
        Handler.stub = Stub(work, db_path)
        server = ThreadingHTTPServer(('127.0.0.1', port), Handler)
        print('stand-in server on http://127.0.0.1:%d (data %s)' % (port, db_path), flush=True)
        server.serve_forever()
    finally:
        shutil.rmtree(work, ignore_errors=True)


if __name__ == '__main__':
    main(sys.argv[1:])
