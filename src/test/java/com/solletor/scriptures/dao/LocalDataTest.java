/*
 * Tests the local data-access objects under Robolectric against the test application. Each test
 * opens a DAO, reads or writes rows, and closes it. Results are checked against the seed arrays in
 * LocalDataBaseHelper or against values the test just inserted. Library volumes are read only
 * after StubServer has installed content.
 */
package com.solletor.scriptures.dao;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.solletor.scriptures.AppTestSupport;
import com.solletor.scriptures.StubServer;
import com.solletor.scriptures.dto.BookMark;
import com.solletor.scriptures.dto.MyContentVolume;
import com.solletor.scriptures.dto.Note;
import com.solletor.scriptures.dto.Tag;

@RunWith(RobolectricTestRunner.class)
public class LocalDataTest {

	@Before
	public void setUp() {
		// Runs before every test, so each test starts from the state resetAppState leaves rather
		// than from rows an earlier test wrote.
		AppTestSupport.resetAppState();
	}

	@Test
	public void seededUserDatabaseComesBackAsDtos() {
		BookMarkDAO bookmarks = new BookMarkDAO(RuntimeEnvironment.getApplication(), "bookmark");
		ArrayList<BookMark> marks = bookmarks.fetchAll();
		// The DAO is closed right after fetching, and the returned list is still read afterwards.
		bookmarks.close();
		// The expected count comes from the helper's seed array, so changing the seeded titles
		// changes this expectation with no edit here.
		assertEquals(LocalDataBaseHelper.BOOKMARK_TITLE.length, marks.size());
		assertEquals("Choose you this day", marks.get(0).getTitle());
		assertEquals(625, marks.get(0).getChapterId());
		assertEquals(15, marks.get(0).getVerseNumber());

		NotesDAO notes = new NotesDAO(RuntimeEnvironment.getApplication());
		ArrayList<Note> noteList = notes.fetchAll();
		notes.close();
		assertEquals(1, noteList.size());
		assertEquals("Isaiah 55:6", noteList.get(0).getTitle());

		TagDAO tags = new TagDAO(RuntimeEnvironment.getApplication());
		ArrayList<Tag> tagList = tags.fetchAll();
		tags.close();
		assertEquals(LocalDataBaseHelper.TAG_TITLE.length, tagList.size());
		assertEquals("Atonement", tagList.get(0).getTagName());
	}

	@Test
	public void fetchGivesTheRowWithTheId() throws Exception {
		MyContentVolumeDAO volumes = new MyContentVolumeDAO(RuntimeEnvironment.getApplication());
		MyContentVolume volume = new MyContentVolume();
		volume.setId(7);
		volume.setTitle("Talks");
		// The id is set explicitly to 7 so that fetch(7) below looks up exactly the row inserted
		// here.
		volumes.insert(volume);
		assertEquals("Talks", volumes.fetch(7).getTitle());
		volumes.close();

		// Content is installed before the VolumeDAO is opened, because the check below expects
		// volume 2 to exist and be titled "New Testament".
		StubServer.installContent();
		VolumeDAO library = new VolumeDAO(RuntimeEnvironment.getApplication());
		assertEquals("New Testament", library.fetch(2).getTitle());
		library.close();
	}

	@Test
	public void aHistoryDaoLeavesTheBookmarkDaoItsColumns() {
		BookMarkDAO bookmarks = new BookMarkDAO(RuntimeEnvironment.getApplication(), BookMarkDAO.BOOKMARK_TABLE);
		// A second DAO on the history table is opened and closed while the bookmark DAO stays
		// open. The bookmark fetch that follows must still return every seeded bookmark.
		new BookMarkDAO(RuntimeEnvironment.getApplication(), BookMarkDAO.HISTORY_TABLE).close();
		assertEquals(LocalDataBaseHelper.BOOKMARK_TITLE.length, bookmarks.fetchAll().size());
		bookmarks.close();
	}
}
