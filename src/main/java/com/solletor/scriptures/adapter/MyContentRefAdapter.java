package com.solletor.scriptures.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solletor.scriptures.R;
import com.solletor.scriptures.dto.MyContent;

import java.util.ArrayList;

/**
 * Rows of a My Content volume's chapters: one chapter title each.
 */
public class MyContentRefAdapter extends BaseAdapter {
	private Context mContext;

	private ArrayList<MyContent> mContents;

	public MyContentRefAdapter(Context context, ArrayList<MyContent> contents) {
		mContext = context;
		mContents = contents;
	}

	@Override
	public int getCount() {
		return mContents.size();
	}

	@Override
	public Object getItem(int position) {
		return mContents.get(position);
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

		MyContent content = mContents.get(position);
		holder.text.setText(content.getTitle());
		return convertView;
	}

	static class ViewHolder {
		TextView text;
	}

}
