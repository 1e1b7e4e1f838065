/*
 * Holds one footnote row as plain fields. Callers fill every column through setters, and read back
 * only the note text and the link through the two getters.
 */
package com.solletor.scriptures.dto;

/**
 * A row of the footnotes table.
 */
public class FootNote {

	private int mId;
	private int mBookId;
	private int mChapterNumber;
	private String mReference;
	private String mNote;
	private int mVersionId;
	private int mChapterId;
	/**
	 * Link text is kept exactly as given; nothing here checks or parses it.
	 */
	private String mLink;
	private int mRefChapterId;

	public void setId(int id) {
		mId = id;
	}

	public void setBookId(int bookId) {
		mBookId = bookId;
	}

	public void setChapterNumber(int chapterNumber) {
		mChapterNumber = chapterNumber;
	}

	public void setReference(String reference) {
		mReference = reference;
	}

	public String getNote() {
		return mNote;
	}

	public void setNote(String note) {
		mNote = note;
	}

	public void setVersionId(int versionId) {
		mVersionId = versionId;
	}

	public void setChapterId(int chapterId) {
		mChapterId = chapterId;
	}

	public String getLink() {
		return mLink;
	}

	public void setLink(String link) {
		mLink = link;
	}

	public void setRefChapterId(int refChapterId) {
		mRefChapterId = refChapterId;
	}
}
