/*
 * Shows a dialog with one clickable line per footnote, built from each footnote's link HTML, and a
 * close control that dismisses it. onCreate makes a TextView for each footnote and passes its HTML
 * to setHTML. setHTML rebuilds the text with the same spans, but swaps links whose URL starts with
 * the scriptures prefix for CallbackSpan. Tapping such a span parses the link into a numeric link
 * id and a verse list, then starts FootNoteLink with both as extras.
 */
package com.solletor.scriptures.util;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solletor.scriptures.FootNoteLink;
import com.solletor.scriptures.R;
import com.solletor.scriptures.dto.FootNote;

import java.util.ArrayList;

public class CustomDialog extends Dialog {

	ArrayList<FootNote> footNote;
	TextView close;

	public CustomDialog(Context context, ArrayList<FootNote> footNote) {

		super(context);

		this.footNote = footNote;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.theme);

		close = (TextView) findViewById(R.id.close);
		
		close.setOnClickListener(new CloseListener());

		LinearLayout footLayout = (LinearLayout) findViewById(R.id.footNoteLayout);

		for (FootNote note : footNote) {

			TextView linkView = new TextView(getContext());

			linkView.setLinksClickable(true);

			// LinkMovementMethod routes taps to the ClickableSpan objects in the text; without it
			// a CallbackSpan's onClick never fires.
			linkView.setMovementMethod(LinkMovementMethod.getInstance());

			setHTML(linkView, note.getLink());

			footLayout.addView(linkView);

		}

		
	}
	
	private class CloseListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			dismiss();
		}
		
	}

	
	public void setHTML(TextView textView, String html) {

		// Line breaks are removed from the raw HTML before parsing. The result is rebuilt as a
		// SpannableString over the same plain text, so each span keeps its start and end offsets.
		Spanned spannedHTML = Html.fromHtml(html.replaceAll("(\r\n|\n)", ""));

		SpannableString message;

		message = new SpannableString(spannedHTML.toString());

		Object[] spans = spannedHTML.getSpans(0, spannedHTML.length(), Object.class);
		 for (Object o : spans) {
		    int spanStart = spannedHTML.getSpanStart(o);
		    int spanEnd   = spannedHTML.getSpanEnd(o);
		    int flags     = spannedHTML.getSpanFlags(o);
		    
		    // Scripture links are replaced by spans that open the referenced verses
		    if(o instanceof URLSpan){
		    	URLSpan span = (URLSpan) o;
				
				// Only prefixed URLs are swapped; other URLSpans and all non-URL spans are copied
				// over with their original flags.
				if (span.getURL().startsWith(CallbackSpan.PREFIX)) {
					o = new CallbackSpan(span.getURL());
				}
		    }
		    
		    message.setSpan(o,spanStart,spanEnd,flags);
		 }
		
		textView.setText(message);
	}
	
	
	private final class CallbackSpan extends ClickableSpan {
		public static final String PREFIX = "scriptures:";
		private String mData;

		/**
		 * mData keeps only what follows PREFIX.
		 */
		public CallbackSpan(String data) {
			if (data.startsWith(PREFIX)) {
				data = data.substring(PREFIX.length());
			}

			mData = data;
		}

		@Override
		public void onClick(View widget) {
			onCallback(mData);
		}
		
		protected void onCallback(String data) {
			
			// Drops seven more characters, then splits on '#'. If mData is seven characters
			// followed by "42#3", linkId is 42 and the verses are parsed from "3". With no '#'
			// nothing is launched, and a non-numeric first segment makes Integer.parseInt throw.
			data = data.substring(7, data.length());
			String [] segments = data.split("#");
			
			if (segments.length > 1) {
				
				int[] verseNumbers = Util.parseVerseList(segments[1]);

				Bundle bundle = new Bundle();

				bundle.putInt("linkId", Integer.parseInt(segments[0]));

				bundle.putIntArray("verseNumbers", verseNumbers);

				Intent intent = new Intent(getContext(), FootNoteLink.class);

				intent.putExtras(bundle);

				getContext().startActivity(intent);

			}
		}
	}

	public interface setDialogListener{

		public void setDialog();
		
	}

}
