package com.solletor.scriptures.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solletor.scriptures.R;
import com.solletor.scriptures.search.dto.SearchVolume;

import java.util.ArrayList;

/**
 * Rows of the search results by volume: the volume title and its hit count.
 */
public class SearchAdapter extends BaseAdapter {
	private Context mContext;

	private ArrayList<SearchVolume> mSearchVolumes;

	public SearchAdapter(Context context, ArrayList<SearchVolume> searchVolumes) {
		mContext = context;
		mSearchVolumes = searchVolumes;
	}

	@Override
	public int getCount() {
		return mSearchVolumes.size();
	}

	@Override
	public Object getItem(int position) {
		return mSearchVolumes.get(position);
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

		SearchVolume searchVolume = mSearchVolumes.get(position);
		holder.text.setText(searchVolume.getTitle() + " (" + searchVolume.getCount() + ")");
		return convertView;
	}

	static class ViewHolder {
		TextView text;
	}

}
