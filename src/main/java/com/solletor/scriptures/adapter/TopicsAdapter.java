package com.solletor.scriptures.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solletor.scriptures.R;
import com.solletor.scriptures.dto.Topic;

import java.util.ArrayList;

/**
 * Rows of the hymn topics list: one topic name each.
 */
public class TopicsAdapter extends BaseAdapter {
	private Context mContext;

	private ArrayList<Topic> mTopics;

	public TopicsAdapter(Context context, ArrayList<Topic> topics) {
		mContext = context;
		mTopics = topics;
	}

	@Override
	public int getCount() {
		return mTopics.size();
	}

	@Override
	public Object getItem(int position) {
		return mTopics.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.topic_item, null);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.title);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.title.setText(mTopics.get(position).getTitle());
		return convertView;
	}

	static class ViewHolder {
		TextView title;
	}

}
