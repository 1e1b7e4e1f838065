/*
 * Reads chapter rows from the "chapters" table into Chapter beans and looks up chapter ids and
 * titles. mapResultsToBean reads each column by a fixed position, and the index constants give
 * those positions. getTitleForHighLight and getTitleForTagReference each run one query for every
 * chapter id in a list and copy the titles onto matching items in place. Database errors are
 * printed and swallowed, so callers get their list back or an id of 0 instead of an exception.
 */
package com.solletor.scriptures.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.solletor.scriptures.dto.Chapter;
import com.solletor.scriptures.dto.Highlight;
import com.solletor.scriptures.dto.TagReference;

import java.util.ArrayList;
import java.util.Iterator;

public class ChapterDAO extends BaseDAO<Chapter>
{

    /**
     * Each constant is the position of its column in TABLE_COLUMNS, and mapResultsToBean reads the
     * cursor by these numbers, so reordering the array means renumbering here.
     */
    private static final int ID = 0;
    private static final int BOOK_ID = 1;
    private static final int VERSION_ID = 2;
    private static final int CHAPTER_NUMBER = 3;
    private static final int SUMMARY_SHORT = 4;
    private static final int TITLE = 5;
    private static final int SORT_ORDER = 6;
    private static final int CONTENT = 7;
    private static final int VOLUME_ID = 8;
    private static final int NEXT_CHPT = 9;
    private static final int PREV_CHPT = 10;
    private static final int SUMMARY_LONG = 11;
    private static final int VERSED_CONTENT = 12;
	private static final int AUDIO_URL = 13;
	private static final int VIDEO_URL = 14;

    private static final String[] TABLE_COLUMNS = new String[]{
            "id", "book_id", "version_id", "chapter_number", "summary_short"
            , "title", "sort_order", "content", "volume_id", "next_chapter_id", "prev_chapter_id",
            "summary_long", "versed_content", "audio_url", "video_url"
    };

    /**
     * Holds the same names as TABLE_COLUMNS without audio_url and video_url, so positions 0 to 12
     * agree between the two lists.
     */
    private static final String[] OLD_TABLE_COLUMNS = new String[]{
            "id", "book_id", "version_id", "chapter_number", "summary_short"
            , "title", "sort_order", "content", "volume_id", "next_chapter_id", "prev_chapter_id",
            "summary_long", "versed_content"
    };

    public ChapterDAO(Context context)
    {
        // The column name "id" is handed to BaseDAO.
        super(context, "id");

    }

    @Override
    protected String[] getColumnNames()
    {
        return TABLE_COLUMNS;
    }

    @Override
    protected String[] getOldColumnNames()
    {
        return OLD_TABLE_COLUMNS;
    }

    @Override
    protected String getTableName()
    {
        return "chapters";
    }

    @Override
    protected Chapter mapResultsToBean(Cursor cursor)
    {
        Chapter chapter = new Chapter();
        chapter.setId(cursor.getInt(ID));
        chapter.setBookId(cursor.getInt(BOOK_ID));
        chapter.setVersionId(cursor.getInt(VERSION_ID));
        chapter.setChapterNumber(cursor.getInt(CHAPTER_NUMBER));
        chapter.setSummaryShort(cursor.getString(SUMMARY_SHORT));
        chapter.setTitle(cursor.getString(TITLE));
        chapter.setSortOrder(cursor.getInt(SORT_ORDER));
        chapter.setContent(cursor.getString(CONTENT));
        chapter.setVolumeId(cursor.getInt(VOLUME_ID));
        chapter.setNextChapter(cursor.getInt(NEXT_CHPT));
        chapter.setPrevChapter(cursor.getInt(PREV_CHPT));
        chapter.setSummaryLong(cursor.getString(SUMMARY_LONG));
        chapter.setVersedContent(cursor.getInt(VERSED_CONTENT));
       // A cursor over the 13 old columns ends at position 12, so reading positions 13 and 14
       // throws and the two media URLs are never set.
       try
		{
			chapter.setAudioUrl(cursor.getString(AUDIO_URL));
			chapter.setVideoUrl(cursor.getString(VIDEO_URL)); 
		}
        catch (Exception e)
        {
			// the old column set has no audio/video columns
		}
         
        return chapter;
    }

    @Override
    protected ContentValues populateValues(Chapter t)
    {
        return null;
    }

    public ArrayList<Highlight> getTitleForHighLight(
            ArrayList<Highlight> highlights)
    {
        // With an empty list the substring below would turn "(" into ")" and build the clause
        // "in)", so the list is returned at once.
        if (highlights.size() == 0)
            return highlights;
        String cIds = "(";
        for (Highlight c : highlights)
        {
            cIds += c.getChapterId() + ",";
        }
        // Drops the trailing comma and closes the list, e.g. chapter ids 3 and 7 give "(3,7," and
        // then "(3,7)".
        cIds = cIds.substring(0, cIds.length() - 1) + ")";
        String query = "select title,id from " + getTableName()
                + " where id in" + cIds;
        Cursor cursor = null;
        try
        {
            cursor = super.db.getDB().rawQuery(query, null);
            int count = cursor.getCount();
            cursor.moveToFirst();
            // Each returned row is checked against every highlight, so several highlights on one
            // chapter all get its title, and highlights whose chapter has no row keep their
            // earlier title.
            for (int i = 0; i < count; i++)
            {
                int id = cursor.getInt(1);
                for (Highlight chp : highlights)
                {
                    if (chp.getChapterId() == id)
                        chp.setTitle(cursor.getString(0));
                }
                cursor.moveToNext();
            }
        } catch (SQLiteException sq)
        {
            // On failure the list is still returned, with whatever titles were set before the
            // error.
            sq.printStackTrace();
        } catch (Exception e)
        {
            e.printStackTrace();
        } finally
        {
            if (cursor != null)
                cursor.close();
        }
        return highlights;
    }

    /**
     * Same lookup as getTitleForHighLight, for tag references; updates the given list in place
     * and returns it.
     */
    public ArrayList<TagReference> getTitleForTagReference(
            ArrayList<TagReference> tagReferences)
    {
        if (tagReferences.size() == 0)
            return tagReferences;
        String cIds = "(";
        for (TagReference c : tagReferences)
        {
            cIds += c.getChapterId() + ",";
        }
        cIds = cIds.substring(0, cIds.length() - 1) + ")";
        String query = "select title,id from " + getTableName()
                + " where id in" + cIds;
        Cursor cursor = null;
        try
        {
            cursor = super.db.getDB().rawQuery(query, null);
            int count = cursor.getCount();
            cursor.moveToFirst();
            // Every tag reference that shares a row's chapter id takes that row's title.
            for (int i = 0; i < count; i++)
            {
                int id = cursor.getInt(1);
                for (TagReference chp : tagReferences)
                {
                    if (chp.getChapterId() == id)
                        chp.setTitle(cursor.getString(0));
                }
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
        return tagReferences;
    }

    /**
     * Finds the id of the row with the given book_id and chapter_number and takes the first row if
     * several match.
     */
    public int getChapterId(int bookId, int chapterNo)
    {

        String chapterCheck = "select id from " + getTableName()
                + " where book_id=" + bookId + " and chapter_number="
                + chapterNo;
        Cursor chapterCursor = null;
        int chapterId = 0;
        try
        {
            chapterCursor = super.db.getDB().rawQuery(chapterCheck, null);
            chapterCursor.moveToFirst();
            // When nothing matches, moveToFirst returns false and getInt throws, so the catch
            // leaves chapterId at 0, meaning not found or failed.
            chapterId = chapterCursor.getInt(0);
        } catch (SQLiteException sq)
        {
            sq.printStackTrace();
        } catch (Exception e)
        {
            e.printStackTrace();
        } finally
        {
            if (chapterCursor != null)
                chapterCursor.close();
        }
        return chapterId;
    }

}
