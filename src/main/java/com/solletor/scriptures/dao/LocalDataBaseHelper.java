/*
 * Creates and opens the app's own read-write SQLite file, scriptures.db, under
 * Util.getInternalStoragePrefix(). The constructor first tries to open an existing file. Only when
 * that throws a SQLiteException does it create the directory and the file, run the ten CREATE
 * TABLE statements, and seed sample rows from the static arrays. In every path it then passes
 * mDatabase to DBUtil.safeCloseDataBase. Later callers reopen the file through
 * getReadableDatabase() or getWritableDatabase(), which reuse the path the constructor set.
 */
package com.solletor.scriptures.dao;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.solletor.scriptures.util.DBUtil;
import com.solletor.scriptures.util.Util;

import java.io.File;

public class LocalDataBaseHelper {
	private static final String kDatabaseName = "scriptures.db";
	/**
	 * BOOKMARK_TITLE, BOOKMARK_CHAPTER_ID and BOOKMARK_VERSE are parallel: entry i of each makes
	 * one seeded bookmark, and the loop is bounded by BOOKMARK_TITLE's length, so all three need
	 * the same number of entries.
	 */
	public static String BOOKMARK_TITLE[] = { "Choose you this day",
			"Isaiah 55:6", "Romans 1:16", "Philippians 4:13",
			"A Sure Foundation", "Anxiously Engaged" };
	public static int BOOKMARK_CHAPTER_ID[] = { 625, 2286, 3211, 3361, 3767, 3958 };
	public static int BOOKMARK_VERSE[] = { 15, 6, 16, 13, 12, 27 };

	/**
	 * Parallel highlight seed data, looped over HIGHLIGHT_CHAPTER_ID's length; the first entry
	 * becomes a highlight in chapter 3657, verse 3 to verse 3, with startIndex 30, endIndex -1 and
	 * color 1.
	 */
	public static int HIGHLIGHT_CHAPTER_ID[] = { 3657, 3657 };
	public static int HIGHLIGHT_VERSE[] = { 3, 5 };
	public static int HIGHLIGHT_STARTINDEX[] = { 30, 22 };
	public static int HIGHLIGHT_ENDINDEX[] = { -1, -1 };
	public static int HIGHLIGHT_COLOR[] = { 1, 0 };

	/**
	 * Titles are inserted in this order into the fresh tags table, so its AUTOINCREMENT lid runs
	 * from 1 to 12, the same range as the values in TAG_NUMBER.
	 */
	public static String TAG_TITLE[] = { "Atonement", "Charity", "Covenants",
			"Faith", "Jesus Christ", "Obedience", "Prayer", "Repentance",
			"Restoration", "Resurrection", "Revelation", "Second Coming" };
	/**
	 * TAG_NUMBER, TAG_CHAPTER_ID and TAG_VERSE_NO are parallel with 21 entries each. Seeding loops
	 * over TAG_CHAPTER_ID, so a new entry must be added to all three.
	 */
	private static int TAG_NUMBER[] = { 1, 1, 2, 2, 3, 4, 5, 5, 6, 7, 7, 8, 8,
			9, 9, 10, 10, 11, 11, 12, 12 };
	public static String TAG_CHAPTER_ID[] = { "3627", "3634", "3271", "3840",
			"3688", "3731", "2886", "3821", "2892", "3657", "3736", "2566",
			"3958", "2260", "2622", "3634", "3710", "3089", "3858", "1378",
			"3595" };
	public static String TAG_VERSE_NO[] = { "7", "7", "8", "47", "13", "28",
			"21", "14", "21", "9", "37", "30", "42", "14", "44", "7", "44",
			"26", "2", "25", "6" };

	/**
	 * Reassigned by the constructor, renameHistoryTable() and both getters; close() acts on
	 * whichever handle was stored last.
	 */
	private SQLiteDatabase mDatabase = null;
	private String mDatabaseFilePath;

	// /////////////////////////////////////////////////////////
	// Create Tables
	// /////////////////////////////////////////////////////////

	private static final String CREATE_BOOKMARK = "CREATE TABLE bookmark (" +
			"id INTEGER," +
			"chapter_id INTEGER," +
			"verse_number INTEGER," +
			"title TEXT," +
			"tempId TEXT," +
			"action INTEGER," +
			"creationDate TEXT," +
			"modificationDate TEXT, " +
			"syncDate TEXT" +
			");";

	/**
	 * Highlights live in the table highlite, which has no modificationDate column; the seeding
	 * insert therefore names its eleven columns.
	 */
	private static final String CREATE_HIGHLIGHT = "CREATE TABLE highlite (" +
			"id INTEGER," +
			"chapter_id INTEGER," +
			"startVerseNumber INTEGER," +
			"endVerseNumber INTEGER," +
			"startIndex INTEGER," +
			"endIndex INTEGER," +
			"highlightColor INTEGER," + 
			"tempId TEXT," +
			"action INTEGER,"+
			"creationDate TEXT," +
			"syncDate TEXT" +
			");";

	private static final String CREATE_HISTORY = "CREATE TABLE history (" +
			"id INTEGER PRIMARY KEY AUTOINCREMENT," +
			"chapter_id INTEGER," +
			"verse_number INTEGER," +
			"title TEXT," +
			"creationDate TEXT," +
			"modificationDate TEXT, " +
			"syncDate TEXT" +
			");";
	
	private static final String CREATE_ACCOUNT = "CREATE TABLE account (" +
			"id INTEGER," +
			"username TEXT," +
			"password TEXT," +
			"avatar TEXT" +
			");";
	
	private static final String MY_CONTENT_VOLUMES = "CREATE TABLE my_content_volumes (" +
			"id INTEGER," +
			"title TEXT," +
			"creationDate TEXT," +
			"action INTEGER," +
			"modificationDate TEXT," +
			"syncDate TEXT" +
			");";
	
	private static final String MY_CONTENT = "CREATE TABLE my_content (" +
			"id INTEGER," +
			"title TEXT," +
			"short_order INTEGER," +
			"content TEXT," +
			"volume_number INTEGER" +
			");";
	
	private static final String NOTES = "CREATE TABLE notes (" +
			"id INTEGER," +
			"chapterId INTEGER," +
			"verseNumber INTEGER," +
			"title TEXT," +
			"noteText INTEGER," +
			"tempId TEXT," +
			"action INTEGER," +
			"creationDate TEXT," +
			"modificationDate TEXT," +
			"syncDate TEXT" +
			");";

	private static final String TAGS = "CREATE TABLE tags (" +
			"lid INTEGER PRIMARY KEY AUTOINCREMENT," +
			"id INTEGER," +
			"tempId TEXT," +
			"tagName TEXT," +
			"action INTEGER," +
			"creationDate TEXT," +
			"modificationDate TEXT," +
			"syncDate TEXT" +
			");";
	
	private static final String TAGS_REFERENCE = "CREATE TABLE tags_reference (" +
			"id INTEGER," +
			"chapterId TEXT," +
			"tagNumber TEXT," +
			"verseNumber TEXT," +
			"creationDate TEXT," +
			"modificationDate TEXT" +
			");";

	private static final String JOURNAL = "CREATE TABLE journal (" +
			"id INTEGER," +
			"title TEXT," +
			"entryText TEXT," +
			"tempId TEXT," +
			"action INTEGER," +
			"creationDate TEXT," +
			"modificationDate TEXT," +
			"syncDate TEXT" +
			");";

	public LocalDataBaseHelper() {

		// If the database cannot be opened, create it with its tables and
		// default content
		try {
			mDatabaseFilePath = Util.getInternalStoragePrefix();
			mDatabase = SQLiteDatabase.openDatabase(mDatabaseFilePath
					+ kDatabaseName, null, SQLiteDatabase.OPEN_READWRITE);
		} catch (SQLiteException sqme) {
			try {
				// Create the data directory if it does not already exist
				File directory = new File(mDatabaseFilePath);
				// mkdirs() also creates any missing parent folders, so that openOrCreateDatabase
				// below has a place to write.
				if (!directory.exists())
					directory.mkdirs();

				// Create the database and setup the tables and contents
				mDatabase = SQLiteDatabase.openOrCreateDatabase(
						mDatabaseFilePath + kDatabaseName, null);
				// Tables and seed rows are only added on this creation path; an existing file is
				// opened as it is and is never reseeded.
				if (mDatabase != null) {
					createTables();
					setDefaultItems();
				}
			} catch (SQLiteException sqle) {
				Log.e("LocalDatabaseHelper", "Failed to create local database at: " + mDatabaseFilePath + kDatabaseName);
				sqle.printStackTrace();
			}
		} catch (Exception exe) {
			exe.printStackTrace();
		} finally {
			// Runs after both success and failure; later work goes through the getters, which open
			// the file again.
			DBUtil.safeCloseDataBase(mDatabase);
		}
	}

	private void createTables() {
		// CREATE TABLE without IF NOT EXISTS fails on a table that already exists, so this runs
		// only on a newly created file; none of the statements refers to another table, so their
		// order does not matter.
		mDatabase.execSQL(CREATE_BOOKMARK);
		mDatabase.execSQL(CREATE_HIGHLIGHT);
		mDatabase.execSQL(CREATE_HISTORY);
		mDatabase.execSQL(CREATE_ACCOUNT);
		mDatabase.execSQL(MY_CONTENT_VOLUMES);
		mDatabase.execSQL(MY_CONTENT);
		mDatabase.execSQL(NOTES);
		mDatabase.execSQL(TAGS);
		mDatabase.execSQL(TAGS_REFERENCE);
		mDatabase.execSQL(JOURNAL);
	}

	public void renameHistoryTable(){
		try {
			mDatabaseFilePath = Util.getInternalStoragePrefix();
			mDatabase = SQLiteDatabase.openDatabase(mDatabaseFilePath
					+ kDatabaseName, null, SQLiteDatabase.OPEN_READWRITE);
			if (mDatabase != null) {
				// A SQLiteException, for example when no table named histroy exists, is swallowed;
				// the handle opened here stays in mDatabase until close().
				mDatabase.execSQL("alter table histroy rename to history;");
			}
		} catch (SQLiteException sqme) {}
	}
	
	
	public void close() {
		DBUtil.safeCloseDataBase(mDatabase);
	}

	public SQLiteDatabase getReadableDatabase() {
		// Opens a new handle on every call and stores it in mDatabase, so close() acts on the most
		// recent one.
		mDatabase = SQLiteDatabase.openDatabase(mDatabaseFilePath
				+ kDatabaseName, null, SQLiteDatabase.OPEN_READONLY);
		return mDatabase;
	}

	public SQLiteDatabase getWritableDatabase() {
		mDatabase = SQLiteDatabase.openDatabase(mDatabaseFilePath
				+ kDatabaseName, null, SQLiteDatabase.OPEN_READWRITE);
		return mDatabase;
	}

	public void setDefaultItems() {
		int i = 0;
		// One timestamp is taken for all seed rows, so they share the same dates; each row still
		// gets its own Util.getTempId() value.
		String date = Util.getCurrentDate();
		// Insert Bookmarks
		for (i = 0; i < BOOKMARK_TITLE.length; i++) {
			// The positional VALUES must follow the bookmark column order: id 0, chapter, verse,
			// title, tempId, action 1, two dates and an empty syncDate. For example, i=1 gives
			// chapter 2286, verse 6 and title 'Isaiah 55:6'. Titles sit inside single quotes, so a
			// title containing ' would end the literal early.
			String insertSQL = "INSERT INTO bookmark VALUES (0, "
					+ BOOKMARK_CHAPTER_ID[i] + ", " + BOOKMARK_VERSE[i] + ",'"
					+ BOOKMARK_TITLE[i] + "'" + ",'" + Util.getTempId() + "'"
					+",1"+",'"+date+"'"+",'"+date+"'"+
					",''"
					+")";
			mDatabase.execSQL(insertSQL);
		}

		// Insert Sample note
		String sampleNotes = "INSERT INTO notes VALUES (" + "0, " + 2286 + ","
				+ 6 + "," + "'Isaiah 55:6'" + "," + "'"
				+ "To create your own notes, find a verse and tap on the verse number, then select \"Notes\"."
				+ "'" + "," + "'" + Util.getTempId() + "'" + "," + "1" + ","
				+ "'" + date + "'" + "," + "'" + date + "'" + ","
				+ "''" + ")";
		mDatabase.execSQL(sampleNotes);
		// Default Tags
		for (i = 0; i < LocalDataBaseHelper.TAG_TITLE.length; i++) {
			String tags = "INSERT INTO tags (id, tempId, tagName,action,creationDate,modificationDate,syncDate) VALUES("
					+ 0
					+ ","
					+ "'"
					+ Util.getTempId()
					+ "'"
					+ ","
					+ "'"
					+ LocalDataBaseHelper.TAG_TITLE[i]
					+ "'"
					+ ","
					+ "1"
					+ ","
					+ "'"
					+ date
					+ "'" + "," + "'" + date + "'" + "," + "''" + ")";
			mDatabase.execSQL(tags);
		}
		// Walks the 21 tag references, writing the tag number and verse as quoted text; for
		// example, entry 0 becomes chapter '3627', tag '1', verse '7'.
		for (i = 0; i < LocalDataBaseHelper.TAG_CHAPTER_ID.length; i++) {
			String tags = "INSERT INTO tags_reference"
					+ "(id,chapterId,tagNumber,verseNumber,creationDate,modificationDate) VALUES("
					+ 0 + "," + "'" + LocalDataBaseHelper.TAG_CHAPTER_ID[i]
					+ "'" + "," + "'" + LocalDataBaseHelper.TAG_NUMBER[i] + "',"
					+ "'" + LocalDataBaseHelper.TAG_VERSE_NO[i] + "'" + ",'"
					+ date + "'" + "," + "'" + date + "'" + ")";
			mDatabase.execSQL(tags);
		}
		for (i = 0; i < HIGHLIGHT_CHAPTER_ID.length; i++) {
			// Each highlight covers a single verse, since HIGHLIGHT_VERSE fills both
			// startVerseNumber and endVerseNumber.
			String highlite = "INSERT INTO highlite"
					+ "(id,chapter_id,startVerseNumber,endVerseNumber,startIndex,endIndex,highlightColor,tempId,action,creationDate,syncDate) VALUES("
					+ "0,"
					+ HIGHLIGHT_CHAPTER_ID[i]
					+ ","
					+ HIGHLIGHT_VERSE[i]
					+ ","
					+ HIGHLIGHT_VERSE[i]
					+ ","
					+ HIGHLIGHT_STARTINDEX[i]
					+ ","
					+ HIGHLIGHT_ENDINDEX[i]
					+ ","
					+ HIGHLIGHT_COLOR[i]
					+ ",'"
					+ Util.getTempId()
					+ "',"
					+ "1"
					+ ",'"
					+ date + "'" + "," + "''" + ")";
			mDatabase.execSQL(highlite);
		}
		
		// Default Journal entry
		String journalEntry = "INSERT INTO journal VALUES ("
				+ "0,"
				+ "'This is a sample Journal entry.'"
				+ ","
				+ "'"
				+ "To add a journal entry, click on the top right + button. To edit or remove a Journal entry, tap and hold the row of the entry."
				+ "'" + "," + "'" + Util.getTempId() + "'" + "," + "1" + ","
				+ "'" + date + "'" + "," + "'" + date + "'" + ","
				+ "''" + ")";
		mDatabase.execSQL(journalEntry);
	}

}
