package com.solletor.scriptures.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solletor.scriptures.R;
import com.solletor.scriptures.dto.Citation;

import java.util.ArrayList;

/**
 * Rows of a verse's citations panel: the citing source's title, and its subtitle when it has one.
 */
public class CitationAdapter extends ItemListAdapter<Citation> {
	public CitationAdapter(Context context, ArrayList<Citation> citations) {
		super(context, citations);
	}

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

		Citation citation = mItems.get(position);
		holder.title.setText(citation.getSourceTitle());
		String subTitle = citation.getSourceSubTitle();
		if (subTitle != null && subTitle.length() > 0) {
			holder.description.setText(subTitle);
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
