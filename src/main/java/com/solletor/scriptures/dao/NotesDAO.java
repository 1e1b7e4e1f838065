/*
 * Converts between rows of the notes table and Note objects for the BaseLocalDAO base class, which
 * is given the table name, the ten column names and the two mapping hooks. Reading a row goes by
 * column position and writing one goes by column name, and both take their positions from the same
 * index constants. The constructor passes tempId rather than id as its second argument to the base
 * class.
 */
package com.solletor.scriptures.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.solletor.scriptures.dto.Note;

public class NotesDAO extends BaseLocalDAO<Note>{
	
	/**
	 * Each index constant below is the position of its name here; for example, NOTE_TEXT is 4
	 * because noteText is the fifth entry. Reordering this array without renumbering the constants
	 * would swap fields.
	 */
	private static final String TABLE_COLUMNS[] = { "id", "chapterId", "verseNumber", "title",
			"noteText", "tempId", "action","creationDate", "modificationDate", "syncDate"}; 
	
	private static final int ID = 0;
	private static final int CHAPTER_ID = 1;
	private static final int VERSE_NUMBER = 2;
	private static final int TITLE = 3;
	private static final int NOTE_TEXT = 4;
	private static final int TEMP_ID = 5;
	private static final int ACTION = 6;
	private static final int CREATION_DATE = 7;
	private static final int MODIFICATION_DATE = 8;
	private static final int SYNC_DATE = 9;

	public NotesDAO(Context context) {
		super(context, "tempId");
	}

	@Override
	protected String[] getColumnNames() {
		return TABLE_COLUMNS;
	}

	@Override
	protected String getTableName() {
		return "notes";
	}

	@Override
	protected Note mapResultsToBean(Cursor cursor) {
		// Positional reads assume the cursor's columns arrive in the same order as TABLE_COLUMNS.
		Note note = new Note();
		note.setId(cursor.getInt(ID));
		note.setChapterId(cursor.getInt(CHAPTER_ID));
		note.setVerseNumber(cursor.getInt(VERSE_NUMBER));
		note.setTitle(cursor.getString(TITLE));
		note.setNoteText(cursor.getString(NOTE_TEXT));
		note.setTempId(cursor.getString(TEMP_ID));
		note.setAction(cursor.getInt(ACTION));
		note.setCreationDate((cursor.getString(CREATION_DATE)));
		note.setModificationDate(cursor.getString(MODIFICATION_DATE));
		note.setSyncDate(cursor.getString(SYNC_DATE));
		return note;
	}

	@Override
	protected ContentValues populateValues(Note note) {
		ContentValues content = new ContentValues();
		content.put(TABLE_COLUMNS[ID], note.getId());
		content.put(TABLE_COLUMNS[CHAPTER_ID], note.getChapterId());
		content.put(TABLE_COLUMNS[VERSE_NUMBER], note.getVerseNumber());
		content.put(TABLE_COLUMNS[TITLE], note.getTitle());
		content.put(TABLE_COLUMNS[NOTE_TEXT], note.getNoteText());
		content.put(TABLE_COLUMNS[TEMP_ID], note.getTempId());
		content.put(TABLE_COLUMNS[ACTION], note.getAction());
		content.put(TABLE_COLUMNS[CREATION_DATE], note.getCreationDate());
		content.put(TABLE_COLUMNS[MODIFICATION_DATE], note.getModificationDate());
		content.put(TABLE_COLUMNS[SYNC_DATE], note.getSyncDate());
		return content;
	}

}
