package com.solletor.scriptures.adapter;

import android.content.Context;

import com.solletor.scriptures.R;
import com.solletor.scriptures.search.dto.SearchVolume;

import java.util.ArrayList;

/**
 * Rows of the search results by volume: the volume title and its hit count.
 */
public class SearchAdapter extends TextListAdapter<SearchVolume> {

	public SearchAdapter(Context context, ArrayList<SearchVolume> searchVolumes) {
		super(context, searchVolumes, R.layout.list_item_icon_text);
	}

	@Override
	CharSequence getText(int position) {
		return mItems.get(position).getTitle() + " (" + mItems.get(position).getCount() + ")";
	}
}
