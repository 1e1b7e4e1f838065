/*
 * Checks that ScripturesPersistence stores the page list, current page index and orientation mode
 * so that a second, new persistence object reads them back, as after a restart. Each value is
 * written, the main looper is drained, and a separate instance reads it.
 */
package com.solletor.scriptures;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.solletor.scriptures.util.ScripturesPersistence;

@RunWith(RobolectricTestRunner.class)
public class PersistenceTest {

	@Test
	public void pagesSurviveARestart() {
		ScripturesConstants.sPages = new ArrayList<Page>();
		ScripturesConstants.sPages.add(new Page("Library"));
		ScripturesConstants.sPages.add(new Page("Isaiah 55"));
		ScripturesConstants.sCurrentPage = 1;
		new ScripturesPersistence(RuntimeEnvironment.getApplication()).savePages();
		// Draining the main looper before reading lets any write posted there finish first.
		ShadowLooper.idleMainLooper();

		// Clearing the static list and index means the asserted values can only come from storage.
		ScripturesConstants.sPages = null;
		ScripturesConstants.sCurrentPage = 0;
		new ScripturesPersistence(RuntimeEnvironment.getApplication()).restorePages();

		assertEquals(2, ScripturesConstants.sPages.size());
		assertEquals("Isaiah 55", ScripturesConstants.sPages.get(1).getTitle());
		assertEquals(1, ScripturesConstants.sCurrentPage);
	}

	@Test
	public void orientationModeSurvivesARestart() {
		new ScripturesPersistence(RuntimeEnvironment.getApplication()).setOrientationMode(2);
		ShadowLooper.idleMainLooper();

		assertEquals(2, new ScripturesPersistence(RuntimeEnvironment.getApplication()).getOrientationMode());
	}
}
