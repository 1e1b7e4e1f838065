/*
 * Read access to the books table in the DataBaseHelper-backed database. The inherited BaseDAO
 * queries map rows through mapResultsToBean. fetchBooks runs its own raw join to list one volume's
 * books in their sort order.
 */
package com.solletor.scriptures.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.solletor.scriptures.dto.Books;

import java.util.ArrayList;

public class BookDAO extends BaseDAO<Books> {

	// column indexes
	private static final int BOOK_ID = 0;
	/**
	 * These positions index the TABLE_COLUMNS order, which is also the cursor order in the
	 * inherited queries: 2 is short_title, 3 is title and 5 is no_summary.
	 */
	private static final int SHORT_TITLE = 2;
	private static final int TITLE = 3;
	private static final int NO_SUMMARY = 5;
	
	
	private static final String[] TABLE_COLUMNS;
	
	static {
		TABLE_COLUMNS = new String[] { "id", "gw_book_id", "short_title", "title", "lds_ref", "no_summary",  "yancey_ref"  };
	}


	public BookDAO(Context context) {
		super(context, "id");
	}

	@Override
	protected String[] getColumnNames() {
		return TABLE_COLUMNS;
	}

	@Override
	protected String getTableName() {
		return "books";
	}

	@Override
	protected Books mapResultsToBean(Cursor cursor) {
		Books book = new Books();
		book.setBookId(cursor.getInt(BOOK_ID));
		book.setShortTitle(cursor.getString(SHORT_TITLE));
		book.setTitle(cursor.getString(TITLE));
		book.setSummary(cursor.getInt(NO_SUMMARY));
		return book;
	}

	@Override
	protected ContentValues populateValues(Books t) {
		return null;
	}
	
	public ArrayList<Books> fetchBooks(int volumeId) {
		ArrayList<Books> books = new ArrayList<Books>();
		// Joins books to has_books on book_id for the given volume and sorts by hb.sort_order.
		// volumeId is an int, so concatenating it yields a plain number.
		String query = "select b.id,b.short_title,b.title,b.no_summary from books b, "
				+ "has_books hb "
				+ "where hb.volume_id="
				+ volumeId
				+ " and hb.book_id=b.id order by hb.sort_order";

		Cursor cursor = null;
		try {
			 cursor = getDB().rawQuery(query, null);
			
			int numRows = cursor.getCount();
			cursor.moveToFirst();

			// Positions here follow this query's select list, not TABLE_COLUMNS, so no_summary is
			// read at 3 rather than at NO_SUMMARY.
			for (int currentRowNum = 0; currentRowNum < numRows; currentRowNum++) {
				Books book = new Books();
				book.setBookId(cursor.getInt(0));
				book.setShortTitle(cursor.getString(1));
				book.setTitle(cursor.getString(2));
				book.setSummary(cursor.getInt(3));
				books.add(book);
				cursor.moveToNext();
			}


		} catch (SQLiteException e) {
			// Errors are printed, and the books built up to that point are returned.
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		 
		return books;
	}

}
