package com.solletor.scriptures.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A list whose rows are one line of text each: the row layout is a single TextView, and the item of
 * a row is its object in the list.
 */
abstract class TextListAdapter<T> extends BaseAdapter {
	private Context mContext;
	private int mRowLayout;

	protected ArrayList<T> mItems;

	TextListAdapter(Context context, ArrayList<T> items, int rowLayout) {
		mContext = context;
		mItems = items;
		mRowLayout = rowLayout;
	}

	/** The text of the row at this position. */
	abstract CharSequence getText(int position);

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(mRowLayout, null);
		}
		((TextView) convertView).setText(getText(position));
		return convertView;
	}
}
