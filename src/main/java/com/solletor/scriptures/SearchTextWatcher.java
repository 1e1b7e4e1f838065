/*
 * Runs the hymn search each time the watched text changes: non-empty text is passed to
 * HymnsActivity.searchHymns, and empty text calls getAllHymns and then refreshHymns.
 */
package com.solletor.scriptures;

import android.text.Editable;
import android.text.TextWatcher;

public class SearchTextWatcher implements TextWatcher {
	
	/**
	 * Static, so one flag guards every instance; a change made during a search call is skipped,
	 * and the flag is cleared at the end of every call.
	 */
	private static boolean inCall = false ;
	private HymnsActivity mActivity ;
	
	public SearchTextWatcher(HymnsActivity activity) {
		mActivity = activity ;
	}
	
	public void afterTextChanged(Editable text) {
		
		if (!inCall) {
			inCall = true ;
			
			int len = text.length();
				
			if (len > 0 ) {
				mActivity.searchHymns(text.toString()) ;
			} else {
				mActivity.getAllHymns() ;
				mActivity.refreshHymns() ;
				
			}
		}
		inCall = false ;
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		//Ignore These Events
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Ignore These Events
	}

}
