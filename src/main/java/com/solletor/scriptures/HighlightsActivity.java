/*
 * Lists saved highlights whose action column is not 3, each given a chapter title and sorted by
 * title, and lets the user open one as a verse view or delete it. displayHighlight builds the list
 * view once in onCreate; tapping a row or choosing View calls highlightVerse, which hides the list
 * and shows the chapter with the highlighted range marked in a second layout. Each screen change
 * pushes a back id on the application's location stack, and onKeyDown pops it to decide whether to
 * return to the list through setHighlight or leave for the Scriptures activity. The static
 * persistence object is set to highlight mode on create and committed on destroy.
 */
package com.solletor.scriptures;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.solletor.scriptures.adapter.HighlightAdapter;
import com.solletor.scriptures.dao.ChapterDAO;
import com.solletor.scriptures.dao.HighLightDAO;
import com.solletor.scriptures.dto.Highlight;
import com.solletor.scriptures.util.DataBaseException;
import com.solletor.scriptures.util.MenuManager;
import com.solletor.scriptures.util.ScripturesInterfaceListener;
import com.solletor.scriptures.util.TitleComponent;
import com.solletor.scriptures.util.Util;
import com.solletor.scriptures.views.VerseAdapterView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class HighlightsActivity extends BaseActivity {
	
    /**
     * Application object holding the location stack that back navigation reads.
     */
    private ScripturesApplication mApp;
    
	private LinearLayout mTagLayout;
	private LinearLayout mTagVerseLayout;
	private LinearLayout mHighlightRefLayout;
	
	private MenuManager mMenuManager;
	/**
	 * Current list rows; list positions index into it, and each refill replaces it and then sets a
	 * new adapter built from it.
	 */
	private ArrayList<Highlight> mHighlights;
	private ListView mHighlightListView;
	
	/**
	 * Item ids for the row context menu.
	 */
	private static int kViewItem = 1;
	private static int kDeleteItem = 2;
	private static int kCancelItem = 3;
	
	private TitleComponent mTitlebar;
	/**
	 * Verse view of the opened highlight; null until one is opened.
	 */
	private VerseAdapterView mVerseView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Util.setupWindowProperties(this);
		if( null != ScripturesConstants.sPersistence )
			ScripturesConstants.sPersistence.setActivity(ScripturesConstants.kHighlightMode);

		mApp = (ScripturesApplication)this.getApplicationContext();
		
		this.setContentView(R.layout.highlight);
		mMenuManager = new MenuManager();
		
		mTitlebar = (TitleComponent) findViewById(R.id.title);
		mTagLayout = (LinearLayout) findViewById(R.id.TagContent);
		mTagVerseLayout = (LinearLayout) findViewById(R.id.Tag_Verse_Content);
		mHighlightRefLayout = (LinearLayout) findViewById(R.id.Tag_Reference_Content);
		
		// Must run before the listeners below, since it creates mHighlightListView and fills
		// mHighlights.
		displayHighlight();
		
		mTitlebar.setListener(new ScripturesInterfaceListener() {
			
			@Override
			public void onSave(int type) {
				
			}
			
			@Override
			public void onAdd(int id) {
				
			}

			@Override
			public void ChangeLayout(int Id) {
				
			}
			
		});

		mHighlightListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				highlightVerse(position);
				
			}
		
		});
		
		mHighlightListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
				// The position is captured when the menu opens, and both item actions read
				// mHighlights at that index.
				final int position = info.position;
				
				menu.setHeaderTitle("Options");
				menu.add(0, kViewItem, 0, "View").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
				
						highlightVerse(position);
						
						return false;
					}
					
				});
				menu.add(0, kDeleteItem, 0, "Delete").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						
						HighLightDAO hlDAO = new HighLightDAO(HighlightsActivity.this);

						Highlight highlight = mHighlights.get(position);
						highlight.setAction(ScripturesConstants.kActionDelete);
						
						// Rows with a temp id are updated under that id, others under their own
						// id; the action field carries the delete mark.
						if( highlight.getTempId() == null ) {
							hlDAO.update(highlight, highlight.getId());
						} else {
							hlDAO.update(highlight, highlight.getTempId());
						}
						
						// After the update the list is rebuilt as in displayHighlight and
						// setHighlight: refetch with the same filter, add titles, sort, and set a
						// new adapter.
						mHighlights = hlDAO.fetchAllWithCriteria("action <> 3", null, null, null, null);
						hlDAO.close();
						
						ChapterDAO chapterDAO = new ChapterDAO(HighlightsActivity.this);
						mHighlights = chapterDAO.getTitleForHighLight(mHighlights);
						chapterDAO.close();
						Collections.sort(mHighlights, new HighlightComparator());
						mHighlightListView.setFastScrollEnabled(true);
						mHighlightListView.setAdapter(new HighlightAdapter(HighlightsActivity.this, mHighlights));
						
						return false;
					}
					
				});
				// Cancel has no listener, so choosing it only closes the menu.
				menu.add(0, kCancelItem, 0, "Cancel");
				
			}
		});
	
	}

	@Override
	protected void onStart() {
	    super.onStart();
	    
	    FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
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
	protected void  onDestroy() {
		super.onDestroy();
		
		// Writes out persistence state when the screen is destroyed, pairing with the mode set in
		// onCreate.
		if( null != ScripturesConstants.sPersistence )
			ScripturesConstants.sPersistence.commit();
		
	}
	
	 @Override
	 public void onLowMemory() {
	     super.onLowMemory();

	 }

	/**
	 * Method to refresh the display
	 */
	private void displayHighlight() {

		try {

			mTitlebar.setNewTitle("Highlights", 0);
			mTagLayout.setVisibility(LinearLayout.VISIBLE);
			mTagVerseLayout.setVisibility(LinearLayout.GONE);
			mHighlightRefLayout.setVisibility(LinearLayout.GONE);
			
			// A new list view is created on each call and added to mTagLayout without clearing it,
			// so this runs only from onCreate; setHighlight reuses the view instead.
			mHighlightListView = new ListView(this);
			
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
			
			mHighlightListView.setLayoutParams(lp);
			// A transparent cache hint keeps the list from drawing a solid color behind rows while
			// scrolling over the layout background.
			mHighlightListView.setCacheColorHint(Color.TRANSPARENT);
			
			HighLightDAO hlDAO = new HighLightDAO(this);
			 
			mHighlights = hlDAO.fetchAllWithCriteria("action <> 3", null, null, null, null);
			hlDAO.close();
			
			ChapterDAO chapterDAO = new ChapterDAO(HighlightsActivity.this);
			// Titles are filled in before sorting, because the comparator orders by title.
			mHighlights = chapterDAO.getTitleForHighLight(mHighlights);
			chapterDAO.close();
			Collections.sort(mHighlights, new HighlightComparator());
			
	        mHighlightListView.setFastScrollEnabled(true);
			mHighlightListView.setAdapter(new HighlightAdapter( this, mHighlights));
			
			mTagLayout.addView(mHighlightListView);
			// Records the list screen so the back key can recognize it.
			ScripturesConstants.sBackId = ScripturesConstants.kBackIdHighlight;
			mApp.pushLocationStack(ScripturesConstants.kBackIdHighlight);
		
		} catch (Exception ex) {
			 // Any failure is only logged, which can leave the screen partly built.
			 Log.e("HighlightsActivity", "Threw Exception in displayHighlight - message: " + ex.getMessage());
			 ex.printStackTrace();
		}
		
	}
	
	protected void highlightVerse(int pos) {

		try {
			mTagLayout.setVisibility(LinearLayout.GONE);
			mTagVerseLayout.setVisibility(LinearLayout.VISIBLE);
			mTagVerseLayout.removeAllViews();
	
			// Marks the verse screen as the current back location, so the next back press returns
			// to the list.
			ScripturesConstants.sBackId = ScripturesConstants.kBackIdHighlightVerse;
			
			if( null != mApp )
				mApp.pushLocationStack(ScripturesConstants.kBackIdHighlightVerse);
	
			String title =  mHighlights.get(pos).getTitle();
			// A missing title is shown as empty in the title bar, while the verse view still
			// receives the raw value.
			if( title == null )
				title = "";
			mTitlebar.setNewTitle(title, 26);
	
			int start = mHighlights.get(pos).getStartVerseNumber();
			int end   = mHighlights.get(pos).getEndVerseNumber();
	
			// The range is inclusive: start 3 and end 5 give {3, 4, 5}. A new view is built only
			// when end is not below start.
			if(end >= start) {
				int[] verseNumbers = new int[end-start+1];
				for(int i=0; i<verseNumbers.length; i++) {
					verseNumbers[i] = start+i;
				}
				mVerseView = new VerseAdapterView(this, mHighlights.get(pos).getChapterId(), true, start, mHighlights.get(pos).getTitle(), false, mTitlebar);
				mVerseView.setVerseStandout(verseNumbers);
			}
			mTagVerseLayout.addView(mVerseView);
	
		} catch (DataBaseException e) {
			Toast.makeText(this, "Database not current", Toast.LENGTH_LONG).show();
			e.printStackTrace();
		} catch (NegativeArraySizeException negativeE) {
			Log.e("HighlightsActivity", "Threw NegativeArraySizeException in highlightVerse");
			negativeE.printStackTrace();
		} catch (Exception e) {
			Log.e("HighlightsActivity", "Threw Exception in highlightVerse");
			e.printStackTrace();
		}
		
	}
	
	@Override
	public boolean  onCreateOptionsMenu(Menu menu) {
		
		if (null!=mMenuManager && null!=menu) {
			mMenuManager.setMenu(this, menu);
		}
		
		return true;

	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (null!=mMenuManager && null!=item) {
			mMenuManager.onMenuClick(this, item, false);
		}
		
		return false;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		if( mVerseView != null ) {
			mVerseView.changeOrientation(newConfig.orientation);
		}		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  {

		if(keyCode == KeyEvent.KEYCODE_BACK) {

			if(mVerseView != null && mVerseView.showingCitations()) {
				mVerseView.hideCitations();
				return true;
			}
			
			// Popping happens on every back press that is not closing citations, even when neither
			// branch below matches.
			int backLocation = mApp.popLocationStack();
			
			// Leaving the list starts the Scriptures activity and finishes this one, then falls
			// through to the default handling below.
			if(backLocation == ScripturesConstants.kBackIdHighlight ) {
	    		Intent mainIntent = new Intent(this, Scriptures.class);
	    		startActivity(mainIntent);
	    		finish();
			} else if(backLocation == ScripturesConstants.kBackIdHighlightVerse || backLocation == 15 ) {
				setHighlight();
			return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	
	}
	
	/**
	 * Refills the list like displayHighlight, in the same list view so its listeners stay, but
	 * leaves mHighlightRefLayout visibility as it is.
	 */
	private void setHighlight() {

		try {

			mTitlebar.setNewTitle("Highlights", 0);
			mTagLayout.setVisibility(LinearLayout.VISIBLE);
			mTagVerseLayout.setVisibility(LinearLayout.GONE);
			
			HighLightDAO hlDAO = new HighLightDAO(this);
			
			mHighlights = hlDAO.fetchAllWithCriteria("action <> 3", null, null, null, null);
			hlDAO.close();
			
			ChapterDAO chapterDAO = new ChapterDAO(HighlightsActivity.this);
			mHighlights = chapterDAO.getTitleForHighLight(mHighlights);
			chapterDAO.close();
			Collections.sort(mHighlights, new HighlightComparator());
			
	        mHighlightListView.setFastScrollEnabled(true);
			mHighlightListView.setAdapter(new HighlightAdapter( this, mHighlights));
			
			// The same list view is re-added, so the layout is cleared first; adding a view that
			// already has a parent throws.
			mTagLayout.removeAllViews();
			mTagLayout.addView(mHighlightListView);
			ScripturesConstants.sBackId = ScripturesConstants.kBackIdHighlight;
			mApp.pushLocationStack(ScripturesConstants.kBackIdHighlight);
		
		} catch (Exception ex) {
			 Log.e("HighlightsActivity", "Threw Exception in setHighlight - message: " + ex.getMessage());
			 ex.printStackTrace();
		}
		
	}
	
	/*
	 * Used to sort Highlights by title (name).
	 */
	class HighlightComparator implements Comparator<Highlight>{

		@Override
		public int compare(Highlight object1, Highlight object2) {

			int result = 0;
			
			// Null entries count as equal to anything.
			if( object1 == null || object2 == null )
				return result;
				
			try {
				
			// Plain String compareTo, so order is by character value and capitals sort before
			// lower case.
			result = object1.getTitle().compareTo(object2.getTitle());
			
			} catch( Exception e) {
				// Reached when a title is null; the pair is logged and counts as equal.
				Log.e("HighlightsActivity comparator", "threw an exception trying to compare highlights");
				
				if( object1 != null )
					Log.e("HighlightsActivity comparator", "firstHighlight title: " + object1.getTitle());
				if( object2 != null )
					Log.e("HighlightsActivity comparator", "secondHighlight title: " + object2.getTitle());
			    e.printStackTrace();
			}
			
			return result;
		}

	}

}
