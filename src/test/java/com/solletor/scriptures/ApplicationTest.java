/*
 * Checks under Robolectric that the manifest's application class is the one running and that its
 * resources load: the version name string, the app name and a layout holding the web view.
 */
package com.solletor.scriptures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.view.LayoutInflater;
import android.view.View;

import com.solletor.scriptures.util.Util;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {

	@Test
	public void startsTheManifestApplicationWithItsResources() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof ScripturesApplication);
		assertEquals("1.0", Util.getVersionName(RuntimeEnvironment.getApplication()));
		assertTrue(RuntimeEnvironment.getApplication().getString(R.string.app_name).length() > 0);
		// Inflating with a null root returns the layout's own top view, so findViewById searches
		// only that layout.
		View view = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.web_page_layout, null);
		assertTrue(view.findViewById(R.id.webview) != null);
	}
}
