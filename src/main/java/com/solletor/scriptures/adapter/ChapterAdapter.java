package com.solletor.scriptures.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solletor.scriptures.R;
import com.solletor.scriptures.ScripturesConstants;
import com.solletor.scriptures.dto.Chapter;

import java.util.ArrayList;

/**
 * Rows of a book's chapter list: the chapter title, and under it the short summary when the
 * Chapter Summary setting is on and the chapter has one.
 */
public class ChapterAdapter extends ItemListAdapter<Chapter> {
	private boolean mShowSummary;

	public ChapterAdapter(Context context, ArrayList<Chapter> chapters) {
		super(context, chapters);
		// Read once: a new adapter is built each time the chapter list is shown.
		mShowSummary = ScripturesConstants.sPersistence != null
				&& ScripturesConstants.sPersistence.getSummary();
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

		Chapter chapter = mItems.get(position);
		holder.title.setText(chapter.getTitle());
		String summary = chapter.getSummaryShort();
		// Both views are set on every bind because rows are recycled.
		if (mShowSummary && summary != null && summary.length() > 0) {
			holder.description.setText(summary);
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
