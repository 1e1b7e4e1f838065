/*
 * Robolectric tests of how ScripturesManager starts and of downloading the content again from
 * settings, each run against the Python server that StubServer keeps running. setUp gives every
 * test reset app state, the server address, a mounted card with room on it and on the phone, and a
 * connected wifi network. Each test then changes one of these: no network, a removed or read-only
 * card, little free space, or a server port that answers late or not at all. Prompts are answered
 * through the dialog buttons. latestDialog and waitForNextActivity poll the main looper for up to
 * 20 s, because the tests expect the version check and the downloads to finish off the main
 * thread. Tests that need a finished install use StubServer.installContent, and setVersionMinor
 * lowers the stored version so that the server's version reads as newer.
 */
package com.solletor.scriptures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ListView;

import com.solletor.scriptures.server.HttpManager;
import com.solletor.scriptures.util.Util;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

	@Before
	public void setUp() throws Exception {
		// StubServer.start also puts back the server property, which some tests below point at a
		// closed or silent port.
		AppTestSupport.resetAppState();
		StubServer.start();
		// The host's part: a mounted card with room on it and on the phone, and a connected network.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// 500,000 of 1,000,000 blocks are free on both card and phone; the no-room case later
		// lowers only the card's free count.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 500000, 500000);
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setBackgroundDataSetting(true);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	@Test
	public void firstStartDownloadsTheContentAndOpensTheSavedScreenAndASecondStartSkipsTheDownload() throws Exception {
		// With no content installed, the first prompt is the no-database question, and Yes starts
		// the download.
		Activity manager = Robolectric.buildActivity(ScripturesManager.class).setup().get();
		AlertDialog prompt = latestDialog();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_database_alert),
				shadowOf(prompt).getMessage().toString());
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// waitForNextActivity only peeks, so the started intent stays queued on the manager.
		Intent next = waitForNextActivity(manager);
		assertEquals(ContentActivity.class.getName(), next.getComponent().getClassName());
		String prefix = Util.getStoragePrefix();
		// With a mounted card the chosen storage is the card: the storage prefix equals the
		// external prefix.
		assertEquals(prefix, Util.getExternalStoragePrefix());
		// The three databases and two of the hymn pages stand for a complete install.
		for (String name : new String[] { "scriptures.sqlite", "citations.sqlite", "hymns.sqlite", "images/1-1.png", "images/341-2.png" }) {
			assertTrue(name, new File(prefix + name).isFile());
		}

		// Clearing the latest dialog is what makes the null below show that the second start asked
		// nothing.
		ShadowAlertDialog.reset();
		Activity second = Robolectric.buildActivity(ScripturesManager.class).setup().get();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(ContentActivity.class.getName(), waitForNextActivity(second).getComponent().getClassName());
	}

	@Test
	public void withoutANetworkTheFirstDownloadSaysSoAndClosesItsProgress() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how ConnectivityManager reports no connection.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		Robolectric.buildActivity(ScripturesManager.class).setup();
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		AlertDialog shown = latestDialog();
		// Polls for at most 400 × 50 ms = 20 s while the latest dialog is still the progress
		// dialog; the loop stops once another dialog has replaced it.
		for (int i = 0; i < 400 && shown instanceof ProgressDialog; i++) {
			Thread.sleep(50);
			shown = latestDialog();
		}
		assertEquals("No Connection Available", shadowOf(shown).getTitle().toString());
		// Every progress dialog shown has to be closed, not just covered by the error dialog.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
		}
	}

	@Test
	public void answeringNoToTheFirstDownloadClosesTheApp() {
		Activity manager = Robolectric.buildActivity(ScripturesManager.class).setup().get();
		// No on the first prompt; idling lets the posted finish take effect before isFinishing is
		// read, and no database file may be written.
		latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(manager.isFinishing());
		assertFalse(new File(Util.getStoragePrefix() + "scriptures.sqlite").exists());
	}

	@Test
	public void aNewerServerVersionBringsTheUpdatePromptAndYesReplacesTheDatabase() throws Exception {
		// installContent gives a complete install; minor version 5 makes the server's version
		// newer, and after Yes the replaced database reads minor 6.
		StubServer.installContent();
		setVersionMinor(5);

		Activity manager = Robolectric.buildActivity(ScripturesManager.class).setup().get();
		AlertDialog prompt = latestDialog();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.update_database_alert),
				shadowOf(prompt).getMessage().toString());
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		assertEquals(ContentActivity.class.getName(), waitForNextActivity(manager).getComponent().getClassName());
		assertEquals(6, versionMinor());
	}

	@Test
	public void settingsDownloadDatabaseFetchesTheContentAgain() throws Exception {
		StubServer.installContent();
		setVersionMinor(5);
		// The missing hymn page shows that the settings download fetches the images too, not only
		// the databases.
		new File(Util.getStoragePrefix() + "images/341-1.png").delete();

		Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// The settings list is the first child of settinglayout; position 13 is taken as the
		// download row, so reordering the settings rows breaks this test.
		ListView list = (ListView) ((ViewGroup) settings.findViewById(R.id.settinglayout)).getChildAt(0);
		list.performItemClick(null, 13, 13);
		AlertDialog prompt = latestDialog();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.db_download_alert),
				shadowOf(prompt).getMessage().toString());
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// After the download, the settings screen starts a new SettingsActivity and finishes
		// itself.
		assertEquals(SettingsActivity.class.getName(), waitForNextActivity(settings).getComponent().getClassName());
		assertTrue(settings.isFinishing());
		assertEquals(6, versionMinor());
		assertTrue(new File(Util.getStoragePrefix() + "images/341-1.png").isFile());
	}

	@Test
	public void withoutACardTheUserChoosesToStoreOnThePhone() {
		// A removed card makes the first question where to store; Yes to the phone leads on to the
		// download prompt and switches the prefix to internal storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Robolectric.buildActivity(ScripturesManager.class).setup();
		AlertDialog storage = latestDialog();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.storage_on_device_message),
				shadowOf(storage).getMessage().toString());
		storage.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_database_alert),
				shadowOf(latestDialog()).getMessage().toString());
		assertEquals(Util.getInternalStoragePrefix(), Util.getStoragePrefix());
	}

	@Test
	public void theVersionCheckWaitsForTheServerOffTheMainThread() throws Exception {
		StubServer.installContent();
		// Port 0 binds a free port and nothing answers until accept below. setup returns before
		// any reply is written, so a check made on the main thread during setup would have ended
		// without an answer.
		try (ServerSocket server = new ServerSocket(0)) {
			System.setProperty(HttpManager.SERVER_PROPERTY, "http://127.0.0.1:" + server.getLocalPort());
			Robolectric.buildActivity(ScripturesManager.class).setup();
			// The server answers once the screen is up; a check made while starting it has given up by then.
			server.setSoTimeout(20000);
			try (Socket asked = server.accept()) {
				// A minimal HTTP/1.0 reply whose Content-Length of 3 matches the body 1.7. The
				// test expects that body to read as newer than the installed content, so the
				// update prompt follows.
				asked.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 3\r\n\r\n1.7".getBytes("US-ASCII"));
				assertEquals(RuntimeEnvironment.getApplication().getString(R.string.update_database_alert),
						shadowOf(latestDialog()).getMessage().toString());
			}
		} finally {
			// start does not launch a second process; it only points the property back at the
			// running server.
			StubServer.start();
		}
	}

	@Test
	public void yesToALaterDownloadWithoutAWritableCardOrRoomOrNetworkSaysSo() throws Exception {
		StubServer.installContent();
		setVersionMinor(5);
		// The steps depend on their order. A read-only card blocks the update. Minor 6 then
		// removes the update prompt, and the deleted hymn page brings the hymns prompt instead. A
		// writable card with citations deleted and 1,000 free blocks brings the citations prompt
		// and the no-room error. Finally room is back and the network is gone.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		assertEquals("SD Card Not Writable", titleAfterYes(R.string.update_database_alert));
		setVersionMinor(6);
		new File(Util.getStoragePrefix() + "images/1-1.png").delete();
		assertEquals("SD Card Not Writable", titleAfterYes(R.string.install_hymns_database_alert));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new File(Util.getStoragePrefix() + "citations.sqlite").delete();
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 1000, 1000);
		assertEquals("Not Enough Storage Available", titleAfterYes(R.string.install_citations_database_alert));
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		assertEquals("No Connection Available", titleAfterYes(R.string.install_citations_database_alert));
	}

	@Test
	public void aFailedCitationsDownloadGoesOnToTheApp() throws Exception {
		StubServer.installContent();
		new File(Util.getStoragePrefix() + "citations.sqlite").delete();
		// Closing the socket at once leaves a port where nothing listens, so the citations
		// download is refused; the app is expected to go on to ContentActivity anyway.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty(HttpManager.SERVER_PROPERTY, "http://127.0.0.1:" + closed.getLocalPort());
		}
		try {
			Activity manager = Robolectric.buildActivity(ScripturesManager.class).setup().get();
			latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			assertEquals(ContentActivity.class.getName(), waitForNextActivity(manager).getComponent().getClassName());
		} finally {
			// Puts the property back for the tests that follow.
			StubServer.start();
		}
	}

	/** The dialog shown last, waiting up to 20 s for one (the version check asks the server first). */
	private static AlertDialog latestDialog() {
		// Idling first lets a dialog posted during setup show. parkNanos waits 50,000,000 ns = 50
		// ms, and 400 tries make the 20 s.
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < 400 && (dialog == null || !dialog.isShowing()); i++) {
			LockSupport.parkNanos(50000000L);
			ShadowLooper.idleMainLooper();
			dialog = ShadowAlertDialog.getLatestAlertDialog();
		}
		assertTrue(dialog != null && dialog.isShowing());
		return dialog;
	}

	/** Starts the app on the given prompt, answers Yes, and gives the title of the dialog that follows the download's progress. */
	private static String titleAfterYes(int prompt) {
		// Without the reset, latestDialog could return the previous call's dialog, which may still
		// be showing.
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(ScripturesManager.class).setup();
		AlertDialog dialog = latestDialog();
		assertEquals(RuntimeEnvironment.getApplication().getString(prompt), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// latestDialog itself waits for a showing dialog; the loop goes on for up to 400 more 50
		// ms waits while that dialog is the progress dialog, and returns the title of whichever
		// dialog replaced it.
		for (int i = 0; i < 400 && (dialog = latestDialog()) instanceof ProgressDialog; i++) {
			LockSupport.parkNanos(50000000L);
		}
		return shadowOf(dialog).getTitle().toString();
	}

	private static void setVersionMinor(int minor) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(Util.getStoragePrefix() + "scriptures.sqlite", null, SQLiteDatabase.OPEN_READWRITE);
		// There is no WHERE clause, so every version_info row gets the new minor version.
		db.execSQL("UPDATE version_info SET version_minor = ?", new Object[] { minor });
		db.close();
	}

	private static int versionMinor() {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(Util.getStoragePrefix() + "scriptures.sqlite", null, SQLiteDatabase.OPEN_READONLY);
		try {
			// longForQuery reads the first column of the first row.
			return (int) DatabaseUtils.longForQuery(db, "SELECT version_minor FROM version_info", null);
		} finally {
			db.close();
		}
	}

	/** Runs the main looper (and its clock, for the splash delay) until the activity starts another. */
	private static Intent waitForNextActivity(Activity activity) throws InterruptedException {
		// Each pass advances the looper clock by 100 ms, so delayed posts such as the splash delay
		// can fire, and peek leaves the intent queued. The 50 ms sleeps over 400 passes add up to
		// the 20 s in the message.
		for (int i = 0; i < 400; i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Intent next = shadowOf(activity).peekNextStartedActivity();
			if (next != null) {
				return next;
			}
			Thread.sleep(50);
		}
		fail("no screen opened within 20 s");
		// fail always throws; the return only satisfies the compiler.
		return null;
	}
}
