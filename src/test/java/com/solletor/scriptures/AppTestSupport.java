package com.solletor.scriptures;

import java.io.File;

import org.robolectric.RuntimeEnvironment;

import com.solletor.scriptures.util.Util;

/**
 * The app keeps process-wide state in ScripturesConstants; Robolectric keeps the classes loaded
 * from test to test, so each test starts from a fresh persistence object over its own preferences,
 * and with a newly seeded user database, since the data directory outlives a test.
 */
public final class AppTestSupport {

	public static void resetAppState() {
		new File(Util.getInternalStoragePrefix() + "scriptures.db").delete();
		ScripturesConstants.sPersistence = null;
		ScripturesConstants.sPages = null;
		ScripturesConstants.sIsSyncing = false;
		ScripturesConstants.sSaveNoteId = 0;
		ScripturesConstants.sSaveTagId = 0;
		ScripturesConstants.sResumeToVerse = 0;
		ScripturesConstants.sAlarmManager = null;
		ScripturesConstants.sPendingIntent = null;
		// As a process start does: persistence, and the page list restored or seeded.
		RuntimeEnvironment.getApplication().onCreate();
	}
}
