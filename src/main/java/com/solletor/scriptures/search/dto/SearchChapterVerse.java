/*
 * Holds one verse match from a volume search: chapter title and id, the matched verse text, and a
 * verse number that SearchDAO fills from either the verse number or the chapter sort order.
 */
package com.solletor.scriptures.search.dto;

/**
 * DTO for containing data related to a search for chapters and verses
 */
public class SearchChapterVerse {

	private String mChapterTitle;
	private String mVerseText;
	private int mChapterId;
	private int mVerseNumber;
	
	public String getTitle() {
		return mChapterTitle;
	}
	/**
	 * Stores the chapter title, not a verse title.
	 */
	public void setTitle(String _title) {
		mChapterTitle = _title;
	}
	public int getChapterId() {
		return mChapterId;
	}
	public void setChapterId(int _chapterId) {
		mChapterId = _chapterId;
	}
	public int getVerseNumber() {
		return mVerseNumber;
	}
	public void setVerseNumber(int _verseNumber) {
		mVerseNumber = _verseNumber;
	}
	public String getVerseText() {
		return mVerseText;
	}
	public void setVerseText(String _verseText) {
		mVerseText = _verseText;
	}
	
}
