/*
 * Exercises the reading screens through Scriptures: browsing volumes, books and chapters, chapter
 * text, page turns by buttons and swipes, the double-tap options panel, the verse menu, footnotes,
 * citations, chapter audio, the pages list and options menus. Setup resets app state, installs
 * stub content and builds a Scriptures activity kept in mLibrary. Helpers click list rows, tap
 * clickable spans in verse text and send synthetic touch events, each draining the main looper so
 * the screen shows the result before the assertion. Verses are TextViews inside lin1 whose view id
 * is the verse number, and child 0 of lin1 is the chapter summary, which also receives the
 * gestures.
 */
package com.solletor.scriptures;

import static com.solletor.scriptures.AppTestSupport.startNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solletor.scriptures.dao.BookMarkDAO;
import com.solletor.scriptures.dao.MyContentVolumeDAO;
import com.solletor.scriptures.dto.BookMark;
import com.solletor.scriptures.dto.Books;
import com.solletor.scriptures.dto.Chapter;
import com.solletor.scriptures.dto.MyContentVolume;
import com.solletor.scriptures.dto.Volume;

@RunWith(RobolectricTestRunner.class)
public class ReadingTest {

	/**
	 * The library screen every helper works on; one test replaces it with a newly built activity.
	 */
	private Scriptures mLibrary;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetAppState();
		StubServer.installContent();
		mLibrary = Robolectric.buildActivity(Scriptures.class).setup().get();
	}

	private ListView list(int layoutId) {
		// Each of the volume, book and chapter lists is the first child of its layout.
		return (ListView) ((ViewGroup) mLibrary.findViewById(layoutId)).getChildAt(0);
	}

	private void pick(int layoutId, int position) {
		ListView list = list(layoutId);
		// Passing a row view the adapter built gives the click listener a real view, where some
		// other clicks in these tests pass null.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		ShadowLooper.idleMainLooper();
	}

	/** Library, then a volume, a book and a chapter by their positions. */
	private void open(int volume, int book, int chapter) {
		// Positions index each list as it stands after the previous pick, so open(0, 0, 1) reaches
		// Genesis 1 and open(0, 1, 0) Isaiah 55.
		pick(R.id.volumelayout, volume);
		pick(R.id.booklayout, book);
		pick(R.id.chapterlayout, chapter);
	}

	private static String label(Activity activity) {
		return ((TextView) activity.findViewById(R.id.labelid)).getText().toString();
	}

	private TextView verse(int number) {
		// Reads mVerseView directly; a verse is found by the view id equal to its number.
		return (TextView) mLibrary.mVerseView.findViewById(R.id.lin1).findViewById(number);
	}

	private TextView summary() {
		return (TextView) ((ViewGroup) mLibrary.mVerseView.findViewById(R.id.lin1)).getChildAt(0);
	}

	/** Taps the link of a verse that covers the given text. */
	private static void tapLink(TextView view, String covered) {
		Spanned text = (Spanned) view.getText();
		for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
			if (text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().equals(covered)) {
				span.onClick(view);
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		fail("no link on \"" + covered + "\" in " + text);
	}

	private static void touch(View view, long down, long at, int action, float x) {
		// y stays at 40 and only x varies, so the swipes move horizontally; the event is recycled
		// once dispatched.
		MotionEvent event = MotionEvent.obtain(down, at, action, x, 40, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	private static void doubleTap(View view) {
		// The second tap comes 120 ms after the first, each up 50 ms after its down, all at the
		// same point.
		long t = SystemClock.uptimeMillis();
		touch(view, t, t, MotionEvent.ACTION_DOWN, 40);
		touch(view, t, t + 50, MotionEvent.ACTION_UP, 40);
		touch(view, t + 120, t + 120, MotionEvent.ACTION_DOWN, 40);
		touch(view, t + 120, t + 170, MotionEvent.ACTION_UP, 40);
		ShadowLooper.idleMainLooper();
	}

	private static void swipe(View view, float fromX, float toX) {
		// A swipe is a down, two moves at one and two thirds of the way, and an up at toX, over 60
		// ms with one shared down time.
		long t = SystemClock.uptimeMillis();
		touch(view, t, t, MotionEvent.ACTION_DOWN, fromX);
		touch(view, t, t + 20, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) / 3);
		touch(view, t, t + 40, MotionEvent.ACTION_MOVE, fromX + 2 * (toX - fromX) / 3);
		touch(view, t, t + 60, MotionEvent.ACTION_UP, toX);
		ShadowLooper.idleMainLooper();
	}


	@Test
	public void browsesVolumesBooksChaptersAndStepsBack() {
		assertEquals("Library", label(mLibrary));
		assertEquals("New Testament", ((Volume) list(R.id.volumelayout).getItemAtPosition(1)).getTitle());
		pick(R.id.volumelayout, 1);
		assertEquals("New Testament", label(mLibrary));
		assertEquals(2, list(R.id.booklayout).getCount());
		assertEquals("Philippians", ((Books) list(R.id.booklayout).getItemAtPosition(1)).getTitle());
		pick(R.id.booklayout, 0);
		assertEquals("Matthew", label(mLibrary));
		assertEquals("Matthew 6", ((Chapter) list(R.id.chapterlayout).getItemAtPosition(1)).getTitle());

		// Opening a chapter and then pressing Back steps up one level per press: to the chapter
		// list, then the book list, then the library, each with its list shown again.
		pick(R.id.chapterlayout, 0);
		assertEquals("Matthew 5", label(mLibrary));

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		mLibrary.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals("Matthew", label(mLibrary));
		assertEquals(View.VISIBLE, mLibrary.findViewById(R.id.chapterlayout).getVisibility());
		mLibrary.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals("New Testament", label(mLibrary));
		assertEquals(View.VISIBLE, mLibrary.findViewById(R.id.booklayout).getVisibility());
		mLibrary.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals("Library", label(mLibrary));
		assertEquals(View.VISIBLE, mLibrary.findViewById(R.id.volumelayout).getVisibility());
	}

	@Test
	public void readsAChapterTurnsPagesAndKeepsHistory() {
		open(0, 0, 1);
		assertEquals("Genesis 1", label(mLibrary));
		assertEquals("The first morning; light settles on the hills and dry land rises.", summary().getText().toString());
		String second = verse(2).getText().toString();
		// Non-breaking spaces are turned into plain spaces so trim can strip them before checking
		// the leading verse number.
		assertTrue(second, second.replace('\u00a0', ' ').trim().startsWith("2 "));
		assertTrue(second, second.endsWith("Then a word was spoken over the hills, and light came down and rested on the high places."));

		mLibrary.findViewById(R.id.nextid).performClick();
		assertEquals("Genesis 2", label(mLibrary));
		assertTrue(verse(2).getText().toString().contains("A river ran out of the garden"));

		// A swipe to the right (100 to 400) goes to the previous chapter and one to the left goes
		// to the next.
		swipe(summary(), 100, 400);
		assertEquals("Genesis 1", label(mLibrary));
		swipe(summary(), 400, 100);
		assertEquals("Genesis 2", label(mLibrary));
		mLibrary.findViewById(R.id.previd).performClick();
		assertEquals("Genesis 1", label(mLibrary));

		// Each chapter shown is recorded in the "history" bookmark table; only membership is
		// checked, not order or count.
		BookMarkDAO history = new BookMarkDAO(mLibrary, "history");
		ArrayList<BookMark> read = history.fetchAll();
		history.close();
		ArrayList<String> titles = new ArrayList<String>();
		for (BookMark mark : read) {
			titles.add(mark.getTitle());
		}
		assertTrue(titles.toString(), titles.contains("Genesis 1") && titles.contains("Genesis 2"));
	}

	@Test
	public void doubleTapOpensDayNightFontSizeAndAutoScroll() {
		open(1, 0, 0);
		View options = mLibrary.mVerseView.findViewById(R.id.lin2);
		assertEquals(View.GONE, options.getVisibility());
		// The verse-number link opens the verse menu and the word link a footnote dialog; both are
		// dismissed unused, which leaves the options panel hidden.
		tapLink(verse(3), "3"); // the verse menu, closed unused
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		tapLink(verse(4), "bread"); // a footnote, closed
		ShadowDialog.getLatestDialog().dismiss();

		doubleTap(summary());
		assertEquals(View.VISIBLE, options.getVisibility());
		// Night closes the panel, paints a black background with white verse text and stores view
		// mode 2; Day restores white and black.
		mLibrary.mVerseView.findViewById(R.id.Night).performClick();
		assertEquals(View.GONE, options.getVisibility());
		assertEquals(Color.BLACK, ((ColorDrawable) mLibrary.mVerseView.findViewById(R.id.parentlayout).getBackground()).getColor());
		assertEquals(Color.WHITE, verse(3).getCurrentTextColor());
		assertEquals(2, ScripturesConstants.sPersistence.getViewMode());

		doubleTap(summary());
		mLibrary.mVerseView.findViewById(R.id.Day).performClick();
		assertEquals(Color.WHITE, ((ColorDrawable) mLibrary.mVerseView.findViewById(R.id.parentlayout).getBackground()).getColor());
		assertEquals(Color.BLACK, verse(3).getCurrentTextColor());

		doubleTap(summary());
		// font5 stores 20; text size divided by scaledDensity gives the size in sp, 20 here, and
		// font1 gives 13.
		mLibrary.mVerseView.findViewById(R.id.font5).performClick();
		assertEquals(20.0f, ScripturesConstants.sPersistence.getFontSize(), 0);
		assertEquals(20.0f, verse(3).getTextSize() / mLibrary.getResources().getDisplayMetrics().scaledDensity, 0.01);
		doubleTap(summary());
		mLibrary.mVerseView.findViewById(R.id.font1).performClick();
		assertEquals(13.0f, verse(3).getTextSize() / mLibrary.getResources().getDisplayMetrics().scaledDensity, 0.01);

		doubleTap(summary());
		mLibrary.mVerseView.findViewById(R.id.AutoScroll).performClick();
		View speedBar = mLibrary.mVerseView.findViewById(R.id.autoScrollSeekBar);
		assertEquals(View.VISIBLE, speedBar.getVisibility());
		SeekBar speed = (SeekBar) mLibrary.mVerseView.findViewById(R.id.autoSeekBar);
		// setProgress does not call onStopTrackingTouch, so the test calls the listener itself to
		// make the activity store the speed of 70.
		speed.setProgress(70);
		shadowOf(speed).getOnSeekBarChangeListener().onStopTrackingTouch(speed);
		assertEquals(70, ScripturesConstants.sPersistence.getAutoScrollSpeed());
		// a double tap while scrolling stops it and puts the speed bar away
		doubleTap(summary());
		assertEquals(View.GONE, speedBar.getVisibility());
		assertEquals(View.GONE, options.getVisibility());
	}

	@Test
	public void fontSettingUsesTheFontsInAssets() {
		// Font style 3 is set before the chapter opens; a typeface that is none of the three
		// system faces shows a font loaded from assets.
		ScripturesConstants.sPersistence.setFontStyle(3);
		open(0, 1, 0);
		assertEquals("Isaiah 55", label(mLibrary));
		Typeface georgia = verse(1).getTypeface();
		assertNotNull(georgia);
		assertFalse(georgia.equals(Typeface.SANS_SERIF) || georgia.equals(Typeface.SERIF) || georgia.equals(Typeface.DEFAULT));
	}

	@Test
	public void verseNumberOpensTheVerseMenu() {
		open(0, 1, 0);
		// The verse menu is titled with the chapter and has six items, Add Bookmark first and
		// Citations at index 5; item 0 starts AddBookMarkActivity with the verse number, chapter
		// number and title as extras.
		tapLink(verse(6), "6");
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(menu);
		assertTrue(menu.isShowing());
		assertEquals("Isaiah 55", shadowOf(menu).getTitle().toString());
		ListView items = menu.getListView();
		assertEquals(6, items.getCount());
		assertEquals("Add Bookmark", items.getItemAtPosition(0));
		assertEquals("Citations", items.getItemAtPosition(5));

		shadowOf(menu).clickOnItem(0);
		Intent add = shadowOf(mLibrary).getNextStartedActivity();
		assertEquals(AddBookMarkActivity.class.getName(), add.getComponent().getClassName());
		assertEquals(6, add.getIntExtra("verse_no", 0));
		assertEquals(2286, add.getIntExtra("chapter_no", 0));
		assertEquals("Isaiah 55", add.getStringExtra("title"));
	}

	@Test
	public void footnoteCrossReferenceOpensTheLinkedVerses() {
		open(0, 0, 1);
		// "light" in Genesis 1:2 opens a footnote dialog titled "Genesis 1:2a" with two rows; row
		// 1 is a cross reference to Matthew 5:5.
		tapLink(verse(2), "light");
		Dialog footnotes = ShadowDialog.getLatestDialog();
		assertTrue(footnotes.isShowing());
		assertEquals("Genesis 1:2a", shadowOf(footnotes).getTitle().toString());
		ListView notes = (ListView) footnotes.findViewById(android.R.id.list);
		assertEquals(2, notes.getCount());
		TextView row = (TextView) notes.getAdapter().getView(1, null, notes).findViewById(R.id.text);
		assertEquals("Matt. 5:5 friends of the light", row.getText().toString());

		// Clicking that row opens Matthew 5 in FootNoteLink, giving verse 5 a background while
		// verse 4 has none, so only the linked verse is marked.
		notes.performItemClick(row, 1, 1);
		FootNoteLink link = startNext(mLibrary, FootNoteLink.class);
		assertEquals("Matthew 5", label(link));
		ViewGroup verses = (ViewGroup) link.findViewById(R.id.lin1);
		TextView linked = (TextView) verses.findViewById(5);
		assertTrue(linked.getText().toString().contains("friends of the light"));
		assertNotNull(linked.getBackground());
		assertNull(((TextView) verses.findViewById(4)).getBackground());
	}

	@Test
	public void citationsFromTheVerseMenuAndTheInlineIcon() {
		open(0, 1, 0);
		tapLink(verse(5), "5");
		// Menu item 5, Citations, opens the citations panel for verse 5 titled "1 Citation"; Back
		// closes the panel and stays on Isaiah 55.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
		View panel = mLibrary.mVerseView.findViewById(R.id.citationLayout);
		assertEquals(View.VISIBLE, panel.getVisibility());
		TextView title = (TextView) mLibrary.mVerseView.findViewById(R.id.citationsTitle);
		assertEquals("1 Citation", title.getText().toString());
		mLibrary.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, panel.getVisibility());
		assertEquals("Isaiah 55", label(mLibrary));

		// The inline icon sits on the object replacement character; tapping it in verse 1 shows "2
		// Citations", pluralised, and its first row opens Philippians 4 with verse 2 marked.
		tapLink(verse(1), "\uFFFC");
		assertEquals("2 Citations", title.getText().toString());
		ListView rows = (ListView) mLibrary.mVerseView.findViewById(R.id.citationList);
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals("Philippians 4:2", ((TextView) row.findViewById(R.id.title)).getText().toString());
		rows.performItemClick(row, 0, 0);
		FootNoteLink citing = startNext(mLibrary, FootNoteLink.class);
		assertEquals("Philippians 4", label(citing));
		TextView verse = (TextView) citing.findViewById(R.id.lin1).findViewById(2);
		assertTrue(verse.getText().toString().contains("the bread and the oil you sent down the river road"));
		assertNotNull(verse.getBackground());
	}

	@Test
	public void mediaButtonPlaysTheChapterAudioFromTheServerSetting() throws Exception {
		// The server starts only for this test; the player reports a 1000 ms duration for the URL,
		// and the listener keeps the MediaPlayer that MediaActivity creates.
		String url = StubServer.start() + "/media/sample.mp3";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
		final MediaPlayer[] player = new MediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);

		open(0, 0, 1);
		TextView media = (TextView) mLibrary.mVerseView.findViewById(R.id.Media);
		// Going to Genesis 2 and swiping back shows the Media button follows each chapter's audio,
		// hidden when there is none.
		mLibrary.findViewById(R.id.nextid).performClick(); // Genesis 2 has no audio
		assertEquals(View.GONE, media.getVisibility());
		swipe(summary(), 100, 400);
		assertEquals(View.VISIBLE, media.getVisibility());
		// The double tap opens the options panel that holds the Media button.
		doubleTap(summary());
		media.performClick();
		MediaActivity playing = startNext(mLibrary, MediaActivity.class);
		assertEquals("Genesis 1", ((TextView) playing.findViewById(R.id.mediaTitle)).getText().toString());
		assertEquals(DataSource.toDataSource(url), shadowOf(player[0]).getDataSource());
		assertTrue(player[0].isPlaying());
	}

	@Test
	public void pagesAddSwitchAndKeepTheLast() {
		// The pages screen starts with two rows, the second being the page now on Isaiah 55; row
		// 0's container acts as the add-page control.
		open(0, 1, 0);
		doubleTap(summary());
		mLibrary.findViewById(R.id.pagesId).performClick();
		PagesActivity pages = startNext(mLibrary, PagesActivity.class);
		ListView rows = pages.getListView();
		assertEquals(2, rows.getCount());
		assertEquals("Isaiah 55", pageRow(rows, 1).getText().toString());

		((View) pageRow(rows, 0).getParent().getParent()).performClick();
		Scriptures fresh = startNext(pages, Scriptures.class);
		assertEquals("Library", label(fresh));
		assertEquals(3, ScripturesConstants.sPages.size());

		fresh.findViewById(R.id.pagesId).performClick();
		pages = startNext(fresh, PagesActivity.class);
		rows = pages.getListView();
		// Picking row 1 reopens Isaiah 55 with its verse text restored.
		pageRow(rows, 1).performClick();
		Scriptures back = startNext(pages, Scriptures.class);
		assertEquals("Isaiah 55", label(back));
		assertTrue(back.mVerseView != null && ((TextView) back.mVerseView.findViewById(R.id.lin1).findViewById(6)).getText().toString().contains("The lamp is lit at dusk"));

		// Six more additions, each starting a screen that is discarded unopened, bring sPages from
		// 3 to 9; one more is refused with a toast and leaves it at 9.
		for (int i = 3; i < 9; i++) {
			pageRow(rows, 0).performClick();
			shadowOf(pages).getNextStartedActivity();
		}
		assertEquals(9, ScripturesConstants.sPages.size());
		pageRow(rows, 0).performClick();
		assertEquals(9, ScripturesConstants.sPages.size());
		assertEquals("No more than 8 pages can be created.", ShadowToast.getTextOfLatestToast());
		// The action on row 8 belongs to the page being read; the application still reports a
		// current page afterwards.
		pageButton(rows, 8).performClick(); // the page being read, the last one
		assertNotNull(((ScripturesApplication) pages.getApplication()).getCurrentPage());

		// Deleting row 1 until two remain, then once more, is refused with a toast, so the count
		// stays at 2.
		while (ScripturesConstants.sPages.size() > 2) {
			pageButton(rows, 1).performClick();
		}
		pageButton(rows, 1).performClick();
		assertEquals(2, ScripturesConstants.sPages.size());
		assertEquals("The last page cannot be deleted.", ShadowToast.getTextOfLatestToast());

		// the earlier pages went, and the Library of the page still open works
		mLibrary = Robolectric.buildActivity(Scriptures.class).setup().get();
		pick(R.id.volumelayout, 1);
		pick(R.id.booklayout, 0);
		assertEquals("Matthew", label(mLibrary));
	}

	@Test
	public void aWholeVerseHighlightShowsInNightMode() {
		open(1, 0, 0);
		// Menu item 4 highlights verse 2; in Night mode the verse carries exactly one foreground
		// color span, and it runs to the end of the text.
		tapLink(verse(2), "2");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4); // Highlight
		doubleTap(summary());
		mLibrary.mVerseView.findViewById(R.id.Night).performClick();
		Spanned text = (Spanned) verse(2).getText();
		ForegroundColorSpan[] marks = text.getSpans(0, text.length(), ForegroundColorSpan.class);
		assertEquals(1, marks.length);
		assertEquals(text.length(), text.getSpanEnd(marks[0]));
	}

	private static TextView pageRow(ListView rows, int position) {
		return (TextView) rows.getAdapter().getView(position, null, rows).findViewById(R.id.pageTitle);
	}

	private static View pageButton(ListView rows, int position) {
		return rows.getAdapter().getView(position, null, rows).findViewById(R.id.pageAction);
	}

	@Test
	public void optionsMenuReachesEveryListScreen() {
		// With text hymns on, each of the eleven items is visible and selecting it starts the
		// matching screen in the same order; afterwards the library is finishing.
		ScripturesConstants.sPersistence.setShowTextHymns(true);
		Menu menu = new PopupMenu(mLibrary, null).getMenu();
		mLibrary.onCreateOptionsMenu(menu);
		int[] items = { R.id.content, R.id.lib, R.id.book, R.id.search, R.id.tags, R.id.settings, R.id.notes,
				R.id.history, R.id.highlight, R.id.journals, R.id.hymns };
		Class<?>[] screens = { ContentActivity.class, Scriptures.class, BookmarkActivity.class, SearchActivity.class,
				TagActivity.class, SettingsActivity.class, NotesActivity.class, HistoryActivity.class,
				HighlightsActivity.class, JournalsActivity.class, HymnsActivity.class };
		for (int i = 0; i < items.length; i++) {
			assertTrue(menu.findItem(items[i]).isVisible());
			mLibrary.onOptionsItemSelected(menu.findItem(items[i]));
			assertEquals(screens[i].getName(), shadowOf(mLibrary).getNextStartedActivity().getComponent().getClassName());
		}
		assertTrue(mLibrary.isFinishing());

		// The notes screen's menu shows the library item but hides edit, and the library item
		// starts Scriptures.
		NotesActivity notes = Robolectric.buildActivity(NotesActivity.class).setup().get();
		Menu editMenu = new PopupMenu(notes, null).getMenu();
		notes.onCreateOptionsMenu(editMenu);
		assertTrue(editMenu.findItem(R.id.lib).isVisible());
		assertFalse(editMenu.findItem(R.id.edit).isVisible());
		notes.onOptionsItemSelected(editMenu.findItem(R.id.lib));
		assertEquals(Scriptures.class.getName(), shadowOf(notes).getNextStartedActivity().getComponent().getClassName());

		HighlightsActivity highlights = Robolectric.buildActivity(HighlightsActivity.class).setup().get();
		// Building the highlights screen's menu must return true.
		assertTrue(highlights.onCreateOptionsMenu(new PopupMenu(highlights, null).getMenu()));
	}

	@Test
	public void backFromAMyContentChapterListShowsTheVolumes() {
		// A My Content volume inserted into the user database is listed by ContentActivity;
		// tapping it opens its chapters, and Back puts back the same volume ListView instance
		// without finishing the screen.
		MyContentVolume volume = new MyContentVolume();
		volume.setId(7);
		volume.setTitle("Family Reading Plan");
		MyContentVolumeDAO dao = new MyContentVolumeDAO(mLibrary);
		dao.insert(volume);
		dao.close();
		ContentActivity content = Robolectric.buildActivity(ContentActivity.class).setup().get();
		ViewGroup layout = content.findViewById(R.id.myContentLayout);
		ListView volumes = (ListView) layout.getChildAt(0);
		volumes.performItemClick(null, 0, 0);
		content.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(content.isFinishing());
		assertEquals(volumes, layout.getChildAt(0));
	}
}
