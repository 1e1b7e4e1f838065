/*
 * Supplies the notes list with single-line rows; the item behind each row is the Note at that
 * position in the caller's list.
 */
package com.solletor.scriptures.adapter;

import android.content.Context;

import com.solletor.scriptures.R;
import com.solletor.scriptures.dto.Note;

import java.util.ArrayList;

/**
 * Rows of the notes list: one note title each.
 */
public class NoteAdapter extends TextListAdapter<Note> {

	public NoteAdapter(Context context, ArrayList<Note> notes) {
		super(context, notes, R.layout.list_item_icon_text);
	}

	@Override
	CharSequence getText(int position) {
		return mItems.get(position).getTitle();
	}
}
