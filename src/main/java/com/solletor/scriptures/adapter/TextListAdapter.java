package com.solletor.scriptures.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A list whose rows are one line of text each: the row layout is a single TextView.
 */
abstract class TextListAdapter<T> extends ItemListAdapter<T> {
	private int mRowLayout;

	TextListAdapter(Context context, ArrayList<T> items, int rowLayout) {
		super(context, items);
		mRowLayout = rowLayout;
	}

	/** The text of the row at this position. */
	abstract CharSequence getText(int position);

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(mRowLayout, null);
		}
		((TextView) convertView).setText(getText(position));
		return convertView;
	}
}
