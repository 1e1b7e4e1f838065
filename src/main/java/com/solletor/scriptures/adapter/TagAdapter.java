package com.solletor.scriptures.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solletor.scriptures.R;
import com.solletor.scriptures.dto.Tag;

import java.util.ArrayList;

/**
 * Rows of the tag list: one tag name each. The flag is what the Tags screen passes (always
 * true); rows look the same either way.
 */
public class TagAdapter extends BaseAdapter {
	private Context mContext;

	private ArrayList<Tag> mTags;

	public TagAdapter(Context context, ArrayList<Tag> tags, boolean tagList) {
		mContext = context;
		mTags = tags;
	}

	@Override
	public int getCount() {
		return mTags.size();
	}

	@Override
	public Object getItem(int position) {
		return mTags.get(position);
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

		Tag tag = mTags.get(position);
		holder.text.setText(tag.getTagName());
		return convertView;
	}

	static class ViewHolder {
		TextView text;
	}

}
