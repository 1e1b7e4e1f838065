/*
 * Lets the user name and save a bookmark for the chapter and verse passed in the launching
 * intent's extras. The screen opens showing the name field, prefilled from the title, with Save
 * and Cancel below it. Save inserts a BookMark marked as new into the bookmark table and closes
 * the screen; Cancel only closes it. A list of existing bookmarks, leaving out rows whose action
 * is 3, is built into a layout that starts hidden, and the title bar's add callback with number 3
 * brings the input rows back into view. Shared persistence is switched to bookmark mode on create
 * and committed on destroy.
 */
package com.solletor.scriptures;

import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.solletor.scriptures.adapter.BookmarkAdapter;
import com.solletor.scriptures.dao.BookMarkDAO;
import com.solletor.scriptures.dto.BookMark;
import com.solletor.scriptures.util.MenuManager;
import com.solletor.scriptures.util.ScripturesInterfaceListener;
import com.solletor.scriptures.util.TitleComponent;
import com.solletor.scriptures.util.Util;
import com.solletor.scriptures.views.VerseAdapterView;

import java.util.ArrayList;

/**
 * User will add a new bookmark.
 *
 */

public class AddBookMarkActivity extends BaseActivity
{
	private TitleComponent mTitlebar;
	private LinearLayout mBookmarkLayout;
	private LinearLayout mNewBookmarkLayout;
	private LinearLayout mBookmarkSaveCancelLayout;
	private EditText mNewBookmarkEditText;
	private MenuManager mMenuManager;
	private Button mSaveButton;
	private Button mCancelButton;
	private String mTitle;
	private int mVerse;
	private ArrayList<BookMark> mBookMarks;
	/**
	 * 1 when the bookmark targets a single verse; it decides whether ":verse" is appended to the
	 * prefilled name.
	 */
	private int mVerseContent;
	private VerseAdapterView mVerseView;
	private int mChapterNumber;
	
	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Util.setupWindowProperties(this);
		if(ScripturesConstants.sPersistence != null)
		{
			ScripturesConstants.sPersistence.setActivity(ScripturesConstants.kBookmarkMode);
		}
		
		setContentView(R.layout.addbookmark);
		mMenuManager=new MenuManager();
		
		// The launching intent must supply extras, or the next line throws; title, verse_no,
		// chapter_no and verseContent are read from them, and any missing int reads as 0.
		Bundle bundle=this.getIntent().getExtras();
		mTitle = bundle.getString("title");
		mVerse = bundle.getInt("verse_no");
		mChapterNumber = bundle.getInt("chapter_no");
		mVerseContent = bundle.getInt("verseContent");
		ScripturesConstants.sBackId = ScripturesConstants.kBackIdBookmarkActivity;
		mBookmarkLayout = (LinearLayout) findViewById(R.id.bookmarkContent);
		mNewBookmarkLayout = (LinearLayout) findViewById(R.id.newBookmarkLayout);
		mBookmarkSaveCancelLayout = (LinearLayout) findViewById(R.id.bookmarkSaveCancelLayout);
		mSaveButton = (Button) findViewById(R.id.saveID1);
		mCancelButton = (Button) findViewById(R.id.cancelID1);
		mBookmarkLayout.setVisibility(View.GONE);
		mNewBookmarkLayout.setVisibility(View.VISIBLE);
		mBookmarkSaveCancelLayout.setVisibility(View.VISIBLE);
		
		mTitlebar=(TitleComponent)findViewById(R.id.title);
		mNewBookmarkEditText = (EditText) findViewById(R.id.addNewBookmarkText);
		// Example: title "John 3" with verse 16 and verseContent 1 prefills "John 3:16", while any
		// other verseContent prefills just "John 3".
		if(mVerseContent == 1)
		{
			mTitlebar.setNewTitle(mTitle, 0);
			mNewBookmarkEditText.setText(mTitle + ":" + mVerse);
		}else if(mVerseContent != 1)
		{
			mTitlebar.setNewTitle(mTitle, 0);
			mNewBookmarkEditText.setText(mTitle);
		}
		
		mTitlebar.setListener(new ScripturesInterfaceListener()
		{
			public void onSave(int num) 
			{
				
			}
			
			public void onAdd(int num) 
			{
				// Only number 3 is handled; it hides the list and shows the input and Save/Cancel
				// rows.
				switch (num) 
				{
				case 3:
					mBookmarkLayout.setVisibility(View.GONE);
					mNewBookmarkLayout.setVisibility(View.VISIBLE);
					mBookmarkSaveCancelLayout.setVisibility(View.VISIBLE);
							
					break;
				}
			}

			public void ChangeLayout(int direction) 
			{
				if(mVerseView != null)
				{
					mVerseView.changeChapter(direction, mTitlebar);
				}
			}
		});
		
		mSaveButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// Text that is empty or whitespace only after trimming is rejected with a toast,
				// and nothing is saved.
				String newBookmarkString = mNewBookmarkEditText.getText()
				.toString().trim();
				if (!newBookmarkString.equals("")) 
				{
					String date = Util.getCurrentDate();
					BookMark bookmark = new BookMark();
					// The new action and a temporary id mark the record as new; creation and
					// modification dates share one timestamp.
					bookmark.setAction(ScripturesConstants.kActionNew);
					bookmark.setChapterId(mChapterNumber);
					bookmark.setVerseNumber(mVerse);
					bookmark.setTitle(newBookmarkString);
					bookmark.setCreationDate(date);
					bookmark.setTempId(Util.getTempId());
					bookmark.setModificationDate(date);
					
					BookMarkDAO bdao = new BookMarkDAO(AddBookMarkActivity.this,"bookmark");
					bdao.insert(bookmark);
					bdao.close();
					
					finish();
				} else {
					Toast.makeText(AddBookMarkActivity.this, "You Can't Enter Empty Text",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		mCancelButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				finish();
			}
		});
		
		ListView bookmarklistView = new ListView(this);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		bookmarklistView.setLayoutParams(layoutParams);
		bookmarklistView.setCacheColorHint(Color.WHITE);
		BookMarkDAO bdao = new BookMarkDAO(this,"bookmark");
		// Rows whose action is 3 are left out of the list.
		mBookMarks = bdao.fetchAllWithCriteria("action <> 3", null, null, null, null);
		bdao.close();
	
		ScripturesConstants.sBackId = ScripturesConstants.kBackIdBookmarkActivity;
		BookmarkAdapter adapter = new BookmarkAdapter(this,mBookMarks);
		bookmarklistView.setAdapter(adapter);
		mBookmarkLayout.addView(bookmarklistView);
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
	
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		mMenuManager.setMenu(this, menu);
		return true;
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		mMenuManager.onMenuClick(this, item,false);
		return false;
	}
	
	@Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	if(ScripturesConstants.sPersistence != null)
    	{
    		// Commits shared persistence state, including the mode set in onCreate, when the
    		// screen is destroyed.
    		ScripturesConstants.sPersistence.commit();
    	}
    }
	
	@Override
	public boolean 	onKeyDown(int keyCode, KeyEvent event)
	{
		return super.onKeyDown(keyCode, event);
	}
	
	public interface OnBookmarklayoutListener 
	{
	    void onBack(int num);
	}
}
