package com.solletor.scriptures.server;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.util.Log;

import com.solletor.scriptures.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Copies the bundled hymns database from assets into app storage on a background thread, and only
 * when no openable copy is there yet.
 */
public class SetupHymnsDatabaseTask extends AsyncTask<Void, Long, Long>{
	private static final String kDatabaseName = "hymns.sqlite";
	private Context mContext;
	
	public SetupHymnsDatabaseTask(Context context)
	{
		mContext = context;
	}
	
	
	@Override
	protected void onPreExecute() 
	{
		// Do Nothing
	}
	
	
	@Override
	protected Long doInBackground(Void... params) {
		try 
		{			
			// The method to create the database that checks if the database is actually there or not.
			createDatabase();
		} 
		catch (IOException e) 
		{
			Log.e(SetupHymnsDatabaseTask.class.getSimpleName(), "Threw IO Exception trying to create " + kDatabaseName + 
					" database - message: " + e.getMessage());
			e.printStackTrace();
			// A partly written copy could still open, and would then never be copied again.
			new File(Util.getStoragePrefix() + kDatabaseName).delete();
		}
		
		// The result is always null; none of the callbacks use it.
		return null;
	}
	
	
	@Override
	protected void onProgressUpdate(Long... result){
		// Do Nothing
	}

	
	@Override
	protected void onPostExecute(Long result){
		// Do Nothing
	}
		
	
	private void createDatabase() throws IOException
	{	
		if (!databaseExists())
		{
			copyDataToStorage();
		}
	}
	
	
	/**
	 * A file counts as present only if SQLite can open it read-only. Any SQLiteException is
	 * treated as missing, so the asset copy is written over whatever is at that path.
	 */
	private boolean databaseExists()
	{
		SQLiteDatabase checkDb = null;
		
		try 
		{
			String path = Util.getStoragePrefix() + kDatabaseName;
			checkDb = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
		} 
		catch (SQLiteException e) 
		{
			//Db is not there yet.
		}
		
		boolean bExists = false;
		if (checkDb != null)
		{
			bExists = true;
		}
		
		if (checkDb != null)
		{
			checkDb.close();
		}
		
		return bExists;
	}


	private void copyDataToStorage() throws IOException
	{
		String storagePath = Util.getStoragePrefix();
		
		File prefixFile = new File(storagePath);
		// The output file cannot be created until the storage prefix directory exists.
		if (!prefixFile.isDirectory())
		{
			prefixFile.mkdirs();
		}

		InputStream in = mContext.getAssets().open(kDatabaseName);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(storagePath + kDatabaseName);
			// Copied piece by piece until the asset ends: available() and one read need not
			// cover the whole asset.
			byte[] buffer = new byte[8192];
			int length;
			while ((length = in.read(buffer)) > 0) {
				out.write(buffer, 0, length);
			}
		} finally {
			in.close();
			if (out != null) {
				out.close();
			}
		}
		
		return;
	}
}
