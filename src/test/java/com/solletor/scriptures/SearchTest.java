/*
 * Robolectric tests drive the search screen by typing into the search box, tapping Go and reading
 * the list that the results layout then holds as its only child: first a volume list, then, after
 * a volume is tapped, a list of hits. Expected hit counts are not taken from the app. They are
 * counted again from the verses table of the content database with a whole-word regex. waitForList
 * polls, idling the main looper and sleeping between tries, until a ListView of the wanted item
 * type is in place. rowText renders a row through the adapter so its text can be read. One test
 * deletes a chapter's verses between listing and opening a hit, to check the failure path.
 */
package com.solletor.scriptures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solletor.scriptures.search.dto.SearchChapterVerse;
import com.solletor.scriptures.search.dto.SearchVolume;
import com.solletor.scriptures.util.Util;
import com.solletor.scriptures.views.ProgressImageView;
import com.solletor.scriptures.views.VerseAdapterView;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	/**
	 * Runs before each test, so every test starts from the state these two calls set up, whatever
	 * an earlier test changed.
	 */
	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetAppState();
		StubServer.installContent();
	}

	/**
	 * A three-letter query is refused with a field error and no results. "light" shows a progress
	 * view, then per-volume counts that must match the regex counts. Opening the first volume
	 * lists its hits, and opening the hit in chapter 2286 shows that chapter with only verse 5
	 * marked.
	 */
	@Test
	public void searchCountsHitsPerVolumeAndOpensTheVerse() throws Exception {
		SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
		EditText text = activity.findViewById(R.id.searchText);
		LinearLayout results = activity.findViewById(R.id.SearchContent);

		text.setText("lig");
		activity.findViewById(R.id.goButton).performClick();
		// getError returns a CharSequence that is null when no error is set; String.valueOf turns
		// that into "null", so a missing error fails the comparison instead of throwing.
		assertEquals("Your Search must have at least 4 characters", String.valueOf(text.getError()));
		assertEquals(0, results.getChildCount());

		text.setText("light");
		activity.findViewById(R.id.goButton).performClick();
		// While the search runs, the first child of the results layout is a progress view whose
		// first child carries an animation.
		ProgressImageView progress = (ProgressImageView) results.getChildAt(0);
		assertNotNull(progress.getChildAt(0).getAnimation());
		ListAdapter volumes = waitForList(results, SearchVolume.class);
		// Indexed by volume id, so expected[1] is the count for the volume with id 1.
		int[] expected = versesHolding("light");
		assertEquals(3, volumes.getCount());
		for (int i = 0; i < volumes.getCount(); i++) {
			SearchVolume volume = (SearchVolume) volumes.getItem(i);
			// The title is only the assertion message; the count must equal the regex count for
			// the same volume id.
			assertEquals(volume.getTitle(), expected[volume.getId()], volume.getCount());
		}
		// Rows read as title then count in brackets, so 4 matches in volume 1 would show "Old
		// Testament (4)".
		assertEquals("Old Testament (" + expected[1] + ")", rowText(results, volumes, 0, R.id.text));

		((ListView) results.getChildAt(0)).performItemClick(null, 0, 0);
		// The item-type check keeps this from returning the volume list that is still shown before
		// the hit list replaces it.
		ListAdapter hits = waitForList(results, SearchChapterVerse.class);
		assertEquals(expected[1], hits.getCount());
		// Position of the hit in chapter 2286, whose row is titled Isaiah 55; if several hits fall
		// in that chapter, the last one wins.
		int isaiah = -1;
		for (int i = 0; i < hits.getCount(); i++) {
			if (((SearchChapterVerse) hits.getItem(i)).getChapterId() == 2286) {
				isaiah = i;
			}
		}
		assertEquals("Isaiah 55", rowText(results, hits, isaiah, R.id.title));
		assertEquals("Strangers from far countries will come running, drawn by the light that rests upon you.",
				rowText(results, hits, isaiah, R.id.verseText));

		((ListView) results.getChildAt(0)).performItemClick(null, isaiah, isaiah);
		// The chosen verse is shown in a separate layout that becomes visible, not in the results
		// layout.
		LinearLayout verseLayout = activity.findViewById(R.id.SearchVerseContent);
		assertEquals(View.VISIBLE, verseLayout.getVisibility());
		VerseAdapterView chapter = (VerseAdapterView) verseLayout.getChildAt(0);
		// Verse views use the verse number as their view id; only verse 5, the hit, gets a
		// background.
		for (int verse = 1; verse <= 7; verse++) {
			TextView view = chapter.findViewById(verse);
			assertEquals("verse " + verse, verse == 5, view.getBackground() != null);
		}
		assertTrue(((TextView) chapter.findViewById(5)).getText().toString().contains("Strangers from far countries"));
	}

	/**
	 * "light upon" matches one verse in the Old Testament and one in Hymns when any order is
	 * allowed, but only the Hymns verse has the two words side by side.
	 */
	@Test
	public void phraseFindsOnlyTheWordsTogether() throws Exception {
		SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
		LinearLayout results = activity.findViewById(R.id.SearchContent);
		((EditText) activity.findViewById(R.id.searchText)).setText("light upon");

		activity.findViewById(R.id.goButton).performClick();
		// Volumes without a hit get no row, so only two rows are listed here.
		assertEquals("[Old Testament (1), Hymns (1)]", volumeRows(results));

		// Switching mode reruns the search without tapping Go; volumeRows waits for the new list.
		activity.findViewById(R.id.phraseButtonId).performClick();
		assertEquals("[Hymns (1)]", volumeRows(results));

		activity.findViewById(R.id.allButtonId).performClick();
		assertEquals("[Old Testament (1), Hymns (1)]", volumeRows(results));
	}

	@Test
	public void aHitWhoseChapterWillNotLoadLeavesTheResultsScreen() throws Exception {
		SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
		LinearLayout results = activity.findViewById(R.id.SearchContent);
		((EditText) activity.findViewById(R.id.searchText)).setText("light");
		activity.findViewById(R.id.goButton).performClick();
		waitForList(results, SearchVolume.class);
		((ListView) results.getChildAt(0)).performItemClick(null, 0, 0);
		ListAdapter hits = waitForList(results, SearchChapterVerse.class);
		// The chapter's verses are gone from the content database since the search.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(Util.getStoragePrefix() + "scriptures.sqlite", null, SQLiteDatabase.OPEN_READWRITE);
		// Removes the verses of the first hit's chapter, so the hit list still shows the hit but
		// its chapter no longer loads.
		db.execSQL("delete from verses where chapter_id = ?", new Object[] { ((SearchChapterVerse) hits.getItem(0)).getChapterId() });
		db.close();

		((ListView) results.getChildAt(0)).performItemClick(null, 0, 0);
		// The failure is reported as a toast, and the verse layout is left empty.
		assertEquals("Database not updated", ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((LinearLayout) activity.findViewById(R.id.SearchVerseContent)).getChildCount());
	}

	/**
	 * Waits for the volume list, renders each row's text, and joins the rows with List.toString,
	 * e.g. "[Hymns (1)]".
	 */
	private static String volumeRows(LinearLayout results) throws InterruptedException {
		ListAdapter volumes = waitForList(results, SearchVolume.class);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < volumes.getCount(); i++) {
			rows.add(rowText(results, volumes, i, R.id.text));
		}
		return rows.toString();
	}

	/** Per volume id, the sample verses whose text (markup left out) holds the word. */
	private static int[] versesHolding(String word) {
		// Four slots, so volume ids 0 to 3 index the array directly; a larger id would throw.
		int[] counts = new int[4];
		// The word boundaries keep "light" from counting "lights" or "delight". The word is
		// inserted into the regex as it is, and matching ignores case.
		Pattern pattern = Pattern.compile("\\b" + word + "\\b", Pattern.CASE_INSENSITIVE);
		SQLiteDatabase db = SQLiteDatabase.openDatabase(Util.getStoragePrefix() + "scriptures.sqlite", null, SQLiteDatabase.OPEN_READONLY);
		try (Cursor cursor = db.rawQuery("select volume_id, verse from verses", null)) {
			while (cursor.moveToNext()) {
				// Tags are stripped before matching, so "<b>light</b>" is tested as "light" and
				// markup never adds or splits a word.
				if (pattern.matcher(cursor.getString(1).replaceAll("<[^>]*>", "")).find()) {
					counts[cursor.getInt(0)]++;
				}
			}
		}
		db.close();
		return counts;
	}

	/**
	 * Asks the adapter for a new row view (no convertView) instead of a row on screen, so
	 * positions that are off screen can be read too.
	 */
	private static String rowText(LinearLayout results, ListAdapter adapter, int position, int id) {
		View row = adapter.getView(position, null, results);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Up to 200 tries, 100 ms apart, so about 20 seconds before the test fails.
	 */
	private static ListAdapter waitForList(LinearLayout results, Class<?> itemType) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			ShadowLooper.idleMainLooper();
			// The progress view must already be replaced: there is exactly one child, and it is a
			// ListView.
			if (results.getChildCount() == 1 && results.getChildAt(0) instanceof ListView) {
				ListAdapter adapter = ((ListView) results.getChildAt(0)).getAdapter();
				// An empty adapter is accepted because it has no item to check; otherwise the
				// first item's class tells a volume list from a hit list.
				if (adapter != null && (adapter.getCount() == 0 || itemType.isInstance(adapter.getItem(0)))) {
					return adapter;
				}
			}
			Thread.sleep(100);
		}
		fail("no " + itemType.getSimpleName() + " list");
		// Never reached, since fail throws; it is only here so the method compiles.
		return null;
	}
}
