/*
 * Robolectric tests that drive the real account, sign-in, settings and My Content screens, and the
 * alarm-started sync service, against the HTTP server StubServer starts. Every test begins from
 * reset app state with content installed and the background data setting on. Helpers create or
 * sign in accounts through the screens, fire the scheduled alarm and wait for the service's sync
 * thread to end. They simulate a second install by clearing preferences and state. Waits poll the
 * main looper for up to twenty seconds, so a stuck background step fails as "timed out" instead of
 * hanging the run.
 */
package com.solletor.scriptures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.solletor.scriptures.dao.AccountDAO;
import com.solletor.scriptures.dao.BookMarkDAO;
import com.solletor.scriptures.dao.JournalDAO;
import com.solletor.scriptures.dao.LocalDataBaseHelper;
import com.solletor.scriptures.dao.MyContentVolumeDAO;
import com.solletor.scriptures.dao.NotesDAO;
import com.solletor.scriptures.dao.TagDAO;
import com.solletor.scriptures.dao.TagReferenceDAO;
import com.solletor.scriptures.dto.Account;
import com.solletor.scriptures.dto.Journal;
import com.solletor.scriptures.dto.MyContent;
import com.solletor.scriptures.dto.MyContentVolume;
import com.solletor.scriptures.dto.Note;
import com.solletor.scriptures.dto.Tag;
import com.solletor.scriptures.server.HttpManager;
import com.solletor.scriptures.util.Util;

/**
 * Account, sign in, background sync and My Content against the stand-in server (stubs/server.py).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSyncTest {

	/**
	 * Base URL of the started server; syncAgainst puts HttpManager's server property back to it
	 * after pointing requests elsewhere.
	 */
	private String mServer;

	@Before
	public void setUp() throws Exception {
		// Clears what earlier tests left, then starts the server and installs the content
		// database, so the screens have chapters and the sync has a server.
		AppTestSupport.resetAppState();
		mServer = StubServer.start();
		StubServer.installContent();
		Application app = RuntimeEnvironment.getApplication();
		// Background data is on for every test; the offline test removes the active network
		// instead of changing this.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(true);
	}

	@Test
	public void createsAnAccountFromMyContentsFirstRunDialog() {
		ContentActivity content = Robolectric.buildActivity(ContentActivity.class).setup().get();
		// With no account, opening My Content shows an offer dialog first; its positive button
		// must start AccountActivity.
		AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the click posted, so the started intent can be read.
		ShadowLooper.idleMainLooper();
		Intent next = shadowOf(content).getNextStartedActivity();
		assertEquals(AccountActivity.class.getName(), next.getComponent().getClassName());

		String user = unique("create");
		// createAccount drives the screen from the intent the offer started and returns once that
		// screen has moved on.
		createAccount(next, user, "secret");
		assertEquals(user, accounts().get(0).getUsername());

		// A new account when one is on the phone: Yes replaces it.
		String second = unique("second");
		// A second create while an account is stored raises a question; answering Yes must leave
		// exactly one account, with the new name.
		AccountActivity screen = Robolectric.buildActivity(AccountActivity.class).setup().get();
		((EditText) screen.findViewById(R.id.emailId)).setText(second);
		((EditText) screen.findViewById(R.id.pwdId)).setText("secret");
		screen.findViewById(R.id.createAccount).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(screen).getNextStartedActivity() != null);
		assertEquals(1, accounts().size());
		assertEquals(second, accounts().get(0).getUsername());
	}

	@Test
	public void accountScreenRefusesAnEmptyFieldAndShowsTheServersError() throws Exception {
		String user = unique("taken");
		// Registers the name on the server first with a different password, so the create below
		// hits an existing account.
		serverAccount(user, "other");
		AccountActivity screen = Robolectric.buildActivity(AccountActivity.class).setup().get();
		EditText email = screen.findViewById(R.id.emailId);
		// With both fields empty the click fails local validation and sets the error on the email
		// field without contacting the server.
		screen.findViewById(R.id.createAccount).performClick();
		assertEquals("Email is empty or contains invalid characters", email.getError().toString());

		email.setText(user);
		((EditText) screen.findViewById(R.id.pwdId)).setText("secret");
		screen.findViewById(R.id.createAccount).performClick();
		// The server's refusal arrives after a background request, so the test polls for the error
		// dialog, then checks that nothing was stored on the phone.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog error = shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Account Exists", error.getTitle().toString());
		assertEquals("That username is already taken.", error.getMessage().toString());
		assertTrue(accounts().isEmpty());
	}

	@Test
	public void signsInFromSettingsAfterTheServerRefusesAWrongPassword() throws Exception {
		String user = unique("signin");
		serverAccount(user, "right");
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// The settings list is the layout's first child; clicking row 0 starts the sign-in screen,
		// which is built from the intent settings started.
		ListView rows = (ListView) ((ViewGroup) settings.findViewById(R.id.settinglayout)).getChildAt(0);
		rows.performItemClick(null, 0, 0);
		CreateNewAccountActivity screen = Robolectric
				.buildActivity(CreateNewAccountActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();

		EditText email = screen.findViewById(R.id.addnewEmailTxt);
		EditText password = screen.findViewById(R.id.addNewPwdtxt);
		email.setText(user);
		// Clears earlier dialogs, so the null check after the wrong password refers only to this
		// sign-in.
		ShadowAlertDialog.reset();
		// A field touched from the background thread throws there, as the app would die on a phone.
		Thread.UncaughtExceptionHandler host = Thread.getDefaultUncaughtExceptionHandler();
		// Exceptions on other threads are collected rather than ending the run, and the host
		// handler is restored before checking that none occurred.
		ArrayList<Throwable> crashes = new ArrayList<Throwable>();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		screen.findViewById(R.id.saveid).performClick();
		// The password error may be set after a background step, so the test polls for it rather
		// than checking right after the click.
		waitFor(() -> password.getError() != null);
		assertEquals("Password is empty or contains invalid characters", password.getError().toString());

		password.setText("wrong");
		screen.findViewById(R.id.saveid).performClick();
		waitFor(() -> email.getError() != null);
		// Drains the AsyncTask queue and the main looper, so any late crash or dialog is seen
		// before the asserts.
		finishBackgroundTasks();
		Thread.setDefaultUncaughtExceptionHandler(host);
		assertTrue(crashes.isEmpty());
		// A refused password is reported on the email field, not in a dialog, and no account is
		// stored.
		assertEquals("Wrong username or password.", email.getError().toString());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(accounts().isEmpty());

		// signIn answers Yes and waits for the sync alarm to be scheduled again.
		signIn(user, "right");
		assertEquals(user, accounts().get(0).getUsername());

		// Another account, answered No: the signed-in one stays.
		String other = unique("other");
		serverAccount(other, "right");
		// Signing in as another account and answering No keeps the first account as the stored
		// one.
		answerSignIn(other, "right", DialogInterface.BUTTON_NEGATIVE);
		finishBackgroundTasks();
		assertEquals(user, accounts().get(0).getUsername());
	}

	@Test
	public void aNoteAndABookmarkUploadedFromOneInstallReachASecondSignedIn() throws Exception {
		String user = unique("sync");
		createAccount(new Intent(), user, "secret");
		// The note is saved from the extras: title Isaiah 55, verse 1 of chapter 2286.
		AddNotes addNote = Robolectric.buildActivity(AddNotes.class, new Intent()
				.putExtra("title", "Isaiah 55").putExtra("verse_no", 1).putExtra("chapter_id", 2286)).setup().get();
		((EditText) addNote.findViewById(R.id.newNote)).setText("Come to the waters");
		addNote.findViewById(R.id.addNewNoteSave).performClick();
		// The bookmark is made on chapter 3657, verse 5; it is looked up after the fresh install
		// by chapter_id 3657 and verse_number 5.
		AddBookMarkActivity addMark = Robolectric.buildActivity(AddBookMarkActivity.class, new Intent()
				.putExtra("title", "Matthew 5").putExtra("verse_no", 5).putExtra("chapter_no", 3657).putExtra("verseContent", 1))
				.setup().get();
		addMark.findViewById(R.id.saveID1).performClick();

		((ScripturesApplication) RuntimeEnvironment.getApplication()).manageSyncService();
		// manageSyncService schedules the alarm, and this fires it; after the upload the note has
		// action 0 and a server id.
		syncAsTheAlarmDoes();
		Note uploaded = noteOn(2286, 1);
		assertEquals(0, uploaded.getAction());
		assertTrue(uploaded.getId() > 0);

		// A fresh install keeps only the server's data, so after signing in, one sync must bring
		// back both the note and the bookmark.
		freshInstall();
		signIn(user, "secret");
		syncAsTheAlarmDoes();
		assertEquals("Come to the waters", noteOn(2286, 1).getNoteText());
		BookMarkDAO marks = new BookMarkDAO(RuntimeEnvironment.getApplication(), "bookmark");
		// The stored title is the chapter title plus a colon and the verse: Matthew 5 with verse 5
		// gives Matthew 5:5.
		assertEquals("Matthew 5:5", marks.fetchOneWithCriteria("chapter_id = 3657 and verse_number = 5", null, null, null).getTitle());
		marks.close();

		// The notes deleted here all go once the server has taken their deletions.
		NotesDAO notes = new NotesDAO(RuntimeEnvironment.getApplication());
		// Action 3 marks each note for deletion; the notes stay in the table until the next sync
		// has sent the deletions.
		for (Note note : notes.fetchAll()) {
			note.setAction(3);
			notes.update(note, note.getId());
		}
		notes.close();
		syncAsTheAlarmDoes();
		notes = new NotesDAO(RuntimeEnvironment.getApplication());
		assertTrue(notes.fetchAll().isEmpty());
		notes.close();
	}

	@Test
	public void myContentVolumesComeWithTheSyncAndADeletedOneIsSentUp() throws Exception {
		String user = unique("content");
		createAccount(new Intent(), user, "secret");
		((ScripturesApplication) RuntimeEnvironment.getApplication()).manageSyncService();
		// The first sync of the new account downloads the server's My Content volumes; the list
		// must then show two.
		syncAsTheAlarmDoes();

		ContentActivity screen = Robolectric.buildActivity(ContentActivity.class).setup().get();
		ViewGroup layout = screen.findViewById(R.id.myContentLayout);
		ListView volumes = (ListView) layout.getChildAt(0);
		assertEquals(2, volumes.getCount());
		// Each tap replaces the layout's first child: the volume list becomes that volume's
		// chapter list, and a chapter tap turns it into a WebView.
		volumes.performItemClick(null, 1, 1);
		ListView chapters = (ListView) layout.getChildAt(0);
		assertEquals("Where the River Runs", ((MyContent) chapters.getItemAtPosition(0)).getTitle());
		chapters.performItemClick(null, 0, 0);
		String page = shadowOf((WebView) layout.getChildAt(0)).getLastLoadedUrl();
		// The WebView loaded a local file URL; the page read back from disk must contain the text
		// Genesis 2:2.
		assertTrue(new String(Files.readAllBytes(Paths.get(URI.create(page))), "UTF-8").contains("Genesis 2:2"));

		// Two back presses step from the page to the chapter list, then back to the volume list.
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		volumes.showContextMenuForChild(volumes.getChildAt(1));
		// Item 1 of the volume's context menu deletes it; the list drops to one entry, and the
		// next sync sends the deletion up.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(1, ((ListView) layout.getChildAt(0)).getCount());
		syncAsTheAlarmDoes();

		freshInstall();
		signIn(user, "secret");
		// After a fresh install and sign-in, only the volume that was not deleted comes down.
		syncAsTheAlarmDoes();
		MyContentVolumeDAO dao = new MyContentVolumeDAO(RuntimeEnvironment.getApplication());
		ArrayList<MyContentVolume> left = dao.fetchAll();
		dao.close();
		assertEquals(1, left.size());
		assertEquals("Family Reading Plan", left.get(0).getTitle());
	}

	@Test
	public void itemsDeletedOnAnotherInstallGoAtTheNextFullDownload() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String user = unique("deletes");
		createAccount(new Intent(), user, "secret");
		// The other install writes a journal entry, so this one has two after its first sync.
		uploadFromAnotherInstall(user, "<journalEntry><id>-1</id><title>Psalms</title><entryText>Morning</entryText>"
				+ "<creationDate>2026-01-02 08:00:00</creationDate><modificationDate>2026-01-02 08:00:00</modificationDate></journalEntry>");
		((ScripturesApplication) app).manageSyncService();
		syncAsTheAlarmDoes();
		TagDAO tags = new TagDAO(app);
		// Charity is one of the default TAG_TITLE tags, which is why exactly one fewer than
		// TAG_TITLE.length remains at the end.
		Tag gone = tags.fetchOneWithCriteria("tagName = 'Charity'", null, null, null);
		tags.close();
		BookMarkDAO marks = new BookMarkDAO(app, "bookmark");
		int mark = marks.fetchAll().get(0).getId();
		marks.close();
		JournalDAO journals = new JournalDAO(app);
		ArrayList<Journal> entries = journals.fetchAll();
		journals.close();
		assertEquals(2, entries.size());
		MyContentVolumeDAO volumes = new MyContentVolumeDAO(app);
		int volume = volumes.fetchAll().get(0).getId();
		volumes.close();
		// A stored volume has a directory named by its id under my_content; deleting the volume
		// must remove the directory too.
		File volumeFiles = new File(Util.getStoragePrefix() + "my_content/" + volume);
		assertTrue(volumeFiles.isDirectory());

		// Deletions are sent as the other install would, naming server ids; for the tag that is
		// getId, not the local lid.
		uploadFromAnotherInstall(user, "<tag><delete>" + gone.getId() + "</delete></tag><bookmark><delete>" + mark
				+ "</delete></bookmark><journalEntry><delete>" + entries.get(0).getId() + "</delete></journalEntry><journalEntry><delete>"
				+ entries.get(1).getId() + "</delete></journalEntry><myContent><delete>" + volume + "</delete></myContent>");
		// Sync interval 2: the count restarts after ten syncs, and a count of 1 is a full download.
		for (int i = 0; i < 10; i++) {
			syncAsTheAlarmDoes();
		}
		tags = new TagDAO(app);
		assertNull(tags.fetchById(gone.getId()));
		// Of the default tags only the deleted one is gone; the others were kept through the full
		// download.
		assertEquals(LocalDataBaseHelper.TAG_TITLE.length - 1, tags.fetchAll().size());
		tags.close();
		marks = new BookMarkDAO(app, "bookmark");
		assertNull(marks.fetchById(mark));
		marks.close();
		journals = new JournalDAO(app);
		assertTrue(journals.fetchAll().isEmpty());
		journals.close();
		volumes = new MyContentVolumeDAO(app);
		assertNull(volumes.fetchById(volume));
		assertEquals(1, volumes.fetchAll().size());
		volumes.close();
		// The volume's directory went with its row.
		assertFalse(volumeFiles.exists());
		// The deleted tag's verse references went with it.
		TagReferenceDAO refs = new TagReferenceDAO(app);
		assertTrue(refs.fetchAllWithCriteria("tagNumber = " + gone.getLid(), null, null, null).isEmpty());
		refs.close();
	}

	@Test
	public void syncGoesOnAfterAnAlarmWhileOfflineAndAfterRepliesTheServerRefuses() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String user = unique("refused");
		serverAccount(user, "secret");
		// The phone keeps a password the server no longer takes: each sync request is answered 403.
		Account stale = new Account();
		stale.setUsername(user);
		stale.setPassword("changed");
		// The stale account is written straight to the DAO, so it never went through the sign-in
		// check.
		AccountDAO dao = new AccountDAO(app);
		dao.insert(stale);
		dao.close();
		((ScripturesApplication) app).manageSyncService();
		Robolectric.buildActivity(Scriptures.class).setup();

		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// With no active network, the alarm's service must stop itself without syncing; the saved
		// network is put back afterwards.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		ScripturesServices offline = runAlarm();
		waitFor(() -> shadowOf(offline).isStoppedBySelf());
		shadowOf(connectivity).setActiveNetworkInfo(network);

		// A sync whose every request is refused still ends its thread, and a later sign-in
		// replaces the stored password with the one the server accepts.
		syncAsTheAlarmDoes();
		signIn(user, "secret");
		assertEquals("secret", accounts().get(0).getPassword());
	}

	@Test
	public void aSyncThatFailsPartWayEndsAndKeepsWhatItCouldNotSend() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		createAccount(new Intent(), unique("partway"), "secret");
		((ScripturesApplication) app).manageSyncService();
		// The My Content volume offered comes as a broken gzip file, every time.
		syncAgainst("/cgi-bin/myContentZipSync.pl", "<response><zipURL>http://127.0.0.1/v.xml.gz</zipURL><queue>1</queue></response>",
				"/v.xml.gz", "\u001f\u008b\b\0\0\0\0\0\0\u00ff");

		// Volume 7 with action 3 is a pending deletion that the failing upload must not drop.
		MyContentVolume deleted = new MyContentVolume();
		deleted.setId(7);
		deleted.setAction(3);
		MyContentVolumeDAO volumes = new MyContentVolumeDAO(app);
		volumes.insert(deleted);
		volumes.close();
		// A full download again (as ten syncs on): the first page and the first My Content answer say more is
		// queued, then the server fails, uploads too.
		ScripturesConstants.sPersistence.setSyncCount(0);
		// Replies by path in turn: the first syncV2 and myContentZipSync answers report queue 1,
		// and every later request to either path gets 500.
		syncAgainst("/cgi-bin/syncV2.pl", "<data><queue>1</queue></data>", "/cgi-bin/syncV2.pl", "500",
				"/cgi-bin/myContentZipSync.pl", "<response><queue>1</queue></response>", "/cgi-bin/myContentZipSync.pl", "500");
		TagDAO tags = new TagDAO(app);
		// Every default tag still has action 1 and volume 7 still has action 3, so nothing was
		// marked as sent.
		assertEquals(LocalDataBaseHelper.TAG_TITLE.length, tags.fetchAllWithCriteria("action = 1", null, null, null).size());
		tags.close();
		volumes = new MyContentVolumeDAO(app);
		assertEquals(3, volumes.fetchById(7).getAction());
		volumes.close();
	}

	private static Note noteOn(int chapter, int verse) {
		NotesDAO dao = new NotesDAO(RuntimeEnvironment.getApplication());
		// Opens and closes its own DAO, so the returned Note is not tied to an open database.
		Note note = dao.fetchOneWithCriteria("chapterId = " + chapter + " and verseNumber = " + verse, null, null, null);
		dao.close();
		return note;
	}

	/** A username with a '+', as query values must be encoded. */
	private static String unique(String name) {
		return name + "+" + System.nanoTime() + "@example.org";
	}

	private void serverAccount(String user, String password) throws Exception {
		// Registers the account by calling create.pl directly, outside the app; only the username
		// is URL-encoded, so passwords here must need no escaping.
		new URL(mServer + "/cgi-bin/create.pl?username=" + URLEncoder.encode(user, "UTF-8") + "&password=" + password)
				.openStream().close();
	}

	/** One sync against a server that answers each path its replies in turn, then its last again; "500" fails. */
	private void syncAgainst(String... replies) throws Exception {
		HashMap<String, LinkedList<String>> answers = new HashMap<String, LinkedList<String>>();
		for (int i = 0; i < replies.length; i += 2) {
			// Arguments come in path and reply pairs, and each path keeps its replies in order; an
			// odd count throws ArrayIndexOutOfBoundsException on the last pair.
			answers.computeIfAbsent(replies[i], path -> new LinkedList<String>()).add(replies[i + 1]);
		}
		// Port 0 lets the system pick a free port, read back when the property is set.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			LinkedList<String> list = answers.get(exchange.getRequestURI().getPath());
			// For replies [x, 500] on one path, the first request takes x by poll, leaving one
			// entry, which peek then returns on every later request; a path with no replies is
			// answered 500.
			String reply = list == null ? "500" : list.size() > 1 ? list.poll() : list.peek();
			// ISO-8859-1 turns each char below 256 into the byte of the same value, so
			// escape-coded bodies such as the gzip one are sent unchanged.
			byte[] body = reply.getBytes("ISO-8859-1");
			exchange.sendResponseHeaders(reply.equals("500") ? 500 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// Every HttpManager request now goes to this server; the finally block restores mServer
		// and stops this server even when the sync times out.
		System.setProperty(HttpManager.SERVER_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
		try {
			syncAsTheAlarmDoes();
		} finally {
			System.setProperty(HttpManager.SERVER_PROPERTY, mServer);
			server.stop(0);
		}
	}

	/** Items as another install of the same account sends them up. */
	private void uploadFromAnotherInstall(String user, String items) throws Exception {
		// Posts the items straight to syncV2.pl as form fields with the fixed password secret, as
		// a second phone of the account would.
		HttpURLConnection other = (HttpURLConnection) new URL(mServer + "/cgi-bin/syncV2.pl").openConnection();
		other.setDoOutput(true);
		other.getOutputStream().write(("username=" + URLEncoder.encode(user, "UTF-8") + "&password=secret&items="
				+ URLEncoder.encode("<data>" + items + "</data>", "UTF-8")).getBytes("UTF-8"));
		assertEquals(200, other.getResponseCode());
	}

	/** Waits until the AsyncTasks started so far have run and their results reached the main thread. */
	private static void finishBackgroundTasks() throws InterruptedException {
		// The serial executor runs tasks one at a time in order, so once this latch task runs,
		// every task queued before it has finished; idling the looper then delivers their results.
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(20, TimeUnit.SECONDS));
		ShadowLooper.idleMainLooper();
	}

	/** The account screen as the user fills it in; waits until it has moved on. */
	private static void createAccount(Intent intent, String user, String password) {
		AccountActivity screen = Robolectric.buildActivity(AccountActivity.class, intent).setup().get();
		((EditText) screen.findViewById(R.id.emailId)).setText(user);
		((EditText) screen.findViewById(R.id.pwdId)).setText(password);
		screen.findViewById(R.id.createAccount).performClick();
		// The screen has moved on once it has started another activity; that is taken as the
		// account being created.
		waitFor(() -> shadowOf(screen).getNextStartedActivity() != null);
	}

	/** The sign-in screen: Sign In, then Yes; waits until the sync alarm is set again. */
	private static void signIn(String user, String password) {
		AlarmManager manager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager alarms = shadowOf(manager);
		// getScheduledAlarms is a copy: the alarm set before is cancelled, so the wait below is for the new one
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			manager.cancel(alarm.operation);
		}
		// Alarms already scheduled are cancelled first, so the wait below can only succeed on an
		// alarm set by this sign-in.
		answerSignIn(user, password, DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> alarms.peekNextScheduledAlarm() != null);
	}

	/** The sign-in screen: Sign In, then the given answer to the question that follows. */
	private static void answerSignIn(String user, String password, int answer) {
		CreateNewAccountActivity screen = Robolectric.buildActivity(CreateNewAccountActivity.class).setup().get();
		((EditText) screen.findViewById(R.id.addnewEmailTxt)).setText(user);
		((EditText) screen.findViewById(R.id.addNewPwdtxt)).setText(password);
		// Cleared so that the wait below sees only the dialog this click raises.
		ShadowAlertDialog.reset();
		screen.findViewById(R.id.saveid).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(answer).performClick();
	}

	/**
	 * Fires the alarm manageSyncService set (ScripturesManager sets it at start when there is an account, the
	 * sign-in screen after signing in); the host then runs the service AlarmReceiver started.
	 */
	private static void syncAsTheAlarmDoes() {
		ScripturesServices service = runAlarm();
		// The sync runs on the service's syncThread; TERMINATED means this sync has run to its
		// end, whether it succeeded or failed.
		waitFor(() -> service.syncThread.getState() == Thread.State.TERMINATED);
	}

	private static ScripturesServices runAlarm() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Clears the started services, so getNextStartedService returns the one this alarm starts.
		shadowOf(app).clearStartedServices();
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		ShadowLooper.idleMainLooper();
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(ScripturesServices.class.getName(), start.getComponent().getClassName());
		// Robolectric does not run a started service by itself, so the test builds it and calls
		// create and startCommand, as the host would.
		return Robolectric.buildService(ScripturesServices.class, start).create().startCommand(0, 1).get();
	}

	/** A second install: new settings and user database (resetAppState), the content downloaded. */
	private static void freshInstall() throws Exception {
		// Lets pending main-thread work run first, so it does not touch the state that is about to
		// be cleared.
		ShadowLooper.idleMainLooper();
		RuntimeEnvironment.getApplication().getSharedPreferences("scriptures", Context.MODE_PRIVATE).edit().clear().commit();
		AppTestSupport.resetAppState();
		StubServer.installContent();
	}

	private static ArrayList<Account> accounts() {
		AccountDAO dao = new AccountDAO(RuntimeEnvironment.getApplication());
		ArrayList<Account> list = dao.fetchAll();
		dao.close();
		return list;
	}

	private static void waitFor(BooleanSupplier done) {
		// Deadline of 20 seconds; between checks the main looper is idled so posted results
		// arrive, then the thread sleeps 50 ms.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	@Test
	public void accountAndSignInScreensTakeAFailedServerReplyAsAFailure() throws Exception {
		// Under a path the server does not serve, create.pl and verify.pl are answered 404.
		System.setProperty(HttpManager.SERVER_PROPERTY, mServer + "/gone");
		AccountActivity create = Robolectric.buildActivity(AccountActivity.class).setup().get();
		((EditText) create.findViewById(R.id.emailId)).setText(unique("down"));
		((EditText) create.findViewById(R.id.pwdId)).setText("secret");
		create.findViewById(R.id.createAccount).performClick();
		// A failed create request shows the network error toast.
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(create.getString(R.string.network_error_message), ShadowToast.getTextOfLatestToast());

		CreateNewAccountActivity signIn = Robolectric.buildActivity(CreateNewAccountActivity.class).setup().get();
		((EditText) signIn.findViewById(R.id.addnewEmailTxt)).setText(unique("down"));
		((EditText) signIn.findViewById(R.id.addNewPwdtxt)).setText("secret");
		ShadowAlertDialog.reset();
		signIn.findViewById(R.id.saveid).performClick();
		// A failed sign-in request raises no dialog and stores no account.
		finishBackgroundTasks();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(accounts().isEmpty());
	}

	@Test
	public void aContentFileWithTwoVolumesStoresBoth() throws Exception {
		String chapter = "<chapter><chapterTitle>Day 1</chapterTitle><chapterSortOrder>1</chapterSortOrder>"
				+ "<chapterContent><![CDATA[<p>Genesis 1</p>]]></chapterContent></chapter>";
		// The file holds two myContent volumes with ids 901 and 902 that share one chapter.
		File file = new File(Util.getStoragePrefix(), "content-test.xml");
		Files.write(file.toPath(), ("<data><myContent><id>901</id><title>First</title>" + chapter + "</myContent>"
				+ "<myContent><id>902</id><title>Second</title>" + chapter + "</myContent></data>")
				.getBytes("UTF-8"));
		// syncContent reads the file from its path; both volumes must be stored with their titles,
		// not only the first or the last.
		new MyContentSync(RuntimeEnvironment.getApplication()).syncContent(file.getPath());
		MyContentVolumeDAO dao = new MyContentVolumeDAO(RuntimeEnvironment.getApplication());
		assertEquals("First", dao.fetchById(901).getTitle());
		assertEquals("Second", dao.fetchById(902).getTitle());
		dao.close();
	}
}
