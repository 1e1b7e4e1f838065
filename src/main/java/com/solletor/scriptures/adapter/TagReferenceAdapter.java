package com.solletor.scriptures.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solletor.scriptures.R;
import com.solletor.scriptures.dto.TagReference;

import java.util.ArrayList;

/**
 * Rows of a tag's references: the chapter title and the tagged verse.
 */
public class TagReferenceAdapter extends BaseAdapter {
	private Context mContext;

	private ArrayList<TagReference> mTagReferences;

	public TagReferenceAdapter(Context context, ArrayList<TagReference> tagReferences) {
		mContext = context;
		mTagReferences = tagReferences;
	}

	@Override
	public int getCount() {
		return mTagReferences.size();
	}

	@Override
	public Object getItem(int position) {
		return mTagReferences.get(position);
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

		TagReference tagReference = mTagReferences.get(position);
		holder.text.setText(tagReference.getTitle() + ":" + tagReference.getVerseNumber());
		return convertView;
	}

	static class ViewHolder {
		TextView text;
	}

}
