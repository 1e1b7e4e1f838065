/*
 * Lets the user choose which tags apply to one verse, given by the chapter id and verse number in
 * the intent extras, and create new tags along the way. onCreate loads the tags whose action is
 * not 3 and this verse's tag references. It sorts the tags by name and shows them as a
 * multiple-choice list with the referenced ones checked. The new-tag form's Done puts the name at
 * the top of the list without storing it. The title bar's save then runs AddTag, which makes the
 * stored tags and references match the checks. sBackId records which view is showing.
 */
package com.solletor.scriptures;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.solletor.scriptures.dao.TagDAO;
import com.solletor.scriptures.dao.TagReferenceDAO;
import com.solletor.scriptures.dto.Tag;
import com.solletor.scriptures.dto.TagReference;
import com.solletor.scriptures.util.MenuManager;
import com.solletor.scriptures.util.ScripturesInterfaceListener;
import com.solletor.scriptures.util.TitleComponent;
import com.solletor.scriptures.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AddTagActivity extends BaseActivity {
	private EditText mNewTagEditText;
	private Button mDoneButton, mCancelButton;
	private LinearLayout mTagLayout, mTagVerseLayout, mNewTagLayout,
			mCancelSaveLayout;
	private ListView mTagListview;
	private ArrayList<Tag> mTags;
	private TitleComponent mTitlebar;
	private String mTagTitle,  mDate;
	private int mChapterId, mVerseNumber;
	private String mNewTagName;
	private boolean[] mSelectedTags;
	private MenuManager mMenuManager;
	private String[] mTagNames, tempArray;
	int nameIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Util.setupWindowProperties(this);

		// Marks the shared persistence object as being in tags mode; onDestroy commits it.
		if (ScripturesConstants.sPersistence != null) {
			ScripturesConstants.sPersistence
					.setActivity(ScripturesConstants.kTagsMode);
		}

		setContentView(R.layout.tag);
		mMenuManager = new MenuManager();

		Bundle bundle = null;
		if (this.getIntent() != null) {
			bundle = this.getIntent().getExtras();
		}

		// Extras keys here are "title", "verseno" and "chapter_id"; missing ints read as 0.
		mTagTitle = bundle.getString("title");
		mVerseNumber = bundle.getInt("verseno");
		mChapterId = bundle.getInt("chapter_id");

		ArrayList<TagReference> tagRefs;
		TagReferenceDAO tagRefDao = new TagReferenceDAO(this);
		// These references decide which rows start checked and, in AddTag, which checks are new.
		tagRefs = tagRefDao.fetchAllWithCriteria("chapterId = " + mChapterId
				+ " and verseNumber = " + mVerseNumber, null, null, null);
		tagRefDao.close();

		mTitlebar = (TitleComponent) findViewById(R.id.title);

		mTagLayout = (LinearLayout) findViewById(R.id.TagContent);
		mTagVerseLayout = (LinearLayout) findViewById(R.id.Tag_Verse_Content);
		mNewTagLayout = (LinearLayout) findViewById(R.id.newTagLayout);
		mCancelSaveLayout = (LinearLayout) findViewById(R.id.tagSaveCancelLayout);

		mDoneButton = (Button) findViewById(R.id.saveID1);
		mCancelButton = (Button) findViewById(R.id.cancelID1);

		// setTagList must run before the sort and the arrays below, because it creates
		// mTagListview and fills mTags. It relies on mTitlebar and the layouts found above.
		setTagList();

		// Sorted case-insensitively by name after the lid-ordered fetch. mTagNames, mSelectedTags and
		// list rows all follow this sorted order.
		Collections.sort(mTags, new TagNameComparator());

		mTitlebar.setListener(new ScripturesInterfaceListener() {

			// Saving runs AddTag against the current checks, clears the new-tag field and closes
			// the screen.
			public void onSave(int currentviewID) {
				AddTag();
				mNewTagEditText.setText("");
				finish();
			}

			public void onAdd(int currentviewID) {
				switch (currentviewID) {
				// Case 2 opens the new-tag form; sBackId 35 makes Back return to the list instead of
				// leaving.
				case 2:

					ScripturesConstants.sBackId = ScripturesConstants.kBackIdAddTagUpdate;
					mTitlebar.setNewTitle("Add Tags", 0);
					mTagLayout.setVisibility(View.GONE);
					mTagVerseLayout.setVisibility(View.GONE);
					mNewTagLayout.setVisibility(View.VISIBLE);
					mCancelSaveLayout.setVisibility(View.VISIBLE);

					break;
				}
			}

			public void ChangeLayout(int currentviewID) {
			}

		});

		mTagListview.setItemsCanFocus(false);
		mTagListview.setCacheColorHint(Color.WHITE);

		// mTagNames and mSelectedTags match mTags index for index; nameIndex starts at 0 and only
		// advances in this loop.
		mTagNames = new String[mTags.size()];
		mSelectedTags = new boolean[mTags.size()];

		for (Tag tag : mTags) {
			for (TagReference tagRef : tagRefs) {
				// A tag starts checked when any reference names its lid as tagNumber; the break
				// stops at the first match.
				if (tag.getLid() == tagRef.getTagNumber()) {
					mSelectedTags[nameIndex] = true;
					break;
				}
			}

			mTagNames[nameIndex++] = tag.getTagName();
		}

		// Rows show mTagNames in sorted order, so list position i is mTags index i until tags are
		// added.
		mTagListview.setAdapter(new ArrayAdapter(this, R.layout.checkbox, mTagNames));

		// show checked items
		for (int i = 0; i < mSelectedTags.length; i++) {
			mTagListview.setItemChecked(i, mSelectedTags[i]);
		}
		// The list view is built in code, so it is added to its container only now, after its
		// adapter and checks are set.
		mTagLayout.addView(mTagListview);

		mDoneButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Done acts only on a non-blank name, and the tag is not stored until AddTag runs
				// on save.
				mNewTagName = mNewTagEditText.getText().toString().trim();
				if (!mNewTagName.equals("")) {
					mTitlebar.setNewTitle(mTagTitle, 22);
					mTagLayout.setVisibility(View.VISIBLE);
					mTagVerseLayout.setVisibility(View.GONE);
					mNewTagLayout.setVisibility(View.GONE);
					mCancelSaveLayout.setVisibility(View.GONE);

					// The new tag takes row 0 and every existing row shifts down by one. For
					// example, 3 tags become 4 rows, with old row 0 now at row 1. mTags is not
					// shifted here: AddTag takes the rows above it as the tags added.
					tempArray = new String[mTagNames.length + 1];
					tempArray[0] = mNewTagName;

					boolean[] tempSelectedTag = new boolean[mTagNames.length + 1];
					tempSelectedTag[0] = false;

					for (int k = 1; k < tempArray.length; k++) {
						tempArray[k] = mTagNames[k - 1];
						tempSelectedTag[k] = mSelectedTags[k - 1];
					}

					// mSelectedTags keeps which tags were referenced when the screen opened, now
					// shifted to match the rows. AddTag compares it with the live checks to find
					// what changed.
					mSelectedTags = tempSelectedTag;
					mTagNames = tempArray;

					// setAdapter clears the checks, so the rows checked so far are kept to show again
					// one row down.
					SparseBooleanArray shown = mTagListview.getCheckedItemPositions().clone();
					mTagListview.setFastScrollEnabled(true);
					mTagListview.setAdapter(new ArrayAdapter(AddTagActivity.this, R.layout.checkbox, tempArray));

					// show checked items
					for (int i = 0; i < mSelectedTags.length; i++) {
						// For i = 0 the key is -1, which is never a checked position, so it reads
						// false. Each other row i takes the check that row i - 1 had. For example,
						// if old row 2 was checked, row 3 is checked now. Row 0, the new tag, is
						// then checked explicitly.
						mTagListview.setItemChecked(i, shown.get(i - 1));
					}

					mTagListview.setItemChecked(0, true);
				} else {
					mNewTagEditText.setError("You Can't Enter Empty Text");
				}
			}
		});

		mCancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Cancel leaves the new-tag form without adding anything. It resets sBackId so the
				// next Back finishes the screen.
				ScripturesConstants.sBackId = ScripturesConstants.kBackIdTagUpdate;
				mTitlebar.setNewTitle(mTagTitle, 22);

				mTagLayout.setVisibility(View.VISIBLE);
				mTagVerseLayout.setVisibility(View.GONE);
				mNewTagLayout.setVisibility(View.GONE);
				mCancelSaveLayout.setVisibility(View.GONE);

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
		// Commits the shared persistence object set to tags mode in onCreate.
		if (ScripturesConstants.sPersistence != null) {
			ScripturesConstants.sPersistence.commit();
		}
	}

	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Builds the list view in code in multiple-choice mode and fills mTags with the tags whose
	 * action is not 3, ordered by lid. onCreate re-sorts them by name afterwards. It also shows
	 * the list view and sets sBackId so Back finishes.
	 */
	private void setTagList() {
		mCancelSaveLayout.setVisibility(View.VISIBLE);
		mDoneButton.setVisibility(View.VISIBLE);
		mCancelButton.setVisibility(View.VISIBLE);

		LinearLayout.LayoutParams listlayoutParams;
		mNewTagEditText = (EditText) findViewById(R.id.addNewTagText);

		ScripturesConstants.sBackId = ScripturesConstants.kBackIdTagUpdate;
		mTitlebar.setNewTitle(mTagTitle, 22);
		mTagLayout.setVisibility(View.VISIBLE);
		mTagVerseLayout.setVisibility(View.GONE);
		mNewTagLayout.setVisibility(View.GONE);
		mCancelSaveLayout.setVisibility(View.GONE);
		mTagListview = new ListView(this);
		listlayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		mTagListview.setLayoutParams(listlayoutParams);
		mTagListview.setCacheColorHint(Color.TRANSPARENT);
		mTagListview.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mTagListview.setFastScrollEnabled(true);

		TagDAO dao = new TagDAO(this);
		mTags = dao.fetchAllWithCriteria("action <>3", null, null, "lid ASC");
		dao.close();
	}

	/**
	 * Works in two passes. First, the rows added at the top become Tag objects prepended to mTags,
	 * so mTags lines up with the rows again. Then each row is compared with mSelectedTags to add
	 * or remove this verse's references.
	 */
	protected void AddTag() {
		// Checked positions are read as the rows are shown, including the new rows at the top when
		// tags were added.
		SparseBooleanArray checked = mTagListview.getCheckedItemPositions();
		mTagListview.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		// sSaveTagId 200 and the verse number are stored in static ScripturesConstants fields on
		// every save, whatever changed.
		ScripturesConstants.sSaveTagId = 200;
		ScripturesConstants.sResumeToVerse = mVerseNumber;

		// The rows above the stored tags are the tags added here, newest first. A checked one is
		// created; an unchecked one stays an unsaved Tag (lid 0) that has no reference to delete.
		for (int i = mTagNames.length - mTags.size() - 1; i >= 0; i--) {
			// Example: with 3 stored tags and names A then B added, the rows are B, A, t0, t1, t2.
			// The loop runs i = 1 (A), then i = 0 (B), inserting each at index 0, which gives
			// mTags B, A, t0, t1, t2.
			Tag newTag = new Tag();
			if (checked.get(i)) {
				mDate = Util.getCurrentDate();

				newTag.setAction(ScripturesConstants.kActionNew);
				newTag.setCreationDate(mDate);
				newTag.setModificationDate(mDate);
				newTag.setTagName(mTagNames[i]);
				newTag.setTempId(Util.getTempId());

				TagDAO dao = new TagDAO(this);
				// insert returns the row id, which is the stored lid.
				newTag.setLid((int) dao.insert(newTag));
				dao.close();
			}
			mTags.add(0, newTag);
		}

		// The adapter count equals mTagNames.length, and after the first pass mTags.size() equals
		// it too, so get(i) stays in range.
		int oldsize = mTagListview.getAdapter().getCount();
		for (int i = 0; i < oldsize; i++) {
			Tag t = mTags.get(i);
			if (checked.get(i)) {
				// A reference is inserted only for a row that is checked now but was not
				// referenced at load; rows already referenced are left alone. A new tag's entry is
				// false, so a checked new tag gets a reference.
				if (!mSelectedTags[i]) {
					TagReference tag_ref = new TagReference();
 
					String creationDate = Util.getCurrentDate();
					tag_ref.setCreationDate(creationDate);
					tag_ref.setModificationDate(creationDate);
					tag_ref.setTagNumber(t.getLid());
					tag_ref.setChapterId(mChapterId);
					tag_ref.setVerseNumber(mVerseNumber);

					TagReferenceDAO refDao = new TagReferenceDAO(this);
					refDao.insert(tag_ref);
					refDao.close();

					TagDAO dao = new TagDAO(this);
					t.setAction(ScripturesConstants.kActionModified);
					dao.updateWithLocalId(t, t.getLid());
					dao.close();
				}
			} else {
				// An unchecked row is looked up first, so the delete and the tag's modified mark
				// happen only when a reference exists.
				TagReferenceDAO refDao = new TagReferenceDAO(this);
				TagReference ref = refDao.fetchOneWithCriteria("chapterId = "
						+ mChapterId + " and verseNumber = " + mVerseNumber
						+ " and tagNumber = " + t.getLid(), null, null, null);

				if (ref != null) {
					refDao.deleteTagRef(mChapterId, mVerseNumber, t.getLid());
					refDao.close();

					TagDAO dao = new TagDAO(this);
					t.setAction(ScripturesConstants.kActionModified);
					dao.updateWithLocalId(t, t.getLid());
					dao.close();
				} else {
					refDao.close();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The options menu is built entirely by MenuManager.
		mMenuManager.setMenu(this, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// Clicks go to MenuManager, and false is returned whatever it did.
		mMenuManager.onMenuClick(this, item, false);

		return false;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// On the list, Back finishes. On the add form, Back returns to the list as Cancel does
			// and the key is consumed.
			if (ScripturesConstants.sBackId == ScripturesConstants.kBackIdTagUpdate) {
				finish();
			}
			if (ScripturesConstants.sBackId == ScripturesConstants.kBackIdAddTagUpdate) {
				mCancelButton.performClick();
				return false;
			}

		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Orders tags by name, ignoring case. A pair with a null tag, or a comparison that throws (for
	 * example on a null name), counts as equal (0) after logging.
	 */
	class TagNameComparator implements Comparator<Tag> {
		public int compare(Tag tag1, Tag tag2) {
			int result = 0;
			
			if (tag1 != null && tag2 != null) {
				try {
					result = tag1.getTagName().compareToIgnoreCase(tag2.getTagName());
				} catch (Exception e) {
					Log.e("TagActivity comparator", "threw an exception trying to compare highlights");
					if (tag1 != null) {
						Log.e("TagActivity comparator", "firstTag title: " + tag1.getTagName());
					}
					if (tag2 != null) {
						Log.e("TagActivity comparator", "secondTag title: " + tag2.getTagName());
					}
					e.printStackTrace();
				}
			}
			return result;
		}
	}
}
