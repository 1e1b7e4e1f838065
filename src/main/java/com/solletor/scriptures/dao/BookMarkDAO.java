/*
 * One DAO class serves two local tables, bookmark and history, chosen by the table name passed to
 * the constructor, which also picks the column list. The history list lacks tempId and action, so
 * it is two columns shorter and its date columns sit at positions 4 to 6. mapResultsToBean and
 * populateValues branch on the table name to read and write those shifted positions. insertHistory
 * keeps one history entry per chapter and trims the table once it reaches 50 rows before
 * inserting.
 */
package com.solletor.scriptures.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.solletor.scriptures.dto.BookMark;

import java.util.ArrayList;

public class BookMarkDAO extends BaseLocalDAO<BookMark> {

	// Set by the constructor for the table in use; each DAO keeps its own.
	private String[] TABLE_COLUMNS;

	private static final int ID = 0;
	private static final int CHAPTER_ID = 1;
	private static final int VERSE_NUMBER = 2;
	private static final int TITLE = 3;
	private static final int TEMP_ID = 4;
	private static final int ACTION = 5;
	private static final int CREATION_DATE = 6;
	private static final int MODI_DATE = 7;
	private static final int SYNC_DATE = 8;

	private String tableName;
	
	// possible values for tableName = "bookmark" or "history"
	public static final String BOOKMARK_TABLE = "bookmark";
	public static final String HISTORY_TABLE = "history";
	

	/**
	 * Any name other than BOOKMARK_TABLE gets the history column list. tempId is the key column
	 * for the inherited fetch(long), update(T,String) and delete(long).
	 */
	public BookMarkDAO(Context context, String tableName) {
		super(context, "tempId");
		this.tableName = tableName;
		if (tableName.equals(BOOKMARK_TABLE)) {
			TABLE_COLUMNS = new String[] { "id", "chapter_id", "verse_number",
					"title", "tempId", "action", "creationDate",
					"modificationDate", "syncDate" };
		} else {
			TABLE_COLUMNS = new String[] { "id", "chapter_id", "verse_number",
					"title", "creationDate",
					"modificationDate", "syncDate" };
		}
	}

	@Override
	protected String[] getColumnNames() {
		return TABLE_COLUMNS;
	}

	@Override
	protected String getTableName() {
		return tableName;
	}

	@Override
	protected BookMark mapResultsToBean(Cursor cursor) {
		BookMark bookMark = new BookMark();
		bookMark.setId(cursor.getInt(ID));
		bookMark.setChapterId(cursor.getInt(CHAPTER_ID));
		bookMark.setVerseNumber(cursor.getInt(VERSE_NUMBER));
		bookMark.setTitle(cursor.getString(TITLE));
		if (this.getTableName().equals(BOOKMARK_TABLE)) {
			bookMark.setTempId(cursor.getString(TEMP_ID));
			bookMark.setCreationDate(cursor.getString(CREATION_DATE));
			bookMark.setModificationDate(cursor.getString(MODI_DATE));
			bookMark.setSyncDate(cursor.getString(SYNC_DATE));
			bookMark.setAction(cursor.getInt(ACTION));
		} else {
			// In the history list, positions 4, 5 and 6 hold creationDate, modificationDate and
			// syncDate, so the bookmark-named constants serve only as indexes here.
			bookMark.setCreationDate(cursor.getString(TEMP_ID));
			bookMark.setModificationDate(cursor.getString(ACTION));
			bookMark.setSyncDate(cursor.getString(CREATION_DATE));
		}
		return bookMark;
	}

	@Override
	protected ContentValues populateValues(BookMark bookmark) {
		ContentValues cv = new ContentValues();
		cv.put(TABLE_COLUMNS[CHAPTER_ID], bookmark.getChapterId());
		cv.put(TABLE_COLUMNS[VERSE_NUMBER], bookmark.getVerseNumber());
		cv.put(TABLE_COLUMNS[TITLE], bookmark.getTitle());
		if (this.getTableName().equals(BOOKMARK_TABLE)) {
			// Only bookmark rows get an explicit id; history rows are written without one.
			cv.put(TABLE_COLUMNS[ID], bookmark.getId());
			cv.put(TABLE_COLUMNS[TEMP_ID], bookmark.getTempId());
			cv.put(TABLE_COLUMNS[ACTION], bookmark.getAction());
			cv.put(TABLE_COLUMNS[CREATION_DATE], bookmark.getCreationDate());
			cv.put(TABLE_COLUMNS[MODI_DATE],
					bookmark.getModificationDate());
			cv.put(TABLE_COLUMNS[SYNC_DATE], bookmark.getSyncDate());
		} else {
			// TABLE_COLUMNS[4], [5] and [6] are the three date columns of the history list.
			cv.put(TABLE_COLUMNS[TEMP_ID], bookmark.getCreationDate());
			cv.put(TABLE_COLUMNS[ACTION], bookmark.getModificationDate());
			cv.put(TABLE_COLUMNS[CREATION_DATE], bookmark.getSyncDate());
		}
		return cv;
	}

	public void insertHistory(BookMark bookmark, int chapterId) {

		// First delete any existing history entry for this chapter
		
		String sql = "DELETE from history where chapter_id = " + chapterId;
		// Removes any earlier entry for the chapterId parameter rather than the bookmark's own
		// chapter id. The new row therefore replaces older ones when both ids agree.
		mDatabase.execSQL(sql);
		
		// if we have reached 50, delete the oldest
		ArrayList<BookMark> arr = fetchAll();

		// The count comes from fetchAll on this DAO's table, while the delete names history
		// directly. At 50 rows, the row with the smallest id is removed before the insert, leaving
		// 50 again; only one row goes per call.
		if (arr.size() >= 50) {
			mDatabase.delete(getTableName(), "id=(SELECT MIN(id) FROM history)", null);
		}
		// insert logs failures and returns 0 then; the return value is ignored here.
		insert(bookmark);

	}
}
