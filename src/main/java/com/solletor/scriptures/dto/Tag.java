/*
 * Plain record of one tag with two keys side by side. The lid is the local key, and the id is the
 * one the server knows. AccountSyncTest shows the split: a deletion sent from another install
 * names the tag's id, while the tag's verse references are found by its lid.
 */
package com.solletor.scriptures.dto;

/**
 * A row of the local "tags" table. lid is the local key that tag references point to.
 */
public class Tag {

	/**
	 * Local key; a TagReference's tag number holds this value, not mId.
	 */
	private int mLid;
	private int mId;
	private String mTempId;
	private String mTagName;
	/**
	 * Action code; AccountSyncTest expects every default tag still at 1 after a sync whose uploads
	 * failed.
	 */
	private int mAction;
	private String mCreationDate;
	private String mModificationDate;
	private String mSyncDate;

	public int getLid() {
		return mLid;
	}

	public void setLid(int lid) {
		mLid = lid;
	}

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		mId = id;
	}

	public String getTempId() {
		return mTempId;
	}

	public void setTempId(String tempId) {
		mTempId = tempId;
	}

	public String getTagName() {
		return mTagName;
	}

	public void setTagName(String tagName) {
		mTagName = tagName;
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
