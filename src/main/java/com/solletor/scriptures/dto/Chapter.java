/*
 * Plain holder for one chapter row, filled field by field through setters. Only some fields have
 * getters; version, sort order, content, volume, neighbouring chapters, long summary and video URL
 * can be set but not read back through this class.
 */
package com.solletor.scriptures.dto;

/**
 * A row of the chapters table. Next and previous chapters are held as chapter ids.
 */
public class Chapter {

	private int mId;
	private int mBookId;
	private int mVersionId;
	private int mChapterNumber;
	/**
	 * Shown under the title in the chapter list when the Chapter Summary setting is on; null or
	 * empty shows no description line.
	 */
	private String mSummaryShort;
	/**
	 * ChapterAdapter shows this as the row title.
	 */
	private String mTitle;
	private int mSortOrder;
	private String mContent;
	private int mVolumeId;
	private int mNextChapter;
	private int mPrevChapter;
	private String mSummaryLong;
	private int mVersedContent;
	private String mAudioUrl;
	private String mVideoUrl;

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		mId = id;
	}

	public int getBookId() {
		return mBookId;
	}

	public void setBookId(int bookId) {
		mBookId = bookId;
	}

	public void setVersionId(int versionId) {
		mVersionId = versionId;
	}

	public int getChapterNumber() {
		return mChapterNumber;
	}

	public void setChapterNumber(int chapterNumber) {
		mChapterNumber = chapterNumber;
	}

	public String getSummaryShort() {
		return mSummaryShort;
	}

	public void setSummaryShort(String summaryShort) {
		mSummaryShort = summaryShort;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public void setSortOrder(int sortOrder) {
		mSortOrder = sortOrder;
	}

	public void setContent(String content) {
		mContent = content;
	}

	public void setVolumeId(int volumeId) {
		mVolumeId = volumeId;
	}

	public void setNextChapter(int nextChapter) {
		mNextChapter = nextChapter;
	}

	public void setPrevChapter(int prevChapter) {
		mPrevChapter = prevChapter;
	}

	public void setSummaryLong(String summaryLong) {
		mSummaryLong = summaryLong;
	}

	public int getVersedContent() {
		return mVersedContent;
	}

	public void setVersedContent(int versedContent) {
		mVersedContent = versedContent;
	}

	public String getAudioUrl() {
		return mAudioUrl;
	}

	public void setAudioUrl(String audioUrl) {
		mAudioUrl = audioUrl;
	}

	public void setVideoUrl(String videoUrl) {
		mVideoUrl = videoUrl;
	}
}
