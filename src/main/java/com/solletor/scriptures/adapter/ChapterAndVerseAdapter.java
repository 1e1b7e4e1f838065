package com.solletor.scriptures.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solletor.scriptures.R;
import com.solletor.scriptures.search.dto.SearchChapterVerse;

import java.util.ArrayList;

/**
 * Rows of the search hits within one volume: the chapter title and the matching verse's text
 * (verse markup, such as footnote links, rendered as the reader renders it).
 */
public class ChapterAndVerseAdapter extends ItemListAdapter<SearchChapterVerse> {
	public ChapterAndVerseAdapter(Context context, ArrayList<SearchChapterVerse> hits) {
		super(context, hits);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.verse_item, null);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.verseText = (TextView) convertView.findViewById(R.id.verseText);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		SearchChapterVerse hit = mItems.get(position);
		holder.title.setText(hit.getTitle());
		holder.verseText.setText(Html.fromHtml(hit.getVerseText()));
		return convertView;
	}

	static class ViewHolder {
		TextView title;
		TextView verseText;
	}

}
