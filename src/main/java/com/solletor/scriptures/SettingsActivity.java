/*
 * Shows a fixed list of setting names in a ListView built in code, and reacts to taps on four
 * rows. Account settings and inline content close this screen and open their own activities, and
 * the user guide opens on top of it. The download row asks for confirmation, then runs a
 * DownloadDatabaseTask that drives a horizontal progress dialog; when the task calls
 * onDownloadTaskCompleted, the activity relaunches itself with its own intent. The Back key reads
 * the shared ScripturesConstants.sBackId to reopen the screen that led here, and onDestroy commits
 * the shared persistence object.
 */
package com.solletor.scriptures;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.solletor.scriptures.adapter.SettingsAdapter;
import com.solletor.scriptures.server.DownloadDatabaseTask;
import com.solletor.scriptures.util.MenuManager;
import com.solletor.scriptures.util.TitleComponent;
import com.solletor.scriptures.util.Util;

public class SettingsActivity extends ScripturesBaseActivity{
	//Identifier
	private static final String kLogTag = "SettingsActivity";
	
	//Item Ids
	private static final int kAccountSettingsItem = 0;
	/**
	 * Each id is a row position in settingsNames: 0 is "Account Settings", 3 "Inline Content", 11
	 * "User Guide" and 13 "Download Database"; rows with no id here do nothing when tapped.
	 */
	private static final int kInlineContentItem = 3;
	private static final int kUserGuideItem = 11;
	private static final int kDownloadItem = 13;
	
	//TitleBar
	private TitleComponent mTitlebar;
	private ListView mSettingsListView;
	
	//Download Data
	private DownloadDatabaseTask mDownloadTask;
	/**
	 * Created on the first confirmed download and reused by later ones; each new
	 * DownloadDatabaseTask is given this same dialog.
	 */
	private ProgressDialog mDownloadProgress;
	
	
	//Menu
	private MenuManager mMenuManager;
	
	private LinearLayout mLayout;
	
	/**
	 * Row order matters: the item id constants are indexes into this array, so inserting or
	 * reordering a name changes which row opens which screen.
	 */
	String[] settingsNames = new String[] {
			"Account Settings",
			"Font Size",
			"Font",
			"Inline Content",
			"Landscape",
			"Hide Status Bar",
			"Chapter Summary",
			"Invert Color",
			"Exit With Back Button",
			"Show Text Hymns",
			"Sync Interval",
			"User Guide",
			"Version",
			"Download Database"
			};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.setupWindowProperties(this);
				
		// Records settings as the current mode on the shared persistence object; skipped when that
		// object has not been created.
		if(ScripturesConstants.sPersistence!=null)
			ScripturesConstants.sPersistence.setActivity(ScripturesConstants.kSettingsMode);

		setContentView(R.layout.set);
		
		mTitlebar = (TitleComponent) findViewById(R.id.title);
		mTitlebar.setNewTitle("Settings",0);
		mMenuManager = new MenuManager();
		
		mLayout = (LinearLayout)findViewById(R.id.settinglayout);
		
        // The list is created here and added to the layout container rather than inflated from the
        // layout file.
        mSettingsListView = new ListView(this);
    	mSettingsListView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
    	mSettingsListView.setAdapter(new SettingsAdapter(this,settingsNames));
    	mSettingsListView.setCacheColorHint(Color.WHITE);
    	mLayout.addView(mSettingsListView);
        
    	mSettingsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		    	switch(position){
	    			case kAccountSettingsItem:
	    				// finish() before startActivity takes settings off the back stack, so Back
	    				// from the account screen does not return here; the user guide case keeps
	    				// settings open underneath.
	    				finish();
		    			Intent accntIntent = new Intent(SettingsActivity.this, CreateNewAccountActivity.class);
		    			startActivity(accntIntent);
	    				break;
	    			
		    		case kInlineContentItem:
	    				finish();
		    			Intent inlineContentIntent = new Intent(SettingsActivity.this, InlineContentActivity.class);
		    			startActivity(inlineContentIntent);
	    				break;
	    			
	    			case kUserGuideItem:
	    				Intent userGuideIntent = new Intent(SettingsActivity.this, UserGuideActivity.class);
	        			startActivity(userGuideIntent);
	    				break;
	    			
	    			case kDownloadItem:
	    				getDownloadDialog().show();
	    				break;
		    	}
			}
    	});
	}
	
	@Override
	protected void onStart() {
		super.onStart();
   	 	// The Flurry session opened here is closed in onStop.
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
		// Font size and font are kept in fields until commit() writes them.
		if (ScripturesConstants.sPersistence != null)
			ScripturesConstants.sPersistence.commit();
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
		mMenuManager.onMenuClick(this, item, false);
	    return false;
	}
	
	/**
	 * A dialog alert asking the user to confirm downloading the content database.
	 */
    private AlertDialog getDownloadDialog(){
  	   // A new dialog is built on every call; only the Yes button does work, and No just lets the
  	   // dialog close.
  	   return new AlertDialog.Builder(SettingsActivity.this)
        .setIcon(R.drawable.alert_dialog_icon)
        .setTitle("Database Download")
        .setMessage(R.string.db_download_alert)
        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton){
				try{
					// The download starts only when storage is writable and getExtraSpaceRequired
					// returns 0; any other value leaves the dialog closed with nothing started.
					if(Util.verifyWritable(SettingsActivity.this)){
						
						int extrastorage = Util.getExtraSpaceRequired(SettingsActivity.this);
						if(extrastorage==0){
							if(mDownloadProgress == null){
								mDownloadProgress = new ProgressDialog(SettingsActivity.this);
								mDownloadProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
								mDownloadProgress.setMessage("Downloading Scriptures Database");
								mDownloadProgress.setCancelable(false);
								mDownloadProgress.setMax(100);
							}
				   			mDownloadTask = new DownloadDatabaseTask(SettingsActivity.this, mDownloadProgress, true, true, true);
				   			// The dialog is shown before execute so it is on screen before the
				   			// task begins reporting progress.
				   			mDownloadProgress.show();
							mDownloadTask.execute();			
						}
					}
				}catch(Exception e){
					// A failure is written to the application's debug log and sent through
					// sendDebugLog instead of being shown to the user.
					e.printStackTrace();
					ScripturesApplication app = (ScripturesApplication) getApplicationContext();
			  		app.appendToDebugLog("Caught exception in ScripturesManager.updateDatabaseDialog. Message: " + e.getMessage() + "\n");
			  		sendDebugLog();
				}
			}
		})
        .setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton){
	    	}
		})
		
        .create(); 
    }
    
    /**
	 * Override the functionality of the back button. Simply take the user back to the
	 * previous activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back starts the activity that matches sBackId; the volume, book, chapter and verses ids
		// all go to Scriptures. In every case the event is then passed on to super.onKeyDown.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			
			if (ScripturesConstants.sBackId == ScripturesConstants.kBackIdVolume || ScripturesConstants.sBackId == ScripturesConstants.kBackIdBook
					|| ScripturesConstants.sBackId == ScripturesConstants.kBackIdChapter || ScripturesConstants.sBackId == ScripturesConstants.kBackIdVerses) {
				Intent mainIntent = new Intent(this, Scriptures.class);
				startActivity(mainIntent);
			}
			
			else if(ScripturesConstants.sBackId == ScripturesConstants.kBackIdHighlight){
				Intent mainIntent = new Intent(this, HighlightsActivity.class);
				startActivity(mainIntent);
			}
			
			else if(ScripturesConstants.sBackId == ScripturesConstants.kBackIdBookmarkActivity){
				Intent mainIntent = new Intent(this, BookmarkActivity.class);
				startActivity(mainIntent);
			}
			
			else if(ScripturesConstants.sBackId == ScripturesConstants.kBackIdJournal){
				Intent mainIntent = new Intent(this, JournalsActivity.class);
				startActivity(mainIntent);
			}
			
			else if(ScripturesConstants.sBackId == ScripturesConstants.kBackIdHistory){
				Intent mainIntent = new Intent(this, HistoryActivity.class);
				startActivity(mainIntent);
			}
			
			else if(ScripturesConstants.sBackId == ScripturesConstants.kBackIdTag){
				Intent mainIntent = new Intent(this, TagActivity.class);
				startActivity(mainIntent);
			}
			
			else if(ScripturesConstants.sBackId == ScripturesConstants.kBackIdNotes){
				Intent studyIntent = new Intent(this, NotesActivity.class);
				startActivity(studyIntent);
			}
			
			else if(ScripturesConstants.sBackId == ScripturesConstants.kBackIdSearch || ScripturesConstants.sBackId == ScripturesConstants.kBackIdSearchToLibrary){
				Intent studyIntent = new Intent(this, SearchActivity.class);
				startActivity(studyIntent);
			}
			
			else if(ScripturesConstants.sBackId == ScripturesConstants.kBackIdContent){
				Intent studyIntent = new Intent(this, ContentActivity.class);
				startActivity(studyIntent);
			}
			
			else if(ScripturesConstants.sBackId == ScripturesConstants.kBackIdHymns){
				Intent studyIntent = new Intent(this, HymnsActivity.class);
				startActivity(studyIntent);
			}
			
			else
				if(ScripturesConstants.sPersistence.getExitOnBackKey())
					finish();
				else{
					Intent mainIntent = new Intent(this, Scriptures.class);
					startActivity(mainIntent);
				}

		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onDownloadTaskCompleted(){
		// Dismisses the progress dialog, then starts a fresh copy of this activity with the intent
		// that launched it and finishes the current one, so the screen is rebuilt after the
		// download.
		Log.i(kLogTag, "Activity " + this + " has been notified the task is complete.");

		if(mDownloadProgress != null){
			mDownloadProgress.cancel();
		}
		Intent intent = getIntent();
		startActivity(intent);
		finish();
	}
}
