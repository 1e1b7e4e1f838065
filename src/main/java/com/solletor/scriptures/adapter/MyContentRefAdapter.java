package com.solletor.scriptures.adapter;

import android.content.Context;

import com.solletor.scriptures.R;
import com.solletor.scriptures.dto.MyContent;

import java.util.ArrayList;

/**
 * Rows of a My Content volume's chapters: one chapter title each.
 */
public class MyContentRefAdapter extends TextListAdapter<MyContent> {

	public MyContentRefAdapter(Context context, ArrayList<MyContent> contents) {
		super(context, contents, R.layout.list_item_icon_text);
	}

	@Override
	CharSequence getText(int position) {
		return mItems.get(position).getTitle();
	}
}
