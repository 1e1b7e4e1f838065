package com.solletor.scriptures.dto;

/**
 * A hymn topic from the hymn database. The numeric id is kept as text.
 */
public class Topic {

	private String mId;
	private String mTitle;

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		mId = id;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}
}
