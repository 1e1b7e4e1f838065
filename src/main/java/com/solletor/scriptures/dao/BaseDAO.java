/*
 * Generic data access over a database reached through DataBaseHelper, which the constructor
 * creates and opens. Subclasses supply the table name, the columns and the mapping between cursor
 * rows, objects and ContentValues. Reads go through fetch for one id, or through the
 * fetchAllWithCriteria chain. Those overloads fill missing arguments with null and
 * Integer.MAX_VALUE until the six-argument version runs the query. Updates, fetch and deletes
 * build their WHERE clause from idColumnName and a numeric id. close and deleteDatabase lock a
 * private object, while the synchronized fetch methods lock the instance.
 */
package com.solletor.scriptures.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

public abstract class BaseDAO<T> {

	public static final int DATABASE_VERSION = 1;
	/**
	 * Key column used in the WHERE clauses of update, fetch and delete; it is set at the end of
	 * the constructor.
	 */
	protected String idColumnName;

	/**
	 * Becomes null after close(), including when the constructor's createDataBase or openDataBase
	 * throws IOException.
	 */
	protected DataBaseHelper db;
	private Context mContext;

	protected BaseDAO(Context context, String idColumnName) {
		this.mContext = context;
		openDatabase(context);
		db = new DataBaseHelper(context);

		try {
			// createDataBase runs before openDataBase. If either throws IOException, the helper is
			// closed and the trace printed, and construction still completes.
			db.createDataBase();
			db.openDataBase();
		} catch (IOException ioe) {
			close();
			ioe.printStackTrace();
		}

		this.idColumnName = idColumnName;

	}

	private final Object lock = new Object();

	public void close() {
		synchronized (lock) {
			if (db != null) {
				db.close();
				db = null;
			}
		}
	}

	public void deleteDatabase(Context context) {
		synchronized (lock) {
			close();
		}
	}

	public long insert(T t) {

		ContentValues v = populateValues(t);

		// Returns SQLiteDatabase.insert's result, which is the new row id or -1 on error.
		return db.getDB().insert(getTableName(), null, v);

	}
	
	public void update(T t, long id) {

		ContentValues v = populateValues(t);
		// The id is concatenated as a number, so id 7 with column "id" gives "id=7". The count of
		// affected rows is dropped.
		db.getDB().update(getTableName(), v, idColumnName + "=" + id, null);

	}

	/**
	 * Any Throwable is logged and null returned, the same result as when no row matches.
	 */
	public T fetch(long id) {
		Cursor cursor = null;
		T obj = null;
		try {
			// This is a distinct query, and only the first matching row is mapped.
			cursor = db.getDB().query(true, getTableName(), getColumnNames(),
					idColumnName + "=" + id, null, null, null, null, null);

			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				obj = mapResultsToBean(cursor);
			}
		} catch (Throwable e) {
			Log.e("Problem in fetching " + this.getTableName(), e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return obj;
	}

	public synchronized ArrayList<T> fetchAll() {
		// Null selection, grouping and ordering with no item cap returns every row of the table.
		return fetchAllWithCriteria(null, null, null, null);
	}

	public synchronized ArrayList<T> fetchAllWithCriteria(String selection,
			String groupBy, String having, String orderBy) {
		// Integer.MAX_VALUE serves as "no limit" on the number of mapped rows.
		return fetchAllWithCriteria(selection, groupBy, having, orderBy,
				Integer.MAX_VALUE);
	}

	public synchronized ArrayList<T> fetchAllWithCriteria(String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy) {
		return fetchAllWithCriteria(selection, selectionArgs, groupBy,
				having, orderBy, Integer.MAX_VALUE);
	}

	public synchronized ArrayList<T> fetchAllWithCriteria(String selection,
			String groupBy, String having, String orderBy, int maxItems) {
		return fetchAllWithCriteria(selection, null, groupBy, having, orderBy,
				maxItems);
	}

	public synchronized ArrayList<T> fetchAllWithCriteria(String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy, int maxItems) {
		Cursor cursor = null;
		ArrayList<T> ret = new ArrayList<T>();
		try {
			cursor = db.getDB().query(getTableName(), getColumnNames(),
					selection, selectionArgs, groupBy, having, orderBy);

			int numRows = cursor.getCount();
			cursor.moveToFirst();
			int currentRowNum = 0;

			// Stops at the smaller of the row count and maxItems: with 5 rows and maxItems 1, only
			// the first row is mapped.
			while (currentRowNum < numRows && currentRowNum < maxItems) {
				ret.add(mapResultsToBean(cursor));
				cursor.moveToNext();
				currentRowNum++;
			}
		} catch (SQLiteException e) {

			// If the database is out of date, we get an error about a missing
			// column ("no such column") and fall back to the old set of columns.
			if (e.getMessage().contains("no such column")) {
				// Before retrying, the Toast uses the context stored by the constructor. The retry
				// uses getOldColumnNames(), which returns the current columns unless a subclass
				// overrides it. Other SQLite messages skip this branch and return whatever rows
				// were mapped before the failure.
				Toast.makeText(
						mContext,
						"Your database is out of date. You should upgrade your database from the Settings menu.",
						Toast.LENGTH_LONG).show();
				cursor = db.getDB().query(getTableName(), getOldColumnNames(),
						selection, selectionArgs, groupBy, having, orderBy);
				int numRows = cursor.getCount();
				cursor.moveToFirst();
				int currentRowNum = 0;

				while (currentRowNum < numRows && currentRowNum < maxItems) {
					ret.add(mapResultsToBean(cursor));
					cursor.moveToNext();
					currentRowNum++;
				}
			}

		} catch (Throwable e) {
			// Any other failure is logged, and the rows mapped before it are returned.
			Log.e("Problem in fetching " + this.getTableName(), e.toString());
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.deactivate();
				cursor.close();
			}
		}
		return ret;
	}
	 
	/** 
	 * Fetches a single DTO with a criteria. If there is more than one result, then 
	 * the first result is returned.
	 * 
	 * @param selection selection parameters (ex: books.id =?)
	 * @param groupBy group by clause
	 * @param having having clause (ex: count(books.id) > 2)
	 * @param orderBy order by (ex: books.title)
	 * 
	 * @return first DTO satisfying the criteria or null if there is no such DTO.
	 */
	public synchronized T fetchOneWithCriteria(String selection,
			String groupBy, String having, String orderBy) {

		ArrayList<T> results = fetchAllWithCriteria(selection, groupBy, having, orderBy, 1);
		// With maxItems 1 the list holds zero or one item, so no match gives null.
		return (results != null && results.size() == 1) ? results.get(0) : null;
	}

	public void delete(long id) {
		// The char '=' is concatenated into the string, giving a clause such as "id=7".
		db.getDB().delete(getTableName(), idColumnName + '=' + id, null);
	}

	private void openDatabase(Context context) {

	}

	/**
	 * Projection for the "no such column" retry. It defaults to the current columns, so the retry
	 * repeats the same query unless a subclass overrides this.
	 */
	protected String[] getOldColumnNames() {
		return this.getColumnNames();
	}

	/**
	 * Gives subclasses the raw database for their own queries. It must not be called after
	 * close(), when db is null.
	 */
	protected final SQLiteDatabase getDB() {
		return db.getDB();
	}

	protected abstract String getTableName();

	protected abstract String[] getColumnNames();

	protected abstract T mapResultsToBean(Cursor cursor);

	protected abstract ContentValues populateValues(T t);

}
