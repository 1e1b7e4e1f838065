/*
 * Builds a vertical column of five buttons in code and shows it at once in a focusable PopupWindow
 * anchored to the given view. One listener handles all the buttons by switching on view ids, which
 * createLayouts sets to the constants below. Add Bookmark builds a BookMark from the verse, using
 * the current date as both creation and modification date. It inserts it through a BookMarkDAO and
 * closes the popup; every other button only dismisses it.
 */
package com.solletor.scriptures.views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.solletor.scriptures.ScripturesApplication;
import com.solletor.scriptures.dao.BookMarkDAO;
import com.solletor.scriptures.dto.BookMark;
import com.solletor.scriptures.dto.Verses;
import com.solletor.scriptures.util.Util;

public class PopUpContent  {

	/**
	 * These values double as the button view ids and the switch labels in btnViewClickListener, so
	 * each must stay unique among the five.
	 */
	private static final int UPDATE_BOOKMARK = 1;
	private static final int ADD_BOOKMARK = 0;
	private static final int NOTES = 2;
	private static final int TAGS = 3;
	private static final int CANCEL = 4;
	
	private Button mAddBookmarkButton = null;
	private Button mUpdateBookmarkButton = null;
	private Button mNotesButton = null;
	private Button mTagsButton = null;
	private Button mCancelButton = null;
	
	private LinearLayout mLinearLayout = null;
	private Context mContext = null;
	private PopupWindow mPopupWindow = null;
	private com.solletor.scriptures.dto.Verses mVerses = null;
	
	public PopUpContent(View view, Context context,com.solletor.scriptures.dto.Verses verses){
		mVerses = verses;
		mContext = context;
		// createLayouts must run first because the PopupWindow takes mLinearLayout as its content.
		createLayouts();
		// Full width and 250 pixels tall. Focusable, so it takes touch and key input while open.
		mPopupWindow = new PopupWindow(mLinearLayout, LayoutParams.FILL_PARENT, 250, true);
		// With NO_GRAVITY the offsets are measured from the top-left of the anchor view's window,
		// so the popup's top sits 250 pixels down.
		mPopupWindow.showAtLocation(view, Gravity.NO_GRAVITY, 0, 250);
	}
	
		
	/**
	 * A field initializer, so it is already set when the constructor calls createLayouts and
	 * attaches it to the buttons.
	 */
	public OnClickListener btnViewClickListener = new OnClickListener() {

		

		public void onClick(View v) {
			switch(v.getId()){
			case ADD_BOOKMARK:
				
					String date = Util.getCurrentDate();
					BookMark bookMark = new BookMark();
					bookMark.setChapterId(mVerses.getChapterNumber());
					bookMark.setVerseNumber(mVerses.getVerseNumber());
					// Joins the verse title and number, e.g. "Psalm 23" and 4 give "Psalm 23:4".
					bookMark.setTitle(mVerses.getTitle() + ":" + mVerses.getVerseNumber());
					bookMark.setCreationDate(date);
					bookMark.setModificationDate(date);
					// A DAO is opened for this one insert and closed right after it.
					BookMarkDAO bookMarkDAO = new BookMarkDAO(mContext, "bookmark");
					bookMarkDAO.insert(bookMark);
					bookMarkDAO.close();	  				
				mPopupWindow.dismiss();
				break;
			case UPDATE_BOOKMARK:
				mPopupWindow.dismiss();
				break;
				case  NOTES:
						mPopupWindow.dismiss();
				break;
				case TAGS:
					mPopupWindow.dismiss();
					break;
				case CANCEL:
					mPopupWindow.dismiss();
					break;
			}
			
		}
	
	};
	
	private void createLayouts(){
		mLinearLayout = new LinearLayout(mContext);
		mLinearLayout.setBackgroundColor(Color.BLACK);
		mLinearLayout.setOrientation(LinearLayout.VERTICAL);
		mLinearLayout.setPadding(15, 0, 15, 0);
		
		mAddBookmarkButton = new Button(mContext);
		mUpdateBookmarkButton = new Button(mContext);
		mNotesButton = new Button(mContext);
		mTagsButton = new Button(mContext);
		mCancelButton = new Button(mContext);
		
		// Base text size of 20, passed through the application's scaleFont when the application
		// context is present.
		float size = 20;
		ScripturesApplication application = (ScripturesApplication)mContext.getApplicationContext();
		if (application != null) {
			size = application.scaleFont(size);
		}
	    mAddBookmarkButton.setTextSize(size);
	    mAddBookmarkButton.setText("Add Bookmark");
	    mUpdateBookmarkButton.setTextSize(size);
	    mUpdateBookmarkButton.setText("Update Bookmark");
	    mNotesButton.setTextSize(size);
	    mNotesButton.setText("Notes");
	    mTagsButton.setTextSize(size);
	    mTagsButton.setText("Tags");
	    mCancelButton.setWidth(25);
	    mCancelButton.setTextSize(size);
	    mCancelButton.setText("Cancel");
	    
	    mAddBookmarkButton.setId(ADD_BOOKMARK);
	    mUpdateBookmarkButton.setId(UPDATE_BOOKMARK);
	    mNotesButton.setId(NOTES);
	    mTagsButton.setId(TAGS);
	    mCancelButton.setId(CANCEL);
	    
		mAddBookmarkButton.setOnClickListener(btnViewClickListener);
		mUpdateBookmarkButton.setOnClickListener(btnViewClickListener);
		mNotesButton.setOnClickListener(btnViewClickListener);
		mTagsButton.setOnClickListener(btnViewClickListener);
		mCancelButton.setOnClickListener(btnViewClickListener);
		
		mLinearLayout.addView(mAddBookmarkButton);
		mLinearLayout.addView(mUpdateBookmarkButton);
		mLinearLayout.addView(mNotesButton);
		mLinearLayout.addView(mTagsButton);
		mLinearLayout.addView(mCancelButton);
	}
	
	public void dismiss() {
		mPopupWindow.dismiss();
	}
}
