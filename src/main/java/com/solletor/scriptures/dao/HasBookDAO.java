/*
 * Maps rows of "has_books", each holding a version, book, volume and sort order, to HasBook beans
 * read by column position.
 */
package com.solletor.scriptures.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.solletor.scriptures.dto.HasBook;

public class HasBookDAO extends BaseDAO<HasBook> {

    /**
     * Positions of the matching names in TABLE_COLUMNS, which mapResultsToBean relies on when
     * reading the cursor.
     */
    private static final int ID = 0;
    private static final int VERSION_ID = 1;
    private static final int BOOK_ID = 2;
    private static final int VOLUME_ID = 3;
    private static final int SORT_ORDER = 4;

    private static final String TABLE_COLUMNS[] = new String[]
            {"id", "version_id", "book_id", "volume_id", "sort_order"
            };

    public HasBookDAO(Context context) {
        // The column name "id" is handed to BaseDAO.
        super(context, "id");

    }

    @Override
    protected String[] getColumnNames() {

        return TABLE_COLUMNS;
    }

    @Override
    protected String getTableName() {

        return "has_books";
    }

    @Override
    protected HasBook mapResultsToBean(Cursor cursor) {

        HasBook hasBook = new HasBook();

        hasBook.setId(cursor.getInt(ID));
        hasBook.setVersionId(cursor.getInt(VERSION_ID));
        hasBook.setBookId(cursor.getInt(BOOK_ID));
        hasBook.setVolumeId(cursor.getInt(VOLUME_ID));
        hasBook.setSortOrder(cursor.getInt(SORT_ORDER));

        return hasBook;
    }

    @Override
    protected ContentValues populateValues(HasBook t) {

        return null;
    }

}
