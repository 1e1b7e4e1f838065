/*
 * Edits the title of the bookmark passed in the launching intent's "bookmark" extra and writes it
 * back through BookMarkDAO. onCreate records bookmark mode and the back id in the shared
 * ScripturesConstants state, prefills the edit text and switches to the edit layout. Save with
 * non-empty trimmed text marks the bookmark as modified with the current date and updates its row.
 * In every case Save then reopens BookmarkActivity. onDestroy commits the shared persistence.
 */
package com.solletor.scriptures;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.flurry.android.FlurryAgent;
import com.solletor.scriptures.dao.BookMarkDAO;
import com.solletor.scriptures.dto.BookMark;
import com.solletor.scriptures.util.MenuManager;
import com.solletor.scriptures.util.TitleComponent;
import com.solletor.scriptures.util.Util;

public class EditBookmarkActivity extends BaseActivity {
	LinearLayout	mBookmarkLayout;
	private LinearLayout	mNewLayout;
	private LinearLayout	mCancelSaveLayout;
	private Button			mSaveButton;
	private Button			mCancelButton;
	private EditText		mNewBookmarkEditText;
	private MenuManager		mMenuManager;
	private TitleComponent	mTitlebar;
	BookMark				mBookmark;
	private String			mNewBookmarkText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.setupWindowProperties(this);

		if (ScripturesConstants.sPersistence != null) {
			ScripturesConstants.sPersistence.setActivity(ScripturesConstants.kBookmarkMode);
		}

		this.setContentView(R.layout.addbookmark);
		mMenuManager = new MenuManager();
		// Requires intent extras carrying a serializable "bookmark"; if the extras are missing,
		// this line throws.
		mBookmark = (BookMark) this.getIntent().getExtras().getSerializable("bookmark");

		ScripturesConstants.sBackId = ScripturesConstants.kBackIdBookmarkActivity;

		mBookmarkLayout = (LinearLayout) findViewById(R.id.bookmarkContent);

		mNewLayout = (LinearLayout) findViewById(R.id.newBookmarkLayout);
		mCancelSaveLayout = (LinearLayout) findViewById(R.id.bookmarkSaveCancelLayout);
		mSaveButton = (Button) findViewById(R.id.saveID1);
		mCancelButton = (Button) findViewById(R.id.cancelID1);
		mTitlebar = (TitleComponent) findViewById(R.id.title);
		mTitlebar.setNewTitle("Edit Bookmark", 0);

		mNewBookmarkEditText = (EditText) findViewById(R.id.addNewBookmarkText);
		mNewBookmarkEditText.setText(mBookmark.getTitle());

		// Hides the bookmark list and shows the edit field with the save and cancel row.
		mBookmarkLayout.setVisibility(View.GONE);
		mNewLayout.setVisibility(View.VISIBLE);
		mCancelSaveLayout.setVisibility(View.VISIBLE);

		mSaveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mNewBookmarkText = mNewBookmarkEditText.getText().toString().trim();
				// Blank text skips the update, but the code below still returns to
				// BookmarkActivity.
				if (!mNewBookmarkText.equals("")) {

					String date = Util.getCurrentDate();
					mBookmark.setAction(ScripturesConstants.kActionModified);
					mBookmark.setTitle(mNewBookmarkText);
					mBookmark.setModificationDate(date);

					BookMarkDAO dao = new BookMarkDAO(EditBookmarkActivity.this, "bookmark");

					// The row is keyed by the temp id when one is set, otherwise by the regular
					// id.
					if (mBookmark.getTempId() == null)
						dao.update(mBookmark, mBookmark.getId());
					else
						dao.update(mBookmark, mBookmark.getTempId());
					dao.close();
				}

				Intent intent = new Intent(EditBookmarkActivity.this, BookmarkActivity.class);
				startActivity(intent);
				finish();
			}
		});

		mCancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancel restores the original visibilities and finishes without saving and
				// without starting BookmarkActivity.
				mBookmarkLayout.setVisibility(View.VISIBLE);
				mNewLayout.setVisibility(View.GONE);
				mCancelSaveLayout.setVisibility(View.GONE);
				finish();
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
	protected void onDestroy() {
		super.onDestroy();
		// Commits the shared persistence, including the mode set in onCreate, when the activity is
		// destroyed.
		if (ScripturesConstants.sPersistence != null) {
			ScripturesConstants.sPersistence.commit();
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mMenuManager.setMenu(this, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		mMenuManager.onMenuClick(this, item, false);
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	public interface OnBookmarklayoutListener {
		public void onBack(int position);
	}
}
