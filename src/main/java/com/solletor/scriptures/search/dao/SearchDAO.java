/*
 * Runs full-text searches over the verses_search table at two levels: hit counts per volume, then
 * the matching verses inside one chosen volume. Both query methods build the MATCH argument the
 * same way, wrapping it in double quotes when the DAO was built for phrase search, and copy each
 * cursor row into a DTO. The BaseDAO table, column and mapping hooks all return null, so only the
 * two query methods do work, reading through the inherited db field.
 */
package com.solletor.scriptures.search.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.solletor.scriptures.dao.BaseDAO;
import com.solletor.scriptures.search.dto.SearchChapterVerse;
import com.solletor.scriptures.search.dto.SearchVolume;

import java.util.ArrayList;

/**
 * Database queries that are used to search verses for scriptures text
 */
public class SearchDAO extends BaseDAO<SearchVolume> {

	/**
	 * Set once in the constructor; decides whether every search from this instance quotes the
	 * search text.
	 */
	private boolean mPhraseSearch;

	public SearchDAO(Context _context, boolean _isPhraseSearch) {
		super(_context, "");
		
		mPhraseSearch = _isPhraseSearch;
	}

	@Override
	protected String getTableName() {
		return null;
	}

	@Override
	protected String[] getColumnNames() {
		return null;
	}

	@Override
	protected SearchVolume mapResultsToBean(Cursor cursor) {
		return null;
	}

	@Override
	protected ContentValues populateValues(SearchVolume object) {
		return null;
	}

	/**
	 * Groups matches by volume title and counts the matching verse rows per volume, ordered by
	 * volume sort_order; text found in three verses of one volume gives one entry with count 3.
	 */
	public ArrayList<SearchVolume> searchVolume (String _searchText) throws Exception{
		String query;
		Cursor cursor = null;
		ArrayList<SearchVolume> searchList = new ArrayList<SearchVolume>();
		String qChar = "";
		int rows;
		
		
		// Quoting turns the FTS MATCH into a phrase query, so the words must appear together and
		// in order rather than anywhere in the verse.
		if(mPhraseSearch){
			qChar = "\"";
		}
		try{
			query = "select volumes.title, count(book_id), volumes.id from volumes, verses_search where verses_search.verse match ?"
					+" and volumes.id = volume_id group by volumes.title order by volumes.sort_order";
			//Execute query
			try{
				// The search text is a bound parameter, so any quote characters inside it become
				// part of the MATCH expression rather than the SQL.
				cursor = this.db.getDB().rawQuery(query, new String[]{qChar+_searchText+qChar});
				rows = cursor.getCount();
				cursor.moveToFirst();
				for(int i=0; i<rows; i++){
					SearchVolume search = new SearchVolume();
					String title = cursor.getString(0);
					int count = cursor.getInt(1);
					int id = cursor.getInt(2);
					search.setTitle(title);
					search.setCount(count);
					search.setId(id);
					
					searchList.add(search);
					cursor.moveToNext();
				}
			}
			catch(SQLiteException e){
				// Query errors are printed and rethrown, so callers never take a failed search for
				// an empty or partial result.
				e.printStackTrace();
				throw e;
			}
			catch(Exception e){
				e.printStackTrace();
				throw e;
			}
			finally{
				if(cursor != null)
					cursor.close();
			}
			return searchList;
		}
		catch(Exception e){
			e.printStackTrace();
			throw new Exception("Table Not Found");
		}
	}
	
	/**
	 * Lists matching verses in one volume, joining chapters for the title and verses for the verse
	 * number; the int volume id is concatenated straight into the SQL.
	 */
	public ArrayList<SearchChapterVerse> searchChapterAndVerse (String _searchText, int _volumeId) throws Exception{
		String query;
		Cursor cursor = null;
		ArrayList<SearchChapterVerse> searchList = new ArrayList<SearchChapterVerse>();
		String qChar = "";
		int rows;
		
		
		if(mPhraseSearch){
			qChar = "\"";
		}
		try{
			query = "select chapters.title, verses_search.chapter_id, verses_search.verse, verses.verse_number," +
					" chapters.sort_order, chapters.versed_content from verses_search, chapters, verses" +
					" where verses_search.volume_id = "+_volumeId+
					" and verses_search.verse match ?" +
					" and verses_search.chapter_id = chapters.id" +
					" and verses_search.chapter_id = verses.chapter_id" +
					" and verses_search.volume_id = verses.volume_id" +
					" and verses_search.book_id = verses.book_id" +
					" and verses.verse = verses_search.verse";
			//Execute query
			try{
				cursor = this.db.getDB().rawQuery(query, new String[]{qChar+_searchText+qChar});
				rows = cursor.getCount();
				cursor.moveToFirst();
				for(int i=0; i<rows; i++){
					SearchChapterVerse search = new SearchChapterVerse();
					String title = cursor.getString(0);
					int chapterId = cursor.getInt(1);
					String verseText = cursor.getString(2);
					int verseNumber = cursor.getInt(3);
					int sortOrder = cursor.getInt(4);
					int versedContent = cursor.getInt(5);
					search.setTitle(title);
					search.setChapterId(chapterId);
					search.setVerseText(verseText);
					// A chapter whose versed_content is 1 reports each verse's own number;
					// otherwise the chapter's sort_order is used, so versed_content 0 with
					// sort_order 5 gives 5.
					if(versedContent == 1)
						search.setVerseNumber(verseNumber);
					else
						search.setVerseNumber(sortOrder);					
					searchList.add(search);
					cursor.moveToNext();
				}
			}
			catch(SQLiteException e){
				e.printStackTrace();
				throw e;
			}
			catch(Exception e){
				e.printStackTrace();
				throw e;
			}
			finally{
				if(cursor != null)
					cursor.close();
			}
			return searchList;
		}
		catch(Exception e){
			e.printStackTrace();
			throw new Exception("Table Not Found");
		}
	}
}
