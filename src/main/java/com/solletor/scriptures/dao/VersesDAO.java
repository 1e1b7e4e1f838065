/*
 * Reads verse text from the verses and chapters tables, built on BaseDAO. Besides the standard
 * mapping hook, which finds each column by name, two fetch methods join a chapter row with its
 * verses. They copy chapter-level fields such as title, summary and neighbouring chapter ids onto
 * every returned Verses object. Both pick the verse number from verse_number or sort_order
 * depending on the chapter's versed_content flag. On an error they show a Toast through the stored
 * Context and return the rows read so far.
 */
package com.solletor.scriptures.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.widget.Toast;

import com.solletor.scriptures.dto.Verses;

import java.util.ArrayList;

public class VersesDAO extends BaseDAO<Verses> {
	/**
	 * Used by the fetch methods to show Toast messages.
	 */
	private Context mContext;
	private static final String verseColumns[] = { "id", "book_id",
			"chapter_number", "verse", "verse_number", "version_id",
			"volume_id", "chapter_id", "sort_order" };
	private static final String chapterColumns[] = { "id", "book_id",
			"version_id", "chapter_number", "summary_short", "title",
			"sort_order", "content", "volume_id", "next_chapter_id",
			"prev_chapter_id", "summary_long", "versed_content", "source",
			"volume_state", "book_state", "chapter_state", "audio_url",
			"video_url" };

	/**
	 * The kV constants index verseColumns and the kC constants index chapterColumns, and each must
	 * equal its name's position. For example, kVChapterId is 7 because chapter_id is the eighth
	 * verse column, and kCVersedContent is 12 for versed_content.
	 */
	private static final int kVId = 0;
	private static final int kVBookId = 1;
	private static final int kVChapterId = 7;
	private static final int kVChapterNumber = 2;
	private static final int kVVerse = 3;
	private static final int kVVerseNumber = 4;
	private static final int kVVersionId = 5;
	private static final int kVVolumeId = 6;
	private static final int kVSortOrder = 8;
	private static final int kCTitle = 5;
	private static final int kCBookId = 1;
	private static final int kCPrevChapterId = 10;
	private static final int kCNextChapterId = 9;
	private static final int kCChapterNumber = 3;
	private static final int kCSummaryShort = 4;
	private static final int kCVersedContent = 12;
	private static final int kCVolumeId = 8;

	public VersesDAO(Context ctx) {
		super(ctx, "id");
		mContext = ctx;
	}


	@Override
	protected String[] getColumnNames() {
		return verseColumns;
	}

	@Override
	protected String getTableName() {
		return "verses";
	}

	@Override
	protected Verses mapResultsToBean(Cursor cs) {
		Verses verses = new Verses();
		// Looking columns up by name lets the cursor hold them in any order, but every name must
		// be present in it.
		verses.setId(cs.getInt(cs.getColumnIndex(verseColumns[kVId])));
		verses.setBookId(cs.getInt(cs.getColumnIndex(verseColumns[kVBookId])));
		verses.setChapterNumber(cs.getInt(cs.getColumnIndex(verseColumns[kVChapterNumber])));
		verses.setVerse(cs.getString(cs.getColumnIndex(verseColumns[kVVerse])));
		verses.setVerseNumber(cs.getInt(cs.getColumnIndex(verseColumns[kVVerseNumber])));
		verses.setVersionId(cs.getInt(cs.getColumnIndex(verseColumns[kVVersionId])));
		verses.setVolumeId(cs.getInt(cs.getColumnIndex(verseColumns[kVVolumeId])));
		verses.setChapterId(cs.getInt(cs.getColumnIndex(verseColumns[kVChapterId])));
		verses.setSortOrder(cs.getInt(cs.getColumnIndex(verseColumns[kVSortOrder])));
		
		return verses;
	}

	@Override
	protected ContentValues populateValues(Verses t) {
		return null;
	}
	
	/**
	 * Returns the verses associated with this chapter
	 * @param id The chapter id.
	 * @return List of allocated list of allocated objects.
	 */
	public ArrayList<Verses> fetchUsingQuery(int id ) {
		ArrayList<Verses> ret = new ArrayList<Verses>();
		Cursor cursor = null;
		try {
			// For id 42 the WHERE clause reads "v.chapter_number = (select chapter_number from
			// chapters where id = 42 ) and v.book_id = (select book_id from chapters where id =
			// 42) and c.id = 42". The three-argument appends copy their whole strings.
			StringBuilder builder = new StringBuilder();
			builder.append("SELECT ");
			builder.append("v.verse, ");
			
			builder.append("c.summary_short, ");
			builder.append("c.volume_id, c.book_id, ");
			builder.append("c.next_chapter_id, c.prev_chapter_id, c.title, ");
			builder.append("v.verse_number, c.versed_content, v.sort_order ");
			
			// Verses are matched by the chapter's book and chapter number rather than by
			// chapter_id. The c.id condition pins the chapters side to the requested chapter, so
			// each row repeats that chapter's fields.
			builder.append("from Verses v, chapters c ");
			
			builder.append("where v.chapter_number = (select chapter_number from chapters where id = ");
			builder.append(id).append(" ) ", 0, 3);
			builder.append("and v.book_id = (select book_id from chapters where id = ");
			builder.append(id).append(") ", 0, 2);
			builder.append("and c.id = ");
			builder.append(id);
			cursor = db.getDB().rawQuery(builder.toString(), null);
			

			int numRows = cursor.getCount(); 
			cursor.moveToFirst();
			for (int i = 0; i < numRows; ++i) {
				Verses verses = new Verses();
				// The chapter id comes from the argument rather than from a column, since the
				// query selects none.
				verses.setChapterId(id);
				verses.setVerse(cursor.getString(cursor.getColumnIndex(verseColumns[kVVerse])));
				verses.setShortSummary(cursor.getString(cursor.getColumnIndex(chapterColumns[kCSummaryShort])));
				verses.setVolumeId(cursor.getInt(cursor.getColumnIndex(chapterColumns[kCVolumeId])));
				verses.setBookId(cursor.getInt(cursor.getColumnIndex(chapterColumns[kCBookId])));
				verses.setNextChapterId(cursor.getInt(cursor.getColumnIndex(chapterColumns[kCNextChapterId])));
				verses.setPrevChapterId(cursor.getInt(cursor.getColumnIndex(chapterColumns[kCPrevChapterId])));
				verses.setTitle(cursor.getString(cursor.getColumnIndex(chapterColumns[kCTitle])));
				// For example, a row with versed_content 0, verse_number 0 and sort_order 3 gets
				// verse number 3; with versed_content 1 it would get 0.
				int verseContent = cursor.getInt(cursor.getColumnIndex(chapterColumns[kCVersedContent]));
				verses.setVerseContent(verseContent);
				if(verseContent == 1) {
					verses.setVerseNumber(cursor.getInt(cursor.getColumnIndex(verseColumns[kVVerseNumber])));
				} else {
					verses.setVerseNumber(cursor.getInt(cursor.getColumnIndex(verseColumns[kVSortOrder])));
				}
				ret.add(verses);
				cursor.moveToNext();
			}
			
			return ret;
		} catch (SQLiteDatabaseCorruptException e) {
			Toast.makeText(mContext, "Error: " + e.getMessage() + ". You must download a new database from the Settings menu.", Toast.LENGTH_LONG ).show();
			e.printStackTrace();
			return ret;
		} catch (Exception e) {
			Toast.makeText(mContext, "Error: " + e.getMessage(), Toast.LENGTH_LONG ).show();
			e.printStackTrace();
			return ret;
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}		
	}
	
	/**
	 * Returns the verses for the footnote.
	 */
	public ArrayList<Verses> fetchFootNoteLink(int id ) {
        // Runs the same join as fetchUsingQuery with the conditions in a different order. It
        // selects chapter_number instead of the volume and book ids and leaves the chapter id
        // unset on the results.
        ArrayList<Verses> ret = new ArrayList<Verses>();
		Cursor cursor = null;
		try {
			
			StringBuilder builder = new StringBuilder();
			builder.append("SELECT ");
			builder.append("v.verse, ");
			
			builder.append("c.summary_short, ");
			builder.append("c.next_chapter_id, c.prev_chapter_id, c.title, ");
			builder.append("c.chapter_number, c.versed_content, v.verse_number, v.sort_order");
		
			builder.append(" from Verses v, chapters c ");
			
			// For id 42 this yields "where v.book_id = (select book_id from chapters where id =
			// 42) and c.id = 42 and v.chapter_number = (select chapter_number from chapters where
			// id = 42)".
			builder.append("where v.book_id = (select book_id from chapters where id = ");
			builder.append(id).append(") ", 0, 2);
			builder.append("and c.id = ");
			builder.append(id);
			builder.append(" and v.chapter_number = (select chapter_number from chapters where id = ");
			builder.append(id).append(")", 0, 1);
			
			cursor = db.getDB().rawQuery(builder.toString(), null);
			
			int numRows = cursor.getCount(); 
			cursor.moveToFirst();
			for(int i = 0; i < numRows; ++i) 
			{
				Verses verses = new Verses();
				verses.setVerse(cursor.getString(cursor.getColumnIndex(verseColumns[kVVerse])));
				verses.setShortSummary(cursor.getString(cursor.getColumnIndex(chapterColumns[kCSummaryShort])));
				verses.setNextChapterId(cursor.getInt(cursor.getColumnIndex(chapterColumns[kCNextChapterId])));
				verses.setPrevChapterId(cursor.getInt(cursor.getColumnIndex(chapterColumns[kCPrevChapterId])));
				verses.setTitle(cursor.getString(cursor.getColumnIndex(chapterColumns[kCTitle])));
				// v.chapter_number is not selected, so this name resolves to c.chapter_number.
				verses.setChapterNumber(cursor.getInt(cursor.getColumnIndex(chapterColumns[kCChapterNumber])));
				int verseContent = cursor.getInt(cursor.getColumnIndex(chapterColumns[kCVersedContent]));
				verses.setVerseContent(verseContent);
				if(verseContent == 1) {
					verses.setVerseNumber(cursor.getInt(cursor.getColumnIndex(verseColumns[kVVerseNumber])));
				} else {
					verses.setVerseNumber(cursor.getInt(cursor.getColumnIndex(verseColumns[kVSortOrder])));
				}
				ret.add(verses);
				cursor.moveToNext();
			}
			
			return ret;
		} catch (SQLiteDatabaseCorruptException e) {
			Toast.makeText(mContext, "Error: " + e.getMessage() + ". You must download a new database from the Settings menu.", Toast.LENGTH_LONG ).show();
			e.printStackTrace();
			return ret;
		} catch (Exception e) {
			Toast.makeText(mContext, "Error: " + e.getMessage(), Toast.LENGTH_LONG ).show();
			e.printStackTrace();
			return ret;
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}		
	}

}
