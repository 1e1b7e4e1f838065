/*
 * Shows a list dialog titled with the verse's title, built as a separate AlertDialog inside this
 * Dialog subclass, and turns the chosen item into an action on that verse. Items 0 to 3 start the
 * bookmark add, bookmark update, notes and tags activities, passing verse details in a Bundle.
 * Item 4 passes the verse number to the highlight listener, and item 5 asks the parent verse view
 * to show citations. Each choice then calls cancel() on this wrapper dialog.
 */
package com.solletor.scriptures.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.solletor.scriptures.AddBookMarkActivity;
import com.solletor.scriptures.AddNotes;
import com.solletor.scriptures.AddTagActivity;
import com.solletor.scriptures.R;
import com.solletor.scriptures.UpdateBookMarkActivity;
import com.solletor.scriptures.dto.Verses;

public class AlertPopDialog extends Dialog {

	private Verses mVerse = null;
	private VerseAdapterView mVerseView;
	private VerseAdapterView.HighLightListener mListener;
	public AlertPopDialog(Context context, VerseAdapterView parentView, Verses verse, VerseAdapterView.HighLightListener listener) {
		super(context);
		mVerseView = parentView;
		mVerse = verse;
		mListener = listener;
		init();
	}
	
	private void init() {
		AlertDialog dialog = new AlertDialog.Builder(getContext())
        .setTitle(mVerse.getTitle())
        .setItems(R.array.select_dialog_items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

               switch(which)
               {
               case 0:
           // Bundle key names differ between cases: chapter_no here, chapter_id for notes and
           // tags, and verseno for tags. Each key has to match what its target activity reads.
           Intent addBookmarkintent=new Intent(getContext(),AddBookMarkActivity.class);
			   Bundle addBookmarkBundle=new Bundle();
			   addBookmarkBundle.putString("title", mVerse.getTitle());
			   addBookmarkBundle.putInt("verse_no", mVerse.getVerseNumber());
			   addBookmarkBundle.putInt("chapter_no", mVerse.getChapterNumber());
			   addBookmarkBundle.putInt("verseContent", mVerse.getVerseContent());
			   addBookmarkintent.putExtras(addBookmarkBundle);
			   getContext().startActivity(addBookmarkintent);	
			   cancel();
               break;
               
               case 1:
	   		   Intent updateBookmarkintent=new Intent(getContext(),UpdateBookMarkActivity.class);
    		   Bundle updateBookmarkBundle=new Bundle();
			   updateBookmarkBundle.putInt("verse_no", mVerse.getVerseNumber());
			   updateBookmarkBundle.putInt("chapter_no", mVerse.getChapterNumber());
			   updateBookmarkintent.putExtras(updateBookmarkBundle);
			   getContext().startActivity(updateBookmarkintent);	
			   cancel();
               break;
               
               case 2:   
            Intent notes = new Intent(getContext(),AddNotes.class);
   		   
		     Bundle notesBundle = new Bundle();
		     notesBundle.putString("title", mVerse.getTitle());
		     notesBundle.putInt("verse_no",mVerse.getVerseNumber());
		     notesBundle.putInt("chapter_id", mVerse.getChapterNumber());
		     notes.putExtras(notesBundle);
		     getContext().startActivity(notes);
		     cancel();
		     break;
		     
               case 3:
	              Intent tags=new Intent(getContext(),AddTagActivity.class);
         		   Bundle tagsBundle=new Bundle();
         		   tagsBundle.putString("title", mVerse.getTitle());
         		   tagsBundle.putInt("chapter_id", mVerse.getChapterNumber());
         		   tagsBundle.putInt("verseno", mVerse.getVerseNumber());
         		   tags.putExtras(tagsBundle);
         		   getContext().startActivity(tags);
         		   cancel();
		     break;
		     
               case 4:
            	   // The listener is optional; without one this choice only closes the dialog.
            	   if (mListener != null) {
            		   mListener.onHighLight(mVerse.getVerseNumber());
		   		   }
            	   cancel();
            	   break;
            	 
               case 5:
            	   // There is no break here, so after showing citations control falls into
            	   // default, which cancels the dialog. Any other index also just cancels.
            	   mVerseView.showCitations(mVerse.getVerseNumber());
		   		   
				   default:
					   cancel();
					   break;
               }
            }
        })
        .create();
		
		// The dialog is shown from init, so constructing an AlertPopDialog is enough to display
		// the list.
		dialog.show();
	}
}
