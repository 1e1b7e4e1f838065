/*
 * Plays one audio item. It reads the path from the "mediaUrl" extra, resolves it to a full address
 * with HttpManager.serverUrl, and shows the "mediaTitle" extra as the title. Playback begins in
 * onCreate through playAudio. isPlaying then drives the play/pause button's action and icon, and
 * the start-over button restarts from zero. onDestroy releases the player.
 */
package com.solletor.scriptures;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.solletor.scriptures.server.HttpManager;

public class MediaActivity extends BaseActivity
{
    private MediaPlayer mMediaPlayer;
    /**
     * Set true only after start() succeeds. The buttons change it together with the icon so that
     * the two stay in step.
     */
    private boolean isPlaying;
    
	private static final String kMedia = "mediaUrl";
    private static final String kTitle = "mediaTitle";
  
    /**
     * Stays null when the intent has no extras.
     */
    private String mMediaPath = null;

    
    @Override
    protected void onCreate(Bundle bundleInfo) {
    	
        super.onCreate(bundleInfo);

        isPlaying = false;
        
    	setContentView(R.layout.media_layout);

        Intent myIntent = getIntent();
	    Bundle bundle = myIntent.getExtras();
	    
	    if (bundle != null) {   
	        mMediaPath = bundle.getString(kMedia);
	    }
    
        TextView mediaTitle = (TextView)findViewById(R.id.mediaTitle);
        
        // The title is set only when both the view and the extras exist; otherwise the layout's
        // own text stays.
        if (mediaTitle != null && bundle != null) {
        	mediaTitle.setText(bundle.getString(kTitle));
        }
        
        final ImageButton playPauseButton = (ImageButton) findViewById(R.id.playPauseButton);         
        playPauseButton.setOnClickListener(new View.OnClickListener() {                 
            public void onClick(View v) {
            	
            	// With no player, neither branch changes anything, so the icon and isPlaying keep
            	// their current values.
            	if(isPlaying) {
            		if(mMediaPlayer != null) {
            			mMediaPlayer.pause();
            			playPauseButton.setImageResource(R.drawable.media_play_large);
            			isPlaying = false;
            		}
            	} else {
            		if(mMediaPlayer != null) {
            			mMediaPlayer.start();
            			playPauseButton.setImageResource(R.drawable.media_pause_large);
            			isPlaying = true;
            		}            		
            	}
            }
        });
        
        final ImageButton startOverButton = (ImageButton) findViewById(R.id.startOverButton);         
        startOverButton.setOnClickListener(new View.OnClickListener() {                 
            public void onClick(View v) {
            	
        		if(mMediaPlayer != null) {
        			// Seeking to 0 and then starting restarts from the beginning even if playback
        			// was paused, so the icon is forced to pause.
        			mMediaPlayer.seekTo(0);
        			mMediaPlayer.start();
        			playPauseButton.setImageResource(R.drawable.media_pause_large);
        			isPlaying = true;
        		}            		
            }
        });
         
        playAudio();
      }
    

    @Override
    protected void onStart() {
       super.onStart();
       FlurryAgent.onStartSession(MediaActivity.this, "FLURRY_API_KEY");
    }

    
    @Override
	protected void onStop() {
 	   super.onStop();
 	   FlurryAgent.onEndSession(this);
     }
    
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	
    	// release the resources held by the player
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
    }
        
    
    private void playAudio() {
       
       try {
            // prepare() blocks until the source is ready. Any exception skips start() and leaves
            // isPlaying false.
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setDataSource(HttpManager.serverUrl(mMediaPath));
            mMediaPlayer.prepare();
            mMediaPlayer.start();
            
            isPlaying = true;
        } catch (Exception e) {
    	   	// playback failures are ignored
       }
    }
}
