/*
 * Plain mutable record with a getter and setter for every field and no checks between them. A
 * highlight's verse span and character indexes are only as consistent as the code that fills them,
 * and a new instance holds zero in every int and null in every string.
 */
package com.solletor.scriptures.dto;

/**
 * A row of the local "highlite" table. The title is the chapter's, filled in by ChapterDAO.
 */
public class Highlight {

	private int mId;
	private int mChapterId;
	/**
	 * Verse range of the highlight, paired with the start and end indexes below; nothing here
	 * requires the start to come before the end.
	 */
	private int mStartVerseNumber;
	private int mEndVerseNumber;
	private int mStartIndex;
	private int mEndIndex;
	/**
	 * Colour is held as a bare int, with no conversion in this class.
	 */
	private int mHighLightColor;
	private String mTempId;
	/**
	 * Sync action code, kept as an int in the same way as in Note, Journal and Tag.
	 */
	private int mAction;
	/**
	 * Both dates are held as strings and never parsed here, so their format is whatever the writer
	 * stored.
	 */
	private String mCreateDate;
	private String mSyncDate;
	private String mTitle;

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

	public int getStartVerseNumber() {
		return mStartVerseNumber;
	}

	public void setStartVerseNumber(int startVerseNumber) {
		mStartVerseNumber = startVerseNumber;
	}

	public int getEndVerseNumber() {
		return mEndVerseNumber;
	}

	public void setEndVerseNumber(int endVerseNumber) {
		mEndVerseNumber = endVerseNumber;
	}

	public int getStartIndex() {
		return mStartIndex;
	}

	public void setStartIndex(int startIndex) {
		mStartIndex = startIndex;
	}

	public int getEndIndex() {
		return mEndIndex;
	}

	public void setEndIndex(int endIndex) {
		mEndIndex = endIndex;
	}

	public int getHighLightColor() {
		return mHighLightColor;
	}

	public void setHighLightColor(int highLightColor) {
		mHighLightColor = highLightColor;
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

	public String getCreateDate() {
		return mCreateDate;
	}

	public void setCreateDate(String createDate) {
		mCreateDate = createDate;
	}

	public String getSyncDate() {
		return mSyncDate;
	}

	public void setSyncDate(String syncDate) {
		mSyncDate = syncDate;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}
}
