/*
 * Maps rows of the "footnotes" table to FootNote beans by reading each column at a fixed position.
 * The table name and column list go to BaseDAO.
 */
package com.solletor.scriptures.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.solletor.scriptures.dto.FootNote;

public class FootNoteDao extends BaseDAO<FootNote>
{

	/**
	 * Each constant is the position of its name in TABLE_COLUMNS, and mapResultsToBean reads the
	 * cursor by these numbers, so the array and the constants must change together.
	 */
	private static final int ID = 0;
	private static final int BOOK_ID = 1;
	private static final int CHAPTER_NUMBER = 2;
	private static final int REFERENCE = 3;
	private static final int NOTE = 4;
	private static final int VERSION_ID = 5;
	private static final int CHAPTER_ID = 6;
	private static final int LINK = 7;
	private static final int REF_CHAP_ID = 8;

	private static final String[] TABLE_COLUMNS = new String[]
	{ "id", "book_id", "chapter_number", "reference", "note", "version_id",
			"chapter_id", "link", "ref_chapter_id" };

	public FootNoteDao(Context context)
	{
		super(context, "id");
	}

	@Override
	protected String[] getColumnNames()
	{
		return TABLE_COLUMNS;
	}

	@Override
	protected String getTableName()
	{
		return "footnotes";
	}

	@Override
	protected FootNote mapResultsToBean(Cursor cursor)
	{
		// The setters run in a different order from the columns, but each one uses its own
		// constant, so their order here has no effect.
		FootNote footNote = new FootNote();
		footNote.setId(cursor.getInt(ID));
		footNote.setChapterId(cursor.getInt(CHAPTER_ID));
		footNote.setChapterNumber(cursor.getInt(CHAPTER_NUMBER));
		footNote.setBookId(cursor.getInt(BOOK_ID));
		// link, note and reference are read as text and all other columns as integers.
		footNote.setLink(cursor.getString(LINK));
		footNote.setNote(cursor.getString(NOTE));
		footNote.setRefChapterId(cursor.getInt(REF_CHAP_ID));
		footNote.setReference(cursor.getString(REFERENCE));
		footNote.setVersionId(cursor.getInt(VERSION_ID));
		return footNote;
	}

	@Override
	protected ContentValues populateValues(FootNote t)
	{
		return null;
	}

}
