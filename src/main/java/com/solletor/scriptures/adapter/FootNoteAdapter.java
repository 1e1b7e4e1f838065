package com.solletor.scriptures.adapter;

import android.content.Context;

import com.solletor.scriptures.R;
import com.solletor.scriptures.dto.FootNote;

import java.util.ArrayList;

/**
 * Rows of the footnote dialog. The texts are the notes already stripped of their HTML, one per
 * footnote and in the same order; the item of a row is its footnote.
 */
public class FootNoteAdapter extends TextListAdapter<FootNote> {
	private String[] mNoteTexts;

	public FootNoteAdapter(Context context, String[] noteTexts, ArrayList<FootNote> footNotes) {
		super(context, footNotes, R.layout.list_item_icon_text);
		mNoteTexts = noteTexts;
	}

	@Override
	CharSequence getText(int position) {
		return mNoteTexts[position];
	}
}
