/*
 * Robolectric tests open the settings screen from the library's Settings menu item, change rows
 * picked by their position in the list, and check the effects. These include values kept across a
 * simulated restart, the sync alarm, how chapters are shown, inline notes, tags and citations, the
 * user guide page and the support mail. Rows are read as laid-out children of the settings
 * ListView, which works only because the tall screen qualifier keeps every row on screen. restart
 * stands in for a new process by replacing the shared static persistence object. choose opens a
 * row's chooser dialog, picks an item and presses OK.
 */
package com.solletor.scriptures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.solletor.scriptures.util.ScripturesPersistence;

/**
 * Settings, inline content, the user guide and the support mail, run from the menu item Settings.
 * The tall screen keeps every settings row on screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class SettingsTest {

	// Settings rows with a check box, in list order from Landscape to Show Text Hymns.
	private static final int kLandscape = 4, kChapterSummary = 6, kInvertColor = 7, kExitWithBack = 8,
			kShowTextHymns = 9;

	/**
	 * Runs before each test, so every test starts from the state these two calls set up.
	 */
	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetAppState();
		StubServer.installContent();
	}

	/**
	 * Flips all six check boxes and changes three choosers. After the screen is destroyed and
	 * persistence is re-read, each box must be the opposite of its default and each chooser must
	 * keep the chosen value.
	 */
	@Test
	public void eachSettingRowIsKeptAfterARestart() {
		ActivityController<SettingsActivity> controller = openSettings();
		SettingsActivity settings = controller.get();
		assertEquals("1.0", ((TextView) row(settings, 12).findViewById(R.id.version)).getText().toString());
		assertEquals("Download Database : 1.6", ((TextView) row(settings, 13).findViewById(R.id.title)).getText().toString());

		// Positions 4 to 9 are the six check box rows; checkBoxId gives each one's box id.
		for (int position = kLandscape; position <= kShowTextHymns; position++) {
			row(settings, position).findViewById(checkBoxId(position)).performClick();
		}
		choose(settings, 1, R.id.fontSizeTriangle, 4);
		choose(settings, 2, R.id.fontTriangle, 3);
		choose(settings, 10, R.id.syncTriangle, 1);
		// The screen goes through pause, stop and destroy first, so anything it saves on the way
		// out is in the preferences before restart reads them.
		controller.pause().stop().destroy();
		restart();

		SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Defaults in row order: Landscape, Hide Status Bar, Chapter Summary, Invert Color, Exit
		// With Back, Show Text Hymns. Landscape, for example, starts checked and must be unchecked
		// after one click.
		boolean[] defaults = { true, false, true, false, true, false };
		for (int position = kLandscape; position <= kShowTextHymns; position++) {
			CheckBox box = (CheckBox) row(again, position).findViewById(checkBoxId(position));
			assertEquals("row " + position, !defaults[position - kLandscape], box.isChecked());
		}
		ScripturesPersistence persistence = ScripturesConstants.sPersistence;
		// Font size item 4 is stored both as the size 20 and as position 4.
		assertEquals(20f, persistence.getFontSize(), 0f);
		assertEquals(4, persistence.getFontPosition());
		assertEquals(3, persistence.getFontStyle());
		assertEquals(1, persistence.getSyncInterval());
		assertEquals(2, persistence.getViewMode());
		// Hide Status Bar: the screens open full screen.
		int flags = again.getWindow().getAttributes().flags;
		// FLAG_FULLSCREEN is one bit of the window flags, so it is masked out of the combined
		// value.
		assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
	}

	/**
	 * Clicking Landscape twice leaves the box as it was but orientation mode at 2. Later toggling
	 * Chapter Summary on a new screen must not change that mode.
	 */
	@Test
	public void chapterSummaryKeepsTheOrientationModeChosenBefore() {
		SettingsActivity settings = openSettings().get();
		CheckBox landscape = (CheckBox) row(settings, kLandscape).findViewById(R.id.landscape_checkbox);
		landscape.performClick();
		landscape.performClick();
		assertEquals(2, ScripturesConstants.sPersistence.getOrientationMode());

		SettingsActivity again = openSettings().get();
		row(again, kChapterSummary).findViewById(R.id.chapter_summary_checkbox).performClick();
		assertEquals(2, ScripturesConstants.sPersistence.getOrientationMode());
	}

	/**
	 * Sync item 1 schedules a repeating alarm every 30000 ms that targets AlarmReceiver. Item 0
	 * cancels it, leaving no alarm scheduled.
	 */
	@Test
	public void syncIntervalOkResetsTheSyncAlarm() {
		SettingsActivity settings = openSettings().get();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) settings.getSystemService(Context.ALARM_SERVICE));

		choose(settings, 10, R.id.syncTriangle, 1);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertNotNull(alarm);
		assertEquals(30000L, alarm.getIntervalMs());
		assertEquals(AlarmReceiver.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		choose(settings, 10, R.id.syncTriangle, 0);
		assertNull(alarms.peekNextScheduledAlarm());
	}

	/**
	 * After four check boxes are toggled and font size item 4 is chosen, the library must reflect
	 * each of these settings while reading.
	 */
	@Test
	public void readingFollowsTheSettings() {
		SettingsActivity settings = openSettings().get();
		row(settings, kChapterSummary).findViewById(R.id.chapter_summary_checkbox).performClick();
		row(settings, kInvertColor).findViewById(R.id.invert_color_checkbox).performClick();
		row(settings, kExitWithBack).findViewById(R.id.exit_on_back_checkbox).performClick();
		row(settings, kShowTextHymns).findViewById(R.id.show_text_hymns_checkbox).performClick();
		choose(settings, 1, R.id.fontSizeTriangle, 4);
		// Back returns to the library it was opened from.
		settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The library is rebuilt from the intent that Back started, so it gets the same extras the
		// settings screen sent.
		Scriptures library = Robolectric.buildActivity(Scriptures.class, shadowOf(settings).getNextStartedActivity())
				.setup().get();

		// Exit With Back off: Back at the library stays; Show Text Hymns on: Hymns opens as text.
		pressBack(library);
		assertFalse(library.isFinishing());
		// With Show Text Hymns on, Hymns (volume 2) opens a one-entry list on this screen instead
		// of starting another activity.
		assertEquals(1, openVolume(library, 2).getCount());
		assertNull(shadowOf(library).getNextStartedActivity());

		// Isaiah 55: its chapter list row has no summary; the chapter is white on black at 20.
		ListView chapters = openBook(library, 0, 1);
		View chapterRow = chapters.getChildAt(0);
		// With Chapter Summary unchecked, the description view of a chapter row is hidden.
		assertEquals(View.GONE, chapterRow.findViewById(R.id.description).getVisibility());
		chapters.performItemClick(chapterRow, 0, 0);
		TextView verse6 = verse(library, "6 The lamp is lit at dusk");
		// 0xffffffff is opaque white, the text color with Invert Color on.
		assertEquals(0xffffffff, verse6.getCurrentTextColor());
		assertEquals(20f, verse6.getTextSize(), 0f);
	}

	/**
	 * Turns off inline notes, tags and citations, restarts, and checks that the boxes stay off and
	 * that chapters stop showing those items.
	 */
	@Test
	public void inlineContentIsKeptAndTheChapterViewFollows() {
		// Isaiah 55 has a note on verse 6 and citations on verses 1 and 5; Matthew 5 a tag on verse 9.
		Scriptures reading = Robolectric.buildActivity(Scriptures.class).setup().get();
		// Volume 0, book 1 is Isaiah, whose first chapter row is chapter 55.
		ListView chapters = openBook(reading, 0, 1);
		chapters.performItemClick(chapters.getChildAt(0), 0, 0);
		assertNotNull(verse(reading, "To create your own notes"));
		SettingsActivity settings = openSettings(reading).get();
		// performItemClick must be called on the ListView, so the row's parent is fetched.
		ListView rows = (ListView) row(settings, 3).getParent();
		rows.performItemClick(row(settings, 3), 3, 3);
		Intent inline = shadowOf(settings).getNextStartedActivity();
		assertEquals(InlineContentActivity.class.getName(), inline.getComponent().getClassName());
		InlineContentActivity screen = Robolectric.buildActivity(InlineContentActivity.class, inline).setup().get();
		int[] boxes = { R.id.show_inline_notes_checkbox, R.id.show_inline_tags_checkbox, R.id.show_inline_citations_checkbox };
		// Rows 0 to 2 are notes, tags and citations; each starts checked and one click turns it
		// off.
		for (int position = 0; position < 3; position++) {
			CheckBox box = (CheckBox) inlineRow(screen, position).findViewById(boxes[position]);
			assertTrue(box.isChecked());
			box.performClick();
		}
		restart();

		InlineContentActivity again = Robolectric.buildActivity(InlineContentActivity.class).setup().get();
		for (int position = 0; position < 3; position++) {
			assertFalse(((CheckBox) inlineRow(again, position).findViewById(boxes[position])).isChecked());
		}
		// A new library shows Isaiah 55 without navigation, so it reopens at the chapter read
		// before; verse 5 must be found, or getText throws.
		Scriptures library = Robolectric.buildActivity(Scriptures.class).setup().get();
		assertNull(verse(library, "To create your own notes"));
		Spanned verse5 = (Spanned) verse(library, "5 Strangers").getText();
		// Citations are drawn as ImageSpans, so none may be left in verse 5.
		assertEquals(0, verse5.getSpans(0, verse5.length(), ImageSpan.class).length);
		chapters = openBook(library, 1, 0);
		chapters.performItemClick(chapters.getChildAt(0), 0, 0);
		assertNotNull(verse(library, "9 When the sun went down"));
		// The tag on Matthew 5:9 had "Prayer" as its text; with tags off, no view contains it.
		assertNull(verse(library, "Prayer"));
	}

	@Test
	public void userGuideRowShowsTheGuideFromAssets() throws Exception {
		SettingsActivity settings = openSettings().get();
		ListView rows = (ListView) row(settings, 11).getParent();
		rows.performItemClick(row(settings, 11), 11, 11);
		Intent guide = shadowOf(settings).getNextStartedActivity();
		assertEquals(UserGuideActivity.class.getName(), guide.getComponent().getClassName());
		UserGuideActivity screen = Robolectric.buildActivity(UserGuideActivity.class, guide).setup().get();
		WebView web = (WebView) screen.findViewById(R.id.webview);
		String url = shadowOf(web).getLastLoadedUrl();
		assertEquals("file:///android_asset/user_guide.html", url);
		// AssetManager.open throws IOException if the file is missing, so this also proves the
		// asset exists.
		assertNotNull(screen.getAssets().open("user_guide.html"));
	}

	/**
	 * The debug log and the carrier name go into the support mail body. Submit sends it through a
	 * chooser and finishes the screen, and Ignore finishes it with RESULT_OK.
	 */
	@Test
	public void debugLogGoesToTheMailChooserOrIsIgnored() {
		SettingsActivity settings = openSettings().get();
		ScripturesApplication app = (ScripturesApplication) settings.getApplication();
		// Cleared first so the body ends with exactly the line appended next.
		app.clearDebugLog();
		app.appendToDebugLog("writable = false\n");
		shadowOf((TelephonyManager) settings.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Carrier One");
		settings.sendDebugLog();
		// The mail screen is started for a result, which is why the ForResult queue is read.
		Intent mail = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals(EmailSupportActivity.class.getName(), mail.getComponent().getClassName());

		EmailSupportActivity support = Robolectric.buildActivity(EmailSupportActivity.class, mail).setup().get();
		String body = ((TextView) support.findViewById(R.id.messageBody)).getText().toString();
		assertTrue(body, body.contains("Carrier: Carrier One") && body.endsWith("Message: writable = false\n"));
		support.findViewById(R.id.submitButton).performClick();
		Intent chooser = shadowOf(support).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// ACTION_CHOOSER wraps the real send intent in EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(body, send.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(support.isFinishing());

		// A second screen built from the same intent tests the ignore path on its own.
		EmailSupportActivity ignored = Robolectric.buildActivity(EmailSupportActivity.class, mail).setup().get();
		ignored.findViewById(R.id.ignoreButton).performClick();
		assertTrue(ignored.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(ignored).getResultCode());
	}

	/** The library screen, then its menu item Settings. */
	private ActivityController<SettingsActivity> openSettings() {
		return openSettings(Robolectric.buildActivity(Scriptures.class).setup().get());
	}

	/**
	 * Taps the menu item, builds the settings screen from the intent the library started, and
	 * idles the looper so the list rows exist before row reads them.
	 */
	private ActivityController<SettingsActivity> openSettings(Scriptures library) {
		shadowOf(library).clickMenuItem(R.id.settings);
		ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class,
				shadowOf(library).getNextStartedActivity()).setup();
		ShadowLooper.idleMainLooper();
		return controller;
	}

	/** A new process: the same preferences read by a new persistence object. */
	private static void restart() {
		// Idling first lets work already posted to the main looper run before the new persistence
		// object reads the preferences.
		ShadowLooper.idleMainLooper();
		// Everything that reads ScripturesConstants.sPersistence after this sees the new object,
		// not the one the test wrote through.
		ScripturesConstants.sPersistence = new ScripturesPersistence(RuntimeEnvironment.getApplication());
	}

	/**
	 * getChildAt counts only laid-out row views, so a position is valid only while every row is on
	 * screen.
	 */
	private static View row(SettingsActivity settings, int position) {
		ShadowLooper.idleMainLooper();
		ListView list = (ListView) ((ViewGroup) settings.findViewById(R.id.settinglayout)).getChildAt(0);
		return list.getChildAt(position);
	}

	private static View inlineRow(InlineContentActivity screen, int position) {
		ShadowLooper.idleMainLooper();
		ListView list = (ListView) ((ViewGroup) screen.findViewById(R.id.inline_content_layout)).getChildAt(0);
		return list.getChildAt(position);
	}

	private static int checkBoxId(int position) {
		int[] ids = { R.id.landscape_checkbox, R.id.hide_status_checkbox, R.id.chapter_summary_checkbox,
				R.id.invert_color_checkbox, R.id.exit_on_back_checkbox, R.id.show_text_hymns_checkbox };
		// Maps positions 4 to 9 to ids; for example kInvertColor (7) gives index 3, the invert
		// color box. Any other position throws ArrayIndexOutOfBoundsException.
		return ids[position - kLandscape];
	}

	/** Taps the row's chooser, picks an item in the dialog and presses OK. */
	private static void choose(SettingsActivity settings, int position, int chooserId, int item) {
		row(settings, position).findViewById(chooserId).performClick();
		// The latest dialog is the one the chooser tap just opened.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(item);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets any work the OK handler posted finish before the test checks persistence or
		// alarms.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Taps the volume row at that index and returns the book list that then fills booklayout.
	 */
	private static ListView openVolume(Scriptures library, int volume) {
		ListView volumes = (ListView) ((ViewGroup) library.findViewById(R.id.volumelayout)).getChildAt(0);
		volumes.performItemClick(volumes.getChildAt(volume), volume, volume);
		ShadowLooper.idleMainLooper();
		return (ListView) ((ViewGroup) library.findViewById(R.id.booklayout)).getChildAt(0);
	}

	/**
	 * Opens the volume, taps the book row at that index, and returns the chapter list from
	 * chapterlayout.
	 */
	private static ListView openBook(Scriptures library, int volume, int book) {
		ListView books = openVolume(library, volume);
		books.performItemClick(books.getChildAt(book), book, book);
		ShadowLooper.idleMainLooper();
		return (ListView) ((ViewGroup) library.findViewById(R.id.chapterlayout)).getChildAt(0);
	}

	private static void pressBack(Activity activity) {
		// Both key events are sent because Android's default Back handling runs on key up, not on
		// key down.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** The chapter view's text that starts with (after the indent) the given words, or null. */
	private static TextView verse(Activity activity, String start) {
		ShadowLooper.idleMainLooper();
		ArrayList<View> found = new ArrayList<View>();
		// findViewsWithText matches views whose text contains the words, ignoring case; the loop
		// below keeps only one that starts with them.
		activity.findViewById(R.id.contentlayout).findViewsWithText(found, start, View.FIND_VIEWS_WITH_TEXT);
		for (View view : found) {
			if (((TextView) view).getText().toString().replaceAll("[\\s\u00A0\uFFFC]+", " ").trim().startsWith(start)) {
				return (TextView) view;
			}
		}
		return null;
	}
}
