/*
 * Drives the hymn screens end to end: the settings checkbox and library volume that lead to the
 * hymn list, search, sorting, topics and the hymn player. Each test resets app state, installs
 * stub content and starts a local stub server whose URL is the prefix of every media path. Every
 * ShadowMediaPlayer the activities create is recorded through a create listener, so a test can
 * inspect players it never made itself. Playback work finishes off the main thread, so assertions
 * after a click go through waitFor, which polls and drains the main looper, instead of checking
 * right away.
 */
package com.solletor.scriptures;

import static com.solletor.scriptures.AppTestSupport.startNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.solletor.scriptures.util.Util;

@RunWith(RobolectricTestRunner.class)
public class HymnsTest {

	/**
	 * Titles in the list's default order, which is also the order restored by the numeric sort
	 * button and by clearing search or topic filters.
	 */
	private static final List<String> ALL = Arrays.asList("Morning Breaks on the Quiet Hills",
			"The River Sings Beneath the Stone", "Lantern in the Evening", "Harvest Song of the Valley",
			"Quiet Are the Fields at Night", "Bread Upon the Table");

	/**
	 * Base URL from StubServer.start(); source() prefixes it to media paths so they equal the data
	 * source a player is given.
	 */
	private String mServer;
	/**
	 * Players in creation order, filled by the create listener; index 0 is the first player a
	 * test's actions made.
	 */
	private final List<ShadowMediaPlayer> mPlayers = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		// Reset comes first so content and server are set up over a fresh persistence object and a
		// reseeded database.
		AppTestSupport.resetAppState();
		StubServer.installContent();
		mServer = StubServer.start();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(shadow));
	}

	@Test
	public void menuHymnsShownBySettingListsHymnsAndSearchNarrowsThem() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// The hymns menu item starts hidden; clicking the checkbox in row 9 of the settings list
		// turns it on, and a menu built afterwards shows it.
		assertFalse(hymnsMenuItem(settings).isVisible());
		// The settings rows live in a ListView that is the first child of the settings layout;
		// getView builds row 9 detached, yet its checkbox click still changes the setting.
		ListView rows = (ListView) ((ViewGroup) settings.findViewById(R.id.settinglayout)).getChildAt(0);
		((CheckBox) rows.getAdapter().getView(9, null, rows).findViewById(R.id.show_text_hymns_checkbox)).performClick();
		MenuItem hymns = hymnsMenuItem(settings);
		assertTrue(hymns.isVisible());
		settings.onOptionsItemSelected(hymns);

		HymnsActivity activity = startNext(settings, HymnsActivity.class);
		assertEquals(ALL, titles(activity));
		EditText search = activity.findViewById(R.id.searchText);
		// The search matches regardless of case: "quiet" keeps both titles containing "Quiet", at
		// the start or in the middle, and an empty search restores all six.
		search.setText("quiet");
		assertEquals(Arrays.asList("Morning Breaks on the Quiet Hills", "Quiet Are the Fields at Night"), titles(activity));
		search.setText("");
		assertEquals(ALL, titles(activity));
	}

	@Test
	public void libraryHymnsVolumeOpensHymnsAndTheSortButtonsReorderThem() {
		Scriptures library = Robolectric.buildActivity(Scriptures.class).setup().get();
		ListView volumes = (ListView) ((ViewGroup) library.findViewById(R.id.volumelayout)).getChildAt(0);
		// Position 2 of the library's volume list is the one that leads to the hymns screen.
		volumes.performItemClick(null, 2, 2);
		HymnsActivity activity = startNext(library, HymnsActivity.class);

		activity.findViewById(R.id.alphabeticSort).performClick();
		assertEquals(Arrays.asList("Bread Upon the Table", "Harvest Song of the Valley", "Lantern in the Evening",
				"Morning Breaks on the Quiet Hills", "Quiet Are the Fields at Night", "The River Sings Beneath the Stone"),
				titles(activity));
		// After the alphabetical sort, the numeric sort puts the default order back; row 5 then
		// shows number 341, the hymn whose media paths openHymn(5) uses in later tests.
		activity.findViewById(R.id.numericSort).performClick();
		assertEquals(ALL, titles(activity));
		assertEquals("341", ((TextView) row(activity, 5).findViewById(R.id.hymnNumber)).getText().toString());
	}

	@Test
	public void topicsButtonListsTopicsAndATopicListsItsHymns() {
		HymnsActivity hymns = Robolectric.buildActivity(HymnsActivity.class).setup().get();
		// The topics screen lists four topic names alphabetically; position 3, "Peace", filters
		// the hymn list to three titles.
		hymns.findViewById(R.id.topicsId).performClick();
		TopicsActivity topics = startNext(hymns, TopicsActivity.class);
		ListView list = topics.findViewById(android.R.id.list);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
		}
		assertEquals(Arrays.asList("Gratitude", "Light", "Morning", "Peace"), names);

		list.performItemClick(null, 3, 3);
		HymnsActivity peace = startNext(topics, HymnsActivity.class);
		assertEquals(Arrays.asList("The River Sings Beneath the Stone", "Lantern in the Evening",
				"Quiet Are the Fields at Night"), titles(peace));
		// In a filtered list the topics button reads All; clicking it shows all six hymns again
		// and relabels the button Topics.
		Button all = peace.findViewById(R.id.topicsId);
		assertEquals("All", all.getText().toString());
		all.performClick();
		assertEquals(ALL, titles(peace));
		assertEquals("Topics", all.getText().toString());
	}

	@Test
	public void playerShowsBothPagesAndPlaysTheHymnFromTheServer() {
		// Registering media info with a 60000 ms duration lets ShadowMediaPlayer prepare and play
		// both recordings of hymn 341.
		ShadowMediaPlayer.addMediaInfo(source("/media/hymns/341-music.mp3"), new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.addMediaInfo(source("/media/hymns/341-words.mp3"), new ShadowMediaPlayer.MediaInfo(60000, 0));
		HymnPlayerActivity player = openHymn(5);
		ImageView page1 = player.findViewById(R.id.hymnPage1);
		ImageView page2 = player.findViewById(R.id.hymnPage2);
		assertEquals(View.VISIBLE, page1.getVisibility());
		assertEquals(View.VISIBLE, page2.getVisibility());
		assertNotNull(page1.getDrawable());
		assertNotNull(page2.getDrawable());

		View controls = player.findViewById(R.id.popupLayout);
		// The playback controls stay hidden until a double tap on a hymn page.
		assertEquals(View.GONE, controls.getVisibility());
		doubleTap(page1);
		assertEquals(View.VISIBLE, controls.getVisibility());

		// The first press plays the music recording, with the No Vocals button selected.
		player.findViewById(R.id.hymnPlayPause).performClick();
		// The player thread is done once it has shown the pause button.
		waitFor(() -> mPlayers.size() == 1 && shadowOf(player.findViewById(R.id.hymnPlayPause).getBackground())
				.getCreatedFromResId() == R.drawable.media_pause);
		assertEquals(source("/media/hymns/341-music.mp3"), mPlayers.get(0).getDataSource());
		assertTrue(player.findViewById(R.id.hymnNoVocals).isSelected());

		// Idling the main looper for 5 seconds moves the shadow clock, so the playing player's
		// position reaches at least 5000 ms before the pause.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		player.findViewById(R.id.hymnPlayPause).performClick();
		waitFor(() -> mPlayers.get(0).getState() == ShadowMediaPlayer.State.PAUSED);
		assertTrue(mPlayers.get(0).getCurrentPositionRaw() >= 5000);
		// Restart puts the same player back at position 0 and starts it again.
		player.findViewById(R.id.hymnRestart).performClick();
		waitFor(() -> mPlayers.get(0).getState() == ShadowMediaPlayer.State.STARTED);
		assertEquals(0, mPlayers.get(0).getCurrentPositionRaw());

		// Switching to vocals creates a second player on the words recording and releases the
		// first, which ends in the END state; no alert dialog may appear.
		player.findViewById(R.id.hymnVocals).performClick();
		waitFor(() -> mPlayers.size() == 2 && mPlayers.get(1).getState() == ShadowMediaPlayer.State.STARTED);
		assertEquals(source("/media/hymns/341-words.mp3"), mPlayers.get(1).getDataSource());
		assertEquals(ShadowMediaPlayer.State.END, mPlayers.get(0).getState());
		waitFor(() -> player.findViewById(R.id.hymnVocals).isSelected());
		assertFalse(player.findViewById(R.id.hymnNoVocals).isSelected());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void aSecondPressWaitsForTheRecordingStillLoading() throws Exception {
		ShadowMediaPlayer.addMediaInfo(source("/media/hymns/341-music.mp3"), new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.addMediaInfo(source("/media/hymns/341-words.mp3"), new ShadowMediaPlayer.MediaInfo(60000, 0));
		HymnPlayerActivity player = openHymn(5);
		// The vocals recording is still loading while No Vocals is pressed.
		CountDownLatch loading = new CountDownLatch(1);
		// A copy-on-write list because the create listener runs on player threads while the test
		// thread reads the list.
		List<ShadowMediaPlayer> made = new CopyOnWriteArrayList<>();
		ShadowMediaPlayer.setCreateListener((created, shadow) -> {
			made.add(shadow);
			if (made.size() == 1) {
				try {
					loading.await();
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
			}
		});
		player.findViewById(R.id.hymnVocals).performClick();
		// Spin until the vocals player exists and is blocked, so the No Vocals press lands while
		// it is still loading.
		while (made.isEmpty()) {
			Thread.sleep(20);
		}
		player.findViewById(R.id.hymnNoVocals).performClick();
		// The one-second pause gives the second press time to reach the player code before the
		// first load is let go.
		Thread.sleep(1000);
		loading.countDown();
		// Done once the second plays and the first has started or been released.
		waitFor(() -> made.size() == 2 && made.get(1).getState() == ShadowMediaPlayer.State.STARTED
				&& (made.get(0).getState() == ShadowMediaPlayer.State.STARTED || made.get(0).getState() == ShadowMediaPlayer.State.END));
		// The later press wins: the second player plays music and the first, once loaded, ends in
		// END.
		assertEquals(source("/media/hymns/341-music.mp3"), made.get(1).getDataSource());
		assertEquals(ShadowMediaPlayer.State.END, made.get(0).getState());
	}

	@Test
	public void aRecordingThatFailsShowsUnableToPlay() {
		// Setting the music source for the hymn at position 0 fails with an IOException, and the
		// player must show the unable-to-play alert.
		ShadowMediaPlayer.addException(source("/media/hymns/1-music.mp3"), new IOException("no route"));
		HymnPlayerActivity player = openHymn(0);
		player.findViewById(R.id.hymnPlayPause).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(player.getString(R.string.unable_to_play_media_alert), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void missingPagesOfferTheHymnDownload() {
		// assertTrue proves installContent created the page image; with it deleted, opening that
		// hymn offers the download.
		assertTrue(new File(Util.getStoragePrefix() + "images/1-1.png").delete());
		HymnPlayerActivity player = openHymn(0);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(player.getString(R.string.install_hymns_database_alert), shadowOf(offer).getMessage().toString());
		// Declining the offer finishes the player screen once the main looper runs.
		offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(player.isFinishing());
	}

	/**
	 * A freshly built hymns list is in default order, so position 0 is the first title and
	 * position 5 is hymn 341.
	 */
	private HymnPlayerActivity openHymn(int position) {
		HymnsActivity hymns = Robolectric.buildActivity(HymnsActivity.class).setup().get();
		ListView list = hymns.findViewById(android.R.id.list);
		list.performItemClick(null, position, position);
		return startNext(hymns, HymnPlayerActivity.class);
	}

	private DataSource source(String path) {
		// Built the same way ShadowMediaPlayer keys its media info and exceptions, so it compares
		// equal to a player's getDataSource().
		return DataSource.toDataSource(mServer + path);
	}

	private static MenuItem hymnsMenuItem(Activity activity) {
		// A PopupMenu supplies an empty Menu to fill, so each call rebuilds the options menu and
		// reads the item's current visibility.
		Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
		activity.onCreateOptionsMenu(menu);
		return menu.findItem(R.id.hymns);
	}

	/** The screen the given one started, run as the system would start it. */

	private static View row(HymnsActivity activity, int position) {
		ListView list = activity.findViewById(android.R.id.list);
		// getView builds the row detached from the list, so the adapter's current content decides
		// its text.
		return list.getAdapter().getView(position, null, list);
	}

	private static List<String> titles(HymnsActivity activity) {
		ListView list = activity.findViewById(android.R.id.list);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			titles.add(((TextView) row(activity, i).findViewById(R.id.title)).getText().toString());
		}
		return titles;
	}

	/**
	 * Two down and up pairs 100 ms apart, each up 50 ms after its down, all at the same point,
	 * stand for a double tap.
	 */
	private static void doubleTap(View view) {
		long t = SystemClock.uptimeMillis();
		for (long at : new long[] { t, t + 100 }) {
			view.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 10, 10, 0));
			view.dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		}
	}

	/**
	 * Polls for up to 20 seconds, draining the main looper each round so UI updates posted by
	 * player threads run; fails with "timed out" at the deadline.
	 */
	private static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
