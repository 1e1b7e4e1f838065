/*
 * Plain record linking one verse to one tag. It keeps the chapter id and verse number, the tag's
 * lid as the tag number, and two date strings. The title is not a column of the row itself.
 */
package com.solletor.scriptures.dto;

/**
 * A row of the local "tags_reference" table; tagNumber is the lid of the Tag. The title is the
 * chapter's, filled in by ChapterDAO.
 */
public class TagReference {

	private int mId;
	private int mChapterId;
	/**
	 * Holds Tag.getLid(); when a tag is deleted, AccountSyncTest expects no reference with that
	 * number left.
	 */
	private int mTagNumber;
	private int mVerseNumber;
	/**
	 * Dates are kept as strings and never parsed here.
	 */
	private String mCreationDate;
	private String mModificationDate;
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

	public int getTagNumber() {
		return mTagNumber;
	}

	public void setTagNumber(int tagNumber) {
		mTagNumber = tagNumber;
	}

	public int getVerseNumber() {
		return mVerseNumber;
	}

	public void setVerseNumber(int verseNumber) {
		mVerseNumber = verseNumber;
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

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}
}
