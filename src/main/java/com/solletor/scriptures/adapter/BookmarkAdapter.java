package com.solletor.scriptures.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solletor.scriptures.R;
import com.solletor.scriptures.dto.BookMark;

import java.util.ArrayList;

/**
 * Rows of the bookmark and history lists: the bookmark title, which already names the verse.
 */
public class BookmarkAdapter extends BaseAdapter {
	private Context mContext;

	private ArrayList<BookMark> mBookMarks;

	public BookmarkAdapter(Context context, ArrayList<BookMark> bookMarks) {
		mContext = context;
		mBookMarks = bookMarks;
	}

	@Override
	public int getCount() {
		return mBookMarks.size();
	}

	@Override
	public Object getItem(int position) {
		return mBookMarks.get(position);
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

		BookMark bookMark = mBookMarks.get(position);
		holder.text.setText(bookMark.getTitle());
		return convertView;
	}

	static class ViewHolder {
		TextView text;
	}

}
