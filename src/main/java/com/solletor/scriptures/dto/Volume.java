/*
 * Plain record of one volume row. Only the volume id and the title can be read back; the short
 * title, version id and sort order have setters only.
 */
package com.solletor.scriptures.dto;

/**
 * A row of the volumes table. sort_order is read as text.
 */
public class Volume {

	private int mVolumeId;
	private String mTitle;
	private String mShortTitle;
	private int mVersionId;
	/**
	 * Sort order is stored as a String, so comparing two of them compares text, not numbers.
	 */
	private String mSortOrder;

	public int getVolumeId() {
		return mVolumeId;
	}

	public void setVolumeId(int volumeId) {
		mVolumeId = volumeId;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public void setShortTitle(String shortTitle) {
		mShortTitle = shortTitle;
	}

	public void setVersionId(int versionId) {
		mVersionId = versionId;
	}

	public void setSortOrder(String sortOrder) {
		mSortOrder = sortOrder;
	}
}
