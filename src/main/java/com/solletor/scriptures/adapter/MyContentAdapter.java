package com.solletor.scriptures.adapter;

import android.content.Context;

import com.solletor.scriptures.R;
import com.solletor.scriptures.dto.MyContentVolume;

import java.util.ArrayList;

/**
 * Rows of the My Content volume list: one volume title each.
 */
public class MyContentAdapter extends TextListAdapter<MyContentVolume> {

	public MyContentAdapter(Context context, ArrayList<MyContentVolume> volumes) {
		super(context, volumes, R.layout.list_item_icon_text);
	}

	@Override
	CharSequence getText(int position) {
		return mItems.get(position).getTitle();
	}
}
