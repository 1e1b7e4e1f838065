/*
 * Holds a mutable start and end as boxed Integers and reports whether an index falls between them.
 */
package com.solletor.scriptures.util;

public class SelectionRange {
	private Integer mStart;
	private Integer mEnd;

	public SelectionRange (Integer start, Integer end) {
		mStart = start;
		mEnd = end;
	}
	public void setStart(Integer start) {
		mStart = start;
	}
	
	public void setEnd(Integer end) {
		mEnd = end;
	}
	
	public Integer getStart() {
		return mStart;
	}
	
	public Integer getEnd() {
		return mEnd;
	}
	
	/**
	 * Both ends count: with start 3 and end 5, the indexes 3, 4 and 5 match. A null bound throws
	 * on unboxing.
	 */
	public boolean isInRange(int index) {
		boolean result = false;
		
		if ((index >= mStart) && (index <= mEnd))
			result =  true;
		
		return result;
		
	}
}
