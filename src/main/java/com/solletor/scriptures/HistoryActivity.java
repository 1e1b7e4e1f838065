/*
 * Lists the saved reading history, newest first, and opens a tapped entry as a chapter view in the
 * same screen. The list panel and the verse panel are switched by visibility, so only one shows at
 * a time. The field mReadingPageForHistory and the shared ScripturesConstants.sBackId record which
 * panel is showing. The back key reads sBackId to go from the verse panel back to the list, or
 * from the list to the Scriptures activity. The title bar's chapter-change callback is passed on
 * to whichever verse view is current.
 */
package com.solletor.scriptures;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.solletor.scriptures.adapter.BookmarkAdapter;
import com.solletor.scriptures.dao.BookMarkDAO;
import com.solletor.scriptures.dto.BookMark;
import com.solletor.scriptures.util.DataBaseException;
import com.solletor.scriptures.util.MenuManager;
import com.solletor.scriptures.util.ScripturesInterfaceListener;
import com.solletor.scriptures.util.TitleComponent;
import com.solletor.scriptures.util.Util;
import com.solletor.scriptures.views.VerseAdapterView;

import java.util.ArrayList;

public class HistoryActivity extends BaseActivity {


    // Page shown by the history screen: 0 = not yet set up, otherwise one of the k* constants below
    private int mReadingPageForHistory    = 0;

	/**
	 * Marks that the list panel is showing.
	 */
	private static final int kHistoryReadingPage = 1;
	
	/**
	 * Marks that one entry's chapter is showing in the verse panel.
	 */
	private static final int kHistoryVersePage   = 2;

	/**
	 * Holds the list panel and the verse panel; the code keeps one VISIBLE and the other GONE.
	 */
	private LinearLayout     mHistoryLayout, mHistoryVerseLayout;

	private ListView         mHistoryListView;

	private TitleComponent   mTitlebar;

	private MenuManager      mMenuManager;

	/**
	 * Rows from the "history" table in descending id order, so a list position is also an index
	 * into this list.
	 */
	private ArrayList<BookMark> mBookMarks;

	/**
	 * Index into mBookMarks of the entry last opened; setHistoryVerse reads it.
	 */
	private int              mHistoryPosition;

	/**
	 * Stays null until an entry is opened. The title bar, orientation changes and the back key all
	 * check it before using it.
	 */
	private VerseAdapterView mVerseView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.setupWindowProperties(this);
		if (ScripturesConstants.sPersistence != null)
			ScripturesConstants.sPersistence.setActivity(ScripturesConstants.kHistoryMode);
		setContentView(R.layout.bookmark);

		mMenuManager = new MenuManager();

		mHistoryLayout = (LinearLayout) findViewById(R.id.bookmarkContent);
		mHistoryVerseLayout = (LinearLayout) findViewById(R.id.bookmark_Verse_Content);
		mHistoryLayout.setVisibility(View.VISIBLE);
		mHistoryVerseLayout.setVisibility(View.GONE);
		mTitlebar = ((TitleComponent) findViewById(R.id.title));
		mTitlebar.setNewTitle("History", 0);
		mHistoryListView = new ListView(this);
		mHistoryListView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		mHistoryListView.setCacheColorHint(Color.WHITE);
		// Only ChangeLayout does anything: it passes the direction to the open verse view, if
		// there is one.
		mTitlebar.setListener(new ScripturesInterfaceListener() {

			@Override
			public void onAdd(int pos) {
			}

			@Override
			public void onSave(int pos) {
			}

			@Override
			public void ChangeLayout(int direction) {
				if (mVerseView != null)
					mVerseView.changeChapter(direction, mTitlebar);
			}

		});

		// The DAO is closed right after the fetch; the rows stay in memory in mBookMarks.
		BookMarkDAO bookMarkDAO = new BookMarkDAO(this, "history");
		mBookMarks = bookMarkDAO.fetchAllWithCriteria(null, null, null, "id DESC");
		bookMarkDAO.close();

		// A new instance still has page 0 here, so the list panel is filled with the fetched rows
		// and marked as the reading page.
		if (mReadingPageForHistory == 0) {
			mHistoryLayout.removeAllViews();
			ScripturesConstants.sBackId = ScripturesConstants.kBackIdHistory;
			mHistoryListView.setAdapter(new BookmarkAdapter(HistoryActivity.this, mBookMarks));
			mHistoryLayout.addView(mHistoryListView);
			mReadingPageForHistory = kHistoryReadingPage;
		}

		mHistoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				mHistoryLayout.setVisibility(View.GONE);
				mHistoryVerseLayout.setVisibility(View.VISIBLE);
				mHistoryVerseLayout.removeAllViews();
				mReadingPageForHistory = kHistoryVersePage;

				ScripturesConstants.sBackId = ScripturesConstants.kBackIdVerses;
				// Stored so that setHistoryVerse can reopen the same entry later.
				mHistoryPosition = position;
				ScripturesConstants.sBackId = ScripturesConstants.kBackIdHistoryVerse;
				mTitlebar.setNewTitle(mBookMarks.get(mHistoryPosition).getTitle(),
						19);
				try {
					mVerseView = new VerseAdapterView(HistoryActivity.this, mBookMarks
							.get(position).getChapterId(), false, -1,mBookMarks
							.get(position).getTitle(), false, mTitlebar);
				} catch (DataBaseException e) {
					// A database failure here is only logged. No verse view is created for the
					// tapped entry, and the previous entry's view is not shown again.
					mVerseView = null;
					e.printStackTrace();
				}

				if (mVerseView != null)
					mHistoryVerseLayout.addView(mVerseView);

			}
		});
		// The block above has just set the reading page, so this calls setHistory, which fetches
		// the rows again and builds a new adapter.
		if (mReadingPageForHistory == kHistoryReadingPage) {
			setHistory();
		}
		else if (mReadingPageForHistory == kHistoryVersePage) {
			setHistoryVerse();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		 // Starts the analytics session; onStop ends it.
		 FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Commits pending persistence changes when the screen is destroyed, if the persistence
		// object exists.
		if (ScripturesConstants.sPersistence != null)
			ScripturesConstants.sPersistence.commit();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Shows the verse panel for the entry at mHistoryPosition. A null title is shown as an empty
	 * string. If the database fails, a toast is shown instead of adding a new view.
	 */
	private void setHistoryVerse() {
		mHistoryLayout.setVisibility(View.GONE);
		mHistoryVerseLayout.setVisibility(View.VISIBLE);
		mHistoryVerseLayout.removeAllViews();
		mReadingPageForHistory = kHistoryVersePage;
		ScripturesConstants.sBackId = ScripturesConstants.kBackIdVerses;
		ScripturesConstants.sBackId = ScripturesConstants.kBackIdHistoryVerse;
		String tempTitle = mBookMarks.get(mHistoryPosition).getTitle();
		mTitlebar.setNewTitle((tempTitle == null) ? "" : tempTitle, 19);
		try {
			mVerseView = new VerseAdapterView(this, mBookMarks.get(mHistoryPosition)
					.getChapterId(), false, -1,mBookMarks
					.get(mHistoryPosition).getTitle(), false, mTitlebar);
		} catch (DataBaseException e) {
			Toast.makeText(this, "Database not updated", Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
		if (mVerseView != null)
			mHistoryVerseLayout.addView(mVerseView);
	}

	/**
	 * Reloads the history from the table, so any entries added since the last load appear. It also
	 * sets sBackId to the history value, so the next back press leaves this screen.
	 */
	protected void setHistory() {
		mTitlebar.setNewTitle("History", 0);
		mHistoryLayout.setVisibility(View.VISIBLE);
		mHistoryVerseLayout.setVisibility(View.GONE);
		mHistoryLayout.removeAllViews();
		ScripturesConstants.sBackId = ScripturesConstants.kBackIdHistory;
		BookMarkDAO bookMarkDAO = new BookMarkDAO(this, "history");
		mBookMarks = bookMarkDAO.fetchAllWithCriteria(null, null, null, "id DESC");
		bookMarkDAO.close();
		mHistoryListView.setAdapter(new BookmarkAdapter(HistoryActivity.this, mBookMarks));
		mHistoryLayout.addView(mHistoryListView);
		mReadingPageForHistory = kHistoryReadingPage;
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The shared MenuManager fills in the options menu.
		mMenuManager.setMenu(HistoryActivity.this, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The tap is handled by MenuManager, but the method still returns false.
		mMenuManager.onMenuClick(HistoryActivity.this, item, false);
		return false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Passes the new orientation only to an open verse view.
		if (mVerseView != null)
			mVerseView.changeOrientation(newConfig.orientation);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// If citations are showing, back hides them and consumes the key, without changing the
			// panel.
			if (mVerseView != null && mVerseView.showingCitations()) {
				mVerseView.hideCitations();
				return true;
			}

			// On any panel except the list, back rebuilds the list panel.
			if (ScripturesConstants.sBackId != ScripturesConstants.kBackIdHistory) {
				setHistory();
				return false;
			} else {
				// On the list, back starts the Scriptures activity and finishes this one.
				Intent i = new Intent(this, Scriptures.class);
				startActivity(i);
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
