package com.solletor.scriptures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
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

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.solletor.scriptures.dao.AccountDAO;
import com.solletor.scriptures.dao.BookMarkDAO;
import com.solletor.scriptures.dao.LocalDataBaseHelper;
import com.solletor.scriptures.dao.MyContentVolumeDAO;
import com.solletor.scriptures.dao.NotesDAO;
import com.solletor.scriptures.dao.TagDAO;
import com.solletor.scriptures.dto.Account;
import com.solletor.scriptures.dto.MyContent;
import com.solletor.scriptures.dto.MyContentVolume;
import com.solletor.scriptures.dto.Note;
import com.solletor.scriptures.dto.Tag;

/**
 * Account, sign in, background sync and My Content against the stand-in server (stubs/server.py).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSyncTest {

	private String mServer;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetAppState();
		mServer = StubServer.start();
		StubServer.installContent();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(true);
	}

	@Test
	public void createsAnAccountFromMyContentsFirstRunDialog() {
		ContentActivity content = Robolectric.buildActivity(ContentActivity.class).setup().get();
		AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent next = shadowOf(content).getNextStartedActivity();
		assertEquals(AccountActivity.class.getName(), next.getComponent().getClassName());

		String user = unique("create");
		createAccount(next, user, "secret");
		assertEquals(user, accounts().get(0).getUsername());
	}

	@Test
	public void accountScreenRefusesAnEmptyFieldAndShowsTheServersError() throws Exception {
		String user = unique("taken");
		new URL(mServer + "/cgi-bin/create.pl?username=" + user + "&password=other").openStream().close();
		AccountActivity screen = Robolectric.buildActivity(AccountActivity.class).setup().get();
		EditText email = screen.findViewById(R.id.emailId);
		screen.findViewById(R.id.createAccount).performClick();
		assertEquals("Email is empty or contains invalid characters", email.getError().toString());

		email.setText(user);
		((EditText) screen.findViewById(R.id.pwdId)).setText("secret");
		screen.findViewById(R.id.createAccount).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog error = shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Account Exists", error.getTitle().toString());
		assertEquals("That username is already taken.", error.getMessage().toString());
		assertTrue(accounts().isEmpty());
	}

	@Test
	public void signsInFromSettingsAfterTheServerRefusesAWrongPassword() throws Exception {
		String user = unique("signin");
		new URL(mServer + "/cgi-bin/create.pl?username=" + user + "&password=right").openStream().close();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		ListView rows = (ListView) ((ViewGroup) settings.findViewById(R.id.settinglayout)).getChildAt(0);
		rows.performItemClick(null, 0, 0);
		CreateNewAccountActivity screen = Robolectric
				.buildActivity(CreateNewAccountActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();

		EditText email = screen.findViewById(R.id.addnewEmailTxt);
		email.setText(user);
		((EditText) screen.findViewById(R.id.addNewPwdtxt)).setText("wrong");
		screen.findViewById(R.id.saveid).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Wrong username or password.", email.getError().toString());
		assertTrue(accounts().isEmpty());

		signIn(user, "right");
		assertEquals(user, accounts().get(0).getUsername());
	}

	@Test
	public void aNoteAndABookmarkUploadedFromOneInstallReachASecondSignedIn() throws Exception {
		String user = unique("sync");
		createAccount(new Intent(), user, "secret");
		AddNotes addNote = Robolectric.buildActivity(AddNotes.class, new Intent()
				.putExtra("title", "Isaiah 55").putExtra("verse_no", 1).putExtra("chapter_id", 2286)).setup().get();
		((EditText) addNote.findViewById(R.id.newNote)).setText("Come to the waters");
		addNote.findViewById(R.id.addNewNoteSave).performClick();
		AddBookMarkActivity addMark = Robolectric.buildActivity(AddBookMarkActivity.class, new Intent()
				.putExtra("title", "Matthew 5").putExtra("verse_no", 5).putExtra("chapter_no", 3657).putExtra("verseContent", 1))
				.setup().get();
		addMark.findViewById(R.id.saveID1).performClick();

		((ScripturesApplication) RuntimeEnvironment.getApplication()).manageSyncService();
		syncAsTheAlarmDoes();
		Note uploaded = noteOn(2286, 1);
		assertEquals(0, uploaded.getAction());
		assertTrue(uploaded.getId() > 0);

		freshInstall();
		signIn(user, "secret");
		syncAsTheAlarmDoes();
		assertEquals("Come to the waters", noteOn(2286, 1).getNoteText());
		BookMarkDAO marks = new BookMarkDAO(RuntimeEnvironment.getApplication(), "bookmark");
		assertEquals("Matthew 5:5", marks.fetchOneWithCriteria("chapter_id = 3657 and verse_number = 5", null, null, null).getTitle());
		marks.close();
	}

	@Test
	public void myContentVolumesComeWithTheSyncAndADeletedOneIsSentUp() throws Exception {
		String user = unique("content");
		createAccount(new Intent(), user, "secret");
		((ScripturesApplication) RuntimeEnvironment.getApplication()).manageSyncService();
		syncAsTheAlarmDoes();

		ContentActivity screen = Robolectric.buildActivity(ContentActivity.class).setup().get();
		ViewGroup layout = screen.findViewById(R.id.myContentLayout);
		ListView volumes = (ListView) layout.getChildAt(0);
		assertEquals(2, volumes.getCount());
		volumes.performItemClick(null, 1, 1);
		ListView chapters = (ListView) layout.getChildAt(0);
		assertEquals("Where the River Runs", ((MyContent) chapters.getItemAtPosition(0)).getTitle());
		chapters.performItemClick(null, 0, 0);
		String page = shadowOf((WebView) layout.getChildAt(0)).getLastLoadedUrl();
		assertTrue(new String(Files.readAllBytes(Paths.get(URI.create(page))), "UTF-8").contains("Genesis 2:2"));

		screen.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		volumes.showContextMenuForChild(volumes.getChildAt(1));
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(1, ((ListView) layout.getChildAt(0)).getCount());
		syncAsTheAlarmDoes();

		freshInstall();
		signIn(user, "secret");
		syncAsTheAlarmDoes();
		MyContentVolumeDAO dao = new MyContentVolumeDAO(RuntimeEnvironment.getApplication());
		ArrayList<MyContentVolume> left = dao.fetchAll();
		dao.close();
		assertEquals(1, left.size());
		assertEquals("Family Reading Plan", left.get(0).getTitle());
	}

	@Test
	public void aTagDeletedOnAnotherInstallGoesAtTheNextFullDownload() throws Exception {
		String user = unique("tags");
		createAccount(new Intent(), user, "secret");
		((ScripturesApplication) RuntimeEnvironment.getApplication()).manageSyncService();
		syncAsTheAlarmDoes();
		TagDAO tags = new TagDAO(RuntimeEnvironment.getApplication());
		Tag gone = tags.fetchOneWithCriteria("tagName = 'Charity'", null, null, null);
		tags.close();

		HttpURLConnection other = (HttpURLConnection) new URL(mServer + "/cgi-bin/syncV2.pl").openConnection();
		other.setDoOutput(true);
		other.getOutputStream().write(("username=" + user + "&password=secret&items="
				+ URLEncoder.encode("<data><tag><delete>" + gone.getId() + "</delete></tag></data>", "UTF-8")).getBytes("UTF-8"));
		assertEquals(200, other.getResponseCode());
		// Sync interval 2: the count restarts after ten syncs, and a count of 1 is a full download.
		for (int i = 0; i < 10; i++) {
			syncAsTheAlarmDoes();
		}
		tags = new TagDAO(RuntimeEnvironment.getApplication());
		assertNull(tags.fetchById(gone.getId()));
		assertEquals(LocalDataBaseHelper.TAG_TITLE.length - 1, tags.fetchAll().size());
		tags.close();
	}

	private static Note noteOn(int chapter, int verse) {
		NotesDAO dao = new NotesDAO(RuntimeEnvironment.getApplication());
		Note note = dao.fetchOneWithCriteria("chapterId = " + chapter + " and verseNumber = " + verse, null, null, null);
		dao.close();
		return note;
	}

	private static String unique(String name) {
		return name + System.nanoTime() + "@example.org";
	}

	/** The account screen as the user fills it in; waits until it has moved on. */
	private static void createAccount(Intent intent, String user, String password) {
		AccountActivity screen = Robolectric.buildActivity(AccountActivity.class, intent).setup().get();
		((EditText) screen.findViewById(R.id.emailId)).setText(user);
		((EditText) screen.findViewById(R.id.pwdId)).setText(password);
		screen.findViewById(R.id.createAccount).performClick();
		waitFor(() -> shadowOf(screen).getNextStartedActivity() != null);
	}

	/** The sign-in screen: Sign In, then Yes; waits until the sync alarm is set again. */
	private static void signIn(String user, String password) {
		Application app = RuntimeEnvironment.getApplication();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		alarms.getScheduledAlarms().clear();
		CreateNewAccountActivity screen = Robolectric.buildActivity(CreateNewAccountActivity.class).setup().get();
		((EditText) screen.findViewById(R.id.addnewEmailTxt)).setText(user);
		((EditText) screen.findViewById(R.id.addNewPwdtxt)).setText(password);
		ShadowAlertDialog.reset();
		screen.findViewById(R.id.saveid).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> alarms.peekNextScheduledAlarm() != null);
	}

	/**
	 * Fires the alarm manageSyncService set (ScripturesManager sets it at start when there is an account, the
	 * sign-in screen after signing in); the host then runs the service AlarmReceiver started.
	 */
	private static void syncAsTheAlarmDoes() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		shadowOf(app).clearStartedServices();
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		ShadowLooper.idleMainLooper();
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(ScripturesServices.class.getName(), start.getComponent().getClassName());
		ScripturesServices service = Robolectric.buildService(ScripturesServices.class, start).create().startCommand(0, 1).get();
		waitFor(() -> service.syncThread.getState() == Thread.State.TERMINATED);
	}

	/** A second install: new settings and user database (resetAppState), the content downloaded. */
	private static void freshInstall() throws Exception {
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
}
