/*
 * Supplies the library list with one single-line row per volume, showing the volume's title; the
 * base class inflates and recycles the rows.
 */
package com.solletor.scriptures.adapter;

import android.content.Context;

import com.solletor.scriptures.R;
import com.solletor.scriptures.dto.Volume;

import java.util.ArrayList;

/**
 * Rows of the library screen: one volume title each.
 */
public class LibraryAdapter extends TextListAdapter<Volume> {

	public LibraryAdapter(Context context, ArrayList<Volume> volumes) {
		super(context, volumes, R.layout.list_item_icon_text);
	}

	@Override
	CharSequence getText(int position) {
		return mItems.get(position).getTitle();
	}
}
