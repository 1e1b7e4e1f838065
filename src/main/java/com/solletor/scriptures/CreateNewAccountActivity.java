/*
 * Lets the user enter an email and password, checks them against a remote verification endpoint,
 * and on confirmation stores them as the local account and clears locally stored user data. The
 * Save button runs VerifyUserTask, which copies the trimmed field text into the shared account
 * field and calls verifiedUser; a true result opens the confirmation dialog. On Yes, the dialog
 * resets the last sync date and restarts the sync service. It then starts a thread that verifies
 * again and, on success, replaces the stored account and deletes old data. The activity finishes
 * and opens settings without waiting for that thread.
 */
package com.solletor.scriptures;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.flurry.android.FlurryAgent;
import com.solletor.scriptures.dao.AccountDAO;
import com.solletor.scriptures.dao.BookMarkDAO;
import com.solletor.scriptures.dao.HighLightDAO;
import com.solletor.scriptures.dao.JournalDAO;
import com.solletor.scriptures.dao.MyContentDAO;
import com.solletor.scriptures.dao.MyContentVolumeDAO;
import com.solletor.scriptures.dao.NotesDAO;
import com.solletor.scriptures.dao.TagDAO;
import com.solletor.scriptures.dao.TagReferenceDAO;
import com.solletor.scriptures.dto.Account;
import com.solletor.scriptures.parser.CreateAccountParser;
import com.solletor.scriptures.server.HttpManager;
import com.solletor.scriptures.util.MenuManager;
import com.solletor.scriptures.util.ScripturesPersistence;
import com.solletor.scriptures.util.TitleComponent;
import com.solletor.scriptures.util.Util;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class CreateNewAccountActivity extends BaseActivity {

	private TitleComponent			title;
	private LinearLayout			parentLayout;
	private Button					createAccountBtn;
	private Button					saveBtn;
	private Button					cancelBtn;
	/**
	 * Prefilled from the first stored account if one exists; VerifyUserTask creates it when null
	 * and overwrites its username, password and id before each verification, and verifiedUser and
	 * the dialog thread read it afterwards.
	 */
	private Account					account;
	/**
	 * Dialog id passed to showDialog by VerifyUserTask.onPostExecute and matched in
	 * onCreateDialog.
	 */
	private final static int		kNewAccountDialog	= 1;
	private EditText				emailText;
	private EditText				passText;
	protected ProgressDialog		dialog;
	private MenuManager				menuManager;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.setupWindowProperties(this);
		setContentView(R.layout.createaccount);

		menuManager = new MenuManager();

		// Only the first fetched account is used; an empty list leaves account null, so the email
		// and password fields start empty.
		AccountDAO dao = new AccountDAO(this);
		ArrayList<Account> accountList = dao.fetchAll();
		dao.close();

		if (accountList.size() > 0) {
			account = accountList.get(0);
		}

		emailText = (EditText) this.findViewById(R.id.addnewEmailTxt);
		passText = (EditText) this.findViewById(R.id.addNewPwdtxt);
		if (account != null) {
			emailText.setText(account.getUsername());
			passText.setText(account.getPassword());
		}

		title = (TitleComponent) this.findViewById(R.id.title);
		title.setNewTitle("Account", 0);
		parentLayout = (LinearLayout) this.findViewById(R.id.parentlayout);
		createAccountBtn = (Button) this.findViewById(R.id.newAcntid);
		saveBtn = (Button) this.findViewById(R.id.saveid);
		cancelBtn = (Button) this.findViewById(R.id.cancelid);

		parentLayout.setVisibility(View.VISIBLE);

		// Leaves this screen for AccountActivity, passing the extra "code" with value 100.
		createAccountBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				Intent newIntent = new Intent(CreateNewAccountActivity.this, AccountActivity.class);
				Bundle b = new Bundle();
				b.putInt("code", 100);
				newIntent.putExtras(b);
				startActivity(newIntent);
			}
		});

		saveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Verification goes through an AsyncTask because verifiedUser does network I/O,
				// which must not run on the UI thread.
				new VerifyUserTask().execute();
			}
		});

		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				Intent intent = new Intent(CreateNewAccountActivity.this, SettingsActivity.class);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Called from the dialog's background thread after the new account is stored. The content
	 * tables sit in a second try block, so an exception in the first group of deletes is logged
	 * and does not stop MyContent and MyContentVolume from being cleared.
	 */
	private void deleteOldData() {
		// Cleaning old entries
		try {
			TagDAO tagDao = new TagDAO(this);
			tagDao.delete();
			tagDao.close();

			HighLightDAO hDao = new HighLightDAO(this);
			hDao.delete();
			hDao.close();

			JournalDAO jDao = new JournalDAO(this);
			jDao.delete();
			jDao.close();

			NotesDAO nDao = new NotesDAO(this);
			nDao.delete();
			nDao.close();

			HighLightDAO highDao = new HighLightDAO(this);
			highDao.delete();
			highDao.close();

			BookMarkDAO bDao = new BookMarkDAO(this, "bookmark");
			bDao.delete();
			bDao.close();

			TagDAO tDao = new TagDAO(this);
			tDao.delete();
			tDao.close();

			TagReferenceDAO trDao = new TagReferenceDAO(this);
			trDao.delete();
			trDao.close();

			BookMarkDAO hisDao = new BookMarkDAO(this, "history");
			hisDao.delete();
			hisDao.close();

		} catch (Exception e) {
			Log.e("CreateNewAccountActivity - deleteOldData", "threw an exception trying to delete old data");
			e.printStackTrace();

		}

		try {
			MyContentDAO cDao = new MyContentDAO(this);
			cDao.delete();
			cDao.close();

			MyContentVolumeDAO vDao = new MyContentVolumeDAO(this);
			vDao.delete();
			vDao.close();
		} catch (Exception e) {
			Log.e("CreateNewAccountActivity - deleteOldData", "threw an exception trying to delete old custom content");
			e.printStackTrace();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {

		case kNewAccountDialog:
			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle("Alert!!")
					.setMessage(R.string.alert_dialog_two_buttons_title)
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

							// Sets the stored last sync date to
							// ScripturesPersistence.kDefaultSyncDate before the sync service is
							// restarted below.
							if (ScripturesConstants.sPersistence != null) {
								ScripturesConstants.sPersistence.setLastSyncDate(ScripturesPersistence.kDefaultSyncDate);
							}

							// Verification is repeated here, off the UI thread, using the values
							// VerifyUserTask put into account. Only on success is the stored
							// account replaced (delete, then insert) and old data removed. The
							// sync count reset and manageSyncService run whether or not
							// verification succeeds.
							final Thread t = new Thread(new Runnable() {
								public void run() {
									if (verifiedUser()) {
										AccountDAO dao = new AccountDAO(CreateNewAccountActivity.this);
										if (ScripturesConstants.sPersistence != null) {
											ScripturesConstants.sPersistence.setDefaultEntries(1);
										}
										dao.delete();
										dao.insert(account);
										dao.close();
										deleteOldData();
									}
									ScripturesConstants.sPersistence.setSyncCount(0);
									ScripturesApplication app = (ScripturesApplication) getApplicationContext();
									app.manageSyncService();
								}
							});

							// The service is stopped and restarted before the thread starts, so
							// the restart does not wait for the account write or the data
							// deletion.
							Intent serviceIntent = new Intent(CreateNewAccountActivity.this, ScripturesServices.class);
							stopService(serviceIntent);
							startService(serviceIntent);
							t.start();

							// The activity finishes while the thread may still be running; the
							// thread keeps using CreateNewAccountActivity.this as its context for
							// the DAOs.
							finish();
							Intent intent = new Intent(CreateNewAccountActivity.this, SettingsActivity.class);
							startActivity(intent);

						}
					}).setNegativeButton("No", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							return;
						}
					})
					.create();
			return dialog;
		}

		return null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menuManager.setMenu(this, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		menuManager.onMenuClick(this, item, false);
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			Intent intent = new Intent(CreateNewAccountActivity.this, SettingsActivity.class);
			startActivity(intent);
		}
		return super.onKeyDown(keyCode, event);
	}

	private boolean isTextValid(EditText editText) {
		if (editText.getText() == null) {
			return false;
		}
		else if (editText.getText().toString().trim().equals("")) {
			return false;
		}
		else {
			// Check that text does not contain invalid characters
			String badChars[] = { "^", "\r", "\t", "\n", "\f" };
			for (int i = 0; i < badChars.length; i++) {
				if (editText.getText().toString().trim().contains(badChars[i]))
					return false;
			}
		}

		return true;
	}

	/**
	 * The fields are checked first, but the request sends the username and password held in
	 * account, URL-encoded as query parameters. Returns true only for a 200 status whose parsed
	 * response type is not ERROR. A null response, any other status, or any exception returns
	 * false. It runs on background threads, so field errors are posted to the UI thread.
	 */
	private boolean verifiedUser() {

		try {
			if (!isTextValid(emailText)) {
				showError(emailText, "Email is empty or contains invalid characters");

				return false;
			}
			else if (!isTextValid(passText)) {
				showError(passText, "Password is empty or contains invalid characters");
				return false;
			}

			String urlStr = "https://app.example/cgi-bin/verify.pl" + "?username=" + URLEncoder.encode(account.getUsername(), "UTF-8") + "&password=" + URLEncoder.encode(account.getPassword(), "UTF-8");
			HttpGet get = new HttpGet(urlStr);

			HttpResponse serverResponse = HttpManager.execute(get);
			if (serverResponse == null)
				return false;

			if (serverResponse.getStatusLine().getStatusCode() == 200) {

				HttpEntity entity = serverResponse.getEntity();

				// The body is read into a string before consumeContent releases the entity.
				String responseStr = EntityUtils.toString(entity);
				if (entity != null)
					entity.consumeContent();

				CreateAccountParser parser = new CreateAccountParser(responseStr);
				CreateAccountParser.ServerResponse parserResponse = parser.getResponse();

				// A server error puts the same message on both fields.
				if (parserResponse.type.equals(CreateAccountParser.ERROR)) {
					runOnUiThread(new Runnable() {
						public void run() {
							emailText.setError(parserResponse.message);
							passText.setError(parserResponse.message);
						}
					});
					return false;

				}

			} else {
				return false;
			}
		} catch (IllegalArgumentException ex) {
			ex.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/** Field errors are set on the UI thread; verifiedUser runs on background threads. */
	private void showError(final EditText field, final String error) {
		runOnUiThread(new Runnable() {
			public void run() {
				field.setError(error);
			}
		});
	}

	/** Only checks the account: it is written once the user answers Yes. */
	private class VerifyUserTask extends AsyncTask<Void, Long, Boolean> {
		
		@Override
		protected void onPreExecute() {
		}		

		@Override
		protected Boolean doInBackground(Void... params) {

			// The field text is read here on the background thread, and the id is always set to 1.
			if (account == null)
				account = new Account();
			account.setUsername(emailText.getText().toString().trim());
			account.setPassword(passText.getText().toString().trim());
			account.setId(1);
			return verifiedUser();
		}

		@Override
		protected void onPostExecute(Boolean verified) {
			// A false result shows nothing beyond any field errors that verifiedUser already
			// posted.
			if (verified) {
				showDialog(kNewAccountDialog);
			}
		}

	}
}
