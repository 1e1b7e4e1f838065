/*
 * Maps rows of the tags table to Tag objects and back for the BaseLocalDAO base class, and adds a
 * delete by the lid column. A tag row carries both lid and id, and tempId is passed to the base
 * class as its second constructor argument. Reads go by cursor position and writes go by column
 * name, both through the index constants.
 */
package com.solletor.scriptures.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.solletor.scriptures.dto.Tag;

public class TagDAO extends BaseLocalDAO<Tag>{

	private static final String TABLE_COLUMNS[] = { "lid", "id",
			 "tempId", "tagName", "action", "creationDate", "modificationDate", "syncDate"}; 
	
	private static final int LID = 0;
	private static final int ID = 1;
	private static final int TEMP_ID = 2;
	private static final int TAGNAME = 3;
	private static final int ACTION = 4;
	private static final int CREATION_DATE = 5;
	private static final int MODIFICATION_DATE = 6;
	private static final int SYNC_DATE = 7;

	public TagDAO(Context context) {
		super(context, "tempId");
	}

	@Override
	protected String[] getColumnNames() {
		return TABLE_COLUMNS;
	}

	@Override
	protected String getTableName() {
		return "tags";
	}

	@Override
	protected Tag mapResultsToBean(Cursor cursor) {
		Tag tag = new Tag();
		tag.setLid(cursor.getInt(LID));
		tag.setId(cursor.getInt(ID));
		tag.setTempId(cursor.getString(TEMP_ID));
		tag.setTagName(cursor.getString(TAGNAME));
		tag.setAction(cursor.getInt(ACTION));
		tag.setCreationDate((cursor.getString(CREATION_DATE)));
		tag.setModificationDate((cursor.getString(MODIFICATION_DATE)));
		tag.setSyncDate(cursor.getString(SYNC_DATE));

		return tag;
	}

	@Override
	protected ContentValues populateValues(Tag tag) {
		// Every column but lid is put, so the values hold seven entries while a mapped Tag is
		// filled from eight columns.
		ContentValues content = new ContentValues();
		content.put(TABLE_COLUMNS[ID], tag.getId());
		content.put(TABLE_COLUMNS[TEMP_ID], tag.getTempId());
		content.put(TABLE_COLUMNS[TAGNAME], tag.getTagName());
		content.put(TABLE_COLUMNS[ACTION], tag.getAction());
		content.put(TABLE_COLUMNS[CREATION_DATE], tag.getCreationDate());
		content.put(TABLE_COLUMNS[MODIFICATION_DATE], tag.getModificationDate());
		content.put(TABLE_COLUMNS[SYNC_DATE], tag.getSyncDate());
		return content;
	}
	

	/**
	 * Removes every row whose lid equals tagLid, with the int concatenated into the where clause;
	 * if no row matches, the table is left unchanged.
	 */
	public void deleteTag(int tagLid) {
		mDatabase.delete(getTableName(), "lid=" + tagLid, null);
	}
}
