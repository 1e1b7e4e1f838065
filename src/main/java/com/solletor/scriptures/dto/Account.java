package com.solletor.scriptures.dto;

/**
 * A row of the local "account" table: the user's sync login and avatar.
 */
public class Account {

	private int mId;
	private String mUsername;
	private String mPassword;
	private String mAvatar;

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		mId = id;
	}

	public String getUsername() {
		return mUsername;
	}

	public void setUsername(String username) {
		mUsername = username;
	}

	public String getPassword() {
		return mPassword;
	}

	public void setPassword(String password) {
		mPassword = password;
	}

	public String getAvatar() {
		return mAvatar;
	}

	public void setAvatar(String avatar) {
		mAvatar = avatar;
	}
}
