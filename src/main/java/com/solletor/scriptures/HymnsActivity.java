/*
 * Lists hymns and opens the chosen one in HymnPlayerActivity. The list is either every hymn or
 * only those of the topic given by the "topic" extra. The user can sort the list by number or
 * title, or narrow it with search text. mHymns holds the list: the loader methods replace it from
 * HymnDAO, the sorts reorder it in place and notify the adapter, and searchHymns and refreshHymns
 * hand it to the adapter through refreshData. onCreate must load mHymns before it builds the
 * adapter, since the adapter is constructed from that list.
 */
package com.solletor.scriptures;

import android.app.ListActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.solletor.scriptures.adapter.HymnsAdapter;
import com.solletor.scriptures.dao.HymnDAO;
import com.solletor.scriptures.dto.Hymn;
import com.solletor.scriptures.server.SetupHymnsDatabaseTask;
import com.solletor.scriptures.util.MenuManager;
import com.solletor.scriptures.util.ScripturesInterfaceListener;
import com.solletor.scriptures.util.TitleComponent;
import com.solletor.scriptures.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class HymnsActivity extends ListActivity {

	/**
	 * Stays -1 while every hymn is listed; otherwise it holds the topic read from the launching
	 * intent.
	 */
	private int mTopicId;	
	private TitleComponent mTitlebar;
	private EditText mSearchText;
	private Button mNumericButton;
	private Button mAlphabeticButton;
	private ArrayList<Hymn> mHymns;
	private ListView mListView;
	private HymnsAdapter mHymnAdapter;
	/**
	 * True while every hymn is listed. The titlebar button checks it to decide between opening the
	 * topics screen and reloading all hymns.
	 */
	private boolean mShowingTopic;
	private SearchTextWatcher mSearchTextChangedListener;
    private MenuManager mMenuManager;
    

	@Override
	protected void onCreate(Bundle bundleInfo) {
		super.onCreate(bundleInfo);
		Util.setupWindowProperties(HymnsActivity.this);
		
		// These defaults mean "all hymns", which is the mode kept when the intent carries no
		// extras.
		mShowingTopic = true;
		mTopicId = -1;
		
		if(ScripturesConstants.sPersistence != null) {
			ScripturesConstants.sPersistence.setActivity(ScripturesConstants.kHymnsMode);
		}

		setContentView(R.layout.hymns);
		
        mMenuManager = new MenuManager();
		
		ScripturesConstants.sBackId = ScripturesConstants.kBackIdHymns;
		
		SetupHymnsDatabaseTask hymnSetupTask = new SetupHymnsDatabaseTask(HymnsActivity.this);
		hymnSetupTask.execute();
		
		mTitlebar = (TitleComponent)findViewById(R.id.title);
		mTitlebar.setNewTitle("Hymns", 31);

		mSearchTextChangedListener = new SearchTextWatcher(this);
		mSearchText = (EditText)findViewById(R.id.searchText);
		mSearchText.addTextChangedListener(mSearchTextChangedListener);
		// Selecting all text on focus lets a new query replace the previous one in a single tap.
		mSearchText.setSelectAllOnFocus(true);
		
		mNumericButton = (Button)findViewById(R.id.numericSort);
		mNumericButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				sortNumeric();
			}
		});

		mAlphabeticButton = (Button)findViewById(R.id.alphabeticSort);
		mAlphabeticButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				sortAlphabetic();
			}
		});
		
		mListView = (ListView)findViewById(android.R.id.list);
		mListView.setCacheColorHint(Color.WHITE);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {  
	            // The click position is used directly as an index into mHymns. This only works
	            // while mHymns holds the rows the adapter shows, in the same order. The sorts and
	            // searchHymns keep the two aligned.
	            Hymn selectedHymn = mHymns.get(position);	            
	            showHymn(selectedHymn);
			}
		});
		mListView.setFastScrollEnabled(true);

		Intent myIntent = getIntent();
		Bundle bundle = myIntent.getExtras();

		if (bundle != null) {
			// Bundle.getInt returns 0 when the key is absent. So extras without "topic" load topic
			// 0, not the all-hymns list.
			mTopicId = bundle.getInt("topic");
		}

		// if no topic, show all hymns
		if(mTopicId == -1) {
			getAllHymns();
			mShowingTopic = true;
			mTitlebar.setTopicsButtonText("Topics");
		} else {
			getHymnsByTopic(mTopicId);
			mShowingTopic = false;
			mTitlebar.setTopicsButtonText("All");
		}
		
		// Later loads replace mHymns with a new list, so each later load must be passed on through
		// refreshData.
		mHymnAdapter = new HymnsAdapter(this, mHymns);
		mListView.setAdapter(mHymnAdapter);
		
		mTitlebar.setListener(new ScripturesInterfaceListener() {	
			@Override
			public void onAdd(int textId) {
				// In all-hymns mode the button (labelled "Topics") opens TopicsActivity. In topic
				// mode (labelled "All") it reloads every hymn in place and flips the label and the
				// flag back.
				if(mShowingTopic) {
					Intent topicsIntent = new Intent(HymnsActivity.this, TopicsActivity.class);
					startActivity(topicsIntent);
				} else {
					getAllHymns();
					mHymnAdapter.refreshData(mHymns);
					mShowingTopic = true;
					mTitlebar.setTopicsButtonText("Topics");
				}
			}

			// Required by the listener interface; nothing to save on this screen.
			@Override
			public void onSave(int textId) {
			}

			@Override
			public void ChangeLayout(int layoutMode) {				
			}
		});
	}


	@Override
	protected void onStart() {
	   super.onStart();
	   // Opens the analytics session; onStop ends it, so each start is matched by one end.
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
	protected void onDestroy() {
		super.onDestroy();
		
	   	// Commits the persisted state, which includes the hymns mode recorded in onCreate.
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

		// Menu handling is left to MenuManager, and false is returned whatever it did with the
		// item.
		mMenuManager.onMenuClick(HymnsActivity.this, item, false);
		
		return false;
	}
    
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
        
	    super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    boolean result;
	  
	    // Back opens the main Scriptures screen and finishes this one. It returns false without
	    // passing the key to the superclass.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	// Back key pressed
	    	Intent mainIntent = new Intent(HymnsActivity.this, Scriptures.class);
	    	startActivity(mainIntent);
	    	finish();
	    	
	    	result = false;
	    } else {
	        result = super.onKeyDown(keyCode, event);
	    }

	    return result;
	}


	/**
	 * The bold button marks the active order. The sort reorders mHymns, the list that item clicks
	 * index, in place, and the adapter is then told to redraw.
	 */
	private void sortNumeric() {
		mNumericButton.setTypeface(null, Typeface.BOLD);
		mAlphabeticButton.setTypeface(null, Typeface.NORMAL);
		
		Collections.sort(mHymns, new HymnIdComparator());

		mHymnAdapter.notifyDataSetChanged();
	}
	
	
	private void sortAlphabetic() {
		mAlphabeticButton.setTypeface(null, Typeface.BOLD);
		mNumericButton.setTypeface(null, Typeface.NORMAL);
		
		Collections.sort(mHymns, new HymnNameComparator());
		
		mHymnAdapter.notifyDataSetChanged();
	}
	
	
	/**
	 * Replaces mHymns and closes the DAO, but leaves the adapter alone. Callers after onCreate
	 * must follow this with refreshData, as the titlebar listener does.
	 */
	public void getAllHymns() {

		HymnDAO dao = new HymnDAO();

		mHymns = dao.getHymns();
		dao.close();
	}

	
	public void getHymnsByTopic(int topicId) {

		HymnDAO dao = new HymnDAO();

		mHymns = dao.getHymnsByTopic(topicId);
		dao.close();
	
	}
	
	
	/**
	 * The hymn travels as a Serializable under "hymn". Finishing this screen removes it from the
	 * back stack, so leaving the player does not return here.
	 */
	private void showHymn(Hymn hymn) {
        
		Bundle bundle = new Bundle();
        bundle.putSerializable("hymn", hymn); 

        Intent playerIntent = new Intent(this, HymnPlayerActivity.class);
        playerIntent.putExtras(bundle);
        startActivity(playerIntent);
        
        finish();
	}

	
	/**
	 * Results arrive in the DAO's order, whichever sort button is bold. The call needs
	 * mHymnAdapter, which exists only once onCreate has finished.
	 */
	public void searchHymns(String text) {

		HymnDAO dao = new HymnDAO();

		mHymns = dao.getHymnsWithString(text);
		dao.close();
		
		mHymnAdapter.refreshData(mHymns);
	}
	
	
	/**
	 * The null check makes this a no-op if it runs before onCreate has built the adapter.
	 */
	public void refreshHymns() {

		if(mHymnAdapter != null) {
			mHymnAdapter.refreshData(mHymns);
		}
	}
	    
    
    /**
     * Orders hymns by id parsed as an integer. For example, ids "9" and "10" compare as 9 < 10,
     * whereas as strings "10" would sort first. A non-numeric id makes parseInt throw; the
     * exception is logged and the pair is reported equal (0). A null hymn also gives 0.
     */
    class HymnIdComparator implements Comparator <Hymn> {

        public int compare(Hymn firstHymn, Hymn secondHymn) {
        	int result = 0;

        	if((firstHymn != null) && (secondHymn != null)) {

        		try {
        			// The id is an integer - so we need to treat it as one for sorting to work properly
        			Integer firstHymnId  = Integer.parseInt(firstHymn.getId());
        			Integer secondHymnId = Integer.parseInt(secondHymn.getId());
        			
        			result = firstHymnId.compareTo(secondHymnId);
        		} catch(Exception e) {
        			Log.e("HymnsActivity comparator", "threw an exception trying to compare highlights");
        			
        			if(firstHymn != null) {
        				Log.e("HymnsActivity comparator", "firstHymn title: " + firstHymn.getId());
        			}

        			if(secondHymn != null) {
        				Log.e("HymnActivity comparator", "secondHymn title: " + secondHymn.getId());
        			}

        			e.printStackTrace();
        		}
        	}
        	
        	return result;
        }
    }
    
    
    /**
     * Orders hymns by title, ignoring case. For example, "abide" vs "Amazing" compares 'b' with
     * 'm', so "abide" sorts first. A null title throws inside the try, and the pair is logged and
     * reported equal.
     */
    class HymnNameComparator implements Comparator <Hymn> {

        public int compare(Hymn firstHymn, Hymn secondHymn) {
        	int result = 0;

        	if((firstHymn != null) && (secondHymn != null)) {
        		
        		try {
        			result = firstHymn.getTitle().compareToIgnoreCase(secondHymn.getTitle());
        		} catch(Exception e) {
        			Log.e("HymnsActivity comparator", "threw an exception trying to compare highlights");
        			
        			if(firstHymn != null) {
        				Log.e("HymnsActivity comparator", "firstHymn title: " + firstHymn.getTitle());
        			}

        			if(secondHymn != null) {
        				Log.e("HymnActivity comparator", "secondHymn title: " + secondHymn.getTitle());
        			}

        			e.printStackTrace();
        		}
        	}
        	
        	return result;
        }
    }
}
