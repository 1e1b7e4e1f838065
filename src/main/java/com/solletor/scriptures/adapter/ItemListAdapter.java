package com.solletor.scriptures.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * A list adapter over the caller's list: the item of a row is its object in the list.
 */
abstract class ItemListAdapter<T> extends BaseAdapter {
	protected Context mContext;

	protected ArrayList<T> mItems;

	ItemListAdapter(Context context, ArrayList<T> items) {
		mContext = context;
		mItems = items;
	}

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
}
