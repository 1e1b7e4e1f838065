package com.solletor.scriptures.util;

import android.database.sqlite.SQLiteDatabase;

/**
 * Database helpers shared by the DAOs.
 */
public class DBUtil {

	/**
	 * Closes the database; a null database is ignored.
	 */
	public static void safeCloseDataBase(SQLiteDatabase db) {
		if (db != null) {
			db.close();
		}
	}
}
