package com.solletor.scriptures.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.solletor.scriptures.R;
import com.solletor.scriptures.ScripturesConstants;

/**
 * List adapter for the inline content screen. Each row position is a fixed setting and shows only
 * its own check box, which reads and writes that setting in persistence.
 */
public class InlineContentSettingsAdapter extends BaseAdapter {
	private String[] mTitles;

	private Context mContext;

	/**
	 * Positions of the rows; the titles passed in list their entries in this order.
	 */
	private static final int kShowNotesIndex = 0;
	private static final int kShowTagsIndex = 1;
	private static final int kShowCitationsIndex = 2;

	public InlineContentSettingsAdapter(Context context, String[] titles) {
		mContext = context;
		mTitles = titles;
	}

	@Override
	public int getCount() {
		return mTitles.length;
	}

	/**
	 * Rows carry no data object, so the item and its id are both just the position.
	 */
	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.inline_content_list, null);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.notesCheck = (CheckBox) convertView.findViewById(R.id.show_inline_notes_checkbox);
			holder.tagsCheck = (CheckBox) convertView.findViewById(R.id.show_inline_tags_checkbox);
			holder.citationsCheck = (CheckBox) convertView.findViewById(R.id.show_inline_citations_checkbox);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.title.setText(mTitles[position]);
		holder.notesCheck.setVisibility(position == kShowNotesIndex ? View.VISIBLE : View.GONE);
		holder.tagsCheck.setVisibility(position == kShowTagsIndex ? View.VISIBLE : View.GONE);
		holder.citationsCheck.setVisibility(position == kShowCitationsIndex ? View.VISIBLE : View.GONE);

		// Each box only ever writes its own setting, so a listener left from an earlier bind of a
		// recycled row just writes back the value read here.
		holder.notesCheck.setChecked(ScripturesConstants.sPersistence.getShowInlineNotes());
		holder.tagsCheck.setChecked(ScripturesConstants.sPersistence.getShowInlineTags());
		holder.citationsCheck.setChecked(ScripturesConstants.sPersistence.getShowInlineCitations());

		holder.notesCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ScripturesConstants.sPersistence.setShowInlineNotes(isChecked);
			}
		});
		holder.tagsCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ScripturesConstants.sPersistence.setShowInlineTags(isChecked);
			}
		});
		holder.citationsCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ScripturesConstants.sPersistence.setShowInlineCitations(isChecked);
			}
		});

		return convertView;
	}

	static class ViewHolder {
		TextView title;
		CheckBox notesCheck;
		CheckBox tagsCheck;
		CheckBox citationsCheck;
	}

}
