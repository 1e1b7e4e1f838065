package com.solletor.scriptures.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solletor.scriptures.R;
import com.solletor.scriptures.dto.Books;

import java.util.ArrayList;

/**
 * Rows of a volume's book list: one book title each.
 */
public class BookAdapter extends BaseAdapter {
	private Context mContext;

	private ArrayList<Books> mBooks;

	public BookAdapter(Context context, ArrayList<Books> books) {
		mContext = context;
		mBooks = books;
	}

	@Override
	public int getCount() {
		return mBooks.size();
	}

	@Override
	public Object getItem(int position) {
		return mBooks.get(position);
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

		Books book = mBooks.get(position);
		holder.text.setText(book.getTitle());
		return convertView;
	}

	static class ViewHolder {
		TextView text;
	}

}
