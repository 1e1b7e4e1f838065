/*
 * Shows a titled dialog that lists the plain text of each footnote in a ListView and opens the
 * referenced verses when a row is tapped. The constructor sizes mNoteTexts to the footnote count.
 * onCreate calls setHTML once per footnote to store its text in the next slot, then hands the
 * filled array and the footnote list to FootNoteAdapter. A row click reads that footnote's link
 * HTML and cuts the href out of the anchor. It then drops the scriptures prefix and seven more
 * characters and starts FootNoteLink with the link id and verse numbers.
 */
package com.solletor.scriptures.util;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.solletor.scriptures.FootNoteLink;
import com.solletor.scriptures.R;
import com.solletor.scriptures.adapter.FootNoteAdapter;
import com.solletor.scriptures.dto.FootNote;

import java.util.ArrayList;

public class FootnoteReferenceDialog extends Dialog {
	private static final String kScripturesPrefix = "scriptures:";

	private ArrayList<FootNote> mFootNotes;
	private String footnoteTitle;
	private String reference;
	private int mNextNote;
	String[] mNoteTexts;
	private ListView listView;
	private ArrayList<String> links;

	public FootnoteReferenceDialog(Context context, ArrayList<FootNote> footNote, String footnoteTitle,
			String reference, int orientation) {
		super(context);

		mFootNotes = footNote;
		this.footnoteTitle = footnoteTitle;
		this.reference = reference;

		// One slot per footnote. setHTML fills the slots in order through mNextNote, which is never
		// reset.
		mNoteTexts = new String[footNote.size()];
		links = new ArrayList<String>();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title is footnoteTitle, a colon, then reference, with no space between them.
		setTitle(footnoteTitle + ":" + reference);
		setContentView(R.layout.alert_dialog_text_entry);

		listView = (ListView) findViewById(android.R.id.list);
		listView.setHeaderDividersEnabled(false);

		LinearLayout footLayout = (LinearLayout) findViewById(R.id.footNoteLayout);

		for (FootNote note : mFootNotes) {
			setHTML(listView, note.getNote());

			// Each pass clears footLayout and re-adds the same listView, so after the loop the
			// layout holds only the list; with no footnotes it stays as inflated.
			footLayout.removeAllViews();
			footLayout.addView(listView);
		}

		listView.setAdapter(new FootNoteAdapter(getContext(),mNoteTexts, mFootNotes));

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// position indexes mFootNotes directly, the same list given to the adapter.
				String link = mFootNotes.get(position).getLink();

				// Extract the link target from the anchor tag
				if (link.startsWith("<a")) {

					int index = link.indexOf(">");
					index = index - 1;
					// This relies on the tag starting with <a href=" which is nine characters.
					// Stepping back one from the first '>' drops the closing quote, so <a
					// href="U"> yields U.
					link = link.substring(9, index);

					if (link.startsWith(kScripturesPrefix)) {
						link = link.substring(kScripturesPrefix.length());
					}

					// Seven characters are dropped and the rest is split on '#'. A remainder of
					// "42#3" gives linkId 42 and the verses parsed from "3"; with no '#' the tap
					// does nothing.
					link = link.substring(7, link.length());
					String segments[] = link.split("#");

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
		});
	}

	public void setHTML(ListView list, String html) {

		// Newlines are removed before parsing, and the slot receives spannedHTML.toString(), which
		// is plain text without spans.
		Spanned spannedHTML = Html.fromHtml(html.replaceAll("(\r\n|\n)", ""));

		String message;

		message = spannedHTML.toString();

		Object[] spans = spannedHTML.getSpans(0, spannedHTML.length(), Object.class);
		for (Object o : spans) {
			int spanStart = spannedHTML.getSpanStart(o);
			int spanEnd = spannedHTML.getSpanEnd(o);

			if (o instanceof URLSpan) {
				URLSpan span = (URLSpan) o;

				if (span.getURL().startsWith(kScripturesPrefix)) {
					new CallbackSpan(getContext(), span.getURL());
				}
			}

			message.subSequence(spanStart, spanEnd);
		}

		mNoteTexts[mNextNote++] = message;
	}

	/**
	 * Strips the scriptures prefix from a link and parses it the same way as the row click handler
	 * in onCallback; each instance also appends its full URL to the dialog's links list.
	 */
	private final class CallbackSpan extends ListView {
		private String mData;

		public CallbackSpan(Context context, String url) {
			super(context);

			String data = url;

			if (data.startsWith(kScripturesPrefix)) {
				data = data.substring(kScripturesPrefix.length());
			}

			mData = data;
			links.add(url);

		}

		public void onClick(View view) {
			onCallback(mData);
		}

		protected void onCallback(String data) {
			data = data.substring(7, data.length());
			String[] segments = data.split("#");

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

	public interface setDialogListener {

		public void setDialog();

	}

}
