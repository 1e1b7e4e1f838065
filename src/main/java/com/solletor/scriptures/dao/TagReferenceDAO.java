/*
 * Reads and writes rows of the tags_reference table, each holding a tag number with a chapter id
 * and verse number, and also looks up tag names in the tags table. The base class gets the table
 * name, columns and mapping hooks, while the extra methods run SQL built by concatenation through
 * mDatabase. Both lookups follow one pattern: move to the first row, loop getCount() times and
 * close the cursor in finally. On any exception they print the stack trace and return whatever was
 * collected.
 */
package com.solletor.scriptures.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.solletor.scriptures.dto.Tag;
import com.solletor.scriptures.dto.TagReference;

import java.util.ArrayList;

public class TagReferenceDAO extends BaseLocalDAO<TagReference> {
	private static final String TABLE_COLUMNS[] = { "id", "chapterId",
			"tagNumber", "verseNumber", "creationDate","modificationDate"}; 

	/**
	 * These positions follow TABLE_COLUMNS, where tagNumber sits before verseNumber, so kTagNumber
	 * is 2 and kVerseNumber is 3.
	 */
	private static final int kId = 0;
	private static final int kChapterId = 1;
	private static final int kTagNumber = 2;
	private static final int kVerseNumber = 3;
	private static final int kCreationDate = 4;
	private static final int kModificationDate = 5;

	public TagReferenceDAO(Context ctx) {
		super(ctx, "id");
	}

	@Override
	protected String[] getColumnNames() {
		return TABLE_COLUMNS;
	}

	@Override
	protected String getTableName() {
		return "tags_reference";
	}

	@Override
	protected TagReference mapResultsToBean(Cursor cursor) {
		TagReference tagRef = new TagReference();

		tagRef.setId(cursor.getInt(kId));
		tagRef.setChapterId(cursor.getInt(kChapterId));
		tagRef.setVerseNumber(cursor.getInt(kVerseNumber));
		tagRef.setTagNumber(cursor.getInt(kTagNumber));
		tagRef.setCreationDate(cursor.getString(kCreationDate));
		tagRef.setModificationDate(cursor.getString(kModificationDate));

		return tagRef;
	}

	@Override
	protected ContentValues populateValues(TagReference tagRef) {
		ContentValues content = new ContentValues();
		content.put(TABLE_COLUMNS[kId], tagRef.getId());
		content.put(TABLE_COLUMNS[kChapterId], tagRef.getChapterId());
		content.put(TABLE_COLUMNS[kTagNumber], tagRef.getTagNumber());
		content.put(TABLE_COLUMNS[kVerseNumber], tagRef.getVerseNumber());
		content.put(TABLE_COLUMNS[kCreationDate], tagRef.getCreationDate());
		content.put(TABLE_COLUMNS[kModificationDate], tagRef.getModificationDate());

		return content;

	}

	/**
	 * Deletes every reference row whose tagNumber equals the argument, across all chapters and
	 * verses.
	 */
	public void deleteTagReference(int tagLid) {
		mDatabase.delete(getTableName(), "tagNumber" + "=" + tagLid, null);
	}

	public ArrayList<TagReference> getTagReferenceWithChapterId(int chapterId) {
		// The argument is compared with chapterId. Only tagNumber and
		// verseNumber are selected, so the other fields of each result stay at their defaults.
		String query = "SELECT tagNumber , verseNumber from tags_reference" + " where chapterId = " + chapterId + " ";

		ArrayList<TagReference> tagRef = new ArrayList<TagReference>();
		Cursor cursor = null;
		try
		{
			cursor = mDatabase.rawQuery(query, null);
			// On an empty result moveToFirst fails, but numRows is 0, so the loop never reads and
			// an empty list comes back.
			cursor.moveToFirst();
			int numRows = cursor.getCount(); 
			for(int i = 0; i < numRows; ++i) 
			{
				TagReference tr = new TagReference();
				tr.setTagNumber(cursor.getInt(0));
				tr.setVerseNumber(cursor.getInt(1));
				tagRef.add(tr);
				cursor.moveToNext(); 
			}
			return tagRef;
		}
		catch(SQLiteException e)
		{
			e.printStackTrace();
			return tagRef;
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			return tagRef;
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
	}

	/**
	 * tagLids is appended right after "in", so it must be a parenthesised list such as "(3,5)",
	 * giving "SELECT tagName from tags where lid in (3,5)". Only tagName is set on each Tag.
	 */
	public ArrayList<Tag> getTagReferenceWithTagId(String tagLids) {
		String query = "SELECT tagName from tags where lid in " + tagLids;
		ArrayList<Tag> tags = new ArrayList<Tag>();
		Cursor cursor = null;
		try {
			cursor = mDatabase.rawQuery(query, null);
			cursor.moveToFirst();
			int numRows = cursor.getCount();
			for (int i = 0; i < numRows; ++i) {

				Tag tag = new Tag();
				tag.setTagName(cursor.getString(0));
				tags.add(tag);
				cursor.moveToNext();
				}
			return tags;
		} catch (SQLiteException e) {
			e.printStackTrace();
			return tags;
		} catch (Exception e) {
			e.printStackTrace();
			return tags;
		} finally {
			if (null != cursor) {
				cursor.close();
			}

		}
	}
	/**
	 * Removes the references matching all three values; for example, (12, 4, 7) deletes the rows
	 * linking tag 7 to verse 4 of chapter 12.
	 */
	public void deleteTagRef(int chapId, int verseNum, int tagLid)
	{
		String query = "DELETE  from tags_reference"+ " where chapterId = " + chapId + " and verseNumber = "+ verseNum + " and tagNumber = " + tagLid;
		mDatabase.execSQL(query);
	}

}
