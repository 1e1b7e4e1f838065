/*
 * Maps MyContent objects to rows of the local my_content table for BaseLocalDAO, passing the "id"
 * column to the base class. It adds deleteContent, which clears all rows of one volume.
 */
package com.solletor.scriptures.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.solletor.scriptures.dto.MyContent;

/**
 * DAO that handles CRUD operations on the MyContent Object for local db
 */
public class MyContentDAO extends BaseLocalDAO<MyContent> {

	/**
	 * Positions in TABLE_COLUMNS and in the my_content table; SORT_ORDER reads and writes the
	 * column named short_order.
	 */
	private static final int ID = 0;
	private static final int TITLE = 1;
	private static final int SORT_ORDER = 2;
	private static final int CONTENT = 3;
	private static final int VOLUME_NUMBER = 4;

	private static final String[] TABLE_COLUMNS = { "id", "title",
			"short_order", "content", "volume_number" };

	public MyContentDAO(Context context) {
		super(context, "id");
	}

	@Override
	protected String[] getColumnNames() {
		return TABLE_COLUMNS;
	}

	@Override
	protected String getTableName() {
		return "my_content";
	}

	@Override
	protected MyContent mapResultsToBean(Cursor cursor) {
		MyContent dto = new MyContent();
		dto.setId(cursor.getInt(ID));
		dto.setTitle(cursor.getString(TITLE));
		dto.setSortOrder(cursor.getInt(SORT_ORDER));
		dto.setContent(cursor.getString(CONTENT));
		dto.setVolumeNumber(cursor.getInt(VOLUME_NUMBER));
		return dto;
	}

	@Override
	protected ContentValues populateValues(MyContent dto) {
		ContentValues values = new ContentValues();
		values.put(TABLE_COLUMNS[ID], dto.getId());
		values.put(TABLE_COLUMNS[TITLE], dto.getTitle());
		values.put(TABLE_COLUMNS[SORT_ORDER], dto.getSortOrder());
		values.put(TABLE_COLUMNS[CONTENT], dto.getContent());
		values.put(TABLE_COLUMNS[VOLUME_NUMBER], dto.getVolumeNumber());
		return values;
	}
	
	public void deleteContent(int volumeId){
		// Deletes every row whose volume_number equals volumeId, so 3 gives the clause
		// volume_number=3; mDatabase comes from BaseLocalDAO and must be open.
		mDatabase.delete(getTableName(), "volume_number=" + volumeId, null);
	}

}
