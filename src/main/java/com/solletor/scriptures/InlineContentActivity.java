/*
 * Shows the inline-content settings: a ListView created in code is added to the layout's
 * container, and InlineContentSettingsAdapter fills its rows from settingsNames. Back returns to
 * SettingsActivity, and the options menu is delegated to MenuManager.
 */
package com.solletor.scriptures;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.solletor.scriptures.adapter.InlineContentSettingsAdapter;
import com.solletor.scriptures.util.MenuManager;
import com.solletor.scriptures.util.TitleComponent;
import com.solletor.scriptures.util.Util;

public class InlineContentActivity extends  BaseActivity {

    /**
     * Row labels in display order. Reordering or adding entries changes the rows the adapter is
     * given.
     */
    private static final String settingsNames[] = {
        "Show Notes",
        "Show Tags",
        "Show Citations"
    };
    
    private LinearLayout mLayout;
    private ListView mInlineContentListView;
    private TitleComponent        mTitlebar;
	private MenuManager mMenuManager;
    
    
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        
		Util.setupWindowProperties(this);
       
		setContentView(R.layout.inline_content);
		
    	mTitlebar = (TitleComponent)findViewById(R.id.title);
    	mTitlebar.setNewTitle("Inline Content", 0);
    	
    	mMenuManager = new MenuManager();

    	mLayout = (LinearLayout)findViewById(R.id.inline_content_layout);
        // Built in code with fill-parent sizes so that it takes the container's whole width and
        // height.
        mInlineContentListView = new ListView(this);
        mInlineContentListView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));        	
        mInlineContentListView.setAdapter( new InlineContentSettingsAdapter(this, settingsNames) );
    	// A white cache hint keeps the rows from flashing a different background while scrolling.
    	mInlineContentListView.setCacheColorHint(Color.WHITE);
        
    	mLayout.addView(mInlineContentListView);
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
	public void onLowMemory() {
		super.onLowMemory();
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    
	    // Finishes this screen and opens SettingsActivity. The key then still goes to the
	    // superclass handler, whose result is returned.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	// Back key pressed, so close this window and return to the settings
	    	finish();

	    	Intent intent = new Intent(this, SettingsActivity.class);
	    	startActivity(intent);
	    }
	    
	    return super.onKeyDown(keyCode, event);
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		mMenuManager.setMenu(this, menu);
		    			
		return true;
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// MenuManager acts on the item, and false is returned regardless.
		mMenuManager.onMenuClick(this, item, false);
		
		return false;
	}
	
}
