/*
 * Loads the user guide page bundled in the assets into a WebView, and starts and ends an analytics
 * session as the screen starts and stops.
 */
package com.solletor.scriptures;

import android.os.Bundle;
import android.webkit.WebView;

import com.flurry.android.FlurryAgent;
import com.solletor.scriptures.util.Util;

/**
 * Shows the user guide, a page shipped in the app's assets.
 */
public class UserGuideActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.setupWindowProperties(this);
		setContentView(R.layout.web_page_layout);
		((WebView) findViewById(R.id.webview)).loadUrl("file:///android_asset/user_guide.html");
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		// This closes the session opened in onStart, so the two calls stay paired.
		FlurryAgent.onEndSession(this);
	}
}
