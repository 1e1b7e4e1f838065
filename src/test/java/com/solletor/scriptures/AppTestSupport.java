package com.solletor.scriptures;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;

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

	/** Opens the screen that the given one started, as the system would, checking its type. */
	public static <T extends Activity> T startNext(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}
}
