/*
 * Holds one citation as plain mutable state: each setter stores its argument as given and each
 * getter returns it, with no checks, defaults or links between fields. Until they are set, the int
 * fields read 0 and the String fields read null.
 */
package com.solletor.scriptures.dto;

/*
 * The source is the verse where the citation was placed; the reference is
 * the scripture that is being cited.
 */
public class Citation {

	/**
	 * Identifier of the citation itself, separate from the book, chapter and verse numbers that
	 * locate either end of it.
	 */
	private int mId;
	private String mSourceTitle;
	/**
	 * Only the source side carries a subtitle; the reference side has a title alone.
	 */
	private String mSourceSubTitle;
	private int mSourceBookId;
	private int mSourceChapterNumber;
	private int mSourceVerseNumber;
	private String mReferenceTitle;
	/**
	 * The reference is located the same way as the source, by book id, then chapter number, then
	 * verse number, each a plain int that callers must keep consistent.
	 */
	private int mReferenceBookId;
	private int mReferenceChapterNumber;
	private int mReferenceVerseNumber;
	
	public void setId(int id){
		mId = id;
	}
	
	public int getId(){
		return mId;
	}
	
	public void setSourceTitle(String sourceTitle){
		mSourceTitle = sourceTitle;
	}
	
	public String getSourceTitle(){
		return mSourceTitle;
	}
	
	public void setSourceSubTitle(String sourceSubTitle){
		mSourceSubTitle = sourceSubTitle;
	}
	
	public String getSourceSubTitle(){
		return  mSourceSubTitle;
	}
	
	public void setSourceBookId(int sourceBookId){
		mSourceBookId = sourceBookId;
	}
	
	public int getSourceBookId(){
		return mSourceBookId;
	}
	
	public void setSourceChapterNumber(int sourceChapterNumber){
		mSourceChapterNumber = sourceChapterNumber;
	}
	
	public int getSourceChapterNumber(){
		return mSourceChapterNumber;
	}
	
	public void setSourceVerseNumber(int sourceVerseNumber){
		mSourceVerseNumber = sourceVerseNumber;
	}
	
	public int getSourceVerseNumber(){
		return mSourceVerseNumber;
	}
	
	public void setReferenceTitle(String referenceTitle){
		mReferenceTitle = referenceTitle;
	}
	
	public String getReferenceTitle(){
		return mReferenceTitle;
	}
	
	public void setReferenceBookId(int referenceBookId){
		mReferenceBookId = referenceBookId;
	}
	
	public int getReferenceBookId(){
		return mReferenceBookId;
	}
	
	public void setReferenceChapterNumber(int referenceChapterNumber){
		mReferenceChapterNumber = referenceChapterNumber;
	}
	
	public int getReferenceChapterNumber(){
		return mReferenceChapterNumber;
	}
	
	public void setReferenceVerseNumber(int referenceVerseNumber){
		mReferenceVerseNumber = referenceVerseNumber;
	}
	
	public int getReferenceVerseNumber(){
		return mReferenceVerseNumber;
	}
}
