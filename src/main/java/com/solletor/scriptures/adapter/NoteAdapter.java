package com.solletor.scriptures.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solletor.scriptures.R;
import com.solletor.scriptures.dto.Note;

import java.util.ArrayList;

/**
 * Rows of the notes list: one note title each.
 */
public class NoteAdapter extends BaseAdapter {
	private Context mContext;

	private ArrayList<Note> mNotes;

	public NoteAdapter(Context context, ArrayList<Note> notes) {
		mContext = context;
		mNotes = notes;
	}

	@Override
	public int getCount() {
		return mNotes.size();
	}

	@Override
	public Object getItem(int position) {
		return mNotes.get(position);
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

		Note note = mNotes.get(position);
		holder.text.setText(note.getTitle());
		return convertView;
	}

	static class ViewHolder {
		TextView text;
	}

}
