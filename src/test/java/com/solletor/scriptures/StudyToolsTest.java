/*
 * Robolectric tests that drive the study tools through the screens and then check both what is
 * shown and what is stored. Each test starts from reset app state, with content and existing user
 * data installed by StubServer. The helpers come in three groups. The first taps: opening a
 * chapter through the library lists, a verse number's span and its menu, long-press context menus,
 * and timed touches on verse words. The second reads screens: lists and verse views as the first
 * child of a container, and a recursive text search. The third reads storage through the DAOs with
 * a where clause, and most of these readers require exactly one matching row. The tests expect a
 * stored row's action to be 1 after an add, 2 after an edit and 3 after Delete. A deleted row
 * stays in its table and only leaves the lists.
 */
package com.solletor.scriptures;

import static com.solletor.scriptures.AppTestSupport.startNext;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.solletor.scriptures.dao.BookMarkDAO;
import com.solletor.scriptures.dao.HighLightDAO;
import com.solletor.scriptures.dao.JournalDAO;
import com.solletor.scriptures.dao.NotesDAO;
import com.solletor.scriptures.dao.TagDAO;
import com.solletor.scriptures.dao.TagReferenceDAO;
import com.solletor.scriptures.dto.BookMark;
import com.solletor.scriptures.dto.Highlight;
import com.solletor.scriptures.dto.Journal;
import com.solletor.scriptures.dto.Note;
import com.solletor.scriptures.dto.Tag;
import com.solletor.scriptures.dto.TagReference;
import com.solletor.scriptures.util.Util;
import com.solletor.scriptures.views.VerseAdapterView;

/**
 * The study tools as a user reaches them: the verse menu of an open chapter (rows Add Bookmark,
 * Update Bookmark, Notes, Tags, Highlight), the reader's highlight panel, and the screens the
 * options menu opens. What is saved is read back through a newly opened screen and the user DAOs.
 */
@RunWith(RobolectricTestRunner.class)
public class StudyToolsTest {

	/**
	 * Row positions in the verse menu dialog, passed to clickOnItem; they have to follow that
	 * menu's order.
	 */
	private static final int ADD_BOOKMARK = 0, UPDATE_BOOKMARK = 1, NOTES = 2, TAGS = 3, HIGHLIGHT = 4;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetAppState();
		// Each test gets fresh copies of the content and seeded user data, so the row counts below
		// start from the same numbers.
		StubServer.installContent();
	}

	@Test
	public void bookmarksAreAddedFromTheVerseMenuThenViewedRenamedAndDeleted() {
		Scriptures reader = openChapter(0, 1, 0).get(); // Isaiah 55
		for (int verse : new int[] { 3, 5 }) {
			AddBookMarkActivity add = startNext(tapVerseMenu(reader, verse, ADD_BOOKMARK), AddBookMarkActivity.class);
			assertEquals("Isaiah 55:" + verse, text(add, R.id.addNewBookmarkText));
			add.findViewById(R.id.saveID1).performClick();
			assertTrue(add.isFinishing());
		}
		// The verse-5 bookmark is stored with the open chapter's id and verse number, and action 1
		// as a new row.
		assertEquals(1, bookmark("title = 'Isaiah 55:5' and chapter_id = 2286 and verse_number = 5").getAction());

		BookmarkActivity list = fromMenu(reader, R.id.book, BookmarkActivity.class);
		ListView rows = listIn(list, R.id.bookmarkContent);
		// Eight rows: the two bookmarks just added plus those already stored.
		assertEquals(8, rows.getCount());
		int row = rowOf(rows, "Isaiah 55:3");
		rows.performItemClick(null, row, row);
		VerseAdapterView verses = verseViewIn(list, R.id.bookmark_Verse_Content);
		// Opening a bookmark marks only its verse: verse 3 has a background and the other added
		// verse does not.
		assertNotNull(verses.findViewById(3).getBackground());
		assertNull(verses.findViewById(5).getBackground());
		back(list);

		// The list is fetched again after back; longPress returns the list's screen, from which
		// the edit screen is started.
		EditBookmarkActivity edit = startNext(longPress(listIn(list, R.id.bookmarkContent), row, "Edit"), EditBookmarkActivity.class);
		((EditText) edit.findViewById(R.id.addNewBookmarkText)).setText("An open invitation");
		edit.findViewById(R.id.saveID1).performClick();
		assertEquals(2, bookmark("title = 'An open invitation'").getAction());

		// Saving the edit starts the bookmark list again, so the new list comes from the edit
		// screen's started intent.
		list = startNext(edit, BookmarkActivity.class);
		rows = listIn(list, R.id.bookmarkContent);
		// Delete drops the row at once (8 to 7) and marks the stored row with action 3. A newly
		// built screen also shows 7, and the other bookmark is still listed.
		longPress(rows, rowOf(rows, "An open invitation"), "Delete");
		assertEquals(7, rows.getCount());
		assertEquals(3, bookmark("title = 'An open invitation'").getAction());
		list = Robolectric.buildActivity(BookmarkActivity.class).setup().get();
		assertEquals(7, listIn(list, R.id.bookmarkContent).getCount());
		rowOf(listIn(list, R.id.bookmarkContent), "Isaiah 55:5");
	}

	@Test
	public void backFromABookmarksVersesAfterTheScreenWentOffReturnsToTheList() {
		ActivityController<BookmarkActivity> controller = Robolectric.buildActivity(BookmarkActivity.class).setup();
		BookmarkActivity list = controller.get();
		click(listIn(list, R.id.bookmarkContent), 0);
		// pause and resume while a bookmark's verses are open must not lose the list, so back
		// still shows it instead of finishing.
		controller.pause().resume();
		back(list);
		assertFalse(list.isFinishing());
		assertEquals(View.VISIBLE, list.findViewById(R.id.bookmarkContent).getVisibility());
	}

	@Test
	public void updateBookmarkMovesTheTappedBookmarkToThisVerse() {
		BookMark deleted = bookmark("title = 'Romans 1:16'");
		// Marking this bookmark as deleted through the DAO, keyed by its temp id, leaves five rows
		// in the update list.
		deleted.setAction(3);
		BookMarkDAO dao = new BookMarkDAO(RuntimeEnvironment.getApplication(), "bookmark");
		dao.update(deleted, deleted.getTempId());
		dao.close();
		Scriptures reader = openChapter(0, 1, 0).get(); // Isaiah 55
		UpdateBookMarkActivity update = startNext(tapVerseMenu(reader, 4, UPDATE_BOOKMARK), UpdateBookMarkActivity.class);
		ListView rows = (ListView) update.findViewById(android.R.id.list);
		assertEquals(5, rows.getCount());
		assertEquals("Update Bookmark", text(update, R.id.labelid));
		int row = rowOf(rows, "Philippians 4:13");
		// Picking a row moves that bookmark to the open chapter at verse 4 with action 2 and
		// closes the screen; the verse-6 bookmark is not touched.
		rows.performItemClick(null, row, row);
		assertTrue(update.isFinishing());

		BookMark moved = bookmark("title = 'Philippians 4:13'");
		assertEquals(2286, moved.getChapterId());
		assertEquals(4, moved.getVerseNumber());
		assertEquals(2, moved.getAction());
		assertEquals(6, bookmark("title = 'Isaiah 55:6'").getVerseNumber());

		BookmarkActivity list = fromMenu(reader, R.id.book, BookmarkActivity.class);
		rows = listIn(list, R.id.bookmarkContent);
		row = rowOf(rows, "Philippians 4:13");
		rows.performItemClick(null, row, row);
		assertEquals("Isaiah 55", text(list, R.id.labelid));
		assertNotNull(verseViewIn(list, R.id.bookmark_Verse_Content).findViewById(4).getBackground());
	}

	@Test
	public void historyListsTheChaptersReadNewestFirstAndARowOpensItsChapter() {
		Scriptures reader = openChapter(0, 0, 1).get(); // Genesis 1
		// Per the inline comments, next goes from Genesis 2 to Isaiah 55 and previous returns to
		// Genesis 2. Revisiting moves Genesis 2 to the top instead of adding a fourth row.
		reader.findViewById(R.id.nextid).performClick(); // Genesis 2
		reader.findViewById(R.id.nextid).performClick(); // Isaiah 55
		reader.findViewById(R.id.previd).performClick(); // Genesis 2 again

		HistoryActivity history = fromMenu(reader, R.id.history, HistoryActivity.class);
		ListView rows = listIn(history, R.id.bookmarkContent);
		assertEquals(3, rows.getCount());
		assertEquals(0, rowOf(rows, "Genesis 2"));
		assertEquals(1, rowOf(rows, "Isaiah 55"));
		assertEquals(2, rowOf(rows, "Genesis 1"));

		rows.performItemClick(null, 1, 1);
		assertEquals("Isaiah 55", text(history, R.id.labelid));
		assertTrue(shows(verseViewIn(history, R.id.bookmark_Verse_Content), "Come down to the river"));
		back(history);
		assertEquals(View.VISIBLE, history.findViewById(R.id.bookmarkContent).getVisibility());

		// The chapter is left open, then the library and a new history screen are opened; that new
		// screen has to start on the list, not on the chapter.
		rows.performItemClick(null, 1, 1);
		history = fromMenu(fromMenu(history, R.id.lib, Scriptures.class), R.id.history, HistoryActivity.class);
		assertEquals(View.VISIBLE, history.findViewById(R.id.bookmarkContent).getVisibility());
	}

	@Test
	public void notesAreWrittenFromTheVerseMenuShownInlineAndKeptOnTheNotesScreen() {
		ActivityController<Scriptures> controller = openChapter(0, 1, 0); // Isaiah 55
		Scriptures reader = controller.get();
		for (int verse : new int[] { 2, 4 }) {
			AddNotes add = startNext(tapVerseMenu(reader, verse, NOTES), AddNotes.class);
			assertEquals("Isaiah 55:" + verse, text(add, R.id.newNoteTitle));
			((EditText) add.findViewById(R.id.newNote)).setText("Note on verse " + verse);
			add.findViewById(R.id.addNewNoteSave).performClick();
			assertTrue(add.isFinishing());
			// pause and resume after each save make the reader reload, so the notes show inline in
			// the verse view.
			controller.pause().resume();
		}
		assertTrue(shows(reader.mVerseView, "Note on verse 4"));
		assertEquals(1, note("noteText = 'Note on verse 2'").getAction());

		// Opening Notes on a verse that has a note loads its text. Saving updates that same row to
		// action 2, and note() would fail if a second row had been added.
		AddNotes again = startNext(tapVerseMenu(reader, 2, NOTES), AddNotes.class);
		assertEquals("Note on verse 2", text(again, R.id.newNote));
		((EditText) again.findViewById(R.id.newNote)).setText("Second thoughts on verse 2");
		again.findViewById(R.id.addNewNoteSave).performClick();
		controller.pause().resume();
		assertTrue(shows(reader.mVerseView, "Second thoughts on verse 2"));
		assertEquals(2, note("chapterId = 2286 and verseNumber = 2").getAction());
		assertEquals("Second thoughts on verse 2", note("chapterId = 2286 and verseNumber = 2").getNoteText());

		NotesActivity notes = fromMenu(reader, R.id.notes, NotesActivity.class);
		ListView rows = listIn(notes, R.id.TagContent);
		// Three rows, one more than the two notes written here.
		assertEquals(3, rows.getCount());
		int row = rowOf(rows, "Isaiah 55:4");
		rows.performItemClick(null, row, row);
		assertEquals("Note on verse 4", text(notes, R.id.notetxtImg));
		// The edit menu item switches to the edit field; saving switches back, so the text view
		// shows and the edit field is hidden.
		shadowOf(notes).clickMenuItem(R.id.edit);
		((EditText) notes.findViewById(R.id.addNewNotetxt)).setText("Edited on the notes screen");
		notes.findViewById(R.id.saveID3).performClick();
		assertEquals(2, note("chapterId = 2286 and verseNumber = 4").getAction());
		assertEquals("Edited on the notes screen", text(notes, R.id.notetxtImg));
		assertTrue(notes.findViewById(R.id.notetxtImg).isShown());
		assertFalse(notes.findViewById(R.id.addNewNotetxt).isShown());
		// refView opens the note's chapter with verse 4 marked and the edited text shown inline.
		notes.findViewById(R.id.refView).performClick();
		VerseAdapterView verses = verseViewIn(notes, R.id.TAG_Verse_Content);
		assertNotNull(verses.findViewById(4).getBackground());
		assertTrue(shows(verses, "Edited on the notes screen"));

		notes = Robolectric.buildActivity(NotesActivity.class).setup().get();
		rows = listIn(notes, R.id.TagContent);
		// Delete marks the row with action 3, and a newly built screen lists 2.
		longPress(rows, rowOf(rows, "Isaiah 55:2"), "Delete");
		assertEquals(3, note("chapterId = 2286 and verseNumber = 2").getAction());
		notes = Robolectric.buildActivity(NotesActivity.class).setup().get();
		assertEquals(2, listIn(notes, R.id.TagContent).getCount());
	}

	@Test
	public void aNoteOnAChapterNotInTheContentShowsNoVersesAndBackLeavesTheNoteMenu() {
		// The note is inserted straight through the DAO with a temp id and action 1, like a new
		// note made in the app.
		Note elsewhere = new Note();
		elsewhere.setChapterId(625); // not in the sample content
		elsewhere.setVerseNumber(15);
		elsewhere.setTitle("Joshua 24:15");
		elsewhere.setNoteText("Choose");
		elsewhere.setTempId(Util.getTempId());
		elsewhere.setAction(1);
		NotesDAO dao = new NotesDAO(RuntimeEnvironment.getApplication());
		dao.insert(elsewhere);
		dao.close();
		NotesActivity notes = Robolectric.buildActivity(NotesActivity.class).setup().get();
		ListView rows = listIn(notes, R.id.TagContent);
		click(rows, rowOf(rows, "Joshua 24:15"));
		// refView, then refViewtxt: neither may add a verse for a chapter the content lacks.
		notes.findViewById(R.id.refView).performClick();
		notes.findViewById(R.id.refViewtxt).performClick();
		assertEquals(0, ((ViewGroup) notes.findViewById(R.id.TAG_Verse_Content)).getChildCount());

		notes = Robolectric.buildActivity(NotesActivity.class).setup().get();
		click(listIn(notes, R.id.TagContent), 0);
		back(notes);
		// PopupMenu is used only to get a Menu to pass to onCreateOptionsMenu, which must hide
		// edit after back from a note.
		Menu menu = new PopupMenu(notes, null).getMenu();
		notes.onCreateOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.edit).isVisible());
	}

	@Test
	public void aVerseIsTaggedWithNewTagsAndTheTagsScreenListsOpensAndDeletes() {
		ActivityController<Scriptures> controller = openChapter(0, 1, 0); // Isaiah 55
		Scriptures reader = controller.get();
		AddTagActivity add = startNext(tapVerseMenu(reader, 3, TAGS), AddTagActivity.class);
		ListView rows = listIn(add, R.id.TagContent);
		// Twelve tags exist before any are added.
		assertEquals(12, rows.getCount());
		// Back and Cancel on the new-tag form return to this list and its Save
		add.findViewById(R.id.addbtnId).performClick();
		back(add);
		add.findViewById(R.id.addbtnId).performClick();
		add.findViewById(R.id.cancelID1).performClick();
		assertEquals(View.VISIBLE, add.findViewById(R.id.saveTagButtonId).getVisibility());
		// Faith and Prayer are checked, then Hope and Thanks are created on the form. The test
		// expects Hope at position 1, the first two rows checked and the third not.
		click(rows, rowOf(rows, "Faith"));
		click(rows, rowOf(rows, "Prayer"));
		for (String name : new String[] { "Hope", "Thanks" }) {
			add.findViewById(R.id.addbtnId).performClick();
			((EditText) add.findViewById(R.id.addNewTagText)).setText(name);
			add.findViewById(R.id.saveID1).performClick();
		}
		assertEquals(1, rowOf(rows, "Hope"));
		assertTrue(rows.isItemChecked(0) && rows.isItemChecked(1) && !rows.isItemChecked(2));
		add.findViewById(R.id.saveTagButtonId).performClick();
		assertTrue(add.isFinishing());
		add = startNext(tapVerseMenu(reader, 3, TAGS), AddTagActivity.class);
		add.findViewById(R.id.addbtnId).performClick();
		add.findViewById(R.id.cancelID1).performClick();
		// With the form closed by Cancel, back finishes the screen, while back on the open form
		// earlier returned to the list.
		back(add); // after Cancel, Back leaves
		assertTrue(add.isFinishing());

		Tag hope = tag("tagName = 'Hope'");
		assertEquals(0, hope.getId()); // new to the sync, which tells new from changed by the id
		assertNotNull(hope.getTempId());
		assertEquals(2, tag("tagName = 'Faith'").getAction());
		// Four references on verse 3: Faith, Prayer, Hope and Thanks. tagNumber holds the tag's
		// local id from getLid.
		assertEquals(4, references("chapterId = 2286 and verseNumber = 3").size());
		assertEquals(1, references("chapterId = 2286 and verseNumber = 3 and tagNumber = " + hope.getLid()).size());
		assertEquals(1, references("verseNumber = 3 and tagNumber = " + tag("tagName = 'Thanks'").getLid()).size());
		controller.pause().resume();
		assertTrue(shows(reader.mVerseView, "Hope"));
		assertTrue(shows(reader.mVerseView, "Prayer"));

		TagActivity tags = fromMenu(reader, R.id.tags, TagActivity.class);
		ListView tagRows = listIn(tags, R.id.TagContent);
		// Fourteen tags: the original twelve plus Hope and Thanks.
		assertEquals(14, tagRows.getCount());
		int row = rowOf(tagRows, "Hope");
		tagRows.performItemClick(null, row, row);
		ListView references = listIn(tags, R.id.Tag_Reference_Content);
		assertEquals(1, references.getCount());
		assertEquals(0, rowOf(references, "Isaiah 55:3"));
		// A reference opens its chapter with verse 3 marked. The two backs go from verses to
		// references, then from references to the tag list.
		references.performItemClick(null, 0, 0);
		assertEquals("Isaiah 55", text(tags, R.id.labelid));
		assertNotNull(verseViewIn(tags, R.id.Tag_Verse_Content).findViewById(3).getBackground());
		back(tags);
		back(tags);

		tagRows = listIn(tags, R.id.TagContent);
		longPress(tagRows, rowOf(tagRows, "Hope"), "Delete");
		// Delete marks the tag with action 3; the list drops to 13 both on this screen and on a
		// new one.
		assertEquals(3, tag("tagName = 'Hope'").getAction());
		assertEquals(13, listIn(tags, R.id.TagContent).getCount());
		tags = Robolectric.buildActivity(TagActivity.class).setup().get();
		assertEquals(13, listIn(tags, R.id.TagContent).getCount());
	}

	@Test
	public void aTagReferenceToAChapterNotInTheContentShowsNoVerses() {
		TagActivity tags = Robolectric.buildActivity(TagActivity.class).setup().get();
		ListView tagRows = listIn(tags, R.id.TagContent);
		click(tagRows, rowOf(tagRows, "Prayer"));
		ListView references = listIn(tags, R.id.Tag_Reference_Content);
		// Back twice returns from Matthew 5's verses to the tag list before the second tag is
		// opened.
		click(references, rowOf(references, "Matthew 5"));
		back(tags);
		back(tags);
		click(tagRows, rowOf(tagRows, "Atonement")); // its chapters are not in the sample content
		click(listIn(tags, R.id.Tag_Reference_Content), 0);
		assertEquals(0, ((ViewGroup) tags.findViewById(R.id.Tag_Verse_Content)).getChildCount());
	}

	@Test
	public void versesAndWordRangesAreHighlightedErasedAndListedOnTheHighlightsScreen() {
		Scriptures reader = openChapter(1, 0, 0).get(); // Matthew 5, seeded highlights on 3 and 5
		// The verse menu's Highlight colours all of verse 2, stored as one row that starts and
		// ends at 2 with action 1.
		tapVerseMenu(reader, 2, HIGHLIGHT);
		assertTrue(highlighted(verse(reader, 2)));
		Highlight whole = highlight("startVerseNumber = 2");
		assertEquals(1, whole.getAction());
		assertEquals(2, whole.getEndVerseNumber());

		View panel = reader.mVerseView;
		// A double tap shows the panel; after green is picked, a tap on verse 6's first word and
		// one on verse 8's last word store a 6 to 8 range. The test expects colour value 3 for
		// green, and verse 7 in between is coloured.
		doubleTap(verse(reader, 7));
		panel.findViewById(R.id.Highlight).performClick();
		assertEquals(View.VISIBLE, panel.findViewById(R.id.colorLayout).getVisibility());
		panel.findViewById(R.id.green).performClick();
		tap(verse(reader, 6), true);
		tap(verse(reader, 8), false);
		Highlight range = highlight("startVerseNumber = 6");
		assertEquals(8, range.getEndVerseNumber());
		assertEquals(3, range.getHighLightColor());
		assertEquals(1, range.getAction());
		assertTrue(highlighted(verse(reader, 7)));

		// Erasing from the first to the last word of verse 2 removes its row entirely, unlike
		// Delete on the list, which keeps the row with action 3.
		panel.findViewById(R.id.erase).performClick();
		tap(verse(reader, 2), true);
		tap(verse(reader, 2), false);
		panel.findViewById(R.id.done).performClick();
		assertEquals(0, highlights("startVerseNumber = 2").size());
		assertFalse(highlighted(verse(reader, 2)));

		HighlightsActivity list = fromMenu(reader, R.id.highlight, HighlightsActivity.class);
		ListView rows = listIn(list, R.id.TagContent);
		// Three rows: the 6 to 8 range and the two seeded highlights.
		assertEquals(3, rows.getCount());
		int row = rowOf(rows, "Matthew 5:6-8");
		rows.performItemClick(null, row, row);
		VerseAdapterView verses = verseViewIn(list, R.id.Tag_Verse_Content);
		assertNotNull(verses.findViewById(6).getBackground());
		assertNotNull(verses.findViewById(8).getBackground());
		// Verse 9 has no background because the range ends at verse 8.
		assertNull(verses.findViewById(9).getBackground());
		assertTrue(highlighted((TextView) verses.findViewById(7)));
		back(list);

		rows = listIn(list, R.id.TagContent);
		// Delete marks action 3 and leaves 2 rows.
		longPress(rows, rowOf(rows, "Matthew 5:6-8"), "Delete");
		assertEquals(3, highlight("startVerseNumber = 6").getAction());
		assertEquals(2, listIn(list, R.id.TagContent).getCount());
	}

	@Test
	public void journalEntriesAreAddedViewedEditedAndDeleted() {
		JournalsActivity journal = Robolectric.buildActivity(JournalsActivity.class).setup().get();
		ListView rows = listIn(journal, R.id.TagContent);
		// One entry exists before any are added here.
		assertEquals(1, rows.getCount());
		addJournal(journal, "", "Walked by the river at dawn.");
		addJournal(journal, "Evening", "The lamp was lit at dusk.");
		assertEquals(3, rows.getCount());
		Journal untitled = journal("entryText = 'Walked by the river at dawn.'");
		// An entry saved with an empty title gets a date-based title. Only the first 16 characters
		// are compared, so the rest may differ between the save and this check.
		assertEquals(Util.getDateFormat().substring(0, 16), untitled.getTitle().substring(0, 16));
		assertEquals(1, untitled.getAction());

		int row = rowOf(rows, "Evening");
		rows.performItemClick(null, row, row);
		assertEquals("The lamp was lit at dusk.", text(journal, R.id.editEntryImg));
		shadowOf(journal).clickMenuItem(R.id.edit);
		assertEquals("Evening", text(journal, R.id.edittitle_view_edittxt));
		((EditText) journal.findViewById(R.id.editentry_view_edittxt)).setText("The lamp was lit at dusk, and the road was quiet.");
		journal.findViewById(R.id.saveID2).performClick();
		assertEquals("The lamp was lit at dusk, and the road was quiet.", text(journal, R.id.editEntryImg));
		assertEquals(2, journal("title = 'Evening'").getAction());
		back(journal);

		// The generated title is the row's only text to find it by.
		longPress(rows, rowOf(rows, untitled.getTitle()), "Delete");
		assertEquals(3, journal("entryText = 'Walked by the river at dawn.'").getAction());
		journal = Robolectric.buildActivity(JournalsActivity.class).setup().get();
		rows = listIn(journal, R.id.TagContent);
		assertEquals(2, rows.getCount());
		rowOf(rows, "The lamp was lit at dusk, and the road was quiet.");
	}

	@Test
	public void journalIsNewestFirstAcrossNoonAndASavedEditStaysTheEntryShown() {
		// Row 0 stays the entry that already existed; the noon entry has to sort above the morning
		// one.
		saveJournal("Morning", "2026-03-02 09:15:00");
		saveJournal("Noon", "2026-03-02 12:40:00");
		JournalsActivity journal = Robolectric.buildActivity(JournalsActivity.class).setup().get();
		ListView rows = listIn(journal, R.id.TagContent);
		assertEquals(2, rowOf(rows, "Morning"));
		assertEquals(1, rowOf(rows, "Noon"));

		// After saving, the edit menu must reopen the same entry, Morning, with the new text.
		rows.performItemClick(null, 2, 2);
		shadowOf(journal).clickMenuItem(R.id.edit);
		((EditText) journal.findViewById(R.id.editentry_view_edittxt)).setText("Rewritten");
		journal.findViewById(R.id.saveID2).performClick();
		shadowOf(journal).clickMenuItem(R.id.edit);
		assertEquals("Morning", text(journal, R.id.edittitle_view_edittxt));
		assertEquals("Rewritten", text(journal, R.id.editentry_view_edittxt));
	}

	@Test
	public void theJournalListOffersNoEditOnceTheEntryIsLeft() {
		JournalsActivity journal = Robolectric.buildActivity(JournalsActivity.class).setup().get();
		ListView rows = listIn(journal, R.id.TagContent);
		// Each round opens an entry and leaves it, by back twice and then by Cancel on the editor;
		// after each round edit must be hidden.
		click(rows, 0);
		back(journal);
		Menu menu = new PopupMenu(journal, null).getMenu();
		journal.onCreateOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.edit).isVisible());
		click(rows, 0);
		back(journal);
		assertFalse(menu.findItem(R.id.edit).isVisible());
		click(rows, 0);
		journal.onOptionsItemSelected(menu.findItem(R.id.edit));
		journal.findViewById(R.id.cancelID2).performClick();
		assertFalse(menu.findItem(R.id.edit).isVisible());
	}

	@Test
	public void aNoteWrittenOnTheFootnoteScreenShowsThereOnceAndWhole() {
		// The footnote screen is opened on one verse through its linkId and verseNumbers extras;
		// verse 3's first clickable span opens the verse menu.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FootNoteLink.class)
				.putExtra("linkId", 2286).putExtra("verseNumbers", new int[] { 3 }); // Isaiah 55:3
		ActivityController<FootNoteLink> controller = Robolectric.buildActivity(FootNoteLink.class, intent).setup();
		FootNoteLink link = controller.get();
		TextView verse = (TextView) link.findViewById(R.id.lin1).findViewById(3);
		Spanned text = (Spanned) verse.getText();
		text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(verse);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(NOTES);
		AddNotes add = startNext(link, AddNotes.class);
		((EditText) add.findViewById(R.id.newNote)).setText("See Isaiah 55:1 and Isaiah 55:6 together");
		add.findViewById(R.id.addNewNoteSave).performClick();
		controller.pause().resume();
		ViewGroup shown = (ViewGroup) link.findViewById(R.id.parentLayout);
		// After resume the note shows exactly once, and whole, even though its text holds verse
		// references.
		assertEquals(1, shown.getChildCount());
		assertTrue(shows(shown, "and Isaiah 55:6 together"));
	}

	@Test
	public void erasingFromInsideAHighlightToItsLastWordTrimsIt() {
		Scriptures reader = openChapter(1, 0, 0).get(); // Matthew 5
		View panel = reader.mVerseView;
		doubleTap(verse(reader, 7));
		panel.findViewById(R.id.Highlight).performClick();
		// With no colour picked, the 6 to 8 range is made first. The erase then runs from verse
		// 6's last word to verse 8's last word, which trims the range to end at 6 and leaves no
		// row starting after 6.
		tap(verse(reader, 6), true);
		tap(verse(reader, 8), false);
		panel.findViewById(R.id.erase).performClick();
		tap(verse(reader, 6), false);
		tap(verse(reader, 8), false);
		assertEquals(6, highlight("startVerseNumber = 6").getEndVerseNumber());
		assertEquals(0, highlights("startVerseNumber > 6").size());
	}

	@Test
	public void aSecondBackAsTheHighlightsScreenLeavesDoesNoHarm() {
		ScripturesApplication app = (ScripturesApplication) RuntimeEnvironment.getApplication();
		// popLocationStack is called until it returns 0, emptying the stack of places to return
		// to.
		while (app.popLocationStack() != 0) {
		} // no places to return to, as in a new process
		HighlightsActivity list = Robolectric.buildActivity(HighlightsActivity.class).setup().get();
		back(list);
		// The first back finishes the screen; the second must not throw.
		back(list);
		assertTrue(list.isFinishing());
	}

	// ---- as the user taps ----

	/** Library, then volume, book and chapter by list position, the way a chapter is opened to read. */
	private static ActivityController<Scriptures> openChapter(int volume, int book, int chapter) {
		ActivityController<Scriptures> controller = Robolectric.buildActivity(Scriptures.class).setup();
		Scriptures reader = controller.get();
		// Positions in the volume, book and chapter lists, tapped in that order; idling lets the
		// verse view fill in before it is used.
		click(listIn(reader, R.id.volumelayout), volume);
		click(listIn(reader, R.id.booklayout), book);
		click(listIn(reader, R.id.chapterlayout), chapter);
		ShadowLooper.idleMainLooper();
		return controller;
	}

	/** Taps the verse number of the open chapter and picks a row of the verse menu. */
	private static Activity tapVerseMenu(Scriptures reader, int verse, int item) {
		TextView view = verse(reader, verse);
		Spanned text = (Spanned) view.getText();
		// Verse views have ids equal to their verse numbers. The first clickable span is taken as
		// the verse number that opens the menu, and the reader is returned so startNext can read
		// its started intent.
		text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(view);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		ShadowLooper.idleMainLooper();
		return reader;
	}

	/** Long-presses a row and picks an item of its context menu. */
	private static Activity longPress(ListView list, int position, String item) {
		ShadowLooper.idleMainLooper();
		// getChildAt counts from the first visible row, so the row has to be on screen.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		assertTrue(row.performLongClick());
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < menu.getListView().getCount(); i++) {
			// Items are matched by their string value; the first equal one is clicked, and the
			// list's screen is returned for chaining.
			if (String.valueOf(menu.getListView().getItemAtPosition(i)).equals(item)) {
				shadowOf(menu).clickOnItem(i);
				ShadowLooper.idleMainLooper();
				return (Activity) list.getContext();
			}
		}
		throw new AssertionError("no " + item + " in the context menu");
	}

	/** A tap on a verse's first or last word, a second apart from the next so no two make a double tap. */
	private static void tap(TextView verse, boolean firstWord) {
		ShadowLooper.idleMainLooper();
		// The first word is taken 1 px inside the top-left padding and the last word 2 px inside
		// the bottom-right padding. SystemClock.sleep moves the clock the events are stamped with
		// by a second, so the next tap is never read as a double tap.
		float x = firstWord ? verse.getTotalPaddingLeft() + 1 : verse.getWidth() - verse.getTotalPaddingRight() - 2;
		float y = firstWord ? verse.getTotalPaddingTop() + 1 : verse.getHeight() - verse.getTotalPaddingBottom() - 2;
		long now = SystemClock.uptimeMillis();
		verse.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		verse.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		SystemClock.sleep(1000);
	}

	private static void doubleTap(TextView verse) {
		// Two down/up pairs at (10, 10), 60 ms apart, fall within a double tap; idling lets the
		// panel that this shows appear.
		for (int i = 0; i < 2; i++) {
			long now = SystemClock.uptimeMillis();
			verse.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
			verse.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 10, 10, 0));
			SystemClock.sleep(60);
		}
		ShadowLooper.idleMainLooper();
	}

	private static void addJournal(JournalsActivity journal, String title, String entry) {
		journal.findViewById(R.id.addbtnId).performClick();
		((EditText) journal.findViewById(R.id.addNEWTitletxt)).setText(title);
		((EditText) journal.findViewById(R.id.addNewEntrytxt)).setText(entry);
		journal.findViewById(R.id.saveID1).performClick();
	}

	private static void back(Activity activity) {
		// Calls onKeyDown directly, so only the activity's own key handling runs.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/** Picks an item of the options menu. */
	private static <T extends Activity> T fromMenu(Activity from, int item, Class<T> type) {
		shadowOf(from).clickMenuItem(item);
		// The screen the menu item started is built from its intent by startNext.
		return startNext(from, type);
	}


	private static void click(ListView list, int position) {
		// A null view, with the position also used as the id.
		list.performItemClick(null, position, position);
	}

	private static void saveJournal(String title, String modified) {
		// Saved through the DAO with both dates set to the given time, so the list order rests on
		// that time alone.
		Journal entry = new Journal();
		entry.setTitle(title);
		entry.setEntryText(title + " entry");
		entry.setTempId(Util.getTempId());
		entry.setAction(1);
		entry.setCreationDate(modified);
		entry.setModificationDate(modified);
		JournalDAO dao = new JournalDAO(RuntimeEnvironment.getApplication());
		dao.insert(entry);
		dao.close();
	}

	// ---- what the screens show ----

	private static ListView listIn(Activity activity, int layout) {
		// The list is the first child of the given container.
		return (ListView) ((ViewGroup) activity.findViewById(layout)).getChildAt(0);
	}

	private static VerseAdapterView verseViewIn(Activity activity, int layout) {
		return (VerseAdapterView) ((ViewGroup) activity.findViewById(layout)).getChildAt(0);
	}

	private static TextView verse(Scriptures reader, int verse) {
		// Verse views are found by id equal to their verse number.
		return (TextView) reader.mVerseView.findViewById(verse);
	}

	private static boolean highlighted(TextView verse) {
		Spanned text = (Spanned) verse.getText();
		// Any BackgroundColorSpan anywhere in the verse counts as highlighted.
		return text.getSpans(0, text.length(), BackgroundColorSpan.class).length > 0;
	}

	private static boolean shows(View view, String text) {
		if (view instanceof TextView) {
			// A substring match on any TextView, buttons included; the tree is searched depth
			// first.
			return ((TextView) view).getText().toString().contains(text);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
			}
		}
		return false;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The position of the row that shows the text. */
	private static int rowOf(ListView list, String text) {
		for (int i = 0; i < list.getCount(); i++) {
			// Each row is built fresh from the adapter, so rows off screen are found. The match is
			// by substring, so the first row containing the text wins.
			if (shows(list.getAdapter().getView(i, null, list), text)) return i;
		}
		throw new AssertionError("no row shows " + text);
	}

	// ---- what is stored ----

	private static BookMark bookmark(String where) {
		BookMarkDAO dao = new BookMarkDAO(RuntimeEnvironment.getApplication(), "bookmark");
		// Reads from the bookmark table; the assertion requires exactly one match.
		ArrayList<BookMark> rows = dao.fetchAllWithCriteria(where, null, null, null);
		dao.close();
		assertEquals(1, rows.size());
		return rows.get(0);
	}

	private static Note note(String where) {
		NotesDAO dao = new NotesDAO(RuntimeEnvironment.getApplication());
		ArrayList<Note> rows = dao.fetchAllWithCriteria(where, null, null, null);
		dao.close();
		assertEquals(1, rows.size());
		return rows.get(0);
	}

	private static Tag tag(String where) {
		TagDAO dao = new TagDAO(RuntimeEnvironment.getApplication());
		ArrayList<Tag> rows = dao.fetchAllWithCriteria(where, null, null, null);
		dao.close();
		assertEquals(1, rows.size());
		return rows.get(0);
	}

	private static ArrayList<TagReference> references(String where) {
		TagReferenceDAO dao = new TagReferenceDAO(RuntimeEnvironment.getApplication());
		// Returns every match, with no count check, for callers that count.
		ArrayList<TagReference> rows = dao.fetchAllWithCriteria(where, null, null, null);
		dao.close();
		return rows;
	}

	private static ArrayList<Highlight> highlights(String where) {
		HighLightDAO dao = new HighLightDAO(RuntimeEnvironment.getApplication());
		// Every query is limited to the chapter id of the chapter the highlight tests open, so the
		// where clauses need only verse numbers.
		ArrayList<Highlight> rows = dao.fetchAllWithCriteria("chapter_id = 3657 and " + where, null, null, null);
		dao.close();
		return rows;
	}

	private static Highlight highlight(String where) {
		ArrayList<Highlight> rows = highlights(where);
		assertEquals(1, rows.size());
		return rows.get(0);
	}

	private static Journal journal(String where) {
		JournalDAO dao = new JournalDAO(RuntimeEnvironment.getApplication());
		// Exactly one journal row has to match.
		ArrayList<Journal> rows = dao.fetchAllWithCriteria(where, null, null, null);
		dao.close();
		assertEquals(1, rows.size());
		return rows.get(0);
	}
}
