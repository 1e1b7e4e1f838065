/*
 * Keeps user highlights in the local "highlite" table through BaseLocalDAO. Rows are read into
 * Highlight beans and beans are turned back into ContentValues for writes. Rows are keyed by the
 * text tempId column rather than the integer id. Reading and writing share the index constants, so
 * TABLE_COLUMNS[X] always names the column that position X reads.
 */
package com.solletor.scriptures.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.solletor.scriptures.dto.Highlight;

public class HighLightDAO extends BaseLocalDAO<Highlight>
{
	/**
	 * Positions in TABLE_COLUMNS, used both to read cursor columns and to choose column names when
	 * writing.
	 */
	private static final int ID = 0;
	private static final int CHAPTER_ID = 1;
	private static final int START_VERSE_NUMBER = 2;
	private static final int END_VERSE_NUMBER = 3;
	private static final int START_INDEX = 4;
	private static final int END_INDEX = 5;
	private static final int HIGHLIGHT_COLOR = 6;
	private static final int TEMP_ID = 7;
	private static final int ACTION = 8;
	private static final int CREATE_DATE = 9;
	private static final int SYNC_DATE = 10;

	private static final String TABLE_COLUMNS[] = new String[]
	{
	"id", "chapter_id", "startVerseNumber", "endVerseNumber", "startIndex",
			"endIndex", "highLightColor", "tempId", "action", "creationDate",
			"syncDate" };

	public HighLightDAO(Context context)
	{
		// "tempId" is given to BaseLocalDAO as the key column instead of "id".
		super(context, "tempId");

	}

	@Override
	protected String[] getColumnNames()
	{

		return TABLE_COLUMNS;
	}

	@Override
	protected String getTableName()
	{

		return "highlite";
	}

	@Override
	protected Highlight mapResultsToBean(Cursor cursor)
	{
		Highlight h = new Highlight();

		h.setId(cursor.getInt(ID));
		h.setChapterId(cursor.getInt(CHAPTER_ID));
		h.setStartVerseNumber(cursor.getInt(START_VERSE_NUMBER));
		h.setEndVerseNumber(cursor.getInt(END_VERSE_NUMBER));
		h.setStartIndex(cursor.getInt(START_INDEX));
		h.setEndIndex(cursor.getInt(END_INDEX));
		h.setHighLightColor(cursor.getInt(HIGHLIGHT_COLOR));
		// tempId and the two date columns are read as text with getString, and all other columns
		// as integers.
		h.setTempId(cursor.getString(TEMP_ID));
		h.setAction(cursor.getInt(ACTION));
		h.setCreateDate(cursor.getString(CREATE_DATE));
		h.setSyncDate(cursor.getString(SYNC_DATE));

		return h;
	}

	@Override
	protected ContentValues populateValues(Highlight highlight)
	{
		// All eleven columns, id and tempId included, are put, each under the name that
		// TABLE_COLUMNS holds at the same constant used for reading.
		ContentValues content = new ContentValues();

		content.put(TABLE_COLUMNS[ID], highlight.getId());
		content.put(TABLE_COLUMNS[CHAPTER_ID], highlight.getChapterId());
		content.put(TABLE_COLUMNS[START_VERSE_NUMBER],
				highlight.getStartVerseNumber());
		content.put(TABLE_COLUMNS[END_VERSE_NUMBER],
				highlight.getEndVerseNumber());
		content.put(TABLE_COLUMNS[START_INDEX], highlight.getStartIndex());
		content.put(TABLE_COLUMNS[END_INDEX], highlight.getEndIndex());
		content.put(TABLE_COLUMNS[HIGHLIGHT_COLOR],
				highlight.getHighLightColor());
		content.put(TABLE_COLUMNS[TEMP_ID], highlight.getTempId());
		content.put(TABLE_COLUMNS[ACTION], highlight.getAction());
		content.put(TABLE_COLUMNS[CREATE_DATE], highlight.getCreateDate());
		content.put(TABLE_COLUMNS[SYNC_DATE], highlight.getSyncDate());
		return content;
	}
}
