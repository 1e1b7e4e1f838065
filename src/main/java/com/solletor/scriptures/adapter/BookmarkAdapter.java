package com.solletor.scriptures.adapter;

import android.content.Context;

import com.solletor.scriptures.R;
import com.solletor.scriptures.dto.BookMark;

import java.util.ArrayList;

/**
 * Rows of the bookmark and history lists: the bookmark title, which already names the verse.
 */
public class BookmarkAdapter extends TextListAdapter<BookMark> {

	public BookmarkAdapter(Context context, ArrayList<BookMark> bookMarks) {
		super(context, bookMarks, R.layout.list_item_icon_text);
	}

	@Override
	CharSequence getText(int position) {
		return mItems.get(position).getTitle();
	}
}
