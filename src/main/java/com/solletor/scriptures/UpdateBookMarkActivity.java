/*
 * Shows the bookmarks whose action is not 3 and, when one is tapped, points it at the chapter and
 * verse passed in the intent extras, marks it modified with the current date, saves it and closes.
 * mBookMarks is both the adapter's data and the list the click handler reads, so a row's position
 * is the index of its bookmark.
 */
package com.solletor.scriptures;

import java.util.ArrayList;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.solletor.scriptures.adapter.BookmarkAdapter;
import com.solletor.scriptures.dao.BookMarkDAO;
import com.solletor.scriptures.dto.BookMark;
import com.solletor.scriptures.util.TitleComponent;
import com.solletor.scriptures.util.Util;

/**
 * Lists the live bookmarks; the one the user taps moves to the verse the screen was opened from.
 */
public class UpdateBookMarkActivity extends BaseActivity {
	private ArrayList<BookMark> mBookMarks;
	private int mVerse;
	private int mChapterId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.setupWindowProperties(this);
		setContentView(R.layout.updatebookmark);

		// With no extras the bundle is null and the reads below throw; a missing key reads as 0.
		Bundle bundle = getIntent().getExtras();
		mVerse = bundle.getInt("verse_no");
		mChapterId = bundle.getInt("chapter_no");
		((TitleComponent) findViewById(R.id.title)).setNewTitle("Update Bookmark", 0);

		BookMarkDAO dao = new BookMarkDAO(this, "bookmark");
		// Rows with action 3 are left out, so they can never be picked here.
		mBookMarks = dao.fetchAllWithCriteria("action <> 3", null, null, null, null);
		dao.close();

		ListView list = (ListView) findViewById(android.R.id.list);
		list.setAdapter(new BookmarkAdapter(this, mBookMarks));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The object is changed in place, so the adapter's list holds the new values too,
				// though the screen closes right after.
				BookMark bookmark = mBookMarks.get(position);
				bookmark.setChapterId(mChapterId);
				bookmark.setVerseNumber(mVerse);
				bookmark.setAction(ScripturesConstants.kActionModified);
				bookmark.setModificationDate(Util.getCurrentDate());

				BookMarkDAO dao = new BookMarkDAO(UpdateBookMarkActivity.this, "bookmark");
				// When the bookmark has a tempId it is passed as the update key, otherwise its
				// numeric id is.
				if (bookmark.getTempId() == null)
					dao.update(bookmark, bookmark.getId());
				else
					dao.update(bookmark, bookmark.getTempId());
				dao.close();
				finish();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
