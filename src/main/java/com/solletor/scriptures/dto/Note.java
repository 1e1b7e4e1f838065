/*
 * Plain record of a note on one verse, keyed by chapter id and verse number, with its sync state
 * beside the text. Every field has a getter and setter with no validation, so a caller can set any
 * action code or date string.
 */
package com.solletor.scriptures.dto;

/**
 * A row of the local "notes" table.
 */
public class Note {

	/**
	 * Server-side id of the note; AccountSyncTest expects it above zero once the note has been
	 * uploaded.
	 */
	private int mId;
	private int mChapterId;
	private int mVerseNumber;
	private String mTitle;
	private String mNoteText;
	private String mTempId;
	/**
	 * Sync action code: in AccountSyncTest a freshly uploaded note reads 0, and notes set to 3 and
	 * then synced are gone from the table.
	 */
	private int mAction;
	/**
	 * Dates are kept as strings and never parsed here.
	 */
	private String mCreationDate;
	private String mModificationDate;
	private String mSyncDate;

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		mId = id;
	}

	public int getChapterId() {
		return mChapterId;
	}

	public void setChapterId(int chapterId) {
		mChapterId = chapterId;
	}

	public int getVerseNumber() {
		return mVerseNumber;
	}

	public void setVerseNumber(int verseNumber) {
		mVerseNumber = verseNumber;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getNoteText() {
		return mNoteText;
	}

	public void setNoteText(String noteText) {
		mNoteText = noteText;
	}

	public String getTempId() {
		return mTempId;
	}

	public void setTempId(String tempId) {
		mTempId = tempId;
	}

	public int getAction() {
		return mAction;
	}

	public void setAction(int action) {
		mAction = action;
	}

	public String getCreationDate() {
		return mCreationDate;
	}

	public void setCreationDate(String creationDate) {
		mCreationDate = creationDate;
	}

	public String getModificationDate() {
		return mModificationDate;
	}

	public void setModificationDate(String modificationDate) {
		mModificationDate = modificationDate;
	}

	public String getSyncDate() {
		return mSyncDate;
	}

	public void setSyncDate(String syncDate) {
		mSyncDate = syncDate;
	}
}
