package com.solletor.scriptures.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solletor.scriptures.R;
import com.solletor.scriptures.dto.MyContentVolume;

import java.util.ArrayList;

/**
 * Rows of the My Content volume list: one volume title each.
 */
public class MyContentAdapter extends BaseAdapter {
	private Context mContext;

	private ArrayList<MyContentVolume> mVolumes;

	public MyContentAdapter(Context context, ArrayList<MyContentVolume> volumes) {
		mContext = context;
		mVolumes = volumes;
	}

	@Override
	public int getCount() {
		return mVolumes.size();
	}

	@Override
	public Object getItem(int position) {
		return mVolumes.get(position);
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

		MyContentVolume volume = mVolumes.get(position);
		holder.text.setText(volume.getTitle());
		return convertView;
	}

	static class ViewHolder {
		TextView text;
	}

}
