/*
 * Shows one chapter, looked up by the "linkId" extra, with the verses from the "verseNumbers"
 * extra marked, inside a VerseAdapterView that setFootNote rebuilds in the parent layout. onCreate
 * reads the extras, builds the view, then titles the bar with the chapter title and forwards the
 * bar's layout changes to the current view. onResume rebuilds when a static save flag is set, and
 * setFootNote clears those flags. The back key first closes open citations, otherwise it may reset
 * the static back id and finish.
 */
package com.solletor.scriptures;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.solletor.scriptures.dao.ChapterDAO;
import com.solletor.scriptures.dto.Chapter;
import com.solletor.scriptures.util.DataBaseException;
import com.solletor.scriptures.util.MenuManager;
import com.solletor.scriptures.util.ScripturesInterfaceListener;
import com.solletor.scriptures.util.TitleComponent;
import com.solletor.scriptures.util.Util;
import com.solletor.scriptures.views.VerseAdapterView;

import java.util.ArrayList;

public class FootNoteLink extends BaseActivity  {
	
	private MenuManager mMenuManager;
	private LinearLayout mParentLayout = null;
	private TitleComponent mTitlebar;
	/**
	 * Chapter row id used both for the title lookup and for every view rebuild.
	 */
	private int mChapterId;
	/**
	 * Verse numbers to mark; when null the view starts at verse 0.
	 */
	private int[] mVerseNumbers;
	
	private VerseAdapterView mVerseView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.setupWindowProperties(this);
	    this.setContentView(R.layout.footnote);
	    mMenuManager = new MenuManager();
	    mParentLayout = (LinearLayout) findViewById(R.id.parentLayout);
		
	    mTitlebar = (TitleComponent) findViewById(R.id.title);
		// Get the passed in arguments
		Bundle extras = getIntent().getExtras();

		// Both keys are read without checks: a missing "linkId" yields 0 and a missing
		// "verseNumbers" yields null.
		mChapterId = extras.getInt("linkId");
		mVerseNumbers = extras.getIntArray("verseNumbers");


		setFootNote();
		
		ChapterDAO chapterDAO = new ChapterDAO(this);
		ArrayList<Chapter> chapterList = chapterDAO.fetchAllWithCriteria("id=" +  mChapterId, null, null, null);
		chapterDAO.close();
		// A chapter must exist with id mChapterId, or get(0) throws on the empty list.
		Chapter chapter = chapterList.get(0);
		mTitlebar.setNewTitle(chapter.getTitle(), 18);
		mTitlebar.setListener(new ScripturesInterfaceListener() {
			
			@Override
			public void onSave(int type) {
				
			}
			
			@Override
			public void onAdd(int id) {
				
			}

			@Override
			public void ChangeLayout(int direction) {
				// The title bar may call this before any view exists, so null is skipped; the view
				// moves by direction and updates the same title bar.
				if( mVerseView != null ) {
					mVerseView.changeChapter(direction, mTitlebar);
				}
			}
			
		});
		
	}
	
	@Override
	protected void onStart() {
	    super.onStart();
	    
	    FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
	}
	

	@Override
	public void onResume() {
		super.onResume();

		// A value of 100 in sSaveNoteId or 200 in sSaveTagId triggers a rebuild; setFootNote
		// resets both to 0, so the next resume does not rebuild unless one is set again.
		if(ScripturesConstants.sSaveNoteId == 100 || ScripturesConstants.sSaveTagId == 200) {
			setFootNote();
		}
	}


	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	protected void  onDestroy() {
		super.onDestroy();
	}
	
	 @Override
	 public void onLowMemory() {
	     super.onLowMemory();

	 }

	
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  {

		if(keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first closes the citation panel and consumes the key, without leaving the
			// screen.
			if( mVerseView != null && mVerseView.showingCitations() ) {
				mVerseView.hideCitations();
				return true;
			} else {
				int backId = ScripturesConstants.sBackId;
				// For any of these back ids sBackId becomes kBackIdVerses before finishing; for
				// any other id the activity stays, and either way the key is reported unhandled
				// without calling super.
				if (backId == ScripturesConstants.kBackIdBookmarkVerse || backId == ScripturesConstants.kBackIdHistoryVerse ||
					 backId == ScripturesConstants.kBackIdNotesEditTitle || backId == ScripturesConstants.kBackIdNotesInsertTitle ||
					 backId == ScripturesConstants.kBackIdVerses || backId == ScripturesConstants.kBackIdBookmarkActivity ||
					 backId == ScripturesConstants.kBackIdTagUpdate || backId == ScripturesConstants.kBackIdAddTagUpdate ||
					 backId == ScripturesConstants.kBackIdSearchChapterAndVerse || backId == ScripturesConstants.kBackIdTagVerse ||
					 backId == ScripturesConstants.kBackIdHighlightVerse) {
					ScripturesConstants.sBackId = ScripturesConstants.kBackIdVerses;
                	finish();
                }
				return false;
			}
		
		}
		return super.onKeyDown(keyCode, event);

	}
    
    /**
     * Builds a verse view for chapter mChapterId starting at the first passed verse, or at 0 when none
     * were passed. It replaces the view in mParentLayout and marks the passed verses. A
     * DataBaseException shows a toast and finishes the activity.
     */
    private void setFootNote() {

		try {
			int startVerse=0;
			
			if (mVerseNumbers!=null){
				// Only the first entry sets the start, so a non-null array must hold at least one
				// element; for {4, 5} the view opens at verse 4 and marks 4 and 5.
				startVerse = mVerseNumbers[0];
			}
			
			mVerseView = new VerseAdapterView(this, mChapterId, false, startVerse, "", false, mTitlebar);
			mVerseView.setTitle(mTitlebar);
			mParentLayout.removeAllViews();
			mParentLayout.addView(mVerseView);
			mVerseView.setVerseStandout(mVerseNumbers);

		} catch (DataBaseException e) {
			Toast.makeText(this, "Database not updated", Toast.LENGTH_LONG).show();
			finish();
		}
    	// These resets run even after a database failure, since they sit outside the try.
    	ScripturesConstants.sSaveNoteId = 0;
    	ScripturesConstants.sSaveTagId  = 0;
    	ScripturesConstants.sResumeToVerse = -1;
    	
    }
    
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);   

		mVerseView.changeOrientation(newConfig.orientation);
		
	}
	
	@Override
	public boolean  onCreateOptionsMenu(Menu menu) {

		 mMenuManager.setMenu(this, menu);
		 return true;
		 
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		mMenuManager.onMenuClick(this, item, false);
		// The click goes to the menu manager and false is returned in every case.
		return false;

	}
}
