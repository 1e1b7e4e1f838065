/*
 * Generic data access over a writable SQLite database obtained from LocalDataBaseHelper in the
 * constructor and held in the public mDatabase field. Subclasses supply the table, the projection
 * and two conversions: cursor row to object, and object to ContentValues. This class builds every
 * insert, update, fetch and delete from them. Every public method is synchronized on the instance,
 * and most catch their own exceptions, logging them and returning 0, null or a list instead of
 * throwing. fetch, update(T,String) and delete(long) key on idColumnName, while update(T,int),
 * fetchById and delete(String) always use the literal column id.
 */
package com.solletor.scriptures.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

public abstract class BaseLocalDAO<T> {

	/**
	 * Shared by every operation of this DAO; close() closes it and sets it to null.
	 */
	public SQLiteDatabase mDatabase;
	/**
	 * Key column for fetch(long), update(T,String) and delete(long).
	 */
	private String idColumnName;

	public BaseLocalDAO(Context context, String idColumnName) {
		LocalDataBaseHelper openHelper = new LocalDataBaseHelper();
		mDatabase = openHelper.getWritableDatabase();
		this.idColumnName = idColumnName;
		
	}

	public synchronized void close() {
		if (mDatabase != null) {
			mDatabase.close();
			mDatabase = null;
		}
	}

	/**
	 * Inserts a row.
	 * 
	 * @param t
	 *            : the object to insert
	 * @return the id of the inserted row, -1 if the insert failed, or 0 if an
	 *         exception was thrown
	 */
	public synchronized long insert(T t) {

		ContentValues v = populateValues(t);
		long id = 0;
		try {
			id = mDatabase.insert(getTableName(), null, v);
		} catch (Throwable e) {
			Log.e("Problem inserting " + this.getTableName(), e.toString());
			e.printStackTrace();
		}
		return id;
	}

	public synchronized void update(T t, int id) {

		ContentValues v = populateValues(t);
		try {
			// Matches on the literal column id rather than idColumnName. The id is concatenated,
			// so 12 gives "id=12".
			mDatabase.update(getTableName(), v, "id=" + id, null);
		} catch (Throwable e) {
			Log.e("Problem updating " + this.getTableName(), e.toString());
			e.printStackTrace();
		}

	}
	
	public synchronized void updateWithLocalId(T t, int lid) {

		ContentValues v = populateValues(t);
		try {
			// Matches rows by the lid column, so the subclass table needs that column; otherwise
			// the error is only logged.
			mDatabase.update(getTableName(), v, "lid=" + lid,
					null);
		} catch (Throwable e) {
			Log.e("Problem updating " + this.getTableName(), e.toString());
			e.printStackTrace();
		}

	}


	public synchronized void update(T t, String id) {

		ContentValues v = populateValues(t);
		try {
			// The key is bound as a selection argument rather than concatenated, so string keys
			// need no quoting.
			mDatabase.update(getTableName(), v, idColumnName + "=?",
					new String[] { id });

		} catch (Throwable e) {
			Log.e("Problem updating " + this.getTableName(), e.toString());
			e.printStackTrace();
		}
	}


	public synchronized T fetch(long id) {
		Cursor cursor = null;
		T obj = null;
		try {
			// A distinct query keyed on idColumnName. When several rows match, only the first is
			// mapped, and any error yields null.
			cursor = mDatabase.query(true, getTableName(), getColumnNames(),
					idColumnName + "=" + id, null, null, null, null, null);

			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				obj = mapResultsToBean(cursor);
			}
		} catch (Throwable e) {
			Log.e("Problem in fetching " + this.getTableName(), e.toString());
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return obj;
	}
	
	public synchronized T fetchById(long globalId) {
		Cursor cursor = null;
		T obj = null;
		try {
			// Works like fetch, but always filters on the literal id column whatever idColumnName
			// is.
			cursor = mDatabase.query(true, getTableName(), getColumnNames(),
					"id=" + globalId, null, null, null, null,
					 null);

			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				cursor.isFirst();
				obj = mapResultsToBean(cursor);
			}
		} catch (Throwable e) {
			Log.e("Problem in fetching by id " + this.getTableName(), e.toString());
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return obj;
	}
	
	

	public synchronized ArrayList<T> fetchAll() {
		return fetchAllWithCriteria(null, null, null, null);
	}

	public synchronized ArrayList<T> fetchAllWithCriteria(String selection,
			String groupby, String having, String orderBy) {
		// Integer.MAX_VALUE means no cap on mapped rows.
		return fetchAllWithCriteria(selection, groupby, having, orderBy,
				Integer.MAX_VALUE);
	}

	public synchronized ArrayList<T> fetchAllWithCriteria(String selection,
			String[] selectionArgs, String groupby, String having,
			String orderBy) {
		return fetchAllWithCriteria(selection, selectionArgs, groupby, having,
				orderBy, Integer.MAX_VALUE);
	}

	public synchronized ArrayList<T> fetchAllWithCriteria(String selection,
			String groupby, String having, String orderBy, int maxItems) {
		return fetchAllWithCriteria(selection, null, groupby, having, orderBy,
				maxItems);
	}

	public synchronized ArrayList<T> fetchAllWithCriteria(String selection,
			String[] selectionArgs, String groupby, String having,
			String orderBy, int maxItems) {
		ArrayList<T> result = new ArrayList<T>();
		Cursor cursor = null;
		try {
			cursor = mDatabase.query(getTableName(), getColumnNames(),
					selection, selectionArgs, groupby, having, orderBy);
			int numRows = cursor.getCount();
			cursor.moveToFirst();
			// Ends at the smaller of the row count and maxItems: 3 rows with maxItems 1 maps only
			// the first.
			for (int i = 0; i < numRows && i < maxItems; i++) {
				T t = mapResultsToBean(cursor);
				result.add(t);
				cursor.moveToNext();
			}
		} catch (Throwable e) {
			// Rows mapped before a failure are kept, so callers get a possibly shorter list rather
			// than an exception.
			Log.e("Problem in fetching " + this.getTableName(), e.toString());
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.deactivate();
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Fetches a single DTO with a criteria. If there is more than one result,
	 * then the first result is returned.
	 * 
	 * @param selection
	 *            selection parameters (ex: books.id =?)
	 * @param groupby
	 *            group by clause
	 * @param having
	 *            having clause (ex: count(books.id) > 2)
	 * @param orderBy
	 *            order by (ex: books.title)
	 * 
	 * @return first DTO satisfying the criteria or null if there is no such
	 *         DTO.
	 */
	public synchronized T fetchOneWithCriteria(String selection, String groupby,
			String having, String orderBy) {

		ArrayList<T> results = fetchAllWithCriteria(selection, groupby, having,
				orderBy, 1);
		// maxItems 1 keeps the list at zero or one element, and an empty list means null.
		return (results != null && results.size() == 1) ? results.get(0) : null;
	}

	public synchronized int delete(long id) {
		int result = 0;
		try {
			// Only SQLException is caught, and the returned count stays 0 in that case.
			result = mDatabase.delete(getTableName(), idColumnName + '=' + id,
					null);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}

	public synchronized int delete(String id) {
		int result = 0;
		try {
			// Keys on the literal id column, with the string concatenated unquoted, so "5" yields
			// "id =5".
			result = mDatabase.delete(getTableName(), "id =" + id,
					null);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}


	public synchronized int delete() {
		int result = 0;
		try {
			// A null WHERE clause removes every row of the table.
			mDatabase.delete(getTableName(), null, null);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}


	protected abstract String getTableName();

	protected abstract String[] getColumnNames();

	protected abstract T mapResultsToBean(Cursor cursor);

	protected abstract ContentValues populateValues(T t);
	
	protected Cursor executeRawQuery(String query) {
		// Runs the SQL text as given, with no bound arguments; the caller receives the cursor and
		// must close it.
		return mDatabase.rawQuery(query, null);
	}
}
