/*
 * Maps Journal objects to and from rows of the local journal table for the generic BaseLocalDAO.
 * The base class receives the table name, the column list and the "tempId" column.
 * mapResultsToBean turns a cursor row into a Journal, and populateValues turns a Journal into
 * ContentValues, both through the shared index constants.
 */
package com.solletor.scriptures.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.solletor.scriptures.dto.Journal;

/**
 * DAO that handles CRUD operations on the Journal Object for local db
 */
public class JournalDAO extends BaseLocalDAO<Journal> {

	/**
	 * Each index is the position of its name in TABLE_COLUMNS and matches the column order of the
	 * journal table, so all three must change together.
	 */
	private static final int ID = 0;
	private static final int TITLE = 1;
	private static final int ENTRY_TEXT = 2;
	private static final int TEMP_ID = 3;
	private static final int ACTION = 4;
	private static final int CREATION_DATE = 5;
	private static final int MODIFICATION_DATE = 6;
	private static final int SYNC_DATE = 7;


	private static final String[] TABLE_COLUMNS = { "id", "title",
			"entryText", "tempId", "action", "creationDate",
			"modificationDate", "syncDate" };

	public JournalDAO(Context context) {
		super(context, "tempId");
	}

	@Override
	protected String[] getColumnNames() {
		return TABLE_COLUMNS;
	}

	@Override
	protected String getTableName() {
		return "journal";
	}

	@Override
	protected Journal mapResultsToBean(Cursor cursor) {
		Journal dto = new Journal();
		dto.setId(cursor.getInt(ID));
		dto.setTitle(cursor.getString(TITLE));
		dto.setEntryText(cursor.getString(ENTRY_TEXT));
		dto.setTempId(cursor.getString(TEMP_ID));
		dto.setAction(cursor.getInt(ACTION));
		dto.setCreationDate(cursor.getString(CREATION_DATE));
		dto.setModificationDate(cursor.getString(MODIFICATION_DATE));
		dto.setSyncDate(cursor.getString(SYNC_DATE));
		return dto;
	}

	@Override
	protected ContentValues populateValues(Journal dto) {
		// Every column is put, id included, so the written row carries the bean's own id.
		ContentValues values = new ContentValues();
		values.put(TABLE_COLUMNS[ID], dto.getId());
		values.put(TABLE_COLUMNS[TITLE], dto.getTitle());
		values.put(TABLE_COLUMNS[ENTRY_TEXT], dto.getEntryText());
		values.put(TABLE_COLUMNS[TEMP_ID], dto.getTempId());
		values.put(TABLE_COLUMNS[ACTION], dto.getAction());
		values.put(TABLE_COLUMNS[CREATION_DATE], dto.getCreationDate());
		values.put(TABLE_COLUMNS[MODIFICATION_DATE], dto.getModificationDate());
		values.put(TABLE_COLUMNS[SYNC_DATE], dto.getSyncDate());
		return values;
	}

}
