/*
 * Turns each highlight into one line of text for the shared single-line row.
 */
package com.solletor.scriptures.adapter;

import android.content.Context;

import com.solletor.scriptures.R;
import com.solletor.scriptures.dto.Highlight;

import java.util.ArrayList;

/**
 * Rows of the highlight list: the chapter title and the highlighted verse range.
 */
public class HighlightAdapter extends TextListAdapter<Highlight> {

	public HighlightAdapter(Context context, ArrayList<Highlight> highlights) {
		super(context, highlights, R.layout.list_item_icon_text);
	}

	@Override
	CharSequence getText(int position) {
		Highlight highlight = mItems.get(position);
		// The end verse is added only when it is past the start: title "Ch 3", start 5, end 7
		// gives "Ch 3:5-7", while start 5, end 5 gives "Ch 3:5".
		return highlight.getTitle() + ":" + highlight.getStartVerseNumber()
				+ (highlight.getEndVerseNumber() > highlight.getStartVerseNumber() ? "-" + highlight.getEndVerseNumber() : "");
	}
}
