package com.solletor.scriptures.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solletor.scriptures.R;
import com.solletor.scriptures.dto.Hymn;

import java.util.ArrayList;

/**
 * Rows of the hymn list: number and title. The adapter shows the caller's own list, so sorting
 * it in place needs only notifyDataSetChanged; a new list comes in through refreshData.
 */
public class HymnsAdapter extends ItemListAdapter<Hymn> {
	public HymnsAdapter(Context context, ArrayList<Hymn> hymns) {
		super(context, hymns);
	}

	public void refreshData(ArrayList<Hymn> hymns) {
		mItems = hymns;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.hymn_list_item, null);
			holder = new ViewHolder();
			holder.number = (TextView) convertView.findViewById(R.id.hymnNumber);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Hymn hymn = mItems.get(position);
		holder.number.setText(hymn.getId());
		holder.title.setText(hymn.getTitle());
		return convertView;
	}

	static class ViewHolder {
		TextView number;
		TextView title;
	}

}
