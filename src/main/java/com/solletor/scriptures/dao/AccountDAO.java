/*
 * Maps rows of the local "account" table to Account objects and back. It supplies the table name,
 * column list and "id" key column to BaseLocalDAO, which runs the actual queries, inserts, updates
 * and deletes.
 */
package com.solletor.scriptures.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.solletor.scriptures.dto.Account;

public class AccountDAO extends BaseLocalDAO<Account>{
	
	/**
	 * The order here fixes cursor positions, because BaseLocalDAO passes this array as the query
	 * projection. The int constants below therefore index both the cursor columns and this array.
	 */
	private static final String[] TABLE_COLUMNS;
	
	static {
		TABLE_COLUMNS = new String[] { "id", "username", "password", "avatar" };
	}

	private static final int ID=0;
	private static final int USERNAME=1;
	private static final int PASSWORD=2;
	private static final int AVATAR=3;

	
	public AccountDAO(Context context) {
		super(context, "id");
	}
	
	@Override
	protected String[] getColumnNames() {
		return TABLE_COLUMNS;
	}

	@Override
	protected String getTableName() {
		return "account";
		
	}

	@Override
	protected Account mapResultsToBean(Cursor cursor) {
		Account account = new Account();
		account.setId(cursor.getInt(ID));
		account.setUsername(cursor.getString(USERNAME));
		account.setPassword(cursor.getString(PASSWORD));
		account.setAvatar(cursor.getString(AVATAR));
		return account;
	}

	@Override
	protected ContentValues populateValues(Account account) {
		ContentValues cv = new ContentValues();
		// The id is put along with the other three fields, so an insert or an update writes the id
		// taken from the Account.
		cv.put(TABLE_COLUMNS[ID], account.getId());
		cv.put(TABLE_COLUMNS[USERNAME], account.getUsername());
		cv.put(TABLE_COLUMNS[PASSWORD], account.getPassword());
		cv.put(TABLE_COLUMNS[AVATAR], account.getAvatar());
		return cv;
	}

}
