/*
 * Shows the saved bookmarks as a title-sorted list and, when one is picked, swaps that list for a
 * verse view of the bookmark's chapter on the same screen. onCreate builds the title bar and list,
 * then wires row clicks and a long-press menu for view, edit, delete and cancel. setBookmark
 * rebuilds the list and viewBookMark builds the verse view; each swaps visibility between two
 * LinearLayouts and sets the shared ScripturesConstants.sBackId. onKeyDown reads sBackId to decide
 * whether back returns to the list or leaves for the Scriptures activity. Click positions index
 * straight into mBookMarks, so it must stay in the same sorted order as the adapter.
 */
package com.solletor.scriptures;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.solletor.scriptures.adapter.BookmarkAdapter;
import com.solletor.scriptures.dao.BookMarkDAO;
import com.solletor.scriptures.dao.ChapterDAO;
import com.solletor.scriptures.dto.BookMark;
import com.solletor.scriptures.dto.Chapter;
import com.solletor.scriptures.util.DataBaseException;
import com.solletor.scriptures.util.MenuManager;
import com.solletor.scriptures.util.ScripturesInterfaceListener;
import com.solletor.scriptures.util.TitleComponent;
import com.solletor.scriptures.util.Util;
import com.solletor.scriptures.views.VerseAdapterView;

import java.util.ArrayList;
import java.util.Collections;

public class BookmarkActivity extends BaseActivity {

	/**
	 * Item ids for the long-press menu. Each item carries its own click listener, so these ids are
	 * not used to dispatch clicks. All items share order 0, so they appear in the order they are
	 * added.
	 */
	private static final int kEditItem = Menu.NONE + 2;
	private static final int kCancelItem = Menu.NONE + 4;
	private static final int kDeleteItem = Menu.NONE + 3;
	private static final int kViewItem = Menu.NONE + 1;

	/**
	 * with respect to the view that is shown 
	 * when there is a verse view, we have to allow for
	 * changing the orientation
	 */
	private VerseAdapterView mVerseView;

	/**
	 * this is the main body of the view.  if there is a verse view
	 * it is added to the verse layout which isn't displayed until 
	 * the verse is actually selected in this view.
	 */
	private LinearLayout mBookmarkLayout;
	/**
	 * this is where the VerseAdapterView is added.
	 */
	private LinearLayout mBookmarkVerseLayout;

	/**
	 * the list of bookmarks shown in the bookmark layout
	 */
	private ListView mBookmarkListView;
	
	/**
	 * builds the options menu and handles its clicks
	 */
	private MenuManager mMenuManager;
	/**
	 * the bookmarks that are not deleted.  as they change we keep this updated
	 */
	private ArrayList<BookMark> mBookMarks;
	/**
	 * the title, which is common to both views.
	 */
	private TitleComponent mTitlebar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.setupWindowProperties(this);
		
		// The shared persistence object is told the current mode only when it exists; onDestroy
		// commits it.
		if (ScripturesConstants.sPersistence!= null) ScripturesConstants.sPersistence.setActivity(ScripturesConstants.kBookmarkMode);
		/****************************************************************************
		 * 
		 * Constuct the view
		 * 
		 ***************************************************************************/
		this.setContentView(R.layout.bookmark);
		mMenuManager = new MenuManager();
		mBookmarkLayout = (LinearLayout) findViewById(R.id.bookmarkContent);
		mBookmarkVerseLayout = (LinearLayout) findViewById(R.id.bookmark_Verse_Content);
		mBookmarkLayout.setVisibility(View.VISIBLE);
		mBookmarkVerseLayout.setVisibility(View.GONE);
		mTitlebar = ((TitleComponent) findViewById(R.id.title));
		mTitlebar.setListener(new ScripturesInterfaceListener(){

			@Override
			public void onAdd(int position) {
			}

			@Override
			public void ChangeLayout(int direction) {
				if(mVerseView!=null){
					mVerseView.changeChapter(direction, mTitlebar);
				}
			}

			@Override
			public void onSave(int position) {
			}});
		// The list view is built in code rather than from the layout. setBookmark clears
		// mBookmarkLayout before re-adding this same instance, so it is never added twice.
		mBookmarkListView=new ListView(this);
		mBookmarkListView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		mBookmarkListView.setCacheColorHint(Color.WHITE);
		mBookmarkListView.setFastScrollEnabled(true);

		// get all of the bookmarks that are not deleted
		BookMarkDAO dao = new BookMarkDAO(this,"bookmark");
		// Rows whose action column is 3 are left out. The result is sorted by title so that list
		// positions match mBookMarks.
		mBookMarks = dao.fetchAllWithCriteria("action <> 3", null, null,
				null, null);
		dao.close();
		Collections.sort(mBookMarks, new BookmarkComparator());
		mTitlebar.setNewTitle("Bookmarks", 0);
		ScripturesConstants.sBackId = ScripturesConstants.kBackIdBookmarkActivity;
		mBookmarkListView.setAdapter(new BookmarkAdapter(this, mBookMarks));
		mBookmarkLayout.addView(mBookmarkListView);
		mBookmarkListView
		.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent,
					View view, int position, long id) {
				viewBookMark(position);
			}
		});
		mBookmarkListView
				.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
					public void onCreateContextMenu(ContextMenu menu,
							View view,
							ContextMenu.ContextMenuInfo menuInfo) {
						AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
						// Made final so each menu listener acts on the row that was long-pressed.
						final int position = info.position;
						menu.setHeaderTitle("Options");
						MenuItem item = menu.add(0, kViewItem, 0, "View");
						item
						.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							public boolean onMenuItemClick(
									MenuItem item) {
								viewBookMark(position);
								// Returning false leaves the menu's normal handling in place after
								// the listener runs.
								return false;
							}
						});
						item = menu.add(0, kEditItem, 0, "Edit");
						item
						.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							public boolean onMenuItemClick(
									MenuItem item) {
								// The chosen bookmark is passed to the edit screen as a
								// Serializable extra under the key "bookmark".
								Intent intent = new Intent(
										BookmarkActivity.this,
										EditBookmarkActivity.class);
								Bundle bundle = new Bundle();
								bundle
								.putSerializable(
										"bookmark",
										mBookMarks
										.get(position));
								intent.putExtras(bundle);
								startActivity(intent);
								return false;
							}
						});
						item = menu.add(0, kDeleteItem, 0, "Delete");
						item
						.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							public boolean onMenuItemClick(
									MenuItem item) {
								BookMarkDAO dao = new BookMarkDAO(
										BookmarkActivity.this,"bookmark");
								BookMark bookmark = mBookMarks
										.get(position);
								// marks the bookmark as deleted
								bookmark
								.setAction(ScripturesConstants.kActionDelete);
								// The row is updated by its temporary id when one is set, and by
								// its id otherwise.
								if(bookmark.getTempId()==null)dao.update(
										bookmark, bookmark.getId());
								else dao.update(
										bookmark, bookmark.getTempId());
								// After the update, the list is fetched, sorted and given a new
								// adapter again, so positions and mBookMarks stay aligned.
								mBookMarks = dao
								.fetchAllWithCriteria(
										"action <> 3",
										null, null, null, null);
								dao.close();
								Collections.sort(mBookMarks,new BookmarkComparator());
								mBookmarkListView
								.setAdapter(new BookmarkAdapter(
										BookmarkActivity.this,
										mBookMarks));
								return false;
							}
						});
						item = menu.add(0, kCancelItem, 0, "Cancel");
						item
						.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							public boolean onMenuItemClick(
									MenuItem item) {
								return false;
							}
						});
					}
				});
		// Leaves the list showing with freshly loaded bookmarks and the back state set for the
		// list.
		setBookmark();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Opens an analytics session that onStop closes.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Restores the back state of the view shown (16 the verse view, 15 the list) each time the
		// activity resumes.
		ScripturesConstants.sBackId = mBookmarkVerseLayout.getVisibility() == View.VISIBLE ? ScripturesConstants.kBackIdBookmarkVerse : ScripturesConstants.kBackIdBookmarkActivity;
	}
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pending persistence state is committed only as the activity is destroyed.
		if (ScripturesConstants.sPersistence!= null) ScripturesConstants.sPersistence.commit();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mVerseView != null) {
			// The orientation is forwarded only when a verse view has been built.
			mVerseView.changeOrientation(newConfig.orientation);
		}
	}

	/**
	 * shows the verse view for the bookmark at the given position
	 */
	private void viewBookMark(int position) {
		// Hides the list and shows the verse layout. removeAllViews drops any verse view from an
		// earlier bookmark before a new one is added.
		mBookmarkLayout.setVisibility(View.GONE);
		mBookmarkVerseLayout.setVisibility(View.VISIBLE);
		mBookmarkVerseLayout.removeAllViews();
		ScripturesConstants.sBackId = ScripturesConstants.kBackIdBookmarkVerse;
		BookMark thisBookMark = mBookMarks.get(position);
		// Only the part before the first ':' is used, as the fallback title and as the title given
		// to the verse view; for "Genesis 1:3" that is "Genesis 1".
		String[] bookmarkTitle = thisBookMark.getTitle().split(":");
		ChapterDAO chapterdao = new ChapterDAO(this);
		// Looks up the bookmark's chapter by id. When no row comes back, the title falls back to
		// the split bookmark title.
		ArrayList<Chapter> chapters = chapterdao.fetchAllWithCriteria(
				"id =" + thisBookMark.getChapterId(), null,
				null, "sort_order");
		chapterdao.close();
		if (chapters.size() > 0) {
			String title = chapters.get(0).getTitle();
			mTitlebar.setNewTitle(title == null ? "" : title,
					17);
		}else {
			String title = bookmarkTitle[0];
			mTitlebar.setNewTitle(title == null ? "" : title,
					17);
		}
		// A DataBaseException is logged and drops mVerseView, so the check below adds no verse
		// view of an earlier bookmark.
		try {
			// The verse is wrapped in a one-element array because setVerseStandout takes an array,
			// and the call marks that verse in the view.
			int[] verseNumbers = new int[1];
			verseNumbers[0] = thisBookMark.getVerseNumber();
			mVerseView = new VerseAdapterView(this, mBookMarks
					.get(position).getChapterId(), true,
					verseNumbers[0], bookmarkTitle[0], false, mTitlebar);
			mVerseView.setVerseStandout(verseNumbers);
		} catch (DataBaseException e) {
			mVerseView = null;
			e.printStackTrace();
		}
		if (mVerseView != null) {
			mBookmarkVerseLayout.addView(mVerseView);
		}
	}

	/**
	 * Returns the screen to the list: it resets the back state and title, swaps visibility,
	 * reloads and sorts the bookmarks, and re-adds the list view.
	 */
	protected void setBookmark() {
		mBookmarkLayout.removeAllViews();
		ScripturesConstants.sBackId = ScripturesConstants.kBackIdBookmarkActivity;
		mTitlebar.setNewTitle("Bookmarks", 0);
		mBookmarkLayout.setVisibility(View.VISIBLE);
		mBookmarkVerseLayout.setVisibility(View.GONE);

		// get all of the bookmarks that are not deleted
		BookMarkDAO dao = new BookMarkDAO(this,"bookmark");
		mBookMarks = dao.fetchAllWithCriteria("action <> 3", null, null,
				null, null);
		dao.close();
		Collections.sort(mBookMarks, new BookmarkComparator());
		mBookmarkListView.setAdapter(new BookmarkAdapter(this, mBookMarks));
		mBookmarkLayout.addView(mBookmarkListView);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// MenuManager fills the options menu, and returning true lets it be shown.
		mMenuManager.setMenu(this,menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Clicks are handed to MenuManager, and false is returned whatever it does.
		mMenuManager.onMenuClick(this, item, false);
		return false;
	}
	/* (non-Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key first closes open citations. Only when none are showing does sBackId decide
		// what back does.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			if(mVerseView!=null&&mVerseView.showingCitations()){
				mVerseView.hideCitations();
				return true;
			}
			else if(ScripturesConstants.sBackId==ScripturesConstants.kBackIdBookmarkActivity){
				// From the list, back opens the main Scriptures screen and finishes this one.
				Intent mainIntent=new Intent(this, Scriptures.class);
				startActivity(mainIntent);
				finish();
			}
			else if(ScripturesConstants.sBackId==ScripturesConstants.kBackIdBookmarkVerse||ScripturesConstants.sBackId==34||ScripturesConstants.sBackId==ScripturesConstants.kBackIdBookmarkVerse){
				// back from the verse view returns to the bookmark list
				setBookmark();
				// super is not called here, so the activity stays open and shows the list again.
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	public interface OnBookmarklayoutListener {

		public void onBack(int backupId);
	}

}
