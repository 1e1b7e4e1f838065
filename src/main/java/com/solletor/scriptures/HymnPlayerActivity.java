/*
 * Shows a hymn's one or two page images from local storage and streams its recording, instrumental
 * or with vocals, from a server URL. onCreate runs setup when the images are installed. Otherwise
 * it offers a dialog that downloads them and relaunches this activity when the task finishes. Each
 * player button starts a thread that takes the activity lock, creates, starts, pauses or restarts
 * the single MediaPlayer, records success in mPlayerResult and posts mUpdateUI to the main thread.
 * A double tap shows or hides the button panel, and onStop, onDestroy and Back release the player.
 */
package com.solletor.scriptures;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.flurry.android.FlurryAgent;
import com.solletor.scriptures.dto.Hymn;
import com.solletor.scriptures.server.DownloadDatabaseTask;
import com.solletor.scriptures.server.HttpManager;
import com.solletor.scriptures.util.MenuManager;
import com.solletor.scriptures.util.Util;

import java.io.File;

public class HymnPlayerActivity extends ScripturesBaseActivity
{
	/**
	 * Player threads, onStop and destroyMediaPlayer use it only while holding this activity's lock,
	 * so none finds it released or replaced by another halfway through. Only the main thread
	 * releases it, so updateInterface there reads it without waiting for a loading recording.
	 */
	private MediaPlayer mMediaPlayer;
	/**
	 * Rebuilt on each setupMediaPlayer call. It only logs and returns false, leaving the outcome
	 * of a playback error to MediaPlayer's own handling.
	 */
	private MediaPlayer.OnErrorListener mErrorListener;
	private MediaPlayer.OnPreparedListener mPreparedListener;
	/**
	 * Relative media path handed to HttpManager.serverUrl. setup sets it to the music URL, and
	 * playVocals and playNoVocals switch it between the vocal and music URLs before building a new
	 * player.
	 */
	private String mMediaPath;
	private MenuManager mMenuManager;
	private GestureDetector mGestureDetector;
	private View.OnTouchListener mGestureListener;
	private HymnImageView mHymnPage1;
	private HymnImageView mHymnPage2;
	private LinearLayout mPopupControls;
	private Button mRestartButton;
	private Button mPlayPauseButton;
	private Button mVocalsButton;
	private Button mNoVocalsButton;
	private Hymn mHymn;
	/**
	 * Decides which of the vocals and no-vocals buttons updateInterface marks as selected.
	 */
	private boolean mPlayingVocals;
	/**
	 * Mirrors mPopupControls' visibility so a double tap knows which way to toggle.
	 */
	private boolean mIsPopupVisible;
	
	/**
	 * Created along with the activity on the main thread, so runnables posted here from player
	 * threads run on the UI thread where views may be touched.
	 */
	private final Handler mPlayerHandler = new Handler();
	/**
	 * Written by each player thread under the activity lock and read by updateInterface; false
	 * there raises the unable-to-play dialog.
	 */
	private boolean mPlayerResult;
	private ProgressDialog mDownloadProgress;
	private boolean mDownloadInProgress = false;
	/**
	 * Task that fetches the hymn images; it is started from the install dialog and reports back
	 * through onDownloadTaskCompleted.
	 */
	private DownloadDatabaseTask mDownloadTask;
	private ScripturesApplication mApp;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Util.setupWindowProperties(this);
		// Records hymns mode as the current activity in the shared persistence object when one
		// exists.
		if (ScripturesConstants.sPersistence != null)
			ScripturesConstants.sPersistence.setActivity(ScripturesConstants.kHymnsMode);
		mApp = (ScripturesApplication) getApplicationContext();
		
		if (!mDownloadInProgress)
		{
			// Without the image files the page has nothing to show, so setup is deferred until the
			// download finishes and this activity is relaunched.
			if (!hymnsImagesExist())
			{
				// install hymns images now
				AlertDialog.Builder builder = installHymnsImagesDialog();
				AlertDialog alert = builder.create();
				
				// show the alert dialog
				alert.show();
			}
			else
			{
				setup();
			}
		}
	}
		
	@Override
	protected void onStart() 
	{	
		super.onStart();
		
		// start the flurry analytics session here
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
	}
	

	@Override
	protected void onStop()
	{
		super.onStop();
		
		FlurryAgent.onEndSession(this);
		
		// Same lock the player threads hold, so a thread mid-operation finishes before the player
		// is released. Because the field ends up null, the next play press builds a fresh player
		// through setupMediaPlayer.
		synchronized (this)
		{
			if (mMediaPlayer != null)
			{			
				// stop the media player
				if (mMediaPlayer.isPlaying())
				{
					mMediaPlayer.stop();	
				}
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		}
	}

	
	@Override
    protected void onDestroy() 
	{
        super.onDestroy();
        // Does nothing when onStop has already released the player and cleared the field.
        destroyMediaPlayer();
    }

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
        // True only once setup has created the menu manager, so no options menu appears while the
        // image download is pending.
        boolean result = false;
        
        if (mMenuManager != null && menu != null)
        {
            mMenuManager.setMenu(this, menu);
            result = true;
        }
        
        return result;
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	// Never set to true; the item is handed to the menu manager and false is returned either
    	// way.
    	boolean result = false;
    
        if (mMenuManager != null && item != null)
        {
            mMenuManager.onMenuClick(this, item, false);
        }
        
        return result;
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result = true;
		
		// Back releases the player first so audio stops, then opens the hymns list and finishes
		// this activity instead of letting the default back handling run.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			
			destroyMediaPlayer();
			// go back to the hymns list
			Intent mainIntent = new Intent(this, HymnsActivity.class);
			startActivity(mainIntent);
    		this.finish();
    		
			result = false;
		}
		else
		{
			result = super.onKeyDown(keyCode, event);
		}
		
		return result;
	}
	
	
	public void setup()
	{
		// getExtras returns null when the intent carries no extras, and the NullPointerException
		// that follows is caught below, leaving mHymn null.
		Bundle extras = new Bundle();
		
		try
		{
			extras = getIntent().getExtras();
			this.mHymn = (Hymn) extras.getSerializable("hymn");
		}
		catch (NullPointerException np)
		{
			this.mHymn = null;
			np.printStackTrace();
		}

		// The layout must be inflated before any findViewById below, or every lookup would return
		// null.
		this.setContentView(R.layout.hymn_player);
		
        this.mMenuManager = new MenuManager();
		
        //..........................................................................................
        // Setup the media path and the hymn image paths
        //..........................................................................................
        
        
        this.mMediaPath = this.mHymn.getMusicUrl();	
        String hymnBaseId = this.mHymn.getId();
        // Page images are named from the hymn id; for id "12" they are images/12-1.png and
        // images/12-2.png under the storage prefix.
        String hymnImagePath1 = Util.getStoragePrefix() + "images/" + hymnBaseId + "-1.png";	
        String hymnImagePath2 = Util.getStoragePrefix() + "images/" + hymnBaseId + "-2.png";	
         
        //..........................................................................................
        // setup the gesture detector
        //..........................................................................................
		this.setupGestureHandling();
		
		// The scroller and both pages share one touch listener so a double tap anywhere on the
		// hymn reaches the gesture detector.
		ScrollView hymnScroller = (ScrollView) this.findViewById(R.id.hymnScroller);
		hymnScroller.setOnTouchListener(this.mGestureListener);
        
		this.mHymnPage1 = (HymnImageView) this.findViewById(R.id.hymnPage1);
		this.mHymnPage1.setOnTouchListener(this.mGestureListener);
		this.mHymnPage1.setVisibility(View.VISIBLE);
		
		this.mHymnPage2 = (HymnImageView) this.findViewById(R.id.hymnPage2);
		this.mHymnPage2.setOnTouchListener(this.mGestureListener);
		this.mHymnPage2.setVisibility(View.VISIBLE);
		
        this.mPopupControls = (LinearLayout) this.findViewById(R.id.popupLayout);
        
        // These four buttons must be looked up before setupTouchHandling, which attaches click
        // listeners to them.
        this.mRestartButton = (Button) this.findViewById(R.id.hymnRestart);
        this.mPlayPauseButton = (Button) this.findViewById(R.id.hymnPlayPause);
        this.mVocalsButton = (Button) this.findViewById(R.id.hymnVocals);
        this.mNoVocalsButton = (Button) this.findViewById(R.id.hymnNoVocals);
        
        // setup touch handling
        setupTouchHandling();
             
        // decodeFile returns null for a missing or undecodable file, in which case that page is
        // removed from the layout.
        Bitmap hymnImage1 = BitmapFactory.decodeFile(hymnImagePath1);
        if (hymnImage1 != null)
        {
        	this.mHymnPage1.setImageBitmap(hymnImage1);
	        this.mHymnPage1.setScaleType(ImageView.ScaleType.FIT_XY);
        }
        else
        {
        	// set visibility to View.GONE to hide this one
        	this.mHymnPage1.setVisibility(View.GONE);
        }
        
        Bitmap hymnImage2 = BitmapFactory.decodeFile(hymnImagePath2);
        if (hymnImage2 != null)
        {
        	this.mHymnPage2.setImageBitmap(hymnImage2);
	        this.mHymnPage2.setScaleType(ImageView.ScaleType.FIT_XY);
        }
        else
        {
        	// set visibility to View.GONE to hide this one
        	this.mHymnPage2.setVisibility(View.GONE);
        }
        
        // set "play instrumental" as the default behavior
        this.mPlayingVocals = false;
        // Matches mPlayingVocals = false and the music URL chosen above, so the first play press
        // streams the instrumental version.
        this.mNoVocalsButton.setSelected(true);
        this.mVocalsButton.setSelected(false);
        
		// start off with the popup window not visible
        this.mPopupControls.setVisibility(View.GONE);
		this.mIsPopupVisible = false;
	}
	
    public boolean setupMediaPlayer()
    {    	
    	// True means mMediaPlayer now holds a prepared player that callers may start.
    	boolean result = true;

    	// Any existing player is released first, since each call builds a new player for the
    	// current mMediaPath.
    	destroyMediaPlayer();
    	
		this.mErrorListener = new MediaPlayer.OnErrorListener()
		{
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra)
			{
				Util.log("HymnPlayerActivity", "mediaPlayer error listener: what: " + what + "    extra: " + extra);
				return false;
			}
		};
		
		// Seeks to the beginning and starts, then posts a UI refresh so the play/pause icon
		// reflects the new state.
		this.mPreparedListener = new MediaPlayer.OnPreparedListener()
		{
			@Override
			public void onPrepared(MediaPlayer player)
			{
					// prepare is done - start the player
					try
					{
						player.seekTo(0);
						player.start();
					} 
					catch (IllegalStateException e1)
					{
						e1.printStackTrace();
					}	
				
				// update ui
				mPlayerHandler.post(mUpdateUI);
			}
		};
		
		
		// Always true after destroyMediaPlayer above; the player is built from scratch.
		if (this.mMediaPlayer == null)
		{
			try
			{
				// Create a Uri from the media path, pointed at the scriptures.server setting.
				Uri uri = Uri.parse(HttpManager.serverUrl(this.mMediaPath));
	
		        // Create a MediaPlayer instance with the data source as the Uri
	        	this.mMediaPlayer = MediaPlayer.create(this, uri); 
	        	// MediaPlayer.create prepares synchronously and returns null when the source
	        	// cannot be opened or prepared, so false tells callers not to start it.
	        	if (this.mMediaPlayer == null)
	        	{
	        		result = false;
	        	}

	        	// The listeners are attached after create has already prepared the player, so
	        	// onPrepared is reached by later prepareAsync calls such as the one in
	        	// restartHymn.
	        	this.mMediaPlayer.setOnErrorListener(this.mErrorListener);
	        	this.mMediaPlayer.setOnPreparedListener(this.mPreparedListener);	
			}
			catch (Exception e)
			{
				Util.log("HymnPlayerActivity", "Threw IllegalStateException in setupMediaPlayer - Message: " + e.getMessage());
				e.printStackTrace();
				result = false;
			}
		}
		
		return result;
    }

    /**
     * Synchronized on the activity, the same lock the player threads and onStop use.
     */
    public synchronized void destroyMediaPlayer()
    {    	
		if (mMediaPlayer != null)
		{
			try
			{
				// isPlaying can throw IllegalStateException in some player states; catching it
				// lets release still run.
				if (mMediaPlayer.isPlaying())
				{
					mMediaPlayer.stop();	
				}
			} 
			catch (IllegalStateException e1)
			{
				e1.printStackTrace();
			}
			
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
    }
    
    public void setupGestureHandling()
    {
		// HymnGestureDetector handles double taps; mGestureListener below feeds each raw touch
		// event into the detector.
		this.mGestureDetector = new GestureDetector(new HymnGestureDetector());
        
       	// Gesture detection
		this.mGestureListener = new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				// Returns the detector's verdict, so events it does not consume fall through to
				// the view's normal handling, such as scrolling.
				return mGestureDetector.onTouchEvent(event);
			}
		};
    }
    
    public void setupTouchHandling()
    {
        this.mRestartButton.setOnClickListener(new Button.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				restartHymn();
			}
		});

        this.mPlayPauseButton.setOnClickListener(new Button.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				playPauseHymn();
			}
		});
        
        this.mVocalsButton.setOnClickListener(new Button.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				playVocals();
			}
		});

        this.mNoVocalsButton.setOnClickListener(new Button.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				playNoVocals();	
			}
		});
    }

	
	//------------------------------------------------------------------------------------------
	// Threading classes
	//------------------------------------------------------------------------------------------
    private void restartHymn()
	{
		// start up a player thread to handle network stuff
		Thread playerThread = new Thread()
		{
			@Override
			public void run()
			{
				// Holding the activity lock keeps onStop and destroyMediaPlayer from releasing the
				// player while it is stopped and re-prepared here.
				synchronized (HymnPlayerActivity.this)
				{
					mPlayerResult = true;

					Util.log("HymnPlayerActivity", "restartHymn called");
				
					if (mMediaPlayer != null)
					{
						Util.log("HymnPlayerActivity", "restartHymn mMediaPlayer != null");
						try
						{
							mMediaPlayer.stop();
							// Asynchronous prepare; the registered onPrepared listener later seeks
							// to 0 and starts, so playback resumes from the top.
							mMediaPlayer.prepareAsync();
						} 
						catch (IllegalStateException e)
						{
							Util.log("HymnPlayerActivity", "Threw IllegalStateException in restartHymn - Message: " + e.getMessage());
							e.printStackTrace();
							mPlayerResult = false;
						}
						catch (Exception e)
						{
							Util.log("HymnPlayerActivity", "Threw Exception in restartHymn - Message: " + e.getMessage());
							e.printStackTrace();
							mPlayerResult = false;
						}
					}
					else
					{
						Util.log("HymnPlayerActivity", "restartHymn mMediaPlayer was null - calling playPauseHymn");
						// Starts another thread that waits for this one to release the lock, then
						// creates and starts a new player.
						playPauseHymn();
					}	
				
					// update ui
					mPlayerHandler.post(mUpdateUI);
				}
			}
		};
		
		playerThread.start();
	}
    
    private void playPauseHymn()
	{
		// start up a player thread to handle network stuff
		Thread playerThread = new Thread()
		{
			@Override
			public void run()
			{
				synchronized (HymnPlayerActivity.this)
				{
					mPlayerResult = true;

					Util.log("HymnPlayerActivity", "playPauseHymn called");
				
					// Playing means pause; an existing but idle or paused player is started, and
					// without a player a new one is built for mMediaPath.
					if ((mMediaPlayer != null) && (mMediaPlayer.isPlaying()))
					{
						Util.log("HymnPlayerActivity", "playPauseHymn mediaPlayer != null and we're playing - pause");
						mMediaPlayer.pause();
					}
					else if (mMediaPlayer != null)
					{
						Util.log("HymnPlayerActivity", "playPauseHymn mediaPlayer != null and we're paused - play");
						try
						{
							mMediaPlayer.start();
						} 
						catch (IllegalStateException e)
						{
							Util.log("HymnPlayerActivity", "Threw IllegalStateException in playPauseButton onClick - Message: " + e.getMessage());
							e.printStackTrace();
							mPlayerResult = false;
						}
					}
					else
					{
						// Creating the player opens a network stream, which is why this work runs
						// off the main thread.
						Util.log("HymnPlayerActivity", "playPauseHymn mediaPlayer is null and we're not playing - setup new mediaPlayer");
					
						// we don't have a MediaPlayer at this point - we need to create one
						if (setupMediaPlayer())
						{
							Util.log("HymnPlayerActivity", "playPauseHymn set up new mediaPlayer - start it up");
							// new media player is set up - start it
							try
							{
								// A successful setupMediaPlayer leaves a prepared player, so start
								// can be called directly.
								mMediaPlayer.start();
							} 
							catch (IllegalStateException e)
							{
								Util.log("HymnPlayerActivity", "Threw IllegalStateException in playPauseButton onClick - Message: " + e.getMessage());
								e.printStackTrace();
								mPlayerResult = false;
							}
						}
						else
						{
							mPlayerResult = false;
						}
					}		
				
					// update ui
					mPlayerHandler.post(mUpdateUI);
				}
			}
		};
		
		try
		{
			playerThread.start();	
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
    
    private void playVocals()
   	{
   		// start up a player thread to handle network stuff
   		Thread playerThread = new Thread()
   		{
   			@Override
   			public void run()
   			{
   				synchronized (HymnPlayerActivity.this)
   				{
   					// The vocal flag and path are set before setupMediaPlayer, which builds the
   					// new player from mMediaPath.
   					mPlayerResult = true;
   					mPlayingVocals = true;
   				
   					mMediaPath = mHymn.getVocalUrl();
   				
   					if (setupMediaPlayer())
   					{
   						// new media player is set up - start it
   						try
   						{
   							mMediaPlayer.start();
   						} 
   						catch (IllegalStateException e)
   						{
   							e.printStackTrace();
   							mPlayerResult = false;
   						}
   					}
   					else
   					{
   						mPlayerResult = false;
   					}
   				
   					// update ui
   					mPlayerHandler.post(mUpdateUI);
   				}
   			}
   		};
   		
   		try
   		{
   			playerThread.start();	
   		}
   		catch (Exception e)
   		{
   			e.printStackTrace();
   		}
   	}
    
    private void playNoVocals()
   	{
   		// start up a player thread to handle network stuff
   		Thread playerThread = new Thread()
   		{
   			@Override
   			public void run()
   			{
   				synchronized (HymnPlayerActivity.this)
   				{
   					mPlayerResult = true;
   					mPlayingVocals = false;
   				
   					// Switches back to the instrumental URL; a new player is built even if one is
   					// already playing the same track.
   					mMediaPath = mHymn.getMusicUrl();
   				
   					if (setupMediaPlayer())
   					{
   						// new media player is set up - start it
   						try
   						{
   							mMediaPlayer.start();
   						} 
   						catch (IllegalStateException e)
   						{
   							e.printStackTrace();
   							mPlayerResult = false;
   						}
   					}
   					else
   					{
   						mPlayerResult = false;
   					}
   				
   					// update ui
   					mPlayerHandler.post(mUpdateUI);
   				}
   			}
   		};
   		
   		try
   		{
   			playerThread.start();	
   		}
   		catch (Exception e)
   		{
   			e.printStackTrace();
   		}
   	}
   
   
	/**
	 * Posted to mPlayerHandler by player threads and onPrepared so updateInterface always runs on
	 * the UI thread.
	 */
	private final Runnable mUpdateUI = new Runnable()
	{
	    public void run()
	    {
			updateInterface();
	    }
	};

	private void updateInterface()
	{	
		// With no player, the buttons keep their current look, and only the failure check below
		// still applies.
		if (mMediaPlayer != null)
		{
			if (mMediaPlayer.isPlaying())
			{
				mPlayPauseButton.setBackgroundResource(R.drawable.media_pause);
			}
			else
			{
				mPlayPauseButton.setBackgroundResource(R.drawable.media_play);
			}
			
			if (mPlayingVocals)
			{
		        this.mVocalsButton.setSelected(true);
		        this.mNoVocalsButton.setSelected(false);
			}
			else
			{
		        this.mNoVocalsButton.setSelected(true);
		        this.mVocalsButton.setSelected(false);			
			}
		}
		
		// Any failed player action since the last refresh shows the unable-to-play dialog.
		if (!mPlayerResult)
		{
			AlertDialog.Builder builder = this.noConnectivityDialog();
			AlertDialog alert = builder.create();
			
			// show the alert dialog
			alert.show();
		}
	}
	
	
	
	//------------------------------------------------------------------------------------------
	// Listener classes
	//------------------------------------------------------------------------------------------
	
    private class HymnGestureDetector extends GestureDetector.SimpleOnGestureListener
	{
        /**
         * A double tap shows the restart, play/pause and vocal buttons when hidden and hides them
         * when shown. Returning true marks the event as handled.
         */
        @Override
        public boolean onDoubleTap(MotionEvent ev)
        {
        	boolean result = true;
        	
        	// toggle visibility of the popup controls
        	if (mIsPopupVisible)
        	{
        		mIsPopupVisible = false;
        		mPopupControls.setVisibility(View.GONE);
        	}
        	else
        	{
        		mIsPopupVisible = true;
        		mPopupControls.setVisibility(View.VISIBLE);
        	}
        	
        	return result;
        }
    }

	
	//------------------------------------------------------------------------------------------
	// File and download alert dialogs
	//------------------------------------------------------------------------------------------
    
	private boolean hymnsImagesExist()
	{
		boolean result = false;
		
		// The presence of these two specific image files is taken as a sign that the hymn images
		// are installed; both must be regular files.
		File imageFile1 = new File(Util.getStoragePrefix() + "images/1-1.png");
		File imageFile341 = new File(Util.getStoragePrefix() + "images/341-1.png");
		
		if (imageFile1.isFile() && imageFile341.isFile())
		{
			result = true;
		}
		
		return result;
	}

	
	private AlertDialog.Builder installHymnsImagesDialog()
	{
		// Tapping Yes starts the download, and tapping No closes this activity without showing the
		// hymn.
		mApp.appendToDebugLog("called installHymnsDatabaseDialog\n");
		
		return new AlertDialog.Builder(HymnPlayerActivity.this)
    	.setIcon(R.drawable.alert_dialog_icon)
    	.setTitle("Hymns Download")
    	.setMessage(R.string.install_hymns_database_alert)
    	.setPositiveButton("Yes", 
    			new DialogInterface.OnClickListener()
    	{
    		public void onClick(DialogInterface dialog, int whichButton)
    		{
    	    	try
    	    	{    			
    	    		mApp.appendToDebugLog("Install hymns database = yes\n");
    	    		// The download starts only when storage is writable and getExtraSpaceRequired
    	    		// reports 0 bytes more needed.
    	    		if (Util.verifyWritable(HymnPlayerActivity.this))
    	    		{
    	    			int extraRequired = Util.getExtraSpaceRequired(HymnPlayerActivity.this);
    	    			if (extraRequired == 0)
    	    			{
    	    				mDownloadInProgress = true;
    	    				initializeProgressDialog();
    	    				// The progress dialog is passed in so the task can drive it, and it is
    	    				// shown before execute starts the work.
    	    				mDownloadTask = new DownloadDatabaseTask(HymnPlayerActivity.this, mDownloadProgress, false, false, true);
    	    				mDownloadProgress.show();
    	    				mDownloadTask.execute();
    	    			}
    	    		}
    	    	}
    	    	catch (Exception e)
    	    	{
    	    		e.printStackTrace();
    	    		
    	    		// Any failure while starting the download is added to the debug log, and then
    	    		// the log is sent.
    	    		mApp.appendToDebugLog("Caught exception in ScripturesManager.updateDatabaseDialog. Message: " + e.getMessage() + "\n");
    		    	sendDebugLog();
    	    	}
    		}
    	})
    	.setNegativeButton("No", 
    			new DialogInterface.OnClickListener() 
    	{
    		public void onClick(DialogInterface dialog, int whichButton) 
    		{
    			mApp.appendToDebugLog("Install hymns images = no\n");
    			
    			// close the hymns player activity
    			finish();
    		}
    	});
	}
	
    private AlertDialog.Builder noConnectivityDialog()
	{
		mApp.appendToDebugLog("called noConnectivityDialog\n");
		return new AlertDialog.Builder(HymnPlayerActivity.this)
    	.setIcon(R.drawable.alert_dialog_icon)
    	.setTitle("Unable To Play Media")
    	.setMessage(R.string.unable_to_play_media_alert)
    	.setPositiveButton("OK", 
    			new DialogInterface.OnClickListener()
    	{
    		// OK only dismisses the dialog; the player stays in whatever state the failed action
    		// left it.
    		public void onClick(DialogInterface dialog, int whichButton)
    		{
    	    	// do nothing - just dismiss the dialog
    		}
    	});
	}
    
    private void initializeProgressDialog()
    {
        // Built once and reused; it cannot be cancelled by the user and runs from 0 to 100.
        if (mDownloadProgress == null)
        {
            mDownloadProgress = new ProgressDialog(this);
            mDownloadProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mDownloadProgress.setMessage("Downloading Hymns Database");
            mDownloadProgress.setCancelable(false);
            mDownloadProgress.setMax(100);
    	}
    } 
    
	@Override
	public void onDownloadTaskCompleted()
	{
		if (mDownloadProgress != null && mDownloadProgress.isShowing())
		{
			mDownloadProgress.cancel();
		}
		
		mDownloadInProgress = false;
		
		// Relaunching the same intent keeps the hymn extra, so the new instance finds the images
		// installed and goes straight to setup while this one finishes.
		Intent intent = getIntent();
		startActivity(intent);
		finish();
	}

}
