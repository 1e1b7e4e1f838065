/*
 * Searches scripture text in three drill-down steps. doSearch checks the query length and runs
 * SearchDAO.searchVolume on a worker thread, which posts to the loadContent handler; the handler,
 * on the UI thread, shows per-volume results through volumesView. Tapping a volume runs
 * chapterAndVerseSearch, which fetches chapter-and-verse hits on a worker thread and reports
 * through loadContent to chapterAndVerseView, and tapping a hit opens its chapter in verseView.
 * ScripturesConstants.sBackId is set at each step so that onKeyDown can walk back from verse to
 * hits to volumes to the library.
 */
package com.solletor.scriptures;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.solletor.scriptures.adapter.ChapterAndVerseAdapter;
import com.solletor.scriptures.adapter.SearchAdapter;
import com.solletor.scriptures.dao.ChapterDAO;
import com.solletor.scriptures.dto.Chapter;
import com.solletor.scriptures.search.dao.SearchDAO;
import com.solletor.scriptures.search.dto.SearchChapterVerse;
import com.solletor.scriptures.search.dto.SearchVolume;
import com.solletor.scriptures.util.DataBaseException;
import com.solletor.scriptures.util.MenuManager;
import com.solletor.scriptures.util.ScripturesInterfaceListener;
import com.solletor.scriptures.util.TitleComponent;
import com.solletor.scriptures.util.Util;
import com.solletor.scriptures.views.ProgressImageView;
import com.solletor.scriptures.views.VerseAdapterView;

import java.util.ArrayList;

public class SearchActivity extends BaseActivity {
 // --------------------------------------------------
 // Constants
 // --------------------------------------------------
 
 private final int kMinSearchStringLength = 4 ;
 
	// --------------------------------------------------
	// Members
	// -------------------------------------------------- 
	private VerseAdapterView mVerseView ;
	/**
	 * Hits for the volume last opened; verseView looks them up by list position, so this list must
	 * be the one the adapter in chapterAndVerseView was built from.
	 */
	private ArrayList<SearchChapterVerse> mSearchChapterVerse ;
	/**
	 * Per-volume results of the last doSearch; chapterAndVerseSearch reads the volume id from it
	 * by position.
	 */
	private ArrayList<SearchVolume> mSearchVolumes ;
	
	private ListView mResultsListView ;
	private ListView mBookListView ;
	private ListView mChapterListView ;

	private int mVolumeId ;
	private ProgressImageView mProgressBar ;
	private LinearLayout mSearchLayout,mVerseLayout ;
	private LinearLayout mSearchBarLayout ;
	private EditText mEditText ;
	private ImageView mGoButton ;
	private TitleComponent mTitlebar ;
	private MenuManager mMenuManager ;
	/**
	 * Position of the last tapped volume, kept so that back from a verse can rebuild that volume's
	 * hit list.
	 */
	private int mSearchVolumePosition;
	
	/**
	 * Trimmed query, reused by the chapter-and-verse search and for marking matches in chapters
	 * without verse numbering.
	 */
	private String mSearchText ;
	
	/**
	 * Set from the title bar's search options and passed to each SearchDAO when it is constructed,
	 * so a change applies to the next query.
	 */
	private boolean mPhraseSearch = false;
	// --------------------------------------------------
	// Overridden Methods
	// --------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState) ;
		
		Util.setupWindowProperties(this) ;

		// Records search as the active mode, but only when the shared persistence object exists.
		if(ScripturesConstants.sPersistence != null) {
			ScripturesConstants.sPersistence.setActivity(ScripturesConstants.kSearchMode);
		}
		setContentView(R.layout.search);

		//Set up menu
		mMenuManager = new MenuManager() ;
		
		mProgressBar = new ProgressImageView( this, ProgressImageView.NORMAL );
		mSearchLayout = (LinearLayout)findViewById(R.id.SearchContent);
		mVerseLayout = (LinearLayout)findViewById(R.id.SearchVerseContent);
		
		mResultsListView = new ListView(this) ;
		mResultsListView.setLayoutParams(new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		mBookListView = new ListView(this);
		mBookListView.setLayoutParams(new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		mChapterListView = new ListView(this);
		mChapterListView.setLayoutParams(new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		mResultsListView.setCacheColorHint(0);
		mBookListView.setCacheColorHint(0);
		mChapterListView.setCacheColorHint(0);
	
		// Starts with the results area shown and the verse area hidden; the later view methods
		// swap these two.
		mSearchLayout.setVisibility(View.VISIBLE);
		mVerseLayout.setVisibility(View.GONE);
		
		mTitlebar = (TitleComponent)findViewById(R.id.searchTitle);
		mTitlebar.setNewTitle( "Search", 0 );
		mTitlebar.setVisibility(View.VISIBLE);
		mTitlebar.showSearchOptions();
		
		mSearchBarLayout = (LinearLayout)findViewById(R.id.searchBar);
		mSearchBarLayout.setVisibility(View.VISIBLE);
		
		mEditText = (EditText)findViewById(R.id.searchText);
		mGoButton = (ImageView)findViewById(R.id.goButton);
		
		// Initial back target: back from the empty search screen returns to the library.
		ScripturesConstants.sBackId = ScripturesConstants.kBackIdSearchToLibrary ;
					
		mTitlebar.setListener(new ScripturesInterfaceListener() {
			public void ChangeLayout(int layout) {
				if( mVerseView != null ) {
					mVerseView.changeChapter(layout, mTitlebar);
				}
			}
		
			// Mode 0 selects all-words matching and mode 1 exact-phrase matching; any other value
			// keeps the current setting. The search is rerun in every case, so switching mode
			// refreshes the results for the current text.
			public void onAdd(int mode) {
				switch(mode) {
					case 0: // all words
						mPhraseSearch = false;
						break;
					case 1: // exact phrase
						mPhraseSearch = true;
						break;
				}
				doSearch();
			}
		
			public void onSave(int aState) {
			}
		});	
		
		mGoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { 
				doSearch();
			}
		});
	}
 

	@Override
	protected void onStart() {
		super.onStart();
		// Opens an analytics session that onStop closes.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onResume() {
		super.onResume() ;
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		FlurryAgent.onEndSession(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy() ;
		// Commits shared persistence changes as the activity is destroyed; skipped when no
		// persistence object was set.
		if(ScripturesConstants.sPersistence != null) {
			ScripturesConstants.sPersistence.commit();
		}
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	 

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mMenuManager.setMenu(this, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returning false lets the platform continue its normal handling of the item after
		// MenuManager has acted on it.
		mMenuManager.onMenuClick(this, item, false);
		return false;
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only a verse view that is already shown needs relayout on rotation.
		if( mVerseView != null ) {
			mVerseView.changeOrientation( newConfig.orientation );
		}
	}	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// An open citation panel takes the back press first, and the screen stays where it is.
			if( mVerseView != null ) {
				if (mVerseView.showingCitations()) {
					mVerseView.hideCitations();
					return true;
				}
			}
			
			// Volume, library and first-level search states all leave for the library; libraryView
			// finishes this activity, and the press still goes on to super.onKeyDown.
			if(ScripturesConstants.sBackId == ScripturesConstants.kBackIdVolume ) {
				libraryView();
			} else if(ScripturesConstants.sBackId == ScripturesConstants.kBackIdSearchToLibrary ) {
				libraryView() ;
			}
			else if(ScripturesConstants.sBackId == ScripturesConstants.kBackIdSearch) {
				libraryView() ;
			}
			
			else if(ScripturesConstants.sBackId == ScripturesConstants.kBackIdSearchChapter) {
				// From the hit list, back redraws the volume list from mSearchVolumes without a
				// new query; returning false skips the default handling, so the activity stays
				// open.
				volumesView();
				return false;
			}
			else if(ScripturesConstants.sBackId == ScripturesConstants.kBackIdSearchChapterAndVerse) {
				// From a verse, back reruns the chapter-and-verse search for the volume last
				// tapped, which rebuilds the hit list.
				chapterAndVerseSearch(mSearchVolumePosition);
				return false;
			}
			 
			
		}
		// Any other sBackId, or any other key, gets the default handling.
		return super.onKeyDown(keyCode, event);
	}
 

	// --------------------------------------------------
	// Private Methods
	// --------------------------------------------------
	
 
	Handler loadContent = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs on the UI thread, where the handler was created; the progress view is removed
			// and stopped before any result screen is built. what 0 shows a database error and
			// leaves the area empty, 1 shows volumes and 2 shows chapter-and-verse hits.
			mSearchLayout.removeAllViews();
			mProgressBar.stop();
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				// Error in DB access
				Toast.makeText(SearchActivity.this,"Database Not found", Toast.LENGTH_LONG).show();
				break;
			case 1:
				// No Error
				volumesView();
				break;
			case 2:
				// No Error
				chapterAndVerseView();
				break;
			}
		}
	};
	
	private void doSearch() { 
		// The progress view is started and the results area cleared before the length check, so a
		// too-short query also empties the current results.
		mProgressBar.start();
		mProgressBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		mSearchLayout.removeAllViews() ;
		// Trimmed, so "  hope " counts as 4 characters and passes.
		mSearchText = mEditText.getText().toString().trim();
		if (mSearchText.length() >= kMinSearchStringLength ) {
			mSearchLayout.addView(mProgressBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

			Thread thr = new Thread(new Runnable() { 
				public void run() {
					// Set before querying so that back during the wait leaves for the library;
					// volumesView replaces it on success.
					ScripturesConstants.sBackId = ScripturesConstants.kBackIdSearchToLibrary;
					SearchDAO dao = new SearchDAO(SearchActivity.this,mPhraseSearch);
					try{
		
						// Written on the worker thread and read by volumesView on the UI thread
						// after the message arrives.
						mSearchVolumes = dao.searchVolume(mSearchText );
						loadContent.sendMessage(Message.obtain(loadContent, 1));
					} catch(Exception e) {
						e.printStackTrace();
						// Any failure, not only a database error, posts what 0 and so shows the
						// database toast.
						loadContent.sendMessage(Message.obtain(loadContent, 0));
					}
					// Runs after either outcome, since the catch does not rethrow.
					dao.close();
				}
			});
	
			thr.start();
		
			// Hides the keyboard as soon as the search starts, without waiting for results.
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
		} else {
			mEditText.setError("Your Search must have at least " + kMinSearchStringLength + " characters") ;
		}
	}

	protected void libraryView() { 
		// Starts the library screen and finishes this one, so this activity is no longer on the
		// back stack.
		Intent mainIntent = new Intent(SearchActivity.this, Scriptures.class);
		startActivity(mainIntent);
		finish();
	}
	
	protected void volumesView() { 
		mTitlebar.setNewTitle( "Search", 0);
		ScripturesConstants.sBackId = ScripturesConstants.kBackIdSearch ;
		// A new adapter is built from the current mSearchVolumes each time, so coming back here
		// shows the same results without a query.
		mResultsListView.setAdapter(new SearchAdapter(this, mSearchVolumes));
		mTitlebar.setVisibility(View.VISIBLE);
		mTitlebar.showSearchOptions();
		mSearchLayout.setVisibility(View.VISIBLE);
		mVerseLayout.setVisibility(View.GONE);
		mSearchBarLayout.setVisibility(View.VISIBLE);
		mSearchLayout.removeAllViews();
		mSearchLayout.addView(mResultsListView);
		mResultsListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Stored before searching so that back from a verse can reopen the same volume.
				mSearchVolumePosition = position ;
				chapterAndVerseSearch(mSearchVolumePosition);
			}
		});
	}
	
	protected void chapterAndVerseView() { 
		ScripturesConstants.sBackId = ScripturesConstants.kBackIdSearchChapter ;
		mTitlebar.setNewTitle( "Search Results", 23 );
		mTitlebar.setVisibility(View.VISIBLE);
		mTitlebar.hideSearchOptions();
		mSearchLayout.setVisibility(View.VISIBLE);
		mVerseLayout.setVisibility(View.GONE);
		// The search bar stays hidden on the hit list and in verseView; volumesView shows it
		// again.
		mSearchBarLayout.setVisibility(View.GONE);
		mResultsListView.setAdapter(new ChapterAndVerseAdapter(this,mSearchChapterVerse));
		mSearchLayout.removeAllViews();
		mSearchLayout.addView(mResultsListView);
		mResultsListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes mSearchChapterVerse, the same list the adapter was built from.
				verseView(position);
			}
		});	
	}
	
	protected void verseView(int position) {
		// Back from here reruns the hit search for the last tapped volume.
		ScripturesConstants.sBackId = ScripturesConstants.kBackIdSearchChapterAndVerse ;
		
		mSearchLayout.setVisibility(View.GONE);
		mVerseLayout.setVisibility(View.VISIBLE);
		mSearchBarLayout.setVisibility(View.GONE);
		mTitlebar.hideSearchOptions();
		mTitlebar.setVisibility(View.VISIBLE);
		
		SearchChapterVerse thisRef = mSearchChapterVerse.get(position);
		int chapterId=thisRef.getChapterId();
		String chapterTitle=thisRef.getTitle();
		int verseNumber=thisRef.getVerseNumber();

		try{
			ChapterDAO chapterDao=new ChapterDAO(this);
			// Criteria string built from the hit's chapter id; chapter 42 gives "id=42".
			String sql="id="+chapterId;
			ArrayList<Chapter> chapters = chapterDao.fetchAllWithCriteria(sql, null, null, null);
			chapterDao.close();

			mVerseView=new VerseAdapterView(this,chapterId,true,verseNumber,chapterTitle,false,mTitlebar);
			// Chapters flagged 1 for versed content highlight the hit's verse number; otherwise,
			// or when no chapter row came back, the query text is marked in the body instead.
			if ((chapters.size()> 0) && (chapters.get(0).getVersedContent()==1)) {
				int[] verseNumbers={verseNumber};
				mVerseView.setVerseStandout(verseNumbers);
			} else {
				mVerseView.setNonVerseStandout(mSearchText);
			}
		
		}
		catch(DataBaseException e){
           Toast.makeText(this,"Database not updated",Toast.LENGTH_LONG).show();
           e.printStackTrace();
           // No chapter view for this hit, so none from an earlier hit is shown in its place.
           mVerseView = null;
        }    	   
		// The title is set even when loading failed; a null chapter title becomes an empty string.
		mTitlebar.setNewTitle( chapterTitle==null?"":chapterTitle, 26);

		// Old content is removed first, so after a failure the verse area stays empty.
		mVerseLayout.removeAllViews();
		if (mVerseView != null) {
			mVerseLayout.addView(mVerseView);
		}
	}
	
	private void chapterAndVerseSearch(int position) {
		SearchDAO dao = new SearchDAO(this,mPhraseSearch);
		try{
		
			// Sets mVolumeId, which the worker thread below reads instead of taking position
			// itself. An exception here is printed and swallowed, and the DAO is closed in finally
			// either way.
			mVolumeId = mSearchVolumes.get(position).getId();
			mSearchChapterVerse = dao.searchChapterAndVerse(mSearchText,mVolumeId);
			
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			dao.close();
		}
			
		
		// The progress view replaces the volume list while the worker runs.
		mProgressBar.start();
		mProgressBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		mSearchLayout.removeAllViews() ;
		mSearchLayout.addView(mProgressBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

		Thread thr = new Thread(new Runnable() { 
			public void run() {
				// During the wait, back goes to the library; chapterAndVerseView changes the
				// target once the hits arrive.
				ScripturesConstants.sBackId = ScripturesConstants.kBackIdSearch;
				SearchDAO dao = new SearchDAO(SearchActivity.this,mPhraseSearch);
				try{
	
					// The result reaches chapterAndVerseView through message 2; a failure posts 0
					// instead.
					mSearchChapterVerse = dao.searchChapterAndVerse(mSearchText,mVolumeId );
					loadContent.sendMessage(Message.obtain(loadContent, 2));
				} catch(Exception e) {
					e.printStackTrace();
					loadContent.sendMessage(Message.obtain(loadContent, 0));
				}
				dao.close();
			}
		});

		thr.start();
	
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
	}
}
