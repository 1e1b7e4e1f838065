package com.solletor.scriptures.dao;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.solletor.scriptures.util.DBUtil;
import com.solletor.scriptures.util.Util;

import java.io.File;
import java.io.IOException;

/**
 * Opens the content database, scriptures.sqlite under the storage prefix. The file is downloaded
 * (at start-up or from Settings) and never created here.
 */
public class DataBaseHelper {

	private static final String kDatabaseName = "scriptures.sqlite";

	private String mPath;
	private SQLiteDatabase mDataBase;

	public DataBaseHelper(Context context) {
		mPath = Util.getStoragePrefix() + kDatabaseName;
	}

	/**
	 * Nothing is copied: throws IOException when the downloaded file is not there.
	 */
	public void createDataBase() throws IOException {
		if (!new File(mPath).isFile()) {
			throw new IOException("Database not found: " + mPath);
		}
	}

	public void openDataBase() throws SQLException {
		mDataBase = SQLiteDatabase.openDatabase(mPath, null, SQLiteDatabase.OPEN_READONLY);
	}

	/**
	 * Null until openDataBase succeeds.
	 */
	public SQLiteDatabase getDB() {
		return mDataBase;
	}

	public void close() {
		DBUtil.safeCloseDataBase(mDataBase);
	}
}
