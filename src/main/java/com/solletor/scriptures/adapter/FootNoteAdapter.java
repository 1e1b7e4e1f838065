package com.solletor.scriptures.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solletor.scriptures.R;
import com.solletor.scriptures.dto.FootNote;

import java.util.ArrayList;

/**
 * Rows of the footnote dialog. The texts are the notes already stripped of their HTML, one per
 * footnote and in the same order; the item of a row is its footnote.
 */
public class FootNoteAdapter extends BaseAdapter {
	private Context mContext;

	private String[] mNoteTexts;

	private ArrayList<FootNote> mFootNotes;

	public FootNoteAdapter(Context context, String[] noteTexts, ArrayList<FootNote> footNotes) {
		mContext = context;
		mNoteTexts = noteTexts;
		mFootNotes = footNotes;
	}

	@Override
	public int getCount() {
		return mNoteTexts.length;
	}

	@Override
	public Object getItem(int position) {
		return mFootNotes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_icon_text, null);
			holder = new ViewHolder();
			holder.text = (TextView) convertView.findViewById(R.id.text);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.text.setText(mNoteTexts[position]);
		return convertView;
	}

	static class ViewHolder {
		TextView text;
	}

}
