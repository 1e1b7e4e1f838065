package com.solletor.scriptures.adapter;

import android.content.Context;

import com.solletor.scriptures.R;
import com.solletor.scriptures.dto.Tag;

import java.util.ArrayList;

/**
 * Rows of the tag list: one tag name each. The flag is what the Tags screen passes (always
 * true); rows look the same either way.
 */
public class TagAdapter extends TextListAdapter<Tag> {

	public TagAdapter(Context context, ArrayList<Tag> tags, boolean tagList) {
		super(context, tags, R.layout.list_item_icon_text);
	}

	@Override
	CharSequence getText(int position) {
		return mItems.get(position).getTagName();
	}
}
