/*
 * Mutable record of one verse together with its chapter context. The context covers the book,
 * chapter and volume numbers, a summary, a title, and the ids of the neighbouring chapters. Some
 * fields are write-only here: id, version id, chapter id and sort order have setters but no
 * getters, so callers can fill them but cannot read them back through this class.
 */
package com.solletor.scriptures.dto;

/**
 * A verse row, with the chapter fields VersesDAO joins onto it.
 */
public class Verses {

	private int mId;
	private int mBookId;
	private int mChapterNumber;
	/**
	 * The verse's text as a string; mVerseContent below is a separate int and holds no text.
	 */
	private String mVerse;
	private int mVerseNumber;
	private int mVersionId;
	private int mVolumeId;
	private int mChapterId;
	private int mSortOrder;
	private String mShortSummary;
	/**
	 * Ids of the chapters after and before this one, taken from the joined chapter row so that a
	 * screen can step to the next or previous chapter without another query.
	 */
	private int mNextChapterId;
	private int mPrevChapterId;
	private String mTitle;
	/**
	 * An int flag or count kept as given; this class attaches no meaning to its value.
	 */
	private int mVerseContent;

	public void setId(int id) {
		mId = id;
	}

	public int getBookId() {
		return mBookId;
	}

	public void setBookId(int bookId) {
		mBookId = bookId;
	}

	public int getChapterNumber() {
		return mChapterNumber;
	}

	public void setChapterNumber(int chapterNumber) {
		mChapterNumber = chapterNumber;
	}

	public String getVerse() {
		return mVerse;
	}

	public void setVerse(String verse) {
		mVerse = verse;
	}

	public int getVerseNumber() {
		return mVerseNumber;
	}

	public void setVerseNumber(int verseNumber) {
		mVerseNumber = verseNumber;
	}

	public void setVersionId(int versionId) {
		mVersionId = versionId;
	}

	public int getVolumeId() {
		return mVolumeId;
	}

	public void setVolumeId(int volumeId) {
		mVolumeId = volumeId;
	}

	public void setChapterId(int chapterId) {
		mChapterId = chapterId;
	}

	public void setSortOrder(int sortOrder) {
		mSortOrder = sortOrder;
	}

	public String getShortSummary() {
		return mShortSummary;
	}

	public void setShortSummary(String shortSummary) {
		mShortSummary = shortSummary;
	}

	public int getNextChapterId() {
		return mNextChapterId;
	}

	public void setNextChapterId(int nextChapterId) {
		mNextChapterId = nextChapterId;
	}

	public int getPrevChapterId() {
		return mPrevChapterId;
	}

	public void setPrevChapterId(int prevChapterId) {
		mPrevChapterId = prevChapterId;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public int getVerseContent() {
		return mVerseContent;
	}

	public void setVerseContent(int verseContent) {
		mVerseContent = verseContent;
	}
}
