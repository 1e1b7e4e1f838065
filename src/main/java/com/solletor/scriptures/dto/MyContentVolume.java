/*
 * Plain record of one My Content volume, with the sync action code and creation, modification and
 * sync dates next to its title. Every field has a getter and a setter, with no checks.
 */
package com.solletor.scriptures.dto;

/**
 * A row of the local "my_content_volumes" table.
 */
public class MyContentVolume {

	private int mId;
	private String mTitle;
	/**
	 * Action code; AccountSyncTest inserts volume 7 with action 3 as a pending deletion and
	 * expects it still there with action 3 after a sync that fails.
	 */
	private int mAction;
	private String mCreationDate;
	private String mModificationDate;
	private String mSyncDate;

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
