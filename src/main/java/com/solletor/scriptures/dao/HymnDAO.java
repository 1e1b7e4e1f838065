/*
 * Reads hymn and topic lists from a read-only SQLite file, hymns.sqlite, found under
 * Util.getStoragePrefix(). The constructor opens the file once into mDatabase. Each query method
 * runs its own SELECT on that shared handle, copies every row into a new Hymn or Topic, and closes
 * its cursor before returning. Query errors are printed and swallowed, so callers get a list back,
 * possibly empty or partly filled, rather than an exception.
 */
package com.solletor.scriptures.dao;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.solletor.scriptures.dto.Hymn;
import com.solletor.scriptures.dto.Topic;
import com.solletor.scriptures.util.Util;

import java.util.ArrayList;

public class HymnDAO
{
	public static final String kDatabaseName = "hymns.sqlite";
	/**
	 * Stays null when openDatabase() fails, because the exception is swallowed there; the query
	 * methods then hit a NullPointerException, which their catch(Exception) turns into an empty
	 * list.
	 */
	public SQLiteDatabase mDatabase = null;
	
	/**
	 * Held by close() so the null check, the close and the reset of mDatabase run as one step.
	 */
	private final Object lock = new Object();
	
	public HymnDAO()
	{
		openDatabase();
	}
	
	public void openDatabase() throws SQLException 
    {
		String path = Util.getStoragePrefix() + kDatabaseName;
        try 
        {
        	// Any failure, such as a missing file, is caught below and leaves mDatabase as it was.
        	mDatabase = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        } 
        catch (Exception ex) 
        {
        }
    }
    
    public void close() 
    {
    	synchronized (lock) {
    		if (mDatabase != null) {
    			mDatabase.close();
    			mDatabase=null;
    		}
    	}
    }
    
    public ArrayList<Hymn> getHymns()
    {
    	String sql = "select id, name, words_url, nowords_url from hymns order by id";
    	ArrayList<Hymn> hymns = new ArrayList<Hymn>();
    	Cursor cursor = null;
    	try
		{
    		cursor = mDatabase.rawQuery(sql, null);
    		// The row count fixes the loop length up front; with zero rows moveToFirst() returns
    		// false and the loop body never runs.
    		int actualCount = cursor.getCount ();
        	cursor.moveToFirst();
        	for(int i = 0; i < actualCount; ++i)
        	{
                Hymn hymn = new Hymn();
                // Column 0 is the integer id, stored on the Hymn as text, so 42 becomes "42";
                // indexes 1 to 3 follow the order of the select list.
                String id = Integer.toString(cursor.getInt(0));
                hymn.setId(id);
                hymn.setTitle(cursor.getString(1));
                hymn.setVocalUrl(cursor.getString(2));
                hymn.setMusicUrl(cursor.getString(3));
                hymns.add(hymn);
                cursor.moveToNext();
        	}
		}
    	catch(SQLiteException sqle)
		{
			sqle.printStackTrace();
		}
    	catch(Exception exe)
		{
			exe.printStackTrace();
		}
    	finally
		{
    		// The cursor is released even when a row read throws, and the rows copied before the
    		// failure are still returned.
    		if(cursor != null)
    			cursor.close();
		}
    	
    	return hymns;
    }
    
    public ArrayList<Hymn> getHymnsWithString(String hymnString)
    {
    	String sql = "select id, name, words_url, nowords_url from hymns where name like ? order by id";
    	ArrayList<Hymn> hymns = new ArrayList<Hymn>();
    	Cursor cursor = null;
    	try
		{
    		// The term is wrapped in % wildcards for a substring match, so "love" becomes
    		// "%love%"; a null term becomes the text "%null%" through string concatenation.
    		cursor = mDatabase.rawQuery(sql, new String[] { "%" + hymnString + "%" });
    		int actualCount = cursor.getCount();
        	cursor.moveToFirst();
        	for(int i = 0; i < actualCount; ++i)
        	{
                Hymn hymn = new Hymn();
                String id = Integer.toString(cursor.getInt(0));
                hymn.setId(id);
                hymn.setTitle(cursor.getString(1));
                hymn.setVocalUrl(cursor.getString(2));
                hymn.setMusicUrl(cursor.getString(3));
                hymns.add(hymn);
                cursor.moveToNext();
        	}
		}
    	catch(SQLiteException sqle)
		{
			sqle.printStackTrace();
		}
    	catch(Exception exe)
		{
			exe.printStackTrace();
		}
    	finally
		{
    		if(cursor != null)
    			cursor.close();
		}
    	
    	return hymns;
    }
    
    /** Get Hymns By Topic**/
    public ArrayList<Hymn> getHymnsByTopic(int topicId)
    {
    	// topicId is an int placed directly into the SQL text, so 5 gives topic_id=5; the IN
    	// subquery returns each matching hymn once, even if has_topic lists it several times.
    	String sql = "select id, name, words_url, nowords_url from hymns where id in (select hymn_id from has_topic where topic_id=" + topicId + ") order by id";
    	ArrayList<Hymn> hymns = new ArrayList<Hymn>();
    	Cursor cursor = null;
    	try
		{
    		cursor = mDatabase.rawQuery(sql, null);
    		int actualCount = cursor.getCount ();
        	cursor.moveToFirst();
        	for(int i = 0; i < actualCount; ++i)
        	{
                Hymn hymn = new Hymn();
                String id = Integer.toString(cursor.getInt(0));
                hymn.setId(id);
                hymn.setTitle(cursor.getString(1));
                hymn.setVocalUrl(cursor.getString(2));
                hymn.setMusicUrl(cursor.getString(3));
                hymns.add(hymn);
                cursor.moveToNext();
        	}
		}
    	catch(SQLiteException sqle)
		{
			sqle.printStackTrace();
		}
    	catch(Exception exe)
		{
			exe.printStackTrace();
		}
    	finally
		{
    		if(cursor != null)
    			cursor.close();
		}
    	
    	return hymns;
    }
    public ArrayList<Topic> getTopics()
    {
    	// Topics are sorted by name, while the hymn queries sort by id.
    	String sql = "select id, name from topics order by name";
    	ArrayList<Topic> topics = new ArrayList<Topic>();
    	Cursor cursor = null;
    	try
		{
    		cursor = mDatabase.rawQuery(sql, null);
    		int actualCount = cursor.getCount ();
    		cursor.moveToFirst();
    		for(int i = 0; i < actualCount; ++i)
    		{
    			Topic thisTopic = new Topic();
    			String id = Integer.toString(cursor.getInt(0));
    			thisTopic.setId(id);
    			thisTopic.setTitle(cursor.getString(1));
    			topics.add(thisTopic);
    			cursor.moveToNext();
    		}
		}
    	catch(SQLiteException sqle)
		{
			sqle.printStackTrace();
		}
    	catch(Exception exe)
		{
			exe.printStackTrace();
		}
    	finally
		{
    		if(cursor != null)
    			cursor.close();
		}
    	
    	return topics;
    }
    

}
