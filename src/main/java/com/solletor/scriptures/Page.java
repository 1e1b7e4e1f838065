package com.solletor.scriptures;

import java.io.Serializable;

/**
 * This class is used to create one back item on the back stack while
 * navigating forward.  We store a unique page id, and all the information
 * about the screen display.
 */
public class Page implements Serializable {
	/**
	 * Serialization version
	 */
	private static final long serialVersionUID = -8368813613247549114L;

	/**
	 * a unique id
	 */
	private long mPageId;

	/**
	 * The title of the page
	 */
	private String mTitle;

	/**
	 * The type of reference/view.
	 */
	private int mViewingLevel;

	/**
	 * The integer position of the volume navigation slider
	 */
	private int mVolumePosition;

	/**
	 * The integer position of the book navigation slider
	 */
	private int mBookPosition;

	/**
	 * The integer position of the chapter navigation slider
	 */
	private int mChapterPosition;
	
	/**
	 * the position of the vertical scroll bar
	 */
	private int mScrollPosition;
	
	/**
	 * Constructor for a page without navigation positions
	 *
	 * @param title	a String title user has set
	 */
	Page(String title) {		
		if (ScripturesConstants.sPersistence != null) {
			mPageId = ScripturesConstants.sPersistence.getNextPageId();
		}
		mTitle = title;
		mViewingLevel = 0;
		// A position of -1 marks a navigation level that does not apply, for example a page opened
		// by title alone.
		mVolumePosition = -1;
		mBookPosition = -1;
		mChapterPosition = -1;
		mScrollPosition = 0;
	}
	
	/**
	 * Constructor for page
	 *
	 * @param title		a String title user has set
	 * @param volume	an int index of the volume
	 * @param book		an int index of the book
	 * @param chapter	an int index of the chapter
	 */
	Page(String title, int volume, int book, int chapter) {		
		if (ScripturesConstants.sPersistence != null) {
			mPageId = ScripturesConstants.sPersistence.getNextPageId();
		}
		mTitle = title;
		mViewingLevel = 0;
		mVolumePosition = volume;
		mBookPosition = book;
		mChapterPosition = chapter;
		mScrollPosition = 0;
	}
	
	/**
	 * Get the unique page id
	 */
	public long getPageId() {
		return mPageId;
	}
	
	/**
	 * Set the current zoom level
	 *
	 * @param level an int representing the new zoom level
	 */
	public void setLevel(int level) {
		mViewingLevel = level;
	}

	/**
	 * Get the current zoom level
	 *
	 * @return an int representing the current zoom level
	 */
	public int getLevel() {
		return mViewingLevel;
	}
	
	/**
	 * Update the viewing level and all navigation positions at once
	 */
	public void updateReference(int level, int volume, int book, int chapter) {
		mViewingLevel = level;
		mVolumePosition = volume;
		mBookPosition = book;
		mChapterPosition = chapter;
	}
	
	/**
	 * Get the page's title 
	 *
	 * @return a String title user has set
	 */
	public String getTitle() {
		return mTitle;
	}

	/**
	 * Set the page's title 
	 *
	 * @param title a String title user has set
	 */
	public void setTitle(String title) {
		mTitle = title;
	}
	
	/**
	 * Volume navigation bar position.
	 * @return	an int index of the currently viewed volume
	 */
	public int getVolumePosition() {
		return mVolumePosition;
	}
	
	/**
	 * Volume navigation bar position.
	 * @param	position an int index of the currently viewed volume
	 */
	public void setVolumePosition(int position) {
		mVolumePosition = position;
	}
	
	/**
	 * Book navigation bar position.
	 * @return	an int index of the currently viewed book, -1 if N/A
	 */
	public int getBookPosition() {
		return mBookPosition;
	}
	
	/**
	 * Book navigation bar position.
	 * @param	position an int index of the currently viewed book
	 */
	public void setBookPosition(int position) {
		mBookPosition = position;
	}
	
	/**
	 * Chapter navigation bar position.
	 * 
	 * @return an int index of the currently viewed chapter, -1 if N/A
	 */
	public int getChapterPosition() {
		return mChapterPosition;
	}
	
	/**
	 * Chapter navigation bar position.
	 * 
	 * @param	position an int index of the currently viewed chapter
	 */
	public void setChapterPosition(int position) {
		mChapterPosition = position;
	}

	/**
	 * Scrollbar position.
	 * 
	 * @return an int position of the vertical scroll
	 */
	public int getScrollPosition() {
		return mScrollPosition;
	}
	
	/**
	 * Scrollbar position.
	 * 
	 * @param position an int position of the vertical scroll
	 */
	public void setScrollPosition(int position) {
		mScrollPosition = position;
	}
}
