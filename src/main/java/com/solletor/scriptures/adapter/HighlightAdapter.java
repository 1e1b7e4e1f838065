package com.solletor.scriptures.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solletor.scriptures.R;
import com.solletor.scriptures.dto.Highlight;

import java.util.ArrayList;

/**
 * Rows of the highlight list: the chapter title and the highlighted verse range.
 */
public class HighlightAdapter extends BaseAdapter {
	private Context mContext;

	private ArrayList<Highlight> mHighlights;

	public HighlightAdapter(Context context, ArrayList<Highlight> highlights) {
		mContext = context;
		mHighlights = highlights;
	}

	@Override
	public int getCount() {
		return mHighlights.size();
	}

	@Override
	public Object getItem(int position) {
		return mHighlights.get(position);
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

		Highlight highlight = mHighlights.get(position);
		holder.text.setText(highlight.getTitle() + ":" + highlight.getStartVerseNumber()
				+ (highlight.getEndVerseNumber() > highlight.getStartVerseNumber() ? "-" + highlight.getEndVerseNumber() : ""));
		return convertView;
	}

	static class ViewHolder {
		TextView text;
	}

}
