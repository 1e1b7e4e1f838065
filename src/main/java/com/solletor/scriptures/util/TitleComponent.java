/*
 * Builds a title bar by inflating R.layout.title once per instance and placing it inside this
 * LinearLayout. init looks up the child views into a ViewHolder and wires click handlers that
 * forward to a ScripturesInterfaceListener. Callers then drive the bar through setNewTitle, which
 * stores the title, sizes and shortens the label, and picks the visible buttons from a numeric
 * layout code. The add and search handlers read that stored title later. The show and hide helpers
 * only change visibility, and the pages button gets an icon chosen from the global page count.
 */
package com.solletor.scriptures.util;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solletor.scriptures.PagesActivity;
import com.solletor.scriptures.R;
import com.solletor.scriptures.ScripturesApplication;
import com.solletor.scriptures.ScripturesConstants;

public class TitleComponent extends LinearLayout {
	
	
	/**
	 * Titles up to this many characters show in full at the scaled 20pt size; longer ones drop to
	 * a scaled 18pt in setNewTitle.
	 */
	private static final int kMaxTitleLength = 24;
	/**
	 * Titles of 25 up to this many characters still show in full at the smaller size; beyond it
	 * the label is cut to 11 leading characters, "..", and 11 trailing characters, 24 in total.
	 */
	private static final int kMaxShortenedTitleLength = 27;
	
	/**
	 * Last title passed to setNewTitle; the click handlers compare it with "Journal" and "Search"
	 * to decide what to send.
	 */
	private String mTitle;
	private Context mContext;
	/**
	 * Inflated once in the constructor with no parent, then attached by init as this layout's
	 * child.
	 */
	private View mView;
	private ViewHolder mHolder;
	private ScripturesInterfaceListener mListener;

	public TitleComponent(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mView = inflater.inflate(R.layout.title, null);
		init();
	}
	
	public TitleComponent(Context context) {
		super(context);
		mContext = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mView = inflater.inflate(R.layout.title, null);
		init();
	}

	/**
	 * Stores the listener and reruns init, which re-adds the same inflated view and resets the
	 * search toggles to all-selected.
	 */
	public void setListener(ScripturesInterfaceListener listener) {
		mListener = listener;
		init();
	}
	
	public void init() {
		
		// Detaches the copy of mView added by an earlier init, so repeated calls such as from
		// setListener leave one child.
		removeAllViews();
		
		mHolder = new ViewHolder();
        mHolder.label = (TextView) mView.findViewById(R.id.labelid);
        mHolder.nextButton = (Button) mView.findViewById(R.id.nextid);
        mHolder.prevButton = (Button) mView.findViewById(R.id.previd);
        mHolder.addButton = (Button) mView.findViewById(R.id.addbtnId);
        mHolder.searchAllButton = (ToggleButton) mView.findViewById(R.id.allButtonId);
        mHolder.searchPhraseButton = (ToggleButton) mView.findViewById(R.id.phraseButtonId);
        mHolder.doneButton = (Button) mView.findViewById(R.id.doneid);
        mHolder.saveTagButton = (Button) mView.findViewById(R.id.saveTagButtonId);
        mHolder.pagesButton = (Button)mView.findViewById(R.id.pagesId);
        mHolder.topicsButton = (Button)mView.findViewById(R.id.topicsId);
        mHolder.spacer = (TextView)mView.findViewById(R.id.spacer);
		// Search toggles start with "all" selected and "phrase" normal, the same exclusive pair
		// state the two search handlers keep.
		mHolder.searchAllButton.setState(1);
		mHolder.searchPhraseButton.setState(0);

	    // add listeners to buttons
		mHolder.nextButton.setOnClickListener(new View.OnClickListener() {
	
	        public void onClick(View v) {
	            // Handlers read mListener at click time, so clicks before a listener is set do
	            // nothing.
	            if (mListener != null) {
	            	mListener.ChangeLayout(ScripturesInterfaceListener.NEXT);
	            }
	        }
	    });
	    
	    mHolder.prevButton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	            if (mListener != null) {
	            	mListener.ChangeLayout(ScripturesInterfaceListener.PREV);
	            }
	        }
	    });

	    mHolder.addButton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	            if (mListener != null) {
	            	// For a "Journal" title the listener receives onAdd(1) and then onAdd(2);
	            	// every other title gets only onAdd(2).
	            	if (mTitle.equals("Journal")) {
	            		mListener.onAdd(1);	            
	            	}
	            	mListener.onAdd(2);
	            }
	        }
	    });

	    mHolder.pagesButton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	// Unlike the other buttons, this one needs no listener: it opens PagesActivity
	        	// directly from the stored context.
	        	Intent intent = new Intent(mContext, PagesActivity.class);
	        	mContext.startActivity(intent);	            
	        }
	    });

	    mHolder.topicsButton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	            if (mListener != null) {
	            	mListener.onAdd(1);	            
	            }
	        }
	    });

	    mHolder.searchAllButton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	// Acts only while the title is "Search": it selects this toggle, clears the phrase
	        	// toggle and reports mode 0 through onAdd.
	        	if (mListener != null  && mTitle.equals("Search")) {
	        		mHolder.searchAllButton.setState(1);
	        		mHolder.searchPhraseButton.setState(0);	            
	        		mListener.onAdd(0);
	        	}
	        }
	    });

	    mHolder.searchPhraseButton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	// Mirror of the "all" handler: selects phrase, clears all, and reports mode 1.
	        	if (mListener != null && mTitle.equals("Search")) {
	        		mHolder.searchAllButton.setState(0);
	        		mHolder.searchPhraseButton.setState(1);
	        		mListener.onAdd(1);	            
	        	}
	        }
	    });

	    mHolder.doneButton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	            if (mListener != null) {
	            	// Done and save-tag both send onSave(1), so the listener cannot tell them
	            	// apart by argument.
	            	mListener.onSave(1);	            
	            }
	        }
	    });

	    mHolder.saveTagButton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	            if (mListener != null) {
	            	mListener.onSave(1);	            
	            }
	        }
	    });

		// Keeps the holder on the view as its tag, in addition to the mHolder field.
		mView.setTag(mHolder);
		addView(mView);
		
	}

	public void showSearchOptions() {
		mHolder.searchAllButton.setVisibility(View.VISIBLE);
		mHolder.searchPhraseButton.setVisibility(View.VISIBLE);
	}

	public void hideSearchOptions() {
		mHolder.searchAllButton.setVisibility(View.GONE);
		mHolder.searchPhraseButton.setVisibility(View.GONE);
	}
	
	public void showNextPrevButtons() {
		mHolder.nextButton.setVisibility(View.VISIBLE);
		mHolder.prevButton.setVisibility(View.VISIBLE);
	}

	public void hideNextPrevButtons() {
		mHolder.nextButton.setVisibility(View.GONE);
		mHolder.prevButton.setVisibility(View.GONE);
	}

	public void showPagesButton() {
		mHolder.pagesButton.setVisibility(View.VISIBLE);
		mHolder.spacer.setVisibility(View.VISIBLE);
		// Falls back to one page when no page list exists, which setPageIcon maps to the default
		// icon.
		int numPages = 1;
		if (ScripturesConstants.sPages != null) {
			numPages = ScripturesConstants.sPages.size();
		}
		setPageIcon(numPages);
	}

	public void hidePagesButton() {
		mHolder.pagesButton.setVisibility(View.GONE);
		mHolder.spacer.setVisibility(View.GONE);
	}
	
	public void showTopicsButton() {
		mHolder.topicsButton.setVisibility(View.VISIBLE);
	}

	public void hideTopicsButton() {
		mHolder.topicsButton.setVisibility(View.GONE);
	}

	public void setTopicsButtonText(String text) {
		mHolder.topicsButton.setText(text);
	}
	
	public void showAddButton() {
		mHolder.addButton.setVisibility(View.VISIBLE);
	}

	public void hideAddButton() {
		mHolder.addButton.setVisibility(View.GONE);
	}
	
	public void showSaveTagButton() {
		mHolder.saveTagButton.setVisibility(View.VISIBLE);
	}

	public void hideSaveTagButton() {
		mHolder.saveTagButton.setVisibility(View.GONE);
	}
	
	public void showDoneButton() {
		mHolder.doneButton.setVisibility(View.VISIBLE);
	}

	public void hideDoneButton() {
		mHolder.doneButton.setVisibility(View.GONE);
	}
	
	/**
	 * Swaps the pages button with the next/prev pair, deciding from the pages button's current
	 * visibility; the spacer follows the pages button.
	 */
	public void toggleTitleButtons() {
		if (mHolder.pagesButton.getVisibility() == View.VISIBLE) {
			hidePagesButton();
			showNextPrevButtons();
		} else {				
			showPagesButton();
			hideNextPrevButtons();
		}
	}
	
	/**
	 * Maps a page count to an icon: counts 2 through 9 use page(n-1), so 5 pages shows page4; 1,
	 * 0, negatives and counts above 9 fall to page1, the same icon as 2.
	 */
	public void setPageIcon(int numPages) {
		switch (numPages) {
			case 2: {mHolder.pagesButton.setBackgroundResource(R.drawable.page1); break;}
			case 3: {mHolder.pagesButton.setBackgroundResource(R.drawable.page2); break;}
			case 4: {mHolder.pagesButton.setBackgroundResource(R.drawable.page3); break;}
			case 5: {mHolder.pagesButton.setBackgroundResource(R.drawable.page4); break;}
			case 6: {mHolder.pagesButton.setBackgroundResource(R.drawable.page5); break;}
			case 7: {mHolder.pagesButton.setBackgroundResource(R.drawable.page6); break;}
			case 8: {mHolder.pagesButton.setBackgroundResource(R.drawable.page7); break;}
			case 9: {mHolder.pagesButton.setBackgroundResource(R.drawable.page8); break;}
			default: {mHolder.pagesButton.setBackgroundResource(R.drawable.page1); break;}
		}
	}
	
	public void setNewTitle(String viewTitle, int viewLayout) {
		mTitle = viewTitle;
		// Done and save-tag are hidden on every call, so only layout codes 21 and 22 bring them
		// back.
		hideDoneButton();
		hideSaveTagButton();

		// set the text size
		float fontSize = 20.0F;
		// When the application is present the base 20pt size is scaled by it; otherwise the raw
		// value is used.
		ScripturesApplication app = (ScripturesApplication)mContext.getApplicationContext();
		if (app != null) {
			fontSize = app.scaleFont(fontSize);
		}
		mHolder.label.setTextSize(fontSize);

		if (viewTitle.length() <= kMaxTitleLength) {
			mHolder.label.setText(viewTitle);
		} else {
			if (app != null) {
				fontSize = app.scaleFont(18.0F);
			}
			if (viewTitle.length() <= kMaxShortenedTitleLength) {
				mHolder.label.setText(viewTitle);
				mHolder.label.setTextSize(fontSize);
			} else {
				// Keeps the first and last 11 characters around "..": a 30-character title keeps
				// indices 0-10 and 19-29.
				String newTitle = viewTitle.substring(0, 11) + ".." + viewTitle.substring(viewTitle.length() - 11, viewTitle.length());
				mHolder.label.setText(newTitle);
				mHolder.label.setTextSize(fontSize);
			}
		}			

		// Each branch sets visibility for one or more layout codes; a code matching no branch, and
		// any button a branch does not mention, keeps whatever an earlier call set.
		if (viewLayout == 0) {

			// Layout 0 starts from a bare bar, then adds search options only for "Search" and the
			// pages button only for "Library".
			hideNextPrevButtons();
			hideDoneButton();
			hideSearchOptions();
			hideAddButton();
			hidePagesButton();
			hideTopicsButton();

			if (viewTitle.equals("Search")) {
				showSearchOptions();
			}

			if (viewTitle.equals("Library")) {
				showPagesButton();
			}
			
		} else if (viewLayout == 1) {
			hideNextPrevButtons();
			hideDoneButton();
			hideSearchOptions();
			showPagesButton();
			hideTopicsButton();
		} else if (viewLayout == 4) {
			// Layout 4 leaves the add and pages buttons as they were.
			hideNextPrevButtons();
			hideDoneButton();
			hideSearchOptions();
			hideTopicsButton();
		} else if (viewLayout == 7) {
			hideNextPrevButtons();
			hideDoneButton();
			hideSearchOptions();
			hideTopicsButton();
			// Layout 7 hides add only for these three titles; for other titles add keeps its
			// earlier state.
			if (viewTitle.equals("New Journal Entry") || viewTitle.equals("Title") || viewTitle.equals("Entry Text")) {
				hideAddButton();
			}
		} else if (viewLayout == 8
				|| viewLayout == 13) {
			showAddButton();
			hideNextPrevButtons();
			hideSearchOptions();
			hideDoneButton();
			hideTopicsButton();
		} else if (viewLayout == 16
				|| viewLayout == 17
				|| viewLayout == 18
				|| viewLayout == 19
				|| viewLayout == 26
				|| viewLayout == 30) {
			showNextPrevButtons();
			hideAddButton();
			hideSearchOptions();
			hidePagesButton();
			hideDoneButton();
			hideTopicsButton();
		} else if (viewLayout == 21) {
			showDoneButton();
			// Layout 21 reuses the done button under the label "Save"; its click still sends
			// onSave(1).
			mHolder.doneButton.setText("Save");
			hideAddButton();
			hideNextPrevButtons();
			hideSearchOptions();
			hidePagesButton();
			hideTopicsButton();
		} else if (viewLayout == 22) {
			// Layout 22 shows save-tag together with add, while done stays hidden from the reset
			// at the top.
			showSaveTagButton();
			showAddButton();
			hideNextPrevButtons();
			hideSearchOptions();
			hidePagesButton();
			hideTopicsButton();
		} else if (viewLayout == 23) {
			hideAddButton();
			hideNextPrevButtons();
			showSearchOptions();
			hideDoneButton();
			hideTopicsButton();
		} else if (viewLayout == 24
				|| viewLayout == 25) {
			hideAddButton();
			hideNextPrevButtons();
			hideSearchOptions();
			hideDoneButton();
			hideTopicsButton();
		} else if (viewLayout == 31) {
			hideAddButton();
			hideNextPrevButtons();
			hideSearchOptions();
			hidePagesButton();
			hideDoneButton();
			showTopicsButton();
		}
		
	}
	
    /**
     * Holds the child views looked up in init, which the show and hide methods and the handlers go
     * through; next and prev are typed as TextView though init casts them to Button.
     */
    class ViewHolder {
        public TextView label;
        public Button addButton;
        public TextView prevButton;
        public TextView nextButton;
        public ToggleButton searchAllButton;
        public ToggleButton searchPhraseButton;
        public Button doneButton;
        public Button saveTagButton;
		public Button pagesButton;
		public Button topicsButton;
		public TextView spacer;
    }
	

}
