/*
 * Walks through the app's first start in Robolectric the way a user would, against a live server
 * named by a system property, and prints each step instead of asserting. start fakes the host
 * first (mounted card, free blocks on card and phone, connected wifi), then launches
 * ScripturesManager and polls in a single loop. Each pass runs the main looper, prints any new
 * toast, answers a newly shown dialog once, and builds whatever activity the current screen
 * started. The loop ends when a Scriptures screen is current or after two minutes. rows and texts
 * walk each new screen's view tree to print its visible list rows, and the sizes of the installed
 * files are printed last.
 */
package com.solletor.scriptures;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.solletor.scriptures.server.HttpManager;
import com.solletor.scriptures.util.Util;

/**
 * Starts the app as a user does (README, "Start"): the host's part only, then the launcher
 * ScripturesManager, answering its dialogs as a user would and printing each screen, until the library.
 * Run with -Dscriptures.server=http://127.0.0.1:8642 and stubs/server.py listening there.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() throws Exception {
		// The host's part: the server setting, a mounted card, free space, a connected network.
		String server = System.getProperty(HttpManager.SERVER_PROPERTY);
		// Fails before any app or host state is touched, naming the -D flag to add.
		if (server == null) {
			throw new IllegalStateException("run with -D" + HttpManager.SERVER_PROPERTY + "=http://127.0.0.1:8642");
		}
		// delete returns false when there is no such file and the result is ignored, so the very
		// first run goes on as well.
		new File(Util.getInternalStoragePrefix() + "scriptures.db").delete(); // a fresh phone: no user data of earlier runs
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// registerStats takes block count, free blocks and available blocks: 500,000 of 1,000,000
		// blocks are free on both the card and the data directory, so either storage choice has
		// room.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 500000, 500000);
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Background data on, plus an active connected wifi NetworkInfo (available, subtype 0), is
		// what a connected phone reports through ConnectivityManager.
		shadowOf(connectivity).setBackgroundDataSetting(true);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// The free figure is derived from the same 500,000 blocks registered above. The long
		// literal makes the product long arithmetic, and integer division drops the remainder:
		// with a 4096-byte block, 500,000 × 4096 = 2,048,000,000 bytes, which prints as 1953 MB.
		System.out.println("Server " + server + ", card " + Environment.getExternalStorageDirectory() + " ("
				+ 500000L * ShadowStatFs.BLOCK_SIZE / 1048576 + " MB free), wifi connected");

		// The user starts the app; from here on everything is the app's own code.
		Activity screen = Robolectric.buildActivity(ScripturesManager.class).setup().get();
		// The first child of the content frame is the splash layout; its background's creating
		// resource id is turned back into a resource entry name for printing.
		View splash = ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		System.out.println("Screen ScripturesManager: splash " + screen.getResources()
				.getResourceEntryName(shadowOf(splash.getBackground()).getCreatedFromResId()) + ", storage location "
				+ ScripturesConstants.sPersistence.getStorageLocation() + " (1 SD card, 2 phone)");
		// answered holds the dialog already acted on, so a dialog that is still showing on a later
		// pass is not clicked again; toast holds the last text printed.
		AlertDialog answered = null;
		String toast = null;
		// The 120,000 ms deadline turns a screen that never moves on into an AssertionError that
		// names that screen.
		for (long end = System.currentTimeMillis() + 120000; !(screen instanceof Scriptures);) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("stuck on " + screen.getClass().getSimpleName());
			}
			// Idling 100 ms of looper time lets messages posted with a short delay run; the real
			// sleep gives background threads time to post their results between passes.
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
			// ShadowToast exposes only the latest toast text, so a toast is printed when that text
			// changes; two identical toasts in a row print once.
			if (ShadowToast.getTextOfLatestToast() != null && !ShadowToast.getTextOfLatestToast().equals(toast)) {
				toast = ShadowToast.getTextOfLatestToast();
				System.out.println("Toast: " + toast);
			}
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// The latest dialog can already be dismissed; isShowing keeps it from being answered
			// after it has closed.
			if (dialog != null && dialog != answered && dialog.isShowing()) {
				answered = dialog;
				// ProgressDialog is an AlertDialog with nothing to answer, so it is only printed
				// and marked as answered; continue idles again before any started activity is
				// looked at.
				if (dialog instanceof ProgressDialog) {
					System.out.println("Progress: " + shadowOf(dialog).getMessage());
					continue;
				}
				// A user's answers: Yes to storing and downloading, Cancel to the My Content account.
				int button = "Cancel".contentEquals(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText())
						? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE;
				// Any dialog whose negative button reads Cancel gets Cancel; every other dialog
				// gets its positive button, which is how the Yes answers are given.
				System.out.println("Dialog \"" + shadowOf(dialog).getTitle() + "\": " + shadowOf(dialog).getMessage()
						+ " -> " + dialog.getButton(button).getText());
				// performClick runs the button's listener at once; continue lets the next pass
				// pick up the next dialog or the activity that the answer started.
				dialog.getButton(button).performClick();
				continue;
			}
			// getNextStartedActivity removes the intent from the queue, so each started screen is
			// built only once.
			Intent next = shadowOf(screen).getNextStartedActivity();
			if (next != null) {
				// The component's class name is loaded and narrowed with asSubclass; the screen is
				// then built with that same intent so its extras reach it.
				Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				screen = Robolectric.buildActivity(type, next).setup().get();
				// Idling lets work posted during setup run before the title and lists are read.
				ShadowLooper.idleMainLooper();
				// Each screen reached on the way has to have a TextView with the labelid id for
				// this line to print.
				TextView title = (TextView) screen.findViewById(R.id.labelid);
				System.out.println("Screen " + type.getSimpleName() + ": title \"" + title.getText() + "\", rows "
						+ rows(screen.getWindow().getDecorView()));
			}
		}
		// File.length gives 0 for a file that is not there. The TreeSet sorts the image names so
		// the output is the same from run to run; the images directory has to exist for list to
		// give names.
		String prefix = Util.getStoragePrefix();
		System.out.println("Installed in " + prefix + ": scriptures.sqlite " + new File(prefix + "scriptures.sqlite").length()
				+ " bytes, citations.sqlite " + new File(prefix + "citations.sqlite").length() + " bytes, hymns.sqlite "
				+ new File(prefix + "hymns.sqlite").length() + " bytes, images " + new TreeSet<String>(Arrays.asList(new File(prefix + "images").list())));
	}

	/** The texts of the rows of the lists on the screen. */
	private static List<String> rows(View view) {
		// A shown ListView adds one string per adapter item and is not searched further. A hidden
		// list adds nothing, and any other ViewGroup is searched child by child, so the lists come
		// in layout order.
		List<String> rows = new ArrayList<String>();
		if (view instanceof ListView && view.isShown()) {
			ListView list = (ListView) view;
			// getView with a null convertView inflates every row fresh, so rows scrolled off
			// screen are printed too. A row with TextViews "A" and "B" prints as "A B".
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				rows.add(String.join(" ", texts(list.getAdapter().getView(i, null, list))));
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				rows.addAll(rows(((ViewGroup) view).getChildAt(i)));
			}
		}
		return rows;
	}

	/**
	 * Collects the non-empty text of a view tree depth first. Buttons count as well because they
	 * are TextViews, and empty labels are skipped so the joined row has no double spaces.
	 */
	private static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}
}
