package com.solletor.scriptures.adapter;

import android.content.Context;

import com.solletor.scriptures.R;
import com.solletor.scriptures.dto.Books;

import java.util.ArrayList;

/**
 * Rows of a volume's book list: one book title each.
 */
public class BookAdapter extends TextListAdapter<Books> {

	public BookAdapter(Context context, ArrayList<Books> books) {
		super(context, books, R.layout.list_item_icon_text);
	}

	@Override
	CharSequence getText(int position) {
		return mItems.get(position).getTitle();
	}
}
