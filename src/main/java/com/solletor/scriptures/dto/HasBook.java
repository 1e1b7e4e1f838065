package com.solletor.scriptures.dto;

/**
 * A row of has_books, linking a book to a version and volume with a sort order.
 */
public class HasBook {

	private int mId;
	private int mVersionId;
	private int mBookId;
	private int mVolumeId;
	private int mSortOrder;

	public void setId(int id) {
		mId = id;
	}

	public void setVersionId(int versionId) {
		mVersionId = versionId;
	}

	public void setBookId(int bookId) {
		mBookId = bookId;
	}

	public void setVolumeId(int volumeId) {
		mVolumeId = volumeId;
	}

	public void setSortOrder(int sortOrder) {
		mSortOrder = sortOrder;
	}
}
