package com.solletor.scriptures.util;

/**
 * Thrown when the content database cannot give what a screen needs, e.g. a chapter with no verses.
 */
public class DataBaseException extends Exception {

	private static final long serialVersionUID = 1L;

	public DataBaseException(String message) {
		super(message);
	}
}
