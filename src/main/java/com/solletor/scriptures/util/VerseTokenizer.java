/*
 * Splits a string into tokens at any character in a delimiter set, optionally returning each
 * delimiter as a one-character token. After every nextToken call it records the token's start
 * index and exclusive end in mWord. All token reads advance the one shared cursor mPosition. So
 * getWordIndexArray, getWordFromIndex and getWordFromPosition consume whatever tokens remain, and
 * a fresh instance is needed for each full scan.
 */
package com.solletor.scriptures.util;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.NoSuchElementException;

// Works like StringTokenizer, but records the beginning and end of each
// token as it is returned.

public class VerseTokenizer implements Enumeration<Object> {

	/**
	 * Start and exclusive end of the last token from nextToken. For a returned delimiter both hold
	 * its index, and a call that throws leaves the end at -1.
	 */
	private int[] mWord = new int[2];
	private String mString;
	private String mDelimiters;
	private boolean mReturnDelimiters;
	private int mPosition;

	public VerseTokenizer(String string, String delimiters, boolean returnDelimiters) {
		if (string == null)
			throw new NullPointerException();
		mString = string;
		mDelimiters = delimiters;
		mReturnDelimiters = returnDelimiters;
		mPosition = 0;
	}

	public VerseTokenizer(String string) {
		this(string, " \t\n\r\f", false);
	}

	public VerseTokenizer(String string, String delimiters) {
		this(string, delimiters, false);
	}

	/**
	 * Counts without moving mPosition. With delimiters returned, "a b" split on a space gives 2
	 * words plus 1 delimiter, so 3.
	 */
	public int countTokens() {
		int count = 0;
		boolean inToken = false;
		for (int i = mPosition, length = mString.length(); i < length; i++) {
			if (mDelimiters.indexOf(mString.charAt(i), 0) >= 0) {
				if (mReturnDelimiters)
					count++;
				if (inToken) {
					count++;
					inToken = false;
				}
			} else
				inToken = true;
		}
		if (inToken)
			count++;
		return count;
	}

	public boolean hasMoreElements() {
		return hasMoreTokens();
	}

	public boolean hasMoreTokens() {
		int length = mString.length();
		// When delimiters are returned, any character left is a token; otherwise at least one
		// non-delimiter must remain.
		if (mPosition < length) {
			if (mReturnDelimiters)
				return true;
			else
				for (int i = mPosition; i < length; i++)
					if (mDelimiters.indexOf(mString.charAt(i), 0) == -1)
						return true;
		}
		return false;
	}

	public Object nextElement() {
		return nextToken();
	}
	
	/**
	 * Ranges come from the current mPosition onward, so a second call on the same instance returns
	 * an empty list.
	 */
	public ArrayList<SelectionRange> getWordIndexArray() {
		ArrayList<SelectionRange> result = new ArrayList<SelectionRange>();
		
		while (hasMoreTokens()) {
			nextToken();
			SelectionRange range = new SelectionRange(mWord[0], mWord[1]);
			result.add(range);
		}
		
		return result;
	}

	/**
	 * Returns 0 both for the first word and when no range contains index.
	 */
	public int getWordFromIndex(int index) {
		int result = 0;
		ArrayList<SelectionRange> wordIndex = getWordIndexArray();
		for (int i = 0; i < wordIndex.size(); i++) {
			SelectionRange range = wordIndex.get(i);
			if (range.isInRange(index)) {
				result = i;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Returns the shared mWord array itself, so the next token read overwrites it. If no token
	 * ends past index, it holds the last token read. E.g. "in the" split on spaces with index 4
	 * stops at "the", giving {3, 6}.
	 */
	public int[] getWordFromPosition(int index) {
		while (hasMoreTokens()) {
			nextToken();
			if (mWord[1] > index) {
				break;
			}
		}
		return mWord;
	}

	public String nextToken() {
		mWord[0] = mPosition;
		mWord[1] = -1;
		int i = mPosition;
		int length = mString.length();
		if (i < length) {
			if (mReturnDelimiters) {
				if (mDelimiters.indexOf(mString.charAt(mPosition), 0) < 0) {
					mPosition++;
					while (mPosition < length) {
						if (mDelimiters.indexOf(mString.charAt(mPosition), 0) >= 0) {
							mWord[0] = i;
							mWord[1] = mPosition;
							return mString.substring(i, mPosition);
						}
						mPosition++;
					}
					mWord[0] = i;
					mWord[1] = length;
					return mString.substring(i);
				} else {
					mWord[1] = mPosition;
					return String.valueOf(mString.charAt(mPosition++));
				}
			}
			// Skips leading delimiters. For "  ab" i lands on 2, so the token is "ab" with bounds
			// {2, 4}.
			for (; i < length && mDelimiters.indexOf(mString.charAt(i), 0) >= 0; i++);
			mPosition = i;
			if (i < length) {
				mPosition++;
				while (mPosition < length) {
					if (mDelimiters.indexOf(mString.charAt(mPosition), 0) >= 0) {
						mWord[0] = i;
						mWord[1] = mPosition;
						return mString.substring(i, mPosition);
					}
					mPosition++;
				}
				mWord[0] = i;
				mWord[1] = length;
				return mString.substring(i);
			}
		}
		throw new NoSuchElementException();
	}

	/**
	 * The new delimiter set stays in effect for all later calls, not just this one.
	 */
	public String nextToken(String delims) {
		if (delims == null)
			throw new NullPointerException();
		mDelimiters = delims;
		return nextToken();
	}

}
