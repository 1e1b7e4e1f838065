/*
 * Reads citations from a separate read-only SQLite file, citations.sqlite, found under
 * Util.getStoragePrefix(). The constructor opens the file at once. getCitationsForChapter then
 * queries it for one referenced book and chapter. close releases it under a lock and clears the
 * handle.
 */
package com.solletor.scriptures.dao;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.solletor.scriptures.dto.Citation;
import com.solletor.scriptures.util.Util;

import java.util.ArrayList;

public class CitationDAO
{

	public static final String kDatabaseName = "citations.sqlite";

	public SQLiteDatabase mDatabase;
	private final Object lock = new Object();

	public CitationDAO()
	{
		openDatabase();
	}

	public void openDatabase() throws SQLException
	{
		String path = Util.getStoragePrefix() + kDatabaseName;
		try
		{
			// The file is opened read-only because this class only runs select queries against it.
			mDatabase = SQLiteDatabase.openDatabase(path, null,
					SQLiteDatabase.OPEN_READONLY);
		} catch (Exception e)
		{
			// leaves mDatabase null when the file cannot be opened
		}
	}

	public void close()
	{
		synchronized (lock)
		{
			// The null check and the reset make a second close, or a close after a failed open, do
			// nothing.
			if (mDatabase != null)
			{
				mDatabase.close();
				mDatabase = null;
			}
		}
	}

	public ArrayList<Citation> getCitationsForChapter(int bookId,
			int chapterNumber)
	{

		// Rows are sorted by referenced verse number, so the list comes back in verse order.
		String citationQuery = "select id, source_title, source_subtitle, source_book_id, source_chapter_num, source_verse_num, ref_verse_num from citations where ref_book_id="
				+ bookId
				+ " and ref_chapter_num = "
				+ chapterNumber
				+ " order by ref_verse_num";
		ArrayList<Citation> citationList = new ArrayList<Citation>();
		Cursor cursor = null;
		try
		{
			// If the open failed, mDatabase is null and this call throws, so the generic catch
			// leaves the list empty.
			cursor = mDatabase.rawQuery(citationQuery, null);
			int count = cursor.getCount();
			cursor.moveToFirst();
			for (int i = 0; i < count; i++)
			{
				Citation citation = new Citation();
				citation.setId(cursor.getInt(0));
				citation.setSourceTitle(cursor.getString(1));
				citation.setSourceSubTitle(cursor.getString(2));
				citation.setSourceBookId(cursor.getInt(3));
				citation.setSourceChapterNumber(cursor.getInt(4));
				citation.setSourceVerseNumber(cursor.getInt(5));
				// The reference book and chapter come from the arguments, because the where clause
				// makes every row match them.
				citation.setReferenceBookId(bookId);
				citation.setReferenceChapterNumber(chapterNumber);
				citation.setReferenceVerseNumber(cursor.getInt(6));
				citationList.add(citation);
				cursor.moveToNext();
			}
		} catch (SQLiteException sq)
		{
			sq.printStackTrace();
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if (cursor != null)
				cursor.close();
		}
		return citationList;
	}

}
