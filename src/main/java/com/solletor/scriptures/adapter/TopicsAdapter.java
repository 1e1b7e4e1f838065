package com.solletor.scriptures.adapter;

import android.content.Context;

import com.solletor.scriptures.R;
import com.solletor.scriptures.dto.Topic;

import java.util.ArrayList;

/**
 * Rows of the hymn topics list: one topic name each.
 */
public class TopicsAdapter extends TextListAdapter<Topic> {

	public TopicsAdapter(Context context, ArrayList<Topic> topics) {
		super(context, topics, R.layout.topic_item);
	}

	@Override
	CharSequence getText(int position) {
		return mItems.get(position).getTitle();
	}
}
