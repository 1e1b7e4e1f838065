package com.solletor.scriptures.search.dto;

/**
 * One volume in a full-text search result: its title, id and the count of matching verses.
 */
public class SearchVolume {

	private String mTitle;
	private int mCount;
	private int mId;

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public int getCount() {
		return mCount;
	}

	public void setCount(int count) {
		mCount = count;
	}

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		mId = id;
	}
}
