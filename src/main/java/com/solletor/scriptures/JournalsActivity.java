/*
 * Runs the journal screen: it lists journal entries loaded through JournalDAO, sorted with the
 * most recently modified first, and switches between list, read, add and edit views inside one
 * content view. Each view switch toggles visibility on the same set of LinearLayouts and sets the
 * shared ScripturesConstants.sBackId, which onKeyDown reads to step back from editing to reading,
 * from reading or adding to the list, and from the list to the main Scriptures activity. Each save
 * or delete opens a fresh JournalDAO, refetches the rows with the same criteria, re-sorts them
 * with JournalComparator and sets a new JournalAdapter, so list positions index mJournalEntries.
 * The options menu is kept in mMenu and switched between its common and edit groups as entries
 * open and close.
 */
package com.solletor.scriptures;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.solletor.scriptures.adapter.JournalAdapter;
import com.solletor.scriptures.dao.JournalDAO;
import com.solletor.scriptures.dto.Journal;
import com.solletor.scriptures.util.ScripturesInterfaceListener;
import com.solletor.scriptures.util.TitleComponent;
import com.solletor.scriptures.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class JournalsActivity extends BaseActivity {

	/**
	 * Context menu item id for View; VIEW_ITEM, DELETE_ITEM and CANCEL_ITEM take consecutive ids
	 * counted from Menu.FIRST, so the three stay distinct.
	 */
	private static int VIEW_ITEM = Menu.FIRST;

	private static int DELETE_ITEM = Menu.FIRST + 1;

	private static int CANCEL_ITEM = Menu.FIRST + 2;

	/**
	 * Entries shown in the list, sorted by JournalComparator. Row positions from taps and the
	 * context menu are used as indexes into this list, so whenever it is replaced after a write, a
	 * new adapter is built on the new list in the same step.
	 */
	ArrayList<Journal> mJournalEntries;

	private TitleComponent mTitlebar;

	private LinearLayout mTagVerseLayout;

	private LinearLayout mTagLayout;

	/**
	 * Read-only view of an open entry, which shows mEditEntryView; it is made visible by EditTitle
	 * and after a successful edit save.
	 */
	private LinearLayout mEditTitleEntryLayout;

	/**
	 * The title and text input layouts for an existing entry; only the edit menu item shows them
	 * together with mEditCancelSaveLayout.
	 */
	private LinearLayout mEditTitleLayout;

	private LinearLayout mEditEntryLayout;

	private LinearLayout mNewTitleLayout;

	private LinearLayout mNewEntryLayout;

	/**
	 * Save and cancel buttons for editing an existing entry; mAddCancelSaveLayout holds the
	 * matching pair for a new entry.
	 */
	private LinearLayout mEditCancelSaveLayout;

	private LinearLayout mAddCancelSaveLayout;

	private TextView mEditTitleView;

	private TextView mEditEntryView;

	/**
	 * Inputs for an existing entry, filled by the edit menu item and read, trimmed, by the edit
	 * save button.
	 */
	public EditText mEditExistingTitle;

	public EditText mEditExistingEntry;

	/**
	 * Inputs for a new entry, cleared only after a successful save.
	 */
	public EditText mAddNewTitle;

	public EditText mAddNewEntry;

	private ListView mJournalListView;

	private ScrollView mScrollView;

	/**
	 * Menu-state flags that are set together on each view switch; in this class the visible menu
	 * group is chosen through mMenu and mEntryOpen instead.
	 */
	public boolean mActiveJournalsMenu = false;

	public boolean mActiveEditMenu = false;

	public boolean mNoMenu = false;

	/**
	 * Options menu stored by onCreateOptionsMenu; it is null until that method runs, so every use
	 * checks it first.
	 */
	private Menu mMenu;

	/**
	 * True while an entry is open for reading; onCreateOptionsMenu reads it to decide which menu
	 * group to show.
	 */
	public boolean mEntryOpen;

	/**
	 * Chooses the title bar form in setJournalEdit, which compares it only with 101 and 102.
	 */
	private int mKeyType;

	private Button mSaveEditJournalButton;

	private Button mCancelEditJournalButton;

	private Button mSaveNewJournalButton;

	private Button mCancelNewJournalButton;

	/**
	 * Trimmed text last read by a save button; the edit save also shows it in the title bar and
	 * the read view.
	 */
	public String mNewTitle;

	public String mNewEntry;

	/**
	 * Date last taken from Util.getCurrentDate, stamped on entries as their creation or
	 * modification date.
	 */
	String mCurrentDate;

	/**
	 * Index in mJournalEntries of the open entry. It is set by a row tap or the context View item,
	 * read by the edit menu item, the edit save and the back key, and moved after an edit save
	 * when re-sorting changes the entry's place.
	 */
	private int mJournalPosition;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Util.setupWindowProperties(this);

		// remember the current activity
		if (ScripturesConstants.sPersistence != null) {
			// Records journal mode as the current activity in shared persistence; onDestroy
			// commits it.
			ScripturesConstants.sPersistence.setActivity(ScripturesConstants.kJournalMode);
		}

		// The layout has to be set before the findViewById lookups below, or they would find no
		// views.
		setContentView(R.layout.journals);

		mTitlebar = (TitleComponent) findViewById(R.id.title);
		mTagLayout = (LinearLayout) findViewById(R.id.TagContent);
		mTagVerseLayout = (LinearLayout) findViewById(R.id.Tag_Verse_Content);
		mNewTitleLayout = (LinearLayout) findViewById(R.id.NEWTITLELINEAR);
		mNewEntryLayout = (LinearLayout) findViewById(R.id.NEWENTRYLINEAR);
		mEditTitleEntryLayout = (LinearLayout) findViewById(R.id.EDITTITLE_ENTRYLINEAR);
		mEditTitleLayout = (LinearLayout) findViewById(R.id.EDITTITLELINEAR);
		mEditEntryLayout = (LinearLayout) findViewById(R.id.EDITENTRYLINEAR);
		mEditCancelSaveLayout = (LinearLayout) findViewById(R.id.EDIT_CANCEL_SAVELINEAR);
		mAddCancelSaveLayout = (LinearLayout) findViewById(R.id.ADD_CANCEL_SAVE_LINEAR);
		mEditTitleView = (TextView) findViewById(R.id.editTitleImg);
		mEditEntryView = (TextView) findViewById(R.id.editEntryImg);
		mEditExistingTitle = (EditText) findViewById(R.id.edittitle_view_edittxt);
		mEditExistingEntry = (EditText) findViewById(R.id.editentry_view_edittxt);
		mAddNewTitle = (EditText) findViewById(R.id.addNEWTitletxt);
		mAddNewEntry = (EditText) findViewById(R.id.addNewEntrytxt);
		mCancelNewJournalButton = (Button) findViewById(R.id.cancelID1);
		mCancelEditJournalButton = (Button) findViewById(R.id.cancelID2);
		mSaveNewJournalButton = (Button) findViewById(R.id.saveID1);
		mSaveEditJournalButton = (Button) findViewById(R.id.saveID2);

		mScrollView = (ScrollView) findViewById(R.id.Scroll1);

		// Title bar for the list view; every path that restores the list repeats this call with
		// the same form value.
		mTitlebar.setNewTitle(getResources().getString(R.string.journal), 8);

		// The screen starts on the list: mTagLayout is the only layout shown, and it receives the
		// ListView built below.
		mTagLayout.setVisibility(View.VISIBLE);
		mTagVerseLayout.setVisibility(View.GONE);
		mNewTitleLayout.setVisibility(View.GONE);
		mNewEntryLayout.setVisibility(View.GONE);
		mEditTitleEntryLayout.setVisibility(View.GONE);
		mEditTitleLayout.setVisibility(View.GONE);
		mEditEntryLayout.setVisibility(View.GONE);
		mEditCancelSaveLayout.setVisibility(View.GONE);
		mAddCancelSaveLayout.setVisibility(View.GONE);

		// The list is built in code and added to mTagLayout once the entries are loaded. A cache
		// color hint of 0 lets its rows draw over the layout background while scrolling.
		mJournalListView = new ListView(this);
		mJournalListView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		mJournalListView.setCacheColorHint(0);
		mJournalListView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		mJournalListView.setCacheColorHint(0);

		// Back state for the list; in this state onKeyDown leaves for the main Scriptures
		// activity.
		ScripturesConstants.sBackId = ScripturesConstants.kBackIdJournal;

		mTitlebar.setListener(new ScripturesInterfaceListener() {
			public void onSave(int what) {
			}

			// Only an add action with code 1 opens the new-entry form; any other code does
			// nothing.
			public void onAdd(int what) {
				switch (what) {
				case 1:
					AddTitle();
					break;
				}
			}

			public void ChangeLayout(int what) {
			}
		});

		mSaveEditJournalButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				if (mMenu != null) {
					mMenu.setGroupVisible(R.id.commonMenu1, true);
					mMenu.setGroupVisible(R.id.editMenu1, false);
				}
				// Both fields are trimmed, so text that is only spaces counts as empty. The save
				// is then refused with a toast and the edit form stays open.
				mNewTitle = mEditExistingTitle.getText().toString().trim();
				mNewEntry = mEditExistingEntry.getText().toString().trim();

				if (mNewTitle.equals("") || mNewEntry.equals("")) {
					Toast.makeText(JournalsActivity.this,
							"Journal Text Must Not Be Empty", Toast.LENGTH_SHORT)
							.show();
				} else {

					// The entry to change is taken by mJournalPosition, which must still index the
					// list as it was when the entry was opened.
					Journal journalEntry = mJournalEntries
							.get(mJournalPosition);
					// Marks the row as modified and stamps the current date; the newer date moves
					// the row toward the top when the list is re-sorted.
					journalEntry.setAction(ScripturesConstants.kActionModified);

					mCurrentDate = Util.getCurrentDate();
					journalEntry.setModificationDate(mCurrentDate);
					if (mNewTitle != null) {
						journalEntry.setTitle(mNewTitle);
					}
					journalEntry.setEntryText(mNewEntry);

					JournalDAO dao = new JournalDAO(JournalsActivity.this);
					// Entries created on this screen carry a temp id, so the update is keyed by
					// the temp id when there is one and by the database id otherwise; delete uses
					// the same rule.
					if (journalEntry.getTempId() != null) {
						dao.update(journalEntry, journalEntry.getTempId());
					} else {
						dao.update(journalEntry, journalEntry.getId());
					}
					// Refetch and re-sort because the saved entry now has the newest modification
					// date and moves up the list; mJournalPosition follows it, as the entry stays
					// shown. The adapter is rebuilt because mJournalEntries is replaced with a new
					// list rather than changed in place.
					mJournalEntries = dao.fetchAllWithCriteria("action <> 3",
							null, null, null, null);
					dao.close();

					// update the ArrayList on this view
					Collections.sort(mJournalEntries, new JournalComparator());
					// Finds the saved entry in the new list by the same key the update used. For
					// example, an entry at index 3 that sorts to index 0 leaves mJournalPosition
					// at 0; if nothing matches, the old index is kept.
					for (int i = 0; i < mJournalEntries.size(); i++) {
						Journal entry = mJournalEntries.get(i);
						if (journalEntry.getTempId() != null ? journalEntry.getTempId().equals(entry.getTempId())
								: journalEntry.getId() == entry.getId()) {
							mJournalPosition = i;
						}
					}
					mJournalListView.setAdapter(new JournalAdapter(
							JournalsActivity.this, mJournalEntries));

					// After saving, the read view of the same entry is shown with the new text
					// instead of the list, and the back state is set so that back returns to the
					// list.
					mActiveJournalsMenu = false;
					mActiveEditMenu = true;
					mTagLayout.setVisibility(View.GONE);
					mTagVerseLayout.setVisibility(View.GONE);
					mNewTitleLayout.setVisibility(View.GONE);
					mNewEntryLayout.setVisibility(View.GONE);
					mEditTitleEntryLayout.setVisibility(View.VISIBLE);
					mEditCancelSaveLayout.setVisibility(View.GONE);
					mAddCancelSaveLayout.setVisibility(View.GONE);
					mEditTitleLayout.setVisibility(View.GONE);
					mEditEntryLayout.setVisibility(View.GONE);
					mTitlebar.setNewTitle(mNewTitle, 0);
					mEditTitleView.setText(mNewTitle);
					mEditEntryView.setText(mNewEntry);
					mScrollView.setVisibility(View.VISIBLE);

					ScripturesConstants.sBackId = ScripturesConstants.kBackIdEditTitleEntryJournal;
				}
			}
		});

		mSaveNewJournalButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				if (mMenu != null) {
					mMenu.setGroupVisible(R.id.commonMenu1, true);
					mMenu.setGroupVisible(R.id.editMenu1, false);
				}
				mNewTitle = mAddNewTitle.getText().toString().trim();
				mNewEntry = mAddNewEntry.getText().toString().trim();

				// Only the entry text is required; an empty title is replaced below with
				// Util.getDateFormat().
				if (mNewEntry.equals("")) {
					Toast.makeText(JournalsActivity.this,
							"Journal Text Must Not Be Empty", Toast.LENGTH_SHORT)
							.show();
				} else {
					mTitlebar.setNewTitle(getResources().getString(
							R.string.journal), 8);

					// A new entry gets now as both its creation and modification date, plus a temp
					// id from Util.getTempId() that later updates and deletes are keyed by.
					Journal journalEntry = new Journal();
					journalEntry.setAction(ScripturesConstants.kActionNew);

					mCurrentDate = Util.getCurrentDate();
					journalEntry.setCreationDate(mCurrentDate);
					journalEntry.setModificationDate(mCurrentDate);
					if (mNewTitle.length() > 0) {
						journalEntry.setTitle(mNewTitle);
					} else {
						journalEntry.setTitle(Util.getDateFormat());
					}
					journalEntry.setEntryText(mNewEntry);
					journalEntry.setTempId(Util.getTempId());

					JournalDAO dao = new JournalDAO(JournalsActivity.this);
					dao.insert(journalEntry);
					// Refetched with the same criteria as the initial load, so the new row takes
					// its sorted place instead of being appended.
					mJournalEntries = dao.fetchAllWithCriteria("action <> 3",
							null, null, null, null);
					dao.close();

					// update the ArrayList on this view
					Collections.sort(mJournalEntries, new JournalComparator());
					mJournalListView.setAdapter(new JournalAdapter(
							JournalsActivity.this, mJournalEntries));

					// Clears the form so the next add starts empty, then returns to the list,
					// where the new entry's fresh modification date sorts it ahead of older
					// entries.
					mAddNewTitle.setText(null);
					mAddNewEntry.setText(null);
					mActiveJournalsMenu = false;
					mActiveEditMenu = true;
					mTagLayout.setVisibility(View.VISIBLE);
					mTagVerseLayout.setVisibility(View.GONE);
					mNewTitleLayout.setVisibility(View.GONE);
					mNewEntryLayout.setVisibility(View.GONE);
					mEditTitleEntryLayout.setVisibility(View.GONE);
					mEditTitleLayout.setVisibility(View.GONE);
					mEditEntryLayout.setVisibility(View.GONE);
					mEditCancelSaveLayout.setVisibility(View.GONE);
					mAddCancelSaveLayout.setVisibility(View.GONE);
					mScrollView.setVisibility(View.GONE);

					ScripturesConstants.sBackId = ScripturesConstants.kBackIdJournal;
				}
			}
		});

		// Returns to the list and leaves the typed text in the new-entry inputs, since they are
		// not cleared here.
		mCancelNewJournalButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				mTitlebar.setNewTitle(getResources()
						.getString(R.string.journal), 8);
				mActiveJournalsMenu = false;
				mActiveEditMenu = true;
				mTagLayout.setVisibility(View.VISIBLE);
				mTagVerseLayout.setVisibility(View.GONE);
				mNewTitleLayout.setVisibility(View.GONE);
				mNewEntryLayout.setVisibility(View.GONE);
				mEditTitleEntryLayout.setVisibility(View.GONE);
				mEditTitleLayout.setVisibility(View.GONE);
				mEditEntryLayout.setVisibility(View.GONE);
				mEditCancelSaveLayout.setVisibility(View.GONE);
				mAddCancelSaveLayout.setVisibility(View.GONE);
				mScrollView.setVisibility(View.GONE);

				ScripturesConstants.sBackId = ScripturesConstants.kBackIdJournal;
			}
		});

		// Returns to the list rather than the read view, and nothing typed in the edit inputs is
		// written.
		mCancelEditJournalButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				if (mMenu != null) {
					mMenu.setGroupVisible(R.id.commonMenu1, true);
					mMenu.setGroupVisible(R.id.editMenu1, false);
				}
				mEntryOpen = false;
				mTitlebar.setNewTitle(getResources()
						.getString(R.string.journal), 8);
				mActiveJournalsMenu = false;
				mActiveEditMenu = true;
				mTagLayout.setVisibility(View.VISIBLE);
				mTagVerseLayout.setVisibility(View.GONE);
				mNewTitleLayout.setVisibility(View.GONE);
				mNewEntryLayout.setVisibility(View.GONE);
				mEditTitleEntryLayout.setVisibility(View.GONE);
				mEditTitleLayout.setVisibility(View.GONE);
				mEditEntryLayout.setVisibility(View.GONE);
				mEditCancelSaveLayout.setVisibility(View.GONE);
				mAddCancelSaveLayout.setVisibility(View.GONE);
				mScrollView.setVisibility(View.GONE);

				ScripturesConstants.sBackId = ScripturesConstants.kBackIdJournal;
			}
		});

		// Initial load; the DAO is closed right after the fetch, as it is at each use in this
		// class.
		JournalDAO dao = new JournalDAO(JournalsActivity.this);
		mJournalEntries = dao.fetchAllWithCriteria("action <> 3", null, null,
				null, null);
		dao.close();

		// update the ArrayList on this view
		Collections.sort(mJournalEntries, new JournalComparator());

		// The list starts with the journals menu state; the menu groups themselves are set once
		// onCreateOptionsMenu runs.
		mActiveJournalsMenu = true;
		mActiveEditMenu = false;
		mNoMenu = false;

		mScrollView.setVisibility(View.GONE);
		mJournalListView.setAdapter(new JournalAdapter(JournalsActivity.this,
				mJournalEntries));
		mTagLayout.addView(mJournalListView);

		// Tapping a row opens that entry read-only at its index.
		mJournalListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> a, View v, int position,
					long id) {
				mJournalPosition = position;
				viewJournal(mJournalPosition);
			}
		});

		mJournalListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {

				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
				// The position is captured for this menu, so each item's listener acts on the row
				// that was long-pressed, whatever mJournalPosition holds later.
				final int position = info.position;
				menu.setHeaderTitle(getResources().getString(R.string.options));
				MenuItem view = menu.add(Menu.NONE, VIEW_ITEM, Menu.NONE,
						getResources().getString(R.string.view));
				view
						.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							public boolean onMenuItemClick(MenuItem item) {
								mJournalPosition = position;
								viewJournal(mJournalPosition);
								return false;
							}
						});
				MenuItem delete = menu.add(Menu.NONE, DELETE_ITEM, Menu.NONE,
						getResources().getString(R.string.delete));
				delete
						.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							public boolean onMenuItemClick(MenuItem item) {

								JournalDAO dao = new JournalDAO(
										JournalsActivity.this);

								Journal journalEntry = mJournalEntries
										.get(position);
								// Delete sets the row's action instead of removing it, updates it
								// with the same temp-id-or-id key as an edit save, then refetches,
								// re-sorts and rebuilds the adapter.
								journalEntry.setAction(ScripturesConstants.kActionDelete);

								if (journalEntry.getTempId() == null) {
									dao.update(journalEntry, journalEntry
											.getId());
								} else {
									dao.update(journalEntry, journalEntry
											.getTempId());
								}

								mJournalEntries = dao.fetchAllWithCriteria(
										"action <> 3",
										null, null, null, null);
								dao.close();

								// update the ArrayList on this view
								Collections.sort(mJournalEntries,
										new JournalComparator());
								mJournalListView.setAdapter(new JournalAdapter(
										JournalsActivity.this, mJournalEntries));
								// Returning false from each item listener lets the click go on to
								// the activity's own context item handling.
								return false;
							}
						});
				MenuItem cancel = menu.add(Menu.NONE, CANCEL_ITEM, Menu.NONE,
						getResources().getString(R.string.cancel));
				cancel
						.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							public boolean onMenuItemClick(MenuItem item) {
								return false;
							}
						});
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// An analytics session is opened here and closed in onStop, so it spans the time the
		// screen is visible.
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
		// preserve the persistence data before exiting the activity
		if (ScripturesConstants.sPersistence != null) {
			// Commits the persistence data whose activity mode was set in onCreate.
			ScripturesConstants.sPersistence.commit();
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Reading an entry goes through EditTitle, which shows it read-only.
	 */
	protected void viewJournal(final int position) {

		EditTitle(position);

	}

	/**
	 * Shows the entry at position read-only: its title goes to the title bar, and its text to
	 * mEditEntryView, while mEditTitleView is filled but hidden. Setting mEntryOpen and the back
	 * state makes the menu show the edit group and lets back return to the list; position must be
	 * a valid index into mJournalEntries.
	 */
	protected void EditTitle(final int position) {

		if (mMenu != null) {
			mMenu.setGroupVisible(R.id.commonMenu1, false);
			mMenu.setGroupVisible(R.id.editMenu1, true);
		}
		mEntryOpen = true;
		mTagLayout.setVisibility(View.GONE);
		mTagVerseLayout.setVisibility(View.GONE);
		mNewTitleLayout.setVisibility(View.GONE);
		mNewEntryLayout.setVisibility(View.GONE);
		mAddCancelSaveLayout.setVisibility(View.GONE);
		mEditTitleEntryLayout.setVisibility(View.VISIBLE);
		mEditTitleLayout.setVisibility(View.GONE);
		mEditEntryLayout.setVisibility(View.GONE);
		mEditCancelSaveLayout.setVisibility(View.GONE);
		mScrollView.setVisibility(View.VISIBLE);
		mTitlebar.setNewTitle(mJournalEntries.get(position).getTitle(), 0);
		mEditTitleView.setText(mJournalEntries.get(position).getTitle());
		mEditTitleView.setVisibility(View.GONE);
		mEditEntryView.setText(mJournalEntries.get(position).getEntryText());
		ScripturesConstants.sBackId = ScripturesConstants.kBackIdEditTitleEntryJournal;
	}

	/**
	 * Opens the new-entry form inside the scroll view and sets the back state that onKeyDown turns
	 * into a return to the list.
	 */
	protected void AddTitle() {

		ScripturesConstants.sBackId = ScripturesConstants.kBackIdAddTitleEntryJournal;
		mTitlebar.setNewTitle(getResources()
				.getString(R.string.newJournalEntry), 7);
		mTagLayout.setVisibility(View.GONE);
		mTagVerseLayout.setVisibility(View.GONE);
		mScrollView.setVisibility(View.VISIBLE);
		mNewTitleLayout.setVisibility(View.VISIBLE);
		mNewEntryLayout.setVisibility(View.VISIBLE);
		mAddCancelSaveLayout.setVisibility(View.VISIBLE);
		mEditTitleEntryLayout.setVisibility(View.GONE);
		mEditTitleLayout.setVisibility(View.GONE);
		mEditEntryLayout.setVisibility(View.GONE);
		mEditCancelSaveLayout.setVisibility(View.GONE);
	}

	/**
	 * Shows only the title input layout inside the scroll view, with title bar form 9 and an empty
	 * title.
	 */
	protected void setEdit() {

		mScrollView.setVisibility(View.VISIBLE);
		mTitlebar.setNewTitle("", 9);
		mTagLayout.setVisibility(View.GONE);
		mNewTitleLayout.setVisibility(View.GONE);
		mNewEntryLayout.setVisibility(View.GONE);
		mEditTitleEntryLayout.setVisibility(View.GONE);
		mEditTitleLayout.setVisibility(View.VISIBLE);
		mEditEntryLayout.setVisibility(View.GONE);
		mEditCancelSaveLayout.setVisibility(View.GONE);
		mAddCancelSaveLayout.setVisibility(View.GONE);
	}

	/**
	 * mKeyType 101 uses the new-entry title and hides the read view; 102 uses form 9 and shows the
	 * read view. Any other value leaves the title bar and the read view as they are, while the
	 * other layouts are hidden in every case.
	 */
	protected void setJournalEdit() {

		if (mKeyType == 101) {
			mTitlebar.setNewTitle(getResources().getString(
					R.string.newJournalEntry), 7);
			mEditTitleEntryLayout.setVisibility(View.GONE);
		}
		if (mKeyType == 102) {
			mTitlebar.setNewTitle("", 9);
			mEditTitleEntryLayout.setVisibility(View.VISIBLE);
		}
		mTagLayout.setVisibility(View.GONE);
		mNewTitleLayout.setVisibility(View.GONE);
		mNewEntryLayout.setVisibility(View.GONE);
		mEditTitleLayout.setVisibility(View.GONE);
		mEditEntryLayout.setVisibility(View.GONE);
		mEditCancelSaveLayout.setVisibility(View.GONE);
		mAddCancelSaveLayout.setVisibility(View.GONE);

		mScrollView.setVisibility(View.VISIBLE);

	}

	/**
	 * Restores the list screen and its menu, and sets sBackId 19, the state the back key expects
	 * for the list.
	 */
	protected void setJournal() {

		if (mMenu != null) {
			mMenu.setGroupVisible(R.id.commonMenu1, true);
			mMenu.setGroupVisible(R.id.editMenu1, false);
		}
		mEntryOpen = false;
		ScripturesConstants.sBackId = ScripturesConstants.kBackIdJournal;
		mActiveJournalsMenu = true;
		mActiveEditMenu = false;
		mTitlebar.setNewTitle(getResources().getString(R.string.journal), 8);
		mTagLayout.setVisibility(View.VISIBLE);
		mNewTitleLayout.setVisibility(View.GONE);
		mNewEntryLayout.setVisibility(View.GONE);
		mEditTitleEntryLayout.setVisibility(View.GONE);
		mEditTitleLayout.setVisibility(View.GONE);
		mEditEntryLayout.setVisibility(View.GONE);
		mEditCancelSaveLayout.setVisibility(View.GONE);
		mAddCancelSaveLayout.setVisibility(View.GONE);
		mScrollView.setVisibility(View.GONE);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {

		// Kept so that later view switches can change group visibility without rebuilding the
		// menu.
		mMenu = menu;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.editmenu, mMenu);

		// mEntryOpen picks the group shown when the menu is built: commonMenu1 for the list,
		// editMenu1 while an entry is open. Later switches go through mMenu directly.
		if (!mEntryOpen) {
			mMenu.setGroupVisible(R.id.commonMenu1, true);
			mMenu.setGroupVisible(R.id.editMenu1, false);
		} else {
			mMenu.setGroupVisible(R.id.commonMenu1, false);
			mMenu.setGroupVisible(R.id.editMenu1, true);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		boolean handled = false;

		// Handle menu item
		switch (item.getItemId()) {

		case R.id.content:
			Intent contentIntent = new Intent(this, ContentActivity.class);
			startActivity(contentIntent);
			finish();
			handled = true;
			break;
		// Cancel from the menu restores the list and the common menu group without writing
		// anything, the same as the cancel buttons.
		case R.id.cancel:
			if (mMenu != null) {
				mMenu.setGroupVisible(R.id.commonMenu1, true);
				mMenu.setGroupVisible(R.id.editMenu1, false);
			}
			mTitlebar.setNewTitle(getResources().getString(R.string.journal), 8);
			mActiveJournalsMenu = false;
			mActiveEditMenu = true;
			mTagLayout.setVisibility(View.VISIBLE);
			mTagVerseLayout.setVisibility(View.GONE);
			mNewTitleLayout.setVisibility(View.GONE);
			mNewEntryLayout.setVisibility(View.GONE);
			mEditTitleEntryLayout.setVisibility(View.GONE);
			mEditTitleLayout.setVisibility(View.GONE);
			mEditEntryLayout.setVisibility(View.GONE);
			mEditCancelSaveLayout.setVisibility(View.GONE);
			mAddCancelSaveLayout.setVisibility(View.GONE);
			mScrollView.setVisibility(View.GONE);

			ScripturesConstants.sBackId = ScripturesConstants.kBackIdJournal;

			handled = true;
			break;
		case R.id.lib:
			Intent libIntent = new Intent(this, Scriptures.class);
			startActivity(libIntent);
			finish();
			handled = true;
			break;
		case R.id.book:
			Intent bookIntent = new Intent(this, BookmarkActivity.class);
			startActivity(bookIntent);
			finish();
			handled = true;
			break;
		case R.id.search:
			Intent searchIntent = new Intent(this, SearchActivity.class);
			startActivity(searchIntent);
			finish();
			handled = true;
			break;
		case R.id.tags:
			Intent tagIntent = new Intent(this, TagActivity.class);
			startActivity(tagIntent);
			finish();
			handled = true;
			break;
		case R.id.settings:
			Intent settingIntent = new Intent(this, SettingsActivity.class);
			startActivity(settingIntent);
			finish();
			handled = true;
			break;
		case R.id.notes:
			Intent noteIntent = new Intent(this, NotesActivity.class);
			startActivity(noteIntent);
			finish();
			handled = true;
			break;
		case R.id.history:
			Intent historyIntent = new Intent(this, HistoryActivity.class);
			startActivity(historyIntent);
			finish();
			handled = true;
			break;
		case R.id.highlight:
			Intent highlightIntent = new Intent(this, HighlightsActivity.class);
			startActivity(highlightIntent);
			finish();
			handled = true;
			break;
		// Starts another journal screen without finishing this one, while every other destination
		// above finishes this activity.
		case R.id.journals:
			Intent journalIntent = new Intent(this, JournalsActivity.class);
			startActivity(journalIntent);
			handled = true;
			break;
		// Opens the current entry for editing with its save and cancel buttons; the back state
		// makes back return to the read view through EditTitle.
		case R.id.edit:
			ScripturesConstants.sBackId = ScripturesConstants.kBackIdEditTitle;
			mActiveJournalsMenu = false;
			mActiveEditMenu = false;
			mNoMenu = true;
			mTagLayout.setVisibility(View.GONE);
			mTagVerseLayout.setVisibility(View.GONE);
			mNewTitleLayout.setVisibility(View.GONE);
			mNewEntryLayout.setVisibility(View.GONE);
			mEditTitleEntryLayout.setVisibility(View.GONE);
			mEditTitleLayout.setVisibility(View.VISIBLE);
			mEditEntryLayout.setVisibility(View.VISIBLE);
			mEditCancelSaveLayout.setVisibility(View.VISIBLE);
			mAddCancelSaveLayout.setVisibility(View.GONE);
			// An empty title is pre-filled with Util.getDateFormat(), because the edit save
			// refuses an empty title.
			if (mJournalEntries.get(mJournalPosition).getTitle().equals("")) {
				mEditExistingTitle.setText(Util.getDateFormat());
			} else {
				mEditExistingTitle.setText(mJournalEntries.get(mJournalPosition)
						.getTitle());
			}
			mEditExistingEntry.setText(mJournalEntries.get(mJournalPosition)
					.getEntryText());

			handled = true;
			break;

		default:
			// Any other item counts as handled unless it opens a submenu, so the framework still
			// opens submenus.
			handled = !item.hasSubMenu();
		}
		return handled;
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {

		// the back key steps back through the journal views before leaving
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// In the list state it starts Scriptures, finishes, and still falls through to super.
			// The add and read states return to the list, and the edit state returns to the read
			// view, each returning false without calling super.
			if (ScripturesConstants.sBackId == ScripturesConstants.kBackIdJournal) {
				Intent mainIntent = new Intent(this, Scriptures.class);
				startActivity(mainIntent);
				finish();
			} else if (ScripturesConstants.sBackId == ScripturesConstants.kBackIdAddTitleEntryJournal) {
				setJournal();
				return false;

			} else if (ScripturesConstants.sBackId == ScripturesConstants.kBackIdEditTitleEntryJournal) {
				setJournal();
				return false;

			} else if (ScripturesConstants.sBackId == ScripturesConstants.kBackIdEditTitle) {
				EditTitle(mJournalPosition);
				return false;

			}
		}
		// Other keys, and back in any other state, get the default handling.
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Orders journals by parsed modification date with the newest first; a null journal, a date
	 * that parses to null, or an exception makes the pair compare as equal.
	 */
	class JournalComparator implements Comparator<Journal> {

		public int compare(Journal firstJournal, Journal secondJournal) {

			int result = 0;

			if (firstJournal == null || secondJournal == null) {
				// one of the journals is null so we cannot compare them
				return 0;
			}

			try {
				java.util.Date firstDate = Util.convertStringToDate(firstJournal
						.getModificationDate());
				java.util.Date secondDate = Util
						.convertStringToDate(secondJournal
								.getModificationDate());

				if (firstDate == null || secondDate == null) {
					return 0;
				}

				// The order is reversed: when firstDate is earlier,
				// secondDate.compareTo(firstDate) is positive, so firstJournal sorts after the
				// later one.
				return secondDate.compareTo(firstDate);
			} catch (Exception e) {
				// error comparing the journals, just return 0
				Log.e("JournalsActivity comparator",
						"threw an exception trying to compare journals");
				// Logs both titles to identify the pair whose dates could not be compared.
				if (firstJournal != null) {
					Log.e("JournalsActivity comparator",
							"firstJournal title: " + firstJournal.getTitle());
				}
				if (secondJournal != null) {
					Log
							.e("JournalsActivity comparator",
									"secondJournal title: "
											+ secondJournal.getTitle());
				}
				e.printStackTrace();
			}

			// Reached only after an exception, and then returns 0, so that pair keeps its relative
			// order in the stable sort.
			return result;
		}
	}

}
