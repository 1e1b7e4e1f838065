/*
 * Binds each journal entry to a three-field row, reusing recycled rows through a ViewHolder kept
 * in the view's tag.
 */
package com.solletor.scriptures.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solletor.scriptures.R;
import com.solletor.scriptures.dto.Journal;

import java.util.ArrayList;

/**
 * Rows of the journal list: the entry's title, its text and its modification date.
 */
public class JournalAdapter extends ItemListAdapter<Journal> {
	public JournalAdapter(Context context, ArrayList<Journal> journals) {
		super(context, journals);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row is inflated and its three TextViews are looked up once; the holder is stored
		// as the tag so later binds skip findViewById.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.journal_list_item, null);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.entryText = (TextView) convertView.findViewById(R.id.journalTextEntries);
			holder.modDate = (TextView) convertView.findViewById(R.id.modDate);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Every field is set on each bind, because a recycled row still shows the text of the
		// entry it held last.
		Journal journal = mItems.get(position);
		holder.title.setText(journal.getTitle());
		holder.entryText.setText(journal.getEntryText());
		holder.modDate.setText(journal.getModificationDate());
		return convertView;
	}

	static class ViewHolder {
		TextView title;
		TextView entryText;
		TextView modDate;
	}

}
