/*
 * Browses user tags in three levels inside one activity: the tag list, the verse references under
 * a chosen tag, and a single verse. Each level has its own LinearLayout container and only one is
 * visible at a time. Showing a level sets ScripturesConstants.sBackId and pushes the same id onto
 * the application's location stack, and onKeyDown pops that stack to decide which level to rebuild
 * or whether to leave for Scriptures. Tags are reloaded from TagDAO each time a level is built,
 * and deleting a tag updates its action field rather than removing the row. mTagPosition carries
 * the chosen tag between levels.
 */
package com.solletor.scriptures;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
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
import com.solletor.scriptures.adapter.TagAdapter;
import com.solletor.scriptures.adapter.TagReferenceAdapter;
import com.solletor.scriptures.dao.ChapterDAO;
import com.solletor.scriptures.dao.TagDAO;
import com.solletor.scriptures.dao.TagReferenceDAO;
import com.solletor.scriptures.dto.Tag;
import com.solletor.scriptures.dto.TagReference;
import com.solletor.scriptures.util.DataBaseException;
import com.solletor.scriptures.util.MenuManager;
import com.solletor.scriptures.util.ScripturesInterfaceListener;
import com.solletor.scriptures.util.TitleComponent;
import com.solletor.scriptures.util.Util;
import com.solletor.scriptures.views.VerseAdapterView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class TagActivity extends BaseActivity {
	
	//TitleBar
	private TitleComponent mTitlebar;
	private ListView mTagListView;
	private ListView mTagReferenceView;
	/**
	 * Replaced by refreshTags and sorted by name; positions in the tag list index into this list.
	 */
	private ArrayList<Tag> mTags;
	/**
	 * References for the chosen tag in the order the query returned them.
	 */
	private ArrayList<TagReference> mTagReferences;
	/**
	 * Titled references sorted by title; this list backs the reference ListView.
	 */
	private ArrayList<TagReference> mTitledTagReferences;
	private VerseAdapterView mVerseView;
	
	private ScripturesApplication mApp;
	private MenuManager mMenuManager;
	private LinearLayout mTagLayout;
	private LinearLayout mTagReferenceLayout;
	private LinearLayout mTagVerseLayout;
	private LinearLayout mNewTagLayout;
	private LinearLayout mCancelSaveLayout;
	/**
	 * Position of the tag last opened, kept so Back from a verse can rebuild that tag's reference
	 * list.
	 */
	private int mTagPosition;
	
	/**
	 * Ids for the tag long-press menu; each item also has its own click listener.
	 */
	private static final int VIEW_ITEM_ID = Menu.FIRST +0;
	private static final int DELETE_ITEM_ID = Menu.FIRST +2;
	private static final int CANCEL_ITEM_ID = Menu.FIRST +3;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.setupWindowProperties(this);
				
		if(ScripturesConstants.sPersistence!=null)
			ScripturesConstants.sPersistence.setActivity(ScripturesConstants.kTagsMode);
		

		mApp = (ScripturesApplication)getApplicationContext();
		
		setContentView(R.layout.tag);
		mMenuManager = new MenuManager();
		mTitlebar = (TitleComponent) findViewById(R.id.title);
		mTagLayout = (LinearLayout) findViewById(R.id.TagContent);
		mTagVerseLayout = (LinearLayout) findViewById(R.id.Tag_Verse_Content);
		mTagReferenceLayout = (LinearLayout) findViewById(R.id.Tag_Reference_Content);	
	
		// setTag must run before the listeners below are set, because its first call creates
		// mTagListView.
		this.setTag();
		
		mTitlebar.setListener(new ScripturesInterfaceListener() {
			
			@Override
			public void onSave(int m) {}
			
			@Override
			public void onAdd(int m) {}
			
			@Override
			public void ChangeLayout(int direction) { 
				// Chapter navigation from the title bar is forwarded to the verse view only while
				// one exists.
				if(mVerseView != null){
					mVerseView.changeChapter(direction, mTitlebar);
				}
			}
		});
		
		mTagListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				mTagPosition = position;
				setTagReference(mTagPosition);
			}
		});
		
	
			
		mTagListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
										
			@Override
			public void onCreateContextMenu(ContextMenu contextMenu, View view,
					ContextMenu.ContextMenuInfo menuInfo) {
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
				final int position = info.position;
				contextMenu.setHeaderTitle("Options");
				contextMenu.add(0, VIEW_ITEM_ID, 0, "View")
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					
					public boolean onMenuItemClick(MenuItem item) {
						mTagPosition = position;
						setTagReference(mTagPosition);
						return false;
					}
				});
			
				contextMenu.add(0, DELETE_ITEM_ID, 0, "Delete")
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
		
					public boolean onMenuItemClick(MenuItem item) {
						// Deletion only marks the tag with kActionDelete and updates it, keyed by
						// its id when nonzero and otherwise by its temporary id.
						TagDAO dao = new TagDAO(TagActivity.this);
						Tag tag = mTags.get(position);
						tag.setAction(ScripturesConstants.kActionDelete);
			
						if(tag.getId() != 0){
							dao.update(tag, tag.getId());
						} else{
							dao.update(tag, tag.getTempId());
						}
			
						dao.close();
						refreshTags();
						// A new adapter is needed because refreshTags replaced mTags and the old
						// adapter still holds the previous list.
						mTagListView.setAdapter(new TagAdapter(TagActivity.this, mTags, true));
						return false;
					}
				});
		
				contextMenu.add(0, CANCEL_ITEM_ID, 0, "Cancel")
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			
					public boolean onMenuItemClick(MenuItem item) {
				        // Cancel does nothing; returning false lets the menu close.
				        return false;
					}
				});
			}
		});
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop(){
   		super.onStop();
   		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(ScripturesConstants.sPersistence!=null)
			ScripturesConstants.sPersistence.commit();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	/**
	 * Set the view to display the list of verse references associated with a particular Tag
	 * 
	 * @param position The position of the tag in the Tag adapter
	 */
	public void setTagReference(int position) {
		// Hides the other two levels and shows the reference container.
		mTagLayout.setVisibility(LinearLayout.GONE);
		mTagVerseLayout.setVisibility(LinearLayout.GONE);
		mTagReferenceLayout.setVisibility(LinearLayout.VISIBLE);
		
		ScripturesConstants.sBackId = ScripturesConstants.kBackIdTagReference;
		mApp.pushLocationStack(ScripturesConstants.kBackIdTagReference);
		
		mTitlebar.setNewTitle("Tags", 0);
		// Tags are reloaded first, so position is read against the current name-sorted list.
		refreshTags();
		
		int lid = mTags.get(position).getLid();
		
		TagReferenceDAO tagrefdao = new TagReferenceDAO(this);
		// The tag's lid is appended to the selection text, so a lid of 7 gives the clause
		// "tagNumber = 7".
		mTagReferences = tagrefdao.fetchAllWithCriteria("tagNumber = "+ lid, null, null, null, null);
		tagrefdao.close();
		
		ChapterDAO cDao = new ChapterDAO(this);
		// Titles come from the chapter data so that the references can be sorted by title below.
		mTitledTagReferences = cDao.getTitleForTagReference(mTagReferences);
		cDao.close();
		
		Collections.sort(mTitledTagReferences, new TagReferenceComparator());
		
		// A new ListView is built on each call and replaces whatever the container held.
		mTagReferenceView = new ListView(this);
		mTagReferenceView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		mTagReferenceView.setCacheColorHint(0);
		mTagReferenceView.setFastScrollEnabled(true);
		mTagReferenceView.setAdapter(new TagReferenceAdapter(this, mTitledTagReferences));
		
		mTagReferenceLayout.removeAllViews();
		mTagReferenceLayout.addView(mTagReferenceView);
		
		mTagReferenceView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				setTagVerse(position);
			}
		});
	}
	
	/**
	 * Set the view to display a list of Tags.
	 */
	private void setTag() {
		mTitlebar.setNewTitle("Tags", 0);
		// Made once: Back to the tags shows the same list again, with the listeners onCreate set.
		if (mTagListView == null) {
			mTagListView = new ListView(this);
			mTagListView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
			mTagListView.setCacheColorHint(0);
			mTagListView.setFastScrollEnabled(true);
		}

		mNewTagLayout = (LinearLayout) findViewById(R.id.newTagLayout);
		mCancelSaveLayout = (LinearLayout) findViewById(R.id.tagSaveCancelLayout);

	 	mTagLayout.setVisibility(LinearLayout.VISIBLE);
	 	mTagVerseLayout.setVisibility(LinearLayout.GONE);
	 	mTagReferenceLayout.setVisibility(LinearLayout.GONE);
		mNewTagLayout.setVisibility(LinearLayout.GONE);
		mCancelSaveLayout.setVisibility(LinearLayout.GONE);
		

		// Marks the tag list as the current level, both in the shared back id and on the location
		// stack.
		ScripturesConstants.sBackId = ScripturesConstants.kBackIdTag;
		mApp.pushLocationStack(ScripturesConstants.kBackIdTag);
		

		refreshTags();
		mTagListView.setAdapter(new TagAdapter(this, mTags, true));

		mTagLayout.removeAllViews();
		mTagLayout.addView(mTagListView);
	}
	
	/**
	 * Sets the view to display to the user, a single verse that correlates
	 * with the tag reference they've chosen.
	 * 
	 * @param position - The position of the tag reference to view
	 */
	protected void setTagVerse(int position) {
		// Shows only the verse container and records the verse level on the location stack.
		mTagLayout.setVisibility(LinearLayout.GONE);
		mTagReferenceLayout.setVisibility(LinearLayout.GONE);
		mTagVerseLayout.setVisibility(LinearLayout.VISIBLE);
		
		ScripturesConstants.sBackId = ScripturesConstants.kBackIdTagVerse;
		mApp.pushLocationStack(ScripturesConstants.kBackIdTagVerse);
		
 		try{
 			// The single verse number is wrapped in a one-element array because setVerseStandout
 			// takes an array of verses to highlight.
 			int[] verseNumbers = { mTagReferences.get(position).getVerseNumber() };
 			mVerseView = new VerseAdapterView(this, mTagReferences.get(position).getChapterId(), true, verseNumbers[0], mTagReferences.get(position).getTitle(), false,mTitlebar);
 			mVerseView.setVerseStandout(verseNumbers);
		}catch(DataBaseException e){
			mVerseView = null;
			Toast.makeText(this, "Database not updated", Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
		
		String title = mTagReferences.get(position).getTitle();
		// A null title becomes an empty string for the title bar.
		if(title == null){
			title = "";
		}
		
		mTitlebar.setNewTitle(title, 16);
		mTagVerseLayout.removeAllViews();
		if(mVerseView != null){
			mTagVerseLayout.addView(mVerseView);
		}
	}
	
	/**
	 * Get a new list of tags. Sorts them by name.
	 */
	private void refreshTags() {
		TagDAO dao = new TagDAO(this);
		// Tags are fetched fresh on every call and then sorted in place by name, ignoring case.
		mTags = dao.fetchAllWithCriteria("action <> 3", null, null, null);
		dao.close();
		
		Collections.sort(mTags, new TagNameComparator());
	}
	
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		mMenuManager.setMenu(this, menu);
    	return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		mMenuManager.onMenuClick(this, item, false);
	    return false;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only the verse view reacts to rotation; the two lists are left as they are.
		if(mVerseView != null){
			mVerseView.changeOrientation(newConfig.orientation);
		}
	}
	
	/**
	 * Override the functionality of the back button. Simply take the user back to the
	 * previous activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// An open citation panel is closed first and the key is consumed, so the same press
			// does not also change level.
			if(mVerseView != null && mVerseView.showingCitations()){
				mVerseView.hideCitations();
				return true;
			}
			
			// The popped value is the level now showing. On the reference list, for example, the
			// top is kBackIdTagReference, so popping it rebuilds the tag list, and setTag pushes
			// kBackIdTag again.
			int backLocation = mApp.popLocationStack();
			if(backLocation == ScripturesConstants.kBackIdTag 
					|| backLocation == 14){
				Intent mainIntent = new Intent(this, Scriptures.class);
				startActivity(mainIntent);
				// Leaving opens Scriptures and finishes this activity, then still falls through to
				// super.onKeyDown.
				finish();
			} else if(backLocation == ScripturesConstants.kBackIdTagReference){
				setTag();
				// Returning here skips super.onKeyDown, so the activity stays open on the rebuilt
				// level.
				return false;
			} else if(backLocation == ScripturesConstants.kBackIdTagVerse 
					|| backLocation == 34 
					|| backLocation == 15){
				setTagReference(mTagPosition);
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Sorts tags by name
	 *
	 */
	class TagNameComparator implements Comparator<Tag> {   
		 @Override   
		 public int compare(Tag firstTag, Tag secondTag) {   
		    // Null tags, or an exception while comparing such as a null name, leave the result at
		    // 0, so such pairs count as equal.
		    int result = 0;   
		    if(firstTag!=null && secondTag!=null){
			    try{   
			    	result = firstTag.getTagName().compareToIgnoreCase(secondTag.getTagName());   
			    } catch(Exception e){   
			    	e.printStackTrace();   
			    }   
		    }   
		    return result;
		  }
	}
	
	/**
	 * Sorts tag references by title
	 *
	 */
	class TagReferenceComparator implements Comparator<TagReference> {   
		 @Override   
		 public int compare(TagReference firstTagRef, TagReference secondTagRef) {   
		    // Same rule as the tag comparator, applied to titles: nulls or a failed comparison
		    // give 0.
		    int result = 0;   
		    if(firstTagRef!=null && secondTagRef!=null){
			    try{   
			    	result = firstTagRef.getTitle().compareToIgnoreCase(secondTagRef.getTitle());   
			    } catch(Exception e){   
			    	e.printStackTrace();   
			    }   
		    }   
		    return result;
		  }
	}
}
