package com.solletor.scriptures.adapter;

import android.content.Context;

import com.solletor.scriptures.ScripturesConstants;
import com.solletor.scriptures.dto.Chapter;

import java.util.ArrayList;

/**
 * Rows of a book's chapter list: the chapter title, and under it the short summary when the
 * Chapter Summary setting is on and the chapter has one.
 */
public class ChapterAdapter extends TitleDescriptionAdapter<Chapter> {
	private boolean mShowSummary;

	public ChapterAdapter(Context context, ArrayList<Chapter> chapters) {
		super(context, chapters);
		// Read once: a new adapter is built each time the chapter list is shown.
		mShowSummary = ScripturesConstants.sPersistence != null
				&& ScripturesConstants.sPersistence.getSummary();
	}

	@Override
	CharSequence getTitle(int position) {
		return mItems.get(position).getTitle();
	}

	@Override
	String getDescription(int position) {
		return mShowSummary ? mItems.get(position).getSummaryShort() : null;
	}
}
