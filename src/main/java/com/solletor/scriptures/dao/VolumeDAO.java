/*
 * Maps rows of the volumes table to Volume objects for BaseDAO, and searches verse text to find
 * the chapters that contain it. The mapping reads the cursor by position using the index
 * constants, so the cursor's columns must follow TABLE_COLUMNS.
 */
package com.solletor.scriptures.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.solletor.scriptures.dto.Chapter;
import com.solletor.scriptures.dto.Volume;

import java.util.ArrayList;

public class VolumeDAO extends BaseDAO<Volume> {

	private static final String TABLE_COLUMNS[] = { "id", "title",
			"short_title", "version_id", "sort_order" };

	private static final int VOLUME_ID = 0;
	private static final int TITLE = 1;
	private static final int SHORT_TITLE = 2;
	private static final int VERSION_ID = 3;
	private static final int SORT_ORDER = 4;

	
	public VolumeDAO(Context context) {
		super(context, "id");
	}

	@Override
	protected String[] getColumnNames() {
		return TABLE_COLUMNS;
	}

	@Override
	protected String getTableName() {
		return "volumes";
	}

	@Override
	protected Volume mapResultsToBean(Cursor cursor) {
		Volume volume = new Volume();
		volume.setVolumeId(cursor.getInt(VOLUME_ID));
		volume.setTitle(cursor.getString(TITLE));
		volume.setShortTitle(cursor.getString(SHORT_TITLE));
		volume.setVersionId(cursor.getInt(VERSION_ID));
		// sort_order is taken as text, so an integer stored there arrives as its decimal string.
		volume.setSortOrder((cursor.getString(SORT_ORDER)));
		return volume;
	}

	@Override
	protected ContentValues populateValues(Volume t) {
		return null;
	}
	public ArrayList<Chapter> fetchWithSearch(String str) {
		// The search text is bound as an argument rather than concatenated into the SQL.
		String queryString = "SELECT id,title FROM chapters WHERE id in (select chapter_id from verses where verse like ?)";
		ArrayList<Chapter> chapterList = new ArrayList<Chapter>();
		Cursor cursor = null;
		try
		{
			// For example, "grace" becomes "%grace%", matching verses with that text anywhere. Any
			// % or _ inside str also acts as a wildcard, and a null str turns into "%null%". The
			// in-subquery returns each matching chapter once even when several of its verses
			// match.
			cursor = db.getDB().rawQuery(queryString, new String[] { "%" + str + "%" });
			while (cursor.moveToNext()) {
				Chapter chapter = new Chapter();
				chapter.setId(cursor.getInt(0));
				chapter.setTitle(cursor.getString(1));
				chapterList.add(chapter);
			}
			return chapterList;
		}
		catch(SQLiteException e)
		{
			e.printStackTrace();
			return chapterList;
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			return chapterList;
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}		
	

	}

}
