/*
 * Plain record of one My Content chapter with a getter and setter per field. The sort order and
 * the owning volume's id let callers group chapters under their volume and order them.
 */
package com.solletor.scriptures.dto;

/**
 * A row of the local "my_content" table; volumeNumber is the id of its MyContentVolume.
 */
public class MyContent {

	private int mId;
	private String mTitle;
	private int mSortOrder;
	/**
	 * The chapter body as stored text; nothing here parses or escapes it.
	 */
	private String mContent;
	private int mVolumeNumber;

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		mId = id;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public int getSortOrder() {
		return mSortOrder;
	}

	public void setSortOrder(int sortOrder) {
		mSortOrder = sortOrder;
	}

	public String getContent() {
		return mContent;
	}

	public void setContent(String content) {
		mContent = content;
	}

	public int getVolumeNumber() {
		return mVolumeNumber;
	}

	public void setVolumeNumber(int volumeNumber) {
		mVolumeNumber = volumeNumber;
	}
}
