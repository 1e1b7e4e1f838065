/*
 * Shows the user's own content inside one activity by swapping views in a single layout: a
 * title-sorted list of volumes, the chapters of one volume, one chapter's HTML in a WebView, and a
 * verse opened from a scripture link in a separate verse layout. The field mViewDepth (0 to 3) and
 * the shared static ScripturesConstants.sBackId together record which view is showing, and every
 * navigation step sets both. The back key maps sBackId to a depth, and onBack then rebuilds the
 * view one level up. Records are read through DAO objects, each closed after its fetch. Each
 * resume checks for an account and may open a dialog that leaves for another screen.
 */
package com.solletor.scriptures;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.solletor.scriptures.adapter.MyContentAdapter;
import com.solletor.scriptures.adapter.MyContentRefAdapter;
import com.solletor.scriptures.dao.AccountDAO;
import com.solletor.scriptures.dao.ChapterDAO;
import com.solletor.scriptures.dao.MyContentDAO;
import com.solletor.scriptures.dao.MyContentVolumeDAO;
import com.solletor.scriptures.dto.Account;
import com.solletor.scriptures.dto.Chapter;
import com.solletor.scriptures.dto.MyContent;
import com.solletor.scriptures.dto.MyContentVolume;
import com.solletor.scriptures.util.MenuManager;
import com.solletor.scriptures.util.ScripturesInterfaceListener;
import com.solletor.scriptures.util.TitleComponent;
import com.solletor.scriptures.util.Util;
import com.solletor.scriptures.views.VerseAdapterView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ContentActivity extends BaseActivity {

	private TitleComponent mTitlebar;

	/**
	 * Dialog id passed to showDialog in onResume and matched in onCreateDialog; the three ids
	 * below tag the long-press menu items.
	 */
	private static final int kNewAccountDialog = 0;
	private static final int kViewItem = 1;
	private static final int kDeleteItem = 3;
	private static final int kCancelItem = 4;

	private LinearLayout mContentLayout;
	private ListView mContentList;
	private ListView mChapterList;
	/**
	 * Volumes left after the action filter, sorted by title in onCreate; positions in mContentList
	 * index straight into this list.
	 */
	private ArrayList<MyContentVolume> mContentVolumes;
	/**
	 * Chapters of the volume opened last; displayChapter and onBack index it with
	 * mSelectedChapterIndex.
	 */
	private ArrayList<MyContent> mContentChapters;
	private WebView mWebView;

	/**
	 * onBack redisplays this chapter when leaving depth 3 and reuses this volume's title when
	 * leaving depth 2.
	 */
	private int mSelectedChapterIndex; // Used for back
	private int mSelectedVolumeIndex; // used for back

	private MenuManager menuManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Setup the window properties such as orientation, brightness etc
		Util.setupWindowProperties(this);

		// sPersistence is static and may be null, so every use is guarded; here it records My
		// Content as the current mode.
		if (ScripturesConstants.sPersistence != null)
			ScripturesConstants.sPersistence.setActivity(ScripturesConstants.kMyContentMode);

		// Setup the GUI from the content layout
		setContentView(R.layout.content);
		try {
			// Instantiate the menu manager which will do all the work for us
			menuManager = new MenuManager();
		} catch (Exception e) {
			// If MenuManager cannot be built, the exception is printed and setup continues with
			// menuManager still null.
			e.printStackTrace();
		}

		// Setup our titlebar UI
		mTitlebar = (TitleComponent) findViewById(R.id.title);

		// Back navigation starts at the content volume list
		ScripturesConstants.sBackId = ScripturesConstants.kBackIdContentToLibrary;

		// Setup our titlebar listener so it won't be null
		mTitlebar.setListener(new ScripturesInterfaceListener() {
			public void onAdd(int id) {

			}

			public void onSave(int paramInt) {
			}

			public void ChangeLayout(int layoutid) {

			}

		});
		try {
			// These views are created in code, not taken from the layout, so they can be added to
			// and removed from mContentLayout as the user moves between levels.
			mContentList = new ListView(this);
			mChapterList = new ListView(this);
			mWebView = new WebView(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		mChapterList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View v,
							int position, long id) {

						// Depth 2 means a chapter page is showing; displayChapter sets the
						// matching back id.
						mViewDepth = 2;
						mSelectedChapterIndex = position;
						displayChapter(position);
					}
				});
		mContentLayout = (LinearLayout) findViewById(R.id.myContentLayout);
		mContentLayout.setVisibility(View.VISIBLE);

		// Setup the list of content volumes.
		mContentList.setCacheColorHint(0xffffffff); // 0xffffffff = white.
		mContentList.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

		mVerseContentLayout = (LinearLayout) findViewById(R.id.versecontentlayout);
		// The verse layout stays hidden until a scripture link is followed in a chapter page.
		mVerseContentLayout.setVisibility(View.GONE);
		// Do the same for the list of chapters.
		mChapterList.setCacheColorHint(0xffffffff); // 0xffffffff = white.
		mChapterList.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

		MyContentVolumeDAO dao = new MyContentVolumeDAO(this);
		// The filter leaves out rows whose action is 3; the Delete handler refetches with the same
		// filter so the list matches after a delete.
		this.mContentVolumes = dao.fetchAllWithCriteria("action <>3", null, null, null);
		dao.close();

		// Sorting happens only here, so positions stay stable until the list is replaced.
		Collections.sort(this.mContentVolumes, new ContentComparator());

		mContentList.setAdapter(new MyContentAdapter(ContentActivity.this,
				mContentVolumes));

		mContentList.setFastScrollEnabled(true);
		mContentList
				.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
					@Override
					public void onCreateContextMenu(ContextMenu menu, View v,
							ContextMenu.ContextMenuInfo menuInfo) {

						AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
						// pos is the long-pressed row's index in mContentVolumes, captured as
						// final so the item listeners below can use it.
						final int pos = info.position;

						menu.setHeaderTitle("Options");
						menu.add(Menu.NONE, kViewItem, Menu.NONE, "View")
								.setOnMenuItemClickListener(
										new MenuItem.OnMenuItemClickListener() {
											public boolean onMenuItemClick(
													MenuItem item) {
												// View runs the same steps as a plain tap on a
												// volume: depth 1, back id, then the chapter list
												// replaces the volume list.
												mViewDepth = 1;
												ScripturesConstants.sBackId = ScripturesConstants.kBackIdContent;
												mSelectedVolumeIndex = pos;

												mContentLayout.removeAllViews();
												MyContentDAO refDao = new MyContentDAO(
														ContentActivity.this);
												mContentChapters = refDao
														.fetchAllWithCriteria("volume_number"
																+ "="
																+ mContentVolumes
																		.get(pos)
																		.getId(),
																null,
																null,
																null);
												mChapterList.setFastScrollEnabled(true);
												mChapterList
														.setAdapter(new MyContentRefAdapter(
																ContentActivity.this,
																mContentChapters));
												mContentLayout
														.addView(mChapterList);
												String title = mContentVolumes
														.get(pos).getTitle();
												// A null title is shown as an empty string; the
												// second argument is 1 at every level below the
												// volume list.
												ContentActivity.this.mTitlebar
														.setNewTitle(
																title == null ? ""
																		: title,
																1);
												refDao.close();

												// Returning false leaves the click unconsumed, so
												// the system can still pass it on to other handlers.
												return false;
											}
										});

						menu.add(Menu.NONE, kDeleteItem, Menu.NONE, "Delete")
								.setOnMenuItemClickListener(
										new MenuItem.OnMenuItemClickListener() {
											public boolean onMenuItemClick(
													MenuItem item) {

												// Delete updates the volume's action rather than
												// removing the row, removes its chapter content,
												// then rebuilds the adapter from a fresh fetch; dao
												// stays open until that fetch is done.
												MyContentVolumeDAO dao = new MyContentVolumeDAO(
														ContentActivity.this);
												MyContentVolume volume = mContentVolumes
														.get(pos);
												volume.setAction(ScripturesConstants.kActionDelete);
												dao.update(volume, volume.getId());

												MyContentDAO contentDao = new MyContentDAO(
														ContentActivity.this);
												contentDao.deleteContent(volume
														.getId());
												contentDao.close();

												mContentVolumes = dao
														.fetchAllWithCriteria("action <> 3",
																null, null,
																null, null);
												dao.close();

												mContentList
														.setAdapter(new MyContentAdapter(
																ContentActivity.this,
																mContentVolumes));
												return false;

											}
										});

						menu.add(Menu.NONE, kCancelItem, Menu.NONE, "Cancel")
								.setOnMenuItemClickListener(
										new MenuItem.OnMenuItemClickListener() {
											public boolean onMenuItemClick(
													MenuItem item) {

												// Cancel does nothing; returning false lets the menu
												// simply close.
												return false;

											}
										});
					}
				});

		mContentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {

				// A tap on a volume sets depth 1 and the back id so the back key returns to the
				// volume list.
				mViewDepth = 1;
				ScripturesConstants.sBackId = ScripturesConstants.kBackIdContent;
				mSelectedVolumeIndex = position;
				mContentLayout.removeAllViews();
				MyContentDAO refDao = new MyContentDAO(ContentActivity.this);
				// The criteria string holds the volume id, e.g. a volume with id 12 gives
				// "volume_number=12".
				mContentChapters = refDao.fetchAllWithCriteria(
						"volume_number"
								+ "="
								+ mContentVolumes.get(position).getId(), null,
						null, null);
				mChapterList.setAdapter(new MyContentRefAdapter(
						ContentActivity.this, mContentChapters));
				mContentLayout.addView(mChapterList);
				String title = mContentVolumes.get(position).getTitle();
				ContentActivity.this.mTitlebar
						.setNewTitle(
								title == null ? "" : title,
								1);
				refDao.close();
			}
		});

		// The root title passes 0 as its second argument, while every deeper level passes 1.
		mTitlebar
				.setNewTitle("My Content",
						0);
		// Show the list of content volumes
		mContentLayout.addView(mContentList);

	}

	protected void onStart() {
		super.onStart();
		// Starts an analytics session that onStop ends.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	protected void onResume() {
		super.onResume();

		AccountDAO dao = new AccountDAO(this);
		// Accounts are read again on every resume, so coming back with none opens the account
		// dialog again.
		ArrayList<Account> accounts = dao.fetchAll();
		dao.close();

		if (accounts.size() <= 0) {// check if we have an account
			showDialog(kNewAccountDialog);
		}

	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
    protected void onDestroy() {
    	super.onDestroy();
    	
    	// Saved state is committed when the activity is destroyed, with the same null guard as in
    	// onCreate.
    	if (ScripturesConstants.sPersistence != null)
			ScripturesConstants.sPersistence.commit();

    	
	}
	
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Replaces whatever is in mContentLayout with a WebView showing one chapter of
	 * mContentChapters. A new WebView with zoom controls is built each call, so the client set
	 * below always belongs to the view being shown. sBackId is set only inside the null check,
	 * which is skipped if the first WebView could not be built.
	 */
	protected void displayChapter(int chapterIndex) {
		mContentLayout.removeAllViews();

		if (mWebView != null) {
			mWebView = null;
			mWebView = new WebView(this);
			WebSettings webSettings;
			webSettings = mWebView.getSettings();

			webSettings.setBuiltInZoomControls(true);
			ScripturesConstants.sBackId = ScripturesConstants.kBackIdContentVerse;

		}

		// Intercept scripture reference links and show the referenced verse
		// instead of letting the WebView navigate.
		mWebView.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// Check to see if we have a scriptures override. If we do,
				// the URL is setup to where we can parse it to get the search
				// criteria
				boolean abort = false;
				// For "scriptures:ref?123#4", the query after '?' is "123#4", split on '#' into
				// chapter 123 and verse 4. Without a '#', reading parameters[1] throws before
				// chapterId is parsed, so chapterId stays -1 and no verse is shown.
				if (url.startsWith("scriptures:")) {
					mVerseContentLayout.removeAllViews();
					// We need to parse the query string map from the '?'
					// character
					int queryIndex = url.indexOf('?');
					int chapterId = -1;
					int verse = 1;

					// indexOf returns -1 when there is no '?', and 0 is also skipped, so a query
					// is read only after some leading text.
					if (queryIndex > 0) {
						String queryString = url.substring(queryIndex + 1);
						String[] parameters = queryString.split("#");

						try {
							String chapterIdString = parameters[0];
							String verseString = parameters[1];
							if (chapterIdString != null
									&& chapterIdString.length() > 0)
								chapterId = Integer.parseInt(parameters[0]);

							if (verseString != null
									&& verseString.length() > 0)
								verse = Integer.parseInt(parameters[1]);
						} catch (Exception e) {
							e.printStackTrace();
						}

						// Depth 3 is reached only when a chapter id was parsed; otherwise the link
						// is just swallowed.
						if (chapterId != -1) {
							mViewDepth = 3;
							String title = "Unknown";

							ChapterDAO chapterdao = new ChapterDAO(
									ContentActivity.this);
							ArrayList<Chapter> chapters = chapterdao
									.fetchAllWithCriteria(
											"id" + " ="
													+ chapterId, null, null,
											"sort_order");
							chapterdao.close();

							// The title stays "Unknown" unless exactly one chapter matches, in
							// which case it becomes that chapter's title, a colon and the verse,
							// e.g. verse 4 gives "<title>:4".
							if (chapters.size() == 1) {
								title = chapters.get(0).getTitle() + ":"
										+ verse;
							}

							ContentActivity.this.mTitlebar
									.setNewTitle(
											title == null ? "" : title,
											1);

							try {
								VerseAdapterView vav = new VerseAdapterView(
										ContentActivity.this, chapterId, true,
										verse, "", false, mTitlebar);

								// The content layout is hidden and the verse layout shown; onBack
								// reverses both when leaving depth 3.
								mContentLayout
										.setVisibility(View.GONE);
								mVerseContentLayout
										.setVisibility(View.VISIBLE);
								mVerseContentLayout.addView(vav);

								ScripturesConstants.sBackId = ScripturesConstants.kBackIdContentWebVerse;

							} catch (Exception e) {
								Log.e("ContentActivity.displayChapter",
										"Failed to load reference - url: "
												+ url);
								e.printStackTrace();
							}
						}
					}
					// Returning true for every scripture link stops the WebView from loading it,
					// even when parsing failed.
					abort = true;
				} else if (url.startsWith("http://lds.org")
						|| url.startsWith("http://www.lds.org")
						|| url.startsWith("www.lds.org")) {
					// Let the WebView load these pages itself
				} else {
					// There must be a more complex query involved than what we
					// generated. If we hit this,
					// we need to debug what was requested to better parse the
					// query to respond to it.
					Log.e("ContentActivity.webViewClient",
							"Unhandled url: " + url);
					abort = true;
				}

				return abort;
			}
		});

		MyContent chapter = mContentChapters.get(chapterIndex);
		// The file path comes from the volume number and sort order, e.g. volume 7 with sort order
		// 2 gives the prefix plus "my_content/7/7_2.html".
		String filePath = Util.getStoragePrefix() + "my_content/"
				+ chapter.getVolumeNumber() + "/" + chapter.getVolumeNumber()
				+ "_" + chapter.getSortOrder() + ".html";

		String fileUrl = "file://" + filePath;

		File f = new File(filePath);
		// A chapter file on storage is loaded by its file URL; otherwise the HTML stored on the
		// record is loaded as a string.
		if (f.exists()) {
			mWebView.loadUrl(fileUrl);
		} else {
			mWebView.loadData(mContentChapters.get(chapterIndex).getContent(),
					"text/html", "utf-8");
		}

		String title = mContentChapters.get(chapterIndex).getTitle();
		mTitlebar.setNewTitle(title == null ? "" : title,
				1);

		// The content layout holds one view at a time, so the chapter list
		// was removed above and the webview is added here.
		mContentLayout.addView(mWebView);
	}

	/**
	 * Clears mContentLayout and rebuilds the level above mViewDepth: 3 redisplays the chapter
	 * page, 2 shows the chapter list again, 1 shows the volume list again. Each branch also sets
	 * sBackId for the next back press. The verse layout is only hidden here; its views are cleared
	 * when the next scripture link is followed.
	 */
	protected void onBack() {
		mContentLayout.removeAllViews();

		if (mViewDepth == 3) {
			mViewDepth = 2;

			ScripturesConstants.sBackId = ScripturesConstants.kBackIdContentVerse;

			mContentLayout
					.setVisibility(View.VISIBLE);
			// displayChapter also sets sBackId to kBackIdContentVerse, matching the value set just
			// above.
			displayChapter(mSelectedChapterIndex);
			mVerseContentLayout
					.setVisibility(View.GONE);

			String title = this.mContentChapters.get(mSelectedChapterIndex)
					.getTitle();
			this.mTitlebar
					.setNewTitle(title == null ? "" : title,
							1);
		} else if (mViewDepth == 2) {
			mViewDepth = 1;
			ScripturesConstants.sBackId = ScripturesConstants.kBackIdContent;

			mContentLayout
					.setVisibility(View.VISIBLE);
			// The chapter list keeps its adapter from when the volume was opened, so no fetch is
			// needed.
			mContentLayout.addView(mChapterList);
			mVerseContentLayout
					.setVisibility(View.GONE);

			String title = this.mContentVolumes.get(mSelectedVolumeIndex)
					.getTitle();
			this.mTitlebar
					.setNewTitle(title == null ? "" : title,
							1);

		} else if (mViewDepth == 1) {
			mViewDepth = 0;
			ScripturesConstants.sBackId = ScripturesConstants.kBackIdContentToLibrary;

			mContentLayout
					.setVisibility(View.VISIBLE);
			mContentLayout.addView(mContentList);
			mVerseContentLayout
					.setVisibility(View.GONE);

			this.mTitlebar
					.setNewTitle("My Content",
							0);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
	}

	// This method is called when we call the showDialog method. This is not
	// called
	// automatically when created.
	@Override
	protected Dialog onCreateDialog(int id) {
		// Only kNewAccountDialog builds a dialog; any other id returns null.
		Dialog dialog = null;

		switch (id) {
		case kNewAccountDialog:
			dialog = new AlertDialog.Builder(ContentActivity.this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(R.string.create_account_title)
					.setMessage(R.string.new_account)
					.setPositiveButton("Create",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {

									// Each button finishes this activity before starting the next
									// one, so the back key does not return here: Create opens
									// AccountActivity, Sign In opens CreateNewAccountActivity,
									// Cancel opens Scriptures.
									ContentActivity.this.finish();
									Intent accountIntent = new Intent(
											ContentActivity.this,
											AccountActivity.class);

									ContentActivity.this
											.startActivity(accountIntent);
								}
							})
					.setNeutralButton("Sign In",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {

									ContentActivity.this.finish();
									Intent signInIntent = new Intent(
											ContentActivity.this,
											CreateNewAccountActivity.class);

									ContentActivity.this
											.startActivity(signInIntent);

								}
							})
					.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {

									ContentActivity.this.finish();
									Intent scriptureIntent = new Intent(
											ContentActivity.this,
											Scriptures.class);
									ContentActivity.this
											.startActivity(scriptureIntent);
								}
							}).create();
			break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// MenuManager fills the options menu; returning true shows it.
		menuManager.setMenu(this, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		menuManager.onMenuClick(this, item, false);
		// Returns false whatever MenuManager did with the click.
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Intent mainIntent;

		// The back key is routed by sBackId. At the volume list it opens Scriptures, finishes, and
		// still reaches the super call. The other three values set the depth that onBack expects,
		// step back and consume nothing further. Other keys or sBackId values go straight to the
		// super call.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			if (ScripturesConstants.sBackId == ScripturesConstants.kBackIdContentToLibrary) {
				mainIntent = new Intent(this, Scriptures.class);
				startActivity(mainIntent);
				finish();
			} else if (ScripturesConstants.sBackId == ScripturesConstants.kBackIdContent) {
				mViewDepth = 1;
				onBack();
				return false;
			} else if (ScripturesConstants.sBackId == ScripturesConstants.kBackIdContentVerse) {
				mViewDepth = 2;
				onBack();
				return false;
			} else if (ScripturesConstants.sBackId == ScripturesConstants.kBackIdContentWebVerse) {
				mViewDepth = 3;
				onBack();
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
	
	/**
	 * Found in onCreate; holds the VerseAdapterView added when a scripture link is followed.
	 */
	private LinearLayout mVerseContentLayout;
	
	// Keeps track of our last depth
	private int mViewDepth = 0;
	
	
	/**
	 * Orders volumes by title, ignoring case. A null volume, or any exception during the compare
	 * such as from a null title, gives 0, and the titles are logged.
	 */
	class ContentComparator implements Comparator<MyContentVolume> {
		public int compare(MyContentVolume firstObject, MyContentVolume secondObject) {
			int returnValue = 0;

			if (firstObject != null && secondObject != null) {
				try {
					returnValue = firstObject.getTitle().compareToIgnoreCase(secondObject.getTitle());
				} catch (Exception e) {
					Log.e("ContentActivity comparator", "threw an exception trying to compare content");
					if (firstObject != null)
						Log.e("ContentActivity comparator", "firstObject title: " + firstObject.getTitle());
					if (secondObject != null)
						Log.e("ContentActivity comparator", "secondObject title: " + secondObject.getTitle());
					e.printStackTrace();
				}
			
			}
			return returnValue;
		}
	}


}
