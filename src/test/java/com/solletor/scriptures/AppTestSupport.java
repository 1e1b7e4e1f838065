package com.solletor.scriptures;

import java.util.ArrayList;

import org.robolectric.RuntimeEnvironment;

import com.solletor.scriptures.util.ScripturesPersistence;

/**
 * The app keeps process-wide state in ScripturesConstants; Robolectric keeps the classes loaded
 * from test to test, so each test starts from a fresh persistence object over its own preferences.
 */
public final class AppTestSupport {

	public static void resetAppState() {
		ScripturesConstants.sPersistence = new ScripturesPersistence(RuntimeEnvironment.getApplication());
		ScripturesConstants.sPages = null;
		ScripturesConstants.sPersistence.restorePages();
		ScripturesConstants.sIsSyncing = false;
		ScripturesConstants.sAlarmManager = null;
		ScripturesConstants.sPendingIntent = null;
	}
}
