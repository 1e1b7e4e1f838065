package com.solletor.scriptures.adapter;

import android.content.Context;

import com.solletor.scriptures.R;
import com.solletor.scriptures.dto.TagReference;

import java.util.ArrayList;

/**
 * Rows of a tag's references: the chapter title and the tagged verse.
 */
public class TagReferenceAdapter extends TextListAdapter<TagReference> {

	public TagReferenceAdapter(Context context, ArrayList<TagReference> tagReferences) {
		super(context, tagReferences, R.layout.list_item_icon_text);
	}

	@Override
	CharSequence getText(int position) {
		return mItems.get(position).getTitle() + ":" + mItems.get(position).getVerseNumber();
	}
}
