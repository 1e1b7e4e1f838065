/*
 * Orders bookmarks by comparing their titles as strings, and is used to sort the list before it is
 * shown.
 */
package com.solletor.scriptures;

import android.util.Log;

import com.solletor.scriptures.dto.BookMark;

import java.util.Comparator;

class BookmarkComparator implements Comparator<BookMark> {

	@Override
	public int compare(BookMark firstBookmark, BookMark secondBookmark) {
		int result = 0;
		// A null bookmark compares equal to anything. A failing comparison is logged and also
		// gives 0.
		if (firstBookmark != null && secondBookmark != null) {
			try {
				result = firstBookmark.getTitle().compareTo(
						secondBookmark.getTitle());
			} catch (Exception e) {
				Log.e("BookmarkActivity comparator", "threw an exception trying to compare bookmarks");
				if(firstBookmark!=null) Log.e("BookmarkActivity comparator", "firstBookmark title: " + firstBookmark.getTitle());
				if(secondBookmark!=null) Log.e("BookmarkActivity comparator", "secondBookmark title: " + secondBookmark.getTitle());
				e.printStackTrace();
			}
		}
		return result;
	}

}
