package com.flurry.android;

import android.content.Context;

/**
 * Stand-in for the Flurry analytics library, which is not served here: the screens open and close
 * an analytics session, and nothing is recorded or sent.
 */
public final class FlurryAgent {

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}
}
