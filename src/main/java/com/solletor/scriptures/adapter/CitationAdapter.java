package com.solletor.scriptures.adapter;

import android.content.Context;

import com.solletor.scriptures.dto.Citation;

import java.util.ArrayList;

/**
 * Rows of a verse's citations panel: the citing source's title, and its subtitle when it has one.
 */
public class CitationAdapter extends TitleDescriptionAdapter<Citation> {
	public CitationAdapter(Context context, ArrayList<Citation> citations) {
		super(context, citations);
	}

	@Override
	CharSequence getTitle(int position) {
		return mItems.get(position).getSourceTitle();
	}

	@Override
	String getDescription(int position) {
		return mItems.get(position).getSourceSubTitle();
	}
}
