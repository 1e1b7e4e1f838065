/*
 * Carries a hymn's text fields between the hymn database and the screens. Implementing
 * Serializable lets a Hymn go through Java serialization, for example the ObjectSerializer string
 * form.
 */
package com.solletor.scriptures.dto;

import java.io.Serializable;

/**
 * A hymn from the hymn database. The numeric id is kept as text.
 */
public class Hymn implements Serializable {

	/**
	 * A fixed serial version keeps earlier serialized forms readable for as long as the fields
	 * stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String mId;
	private String mTitle;
	private String mVocalUrl;
	private String mMusicUrl;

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

	public String getVocalUrl() {
		return mVocalUrl;
	}

	public void setVocalUrl(String vocalUrl) {
		mVocalUrl = vocalUrl;
	}

	public String getMusicUrl() {
		return mMusicUrl;
	}

	public void setMusicUrl(String musicUrl) {
		mMusicUrl = musicUrl;
	}
}
