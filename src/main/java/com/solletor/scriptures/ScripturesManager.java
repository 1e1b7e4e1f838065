/*
 * Runs the startup screen: it shows a splash image, makes sure a storage location and the content
 * databases are in place, then opens the screen saved as the last activity mode. onResume drives
 * the flow through setupStorageLocationAndGetDatabase, which either runs the storage-location
 * dialogs or goes straight to getDatabase; the chosen location is kept in the shared
 * ScripturesConstants.sPersistence. getDatabase checks the local files and the server version, and
 * each path ends in a dialog, a DownloadDatabaseTask, or a message to loadContent. loadContent
 * waits kSplashTime and then triggers splashHandler, which starts the next activity and sets
 * mAppLaunch, so the following onResume stops the service and finishes this screen.
 * mDownloadInProgress is shared by all these steps so that a running download is neither prompted
 * for nor started again.
 */
package com.solletor.scriptures;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.flurry.android.FlurryAgent;
import com.solletor.scriptures.dao.AccountDAO;
import com.solletor.scriptures.dao.DataBaseHelper;
import com.solletor.scriptures.dao.LocalDataBaseHelper;
import com.solletor.scriptures.dto.Account;
import com.solletor.scriptures.server.DownloadDatabaseTask;
import com.solletor.scriptures.server.HttpManager;
import com.solletor.scriptures.server.SetupHymnsDatabaseTask;
import com.solletor.scriptures.util.ScripturesPersistence;
import com.solletor.scriptures.util.Util;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class ScripturesManager extends ScripturesBaseActivity {
	/**
	 * File name of the main content database, joined to Util.getStoragePrefix() in getDatabase;
	 * whether it exists as a regular file decides if the full download is offered.
	 */
	private static final String kDatabaseName = "scriptures.sqlite";
	/**
	 * Joined to the same storage prefix; citationsDatabaseExists only checks that this file
	 * exists, not what it holds.
	 */
	private static final String kCitationsDatabaseName = "citations.sqlite";
	
	/**
	 * Version-check endpoint; getCurrentDatabaseVersion appends the app's version name to the
	 * trailing version= parameter and passes the result through HttpManager.serverUrl.
	 */
	private static final String kDatabaseUrl = "https://app-downloads.example/download/checkdb.html?device=android&lang=en&version=";
	
	// Free space needed to store all of the downloaded content
	private static final long kRequiredFreeSpace = ScripturesApplication.sTotalSpaceRequired;
		
	/**
	 * Copied from persistence on each setupStorageLocationAndGetDatabase call; the value
	 * ScripturesConstants.kUnknownStorageLocation sends startup into the location dialogs.
	 */
	private int mStorageLocation = 0;
	/**
	 * Each Yes button assigns a new task here just before calling execute on it.
	 */
	private DownloadDatabaseTask mDownloadTask;
	/**
	 * Built once by initializeProgressDialog and reused by every later download; loadContent
	 * cancels it when a download completes.
	 */
	private ProgressDialog mDownloadProgress;
	/**
	 * Set true just before a download starts and back to false only in loadContent; while it is
	 * true, onResume and getDatabase show no prompts, so returning to the screen mid-download does
	 * not start a second download.
	 */
	private boolean mDownloadInProgress = false;	
	
	/**
	 * Application object, set first in onCreate; the debug log and storage checks go through it,
	 * so later methods rely on onCreate having run.
	 */
	private ScripturesApplication mApp;
	/**
	 * Created with the activity, so its posts run on the main thread; getDatabase uses it to bring
	 * the version-check result back from its worker thread before touching any dialog.
	 */
	final Handler mHandler = new Handler();
	/**
	 * Milliseconds that loadContent waits before splashHandler opens the next screen, which keeps
	 * the splash image up for 2 seconds.
	 */
	private static final long kSplashTime = 2000;
	
	/**
	 * Set by splashHandler when it starts the next activity; when the user comes back to this
	 * screen, onResume sees it, clears it, stops ScripturesServices and finishes instead of
	 * repeating startup.
	 */
	private boolean mAppLaunch = false;
	
	/**
	 * Version the local database must match; these defaults (1.5) stay in force unless
	 * getCurrentDatabaseVersion reads a different pair from the server.
	 */
	private int mCurrentMajorVersion = 1;
	private int mCurrentMinorVersion = 5;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Any failure in the setup below is caught at the end, written to the debug log and sent
		// with sendDebugLog, and the activity carries on with whatever was already set up.
		try {
			mApp = ((ScripturesApplication) getApplicationContext());
			// The debug log is cleared on every creation, so a sent log covers only this startup.
			mApp.clearDebugLog();
			mApp.appendToDebugLog("\nScripturesManager.onCreate\n");
			
			// Persistence is a shared static that may already exist from an earlier screen; it is
			// built only when missing, so an existing instance is reused.
			if (ScripturesConstants.sPersistence == null) {
				ScripturesConstants.sPersistence = new ScripturesPersistence(getApplicationContext());
			}
			
			Window win = getWindow();
	    
			int screenHeight = win.getWindowManager().getDefaultDisplay().getHeight();
			int screenWidth = win.getWindowManager().getDefaultDisplay().getWidth();

			// Only change the window features when the window has a real size
			if ((screenHeight > 1) && (screenWidth > 1)) {
			    // "Disable" the title bar
				if ((ScripturesConstants.sPersistence != null) && (ScripturesConstants.sPersistence.getHideStatusMode())) {
					// Full screen is applied only when the saved hide-status setting is on;
					// otherwise the status bar stays visible.
					win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
			             WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
			    // requestWindowFeature has to run before the setContentView call further down,
			    // which is why the window setup comes before the splash view is attached.
			    requestWindowFeature(Window.FEATURE_NO_TITLE);
			    requestWindowFeature(Window.FEATURE_PROGRESS);
			}
			mApp.appendToDebugLog("ScripturesManager.onCreate - initialized window settings\n");
			
			// Reset the sync count
			if (ScripturesConstants.sPersistence != null) {
				// Each launch starts the stored sync count again from zero.
				ScripturesConstants.sPersistence.setSyncCount(0);
			}
	    
			ImageView splashView = new ImageView(this);
			// The splash image fills the whole content area in both directions.
			splashView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
			splashView.setBackgroundResource(R.drawable.droid_splash_black);
			setContentView(splashView);
			mApp.appendToDebugLog("ScripturesManager.onCreate - setup splash view\n");
		
			// Initialize the http clients
			HttpManager.loadHttp();
		
			// A failed history-table rename is ignored, so startup goes on with the table as it
			// is; the helper is closed either way.
			LocalDataBaseHelper localDBHelper = null;
			try {
				localDBHelper = new LocalDataBaseHelper();
				localDBHelper.renameHistoryTable();
			} catch (Exception e) {
			} finally {
				if (localDBHelper != null) localDBHelper.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			mApp.appendToDebugLog("Caught exception in ScripturesManager.onCreate. Message: " + ex.getMessage() + "\n");
			sendDebugLog();
		}
	}
	
	/** Called when the activity is about to be visible */
	@Override
	protected void onStart() {
		Util.log("ScripturesManager", "Called onStart");
		super.onStart();
		// Starts the analytics session for this screen; onStop ends it, so the two calls stay
		// paired with the time the screen is visible.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	/** Called when the activity will start interacting with the user */
	@Override
	protected void onResume() {
		Util.log("ScripturesManager", "Called onResume");
		super.onResume();
		mApp.appendToDebugLog("ScripturesManager.onResume\n");
		// mAppLaunch is true only after splashHandler has opened another screen, so this branch
		// runs when the user returns here; finishing at that point means the startup flow is not
		// run a second time.
		if (mAppLaunch) {
			mApp.appendToDebugLog("ScripturesManager.onResume: app launch - stopping ScripturesService\n");
			mAppLaunch = false;
		
			Intent serviceIntent = new Intent(this, ScripturesServices.class);
			stopService(serviceIntent);
			finish();
		} else if (!mDownloadInProgress) {
			try {
				setupStorageLocationAndGetDatabase();
			} catch (Exception ex) {
				mApp.appendToDebugLog("Threw an exception in ScripturesManager.onResume - trying to setup storage location and get database. Message" + ex.getMessage()  + "\n");
				ex.printStackTrace();
				sendDebugLog();
			}
		}
	}
  
	/** Called when the activity loses direct focus */
	@Override
	protected void onPause() {
		Util.log("ScripturesManager", "Called onPause");
		super.onPause();
	}
  
	/** Called when the activity is no longer visible */
	@Override
	protected void onStop() {
		Util.log("ScripturesManager", "Called onStop");
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
  
	/** Called when the activity is finished */
	@Override
	protected void onDestroy() {
		Util.log("ScripturesManager", "Called onDestroy");
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A child screen that returns RESULT_OK closes this screen as well; any other result goes
		// to the base class.
		if (resultCode == Activity.RESULT_OK) {
			finish();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onDownloadTaskCompleted() {
		// Continues startup through the same loadContent message used when no download was needed,
		// which also cancels the progress dialog and clears mDownloadInProgress.
		loadContent.sendMessage(Message.obtain(loadContent));
	}
	  
	/*
	 * Pick the storage location if none is set yet, otherwise check the database.
	 */
	private void setupStorageLocationAndGetDatabase() {	
		mApp.appendToDebugLog("ScripturesManager.setupStorageLocationAndGetDatabase\n");
		if (!mDownloadInProgress) {
			
			if (ScripturesConstants.sPersistence != null) {
				// If persistence is missing, mStorageLocation keeps its previous value, which is 0
				// at first.
				mStorageLocation = ScripturesConstants.sPersistence.getStorageLocation();			
				mApp.appendToDebugLog("ScripturesManager.setupStorageLocationAndGetDatabase - storage location is: " + ScripturesConstants.sPersistence.getStorageLocation() + "\n");
			}
			
			// An unknown location, including one reset by the not-enough-space dialogs, starts the
			// location dialogs; any other value goes straight to the database checks.
			if (mStorageLocation == ScripturesConstants.kUnknownStorageLocation) {
				setupStorageLocation();
			} else {
				getDatabase();				
			}
		}
	}
	
	private void getDatabase() {
		mApp.appendToDebugLog("ScripturesManager.getDatabase\n");
		// Set up the hymns table, now that the storage location is chosen
		SetupHymnsDatabaseTask hymnSetupTask = new SetupHymnsDatabaseTask(ScripturesManager.this);
		// The hymns setup task is started on every call, before the file checks below and whatever
		// they decide.
		hymnSetupTask.execute();
		// Check for database existence
		File file = new File(Util.getStoragePrefix() + kDatabaseName);
		// isFile is false both for a missing path and for a directory, so either case leads to the
		// full-download prompt.
		if (!file.isFile()) {
			// If the file doesn't exist, always ask the user about downloading it. (if there is no database, they can't do anything in the app)
			if (!mDownloadInProgress) {
				mApp.appendToDebugLog("Database not found at: " + file.getAbsolutePath() + "\n");
				Util.log("ScripturesManager", "getDatabase - couldn't find database file at: " + Util.getStoragePrefix() + kDatabaseName);
				mApp.appendToDebugLog("No database exists - need to download\n");
				AlertDialog.Builder builder = noDatabaseDialog();
				AlertDialog alert = builder.create();
				alert.show();
			}
		} else {
			// Check the database version and update if there's a newer version. The check asks the
			// server, so it runs on a worker thread, and the prompts follow on the main thread.
			new Thread(new Runnable() {
				// Runs on a worker thread because isDatabaseCurrent may wait on the server, up to
				// the 3 s connect and 5 s read timeouts, and it also opens the local database.
				public void run() {
					final boolean databaseCurrent = isDatabaseCurrent();
					// Only the boolean crosses back to the main thread; every dialog and message
					// below is handled there.
					mHandler.post(new Runnable() {
						public void run() {
							// The screen may have closed while the server answered.
							if (isFinishing() || isDestroyed()) {
								return;
							}
							// The checks go in a fixed order and only the first failing one shows
							// a dialog: outdated database, then missing citations, then missing
							// hymn images; when all pass, loadContent is signalled. A No on any of
							// these dialogs also signals loadContent. For example, a current
							// database with no citations file shows only the citations dialog,
							// even if the images are missing too.
							if (!mDownloadInProgress && !databaseCurrent) {
							    mApp.appendToDebugLog("Database exists but is not current - need to upgrade\n");				
							    mApp.appendToDebugLog("Storage location: " + Util.getStoragePrefix() + kDatabaseName + "\n");
							    AlertDialog.Builder builder = updateDatabaseDialog();
							    AlertDialog alert = builder.create();
							    alert.show();
							} else if (!mDownloadInProgress && !citationsDatabaseExists()) {
								mApp.appendToDebugLog("Need to install citations database\n");
								AlertDialog.Builder builder = installCitationsDatabaseDialog();
								AlertDialog alert = builder.create();
							    alert.show();
							} else if (!mDownloadInProgress && !hymnsImagesExist()) {
								mApp.appendToDebugLog("Need to install hymns images\n");
								AlertDialog.Builder builder = installHymnsImagesDialog();
								AlertDialog alert = builder.create();
							    alert.show();		    
							} else if (!mDownloadInProgress) {
					    		mApp.appendToDebugLog("Database exists and is current - start the app\n");
					    		loadContent.sendMessage(Message.obtain(loadContent));
					    	}
						}
					});
				}
			}).start();
		}
	}
	
	/**
	 * Offers the full download when the main database file is missing; answering No finishes the
	 * screen, because nothing else in the app can run without it.
	 */
	private AlertDialog.Builder noDatabaseDialog() {
		mApp.appendToDebugLog("called noDatabaseDialog\n");
		return new AlertDialog.Builder(this)
				.setIcon(R.drawable.alert_dialog_icon)
	            .setTitle("Database Download")
	            .setMessage(R.string.no_database_alert)
	            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	                @Override
					public void onClick(DialogInterface dialog, int whichButton) {
	                	try {
	    					mApp.appendToDebugLog("Download database = yes\n");
	    					// A download starts only when storage is writable and
	    					// getExtraSpaceRequired returns 0; any non-zero value is shown in
	    					// megabytes by notEnoughSpaceDialog, whose OK finishes the screen.
	    					if (Util.verifyWritable(ScripturesManager.this)) {
	    						int spaceRequired = Util.getExtraSpaceRequired(ScripturesManager.this);
	    						if (spaceRequired == 0) {
	    							mApp.appendToDebugLog("starting database download task\n");
	    							// The flag is set before the dialog and the task are created,
	    							// so any onResume during the download skips the startup
	    							// checks.
	    							mDownloadInProgress = true;
	    							initializeProgressDialog();
	    							// The three boolean flags differ by dialog: all true here,
	    							// (true, true, false) for an update, (false, true, false) for
	    							// citations and (false, false, true) for hymn images.
	    							mDownloadTask = new DownloadDatabaseTask(ScripturesManager.this, mDownloadProgress, true, true, true);				
		    						// The progress dialog is handed to the task and shown before
		    						// execute is called.
		    						mDownloadProgress.show();
		    						mDownloadTask.execute();
	    						} else {
	    							AlertDialog.Builder builder = notEnoughSpaceDialog(spaceRequired);
	    							AlertDialog alert = builder.create();
	    						    alert.show();
	    						}
	    					} else {
	    						AlertDialog.Builder builder = cardNotWritableDialog();
	    						AlertDialog alert = builder.create();
	    					    alert.show();
	    					}
	                	} catch (Exception ex) {
	                		// Failures are logged and the debug log is sent; no further dialog
	                		// follows.
	                		ex.printStackTrace();
	                		mApp.appendToDebugLog("Caught exception in ScripturesManager.noDatabaseDialog. Message: " + ex.getMessage() + "\n");
	                		
							sendDebugLog();
	                	}
	                }
	            })
	            .setNegativeButton("No", new DialogInterface.OnClickListener() {
	                @Override
					public void onClick(DialogInterface dialog, int whichButton) {
	                	mApp.appendToDebugLog("Download database = no\n");
	                	finish();
	                }
	            });
	}
	
	/**
	 * Offers to replace an outdated database; No keeps the current copy and continues startup
	 * through loadContent.
	 */
	private AlertDialog.Builder updateDatabaseDialog() {
		mApp.appendToDebugLog("called updateDatabaseDialog\n");
		return new AlertDialog.Builder(this)
				.setIcon(R.drawable.alert_dialog_icon)
	            .setTitle("Database Download")
	            .setMessage(R.string.update_database_alert)
	            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	                @Override
					public void onClick(DialogInterface dialog, int whichButton) {
	                	try {
	    					mApp.appendToDebugLog("Update database = yes\n");
	    					if (Util.verifyWritable(ScripturesManager.this)) {
	    						int spaceRequired = Util.getExtraSpaceRequired(ScripturesManager.this);
	    						if (spaceRequired == 0) {
	    							mDownloadInProgress = true;
	    							initializeProgressDialog();
		    						mDownloadTask = new DownloadDatabaseTask(ScripturesManager.this, mDownloadProgress, true, true, false);				
		    						mDownloadProgress.show();
		    						mDownloadTask.execute();
	    						} else {
	    							mApp.appendToDebugLog("Insufficient space - please free up some space somewhere before installing\n");
	    							AlertDialog.Builder builder = notEnoughSpaceDialog(spaceRequired);
	    							AlertDialog alert = builder.create();
	    						    alert.show();
	    						}
	    					} else {
	    						AlertDialog.Builder builder = cardNotWritableDialog();
	    						AlertDialog alert = builder.create();
	    					    alert.show();
	    					}
	                	} catch (Exception ex) {
	                		ex.printStackTrace();
	                		mApp.appendToDebugLog("Caught exception in ScripturesManager.updateDatabaseDialog. Message: " + ex.getMessage() + "\n");
	                		
							sendDebugLog();
	                	}
	                }
	            })
	            .setNegativeButton("No", new DialogInterface.OnClickListener() {
	                @Override
					public void onClick(DialogInterface dialog, int whichButton) {
	                	mApp.appendToDebugLog("Update database = no\n");
	    				loadContent.sendMessage(Message.obtain(loadContent));
	                }
	            });
	}
	
	/**
	 * Offers the citations download when the main database is current but the citations file is
	 * missing; No continues startup without it.
	 */
	private AlertDialog.Builder installCitationsDatabaseDialog() {
		mApp.appendToDebugLog("called installCitationsDatabaseDialog\n");
		return new AlertDialog.Builder(this)
				.setIcon(R.drawable.alert_dialog_icon)
	            .setTitle("Citations Download")
	            .setMessage(R.string.install_citations_database_alert)
	            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	                @Override
					public void onClick(DialogInterface dialog, int whichButton) {
	                	try {
	    					mApp.appendToDebugLog("Install citations database = yes\n");
	    					if (Util.verifyWritable(ScripturesManager.this)) {
	    						int spaceRequired = Util.getExtraSpaceRequired(ScripturesManager.this);
	    						if (spaceRequired == 0) {
	    							mDownloadInProgress = true;
	    							initializeProgressDialog();
		    						mDownloadTask = new DownloadDatabaseTask(ScripturesManager.this, mDownloadProgress, false, true, false);				
		    						mDownloadProgress.show();
		    						mDownloadTask.execute();
	    						} else {
	    							AlertDialog.Builder builder = notEnoughSpaceDialog(spaceRequired);
	    							AlertDialog alert = builder.create();
	    						    alert.show();
	    						}
	    					} else {
	    						AlertDialog.Builder builder = cardNotWritableDialog();
	    						AlertDialog alert = builder.create();
	    					    alert.show();
	    					}
	                	} catch (Exception ex) {
	                		ex.printStackTrace();
	                		mApp.appendToDebugLog("Caught exception in ScripturesManager.updateDatabaseDialog. Message: " + ex.getMessage() + "\n");
	                		
							sendDebugLog();
	                	}
	                }
	            })
	            .setNegativeButton("No", new DialogInterface.OnClickListener() {
	                @Override
					public void onClick(DialogInterface dialog, int whichButton) {
	                	mApp.appendToDebugLog("Install citations database = no\n");
	    				loadContent.sendMessage(Message.obtain(loadContent));
	                }
	            });
	}
	
	/**
	 * Offers the hymn images when either of the two checked image files is missing; No continues
	 * startup without them.
	 */
	private AlertDialog.Builder installHymnsImagesDialog() {
		mApp.appendToDebugLog("called installHymnsDatabaseDialog\n");
		return new AlertDialog.Builder(this)
				.setIcon(R.drawable.alert_dialog_icon)
	            .setTitle("Hymns Download")
	            .setMessage(R.string.install_hymns_database_alert)
	            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	                @Override
					public void onClick(DialogInterface dialog, int whichButton) {
	                	try {
	    					mApp.appendToDebugLog("Install hymns database = yes\n");
	    					if (Util.verifyWritable(ScripturesManager.this)) {
	    						int spaceRequired = Util.getExtraSpaceRequired(ScripturesManager.this);
	    						if (spaceRequired == 0) {
	    							mDownloadInProgress = true;
	    							initializeProgressDialog();
		    						mDownloadTask = new DownloadDatabaseTask(ScripturesManager.this, mDownloadProgress, false, false, true);				
		    						mDownloadProgress.show();
		    						mDownloadTask.execute();
	    						} else {
	    							AlertDialog.Builder builder = notEnoughSpaceDialog(spaceRequired);
	    							AlertDialog alert = builder.create();
	    						    alert.show();
	    						}
	    					} else {
	    						AlertDialog.Builder builder = cardNotWritableDialog();
	    						AlertDialog alert = builder.create();
	    					    alert.show();
	    					}
	                	} catch (Exception ex) {
	                		ex.printStackTrace();
	                		mApp.appendToDebugLog("Caught exception in ScripturesManager.updateDatabaseDialog. Message: " + ex.getMessage() + "\n");
	                		
							sendDebugLog();
	                	}
	                }
	            })
	            .setNegativeButton("No", new DialogInterface.OnClickListener() {
	                @Override
					public void onClick(DialogInterface dialog, int whichButton) {
	                	mApp.appendToDebugLog("Install hymns database = no\n");
	    				loadContent.sendMessage(Message.obtain(loadContent));
	                }
	            });
	}
	
	/**
	 * Final step before leaving the splash, reached after a completed download, after a No on an
	 * optional download, or when every check passes; it is a Handler created with the activity, so
	 * it runs on the main thread.
	 */
	Handler loadContent = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		  super.handleMessage(msg);
		  
			// Cancelling is wrapped on its own so that a failure here still lets the flag reset
			// and the splash timer start.
			try {
				if ((mDownloadProgress != null) && (mDownloadProgress.isShowing())) {
					mDownloadProgress.cancel();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				mApp.appendToDebugLog("Caught exception in ScripturesManager.loadContent - trying to dismiss download progress. Message: " + ex.getMessage() + "\n");
			}
		  // Clearing the flag here, after any download, lets a later onResume run the startup
		  // checks again.
		  mDownloadInProgress = false;
		  
			AccountDAO dao = new AccountDAO(ScripturesManager.this);
			ArrayList<Account> accounts = dao.fetchAll();
			// The DAO is closed right after fetchAll, before the returned list is used.
			dao.close();
			// The sync service is managed only when there is at least one account, persistence
			// exists and the saved sync interval is above 0.
			if (accounts.size() > 0 && ScripturesConstants.sPersistence != null && ScripturesConstants.sPersistence.getSyncInterval() > 0) {
				// determine if we should manage the alarm
				ScripturesApplication app = ((ScripturesApplication)ScripturesManager.this.getApplicationContext());
				app.manageSyncService();
			}
			
		  // Delays the next screen by kSplashTime, which is 2000 ms.
		  splashHandler.sendMessageDelayed(Message.obtain(splashHandler), kSplashTime);
		}
	};
	
	private void initializeProgressDialog() {
		// The dialog is built only once; its range is 0 to 100 and the user cannot cancel it, so
		// it stays up until loadContent cancels it.
		if (mDownloadProgress == null) {
			mDownloadProgress = new ProgressDialog(ScripturesManager.this);
			mDownloadProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mDownloadProgress.setMessage("Downloading Scriptures Database");
			mDownloadProgress.setCancelable(false);
			mDownloadProgress.setMax(100);
		}
	}
	
	private void setupStorageLocation() { 
		mApp.appendToDebugLog("ScripturesManager.setupStorageLocation\n");
		Util.checkMediaState(this);
		
    	// There are three cases: a writable card is used directly, a card that is present but
    	// read-only stops startup with a dialog, and no card at all leads to the question of
    	// storing on the device.
    	if (mApp.isExternalStorageWritable()) {
    		mApp.appendToDebugLog("External storage is writable\n");
    		// Check free space on card
    		long freeSpace = Util.getFreeSpace(this, ScripturesConstants.kStoreOnSDCard);
	    	// Free space must be strictly greater than kRequiredFreeSpace; an equal amount counts
	    	// as not enough.
	    	if (freeSpace > kRequiredFreeSpace) {
	    		ScripturesConstants.sPersistence.setStorageLocation(ScripturesConstants.kStoreOnSDCard);
	    		getDatabase();
	    	} else {
	    		mApp.appendToDebugLog("Insufficient space on external storage: " + freeSpace + "\n");

	    		// The SD card location is saved even when space is short, so that
	    		// notEnoughSpaceDialog, which reads the saved location, picks the SD card wording;
	    		// its OK then resets the location to unknown before finishing.
	    		ScripturesConstants.sPersistence.setStorageLocation(ScripturesConstants.kStoreOnSDCard);
				
				int spaceRequired = Util.getExtraSpaceRequired(this);
				AlertDialog.Builder builder = notEnoughSpaceDialog(spaceRequired);
				AlertDialog alert = builder.create();
			    alert.show();
	    	}
    	} else if (mApp.isExternalStorageAvailable()) {
    		// Card is available, but not writable
    		mApp.appendToDebugLog("External storage available but not writable\n");
    		AlertDialog.Builder builder = cardNotWritableDialog();
			AlertDialog alert = builder.create();
		    alert.show();
    	} else {
    		// Ask if we should store the database on the device
    		mApp.appendToDebugLog("No SD card available, ask about storing on device\n");
    		AlertDialog.Builder builder = storeOnDeviceDialog();
			AlertDialog alert = builder.create();
		    alert.show();
    	}
	}
	
	/**
	 * Asked when no card is available; Yes checks the device's free space, and No ends at
	 * noStorageAvailableDialog, which finishes the screen.
	 */
	private AlertDialog.Builder storeOnDeviceDialog() {
		mApp.appendToDebugLog("called storeOnDeviceDialog\n");
		return new AlertDialog.Builder(this)
				.setIcon(R.drawable.alert_dialog_icon)
	            .setTitle("Store On Device")
	            .setMessage(R.string.storage_on_device_message)
	            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                	mApp.appendToDebugLog("Store database on device = yes\n");
	        			long freeSpace = Util.getFreeSpace(ScripturesManager.this, ScripturesConstants.kStoreOnDevice);
	        	    	// With room on the device the choice is saved and getDatabase runs;
	        	    	// otherwise the card's free space decides between offering the card and
	        	    	// showing a plain not-enough-space message.
	        	    	if (freeSpace > kRequiredFreeSpace) {
	        	    		if (ScripturesConstants.sPersistence != null) {
	        	    			ScripturesConstants.sPersistence.setStorageLocation(ScripturesConstants.kStoreOnDevice);
	        	    			mApp.appendToDebugLog("Chose to store content on Device and there is sufficient space\n");
	        	    		}
	        	    		getDatabase();
        	    		} else {
	        	    		mApp.appendToDebugLog("Insufficient space on device: " + freeSpace + "\n");
	        	    		
	        	    		long freeSpaceOnCard = Util.getFreeSpace(ScripturesManager.this, ScripturesConstants.kStoreOnSDCard);
	        	    		if (freeSpaceOnCard > kRequiredFreeSpace) {
	        	    			mApp.appendToDebugLog("Insufficient space on device - ask if it's ok to store on sd card: " + freeSpaceOnCard + "\n");
	    		    			// The device location is saved here; a Yes in
	    		    			// notEnoughSpaceOnDeviceDialog switches it to the SD card, and a
	    		    			// No resets it to unknown.
	    		    			ScripturesConstants.sPersistence.setStorageLocation(ScripturesConstants.kStoreOnDevice);
	    		    			
	    						int spaceRequired = Util.getExtraSpaceRequired(ScripturesManager.this);
	    						AlertDialog.Builder builder = notEnoughSpaceOnDeviceDialog(spaceRequired);
	    						AlertDialog alert = builder.create();
	    					    alert.show();
	        	    		} else {
	        	    			mApp.appendToDebugLog("Insufficient space anywhwere - please free up some space somewhere before installing: " + freeSpace + "    : " + freeSpaceOnCard + "\n");
	        	    			
	    		    			// Saved as device so that notEnoughSpaceDialog shows the phone
	    		    			// wording; its OK then resets the location to unknown.
	    		    			ScripturesConstants.sPersistence.setStorageLocation(ScripturesConstants.kStoreOnDevice);
	        	    			
	        	    			int spaceRequired = Util.getExtraSpaceRequired(ScripturesManager.this);
		    					AlertDialog.Builder builder = notEnoughSpaceDialog(spaceRequired);
		    					AlertDialog alert = builder.create();
							    alert.show();
	        	    		}
	        	    	}
                    }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        	mApp.appendToDebugLog("Store database on device = no\n");
                        	AlertDialog.Builder builder = noStorageAvailableDialog();
                        	AlertDialog alert = builder.create();
    					    alert.show();
                        }
                        });
	}
	
	/**
	 * Builds its message from the location saved at the moment it is called, so every caller sets
	 * the location first.
	 */
	private AlertDialog.Builder notEnoughSpaceDialog(int spaceRequired) {
		mApp.appendToDebugLog("called notEnoughSpaceDialog\n");
		StringBuilder buffer = new StringBuilder();
		
		// With no persistence the buffer stays empty and the dialog shows no message text.
		if (ScripturesConstants.sPersistence != null) {
			int storageLocation = ScripturesConstants.sPersistence.getStorageLocation();
			
			if (storageLocation == ScripturesConstants.kStoreOnSDCard) {
				// MessageFormat fills {0} from spaceRequired using locale number formatting, so
				// 120 reads as at least 120MB, and 1500 reads as 1,500MB in an English locale.
				buffer.append(MessageFormat.format("The SD card does not have sufficient space to store the content database. Please free up at least {0}MB of storage on the SD card and try again.", spaceRequired));
			} else {
				buffer.append(MessageFormat.format("Your phone does not have sufficient space to store the content database. Please free up at least {0}MB of storage on the phone and try again. Or choose to store the database on the SD card.", spaceRequired));
			}
		}
		
		String msg = buffer.toString();
		
		return new AlertDialog.Builder(this)
				.setIcon(R.drawable.alert_dialog_icon)
	            .setTitle("Not Enough Storage Available")
	            .setMessage(msg)
	            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                	// Resetting to unknown makes the next launch run the location dialogs
	                	// again instead of reusing this location.
	                	ScripturesConstants.sPersistence.setStorageLocation(ScripturesConstants.kUnknownStorageLocation);
	                	finish();	                    
                    }
                    	});
	}

	/**
	 * Shown when the device is short of space but the card has more than kRequiredFreeSpace free.
	 */
	private AlertDialog.Builder notEnoughSpaceOnDeviceDialog(int spaceRequired) {
		mApp.appendToDebugLog("called notEnoughSpaceOnDeviceDialog\n");
		return new AlertDialog.Builder(this)
				.setIcon(R.drawable.alert_dialog_icon)
	            .setTitle("Not Enough Storage On Device")
	            .setMessage("Your phone does not have sufficient space to store the content database. Would you like to store the database on the SD card?")
	            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                	mApp.appendToDebugLog("Not enough space on device - ok to store on sd card\n");
	                	// Any copy of the database already in internal storage is deleted before
	                	// the location switches to the SD card and getDatabase runs against the
	                	// card.
	                	removeDatabaseFromDevice();
	                	ScripturesConstants.sPersistence.setStorageLocation(ScripturesConstants.kStoreOnSDCard);
	                	getDatabase();
                    }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        	mApp.appendToDebugLog("Not enough space on device - not ok to store on sd card\n");
                        	// As in notEnoughSpaceDialog, the reset makes the next launch ask for
                        	// a location again.
                        	ScripturesConstants.sPersistence.setStorageLocation(ScripturesConstants.kUnknownStorageLocation);
	                    	finish();	     
                        }
                        });
		
	}
	
	/**
	 * Used whenever storage cannot be written, both during location setup and before any download;
	 * OK finishes the screen without changing the saved location.
	 */
	private AlertDialog.Builder cardNotWritableDialog() {
		mApp.appendToDebugLog("called cardNotWritableDialog\n");
		return new AlertDialog.Builder(this)
				.setIcon(R.drawable.alert_dialog_icon)
	            .setTitle("SD Card Not Writable")
	            .setMessage(R.string.storage_not_writable_message)
	            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                	finish();	                    
                    }
                    	});
	}
	
	/**
	 * End point when the user declines device storage and no card is present; OK finishes the
	 * screen.
	 */
	private AlertDialog.Builder noStorageAvailableDialog() {
		mApp.appendToDebugLog("called noStorageAvailableDialog\n");
		return new AlertDialog.Builder(this)
				.setIcon(R.drawable.alert_dialog_icon)
	            .setTitle("No Storage Available")
	            .setMessage(R.string.no_storage_available_message)
	            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                	finish();	                    
                    }
                    	});
	}	
	
	private void removeDatabaseFromDevice() {
		// Uses the internal storage prefix rather than getStoragePrefix, so it targets the device
		// copy whatever location is currently saved.
		String internalPath = Util.getInternalStoragePrefix() + kDatabaseName;
		try {
			File dbFile = new File(internalPath);
			if (dbFile.exists()) {
				dbFile.delete();
			}
		} catch (Exception ex) {
			// A failure is only logged; the switch to the card goes ahead.
			mApp.appendToDebugLog("Failed to remove old database at: " + internalPath + "\n");
			ex.printStackTrace();
		}
	}
	
	/*
	 * Check whether the local database matches the version on the server. 
	 */
	private boolean isDatabaseCurrent() {
		mApp.appendToDebugLog("called isDatabaseCurrent\n");
		// Starts false; only a single version row that matches the expected version sets it to
		// true.
		boolean result = false;
		
		// Check for connection
		if (!Util.hasConnectivity(this)) {
			// With no connection the local copy counts as current, so startup is not blocked while
			// offline.
			return true;
		}
		
		// Get the current version from the server
		if (!getCurrentDatabaseVersion()){
			// If the server cannot be reached or gives no usable reply, the local copy is accepted
			// as well.
			return true;
		}
		 
		// if user has previously said no to an update then don't ask again
		if ((ScripturesConstants.sPersistence != null) && (ScripturesConstants.sPersistence.getDeclinedDatabaseUpdate())) {
			return true;
		}
		
		// Get the individual database version settings
		Cursor cursor = null;
		// The columns are requested in this order, so the name checks below normally confirm that
		// column 0 is major and column 1 is minor.
		String[] columnNames = {"version_major", "version_minor"};
		DataBaseHelper db = new DataBaseHelper(this);
		try {
			// A failed open is not handled here; any exception from the query step is caught below
			// and leaves the result false.
			db.openDataBase();
		} catch (Exception e) {}
		try {
			cursor = db.getDB().query("version_info", columnNames, null, null, null, null, null);
			// Exactly one row with two columns is required; zero rows or several rows leave the
			// result false.
			if (cursor != null && cursor.getCount() == 1 && cursor.getColumnCount() == 2) {
				// Get the column names
				String col1Name = cursor.getColumnName(0);
				String col2Name = cursor.getColumnName(1);
				
				// Get the values
				cursor.moveToFirst();
				int item1 = cursor.getInt(0);
				int item2 = cursor.getInt(1);
				
				// Tease them out
				int majorVersion = col1Name.equals("version_major") ? item1 : item2;
				int minorVersion = col2Name.equals("version_minor") ? item2 : item1;
				
				// Compare them
				if ((majorVersion == mCurrentMajorVersion) && (minorVersion == mCurrentMinorVersion)) {
					result = true;
				}
			}
			
		} catch (SQLiteException sle) {
			// A missing column leaves the result false, so an update is offered; any other SQLite
			// error has the same outcome because result starts false.
			if (sle.getMessage().contains("no such column")) {
				result = false;
			}			
		} catch (Exception ex) {			
		} finally {
			// Clean up no matter what
			if (cursor != null) cursor.close();
			if (db != null) db.close();
		}
		
		return result;
	}
	
	private boolean citationsDatabaseExists() {
		boolean result = false;
		
		File file = new File(Util.getStoragePrefix() + kCitationsDatabaseName);
		// A directory at this path does not count as the citations database.
		if (file.isFile()) {
			result = true;
		}		
		
		return result;
	}
	
	private boolean hymnsImagesExist() {
		boolean result = false;

		File firstImage = new File(Util.getStoragePrefix() + "images/1-1.png");
		File secondImage = new File(Util.getStoragePrefix() + "images/341-1.png");
		// Both sample image files must be present; a single missing file is enough to prompt for
		// the images download.
		if (firstImage.isFile() && secondImage.isFile()) {
			result = true;
		}
		
		return result;
	}

	private boolean getCurrentDatabaseVersion() {
		// Returns true only after a 200 reply that parses; on any other status, or on an
		// exception, it returns false.
		boolean result = false;
		
		try {		
			// Ask the server for the current database version ("major.minor")
			String url = HttpManager.serverUrl(kDatabaseUrl + Util.getVersionName(this));
			HttpGet httpGet = new HttpGet(url);

			HttpParams httpParams = new BasicHttpParams();

			// Connection setup is limited to 3000 ms and each wait for data to 5000 ms, which
			// bounds how long the worker thread in getDatabase can block.
			int timeoutConnection = 3000;
			int timeoutSocket = 5000;

			HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);

			// Set the timeout in milliseconds for waiting for data.
			HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);

			DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);

			HttpResponse response = httpClient.execute(httpGet);

			if (response != null) {
				if (response.getStatusLine().getStatusCode() == 200) {
					HttpEntity ent = response.getEntity();
					String responseStr = EntityUtils.toString(ent);
					if (ent != null) ent.consumeContent();
					
					// The reply is read as one major digit, one separator character, then the
					// minor number: 1.5 gives major 1 and minor 5, and 1.12 gives major 1 and
					// minor 12; text that parseInt rejects lands in the catch and the method
					// returns false.
					String major = responseStr.substring(0, 1);
					String minor = responseStr.substring(2);
					mCurrentMajorVersion = Integer.parseInt(major);
					mCurrentMinorVersion = Integer.parseInt(minor);
					
					result = true;
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Opens the screen recorded as the last activity mode once the splash delay is over.
	 */
	private Handler splashHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	// Set before starting the next screen, so the onResume that follows a return here
        	// finishes this activity.
        	mAppLaunch = true;
        	Intent intent;
        	
        	// Stays 0 when persistence is missing and then goes through the same comparisons as a
        	// saved mode.
        	int activityMode = 0;
        	if (ScripturesConstants.sPersistence != null) {
        		activityMode = ScripturesConstants.sPersistence.getActivity();
        	}
        	
        	if (activityMode == ScripturesConstants.kBookmarkMode) {
            	intent = new Intent(ScripturesManager.this, BookmarkActivity.class);
            } else if (activityMode == ScripturesConstants.kSearchMode) {
            	intent = new Intent(ScripturesManager.this, SearchActivity.class);
            } else if (activityMode == ScripturesConstants.kHistoryMode) {
            	intent = new Intent(ScripturesManager.this, HistoryActivity.class);
            } else if (activityMode == ScripturesConstants.kTagsMode) {
            	intent = new Intent(ScripturesManager.this, TagActivity.class);
            } else if (activityMode == ScripturesConstants.kMyContentMode) {
            	intent = new Intent(ScripturesManager.this, ContentActivity.class);
            } else if (activityMode == ScripturesConstants.kSettingsMode) {
            	intent = new Intent(ScripturesManager.this, SettingsActivity.class);
            } else if (activityMode == ScripturesConstants.kNotesMode) {
            	intent = new Intent(ScripturesManager.this, NotesActivity.class);
            } else if (activityMode == ScripturesConstants.kHighlightMode) {
            	intent = new Intent(ScripturesManager.this, HighlightsActivity.class);
            } else if (activityMode == ScripturesConstants.kJournalMode) {
            	intent = new Intent(ScripturesManager.this, JournalsActivity.class);
            } else if (activityMode == ScripturesConstants.kHymnsMode) {
            	intent = new Intent(ScripturesManager.this, HymnsActivity.class);
            } else if (activityMode == -1) {
            	intent = new Intent(ScripturesManager.this, ContentActivity.class);
            } else {
            	intent = new Intent(ScripturesManager.this, Scriptures.class);
            }
        	
        	startActivity(intent);
        }
    }; 
}
