package com.solletor.scriptures.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solletor.scriptures.R;

import java.util.ArrayList;

/**
 * A list whose rows are a title and, under it, a description when there is one (layout
 * title_desc_layout; an empty description shows the description_empty spacer instead).
 */
abstract class TitleDescriptionAdapter<T> extends ItemListAdapter<T> {

	TitleDescriptionAdapter(Context context, ArrayList<T> items) {
		super(context, items);
	}

	/** The title of the row at this position. */
	abstract CharSequence getTitle(int position);

	/** The description of the row at this position; null or empty hides it. */
	abstract String getDescription(int position);

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.title_desc_layout, null);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.description = (TextView) convertView.findViewById(R.id.description);
			holder.descriptionEmpty = convertView.findViewById(R.id.description_empty);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.title.setText(getTitle(position));
		String description = getDescription(position);
		// Both views are set on every bind because rows are recycled.
		if (description != null && description.length() > 0) {
			holder.description.setText(description);
			holder.description.setVisibility(View.VISIBLE);
			holder.descriptionEmpty.setVisibility(View.GONE);
		} else {
			holder.description.setVisibility(View.GONE);
			holder.descriptionEmpty.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	static class ViewHolder {
		TextView title;
		TextView description;
		View descriptionEmpty;
	}
}
