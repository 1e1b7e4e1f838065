/*
 * Maps rows of the my_content_volumes table to MyContentVolume objects and back, giving the
 * BaseLocalDAO base class the table name, the column list and two conversion hooks. The
 * column-name array and the index constants work as a pair. mapResultsToBean reads the cursor by
 * position, while populateValues uses the same constants to look up names. Both stay correct only
 * while each constant equals its name's position in the array.
 */
package com.solletor.scriptures.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.solletor.scriptures.dto.MyContentVolume;

public class MyContentVolumeDAO extends BaseLocalDAO<MyContentVolume> {

	/**
	 * Order matters here because ID through SYNC_DATE index this array, so adding or reordering a
	 * name means renumbering the constants.
	 */
	private static final String TABLE_COLUMNS[] = { "id", "title", "creationDate",
			"action","modificationDate", "syncDate"}; 
	
	private static final int ID = 0;
	private static final int TITLE = 1;
	private static final int CREATION_DATE = 2;
	private static final int ACTION = 3;
	private static final int MODIFICATION_DATE = 4;
	private static final int SYNC_DATE = 5;

	public MyContentVolumeDAO(Context context) {
		super(context,"id");
	}

	@Override
	protected String[] getColumnNames() {
		
		return TABLE_COLUMNS;
	}

	@Override
	protected String getTableName() {
		
		return "my_content_volumes";
	}

	@Override
	protected MyContentVolume mapResultsToBean(Cursor cursor) {
		MyContentVolume vol = new MyContentVolume();
		vol.setId(cursor.getInt(ID));
		vol.setTitle(cursor.getString(TITLE));
		vol.setAction(cursor.getInt(ACTION));
		vol.setCreationDate(cursor.getString(CREATION_DATE));
		vol.setModificationDate(cursor.getString(MODIFICATION_DATE));
		vol.setSyncDate(cursor.getString(SYNC_DATE));
		return vol;
	}

	@Override
	protected ContentValues populateValues(MyContentVolume volume) {
		ContentValues content = new ContentValues();
		content.put(TABLE_COLUMNS[ID], volume.getId());
		content.put(TABLE_COLUMNS[TITLE], volume.getTitle());
		content.put(TABLE_COLUMNS[CREATION_DATE], volume.getCreationDate());
		content.put(TABLE_COLUMNS[ACTION], volume.getAction());
		content.put(TABLE_COLUMNS[MODIFICATION_DATE], volume.getModificationDate());
		content.put(TABLE_COLUMNS[SYNC_DATE], volume.getSyncDate());
		return content;
	}

}
