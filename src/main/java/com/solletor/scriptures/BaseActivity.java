package com.solletor.scriptures;

import android.app.Activity;

/**
 * The base of every screen. While any screen is in front the sync alarm counts as enabled, so
 * ScripturesServices syncs only while the app is in use.
 */
public class BaseActivity extends Activity {

	@Override
	protected void onResume() {
		super.onResume();
		((ScripturesApplication) getApplication()).enableAlarm();
	}

	@Override
	protected void onPause() {
		((ScripturesApplication) getApplication()).disableAlarm();
		super.onPause();
	}
}
