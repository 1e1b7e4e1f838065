/*
 * Collects an email and password, checks them locally, and registers a new account with a remote
 * server through an HTTP GET built from those values and the device's Android ID. When the create
 * button is tapped, the local account table is checked first. With no stored account the request
 * starts at once on a background thread; otherwise a yes/no dialog must confirm, because success
 * replaces the stored account and wipes the previous user's local data. The worker thread reports
 * its outcome to resultHandler with message code 0, 1 or 2, which the handler turns into a server
 * dialog, a success toast plus the main screen, or a network-error toast. The integer code extra
 * decides which screen back and cancel return to.
 */
package com.solletor.scriptures;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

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
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class AccountActivity extends BaseActivity implements View.OnClickListener
{
	private EditText emailtxt;
	private EditText passTxt;
	private TextView text;
	/**
	 * Parsed server reply, written by create() on the worker thread and read by resultHandler for
	 * message 0, so it is assigned before that message is sent.
	 */
	private CreateAccountParser.ServerResponse res;
	private CheckBox mNewsletter;
	private String username;
	private String password;
	/**
	 * Base endpoint; makeURL appends the query parameters directly after the trailing question
	 * mark.
	 */
	private String accountUrl = "https://scriptures-app.example/cgi-bin/create.pl?";
	/**
	 * Device identifier sent as udid, read afresh just before each request.
	 */
	private String Android_ID;
	private Button createButton;
	/**
	 * 1 when the newsletter box is checked, 0 otherwise; sent as the newsletter parameter.
	 */
	private int newsSts;
	private static final int DIALOG_YES_NO_MESSAGE = 1;
	private MenuManager menuManager;
	/**
	 * 100 sends cancel and back to CreateNewAccountActivity; any other value, including 0 when the
	 * intent has no extras, sends them to ContentActivity.
	 */
	private int code;
	private TitleComponent titlebar;
	protected ProgressDialog dialog;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Util.setupWindowProperties(this);
		Bundle bundle=null;
		try {
			 bundle = getIntent().getExtras();
			 // getExtras returns null when the intent carries no extras, so getInt throws and the
			 // catch falls back to code 0.
			 code = bundle.getInt("code");
		} catch (java.lang.NullPointerException e) {
			 code = 0;
		}
		
		setContentView(R.layout.newaccount);
		
		menuManager = new MenuManager();
		
		titlebar = (TitleComponent)findViewById(R.id.title);
		titlebar.setNewTitle("Create Account",0);
		
		text = (TextView)findViewById(R.id.content);
		text.setLineSpacing(3.0f, 1.0f);
		text.setMovementMethod(LinkMovementMethod.getInstance());

		emailtxt = (EditText)findViewById(R.id.emailId);
		passTxt = (EditText)findViewById(R.id.pwdId); 
		mNewsletter = (CheckBox) findViewById(R.id.CheckBox01);
		mNewsletter.setChecked(true);

		createButton = (Button) findViewById(R.id.createAccount);
		createButton.setOnClickListener(this);
		
		Button cancel = (Button)findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener()
		{
        	/* (non-Javadoc)
        	 * @see android.view.View.OnClickListener#onClick(android.view.View)
        	 */
        	public void onClick(View v)
        	{
        		finish();
        		if(code == 100){
        			Intent intent = new Intent(AccountActivity.this,CreateNewAccountActivity.class);
            		startActivity(intent);	
        		}else{
        		Intent intent = new Intent(AccountActivity.this,ContentActivity.class);
        		startActivity(intent);
        		}
        		
        	}
		});
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	public void onClick(View v) 
	{
		// An existing stored account changes the flow: a new account will replace it and delete
		// local data, so that branch asks for confirmation first.
		AccountDAO accountDAO = new AccountDAO(this);
		ArrayList<Account> mAccountList =  accountDAO.fetchAll();
		accountDAO.close();
		if(mAccountList.size() == 0){
		if (isTextValid(emailtxt) == false) {
			emailtxt.setError("Email is empty or contains invalid characters");
		} 
		else if (isTextValid(passTxt) == false) {
			passTxt.setError("Password is empty or contains invalid characters");
		} 
		else 
		{
			// Inputs are copied into fields on the UI thread so that create() can read them from
			// the worker thread without touching views.
			Android_ID = Settings.Secure.getString(getContentResolver(),
					Settings.Secure.ANDROID_ID);

			username = emailtxt.getText().toString().trim();
			password = passTxt.getText().toString().trim();
			newsSts = mNewsletter.isChecked() ? 1 : 0;
			
			// Network I/O runs off the UI thread, and results come back through resultHandler.
			Thread thd = new Thread(new Runnable() {
				public void run() {
					create();
				}
			});
			thd.start();
			}
	}else{
		if (isTextValid(emailtxt) == false) {
			emailtxt.setError("Email is empty or contains invalid characters");
		} 
		else if (isTextValid(passTxt) == false) {
			passTxt.setError("Password is empty or contains invalid characters");
		} 
		else 
		{
			// The dialog's Yes button repeats the same validation and capture, then starts the
			// same background create().
			showDialog( DIALOG_YES_NO_MESSAGE);
		}
		
	}
	}

	/**
	 * Username and password are UTF-8 URL-encoded, while the Android ID is appended as is. For
	 * example, username "a b" with password "x&y" gives username=a+b&password=x%26y, followed by
	 * udid and the fixed device, app_version and newsletter fields.
	 */
	private String makeURL() throws UnsupportedEncodingException
	{
		StringBuilder urlString = new StringBuilder(accountUrl);
		urlString.append("username=" + URLEncoder.encode(username, "UTF-8"));
		urlString.append("&password=" + URLEncoder.encode(password, "UTF-8"));
		urlString.append("&udid=" + Android_ID);
		urlString.append("&device=Android");
		urlString.append("&app_version=1.0");
		urlString.append("&newsletter=" + newsSts);

		return urlString.toString();
	}

	/**
	 * Shows the server's error response, or confirms the created account and opens the main screen,
	 * or says that the request failed.
	 */
	private Handler resultHandler = new Handler() 
	{
		public void handleMessage(android.os.Message msg) 
		{
			switch (msg.what) 
			{
			// The server answered, but its type was not success; its title and message are shown,
			// or nothing at all if res is null.
			case 0:
				if (res != null) 
				{
					Dialog dialog = new AlertDialog.Builder(AccountActivity.this)
							.setTitle(res.title).setIcon(R.drawable.icon)
							.setPositiveButton("Ok",
									new DialogInterface.OnClickListener() 
									{
										public void onClick(
												DialogInterface dialog,
												int whichButton) 
									{}
							})
							.setMessage(res.message).create();
					dialog.show();
				}
				break;

			// create() has already stored the account and finishes this activity itself.
			case 1:

				Toast.makeText(AccountActivity.this,
						"Your account has been created successfully",
						Toast.LENGTH_LONG).show();
				Intent intent = new Intent(AccountActivity.this,Scriptures.class);
				startActivity(intent);
				break;

			// Covers a null or non-200 response and any exception thrown inside create().
			case 2:
				Toast.makeText(AccountActivity.this, R.string.network_error_message, Toast.LENGTH_LONG).show();
				break;

			default:
				break;
			}
		}
	};
	
	
	/**
	 * Runs on the background thread. It sends the request and parses the body with
	 * CreateAccountParser. On SUCCESS it resets the last sync date to the default, replaces any
	 * stored account after deleting the old user's data, posts 1, restarts ScripturesServices and
	 * finishes. Any other type posts 0. A missing or non-200 response, or any thrown exception,
	 * posts 2.
	 */
	public void create() 
	{
		try 
		{
			String myURL = makeURL();
			if (myURL != null)
			{
				HttpGet httpRequest = new HttpGet(myURL);
				HttpResponse httpResponse = HttpManager.execute(httpRequest); 
					
				if(httpResponse!=null && httpResponse.getStatusLine().getStatusCode()==200)
				{
						
						HttpEntity resEntity = httpResponse.getEntity();
						// The body is read fully into a string before consumeContent releases the
						// entity.
						String responseStr = EntityUtils.toString(resEntity);
						if (resEntity != null)
						{
							resEntity.consumeContent();
						}
						
						CreateAccountParser parser = new CreateAccountParser(responseStr);

						res = parser.getResponse();
						
						
						if (res.type.equals(CreateAccountParser.SUCCESS)) 
						{

							Account account = new Account();
							if(ScripturesConstants.sPersistence!=null){
								ScripturesConstants.sPersistence.setLastSyncDate(ScripturesPersistence.kDefaultSyncDate);
							}
							account.setUsername(username);
							account.setPassword(password);
							account.setAvatar(res.avatar);
							AccountDAO accountDAO = new AccountDAO(this);
							ArrayList<Account> mAccountList = accountDAO.fetchAll();
							// The old account's local records and account row are removed only
							// when an account already exists, so the previous user's data does not
							// carry over to the new one.
							if(mAccountList.size() > 0){
								deleteOldData();
								accountDAO.delete();
							}
							accountDAO.insert(account);
							accountDAO.close();
						
							resultHandler.sendMessage(Message.obtain(resultHandler, 1));

							Intent serv = new Intent(this,ScripturesServices.class);
							// Stopping and then starting the service makes it begin afresh after
							// the account change.
							stopService(serv);
							startService(serv);							
							finish();
							
						} 
						else 
						{
							resultHandler.sendMessage(Message.obtain(
									resultHandler, 0));
						}
					}
					else
					{
						resultHandler.sendMessage(Message.obtain(resultHandler, 2));
					}
				}
			} catch (IllegalArgumentException ex) {
				ex.printStackTrace();
				resultHandler.sendMessage(Message.obtain(resultHandler, 2));
			} catch (IOException e) {
				e.printStackTrace();
				resultHandler.sendMessage(Message.obtain(resultHandler, 2));
			} catch (Exception e) {
				e.printStackTrace();
				resultHandler.sendMessage(Message.obtain(resultHandler, 2));
			}
		}
	
	/**
	 * Returns false for null text, for text that is empty after trimming, or for trimmed text that
	 * contains ^, carriage return, tab, newline or form feed. Because trim removes edge
	 * whitespace, " a b " passes while "a^b", "a\tb" and "   " fail.
	 */
	private boolean isTextValid(EditText text) 
	{
		Boolean ret = true;
		if (text.getText() == null) {
			ret = false;
		} else if (!(text.getText().toString().trim().equals(""))) {
			String[] invalidChars = { "^", "\r", "\t", "\n", "\f" };
			for (int i = 0; i < invalidChars.length; i++) {
				if (text.getText().toString().trim().contains(
						invalidChars[i])) {
					ret = false;
					break;
				}
			}
		} else {
			ret = false;
		}
		return ret;
	}
	
	
	/**
	 * Wipes the previous user's tags, highlights, journal, notes, bookmarks, tag references and
	 * history, then their custom content. The two groups sit in separate try blocks, so a failure
	 * in the first still lets custom content be cleared. Within a group, an exception skips the
	 * deletes that follow it.
	 */
	private void deleteOldData()
	{
		try 
		{
            
            TagDAO dao = new TagDAO(this);
			dao.delete();
			dao.close();
			
			HighLightDAO highdao = new HighLightDAO(this);
			highdao.delete();
			highdao.close();
			
			JournalDAO journalDAO = new JournalDAO(this);
			journalDAO.delete();
			journalDAO.close();
			
			NotesDAO notesDAO = new NotesDAO(this);
			notesDAO.delete();
			notesDAO.close();
			
			BookMarkDAO bdao = new BookMarkDAO(this,"bookmark");
			bdao.delete();
			bdao.close();
			
			TagReferenceDAO rdao = new TagReferenceDAO(this);
			rdao.delete();
			rdao.close();
			
			BookMarkDAO hdao = new BookMarkDAO(this,"history");
			hdao.delete();
			hdao.close();
			
	} catch (Exception e) {
		Log.e("AccountActivity - deleteOldData", "threw an exception trying to delete old data");
		e.printStackTrace();
	}
	
	try 
	{
		MyContentDAO mcDao = new MyContentDAO(this);
		mcDao.delete();
		mcDao.close();
		
		MyContentVolumeDAO mvDao = new MyContentVolumeDAO(this);
		mvDao.delete();
		mvDao.close();
	} catch (Exception e) {
		Log.e("AccountActivity - deleteOldData", "threw an exception trying to delete old custom content");
		e.printStackTrace();
	}
		
	}
	
	/**
	 * Only DIALOG_YES_NO_MESSAGE is handled; any other id yields null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
        case DIALOG_YES_NO_MESSAGE:
            dialog = new AlertDialog.Builder(AccountActivity.this)
            .setIcon(R.drawable.alert_dialog_icon)
            .setTitle("Alert!!")
            .setMessage(R.string.alert_dialog_two_buttons_title)
            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {
                	if (isTextValid(emailtxt) == false) {
                		emailtxt.setError("Email is empty or contains invalid characters");
            		} 
            		else if (isTextValid(passTxt) == false) {
            			passTxt.setError("Password is empty or contains invalid characters");
            		} 
            		else
            		{
                		Android_ID = Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID);
            			username = emailtxt.getText().toString().trim();
            			password = passTxt.getText().toString().trim();
            			newsSts = mNewsletter.isChecked() ? 1 : 0;
            			
            			Thread thd = new Thread(new Runnable() {
            				public void run() {
            					create();
            				}
            			});
            			thd.start();
            			
            		}
                }

               
            })
            .setNegativeButton("No", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {

                    /* User clicked Cancel */

                }
            })
            .create();
            break;
        default:
            dialog = null;
        }
        return dialog;
    }

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menuManager.setMenu(this, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		menuManager.onMenuClick(this, item,false);
		return false;
	}
	
	@Override
	public boolean 	onKeyDown(int keyCode, KeyEvent event)
	{
		// Back behaves like the cancel button: it finishes and opens the screen chosen by code,
		// and the event still goes on to the superclass.
		if(keyCode==KeyEvent.KEYCODE_BACK)
		{
			finish();
			if(code == 100){
    			Intent intent = new Intent(this,CreateNewAccountActivity.class);
        		startActivity(intent);	
    		}else{
    		Intent intent = new Intent(this,ContentActivity.class);
    		startActivity(intent);
    		}
		}
		return super.onKeyDown(keyCode, event);
	}
}
