/*
 * Shows a form for writing or editing the note attached to one verse, which is identified by the
 * chapter id and verse number in the launching intent's extras. onCreate looks up any stored note
 * for that verse through NotesDAO. If one exists, its title and text fill the fields; otherwise
 * the title field gets the chapter title plus the verse number. Save checks the fields, then
 * inserts a new note or updates the loaded one, sets shared ScripturesConstants values and
 * finishes. Cancel and Back just finish. mNote holds the loaded note between onCreate and Save,
 * and Save uses it to pick insert or update.
 */
package com.solletor.scriptures;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.solletor.scriptures.dao.NotesDAO;
import com.solletor.scriptures.dto.Note;
import com.solletor.scriptures.util.TitleComponent;
import com.solletor.scriptures.util.Util;

public class AddNotes extends BaseActivity {
	private int mVerseNumber, mVerseChapterId;
	private String mVerseTitle = null;
	private EditText mEditTitle, mEditNote;
	private Bundle bundle;
	private Button mSaveButton, mCancelButton;
	private LinearLayout mNotesLinearLayout,mSaveCancelLinearLayout,mNotesVerseLayout;
	private TitleComponent mTitlebar;
	private ScrollView mScrollLayout;
	private String mCurrentDate;
	private Note mNote;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Util.setupWindowProperties(this);
		setContentView(R.layout.addnotes);
		
		bundle = new Bundle();
		if (bundle != null) {
			bundle = this.getIntent().getExtras();
		}

		// Extras keys are "title", "verse_no" and "chapter_id"; a missing int key reads as 0.
		mVerseTitle = bundle.getString("title");
		mVerseNumber = bundle.getInt("verse_no");
		mVerseChapterId = bundle.getInt("chapter_id");

		mEditTitle = (EditText) findViewById(R.id.newNoteTitle);
		mEditNote = (EditText) findViewById(R.id.newNote);
		NotesDAO dao = null;
		try {
			dao = new NotesDAO(this);
			// The criteria string is a where clause built from the two ints. A null result means
			// this verse has no note yet, and Save will then insert one.
			mNote = dao.fetchOneWithCriteria(
					"chapterId = " + mVerseChapterId + " and verseNumber = "
							+ mVerseNumber, null, null, null);
		} catch (Exception e) {

		} finally {
			// The DAO is closed before the fields are filled, so it is released whether or not the
			// fetch threw.
			if (dao != null) {
				dao.close();
			}
			
			// Runs in finally so the fields are filled even when the lookup threw; mNote then
			// stays null and the screen acts as a new note.
			if (mNote == null) {
				// creates a new note, so we set the title to <chapter title>:<verse number>
				mEditTitle.setText(mVerseTitle + ":" + mVerseNumber);
			} else {
				// modifying an existing note, just show title and note
				mEditTitle.setText(mNote.getTitle());
				mEditNote.setText(mNote.getNoteText());
			}
		}

		mTitlebar = (TitleComponent) findViewById(R.id.title);
		mSaveButton = (Button) findViewById(R.id.addNewNoteSave);
		mCancelButton = (Button) findViewById(R.id.addNewNoteCancel);
		mNotesLinearLayout = (LinearLayout)findViewById(R.id.addNotesLayout);
		mSaveCancelLinearLayout = (LinearLayout)findViewById(R.id.notesSaveCancelLayout);
		mNotesVerseLayout = (LinearLayout)findViewById(R.id.note_Verse_Content);
		
		mScrollLayout = (ScrollView)findViewById(R.id.Scroll);
		mScrollLayout.setVisibility(View.VISIBLE);
		mNotesLinearLayout.setVisibility(View.VISIBLE);
		mSaveCancelLinearLayout.setVisibility(View.VISIBLE);
		mNotesVerseLayout.setVisibility(View.GONE);
		mTitlebar.setNewTitle("New Note", 0);

		mSaveButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				String noteTitle = mEditTitle.getText().toString().trim();
				String noteText = mEditNote.getText().toString().trim();

				// Both fields must be non-empty after trimming. Otherwise a toast is shown, and
				// nothing is saved or closed.
				if (noteTitle.equals("") || noteText.equals("")) {
					Toast.makeText(AddNotes.this,
							"You Can't Enter Empty Text", Toast.LENGTH_SHORT)
							.show();
					return;
				}
				
				NotesDAO dao = new NotesDAO(AddNotes.this);

				// One timestamp serves as both the creation and the modification date of a new
				// note.
				mCurrentDate = Util.getCurrentDate();
				
				if (mNote == null) {
					// we aren't using an existing note, add a new one
					mNote = new Note();

					mNote.setCreationDate(mCurrentDate);
					mNote.setModificationDate(mCurrentDate);
					mNote.setTitle(noteTitle);
					mNote.setNoteText(noteText);
					// A new note gets a temp id and kActionNew. The edit branch below keys its
					// update on the temp id when one is present.
					mNote.setTempId(Util.getTempId());
					mNote.setChapterId(mVerseChapterId);
					mNote.setAction(ScripturesConstants.kActionNew);
					mNote.setVerseNumber(mVerseNumber);
					
					dao.insert(mNote);
				} else {
					// we are using an existing note, just set title if not
					//  empty and text and update
					mNote.setModificationDate(mCurrentDate);

					if (noteTitle == null || noteTitle.equals("")) {
						noteTitle = Util.getDateFormat();
						mNote.setTitle(noteTitle);
					} else {
						mNote.setTitle(noteTitle);
					}

					mNote.setNoteText(noteText);
					mNote.setAction(ScripturesConstants.kActionModified);

					// A note that carries a temp id is updated by that id, otherwise by getId().
					// Every note inserted by the branch above carries one.
					if (mNote.getTempId() == null) {
						dao.update(mNote, mNote.getId());
					} else {
						dao.update(mNote, mNote.getTempId());
					}
				}
				// One DAO serves both branches and is closed only after the write.
				dao.close();
				
				// These are set only after a successful write: sSaveNoteId gets 100 and
				// sResumeToVerse gets this verse number, both static fields shared through
				// ScripturesConstants.
				ScripturesConstants.sSaveNoteId = 100;
				ScripturesConstants.sResumeToVerse = mVerseNumber;
				
				finish();
			}
		});

		mCancelButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				  finish();
			}
		});
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back finishes the activity and still hands the key to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// A FlurryAgent session is opened here and ended in onStop, so each visible period of the
		// screen is one session.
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
}
