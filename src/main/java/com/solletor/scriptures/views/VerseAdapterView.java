/*
 * Shows one chapter as a vertical stack of TextViews inside a scroll view: a summary line first,
 * then each verse, with any inline note and tag rows placed above the verse. The same view lets
 * the user paint or erase word-range highlights, switch font size and day or night colours,
 * auto-scroll, open citations, footnotes and linked chapters, and swipe between chapters.
 * setVerseContent loads highlights, notes, tags, verses and citations through the DAOs, rebuilds
 * the views, records each verse's word offsets in mWordIndexMap, and then paints the stored
 * highlights with selectHighlights. The list mTextViews is shared by almost every method: index 0
 * is the summary and index getVerseIndex(n) + 1 is the view for verse n, whose view id is n. HTML
 * links using the scriptures: scheme become CallbackSpans, and onCallback dispatches on their
 * text. setUp must run before setVerseContent because it creates holder and the touch listener
 * that each verse view receives.
 */
package com.solletor.scriptures.views;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solletor.scriptures.FootNoteLink;
import com.solletor.scriptures.MediaActivity;
import com.solletor.scriptures.NotesActivity;
import com.solletor.scriptures.Page;
import com.solletor.scriptures.R;
import com.solletor.scriptures.ScripturesApplication;
import com.solletor.scriptures.ScripturesConstants;
import com.solletor.scriptures.TagActivity;
import com.solletor.scriptures.adapter.CitationAdapter;
import com.solletor.scriptures.dao.BookMarkDAO;
import com.solletor.scriptures.dao.ChapterDAO;
import com.solletor.scriptures.dao.CitationDAO;
import com.solletor.scriptures.dao.FootNoteDao;
import com.solletor.scriptures.dao.HighLightDAO;
import com.solletor.scriptures.dao.NotesDAO;
import com.solletor.scriptures.dao.TagDAO;
import com.solletor.scriptures.dao.TagReferenceDAO;
import com.solletor.scriptures.dao.VersesDAO;
import com.solletor.scriptures.dto.BookMark;
import com.solletor.scriptures.dto.Books;
import com.solletor.scriptures.dto.Chapter;
import com.solletor.scriptures.dto.Citation;
import com.solletor.scriptures.dto.FootNote;
import com.solletor.scriptures.dto.Highlight;
import com.solletor.scriptures.dto.Note;
import com.solletor.scriptures.dto.Tag;
import com.solletor.scriptures.dto.TagReference;
import com.solletor.scriptures.dto.Verses;
import com.solletor.scriptures.dto.Volume;
import com.solletor.scriptures.util.DataBaseException;
import com.solletor.scriptures.util.FootnoteReferenceDialog;
import com.solletor.scriptures.util.ScripturesInterfaceListener;
import com.solletor.scriptures.util.SelectionRange;
import com.solletor.scriptures.util.TitleComponent;
import com.solletor.scriptures.util.Util;
import com.solletor.scriptures.util.VerseTokenizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VerseAdapterView extends LinearLayout implements View.OnClickListener {

	/**
	 * View-type codes for setHTML. The note and tag codes pick their own icon getters only while
	 * mVerseContent is 1; any other content value sends every type through the plain ImageGetter.
	 */
	private static final int kViewTypeVerse = 0;
	private static final int kViewTypeNote = 1;
	private static final int kViewTypeTag = 2;
	
	/**
	 * Citation icons indexed by a verse's citation count minus one. setVerseContent clamps the
	 * index, so 3 citations select the third drawable and 100 or more all select the last one.
	 */
	private static final Integer[] kCitationImageId = {R.drawable.cit1, R.drawable.cit2, R.drawable.cit3,
			R.drawable.cit4, R.drawable.cit5, R.drawable.cit6, R.drawable.cit7, R.drawable.cit8, R.drawable.cit9,
			R.drawable.cit10, R.drawable.cit11, R.drawable.cit12, R.drawable.cit13, R.drawable.cit14, R.drawable.cit15,
			R.drawable.cit16, R.drawable.cit17, R.drawable.cit18, R.drawable.cit19, R.drawable.cit20, R.drawable.cit21,
			R.drawable.cit22, R.drawable.cit23, R.drawable.cit24, R.drawable.cit25, R.drawable.cit26, R.drawable.cit27,
			R.drawable.cit28, R.drawable.cit29, R.drawable.cit30, R.drawable.cit31, R.drawable.cit32, R.drawable.cit33,
			R.drawable.cit34, R.drawable.cit35, R.drawable.cit36, R.drawable.cit37, R.drawable.cit38, R.drawable.cit39,
			R.drawable.cit40, R.drawable.cit41, R.drawable.cit42, R.drawable.cit43, R.drawable.cit44, R.drawable.cit45,
			R.drawable.cit46, R.drawable.cit47, R.drawable.cit48, R.drawable.cit49, R.drawable.cit50, R.drawable.cit51,
			R.drawable.cit52, R.drawable.cit53, R.drawable.cit54, R.drawable.cit55, R.drawable.cit56, R.drawable.cit57,
			R.drawable.cit58, R.drawable.cit59, R.drawable.cit60, R.drawable.cit61, R.drawable.cit62, R.drawable.cit63,
			R.drawable.cit64, R.drawable.cit65, R.drawable.cit66, R.drawable.cit67, R.drawable.cit68, R.drawable.cit69,
			R.drawable.cit70, R.drawable.cit71, R.drawable.cit72, R.drawable.cit73, R.drawable.cit74, R.drawable.cit75,
			R.drawable.cit76, R.drawable.cit77, R.drawable.cit78, R.drawable.cit79, R.drawable.cit80, R.drawable.cit81,
			R.drawable.cit82, R.drawable.cit83, R.drawable.cit84, R.drawable.cit85, R.drawable.cit86, R.drawable.cit87,
			R.drawable.cit88, R.drawable.cit89, R.drawable.cit90, R.drawable.cit91, R.drawable.cit92, R.drawable.cit93,
			R.drawable.cit94, R.drawable.cit95, R.drawable.cit96, R.drawable.cit97, R.drawable.cit98, R.drawable.cit99,
			R.drawable.cit100};
	
	/**
	 * The auto-scroll loop. While mAutoScrolling is true it posts one message to scrollHandler
	 * every (100 - mAutoScrollSpeed) ms, and each message scrolls one pixel.
	 */
	private Thread scrollThread;
	/**
	 * popup_show and popup_hide animations, played whenever a menu, colour bar, auto-scroll bar or
	 * citation panel is shown or hidden.
	 */
	private Animation animShow, animHide;  
	/**
	 * Set when auto-scroll starts. It is cleared by onClick, a double tap and changeChapter, and
	 * the scroll loop exits once it sees false.
	 */
	private boolean mAutoScrolling = false;
	/**
	 * Tracks whether the auto-scroll seek bar is showing; autoScrollHandler hides the bar only
	 * while this is true.
	 */
	private boolean mAutoScrollBarShown;
	private LinearLayout mPopupPortrait,mPopupLandscape,
	                     mColorLayoutLandscape,mColorLayoutPortrait,mPopupCitation;
	/**
	 * Index 0 holds the summary view and index i + 1 holds the view for mVerses.get(i). Cleared
	 * and refilled on every setVerseContent.
	 */
	private ArrayList<TextView> mTextViews = new ArrayList<TextView>();
	/**
	 * Cleared with the others and read by onLayout, but nothing in this class adds to it.
	 */
	private ArrayList<TextView> mNonVerseViews = new ArrayList<TextView>();
	/**
	 * Inline note rows, one per note, recoloured and resized together with the verse views.
	 */
	private ArrayList<TextView> mOtherViews = new ArrayList<TextView>();
	/**
	 * Inline tag rows, at most one per verse.
	 */
	private ArrayList<TextView> mTagViews = new ArrayList<TextView>();
	/**
	 * Views that currently carry a standout background, so swapVerseStandouts can switch their
	 * drawable when the view mode changes.
	 */
	private ArrayList<TextView> mStandoutViews = new ArrayList<TextView>();
	/**
	 * All citations of the current chapter. getCitationsForVerse expects them in ascending
	 * reference-verse order.
	 */
	private ArrayList<Citation> mCitations = null;
	/**
	 * Citations of the verse last opened by showCitations. The list item click handler reads it by
	 * position.
	 */
	private ArrayList<Citation> mVerseCitations = null;
	/**
	 * Set for each verse before its setHTML call. -1 means the verse has no citations, in which
	 * case no citation icon getter is used.
	 */
	private int mCitationImageIndex;
	private SeekBar autoSeek;
	/**
	 * Toggled by every menu action and by double taps; onDoubleTap reads it to choose between
	 * opening and closing the popup menu.
	 */
	private boolean mPopupMenuOpen = false;
	private boolean mShowingCitations = false;
	/**
	 * Verse number to the word ranges that VerseTokenizer found in that verse's displayed text.
	 * Stored highlights keep word indices, and this map turns them back into character offsets.
	 */
	private HashMap<Integer, ArrayList<SelectionRange>> mWordIndexMap = new HashMap<Integer, ArrayList<SelectionRange>>();
	/**
	 * Spannables that got an erase marker through setMarker. It stays null until the first marker,
	 * and clearMarkers removes the marker spans and empties the list.
	 */
	private ArrayList<Spannable> mMarkerSpans = null;
	private ViewHolder holder;
	/**
	 * Kept so changeOrientation can cancel an open footnote dialog.
	 */
	private FootnoteReferenceDialog mFootnoteReferenceDialog;
	private GestureDetector mGestureDetector;
	private View.OnTouchListener mGestureListener;
	private String mFootnoteTitle;
	private TitleComponent mTitlebar;
	private Context mContext;
	/**
	 * Id of the chapter on screen. Highlight queries, new highlights and media lookups all use it.
	 */
	private int mChapterId = 0;
	/**
	 * Target of the last changeChapter call, taken from the first verse's next or previous chapter
	 * id.
	 */
	private int mNextPrevChapterID;
	private LayoutInflater inflater;
	private View mVerseView;
	private LinearLayout autoScrollBar;
	/**
	 * Replaced in setUp by the persisted speed; the loop sleeps (100 - speed) ms, so 10 gives 90
	 * ms per pixel.
	 */
	private int mAutoScrollSpeed=10;
	/**
	 * Colour codes stored in Highlight rows. getSelectedColor turns them into ARGB values; the
	 * code and the kHighlightColors index differ for several colours (red 1 uses index 4, pink 4
	 * uses index 1).
	 */
	private static final int kRedColor=1;
	private static final int kBlueColor=2;
	private static final int kGreenColor=3;
	private static final int kPinkColor=4;
	private static final int kPurpleColor=5;
	private static final int kBrownColor=6;
	private static final int kOrangeColor=7;
	private static final int kYellowColor=0;
	private ArrayList<Verses> mVerses;
	private ArrayList<Highlight> mHighlights;
	private ArrayList<Note> mNotes;
	private ArrayList<Tag> mTags;
	/**
	 * Static, so the last picked colour is shared by every instance in the process and survives
	 * chapter changes.
	 */
	private static int mSelectedColor = kYellowColor;
	private ArrayList<TagReference> mTagRefList;
	/**
	 * True from the Highlight menu item until Done. While true, each finger lift on a verse marks
	 * one end of a range, and link clicks are ignored.
	 */
	private boolean mHighlighting = false;
	/**
	 * These two flags alternate: the first lift sets the range start and clears
	 * mFirstWordInPhrase, the second sets the end and sets it again.
	 */
	private boolean mFirstWordInPhrase = false;
	private boolean mSecondWordInPhrase = false;
	/**
	 * True between the first and second word of a range, so Done can still save a range whose end
	 * was never tapped.
	 */
	private boolean mAddHighlightInProgress = false;
	/**
	 * The range being painted or erased, as verse numbers and word indices. splitHighlight and
	 * handleVerseHighlight also overwrite these before calling addNewHighlight.
	 */
	private int mStartVerse;
	private int mEndVerse;
	private int mStartIndex;
	private int mEndIndex;
	/**
	 * Countdown in ms before the auto-scroll bar hides. Tapping Auto Scroll and moving the seek
	 * bar both reset it to 5000.
	 */
	private int scrollSeekTime=5000;
	/**
	 * True paints with mSelectedColor; false, set by the eraser button, makes the next range trim
	 * or delete existing highlights.
	 */
	protected boolean mAddHighlight = true;
	/**
	 * Bottom padding in pixels under each verse view; onLayout includes it in the scroll offset.
	 */
	private static final int kSpaceBetweenVerses = 6;
	/**
	 * 1 uses the portrait popup and colour bar, 2 the landscape ones; set by changeOrientation.
	 */
	private int mOrientation = 1;
	/**
	 * Four non-breaking spaces that start every verse, so each verse reads as an indented
	 * paragraph.
	 */
	private static final String kParagraphIndent = "&nbsp;&nbsp;&nbsp;&nbsp;";
	/**
	 * Copy of the current verse's content flag, read by setHTML. Value 1 shows a numbered verse,
	 * anything else shows the nonv image link.
	 */
	private int mVerseContent;
	/**
	 * Which panel to restore after rotation: 1 popup menu, 2 colour bar, 3 nothing.
	 */
	private int mSelectedMenu=0;
	/**
	 * Pixel offset of the selected verse, recomputed by onLayout and applied by the delayed scroll
	 * in setVerseContent.
	 */
	private int mScrollPosition = 0;
	/**
	 * Set once the selected verse is reached while building views, which stops the counters below
	 * from growing.
	 */
	private boolean mFoundScrollVerse = false;
	/**
	 * How many views of each list lie above the selected verse; onLayout sums the heights of
	 * exactly these many entries.
	 */
	private int numTextViewsForScroll = 0;
	private int numNonVerseViewsForScroll = 0;
	private int numOtherViewsForScroll = 0;
	private int numTagViewsForScroll = 0;
	/**
	 * Verse to scroll to after loading; -1 means start at the top.
	 */
	private int mSelectedVerseNumber;
	/**
	 * Passed to updateVerseContent so a history bookmark is written for the chapter.
	 */
	private boolean mInsertIntoHistory;
	/**
	 * Day or night mode from persistence. It picks text colours and whether highlights are
	 * background or text-colour spans.
	 */
	private int mViewMode;
	private float mFontSize;
	private int mFontStyle;
	private boolean mFootNoteView = false;
	/**
	 * Book name or abbreviation to book id, built by setupBookTable and read by
	 * processNoteWithRegex.
	 */
	private HashMap<String,Integer> mBookIds = null;
	/**
	 * Each name is a substring to look for in note text. Abbreviations with and without a trailing
	 * period are separate entries. "&amp;" forms are included because note text is still HTML at
	 * this point.
	 */
	private String[] mBookNames={ "Genesis", "Gen.", "Gen",
			"Exodus", "Ex.", "Ex",
			"Leviticus", "Lev.", "Lev",
			"Numbers", "Num.", "Num",
			"Deuteronomy", "Deut.", "Deut",
			"Joshua", "Josh.", "Josh",
			"Judges", "Judg.", "Judg",
			"Ruth",
			"1 Samuel", "1 Sam.", "1 Sam",
			"2 Samuel", "2 Sam.", "2 Sam",
			"1 Kings", "1 Kgs.", "1 Kgs",
			"2 Kings", "2 Kgs.", "2 Kgs",
			"1 Chronicles", "1 Chr.", "1 Chr",
			"2 Chronicles", "2 Chr.", "2 Chr",
			"Ezra",
			"Nehemiah", "Neh.", "Neh",
			"Esther", "Esth.", "Esth",
			"Job",
			"Psalms", "Ps.", "Ps",
			"Proverbs", "Prov.", "Prov",
			"Ecclesiastes", "Eccl.", "Eccl",
			"Song of Solomon", "Song.", "Song",
			"Isaiah", "Isa.", "Isa",
			"Jeremiah", "Jer.", "Jer",
			"Lamentations", "Lam.", "Lam",
			"Ezekiel", "Ezek.", "Ezek",
			"Daniel", "Dan.", "Dan",
			"Hosea",
			"Joel",
			"Amos",
			"Obadiah", "Obad.", "Obad",
			"Jonah",
			"Micah",
			"Nahum",
			"Habakkuk", "Hab.", "Hab",
			"Zephaniah", "Zeph.", "Zeph",
			"Haggai", "Hag.", "Hag",
			"Zechariah", "Zech.", "Zech",
			"Malachi", "Mal.", "Mal",
			"1 John", "1 Jn.", "1 Jn",
			"2 John", "2 Jn.", "2 Jn",
			"3 John", "3 Jn.", "3 Jn",
			"Matthew", "Matt.", "Matt",
			"Mark",
			"Luke",
			"John",
			"Acts",
			"Romans", "Rom.", "Rom",
			"1 Corinthians", "1 Cor.", "1 Cor",
			"2 Corinthians", "2 Cor.", "2 Cor",
			"Galatians", "Gal.", "Gal",
			"Ephesians", "Eph.", "Eph",
			"Philippians", "Philip.", "Philip",
			"Colossians", "Col.", "Col",
			"1 Thessalonians", "1 Thes.", "1 Thes",
			"2 Thessalonians", "2 Thes.", "2 Thes",
			"1 Timothy", "1 Tim.", "1 Tim",
			"2 Timothy", "2 Tim.", "2 Tim",
			"Titus",
			"Philemon", "Philem.", "Philem",
			"Hebrews", "Heb.", "Heb",
			"James",
			"1 Peter", "1 Pet.", "1 Pet",
			"2 Peter", "2 Pet.", "2 Pet",
			"Jude",
			"Revelation", "Rev.", "Rev",
			"1 Nephi", "1 Ne.", "1 Ne", 
			"2 Nephi", "2 Ne.", "2 Ne",
			"Jacob",
			"Enos",
			"Jarom",
			"Omni",
			"Words of Mormon", "W. of M.", "W of M",
			"Mosiah",
			"Alma",
			"Helaman", "Hel.", "Hel",
			"3 Nephi", "3 Ne.", "3 Ne", 
			"4 Nephi", "4 Ne.", "4 Ne",
			"Mormon", "Morm.", "Morm",
			"Ether",
			"Moroni", "Mni.", "Mni",
			"Moro.", "Moro",
			"D&C", "D&amp;C",
			"Doctrine and Covenants", "Doctrine & Covenants",
			"Doctrine &amp; Covenants",
			"Moses",
			"Abraham","Abr.","Abr",
			"JS-M", "Joseph Smith-Matthew",
			"JS-H", "Joseph Smith-History",
			"A of F", "A. of F.",
			"Articles of Faith"
	};
	
	/**
	 * These are the book ids for mBookNames, position by position: three ids for a name
	 * with two abbreviations, one id for a name with none. setupBookTable pairs the two arrays by
	 * index.
	 */
	private int[] mBookNameIds = {
			1,1,1,
			2,2,2,
			3,3,3,
			4,4,4,
			5,5,5,
			6,6,6,
			7,7,7,
			8,
			9,9,9,
			10,10,10,
			11,11,11,
			12,12,12,
			13,13,13,
			14,14,14,
			15,
			16,16,16,
			19,19,19,
			22,
			23,23,23,
			24,24,24,
			25,25,25,
			26,26,26,
			29,29,29,
			30,30,30,
			31,31,31,
			33,33,33,
			34,34,34,
			35,
			36,
			37,
			38,38,38,
			39,
			40,
			41,
			42,42,42,
			43,43,43,
			44,44,44,
			45,45,45,
			46,46,46,
			69,69,69,
			70,70,70,
			71,71,71,
			47,47,47,
			48,
			49,
			50,
			51,
			52,52,52,
			53,53,53,
			54,54,54,
			55,55,55,
			56,56,56,
			57,57,57,
			58,58,58,
			59,59,59,
			60,60,60,
			61,61,61,
			62,62,62,
			63,
			64,64,64,
			65,65,65,
			66,
			67,67,67,
			68,68,68,
			72,
			73,73,73,
			74,74,74,
			75,75,75,
			76,
			77,
			78,
			79,
			80,80,80,
			81,
			82,
			83,83,83,
			84,84,84,
			85,85,85,
			86,86,86,
			87,
			88,88,88,
			88,88,
			89,89,
			89,89,
			89,
			90,
			91,91,91,
			92,92,
			93,93,
			94,94,
			94
	};
	
	/**
	 * References to the menu widgets found in setUp. Fields without a suffix belong to the
	 * portrait panels, while those ending in _1, 1 or Land belong to the landscape panels, and
	 * each pair gets its own click handler.
	 */
	class ViewHolder {
		TextView dayView;
		TextView nightView ;
		TextView autoScrollView; 
		TextView highlightView ;
		TextView mediaView;
		TextView font1;
		TextView font2;
		TextView font3;
		TextView font4 ;
		TextView font5;
		TextView blue ;
		TextView brown ;
		TextView red; 
		TextView green;
		TextView pink;
		TextView purple;
		TextView orange;
		TextView yellow ;
		TextView deleteHL ;
		TextView doneButtonPort;
		LinearLayout colorlayout;
		ScripturesScrollView scrollView;
		LinearLayout linearLayout;
		TextView font4_1;
		TextView font1_1;
		TextView font2_1;
		TextView font3_1;
		TextView font5_1;
		LinearLayout parentlayout;
		TextView blue_1;
		TextView green_1;
		TextView red_1;
		TextView brown_1; 
		TextView purple_1;
		TextView orange_1;
		TextView yellow_1;
		TextView highlightView1;
		TextView deleteHL_1;
		TextView pink_1;
		TextView doneButtonLand;
		TextView dayView1;
		TextView nightView1;
		TextView autoScrollView1;
		TextView mediaView1;
	}
	
	/**
	 * Loads and builds the chapter with the given id straight away. verseNumber is the verse to
	 * scroll to (-1 for none), and footnoteView switches both the verse query and the background
	 * handling. Throws DataBaseException when the chapter has no verses.
	 */
	public VerseAdapterView(Context context, int id, boolean insertHistory, int verseNumber, String footnoteTitle, boolean footnoteView, TitleComponent titlebar)throws DataBaseException {
		super(context);
		mContext = context;
		mChapterId = id;
		mFootnoteTitle = footnoteTitle;
		mFootNoteView = footnoteView;
		mInsertIntoHistory = insertHistory;
		mSelectedVerseNumber = verseNumber;
		mTitlebar = titlebar;
		//reset
		numTextViewsForScroll = 0;
		// Counts of views above the selected verse must start at zero, because setVerseContent
		// only increments them.
		numNonVerseViewsForScroll = 0;
		numOtherViewsForScroll = 0;
		numTagViewsForScroll = 0;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// setUp looks up every popup, colour bar, seek bar and scroll view inside this inflated
		// layout.
		mVerseView = inflater.inflate(R.layout.transparentview,   null); 
		this.addView(mVerseView); 
		// Font size, view mode and style must be read before setUp, which marks the selected size
		// button and sets the background from mViewMode and mFootNoteView.
		mFontSize = ScripturesConstants.sPersistence.getFontSize();
		mViewMode = ScripturesConstants.sPersistence.getViewMode();
		mFontStyle = ScripturesConstants.sPersistence.getFontStyle();
		// setUp must come first, because setVerseContent uses holder and mGestureListener, both
		// made there.
		setUp();
		setupBookTable();
		setVerseContent(id, mInsertIntoHistory); 
	}

	/**
	 * Gives every <img> the nonv drawable at its own size, whatever the src attribute says.
	 */
	private class ImageGetter implements Html.ImageGetter {
	   
	    public Drawable getDrawable(String source) {
	        Drawable drawable = null;
	        drawable = VerseAdapterView.this.getResources().getDrawable(R.drawable.nonv);
	        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
	        return drawable;
	    }
	};
	
	/**
	 * Icon getter for inline note rows; any src gives the notes icon.
	 */
	private class NoteImageGetter implements Html.ImageGetter {
	   
	    public Drawable getDrawable(String source) {
	        Drawable drawable = null;
	        drawable = VerseAdapterView.this.getResources().getDrawable(R.drawable.notes_16px);
	        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
	        return drawable;
	    }
	};
	
	/**
	 * Icon getter for inline tag rows; any src gives the tags icon.
	 */
	private class TagImageGetter implements Html.ImageGetter {
	   
	    public Drawable getDrawable(String source) {
	        Drawable drawable = null;
	        drawable = VerseAdapterView.this.getResources().getDrawable(R.drawable.tags_16px);
	        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
	        return drawable;
	    }
	};
	
	/**
	 * Chooses the icon by mCitationImageIndex, not by the img src, so one getter serves every
	 * verse as long as the index is set just before the HTML is parsed.
	 */
	private class CitationImageGetter implements Html.ImageGetter {
		   
	    public Drawable getDrawable(String source) {
	        Drawable drawable = null;
	        if (mCitationImageIndex >= 0 && mCitationImageIndex < kCitationImageId.length) {
	        	try {
	        		drawable = VerseAdapterView.this.getResources().getDrawable(kCitationImageId[mCitationImageIndex]);
	        		// (mFontSize / 2) / mFontSize is 0.5 for any nonzero size, so a 40 x 40 icon
	        		// is drawn at 20 x 20.
	        		int width = (int)(drawable.getIntrinsicWidth() * ((mFontSize/2.0f)/mFontSize));
	        		int height = (int)(drawable.getIntrinsicHeight() * ((mFontSize/2.0f)/mFontSize));
	        		drawable.setBounds(0, 0, width, height);
	        	}
	        	catch (Exception ex) {
	        		ex.printStackTrace();
	        	}
	        }
	        else {
		        // An index outside the table falls back to the first citation icon, drawn at the
		        // same half size.
		        try {
		        	drawable = VerseAdapterView.this.getResources().getDrawable(kCitationImageId[0]);
		        	int width = (int)(drawable.getIntrinsicWidth() * ((mFontSize/2.0f)/mFontSize));
	        		int height = (int)(drawable.getIntrinsicHeight() * ((mFontSize/2.0f)/mFontSize));
	        		drawable.setBounds(0, 0, width, height);
		        }
		        catch(Exception ex) {
		        	Log.e("VerseAdapterView", "Threw exception in VerseAdapterView.CitationImageGetter - trying to set image the second time - message: " + ex.getMessage());
		        	ex.printStackTrace();
		        }
	        }
	        // May return null when both attempts throw; the exception is only printed.
	        return drawable;
	    }
	    
	}
	
	/**
	 * On every layout, rebuilds mScrollPosition as the summed height of the views counted above
	 * the selected verse. Verse views use line height times line count plus bottom padding; for
	 * example, three counted views of two 20 px lines with 6 px padding give 3 x 46 = 138.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		mScrollPosition = 0;
		// Summing each list separately works because only the counts of views above the target
		// verse matter, not their order on screen.
		for (int i=0; (i < mTextViews.size() && i < numTextViewsForScroll); i++) {
			TextView textView = mTextViews.get(i);
			int lineHeight = textView.getLineHeight();
			int bottomPadding = textView.getPaddingBottom();
			int height = lineHeight * textView.getLineCount() + bottomPadding;
			mScrollPosition += height;
		}
		for (int i=0; i < mNonVerseViews.size() && i < numNonVerseViewsForScroll; i++) {
			TextView textView = mNonVerseViews.get(i);
			int height = textView.getHeight();
			int padding = textView.getPaddingBottom() + textView.getPaddingTop();
			height += padding;
			mScrollPosition += height;
		}
		// Note and tag rows use lines times line height with no padding term.
		for (int i=0; i < mOtherViews.size() && i < numOtherViewsForScroll; i++) {
			TextView textView = mOtherViews.get(i);
			int lineHeight = textView.getLineHeight();
			int height = lineHeight * textView.getLineCount();
			mScrollPosition += height;
		}
		for (int i=0; i < mTagViews.size() && i < numTagViewsForScroll; i++) {
			TextView textView = mTagViews.get(i);
			int lineHeight = textView.getLineHeight();
			int height = lineHeight * textView.getLineCount();
			mScrollPosition += height;
		}

	}
	
	/**
	 * Constructor used when inflating from XML. It builds the menus but loads no chapter and reads
	 * no font or mode from persistence, so setVerseContent has to be called before anything is
	 * shown.
	 */
	public VerseAdapterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mVerseView = inflater.inflate(R.layout.transparentview,   null);
		this.addView(mVerseView);
		setUp();
		setupBookTable();
	}
	
	/**
	 * Finds every panel and button, hides the colour bars and auto-scroll bar, and wires all
	 * listeners. It also creates mGestureListener, which setVerseContent later attaches to the
	 * verse, summary and note views.
	 */
	private void setUp(){ 
		animShow = AnimationUtils.loadAnimation(mContext, R.anim.popup_show);
		animHide = AnimationUtils.loadAnimation(mContext, R.anim.popup_hide);
		mPopupPortrait = (LinearLayout)mVerseView.findViewById(R.id.lin2);
		mPopupLandscape = (LinearLayout)mVerseView.findViewById(R.id.lin2_Landscape);
		mPopupCitation = (LinearLayout)mVerseView.findViewById(R.id.citationLayout);
		holder = new ViewHolder();
		holder.scrollView = (ScripturesScrollView)mVerseView.findViewById(R.id.scroll);
		holder.linearLayout = (LinearLayout)mVerseView.findViewById(R.id.lin1);
		holder.parentlayout = (LinearLayout)mVerseView.findViewById(R.id.parentlayout);
		mColorLayoutPortrait = (LinearLayout)mVerseView.findViewById(R.id.colorLayout);
		mColorLayoutLandscape = (LinearLayout)mVerseView.findViewById(R.id.colorLayout_Landscape);
		// Both colour bars start hidden; the Highlight menu item shows the one for the current
		// orientation.
		mColorLayoutPortrait.setVisibility(View.GONE);
		mColorLayoutPortrait.startAnimation(animHide);
		mColorLayoutLandscape.setVisibility(View.GONE);
		mColorLayoutLandscape.startAnimation(animHide);
		// Hidden until Auto Scroll is tapped, after which a timer thread hides it again.
		autoScrollBar = (LinearLayout)mVerseView.findViewById(R.id.autoScrollSeekBar);
		autoScrollBar.setVisibility(View.GONE);
		mAutoScrollSpeed = ScripturesConstants.sPersistence.getAutoScrollSpeed();
		autoSeek = (SeekBar)mVerseView.findViewById(R.id.autoSeekBar);
		autoSeek.setProgress(mAutoScrollSpeed);
		// Seek bar changes take effect at once and restart the 5 s hide countdown; the speed is
		// persisted only when the finger lifts.
		autoSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				ScripturesConstants.sPersistence.setAutoScrollSpeed(seekBar.getProgress());
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				mAutoScrollSpeed = progress;
				scrollSeekTime = 5000;
				
			}
		});
		// Portrait popup menu items; the landscape copies follow.
		holder.dayView =(TextView) mVerseView.findViewById(R.id.Day);
		holder.nightView =(TextView) mVerseView.findViewById(R.id.Night);
		holder.autoScrollView = (TextView)mVerseView.findViewById(R.id.AutoScroll);
		holder.highlightView = (TextView)mVerseView.findViewById(R.id.Highlight);
		holder.mediaView = (TextView)mVerseView.findViewById(R.id.Media);
		
		holder.dayView1 =(TextView) mVerseView.findViewById(R.id.Day_Landscape);
		holder.nightView1 =(TextView) mVerseView.findViewById(R.id.Night_Landscape);
		holder.autoScrollView1 = (TextView)mVerseView.findViewById(R.id.AutoScroll_Landscape);
		holder.highlightView1 = (TextView)mVerseView.findViewById(R.id.Highlight_Landscape);
		holder.mediaView1 = (TextView)mVerseView.findViewById(R.id.Media_Landscape);

		// In footnote view the background follows the view mode; otherwise it starts out black.
		if (mFootNoteView) {
			if (mViewMode == ScripturesConstants.kViewModeDay) {
				holder.parentlayout.setBackgroundColor(0xffffffff);
			}
			else {
				holder.parentlayout.setBackgroundColor(0xff000000);
			}
		}
		else {
			holder.parentlayout.setBackgroundColor(0xff000000);
		}
		
		// Five font-size buttons per orientation, one for each of the sizes 13, 14, 16, 18 and 20.
		holder.font1 = (TextView)mVerseView.findViewById(R.id.font1);
		holder.font2 = (TextView)mVerseView.findViewById(R.id.font2); 
		holder.font3 = (TextView)mVerseView.findViewById(R.id.font3);
		holder.font4 = (TextView)mVerseView.findViewById(R.id.font4);
		holder.font5 = (TextView)mVerseView.findViewById(R.id.font5);
		
		holder.font1_1 = (TextView)mVerseView.findViewById(R.id.font1_Landscape);
		holder.font2_1 = (TextView)mVerseView.findViewById(R.id.font2_Landscape); 
		holder.font3_1 = (TextView)mVerseView.findViewById(R.id.font3_Landscape);
		holder.font4_1 = (TextView)mVerseView.findViewById(R.id.font4_Landscape);
		holder.font5_1 = (TextView)mVerseView.findViewById(R.id.font5_Landscape);
	     
		 // Only these exact sizes mark a button, so any other stored size leaves all five
		 // unselected. The float compares are exact because the sizes are stored from these same
		 // literals.
		 if(mFontSize == 13.0f) {
			 holder.font1.setBackgroundResource(R.drawable.size1_sel);
			 holder.font1_1.setBackgroundResource(R.drawable.size1_sel);
		 }
		 if(mFontSize == 14.0f) {
			 holder.font2.setBackgroundResource(R.drawable.size2_sel);
			 holder.font2_1.setBackgroundResource(R.drawable.size2_sel);
		 }
		 if(mFontSize == 16.0f) {
			 holder.font3.setBackgroundResource(R.drawable.size3_sel);
			 holder.font3_1.setBackgroundResource(R.drawable.size3_sel);
		 }
		 if(mFontSize == 18.0f) {
			 holder.font4.setBackgroundResource(R.drawable.size4_sel);
			 holder.font4_1.setBackgroundResource(R.drawable.size4_sel);
		 }
		 if(mFontSize == 20.0f) {
			 holder.font5.setBackgroundResource(R.drawable.size5_sel);
			 holder.font5_1.setBackgroundResource(R.drawable.size5_sel);
		 }
	     
		 // Done ends highlighting and saves a pending single-word range.
		 holder.doneButtonPort = (TextView)mVerseView.findViewById(R.id.done);
		 
		 holder.yellow = (TextView)mVerseView.findViewById(R.id.yellow);
		 holder.blue = (TextView)mVerseView.findViewById(R.id.blue);
		 holder.green = (TextView)mVerseView.findViewById(R.id.green);
		 holder.red = (TextView)mVerseView.findViewById(R.id.red);
		 holder.brown = (TextView)mVerseView.findViewById(R.id.brown);
		 holder.purple = (TextView)mVerseView.findViewById(R.id.purple);
		 holder.pink = (TextView)mVerseView.findViewById(R.id.pink);
		 holder.orange = (TextView)mVerseView.findViewById(R.id.orange);
		 holder.deleteHL=(TextView)mVerseView.findViewById(R.id.erase);
		 
		 holder.yellow_1 = (TextView)mVerseView.findViewById(R.id.yellow_land);
		 holder.blue_1 = (TextView)mVerseView.findViewById(R.id.blue_land);
		 holder.green_1 = (TextView)mVerseView.findViewById(R.id.green_land);
		 holder.red_1 = (TextView)mVerseView.findViewById(R.id.red_land);
		 holder.brown_1 = (TextView)mVerseView.findViewById(R.id.brown_land);
		 holder.purple_1 = (TextView)mVerseView.findViewById(R.id.purple_land);
		 holder.pink_1 = (TextView)mVerseView.findViewById(R.id.pink_land);
		 holder.orange_1 = (TextView)mVerseView.findViewById(R.id.orange_land);
		 holder.deleteHL_1=(TextView)mVerseView.findViewById(R.id.erase_land);
		 
		 holder.doneButtonLand = (TextView)mVerseView.findViewById(R.id.done_land);
		 
		 // Every font button stores its size, closes the popup and calls setupFontSizes. Portrait
		 // handlers re-mark only the portrait buttons, and landscape handlers only the landscape
		 // set.
		 holder.font1.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				mSelectedMenu=3;
				mFontSize = 13.0f;
				ScripturesConstants.sPersistence.setFontSize(mFontSize);
				mPopupMenuOpen = !mPopupMenuOpen;
				mPopupPortrait.setVisibility(View.GONE);
				mPopupPortrait.startAnimation(animHide);
				mPopupLandscape.setVisibility(View.GONE);
				holder.font1.setBackgroundResource(R.drawable.size1_sel);
				holder.font2.setBackgroundResource(R.drawable.size2);
				holder.font3.setBackgroundResource(R.drawable.size3);
				holder.font4.setBackgroundResource(R.drawable.size4);
				holder.font5.setBackgroundResource(R.drawable.size5);
				setupFontSizes();
			}
		});
		 
		 holder.font1_1.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					mSelectedMenu=3;
					mFontSize = 13.0f;
					ScripturesConstants.sPersistence.setFontSize(mFontSize);
					mPopupMenuOpen = !mPopupMenuOpen;
					mPopupPortrait.setVisibility(View.GONE);
					mPopupLandscape.setVisibility(View.GONE);
					mPopupLandscape.startAnimation(animHide);
					holder.font1_1.setBackgroundResource(R.drawable.size1_sel);
					holder.font2_1.setBackgroundResource(R.drawable.size2);
					holder.font3_1.setBackgroundResource(R.drawable.size3);
					holder.font4_1.setBackgroundResource(R.drawable.size4);
					holder.font5_1.setBackgroundResource(R.drawable.size5);
					setupFontSizes();
				}
			});
		 
		 holder.font2.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					mSelectedMenu=3;
					mFontSize = 14.0f;
					ScripturesConstants.sPersistence.setFontSize(mFontSize);
					holder.font1.setBackgroundResource(R.drawable.size1);
					holder.font2.setBackgroundResource(R.drawable.size2_sel);
					holder.font3.setBackgroundResource(R.drawable.size3);
					holder.font4.setBackgroundResource(R.drawable.size4);
					holder.font5.setBackgroundResource(R.drawable.size5);
					mPopupMenuOpen = !mPopupMenuOpen;
					mPopupPortrait.setVisibility(View.GONE);
					mPopupPortrait.startAnimation(animHide);
					mPopupLandscape.setVisibility(View.GONE);
					setupFontSizes();
				}
			});
		 
		 holder.font2_1.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					mSelectedMenu=3;
					mFontSize = 14.0f;
					ScripturesConstants.sPersistence.setFontSize(mFontSize);
					holder.font1_1.setBackgroundResource(R.drawable.size1);
					holder.font2_1.setBackgroundResource(R.drawable.size2_sel);
					holder.font3_1.setBackgroundResource(R.drawable.size3);
					holder.font4_1.setBackgroundResource(R.drawable.size4);
					holder.font5_1.setBackgroundResource(R.drawable.size5);
					mPopupMenuOpen = !mPopupMenuOpen;
					mPopupPortrait.setVisibility(View.GONE);
					mPopupLandscape.setVisibility(View.GONE);
					mPopupLandscape.startAnimation(animHide);
					setupFontSizes();
				}
			});
		 
		 holder.font3.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					mSelectedMenu=3;
					mFontSize = 16.0f;
					ScripturesConstants.sPersistence.setFontSize(mFontSize);
					holder.font1.setBackgroundResource(R.drawable.size1);
					holder.font2.setBackgroundResource(R.drawable.size2);
					holder.font3.setBackgroundResource(R.drawable.size3_sel);
					holder.font4.setBackgroundResource(R.drawable.size4);
					holder.font5.setBackgroundResource(R.drawable.size5);
					mPopupMenuOpen = !mPopupMenuOpen;
					mPopupPortrait.setVisibility(View.GONE);
					mPopupPortrait.startAnimation(animHide);
					mPopupLandscape.setVisibility(View.GONE);
					setupFontSizes();
				}
			});
		 
		 holder.font3_1.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					mSelectedMenu=3;
					mFontSize = 16.0f;
					ScripturesConstants.sPersistence.setFontSize(mFontSize);
					holder.font1_1.setBackgroundResource(R.drawable.size1);
					holder.font2_1.setBackgroundResource(R.drawable.size2);
					holder.font3_1.setBackgroundResource(R.drawable.size3_sel);
					holder.font4_1.setBackgroundResource(R.drawable.size4);
					holder.font5_1.setBackgroundResource(R.drawable.size5);
					mPopupMenuOpen = !mPopupMenuOpen;
					mPopupPortrait.setVisibility(View.GONE);
					mPopupLandscape.setVisibility(View.GONE);
					mPopupLandscape.startAnimation(animHide);
					setupFontSizes();
				}
			});
		
		 holder.font4.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					mSelectedMenu=3;
					mFontSize = 18.0f;
					ScripturesConstants.sPersistence.setFontSize(mFontSize);
					holder.font1.setBackgroundResource(R.drawable.size1);
					holder.font2.setBackgroundResource(R.drawable.size2);
					holder.font3.setBackgroundResource(R.drawable.size3);
					holder.font4.setBackgroundResource(R.drawable.size4_sel);
					holder.font5.setBackgroundResource(R.drawable.size5);
					mPopupMenuOpen = !mPopupMenuOpen;
					mPopupPortrait.setVisibility(View.GONE);
					mPopupPortrait.startAnimation(animHide);
					mPopupLandscape.setVisibility(View.GONE);
					setupFontSizes();
				}
			});
		 
		 holder.font4_1.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					mSelectedMenu=3;
					mFontSize = 18.0f;
					ScripturesConstants.sPersistence.setFontSize(mFontSize);
					holder.font1_1.setBackgroundResource(R.drawable.size1);
					holder.font2_1.setBackgroundResource(R.drawable.size2);
					holder.font3_1.setBackgroundResource(R.drawable.size3);
					holder.font4_1.setBackgroundResource(R.drawable.size4_sel);
					holder.font5_1.setBackgroundResource(R.drawable.size5);
					mPopupMenuOpen = !mPopupMenuOpen;
					mPopupPortrait.setVisibility(View.GONE);
					mPopupLandscape.setVisibility(View.GONE);
					mPopupLandscape.startAnimation(animHide);
					setupFontSizes();
				}
			});
		 
		 holder.font5.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					mSelectedMenu=3;
					mFontSize = 20.0f;
					ScripturesConstants.sPersistence.setFontSize(mFontSize);
					holder.font1.setBackgroundResource(R.drawable.size1);
					holder.font2.setBackgroundResource(R.drawable.size2);
					holder.font3.setBackgroundResource(R.drawable.size3);
					holder.font4.setBackgroundResource(R.drawable.size4);
					holder.font5.setBackgroundResource(R.drawable.size5_sel);
					mPopupMenuOpen = !mPopupMenuOpen;
					mPopupPortrait.setVisibility(View.GONE);
					mPopupPortrait.startAnimation(animHide);
					mPopupLandscape.setVisibility(View.GONE);
					setupFontSizes();
				}
			});
		 
		 holder.font5_1.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					mSelectedMenu=3;
					mFontSize = 20.0f;
					ScripturesConstants.sPersistence.setFontSize(mFontSize);
					holder.font1_1.setBackgroundResource(R.drawable.size1);
					holder.font2_1.setBackgroundResource(R.drawable.size2);
					holder.font3_1.setBackgroundResource(R.drawable.size3);
					holder.font4_1.setBackgroundResource(R.drawable.size4);
					holder.font5_1.setBackgroundResource(R.drawable.size5_sel);
					mPopupMenuOpen = !mPopupMenuOpen;
					mPopupPortrait.setVisibility(View.GONE);
					mPopupLandscape.setVisibility(View.GONE);
					mPopupLandscape.startAnimation(animHide);
					setupFontSizes();
				}
			});
		 
		 // Day mode recolours verse, note and tag views and the menu labels. It then calls
		 // selectHighlights because highlights are background spans in day mode but text-colour
		 // spans in night mode, and finally switches standout backgrounds.
		 holder.dayView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mSelectedMenu=3;
				mViewMode = ScripturesConstants.kViewModeDay;
				ScripturesConstants.sPersistence.setViewMode(mViewMode);
				holder.dayView.setTextColor(Color.BLUE);
				holder.highlightView.setTextColor(Color.WHITE);
				holder.highlightView1.setTextColor(Color.WHITE);
				holder.mediaView.setTextColor(Color.WHITE);
				holder.mediaView1.setTextColor(Color.WHITE);
			    holder.autoScrollView.setTextColor(Color.WHITE);
			    holder.nightView.setTextColor(Color.WHITE);
			    holder.parentlayout.setBackgroundColor(0xffffffff);
			    // The summary is in mTextViews, so it is recoloured too.
			    for(TextView view : mTextViews) {
			    	view.setTextColor(Color.BLACK);
			    	view.setLinkTextColor(Color.rgb(0, 88, 166));
		    	}	
			    for(TextView view : mOtherViews) {
			    	view.setTextColor(Color.BLACK);
			    	view.setLinkTextColor(Color.rgb(0, 88, 166));
		    	}
			    for(TextView view : mTagViews) {
			    	view.setTextColor(Color.BLACK);
			    	view.setLinkTextColor(Color.rgb(0, 88, 166));
		    	}
			    // Must run after mViewMode changes: selectRangeInVerse reads the mode to decide
			    // which kind of span to draw.
			    selectHighlights();
				swapVerseStandouts();
				mPopupMenuOpen = !mPopupMenuOpen;
				mPopupPortrait.setVisibility(View.GONE);
				mPopupPortrait.startAnimation(animHide);
				mPopupLandscape.setVisibility(View.GONE);
			}
		});
		 
		 // Landscape day handler; it does the same view updates but leaves the menu label colours
		 // alone.
		 holder.dayView1.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mSelectedMenu=3;
				mViewMode = ScripturesConstants.kViewModeDay;
				ScripturesConstants.sPersistence.setViewMode(mViewMode);
				holder.parentlayout.setBackgroundColor(0xffffffff);
				for(TextView view : mTextViews) {
					view.setTextColor(Color.BLACK);
					view.setLinkTextColor(Color.rgb(0, 88, 166));
					
				}	
				
				for(TextView view : mOtherViews) {
					view.setTextColor(Color.BLACK);
					view.setLinkTextColor(Color.rgb(0, 88, 166));
				}
				
				for(TextView view : mTagViews) {
				    view.setTextColor(Color.BLACK);
					view.setLinkTextColor(Color.rgb(0, 88, 166));
				}
				
				selectHighlights();
				swapVerseStandouts();
				
				mPopupMenuOpen = !mPopupMenuOpen;
				mPopupPortrait.setVisibility(View.GONE);
				mPopupLandscape.setVisibility(View.GONE);
				mPopupLandscape.startAnimation(animHide);
			}
		});
		 // Night mode mirrors the day handler with white text, light grey links and a black
		 // background.
		 holder.nightView.setOnClickListener(new OnClickListener() {
			
				@Override
				public void onClick(View v) {
					mSelectedMenu=3;
					mViewMode = ScripturesConstants.kViewModeNight;
					ScripturesConstants.sPersistence.setViewMode(mViewMode);
					holder.nightView.setTextColor(Color.BLUE);
					holder.highlightView.setTextColor(Color.WHITE);
					holder.highlightView1.setTextColor(Color.WHITE);
					holder.mediaView.setTextColor(Color.WHITE);
					holder.mediaView1.setTextColor(Color.WHITE);
					holder.dayView.setTextColor(Color.WHITE);
					holder.autoScrollView.setTextColor(Color.WHITE);
					holder.parentlayout.setBackgroundColor(0xff000000);
					for(TextView view : mTextViews) {
						view.setTextColor(Color.WHITE);
						view.setLinkTextColor(Color.rgb(204, 204, 204));
					}	
					for(TextView view : mOtherViews) {
						view.setTextColor(Color.WHITE);
						view.setLinkTextColor(Color.rgb(204, 204, 204));
				    }
					for(TextView view : mTagViews) {
						view.setTextColor(Color.WHITE);
						view.setLinkTextColor(Color.rgb(204, 204, 204));
					}
					selectHighlights();
					swapVerseStandouts();
					
					mPopupMenuOpen = !mPopupMenuOpen;
					mPopupPortrait.setVisibility(View.GONE);
					mPopupPortrait.startAnimation(animHide);
					mPopupLandscape.setVisibility(View.GONE);
					
				}
			});
		 
		 // Landscape night handler, without the menu label changes.
		 holder.nightView1.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mSelectedMenu=3;
					mViewMode = ScripturesConstants.kViewModeNight;
					ScripturesConstants.sPersistence.setViewMode(mViewMode);
					holder.parentlayout.setBackgroundColor(0xff000000);
					for(TextView view : mTextViews) {
						view.setTextColor(Color.WHITE);
						view.setLinkTextColor(Color.rgb(204, 204, 204));
					}	
					for(TextView view : mOtherViews) {
						view.setTextColor(Color.WHITE);
						view.setLinkTextColor(Color.rgb(204, 204, 204));
				    }
					
					for(TextView view : mTagViews) {
						view.setTextColor(Color.WHITE);
						view.setLinkTextColor(Color.rgb(204, 204, 204));
					}
					
					selectHighlights();
					swapVerseStandouts();
					mPopupMenuOpen = !mPopupMenuOpen;
					mPopupPortrait.setVisibility(View.GONE);
					mPopupLandscape.setVisibility(View.GONE);
					mPopupLandscape.startAnimation(animHide);
				}
			});
		 
		 // Starts auto-scroll and shows its seek bar. A second thread counts scrollSeekTime down
		 // and then asks autoScrollHandler to hide the bar again.
		 holder.autoScrollView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mSelectedMenu=3;
				holder.autoScrollView.setTextColor(Color.BLUE);
				holder.highlightView.setTextColor(Color.WHITE);
				holder.highlightView1.setTextColor(Color.WHITE);
				holder.mediaView.setTextColor(Color.WHITE);
				holder.mediaView1.setTextColor(Color.WHITE);
				holder.dayView.setTextColor(Color.WHITE);
				holder.nightView.setTextColor(Color.WHITE);
				// Flipped on every tap; autoScrollHandler hides the bar only while it is true.
				mAutoScrollBarShown = !mAutoScrollBarShown;
				scrollSeekTime = 5000;
				scrollThread = new Thread( new Runnable() {
					
					public void run() {
						// Rechecks mAutoScrolling after each sleep, so stopping takes effect
						// within one interval; an interrupt just ends the current sleep early.
						while (mAutoScrolling) {
							try {
								// With speed 10 the loop sleeps 90 ms per one-pixel step, about 11
								// pixels a second; a higher speed means a shorter sleep.
								Thread.sleep(100 - mAutoScrollSpeed);
								scrollHandler.sendMessage(Message.obtain(scrollHandler, 1));
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				});
				
				// Only a tap while idle starts the loops; a tap during scrolling just shows the
				// bar again and resets the countdown.
				if (!mAutoScrolling) {
					mAutoScrolling = true;
					scrollThread.start();
				    Thread hideBarThread = new Thread(new Runnable() {
						
						@Override
						public void run() {
							try {
								// Counts down in 500 ms steps, so 5000 takes ten steps, about 5 s.
								// Seek-bar moves reset it to 5000 and keep it a multiple of 500,
								// so the loop still ends at exactly 0.
								while(scrollSeekTime != 0 ){
									scrollSeekTime = scrollSeekTime - 500;
									Thread.sleep(500);
								}
								// The message is handled on the thread that created the handler,
								// where the bar can be hidden.
								autoScrollHandler.sendMessage(Message.obtain(autoScrollHandler)); 
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					});
				    hideBarThread.start(); 
				} 
				// Any open menu or colour bar closes so only the seek bar stays on screen.
				mPopupMenuOpen = !mPopupMenuOpen;
				mPopupPortrait.setVisibility(View.GONE);
				mPopupLandscape.setVisibility(View.GONE);
				mColorLayoutLandscape.setVisibility(View.GONE);
				mColorLayoutPortrait.setVisibility(View.GONE);
				autoScrollBar.setVisibility(View.VISIBLE);
				autoScrollBar.startAnimation(animShow);
				
			}
		});
	
		 // Landscape Auto Scroll item; it runs the same threads without changing the label
		 // colours.
		 holder.autoScrollView1.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mSelectedMenu=3;
					mAutoScrollBarShown = !mAutoScrollBarShown;
					scrollSeekTime = 5000;
					scrollThread = new Thread( new Runnable() {
						
						public void run() {
							while (mAutoScrolling) {
								try {
									Thread.sleep(100 - mAutoScrollSpeed);
									scrollHandler.sendMessage(Message.obtain(scrollHandler, 1));
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
					});
					
					if (!mAutoScrolling) {
						mAutoScrolling = true;
						scrollThread.start();
						Thread hideBarThread = new Thread(new Runnable() {
							
							@Override
							public void run() {
								try {
									while(scrollSeekTime != 0 ){
										
										scrollSeekTime = scrollSeekTime - 500;
										
										Thread.sleep(500);
									}
									
									autoScrollHandler.sendMessage(Message.obtain(autoScrollHandler)); 
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						});
						hideBarThread.start(); 
					} 
					mPopupMenuOpen = !mPopupMenuOpen;
					mPopupPortrait.setVisibility(View.GONE);
					mPopupLandscape.setVisibility(View.GONE);
					mColorLayoutLandscape.setVisibility(View.GONE);
					mColorLayoutPortrait.setVisibility(View.GONE);
					autoScrollBar.setVisibility(View.VISIBLE);
					autoScrollBar.startAnimation(animShow);
					
				}
			});
		 
		 // Starts highlight mode: the next lift on a verse marks the first word, and the portrait
		 // colour bar opens.
		 holder.highlightView.setOnClickListener(new OnClickListener() {
			
				@Override
				public void onClick(View v) {
					mSelectedMenu=2;
					holder.highlightView.setTextColor(Color.BLUE);
					holder.dayView.setTextColor(Color.WHITE);
					holder.nightView.setTextColor(Color.WHITE);
					holder.autoScrollView.setTextColor(Color.WHITE);
					mHighlighting = true;
					mFirstWordInPhrase = true;
					mPopupPortrait.setVisibility(View.GONE);
					mPopupLandscape.setVisibility(View.GONE);
					mColorLayoutPortrait.setVisibility(View.VISIBLE);
					mColorLayoutPortrait.startAnimation(animShow);
					mColorLayoutLandscape.setVisibility(View.GONE);
				}
		    });
		 
		 // Landscape version; opens the landscape colour bar instead.
		 holder.highlightView1.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mSelectedMenu=2;
					holder.highlightView1.setTextColor(Color.BLUE);
					holder.dayView.setTextColor(Color.WHITE);
					holder.nightView.setTextColor(Color.WHITE);
					holder.autoScrollView.setTextColor(Color.WHITE);
					mHighlighting = true;
					mFirstWordInPhrase = true;
					mPopupPortrait.setVisibility(View.GONE);
					mPopupLandscape.setVisibility(View.GONE);
					mColorLayoutPortrait.setVisibility(View.GONE);
					mColorLayoutLandscape.setVisibility(View.VISIBLE);
					mColorLayoutLandscape.startAnimation(animShow);
				}
			});
		 
		 // Switches to erase mode: the next two-word range calls updateHighlights instead of
		 // saving a new highlight.
		 holder.deleteHL.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setDefaultIcons();
					holder.deleteHL.setBackgroundResource(R.drawable.erase_sel);
					holder.yellow.setBackgroundResource(R.drawable.yellow);
					holder.blue.setBackgroundResource(R.drawable.blue);
					holder.green.setBackgroundResource(R.drawable.green);
					holder.red.setBackgroundResource(R.drawable.red);
					holder.brown.setBackgroundResource(R.drawable.brown);
					holder.purple.setBackgroundResource(R.drawable.purple);
					holder.pink.setBackgroundResource(R.drawable.pink);
					holder.orange.setBackgroundResource(R.drawable.orange);
					// Erase mode lasts until a colour button sets this back to true.
					mAddHighlight = false;
					
				}
			});
		 
		 holder.deleteHL_1.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setDefaultIcons();
					holder.deleteHL_1.setBackgroundResource(R.drawable.erase_sel);
					holder.yellow_1.setBackgroundResource(R.drawable.yellow);
					holder.blue_1.setBackgroundResource(R.drawable.blue);
					holder.green_1.setBackgroundResource(R.drawable.green);
					holder.red_1.setBackgroundResource(R.drawable.red);
					holder.brown_1.setBackgroundResource(R.drawable.brown);
					holder.purple_1.setBackgroundResource(R.drawable.purple);
					holder.pink_1.setBackgroundResource(R.drawable.pink);
					holder.orange_1.setBackgroundResource(R.drawable.orange);
					mAddHighlight = false;
					
				}
			});
		 
		 // Ends highlight mode and closes every panel. If only the first word of a range was
		 // tapped, that range, whose start equals its end, is saved and repainted.
		 holder.doneButtonPort.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mSelectedMenu=3;
					mHighlighting = false;
					mPopupMenuOpen = !mPopupMenuOpen;
					mPopupPortrait.setVisibility(View.GONE);
					if (!mFootNoteView) {
						mPopupPortrait.startAnimation(animHide);
					}
					mPopupLandscape.setVisibility(View.GONE);
					mColorLayoutPortrait.setVisibility(View.GONE);
					mColorLayoutPortrait.startAnimation(animHide);
					mColorLayoutLandscape.setVisibility(View.GONE);
					holder.highlightView.setTextColor(Color.WHITE);
					holder.mediaView.setTextColor(Color.WHITE);
					// mStartVerse and mStartIndex were set by the first tap and mEnd* copied from
					// them, so this saves a one-word highlight.
					if (mAddHighlightInProgress) {
						addNewHighlight();
						selectHighlights();
						mAddHighlightInProgress = false;
					}
					// Restores the title bar's chapter navigation, which onDoubleTap hid when the
					// popup opened.
					mTitlebar.hidePagesButton();
					mTitlebar.showNextPrevButtons();
				}
				
			});
		 
		 // Landscape Done button with the same saving rule.
		 holder.doneButtonLand.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mSelectedMenu=3;
					mHighlighting = false;
					mPopupMenuOpen = !mPopupMenuOpen;
					mPopupPortrait.setVisibility(View.GONE);
					mPopupLandscape.setVisibility(View.GONE);
					if (!mFootNoteView) {
						mPopupLandscape.startAnimation(animHide);
					}
					mColorLayoutLandscape.setVisibility(View.GONE);
					mColorLayoutLandscape.startAnimation(animHide);
					mColorLayoutPortrait.setVisibility(View.GONE);
					holder.highlightView1.setTextColor(Color.WHITE);
					holder.mediaView1.setTextColor(Color.WHITE);
					if (mAddHighlightInProgress) {
						addNewHighlight();
						selectHighlights();
						mAddHighlightInProgress = false;
					}
					mTitlebar.hidePagesButton();
					mTitlebar.showNextPrevButtons();
				}
				
			});
		 
		 // Each colour button stores its code in the static mSelectedColor, marks only itself as
		 // selected and leaves erase mode.
		 holder.yellow.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setDefaultIcons();
					holder.yellow.setBackgroundResource(R.drawable.yellow_sel);
					mSelectedColor = kYellowColor;
					holder.blue.setBackgroundResource(R.drawable.blue);
					holder.green.setBackgroundResource(R.drawable.green);
					holder.red.setBackgroundResource(R.drawable.red);
					holder.brown.setBackgroundResource(R.drawable.brown);
					holder.purple.setBackgroundResource(R.drawable.purple);
					holder.pink.setBackgroundResource(R.drawable.pink);
					holder.orange.setBackgroundResource(R.drawable.orange);
					// Any colour choice ends erase mode.
					mAddHighlight = true;
					
				}
			});
		 holder.blue.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setDefaultIcons();
					holder.blue.setBackgroundResource(R.drawable.blue_sel);
					mSelectedColor = kBlueColor;
					holder.yellow.setBackgroundResource(R.drawable.yellow);
					holder.green.setBackgroundResource(R.drawable.green);
					holder.red.setBackgroundResource(R.drawable.red);
					holder.brown.setBackgroundResource(R.drawable.brown);
					holder.purple.setBackgroundResource(R.drawable.purple);
					holder.pink.setBackgroundResource(R.drawable.pink);
					holder.orange.setBackgroundResource(R.drawable.orange);
					mAddHighlight = true;
					
				}
			});
		 holder.green.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setDefaultIcons();
					holder.green.setBackgroundResource(R.drawable.green_sel);
					mSelectedColor = kGreenColor;
					holder.yellow.setBackgroundResource(R.drawable.yellow);
					holder.blue.setBackgroundResource(R.drawable.blue);
					holder.red.setBackgroundResource(R.drawable.red);
					holder.brown.setBackgroundResource(R.drawable.brown);
					holder.purple.setBackgroundResource(R.drawable.purple);
					holder.pink.setBackgroundResource(R.drawable.pink);
					holder.orange.setBackgroundResource(R.drawable.orange);
					mAddHighlight = true;
					
				}
			});
		 holder.red.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setDefaultIcons();
					holder.red.setBackgroundResource(R.drawable.red_sel);
					mSelectedColor = kRedColor;
					holder.yellow.setBackgroundResource(R.drawable.yellow);
					holder.blue.setBackgroundResource(R.drawable.blue);
					holder.green.setBackgroundResource(R.drawable.green);
					holder.brown.setBackgroundResource(R.drawable.brown);
					holder.purple.setBackgroundResource(R.drawable.purple);
					holder.pink.setBackgroundResource(R.drawable.pink);
					holder.orange.setBackgroundResource(R.drawable.orange);
					mAddHighlight = true;
					
				}
			});
		 
		 holder.brown.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setDefaultIcons();
					holder.brown.setBackgroundResource(R.drawable.brown_sel);
					mSelectedColor = kBrownColor;
					holder.yellow.setBackgroundResource(R.drawable.yellow);
					holder.blue.setBackgroundResource(R.drawable.blue);
					holder.green.setBackgroundResource(R.drawable.green);
					holder.red.setBackgroundResource(R.drawable.red);
					holder.purple.setBackgroundResource(R.drawable.purple);
					holder.pink.setBackgroundResource(R.drawable.pink);
					holder.orange.setBackgroundResource(R.drawable.orange);
					mAddHighlight = true;
					
				}
			});
		 
		 holder.purple.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setDefaultIcons();
					holder.purple.setBackgroundResource(R.drawable.purple_sel);
					mSelectedColor = kPurpleColor;
					holder.yellow.setBackgroundResource(R.drawable.yellow);
					holder.blue.setBackgroundResource(R.drawable.blue);
					holder.green.setBackgroundResource(R.drawable.green);
					holder.red.setBackgroundResource(R.drawable.red);
					holder.brown.setBackgroundResource(R.drawable.brown);
					holder.pink.setBackgroundResource(R.drawable.pink);
					holder.orange.setBackgroundResource(R.drawable.orange);
					mAddHighlight = true;
					
				}
			});
		 
		 holder.pink.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setDefaultIcons();
					holder.pink.setBackgroundResource(R.drawable.pink_sel);
					mSelectedColor = kPinkColor;
					holder.yellow.setBackgroundResource(R.drawable.yellow);
					holder.blue.setBackgroundResource(R.drawable.blue);
					holder.green.setBackgroundResource(R.drawable.green);
					holder.red.setBackgroundResource(R.drawable.red);
					holder.brown.setBackgroundResource(R.drawable.brown);
					holder.purple.setBackgroundResource(R.drawable.purple);
					holder.orange.setBackgroundResource(R.drawable.orange);
					mAddHighlight = true;
					
				}
			});
		 holder.orange.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setDefaultIcons();
					holder.orange.setBackgroundResource(R.drawable.orange_sel);
					mSelectedColor = kOrangeColor;
					holder.yellow.setBackgroundResource(R.drawable.yellow);
					holder.blue.setBackgroundResource(R.drawable.blue);
					holder.green.setBackgroundResource(R.drawable.green);
					holder.red.setBackgroundResource(R.drawable.red);
					holder.brown.setBackgroundResource(R.drawable.brown);
					holder.purple.setBackgroundResource(R.drawable.purple);
					holder.pink.setBackgroundResource(R.drawable.pink);
					mAddHighlight = true;
					
				}
			});
		 
		 // Landscape colour buttons work the same way; setDefaultIcons resets only the portrait
		 // icons, so these handlers reset the landscape set themselves.
		 holder.yellow_1.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setDefaultIcons();
					holder.yellow_1.setBackgroundResource(R.drawable.yellow_sel);
					mSelectedColor = kYellowColor;
					holder.blue_1.setBackgroundResource(R.drawable.blue);
					holder.green_1.setBackgroundResource(R.drawable.green);
					holder.red_1.setBackgroundResource(R.drawable.red);
					holder.brown_1.setBackgroundResource(R.drawable.brown);
					holder.purple_1.setBackgroundResource(R.drawable.purple);
					holder.pink_1.setBackgroundResource(R.drawable.pink);
					holder.orange_1.setBackgroundResource(R.drawable.orange);
					mAddHighlight = true;
					
				}
			});
		 
		 holder.blue_1.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setDefaultIcons();
					holder.blue_1.setBackgroundResource(R.drawable.blue_sel);
					mSelectedColor = kBlueColor;
					holder.yellow_1.setBackgroundResource(R.drawable.yellow);
					holder.green_1.setBackgroundResource(R.drawable.green);
					holder.red_1.setBackgroundResource(R.drawable.red);
					holder.brown_1.setBackgroundResource(R.drawable.brown);
					holder.purple_1.setBackgroundResource(R.drawable.purple);
					holder.pink_1.setBackgroundResource(R.drawable.pink);
					holder.orange_1.setBackgroundResource(R.drawable.orange);
					mAddHighlight = true;
					
				}
			});
		 
		
		 holder.green_1.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setDefaultIcons();
					holder.green_1.setBackgroundResource(R.drawable.green_sel);
					mSelectedColor = kGreenColor;
					holder.yellow_1.setBackgroundResource(R.drawable.yellow);
					holder.blue_1.setBackgroundResource(R.drawable.blue);
					holder.red_1.setBackgroundResource(R.drawable.red);
					holder.brown_1.setBackgroundResource(R.drawable.brown);
					holder.purple_1.setBackgroundResource(R.drawable.purple);
					holder.pink_1.setBackgroundResource(R.drawable.pink);
					holder.orange_1.setBackgroundResource(R.drawable.orange);
					mAddHighlight = true;
					
				}
			});
		 holder.red_1.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setDefaultIcons();
					holder.red_1.setBackgroundResource(R.drawable.red_sel);
					mSelectedColor = kRedColor;
					holder.yellow_1.setBackgroundResource(R.drawable.yellow);
					holder.blue_1.setBackgroundResource(R.drawable.blue);
					holder.green_1.setBackgroundResource(R.drawable.green);
					holder.brown_1.setBackgroundResource(R.drawable.brown);
					holder.purple_1.setBackgroundResource(R.drawable.purple);
					holder.pink_1.setBackgroundResource(R.drawable.pink);
					holder.orange_1.setBackgroundResource(R.drawable.orange);
					mAddHighlight = true;
					
				}
			});
		 
		 holder.brown_1.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setDefaultIcons();
					holder.brown_1.setBackgroundResource(R.drawable.brown_sel);
					mSelectedColor = kBrownColor;
					holder.yellow_1.setBackgroundResource(R.drawable.yellow);
					holder.blue_1.setBackgroundResource(R.drawable.blue);
					holder.green_1.setBackgroundResource(R.drawable.green);
					holder.red_1.setBackgroundResource(R.drawable.red);
					holder.purple_1.setBackgroundResource(R.drawable.purple);
					holder.pink_1.setBackgroundResource(R.drawable.pink);
					holder.orange_1.setBackgroundResource(R.drawable.orange);
					mAddHighlight = true;
					
				}
			});
		 
		 holder.purple_1.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setDefaultIcons();
					holder.purple_1.setBackgroundResource(R.drawable.purple_sel);
					mSelectedColor = kPurpleColor;
					holder.yellow_1.setBackgroundResource(R.drawable.yellow);
					holder.blue_1.setBackgroundResource(R.drawable.blue);
					holder.green_1.setBackgroundResource(R.drawable.green);
					holder.red_1.setBackgroundResource(R.drawable.red);
					holder.brown_1.setBackgroundResource(R.drawable.brown);
					holder.pink_1.setBackgroundResource(R.drawable.pink);
					holder.orange_1.setBackgroundResource(R.drawable.orange);
					mAddHighlight = true;
					
				}
			});
		 
		 holder.pink_1.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setDefaultIcons();
					holder.pink_1.setBackgroundResource(R.drawable.pink_sel);
					mSelectedColor = kPinkColor;
					holder.yellow_1.setBackgroundResource(R.drawable.yellow);
					holder.blue_1.setBackgroundResource(R.drawable.blue);
					holder.green_1.setBackgroundResource(R.drawable.green);
					holder.red_1.setBackgroundResource(R.drawable.red);
					holder.brown_1.setBackgroundResource(R.drawable.brown);
					holder.purple_1.setBackgroundResource(R.drawable.purple);
					holder.orange_1.setBackgroundResource(R.drawable.orange);
					mAddHighlight = true;
					
				}
			});
		 holder.orange_1.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setDefaultIcons();
					holder.orange_1.setBackgroundResource(R.drawable.orange_sel);
					mSelectedColor = kOrangeColor;
					holder.yellow_1.setBackgroundResource(R.drawable.yellow);
					holder.blue_1.setBackgroundResource(R.drawable.blue);
					holder.green_1.setBackgroundResource(R.drawable.green);
					holder.red_1.setBackgroundResource(R.drawable.red);
					holder.brown_1.setBackgroundResource(R.drawable.brown);
					holder.purple_1.setBackgroundResource(R.drawable.purple);
					holder.pink_1.setBackgroundResource(R.drawable.pink);
					mAddHighlight = true;
					
				}
			});
		 
		 // Media items are shown only when hasMedia found an audio URL for the chapter.
		 holder.mediaView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					playMedia();
				}
			});
		 
		 holder.mediaView1.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					playMedia();
				}
		 });
		  
		 // The detector supplies flings (chapter change) and double taps (menu).
		 mGestureDetector = new GestureDetector(mContext, new MyGestureListener());
		 mGestureListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try {
					// In highlight mode each finger lift on a verse view fills one end of the
					// range. The view id is the verse number, set in setVerseContent.
					if (mHighlighting) {
						if (event.getAction() == MotionEvent.ACTION_UP) {
							TextView textView = (TextView)v;
							// The first lift paints or marks the touched word at once and records
							// a one-word range, in case Done comes next.
							if (mFirstWordInPhrase) {
								mStartVerse = textView.getId();
								mEndVerse = mStartVerse;
								mStartIndex = markWord(textView, event, true);
								mEndIndex = mStartIndex;
								mFirstWordInPhrase = false;
								mSecondWordInPhrase = true;
								mAddHighlightInProgress = true;
							}
							else if (mSecondWordInPhrase){
								// The second lift only records the end; the full range is drawn by
								// selectHighlights or updateHighlights, not by markWord.
								mEndVerse = textView.getId();
								mEndIndex = markWord(textView, event, false);
								mSecondWordInPhrase = false; 
								mFirstWordInPhrase = true;
								// Paint mode saves the range and repaints all highlights; erase
								// mode trims or removes the highlights the range touches.
								if (mAddHighlight) {
									addNewHighlight();
									selectHighlights();
								}
								else {
									updateHighlights();
								}
								mAddHighlightInProgress = false;
							}
						}
					}
					// Returns true only when the detector consumed the event; otherwise the view
					// handles the touch itself, including link taps.
					boolean result = mGestureDetector.onTouchEvent(event);
					if (result) {
						return true;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return false;
			}
		};
	}
	
	/**
	 * Builds the name-to-id map from the two parallel arrays; processNoteWithRegex looks up
	 * matched names in it.
	 */
	private void setupBookTable() {
		mBookIds = new HashMap<String, Integer>();
		List<String> tempArray = Arrays.asList(mBookNames);
		for (int i = 0; i < tempArray.size(); i++) {
			// mBookNameIds must stay index-aligned with mBookNames: entry i gives the book id for
			// reference i. Adding, removing or reordering a name without the matching id shifts
			// every book after it. A duplicate name keeps the id of its last occurrence.
			mBookIds.put(tempArray.get(i), mBookNameIds[i]);
		}
	}
	
	private String processNoteWithRegex(String theNote) {
		String theResult = theNote;
		//	Parse the book of scripture from the entry
		try {
			// Every name is tested against the original note, but splits and replacements work on
			// theResult, which earlier names may already have rewritten.
			List<String> tempArray = Arrays.asList(mBookNames);
			for (int i = 0; i < tempArray.size(); i++) {
				String currRef = tempArray.get(i);
				// Every entry in mBookNames is tried, in table order, so the same text can
				// match several times (for example "Gen" inside "Gen." or "Genesis"). The order of
				// the table therefore decides which form gets rewritten first.
				if (theNote.contains(currRef)) {
					// currRef is used as a regular expression both here and in refDelim, so a "."
					// in an abbreviation matches any character.
					String[] tempStringArray = theResult.split(currRef, 2);
					if (tempStringArray.length > 1) {
						//	tempString contains the scripture reference found by the parsing of the entry theNote
						String tempString = currRef + tempStringArray[1];
						// Groups: book, chapter, then four optional verse numbers for forms like
						// "5:3-7,9-11". Every numeric group may be empty.
						String refDelim = "(" + currRef + ") (\\d{0,3}):?(\\d{0,3})-?(\\d{0,3}),?(\\d{0,3})-?(\\d{0,3})";
						// Splitting with the same pattern gives the text after the matched
						// reference, which is appended unchanged after the new anchor.
						String[] restAfterRefArray = tempString.split(refDelim, 2);
						String remainingBefore = tempStringArray[0];
						String remainingAfter = "";
						if (restAfterRefArray.length > 1) {
							remainingAfter = restAfterRefArray[1];
						}
						Pattern p = Pattern.compile(refDelim);
						Matcher m = p.matcher(tempString);
						// lookingAt requires the reference to begin exactly at the name, so a name
						// found inside a longer word (such as "Gen" in "Genesis") is followed by
						// letters rather than a space and does not match.
						if (m.lookingAt()) {
							String chapter = m.group(2);
							String verse1 = m.group(3);
							String verse2 = m.group(4);
							String verse3 = m.group(5);
							String verse4 = m.group(6);
							int bookId = mBookIds.get(currRef).intValue();
							// An empty chapter group makes parseInt throw, and the outer catch
							// then ends the whole scan.
							int chapterNumber = Integer.parseInt(chapter);
							//	Over-ride the bookId associated with the parsed book of scripture if the book is one of D&C or related
							if ((currRef.equalsIgnoreCase("D&C")) || (currRef.equalsIgnoreCase("D&amp;C")) || (currRef.equalsIgnoreCase("Doctrine and Covenants"))
									|| (currRef.equalsIgnoreCase("Doctrine & Covenants")) || (currRef.equalsIgnoreCase("Doctrine &amp; Covenants"))) {
								// For these names the table id is replaced according to the
								// chapter number, in blocks of twenty; for example, chapter 45
								// selects 121. Chapters above 140 keep the id from the table.
								if (chapterNumber < 21) {
									bookId = 89;
								}
								else if (chapterNumber > 20 && chapterNumber <= 40) {
									bookId = 120;
								}
								else if (chapterNumber > 40 && chapterNumber <= 60) {
									bookId = 121;
								}
								else if (chapterNumber > 60 && chapterNumber <= 80) {
									bookId = 122;
								}
								else if (chapterNumber > 80 && chapterNumber <= 100) {
									bookId = 123;
								}
								else if (chapterNumber > 100 && chapterNumber <= 120) {
									bookId = 124;
								}
								else if (chapterNumber > 120 && chapterNumber <= 140) {
									bookId = 125;
								}
							}
							//	Lookup the ID of the chapter associated with the scripture reference parsed from the entry theNote
							ChapterDAO chapterDao = new ChapterDAO(mContext);
							// One database lookup per matched reference; it turns book and chapter
							// into the chapter id used in the link.
							int chapterId = chapterDao.getChapterId(bookId, chapterNumber);
							chapterDao.close();
							String parsedStringHref = "";
							//	Build the link for the reference; the text around it stays wrapped in the note span
							if ((verse4.length() != 0) && (verse2.length() != 0)) {
								// The most specific form comes first: both ranges "3-7,9-11", then
								// "3,9-11", "3-7,9", "3,9", "3-7", a single verse, and finally a
								// chapter with no verse. The text after '#' is later parsed by
								// Util.parseVerseList.
								parsedStringHref += "</span><a href=\"scriptures://link?" + chapterId + "#" + verse1 + "-" + verse2 + "," + verse3 + "-" + verse4 + "\">" + 
								currRef + " " + chapter + ":" + verse1 + "-" + verse2 + "," + verse3 + "-" + verse4 + "</a><span class=\"note\">";
							}
							else if (verse4.length() != 0) {
								parsedStringHref += "</span><a href=\"scriptures://link?" + chapterId + "#" + verse1 + "," + verse3 + "-" + verse4 + "\">" + 
								currRef + " " + chapter + ":" + verse1 + "," + verse3 + "-" + verse4 + "</a><span class=\"note\">";
							}
							else if ((verse3.length() != 0) && (verse2.length() != 0)) {
								parsedStringHref += "</span><a href=\"scriptures://link?" + chapterId + "#" + verse1 + "-" + verse2 + "," + verse3 + "\">" + 
								currRef + " " + chapter + ":" + verse1 + "-" + verse2 + "," + verse3 + "</a><span class=\"note\">";
							}
							else if (verse3.length() != 0) {
								parsedStringHref += "</span><a href=\"scriptures://link?" + chapterId + "#" + verse1 + "," + verse3 + "\">" + 
								currRef + " " + chapter + ":" + verse1 + "," + verse3 + "</a><span class=\"note\">";
							}
							else if (verse2.length() != 0) {
								parsedStringHref += "</span><a href=\"scriptures://link?" + chapterId + "#" + verse1 + "-" + verse2 + "\">" + 
								currRef + " " + chapter + ":" + verse1 + "-" + verse2 + "</a><span class=\"note\">";
							}
							else if (verse1.length() != 0) {
								// The single-verse and chapter-only forms are emitted without the
								// closing and reopening note span used by the forms above.
								parsedStringHref += "<a href=\"scriptures://link?" + chapterId + "#" + verse1 + "\">" + 
								currRef + " " + chapter + ":" + verse1 + "</a>";
							}
							else {
								// A chapter-only link has no '#', and onCallback then opens verse
								// 1.
								parsedStringHref += "<a href=\"scriptures://link?" + chapterId + "\">" + 
								currRef + " " + chapter + "</a>";
							}
							// Only the first occurrence is linked, and only when the reference
							// starts there. The text after it, later repeats included, is kept as
							// it was.
							theResult = remainingBefore + parsedStringHref + remainingAfter;
						}
					}
				}
			}
		}
		catch (Exception ex) {
			// Failures are only printed, so a note that cannot be parsed keeps its text unlinked.
			ex.printStackTrace();
		}
		return theResult;
	}
	
	/**
	 * Applies mFontSize, scaled by the application's scaleFont, to the summary, verse, note and
	 * tag views. Tag and note icons keep their size.
	 */
	public void setupFontSizes() {
		float theFontSize = mFontSize;
		// The scaled size is used only when the application object is present; otherwise the raw
		// size applies.
		ScripturesApplication scriptureApp = (ScripturesApplication)mContext.getApplicationContext();
		if (scriptureApp != null) {
			theFontSize = scriptureApp.scaleFont(mFontSize);
		}
		for(TextView view : mTextViews) {
    		view.setTextSize(theFontSize);
    	}	
		for(TextView view : mOtherViews) {
    		view.setTextSize(theFontSize);
    	}
		for(TextView view : mTagViews) {
    		view.setTextSize(theFontSize);
    	}
	}
	
	/**
	 * Looks up the current chapter and, when it has an audio URL, opens MediaActivity with the
	 * URL, title and short summary as extras.
	 */
	public void playMedia() {
		ChapterDAO chapterDAO = new ChapterDAO(getContext());
		String where = "id = " + mChapterId ;
		Chapter chapter = chapterDAO.fetchOneWithCriteria(where, null, null, null);
		chapterDAO.close();
		// Expects the chapter row to exist; hasMedia is the variant that tolerates a missing row.
		String theAudioUrl = chapter.getAudioUrl();
		if (theAudioUrl != null) {
			Context aContext = getContext();
			Intent intent = new Intent(aContext, MediaActivity.class);
			intent.putExtra("mediaUrl", theAudioUrl);
			intent.putExtra("mediaTitle", chapter.getTitle());
			intent.putExtra("mediaSummary", chapter.getSummaryShort());
			aContext.startActivity(intent);
		}
	}
	
	/**
	 * True only when the current chapter row exists and has an audio URL; any exception yields
	 * false. setVerseContent uses it to show or hide both media menu items.
	 */
	public boolean hasMedia() {
		boolean result = false;
		try {
			ChapterDAO chapterDAO = new ChapterDAO(getContext());
			String where = "id = " + mChapterId ;
			Chapter chapter = chapterDAO.fetchOneWithCriteria(where, null, null, null);
			chapterDAO.close();
			if (chapter != null) {
				String theAudioUrl = chapter.getAudioUrl();
				if (theAudioUrl != null) {
					result = true;
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
			 
		return result;
	}
	
	/**
	 * Reloads everything for chapter id and rebuilds the view tree: data first, then one layout
	 * per verse with note and tag rows above it, then highlights, then a delayed scroll. Throws
	 * DataBaseException when the chapter has no verses.
	 */
	public void setVerseContent(int id, boolean insertIntoHistory) throws DataBaseException {
		
		HighLightDAO hDAO = new HighLightDAO(getContext());
		// Rows marked deleted stay in the table but are left out here, so they are never drawn.
		String where = "chapter_id="+id+" and action <> " + ScripturesConstants.kActionDelete;
		mHighlights = hDAO.fetchAllWithCriteria(where, null, null, null);
		mChapterId = id;
		hDAO.close();
		// Needs mChapterId set just above, since hasMedia reads the field rather than the
		// parameter.
		if (hasMedia()) {
			holder.mediaView.setVisibility(View.VISIBLE);
			holder.mediaView1.setVisibility(View.VISIBLE);
		}
		else {
			holder.mediaView.setVisibility(View.GONE);
			holder.mediaView1.setVisibility(View.GONE);
		}
		
		// Notes are matched to verses by verse number while the views are built.
		NotesDAO notesDAO = new NotesDAO(getContext());
		String orderBy = null;
     	String having = null;
     	String groupBy = null;
     	where = "chapterId="+id + " and action <> " + ScripturesConstants.kActionDelete;
     	mNotes = notesDAO.fetchAllWithCriteria(where, groupBy, having, orderBy);
     	notesDAO.close();
     	
     	// Tag references give verse-to-tag links; the tag rows below give the names.
     	TagReferenceDAO tagRefDao = new TagReferenceDAO(getContext());
     	mTagRefList  = tagRefDao.getTagReferenceWithChapterId(id);
    	tagRefDao.close(); 
     	
     	TagDAO tagdao = new TagDAO(getContext());
     	where = "action <>3";
    	mTags = tagdao.fetchAllWithCriteria(where, null, null, null);
    	tagdao.close();
     	
		// Fills mVerses and may write history; it throws before any view is torn down when the
		// chapter is empty.
		updateVerseContent(id, insertIntoHistory);
		
		// All view lists restart here, so index 0 will be the summary and verse views follow in
		// mVerses order.
		mTextViews.clear();
		mNonVerseViews.clear();
		mOtherViews.clear();
		mTagViews.clear();
		TextView summaryView = new TextView(getContext());
		summaryView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)) ;
		summaryView.setLineSpacing(1, 1);
		// The summary comes from the first verse row.
		summaryView.setText(mVerses.get(0).getShortSummary());
		// Outside footnote view the background follows the mode here; in footnote view setUp
		// already set it.
		if (mViewMode == ScripturesConstants.kViewModeDay) {
			summaryView.setTextColor(0xff000000);
			if (!mFootNoteView) {
				holder.parentlayout.setBackgroundColor(0xffffffff);
			}
		}
		if (mViewMode == ScripturesConstants.kViewModeNight) {
			summaryView.setTextColor(0xffffffff);
			if (!mFootNoteView) {
				holder.parentlayout.setBackgroundColor(0xff000000);
			}
		}
		summaryView.setPadding(0, 0, 0, 10);
		float theFontSize = mFontSize;
		ScripturesApplication scriptureApp = (ScripturesApplication)mContext.getApplicationContext();
		if (scriptureApp != null) {
			theFontSize = scriptureApp.scaleFont(mFontSize);
		}
		summaryView.setTextSize(theFontSize);
		// Old verse layouts are removed before the new ones are added, so changeChapter can reuse
		// this view.
		holder.linearLayout.removeAllViews();
		holder.linearLayout.setOrientation(LinearLayout.VERTICAL);
		holder.linearLayout.addView(summaryView);
		holder.linearLayout.setPadding(8, 0, 8, 0);
		// Added first so the mTextViews index of verse n is getVerseIndex(n) + 1 throughout the
		// class.
		mTextViews.add(summaryView);
		// The summary counts as one view above the target verse.
		if ((mSelectedVerseNumber != -1) && (mFoundScrollVerse == false)) {
			numTextViewsForScroll++;
		}
		// Sans serif is the default; four styles load bundled font files from assets each time a
		// chapter loads.
		Typeface myTypeFace = Typeface.SANS_SERIF;
		if (mFontStyle == ScripturesConstants.kFontSansSerif) {
			myTypeFace = Typeface.SANS_SERIF;
		}
		else if (mFontStyle == ScripturesConstants.kFontSerif) {
			myTypeFace = Typeface.SERIF;
		}
		else if (mFontStyle == ScripturesConstants.kFontArial) {
			myTypeFace = Typeface.createFromAsset(mContext.getAssets(), "fonts/arial.ttf");
		}
		else if (mFontStyle == ScripturesConstants.kFontGeorgia) {
			myTypeFace = Typeface.createFromAsset(mContext.getAssets(), "fonts/georgia.ttf");
		}
		else if (mFontStyle == ScripturesConstants.kFontTrebuchet) {
			myTypeFace = Typeface.createFromAsset(mContext.getAssets(), "fonts/trebuc.ttf");
		}
		else if (mFontStyle == ScripturesConstants.kFontVerdana) {
			myTypeFace = Typeface.createFromAsset(mContext.getAssets(), "fonts/verdana.ttf");
		}
		
		// Reset the word index map in preparation for collecting
		// the offsets for the words in each verse of the chapter.
		mWordIndexMap.clear();
		
		// Citations are keyed by book and chapter number, so the chapter row is read for both.
		ChapterDAO chapterDAO = new ChapterDAO(getContext());
		Chapter chapter = chapterDAO.fetchOneWithCriteria("id = " + id, null, null, null);
		chapterDAO.close();
		int bookId = chapter.getBookId();
		int chapNum = chapter.getChapterNumber();
		
		// Get all of the citations that belong to the chapter.
		
		CitationDAO citationDao = new CitationDAO();
		// Must be loaded before the loop, because getCitationsForVerse scans this list for each
		// verse.
		mCitations = citationDao.getCitationsForChapter(bookId, chapNum);
		citationDao.close();
	
		// Builds one vertical layout per verse, holding note rows, a tag row and the verse text,
		// in that order.
		for (int index = 0; index < mVerses.size(); index++) {
			Verses verse = mVerses.get(index);	
			int verseNumber = verse.getVerseNumber(); 
			LinearLayout verseLayout = new LinearLayout(mContext);
			verseLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT)) ;
			verseLayout.setOrientation(LinearLayout.VERTICAL);
			
		    TextView verseTextView = new TextView(mContext);
		    verseTextView.setTextSize(theFontSize);
		    verseTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)) ;
		    // This padding is part of the height onLayout adds per verse.
		    verseTextView.setPadding(0, 0, 0, kSpaceBetweenVerses);
		    summaryView.setTypeface(myTypeFace);
		    verseTextView.setTypeface(myTypeFace);
		    Drawable drawable = mContext.getResources().getDrawable(R.drawable.nonv);
		    TextView verseIconView = new TextView(mContext);
		    drawable.setBounds(0, 0, 44, 44);
		    verseIconView.setMinHeight(56);
		    verseIconView.setMinWidth(56);
		    verseIconView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
		    verseIconView.setId(verseNumber - 1);
		    
		    // Example: 0 citations give index -1 and no icon, 3 give index 2, and 150 are clamped
		    // to index 99, the last icon.
		    ArrayList<Citation> verseCitations = getCitationsForVerse(verseNumber);
		    if (verseCitations.size() < kCitationImageId.length) {
		    	mCitationImageIndex = verseCitations.size() - 1;
		    }
		    else {
		    	mCitationImageIndex = kCitationImageId.length - 1;
		    }
		    // mCitationImageIndex and mVerseContent must both be set before setHTML runs, because
		    // setHTML reads them to choose the image getter.
		    mVerseContent = verse.getVerseContent();
		    if (mVerseContent == 1) {
		    	// The citation link shows only when the verse has citations and inline citations
		    	// are enabled. The 'cit1.png' src is ignored: CitationImageGetter draws the icon
		    	// chosen by mCitationImageIndex.
		    	if (mCitationImageIndex >= 0 && ScripturesConstants.sPersistence.getShowInlineCitations()) {
		    		String content  = kParagraphIndent + "<a href='scriptures://pop?" + verseNumber + "'><font size='20'>" + verseNumber + "</font></a> " + 
		    				          "<a href=scriptures://citation?" + verseNumber + "><img src='cit1.png'/></a>";
		    		setHTML(kViewTypeVerse, verseTextView, content + " " + verse.getVerse());
		    	}
		    	else {
		    		String content  = kParagraphIndent + "<a href='scriptures://pop?" + verseNumber + "'><font size='20'>" + verseNumber + "</font></a> ";
		    		setHTML(kViewTypeVerse, verseTextView, content + " " + verse.getVerse());
		    	}
		    } else {
		    	// Other content types start with the nonv image as the pop link instead of a verse
		    	// number.
		    	String content = kParagraphIndent + "<a href='scriptures://pop?" + verseNumber +"'>" + "<img src='nonv.png'/>" + "</a>";
		    	setHTML(kViewTypeVerse, verseTextView, content + verse.getVerse());
		    }
		    // The touch listener, markWord and handleVerseHighlight all treat this id as the verse
		    // number.
		    verseTextView.setId(verseNumber);
		    verseTextView.setLineSpacing(1, 1);
		    verseTextView.setLinksClickable(true);
		    if (mViewMode == ScripturesConstants.kViewModeDay) {
		    	verseTextView.setLinkTextColor(Color.rgb(0, 88, 166));
		    	verseTextView.setTextColor(0xff000000);
		    }
		    else if(mViewMode == ScripturesConstants.kViewModeNight){
		    	verseTextView.setLinkTextColor(Color.rgb(204, 204, 204));
		    	verseTextView.setTextColor(0xffffffff);
		    }
		    // Makes the CallbackSpans in the verse clickable.
		    verseTextView.setMovementMethod(LinkMovementMethod.getInstance());
		    mTextViews.add(verseTextView);
		    
		    //	Compute the index position for each word in the verse
		    VerseTokenizer verseTokens = new VerseTokenizer(verseTextView.getText().toString());
		    // Tokenising the final displayed text, indent and verse number included, keeps word
		    // offsets in the same coordinates as the spans that highlights draw.
		    ArrayList<SelectionRange> wordIndexArray = verseTokens.getWordIndexArray();
		    Integer theKey = new Integer(verseNumber);
		    mWordIndexMap.put(theKey, wordIndexArray);
		    
		    verseTextView.setIncludeFontPadding(false);
		    
		    // Notes and tags are added to verseLayout before the verse, so they appear above it.
		    if ((mNotes.size() > 0) && (ScripturesConstants.sPersistence.getShowInlineNotes())) {
		    	// Reset for each verse so that only the last note row of this verse gets the extra
		    	// bottom padding below.
		    	TextView textviewNoteEntry = null;
		    	for (Note note : mNotes) {
		    		// Every note on this verse gets its own row.
		    		if (note.getVerseNumber() == verse.getVerseNumber()) {
		    			textviewNoteEntry = new TextView(getContext());
		    			textviewNoteEntry.setPadding(10, 0, 10, 0);
		    			textviewNoteEntry.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)) ;
		    			// processNoteWithRegex works on the raw HTML string. setText followed by
		    			// getText().toString() hands that same string to setHTML for parsing.
		    			textviewNoteEntry.setText(processNoteWithRegex("<a href='scriptures://notes?" + note.getChapterId() + "#" + note.getVerseNumber() + "'><img src='notes_16px.png'/></a> " + note.getNoteText()));
		    			textviewNoteEntry.setMovementMethod(LinkMovementMethod.getInstance());
		    			setHTML(kViewTypeNote, textviewNoteEntry, textviewNoteEntry.getText().toString());
		    			textviewNoteEntry.setMovementMethod(LinkMovementMethod.getInstance());
		    			// Note rows take the same touch listener, so swipes and double taps also
		    			// work over notes.
		    			textviewNoteEntry.setOnTouchListener(mGestureListener);
		    			if (mViewMode == ScripturesConstants.kViewModeDay) {
							textviewNoteEntry.setTextColor(0xff000000);
						} else {
							textviewNoteEntry.setTextColor(0xffffffff);
						}
		    			textviewNoteEntry.setTypeface(null, Typeface.ITALIC);
		    			mOtherViews.add(textviewNoteEntry);
		    			verseLayout.addView(textviewNoteEntry);
		    			// Note rows of the target verse are counted before the found flag is set,
		    			// because they sit above the verse text.
		    			if ((mSelectedVerseNumber != -1) && (mFoundScrollVerse == false)) {
		    				numOtherViewsForScroll++;
		    			}
		    		}
		    	}
		    	// Only the last note row of the verse gets 10 px bottom padding, which separates
		    	// the note block from the verse.
		    	if (textviewNoteEntry != null) {
		    		textviewNoteEntry.setPadding(10, 0, 10, 10);
		    	}
		    }
		    
		    if (mTagRefList != null && mTagRefList.size() > 0 && ScripturesConstants.sPersistence.getShowInlineTags()) {
		    	// getTags returns names joined by ", " and ending in ","; removing the last
		    	// character turns "Faith, Hope," into "Faith, Hope".
		    	String tag = getTags(verse.getVerseNumber());
		    	if (tag != null && !tag.equals("")) {
		    		tag = tag.substring(0, tag.length()-1);
		    		TextView textViewTagEntry = new TextView(getContext());
		    		textViewTagEntry.setPadding(10, 0, 10, 0);
		    		textViewTagEntry.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)) ;
		    		textViewTagEntry.setText("<a href='scriptures://tags'><img src='tags_16px.png'/></a> "+tag);
		    		textViewTagEntry.setMovementMethod(LinkMovementMethod.getInstance());
		    		setHTML(kViewTypeTag, textViewTagEntry, textViewTagEntry.getText().toString());
		    		if (mViewMode == ScripturesConstants.kViewModeDay) {
		    			textViewTagEntry.setTextColor(0xff000000);
		    		} else {
		    			textViewTagEntry.setTextColor(0xffffffff);
		    		}
		    		textViewTagEntry.setTypeface(null, Typeface.ITALIC);
		    		mTagViews.add(textViewTagEntry);
		    		verseLayout.addView(textViewTagEntry);
		    		// As with notes, the tag row of the target verse lies above it and is counted.
		    		if ((mSelectedVerseNumber != -1) && (mFoundScrollVerse == false)) {
		    			numTagViewsForScroll++;
		    		}
		    		textViewTagEntry.setPadding(10, 0, 10, 10);
		    	}
		    }
		    
		    // Added after the note and tag rows so the verse text comes last in its layout.
		    verseLayout.addView(verseTextView);
		    holder.linearLayout.addView(verseLayout);
		    // Every verse before the target adds one view; reaching the target stops all counting.
		    if ((mSelectedVerseNumber != -1) && (mFoundScrollVerse == false)) {
		    	if (verseNumber == mSelectedVerseNumber) {
		    		mFoundScrollVerse = true;
    			}
		    	else {
		    		numTextViewsForScroll++;
		    	}
		    }
		    
		    // The summary receives the listener again on every pass; setting it repeatedly has no
		    // further effect.
		    verseTextView.setOnTouchListener(mGestureListener);
		    summaryView.setOnTouchListener(mGestureListener);
		    verseIconView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// Tapping this view closes the popup menu and flips mPopupMenuOpen back.
					mPopupMenuOpen = !mPopupMenuOpen;
					mPopupPortrait.setVisibility(View.GONE);
					mPopupPortrait.startAnimation(animHide);
					mPopupLandscape.setVisibility(View.GONE);
					mPopupLandscape.startAnimation(animHide);
					int id = view.getId();
					id--;
					Verses verse = mVerses.get(id);
					verse.setChapterNumber(mChapterId);
			    	new AlertPopDialog(mContext, VerseAdapterView.this, verse, new HighLightListener() {
						
			    		public void onHighLight(int verseNumber){
							// The number passed in is increased by one before reaching
							// handleVerseHighlight.
							int verseIndex = verseNumber + 1;
							handleVerseHighlight(verseIndex);
						}
					});
				}
		    });
		    
		}
		
		// All verse views must exist first, since a highlight may span several verses.
		selectHighlights();
		
		mVerseView.setTag(holder);
		// The scroll runs 100 ms later and reads mScrollPosition at that moment, so it uses
		// whatever onLayout last computed. The position is also stored on the current Page.
		if (mSelectedVerseNumber != -1) {
			holder.scrollView.postDelayed(
				new Runnable() { 
					public void run() {
						holder.scrollView.scrollTo(0, mScrollPosition); 
						ScripturesApplication scriptureApp = (ScripturesApplication)mContext.getApplicationContext();
						Page currPage = scriptureApp.getCurrentPage();
						if (currPage != null) {
							currPage.setScrollPosition(mScrollPosition);
						}
					}
				}, 100 );
		}
		else {
			// With no target verse the view returns to the top of the chapter.
			holder.scrollView.postDelayed(
				new Runnable() { 
					public void run() {
						holder.scrollView.scrollTo(0, 0); 
					}
				}, 100 );
		}
	}
	
	/**
	 * Loads the verse rows for a chapter, or for a footnote link when in footnote view, and writes
	 * a history entry when asked. Throws DataBaseException after closing the DAO if no rows come
	 * back.
	 */
	public void updateVerseContent(int id, boolean insertIntoHistory) throws DataBaseException {
		VersesDAO versesDAO = new VersesDAO(mContext);
		if(!mFootNoteView){
			mVerses = versesDAO.fetchUsingQuery(id);
		}
		else{
			mVerses = versesDAO.fetchFootNoteLink(id);
		}
		// Called with mChapterId, not id, so callers set mChapterId first; the bookmark title
		// comes from the verses just loaded.
		insertHistory(insertIntoHistory, mChapterId);
		if (mVerses.size() == 0) {
			versesDAO.close();
			throw new DataBaseException("Database not valid");
		}
		versesDAO.close();
	}
	
	/**
	 * Returns the citations whose reference verse equals pVerse. The scan stops at the first
	 * citation for a later verse, which needs mCitations sorted by reference verse: with verses
	 * [1, 1, 3, 4] and pVerse 3, it skips two, adds one and stops at 4.
	 */
	public ArrayList<Citation> getCitationsForVerse(int pVerse) {
		ArrayList<Citation> theResult = new ArrayList<Citation>();
		for (int ind = 0; ind < mCitations.size(); ind++) {
			Citation theCitation = mCitations.get(ind);
			int verse = theCitation.getReferenceVerseNumber();
			if (verse == pVerse) {
				theResult.add(theCitation);
			}
			else if (verse > pVerse) {
				break;
			}
		}
		return theResult;
	}
	
	/**
	 * Delayed by 100 ms like the other scrolls, so a position taken from a Page is applied after
	 * the new content is laid out.
	 */
	public void scrollToPosition(final int thePosition) {
		holder.scrollView.postDelayed(
			new Runnable() { 
				public void run() {
					holder.scrollView.scrollTo(0, thePosition); 
				}
			}, 100 );
	}
	
	/**
	 * Turns a touch into a word index in that verse and returns it, or 0 on any failure. Only the
	 * first word of a range is drawn here: as a colour span in paint mode or a marker span in
	 * erase mode.
	 */
	public int markWord(TextView textView, MotionEvent event, boolean firstWord) {
		int theWord = 0;
		try {
			int wordIndex = 0;
			// Start and end come from mWordIndexMap, keyed by the view id, which is the verse
			// number.
			theWord = wordIndex = mapTouchToWord(textView, event);
			int start = getStartFromWord(textView.getId(), wordIndex);
			int end = getEndFromWord(textView.getId(), wordIndex);
			if (firstWord) {
				if (mAddHighlight) {
					int theColor = getSelectedColor(mSelectedColor);
					selectRangeInVerse(textView, start, end, theColor);
				}
				else {
					setMarker(textView, start, end);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return theWord;
	}
	
	/**
	 * Applies an erase range to every highlight it touches. For a highlight on verse 3 words
	 * 2..10: erasing 0..12 deletes it, 1..5 trims it to 6..10, 5..12 trims it to 2..4, and 5..7
	 * splits it into 2..4 and 8..10.
	 */
	public void updateHighlights() {
		try {
			// Collect the highlights touched by the erased range, clear them, and then delete, trim or split each one.
			ArrayList<Highlight> theArray = getAffectedHighlights();
			// Removes the marker left by the first erase tap before any repaint.
			clearMarkers();
			if (theArray.size() > 0) {
				Log.e("VerseAdapterView", "updateHighlights - " + theArray.size() + " highlights modified");
				// Copies are taken because trim and split overwrite the selection fields and
				// reload mHighlights during the loop.
				int localStartVerse = mStartVerse;
				int localEndVerse = mEndVerse;
				int localStartIndex = mStartIndex;
				int localEndIndex = mEndIndex;
				Log.e("VerseAdapterView", "updateHighlights - touchStartVerse: " + localStartVerse + "    touchEndVerse: " + localEndVerse + 
						"    touchStartIndex: " + localStartIndex + "    touchEndIndex: " + localEndIndex);
				for (Highlight h : theArray) {
					int startVerse = h.getStartVerseNumber();
					int endVerse = h.getEndVerseNumber();
					int startIndex = h.getStartIndex();
					int endIndex = h.getEndIndex();
					Log.e("VerseAdapterView", "updateHighlights - handling modified highlight - startVerse: " + startVerse + "    endVerse: " + endVerse + 
							"    startWord: " + startIndex + "    endWord: " + endIndex);
					// Determine the last word offset in the highlight's endVerse
					if (endIndex <= 0) {
						// A stored end of 0 means the verse end; it is replaced by the last token
						// index so the word comparisons below hold.
						int indexFromVerseNumber = getVerseIndex(h.getEndVerseNumber()) + 1;
						TextView viewer = mTextViews.get(indexFromVerseNumber);
						VerseTokenizer theTokens = new VerseTokenizer(viewer.getText().toString());
						endIndex = theTokens.countTokens() - 1;
						Log.e("VerseAdapterView", "updateHighlights - adjusted endWord: " + endIndex);
					}
					// Each affected highlight's spans are cleared first; the surviving parts are
					// redrawn by selectHighlights at the end.
					clearHighlight(h);
					// startsInside: the erase begins after the highlight's start. endsInside: it
					// ends before the highlight's end. endsAfter: it ends past the highlight's
					// end.
					boolean startsInside = (localStartVerse > startVerse) || ((localStartVerse == startVerse) && (localStartIndex > startIndex));
					boolean endsInside = (localEndVerse < endVerse) || ((localEndVerse == endVerse) && (localEndIndex < endIndex));
					boolean endsAfter = (localEndVerse > endVerse) || ((localEndVerse == endVerse) && (localEndIndex > endIndex));
					// Neither condition holds, so the erase covers the whole highlight.
					if (!startsInside && !endsInside) {
						// the highlight is swallowed by the selection, so it simply needs to be removed
						deleteHighlight(h);
						// The next branch handles an erase that starts at or before the highlight
						// and stops inside it.
						Log.e("VerseAdapterView", "updateHighlights - deleted highlight");
					}
					else if (!startsInside && !endsAfter) {
						// just need to remove the front half of the highlight
						trimHighlightFront(h);
						Log.e("VerseAdapterView", "updateHighlights - trimmed highlight front");
					}
					else if (startsInside && !endsInside) {
						// just need to remove the end half of the highlight
						trimHighlightEnd(h);
						Log.e("VerseAdapterView", "updateHighlights - trimmed highlight end");
					}
					else if (startsInside && !((localEndVerse > endVerse) || ((localEndVerse == endVerse) && (localEndIndex >= endIndex)))) {
						// the selection lies inside the highlight, so the highlight is split in two
						splitHighlight(h, localEndVerse, localEndIndex);
						// The split keeps the front part through trimHighlightEnd and adds a new
						// highlight from the word after the erase end to the old end.
						Log.e("VerseAdapterView", "updateHighlights - split highlight: touchEndVerse: " + localEndVerse + "    touchEndIndex: " + localEndIndex);
					}
				}
				// Runs only when some highlight changed; it repaints the remaining highlights from
				// the reloaded list.
				selectHighlights();
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Toggles a whole-verse highlight: if a stored highlight starts on this verse it is cleared
	 * and deleted, otherwise the verse is painted in the selected colour and saved as words 0..0.
	 */
	public void handleVerseHighlight(int verse) {
		try {
			// getVerseIndex gives the row in mVerses, and one more skips the summary in
			// mTextViews.
			int indexFromVerseNumber = getVerseIndex(verse) + 1;
			TextView viewer = mTextViews.get(indexFromVerseNumber);
			HighLightDAO hDAO = new HighLightDAO(getContext());
			// The view id is the verse number (see verseTextView.setId). Only a highlight that starts
			// on this verse counts, so tapping again removes it instead of adding a second one.
			String where = "chapter_id = " + mChapterId + " and startVerseNumber = "+viewer.getId() + " and action <> 3";
			// Only highlights that start on this verse count, so a tap removes them instead of
			// adding a second one.
			Highlight postedHighlight = hDAO.fetchOneWithCriteria(where, null, null, null);
			hDAO.close();
			if (postedHighlight != null) {
				clearHighlight(postedHighlight);
				deleteHighlight(postedHighlight);
			}
			else {
				// 0..0 is stored because selectHighlight and selectRangeInVerse read an end of 0
				// as the end of the verse.
				mStartVerse = verse;
				mEndVerse = verse;
				mStartIndex = 0;
				mEndIndex = 0;
				int theColor = getSelectedColor(mSelectedColor);
				// Painted straight away; mHighlights is refreshed by addNewHighlight without a
				// full repaint.
				selectRangeInVerse(viewer, 0, viewer.getText().length(), theColor);
				addNewHighlight();
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Lists the highlights whose verse span overlaps the erase range. Word-level overlap is
	 * decided later by updateHighlights.
	 */
	public ArrayList<Highlight> getAffectedHighlights() {
		ArrayList<Highlight> theResult = new ArrayList<Highlight>();
		// Only a forward range counts: a start after the end, or a single word, returns an empty
		// list and nothing is erased.
		if ((mStartVerse < mEndVerse) || ((mStartVerse == mEndVerse) && (mStartIndex < mEndIndex))) {
			for (Highlight h : mHighlights) {
				int startVerse = h.getStartVerseNumber();
				int endVerse = h.getEndVerseNumber();
				// Overlap by verse: with an erase over verses 4..6, a highlight on 6..8 is
				// included and one on 2..3 is not.
				if ((mStartVerse <= endVerse) && (mEndVerse >= startVerse)) {
					theResult.add(h);
					Log.e("VerseAdapterView", "Adding highlight to modifiedHighlights list - startVerse: " + h.getStartVerseNumber() + "    endVerse: " + h.getEndVerseNumber() + 
							"    startIndex: " + h.getStartIndex() + "    endIndex: " + h.getEndIndex() + "    title: " + h.getTitle());
				}
			}
		}
		return theResult;
	}
	
	/**
	 * Clears every span in the verses of the current highlights and repaints them all; errors are
	 * printed and leave the rest unpainted.
	 */
	public void selectHighlights() {
		try {
			// Highlights no longer in mHighlights are not cleared here, which is why the delete
			// paths call clearHighlight before removing a row.
			clearHighlights();
			for (Highlight h : mHighlights) {
				selectHighlight(h);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Converts a stored highlight from word indices to character offsets and paints each verse it
	 * covers in its stored colour.
	 */
	public void selectHighlight(Highlight h) {
		int startVerse = h.getStartVerseNumber();
		int endVerse = h.getEndVerseNumber();
		int startIndex = h.getStartIndex();
		int endIndex = h.getEndIndex();
		int highlightColor = h.getHighLightColor();
		int start = 0;
		int end = 0;
		// A stored index of 0 leaves the offset at 0. For an end, selectRangeInVerse reads 0 as
		// "to the end of the verse", so a whole-verse highlight is stored as 0..0.
		if (startIndex > 0) {
			// A stored index of 0 skips the lookup and leaves the offset at 0.
			start = getStartFromWord(startVerse, startIndex);
		}
		if (endIndex > 0) {
			end = getEndFromWord(endVerse, endIndex);
		}
		// A one-verse highlight with end 0 is painted to the verse end.
		if (startVerse == endVerse) {
			int indexFromVerseNumber = getVerseIndex(startVerse) + 1;
			TextView viewer = mTextViews.get(indexFromVerseNumber);
			int selectedColor = getSelectedColor(highlightColor);
			selectRangeInVerse(viewer, start, end, selectedColor);
		}
		else {
			// The first verse is painted from start to its end, middle verses completely, and the
			// last verse from 0 to end (its whole text when end is 0).
			for (int currentVerse = startVerse; currentVerse <= endVerse; currentVerse++) {
				int indexFromVerseNumber = getVerseIndex(currentVerse) + 1;
				TextView viewer = mTextViews.get(indexFromVerseNumber);
				if (currentVerse == startVerse) {
					int selectedColor = getSelectedColor(highlightColor);
					selectRangeInVerse(viewer, start, viewer.getText().length(), selectedColor);
				}
				else if (currentVerse == endVerse) {
					int selectedColor = getSelectedColor(highlightColor);
					selectRangeInVerse(viewer, 0, end, selectedColor);
				}
				else {
					int selectedColor = getSelectedColor(highlightColor);
					selectRangeInVerse(viewer, 0, viewer.getText().length(), selectedColor);
				}
			}
		}
	}
	
	/**
	 * Removes the colour spans from every verse any current highlight touches.
	 */
	public void clearHighlights() {
		for (Highlight h : mHighlights) {
			clearHighlight(h);
		}
	}
	
	/**
	 * Clears whole verses, so spans of other highlights in the same verses go too; callers repaint
	 * afterwards.
	 */
	public void clearHighlight(Highlight h) {
		int startVerse = h.getStartVerseNumber();
		int endVerse = h.getEndVerseNumber();
		for (int currentVerse = startVerse; currentVerse <= endVerse; currentVerse++) {
			int indexFromVerseNumber = getVerseIndex(currentVerse) + 1;
			TextView viewer = mTextViews.get(indexFromVerseNumber);
			// This also removes any standout background from the verse.
			clearVerseSelection(viewer);
		}
	}
	
	/**
	 * Draws the erase marker: a background span of the marker colour over pStart..pEnd. A start
	 * past the end draws nothing, and the Spannable is remembered so clearMarkers can find it.
	 */
	public void setMarker(TextView viewer, int pStart, int pEnd) {
		if (pStart > pEnd) {
			return;
		}
		Spannable sb = (Spannable)viewer.getText();
		//	If the start offset is less than zero then we can assume that we need to start at the beginning
		if (pStart <= 0) pStart = 0;
		// An end of 0 or less marks to the end of the verse, matching the whole-verse convention.
		if (pEnd <= 0) pEnd = viewer.getText().length();
		if (pStart >= 0 && pEnd <= sb.length()) {
			if (mMarkerSpans == null) {
				mMarkerSpans = new ArrayList<Spannable>();
			}
			// clearMarkers identifies marker spans only by this exact colour.
			BackgroundColorSpan markerSpan = new BackgroundColorSpan(0xffcccccc);
		    sb.setSpan(markerSpan, pStart, pEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
		    mMarkerSpans.add(sb);
		}
	}
	
	/**
	 * Removes only the marker-coloured background spans from the remembered texts, so highlight
	 * spans stay, and then empties the list.
	 */
	public void clearMarkers() {
		for (Spannable s : mMarkerSpans) {
			Object[] spansToRemove = s.getSpans(0, s.length(), Object.class); 
			for (Object span: spansToRemove){
				if (span instanceof BackgroundColorSpan) {
					BackgroundColorSpan theSpan = (BackgroundColorSpan)span;
					int theColor = theSpan.getBackgroundColor();
					if (theColor == 0xffcccccc) {
						s.removeSpan(span);
						Log.e("VerseAdapterView", "Removing highlight marker span: " + span.toString());
					}
				}
			}
		}
		mMarkerSpans.clear();
	}
	
	/**
	 * Paints one range in one verse. Day mode uses a background span and night mode a text-colour
	 * span, and each call first removes every span of the other kind, so a mode switch plus
	 * selectHighlights converts all highlights.
	 */
	public void selectRangeInVerse(TextView textView, int pStartOffset, int pEndOffset, int pColor) {
		if (pStartOffset > pEndOffset) {
			return;
		}
		// Day mode clamps both ends: a start of 0 or less becomes 0, an end of 0 or less becomes
		// the text length, and the span is drawn only if the end fits the text.
		if (mViewMode == ScripturesConstants.kViewModeDay) {
			Spannable sb = (Spannable)textView.getText();
			Object[] spansToRemove = sb.getSpans(0, sb.length(), Object.class); 
			for (Object span: spansToRemove){
				if (span instanceof ForegroundColorSpan) {
					sb.removeSpan(span);
				}
			}
			//	If the start offset is less than zero then we can assume that we need to start at the beginning
			if (pStartOffset <= 0) pStartOffset = 0;
			if (pEndOffset <= 0) pEndOffset = textView.getText().length();
			if (pStartOffset >= 0 && pEndOffset <= sb.length()) {
				BackgroundColorSpan markerSpan = new BackgroundColorSpan(pColor);
			    sb.setSpan(markerSpan, pStartOffset, pEndOffset, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
			}
		}
		else {
			// Night mode removes all background spans from the verse, markers included.
			Spannable sb = (Spannable)textView.getText();
			Object[] spansToRemove = sb.getSpans(0, sb.length(), Object.class); 
			for (Object span: spansToRemove){
				if (span instanceof BackgroundColorSpan) {
					sb.removeSpan(span);
				}
			}
			// Only the end is normalised here; the start is used as given.
			if (pEndOffset <= 0) pEndOffset = textView.getText().length();
			ForegroundColorSpan markerSpan = new ForegroundColorSpan(pColor);
		    sb.setSpan(markerSpan, pStartOffset, pEndOffset, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
		}
	}
	
	/**
	 * Resets a view to plain text colours: removes its background drawable and all foreground and
	 * background colour spans. Link and image spans stay.
	 */
	public void clearVerseSelection(TextView textView) {
		if (textView != null) {
			textView.setBackgroundResource(0);
			Spannable sb = (Spannable)textView.getText();
			if (sb != null) {
				Object[] spansToRemove = sb.getSpans(0, textView.getText().length(), Object.class); 
				for (Object span: spansToRemove){
					if (span instanceof ForegroundColorSpan || span instanceof BackgroundColorSpan) {
						sb.removeSpan(span);
					}
				}
			}
		}
	}
	
	/**
	 * Character start of word wordOffset in the verse, from mWordIndexMap. Any failure (unknown
	 * verse, bad offset) gives 0. For ranges [(4,7), (8,12), (13,18)], word 2 gives 13.
	 */
	public int getStartFromWord(int verse, int wordOffset) {
		int theStart = 0;
		try {
			// Compares the number of verses in the map with the verse number; the catch covers a
			// missing key.
			if (mWordIndexMap.size() >= verse) {
				ArrayList<SelectionRange> theContainerArray = mWordIndexMap.get(verse);
				if (theContainerArray.size() >= wordOffset) {
					SelectionRange theRange = theContainerArray.get(wordOffset);
					theStart = theRange.getStart();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return theStart;
	}
	
	/**
	 * Character end of the given word in the verse; like getStartFromWord it returns 0 on any
	 * failure, which callers treat as the verse end.
	 */
	public int getEndFromWord(int verse, int wordOffset) {
		int theEnd = 0;
		try {
			if (mWordIndexMap.size() >= verse) {
				ArrayList<SelectionRange> theContainerArray = mWordIndexMap.get(verse);
				if (theContainerArray.size() >= wordOffset) {
					SelectionRange theRange = theContainerArray.get(wordOffset);
					theEnd = theRange.getEnd();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return theEnd;
	}
	
	/**
	 * Maps a touch to a word index in the view's text: the point is moved into content coordinates
	 * and clamped inside the padding, the layout gives the character offset under it, and
	 * VerseTokenizer turns that into a word index. Returns 0 on failure.
	 */
	public int mapTouchToWord(TextView widget, MotionEvent event) {
		int wordIndex = 0;
		try {
			int x = (int) event.getX();
			int y = (int) event.getY();
			// Clamping keeps a touch in the padding on the nearest text column or line instead of
			// outside the layout.
			x -= widget.getTotalPaddingLeft();
			y -= widget.getTotalPaddingTop();
			if (x < 0) {
			x = 0;
			} else if (x >= (widget.getWidth() - widget.getTotalPaddingRight())) {
			x = (widget.getWidth() - widget.getTotalPaddingRight()) - 1;
			}
			if (y < 0) {
			y = 0;
			} else if (y >= (widget.getHeight() - widget.getTotalPaddingBottom())) {
			y = (widget.getHeight() - widget.getTotalPaddingBottom()) - 1;
			}
			// Adds the view's own scroll so the point matches the layout's coordinates.
			x += widget.getScrollX();
			y += widget.getScrollY();
			Layout layout = widget.getLayout();
			int line = layout.getLineForVertical(y);
			int off = layout.getOffsetForHorizontal(line, x);
			VerseTokenizer verseTokens = new VerseTokenizer(widget.getText().toString());
			// Tokenises the same displayed text as mWordIndexMap, so the index agrees with the
			// stored ranges.
			wordIndex = verseTokens.getWordFromIndex(off);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return wordIndex;
	}
	
	/**
	 * Maps a stored colour code to its ARGB value in kHighlightColors; an unknown code returns 0,
	 * which is a fully transparent colour.
	 */
	public int getSelectedColor(int colorType) {
		int theColor = 0;
		switch(colorType) {
		case kYellowColor:
			theColor = ScripturesConstants.kHighlightColors[0];
			break;
		case kRedColor:
			theColor = ScripturesConstants.kHighlightColors[4];
			break;
		case kBlueColor:
			theColor = ScripturesConstants.kHighlightColors[2];
			break;
		case kGreenColor:
			theColor = ScripturesConstants.kHighlightColors[3];
			break;
		case kPinkColor:
			theColor = ScripturesConstants.kHighlightColors[1];
			break;
		case kPurpleColor:
			theColor = ScripturesConstants.kHighlightColors[5];
			break;
		case kBrownColor:
			theColor = ScripturesConstants.kHighlightColors[6];
			break;
		case kOrangeColor:
			theColor = ScripturesConstants.kHighlightColors[7];
			break;
		}
		return theColor;
	}
	
	/**
	 * Saves mStartVerse..mEndVerse, mStartIndex..mEndIndex in mSelectedColor as a new highlight
	 * for the current chapter, then reloads the chapter's highlights. Errors are printed and
	 * nothing is saved.
	 */
	public void addNewHighlight() {
		try {
			HighLightDAO hDAO = new HighLightDAO(getContext());
			Highlight highLight = new Highlight();
			// A fresh temp id lets the row be found before it has a database id; deleteHighlight
			// and the trim methods use it.
			highLight.setTempId(Util.getTempId());
			highLight.setAction(ScripturesConstants.kActionNew);
			highLight.setChapterId(mChapterId);
			highLight.setStartVerseNumber(mStartVerse);
			highLight.setEndVerseNumber(mEndVerse);
			highLight.setStartIndex(mStartIndex);
			highLight.setEndIndex(mEndIndex);
			highLight.setCreateDate(Util.getCurrentDate());
			// The colour code is stored, not the ARGB value, so getSelectedColor can map it again
			// when drawing.
			highLight.setHighLightColor(mSelectedColor);
			// The title is the chapter title followed by ":" and the start verse.
			highLight.setTitle(mVerses.get(0).getTitle() + ":" + mStartVerse);
			hDAO.insert(highLight);
			mHighlights.add(highLight);
			// mHighlights is replaced by a fresh query of the chapter's rows, leaving out those
			// with action 3.
			String where = "chapter_id=" + mChapterId + " and action <> 3";
			mHighlights = hDAO.fetchAllWithCriteria(where, null, null, null);
			hDAO.close();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Removes a highlight. A row with id 0 is deleted outright by its temp id; any other row stays
	 * with its action set to delete, which the chapter queries leave out. mHighlights is then
	 * reloaded.
	 */
	public void deleteHighlight(Highlight h) {
		try {
			HighLightDAO hDAO = new HighLightDAO(getContext());
			if (h != null) {
				h.setAction(ScripturesConstants.kActionDelete);
				if (h.getId() == 0) {
					String where = "tempId = " + "'"+h.getTempId()+"'";
					hDAO.mDatabase.delete("highlite", where , null);
				} else {
					// Passes the highlight with its action already set to delete, so the updated
					// row carries that action.
					hDAO.update(h, h.getId());
				}
				String where = "chapter_id=" + mChapterId + " and action <> 3";
				mHighlights = hDAO.fetchAllWithCriteria(where, null, null, null);
				hDAO.close();
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Keeps the part after an erase that covers the highlight's front: the start moves to the
	 * erase end verse, and the start index moves to the word after the erase end when that lies
	 * later. With an erase ending at word 5, a start of 2 becomes 6.
	 */
	public void trimHighlightFront(Highlight h) {
		try {
			h.setStartVerseNumber(mEndVerse);
			if (h.getStartIndex() < (mEndIndex+1)) {
				h.setStartIndex(mEndIndex+1);
			}
			HighLightDAO hDAO = new HighLightDAO(getContext());
			h.setAction(ScripturesConstants.kActionModified);
			// Rows with a temp id are updated by it, others by database id.
			if(h.getTempId() == null){
				hDAO.update(h, h.getId());
			} else {
				hDAO.update(h, h.getTempId());
			}
			String where = "chapter_id=" + mChapterId + " and action <> 3";
			mHighlights = hDAO.fetchAllWithCriteria(where, null, null, null);
			hDAO.close();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Keeps the part before an erase that covers the highlight's end: the end moves to the erase
	 * start verse, and the end index drops to the word before the erase start. With an erase from
	 * word 5, an end of 10 becomes 4.
	 */
	public void trimHighlightEnd(Highlight h) {
		try {
			h.setEndVerseNumber(mStartVerse);
			if (h.getEndIndex() > (mStartIndex-1)) {
				h.setEndIndex(mStartIndex-1);
			}
			HighLightDAO hDAO = new HighLightDAO(getContext());
			h.setAction(ScripturesConstants.kActionModified);
			if(h.getTempId() == null){
				hDAO.update(h, h.getId());
			} else {
				hDAO.update(h, h.getTempId());
			}
			String where = "chapter_id=" + mChapterId + " and action <> 3";
			mHighlights = hDAO.fetchAllWithCriteria(where, null, null, null);
			hDAO.close();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Splits a highlight around an erase that lies inside it: the front part is kept by
	 * trimHighlightEnd, and the rest, from the word after touchEndIndex to the old end, is saved
	 * as a new highlight in the same colour.
	 */
	public void splitHighlight(Highlight h, int touchEndVerse, int touchEndIndex) {
		try {
			int highlightEndVerse = h.getEndVerseNumber();
			int highlightEndIndex = h.getEndIndex();
			// Takes the old end before trimming, because trimHighlightEnd changes h; an end of 0
			// becomes the verse's last token index.
			if (highlightEndIndex <= 0) {
				int indexFromVerseNumber = getVerseIndex(h.getEndVerseNumber()) + 1;
				TextView viewer = mTextViews.get(indexFromVerseNumber);
				VerseTokenizer theTokens = new VerseTokenizer(viewer.getText().toString());
				highlightEndIndex = theTokens.countTokens() - 1;
			}
			this.trimHighlightEnd(h);
			// Reuses the shared selection fields as the input to addNewHighlight, overwriting the
			// erase range.
			this.mStartVerse = touchEndVerse;
			this.mStartIndex = touchEndIndex + 1;
			this.mEndVerse = highlightEndVerse;
			this.mEndIndex = highlightEndIndex;
			// Also changes the static selected colour, so later painting uses this highlight's
			// colour until another colour is chosen.
			mSelectedColor = h.getHighLightColor();
			addNewHighlight();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Switches every standout view to the day or night standout drawable after a mode change.
	 */
	public void swapVerseStandouts() {
		for(TextView view : mStandoutViews) {
    		if (mViewMode == ScripturesConstants.kViewModeDay) {
        		view.setBackgroundResource(R.drawable.standout_background);
        	}
        	else {
        		view.setBackgroundResource(R.drawable.standout_background_night);
        	}
    	}	
	}
	
	/**
	 * Marks every view in mTextViews, the summary included, whose displayed text contains phrase
	 * as a plain substring, replacing any earlier standouts.
	 */
	public void setNonVerseStandout(String phrase) {
		try {
			mStandoutViews.clear();
			clearVerseStandout();
			for (int index = 0; index < mTextViews.size(); index++) {
				TextView viewer = mTextViews.get(index);
				String language = viewer.getText().toString();
				// Case-sensitive search in the text after HTML conversion.
				int containsPhrase = language.indexOf(phrase);
				if (containsPhrase != -1) {
					if (mViewMode == ScripturesConstants.kViewModeDay) {
			    		viewer.setBackgroundResource(R.drawable.standout_background);
			    	}
			    	else {
			    		viewer.setBackgroundResource(R.drawable.standout_background_night);
			    	}
					mStandoutViews.add(viewer);
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Marks the listed verse numbers as standouts, replacing any earlier ones; a null array
	 * changes nothing.
	 */
	public void setVerseStandout(int[] standOutVerse) {
		try {
			if (standOutVerse != null) {
				mStandoutViews.clear();
				clearVerseStandout();
				for (int index = 0; index < standOutVerse.length; index++) {
					// A verse number not in the chapter maps to index 0 and marks the first verse.
					int indexFromVerseNumber = getVerseIndex(standOutVerse[index]) + 1;
					TextView viewer = mTextViews.get(indexFromVerseNumber);
					if (mViewMode == ScripturesConstants.kViewModeDay) {
			    		viewer.setBackgroundResource(R.drawable.standout_background);
			    	}
			    	else {
			    		viewer.setBackgroundResource(R.drawable.standout_background_night);
			    	}
					mStandoutViews.add(viewer);
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Drops the background drawable of every summary and verse view; colour spans stay.
	 */
	public void clearVerseStandout() {
		for(TextView view : mTextViews) {
			view.setBackgroundResource(0);
		}
	}
	
	/**
	 * Parses html into spans with the image getter for the view type and puts the result into
	 * txtview, replacing scriptures: links with CallbackSpans so taps reach onCallback.
	 */
	public void setHTML(int versetype, TextView txtview, String html) {
		// Newlines are removed outright rather than turned into spaces.
		html = html.replaceAll("(\r\n|\n)", "");
		Html.ImageGetter imageGetter;
		Spanned sequence;
		// mVerseContent is checked first, so while it is not 1 even note and tag rows get the
		// plain nonv image getter.
		if (mVerseContent != 1) {
			imageGetter = new ImageGetter();
			sequence = Html.fromHtml(html, imageGetter, null);
		}
		else if (versetype == kViewTypeNote) {
			imageGetter = new NoteImageGetter();
			sequence = Html.fromHtml(html, imageGetter, null);
		}
		else if (versetype == kViewTypeTag) {
			imageGetter = new TagImageGetter();
			sequence = Html.fromHtml(html, imageGetter, null);
		}
		else if (mCitationImageIndex >= 0) {
			// Only when the current verse has citations; otherwise the HTML is parsed with no
			// image getter.
			imageGetter = new CitationImageGetter();
			sequence = Html.fromHtml(html, imageGetter, null);
		}
		else {
			sequence = Html.fromHtml(html);
		}
        // A new SpannableString of the plain text receives the spans again, so any span can be
        // swapped before it is set.
        SpannableString spannablestring = new SpannableString(sequence.toString());
        
        // Copy the spans over, replacing links with the app's own scheme by callback spans
        Object[] spans = sequence.getSpans(0, sequence.length(), Object.class);
        // Every span is copied with its original start, end and flags; only the object may change.
        for(Object span: spans) {
            int start =sequence.getSpanStart(span);
            int end = sequence.getSpanEnd(span);             
            int flags = sequence.getSpanFlags(span);
            // Only URLs starting with "scriptures:" are replaced; other links keep their URLSpan.
            if(span instanceof URLSpan){
                URLSpan urlSpan = (URLSpan)span;
                if (urlSpan.getURL().startsWith("scriptures:")) {
                	span = new CallbackSpan(urlSpan.getURL());
                }
            }
           spannablestring.setSpan(span, start, end, flags);
        }

       // The view now holds the copied spans, including the CallbackSpans.
       txtview.setText(spannablestring);
	}

	private final class CallbackSpan extends ClickableSpan {
		private static final String kScripturesPrefix = "scriptures:";
		private static final String kPop = "pop";
		private static final String kLink = "link";
		private static final String kSingle = "single";
		private static final String kCitation = "citation";
		private static final String kNotes = "notes";
		private static final String kTags = "tags";
		private static final String kTag = "tag";
        private String mData;

        public CallbackSpan(String url) {
            // A URL without the prefix is kept whole.
            mData = url.substring(url.startsWith(kScripturesPrefix) ? kScripturesPrefix.length()  : 0);
        }

        @Override
        public void onClick(View widget) {
        	// Link taps do nothing while highlighting, so tapping a word inside a link only marks
        	// it.
        	if (!mHighlighting) {
        		onCallback(mData);
        	}
        }

        /**
         * Dispatches a link by the first keyword its text contains, in this order: pop, citation,
         * single, link, tags, tag, notes, and otherwise a footnote. The order matters: "tags" is
         * tested before "tag", and a URL containing two keywords takes the earlier one.
         */
        protected void onCallback(String url) {
        	mPopupPortrait.setVisibility(View.GONE);
        	mPopupLandscape.setVisibility(View.GONE);
        	if (mColorLayoutLandscape.getVisibility() == View.VISIBLE || mColorLayoutLandscape.getVisibility() == View.VISIBLE) {
        		if (mOrientation == 1) {
        			mColorLayoutLandscape.setVisibility(View.GONE);
        			mColorLayoutPortrait.setVisibility(View.VISIBLE);
        		}
        		else if (mOrientation == 2) {
        			mColorLayoutLandscape.setVisibility(View.VISIBLE);
        			mColorLayoutPortrait.setVisibility(View.GONE);
        		}
        	}
        	// "//pop?12".substring(6) gives "12", the verse number.
        	if (url.contains(kPop)) {
        		try {
        			int position = Integer.parseInt(url.substring(6));
        			showPop(position);
        		}
        		catch (Exception ex) {
        			ex.printStackTrace();
        		}
        	}
        	else if (url.contains(kCitation)) {
        		try {
        			// Citation URLs are read from just after '?', so "//citation?7" gives verse 7.
        			int queryStart = url.indexOf("?");
        			int position = Integer.parseInt(url.substring(queryStart+1));
        			showCitations(position);
        		}
        		catch (Exception ex) {
        			ex.printStackTrace();
        		}
        	}
        	else if (url.contains(kSingle)) {
        		try {
        			// "//single?" is nine characters, leaving "chapterId#verses"; nothing opens
        			// unless a verse list follows '#'.
        			url = url.substring(9, url.length());
        			String[] values = url.split("#");
        			if (values.length > 1) {
        				int[] verseNumbers = Util.parseVerseList(values[1]);
        				Bundle bundle = new Bundle();
						bundle.putInt("linkId", Integer.parseInt(values[0]));
						bundle.putIntArray("verseNumbers", verseNumbers);
						Intent i = new Intent(getContext(), FootNoteLink.class);
						i.putExtras(bundle);
						getContext().startActivity(i);
        			}
        		}
        		catch (Exception ex) {
        			ex.printStackTrace();
        		}
    		}
        	else if (url.contains(kLink)) {
        		try {
        			// "//link?" is seven characters: "//link?345#3-7" leaves "345#3-7", chapter
        			// 345 with verses 3 to 7 parsed by Util.parseVerseList.
        			url = url.substring(7, url.length());
        			int[] verseNumbers = null;
        			String[] theArray = url.split("#");
        			if (theArray.length > 1) {
        				verseNumbers = Util.parseVerseList(theArray[1]);
        			}
        			else {
        				// A link with no '#' opens verse 1 of the chapter.
        				verseNumbers = new int[1];
        				verseNumbers[0] = 1;
        			}
        			Bundle bundle = new Bundle();
        			bundle.putInt("linkId", Integer.parseInt(theArray[0]));
        			bundle.putIntArray("verseNumbers", verseNumbers);
        			Intent i = new Intent(getContext(), FootNoteLink.class);
        			i.putExtras(bundle);
        			getContext().startActivity(i);
        		}
        		catch (Exception ex) {
        			ex.printStackTrace();
        		}
        	}
        	else if (url.contains(kTags)) {
        		// Both tag row links open the tag screen; no tag is preselected.
        		Intent intent = new Intent(mContext,TagActivity.class);
        		mContext.startActivity(intent);
        	}
        	else if (url.contains(kTag)) {
        		// Not Implemented.
        		
        	}
        	else if (url.contains(kNotes)) {
        		int chapterId = 0;
        		int verseNumber = 0;
        		// "//notes?" is eight characters, leaving "chapterId#verseNumber"; when '#' is
        		// missing both extras stay 0.
        		url = url.substring(8, url.length());
        		String[] theArray = url.split("#");
        		if (theArray.length > 1) {
        			chapterId = Integer.parseInt(theArray[0]);
        			verseNumber = Integer.parseInt(theArray[1]);
        		}
        		Bundle bundle = new Bundle();
        		bundle.putInt("chapterId", chapterId);
        		bundle.putInt("verseNumber", verseNumber);
        		Intent i = new Intent(mContext, NotesActivity.class);
        		i.putExtras(bundle);
        		mContext.startActivity(i);
        	}
        	else {
        		// Drops the first seven characters and splits at '#' into the footnote's chapter
        		// id and reference.
        		String verseId = url.substring(7, url.length());
        		String[] theArray = verseId.split("#");
        		FootNoteDao footNoteDao = new FootNoteDao(getContext());
        		int footnoteChapterId = Integer.parseInt(theArray[0].trim());
        		// The reference goes through DatabaseUtils.sqlEscapeString before it is placed in
        		// the query.
        		ArrayList<FootNote> notes = footNoteDao.fetchAllWithCriteria("chapter_id=" + footnoteChapterId + " and reference=" + DatabaseUtils.sqlEscapeString(theArray[1]), null, null, null);
        		footNoteDao.close();
        		// In footnote view the popup closes and the dialog title becomes the current
        		// chapter title.
        		if (mFootNoteView) {
        			mPopupMenuOpen = false;
        			mPopupPortrait.setVisibility(View.GONE);
        			mPopupLandscape.setVisibility(View.GONE);
        			mFootnoteTitle = mVerses.get(0).getTitle();
        		}
        		// The orientation at creation is passed in, which is why changeOrientation cancels
        		// an open dialog.
        		mFootnoteReferenceDialog = new FootnoteReferenceDialog(mContext, notes, mFootnoteTitle, theArray[1], mOrientation);
        		mFootnoteReferenceDialog.show();
        	}
        }
        
        /**
         * Closes the popup menu and opens AlertPopDialog for the tapped verse; its highlight
         * callback passes the verse number unchanged to handleVerseHighlight.
         */
        protected void showPop(int id) {
        	mPopupMenuOpen = false;
			mPopupPortrait.setVisibility(View.GONE);
			mPopupPortrait.startAnimation(animHide);
			mPopupLandscape.setVisibility(View.GONE);
			mPopupLandscape.startAnimation(animHide);
			Verses verse = null;
			// An unknown verse number maps to index 0.
			int position = getVerseIndex(id);
			try {
				verse = mVerses.get(position);
			} 
			catch (Exception ex) {
				
			}
			verse.setChapterNumber(mChapterId);
	    	// The dialog gets this view, so its actions can call back into it.
	    	new AlertPopDialog(mContext, VerseAdapterView.this, verse, new HighLightListener() {
				
	    		public void onHighLight(int verseNumber){
	    			handleVerseHighlight(verseNumber);
				}
			});
        }
    }

	/**
	 * Any click routed here stops auto-scroll; the loop ends after its current sleep.
	 */
	@Override
	public void onClick(View v) {
		mAutoScrolling = false;
	}
	
	/**
	 * Callback from AlertPopDialog asking for a verse highlight toggle.
	 */
	public interface HighLightListener {
		void onHighLight(int position);
	}
	
	 /**
	  * Moves to the next or previous chapter: stops auto-scroll, scrolls to the top, rebuilds this
	  * view for the new chapter, then updates the title bar, the shared book and chapter state and
	  * the current Page's reference.
	  */
	 public void changeChapter(int direction, TitleComponent theTitleBar) {
			// Auto-scroll is stopped before the chapter changes. The loop exits once mAutoScrolling is
			// false, and the interrupt cuts its current sleep short.
			if (mAutoScrolling && scrollThread != null) {
				mAutoScrolling = false;
				scrollThread.interrupt();
				scrollThread = null;
			}
			// Queued before the rebuild and run 100 ms later, after the new content is in place.
			holder.scrollView.postDelayed(
				new Runnable() { 
					public void run() {
						holder.scrollView.smoothScrollTo(0, 0); 
					}
				}, 100 );
			// With no verses loaded there is nothing to read a next or previous id from, so the
			// call only stops scrolling and scrolls to the top.
			if (mVerses != null && mVerses.size() > 0) {
				// NEXT moves to the next chapter and any other direction to the previous one. Both
				// ids come from the first verse of the current chapter.
				if (direction == ScripturesInterfaceListener.NEXT) {
					//	next chapter
					mNextPrevChapterID = mVerses.get(0).getNextChapterId();
				}
				else {
					//	previous chapter
					mNextPrevChapterID = mVerses.get(0).getPrevChapterId();
				}
				// mChapterId must be set before updateVerseContent, which writes history under
				// mChapterId.
				mChapterId = mNextPrevChapterID;
				try {
					// This call always asks for a history entry; setVerseContent below loads the
					// verses again using mInsertIntoHistory.
					updateVerseContent(mChapterId, true);
				}
				catch (DataBaseException ex) {
					ex.printStackTrace();
				}
				Util.log("Scriptures.VerseAdapterView", "changeChapter: mNextPrevChapterID = " + mNextPrevChapterID);
				// setVerseContent clears the layout itself as well, so the view is empty at this
				// point whether or not loading succeeds.
				holder.linearLayout.removeAllViews();
				try {
					setVerseContent(mNextPrevChapterID, mInsertIntoHistory);
				} catch (DataBaseException e) {
					// A load failure only shows a toast; the title and position updates below
					// still use mVerses.
					Toast.makeText(mContext, "Database not updated", Toast.LENGTH_LONG).show();
				}
				//	Update the title.
				String title = mVerses.get(0).getTitle();
				// The second argument is a title-bar mode code; setTitle passes 4 instead.
				theTitleBar.setNewTitle(title == null ? "" : title, 3);
				//	Next, update the backing structures.
				int theVolumeId = mVerses.get(0).getVolumeId();
				// The app reloads its book and chapter lists for the new volume and book before
				// the positions below are searched.
				int theBookId = mVerses.get(0).getBookId();
				ScripturesApplication app = (ScripturesApplication)mContext.getApplicationContext();
				if (app != null) {
					app.updateBooks(theVolumeId);
					app.updateChapters(theBookId);
				}
				// Shared globally, so other screens see the book the reader moved to.
				ScripturesConstants.sBookId = theBookId;
				Util.log("Scriptures.VerseAdapterView", "changeChapter: ScripturesConstants.sBookId = " + ScripturesConstants.sBookId);
				// The positions are list indexes in the shared volume, book and chapter lists; a
				// volume or book not found leaves position 0.
				int volumePos = 0;
				int index = 0;
				if (ScripturesConstants.sVolumes != null) {
					for (Volume theVol : ScripturesConstants.sVolumes) {
						if (theVol.getVolumeId() == theVolumeId) {
							volumePos = index;
							break;
						}
						index++;
					}
				}
				int bookPos = 0;
				index = 0;
				if (ScripturesConstants.sBooks != null) {
					for (Books theBook : ScripturesConstants.sBooks) {
						if (theBook.getBookId() == theBookId) {
							bookPos = index;
							break;
						}
						index++;
					}
				}
				// sChapterPosition is changed only when the new chapter is found in sChapters.
				index = 0;
				if (ScripturesConstants.sChapters != null) {
					for (Chapter theChapter : ScripturesConstants.sChapters) {
						if (theChapter.getId() == mNextPrevChapterID) {
							ScripturesConstants.sChapterPosition = index;
							break;
						}
						index++;
					}
				}
				//	Update the model associated with the current page
				Page currPage = app.getCurrentPage();
				// The Page records where the reader is, using the positions found above.
				if (currPage != null) {
					currPage.setTitle(mVerses.get(0).getTitle());
					currPage.updateReference(ScripturesConstants.kLevelVerse, volumePos, bookPos, ScripturesConstants.sChapterPosition);
					Util.log("Scriptures.VerseAdapterView", "changeChapter: updated reference: volumePos: " + volumePos + "    bookPos: " + bookPos + 
							"    chapterPos: " + ScripturesConstants.sChapterPosition);
				}
			}
		}
	 
	 /**
	  * Writes a "history" bookmark for the chapter when asked: verse 0, the first verse's title
	  * (empty when none), and the current date as both creation and modification date.
	  */
	 private void insertHistory(boolean insertIntoHistory, int id) {
			if(insertIntoHistory){
				String currentDate = Util.getCurrentDate();
				BookMark bookMark = new BookMark();
				bookMark.setChapterId(mChapterId);
				// Verse 0 records the chapter as a whole rather than a single verse.
				bookMark.setVerseNumber(0);
				String title = "";
				if (mVerses != null && mVerses.size() != 0) {
					title = mVerses.get(0).getTitle();
				}
				bookMark.setTitle(title);
				bookMark.setCreationDate(currentDate);
				bookMark.setModificationDate(currentDate);
				// The DAO is opened on the "history" table, separate from user bookmarks.
				BookMarkDAO historyDAO = new BookMarkDAO(mContext,"history");
				historyDAO.insertHistory(bookMark, id);
				historyDAO.close();
			}
		}
	 
	 /**
	  * Shows the chapter title from the first verse in the given title bar, using an empty string
	  * for a null title; does nothing when no verses are loaded.
	  */
	 public void setTitle(TitleComponent theTitleBar) {
		 if (mVerses != null && mVerses.size() != 0) {
			 String title = mVerses.get(0).getTitle();
			 theTitleBar.setNewTitle(title == null ? "" : title, 4);
		 }
	 }
	 
	 /**
	  * True while the citation panel opened by showCitations is visible.
	  */
	 public boolean showingCitations() {
		 return mShowingCitations;
	 }
	 
	 /**
	  * Hides the citation panel and clears the flag read by showingCitations.
	  */
	 public void hideCitations() {
		 mPopupCitation.setVisibility(View.GONE);
		 mPopupCitation.startAnimation(animHide);
		 mShowingCitations = false;
	 }
	 
	 /**
	  * Opens the citation panel for a verse: the title shows the count ("1 Citation", "3
	  * Citations"), the list shows the citations, and tapping one opens its source verse through
	  * FootNoteLink.
	  */
	 public void showCitations(int verseNumber) {
		 // wrap the citations of the verse into an adapter
		 mVerseCitations = getCitationsForVerse(verseNumber);
		 // Zero citations still opens the panel, titled "0 Citations".
		 int adapterCount = mVerseCitations.size();
		 mPopupCitation.setVisibility(View.VISIBLE);
		 mPopupCitation.startAnimation(animShow);
		 mShowingCitations = true;
		 TextView title = (TextView)mVerseView.findViewById(R.id.citationsTitle);
		 title.setText("" + adapterCount + (adapterCount == 1 ? " Citation": " Citations"));
		 ListView listView = (ListView)mVerseView.findViewById(R.id.citationList);
		 CitationAdapter adapter = new CitationAdapter(mContext, mVerseCitations);
		 // A new adapter is set each time, replacing the list from the previous verse.
		 listView.setAdapter(adapter);
		 listView.setCacheColorHint(Color.WHITE);
		 listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// The source chapter id is looked up from book id and chapter number, then only the
			// citing verse is passed on.
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// get a reference to the source citation
				Citation theCitation = mVerseCitations.get(position);
				// get the verse number and initialize a bundle with the linkId and verse number
				int bookId = theCitation.getSourceBookId();
				int chapterNumber = theCitation.getSourceChapterNumber();
				try {
					ChapterDAO chapterDAO = new ChapterDAO(getContext());
					// Expects exactly one chapter row for the book and number; if none is found,
					// the exception is printed and nothing opens.
					Chapter theChapter = chapterDAO.fetchOneWithCriteria("book_id=" + bookId + " and chapter_number=" + chapterNumber, null, null, null);
					chapterDAO.close();
					int theChapterId = theChapter.getId();
					int verseNumber = theCitation.getSourceVerseNumber();
					int verse[] = new int[1];
					verse[0] = verseNumber;
					Bundle bundle = new Bundle();
					bundle.putInt("linkId", theChapterId);
					bundle.putIntArray("verseNumbers", verse);
					// create the intent and open the source scripture page
					Intent myIntent = new Intent(getContext(), FootNoteLink.class);
					myIntent.putExtras(bundle);
					getContext().startActivity(myIntent);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		 });
	 }
	 
	 /**
	  * Position of verseNumber in mVerses, or 0 when it is not there, so unknown verses fall back
	  * to the first. Callers add 1 to get the mTextViews index; with verses 1..n, verse n gives n
	  * - 1.
	  */
	 private int getVerseIndex(int verseNumber) {
		 int theIndex = 0;
		 int currInd = 0;
		 for (Verses theVerse : mVerses) {
			 if (theVerse.getVerseNumber() == verseNumber) {
				 theIndex = currInd;
				 break;
			 }
			 currInd++;
		 }
		 return theIndex;
	 }
	 
	 /**
	  * Stores the orientation (1 portrait, 2 landscape), hides every panel, then shows the panel
	  * recorded in mSelectedMenu in the new orientation's version. An open footnote dialog is
	  * cancelled. Any other value only updates the field.
	  */
	 public void changeOrientation(int theOrientation) {
		mOrientation = theOrientation;
		if (mOrientation == 1) {
			mPopupLandscape.setVisibility(View.GONE);
			mPopupPortrait.setVisibility(View.GONE);
			mColorLayoutLandscape.setVisibility(View.GONE);
			mColorLayoutPortrait.setVisibility(View.GONE);
			// Menu 3 keeps everything hidden; menu 1 reopens the popup menu and menu 2 the colour
			// bar.
			if(mSelectedMenu == 3){
				mPopupLandscape.setVisibility(View.GONE);
				mPopupPortrait.setVisibility(View.GONE);
				mColorLayoutLandscape.setVisibility(View.GONE);
				mColorLayoutPortrait.setVisibility(View.GONE);
			}
			if(mSelectedMenu == 1){
				mPopupLandscape.setVisibility(View.GONE);
				mPopupPortrait.setVisibility(View.VISIBLE);
				mColorLayoutLandscape.setVisibility(View.GONE);
				mColorLayoutPortrait.setVisibility(View.GONE);
			}
			else if(mSelectedMenu == 2){
				mPopupLandscape.setVisibility(View.GONE);
				mPopupPortrait.setVisibility(View.GONE);
				mColorLayoutLandscape.setVisibility(View.GONE);
				mColorLayoutPortrait.setVisibility(View.VISIBLE);
			}
			// Cancelled because the dialog was built for the old orientation.
			if (mFootnoteReferenceDialog != null) {
				mFootnoteReferenceDialog.cancel();
			}
		}
		if (mOrientation == 2) {
			mPopupLandscape.setVisibility(View.GONE);
			mPopupPortrait.setVisibility(View.GONE);
			mColorLayoutLandscape.setVisibility(View.GONE);
			mColorLayoutPortrait.setVisibility(View.GONE);
			if(mSelectedMenu == 3){
				mPopupLandscape.setVisibility(View.GONE);
				mPopupPortrait.setVisibility(View.GONE);
				mColorLayoutLandscape.setVisibility(View.GONE);
				mColorLayoutPortrait.setVisibility(View.GONE);
			}
			if(mSelectedMenu == 1){
				mPopupLandscape.setVisibility(View.VISIBLE);
				mPopupPortrait.setVisibility(View.GONE);
				mColorLayoutLandscape.setVisibility(View.GONE);
				mColorLayoutPortrait.setVisibility(View.GONE);
			}
			else if(mSelectedMenu == 2){
				mPopupLandscape.setVisibility(View.GONE);
				mPopupPortrait.setVisibility(View.GONE);
				mColorLayoutLandscape.setVisibility(View.VISIBLE);
				mColorLayoutPortrait.setVisibility(View.GONE);
			}
			if (mFootnoteReferenceDialog != null) {
				mFootnoteReferenceDialog.cancel();
			}
		}
	 }
	 
	 /**
	  * Resets the portrait colour and eraser icons to unselected; the caller then marks its own
	  * button.
	  */
	 private void setDefaultIcons() {
		 
		 	holder.yellow.setBackgroundResource(R.drawable.yellow);
			holder.blue.setBackgroundResource(R.drawable.blue);
			holder.green.setBackgroundResource(R.drawable.green);
			holder.red.setBackgroundResource(R.drawable.red);
			holder.brown.setBackgroundResource(R.drawable.brown);
			holder.purple.setBackgroundResource(R.drawable.purple);
			holder.pink.setBackgroundResource(R.drawable.pink);
			holder.orange.setBackgroundResource(R.drawable.orange);
			holder.deleteHL.setBackgroundResource(R.drawable.erase);
			
	 }
	 
	 /**
	  * Turns flings into chapter changes and double taps into popup menu, colour bar and
	  * auto-scroll control.
	  */
	 private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
		 
			private static final int kSwipeMinDistance = 120;
			private static final int kSwipeThresholdVelocity = 200;
			private static final int kSwipeMaxOffPath = 250;

			/**
			 * Claiming the down event lets the touch listener report the gesture as handled, so
			 * the detector keeps receiving the rest of it and can detect flings and double taps.
			 */
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}
			
			/**
			 * Always returns false, so a fling that changes chapter is not reported as consumed.
			 */
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
					float velocityY) {
				
				try {
					// A swipe is ignored if it drifts more than 250 px vertically. Otherwise it
					// needs 120 px of horizontal travel at more than 200 px/s. Right-to-left goes
					// to the next chapter (NEXT) and left-to-right to the previous one.
					if (Math.abs(e1.getY() - e2.getY()) > kSwipeMaxOffPath)
						return false;
					// Example: a 150 px leftward swipe at 300 px/s with 40 px of vertical drift
					// moves to the next chapter.
					if (e1.getX() - e2.getX() > kSwipeMinDistance && Math.abs(velocityX) > kSwipeThresholdVelocity) {
						// Right to left
						VerseAdapterView.this.changeChapter(ScripturesInterfaceListener.NEXT, mTitlebar);
					} 
					else if (e2.getX() - e1.getX() > kSwipeMinDistance && Math.abs(velocityX) > kSwipeThresholdVelocity) {
						// Left to right
						VerseAdapterView.this.changeChapter(ScripturesInterfaceListener.PREV, mTitlebar);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return false;
			}

			/**
			 * Ignored while highlighting. During auto-scroll it stops scrolling and hides the seek
			 * bar; otherwise it closes an open colour bar or toggles the popup menu. Always
			 * returns true.
			 */
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				
				mSelectedMenu=1;
				if (!mHighlighting) {
					// Stopping needs both the flag and the interrupt: the flag ends the loop and
					// the interrupt cuts the current sleep short.
					if(mAutoScrolling){
						if (scrollThread != null) { 
							if(mAutoScrollBarShown) {
								autoScrollBar.setVisibility(View.GONE);
								autoScrollBar.startAnimation(animHide);
								mAutoScrollBarShown = !mAutoScrollBarShown;
								mColorLayoutPortrait.setVisibility(View.GONE);
								mColorLayoutLandscape.setVisibility(View.GONE);
								mPopupLandscape.setVisibility(View.GONE);
								mPopupPortrait.setVisibility(View.GONE);
							}
							mAutoScrolling = false;
							scrollThread.interrupt();
							scrollThread = null;
							holder.autoScrollView.setTextColor(Color.WHITE);
						} 
					}
					else{
						// mPopupMenuOpen is true while a double tap has the popup menu open. Every handler
						// that closes the popup flips it back, so the next double tap opens it
						// again.
						mPopupMenuOpen = !mPopupMenuOpen;
						// An open colour bar is closed first; this tap does not open the popup
						// menu.
						if(mColorLayoutPortrait.getVisibility() == View.VISIBLE || mColorLayoutLandscape.getVisibility() == View.VISIBLE){
							mColorLayoutPortrait.setVisibility(View.GONE);
							mColorLayoutPortrait.startAnimation(animHide);
							mColorLayoutLandscape.setVisibility(View.GONE);
							mColorLayoutLandscape.startAnimation(animHide);
							mPopupPortrait.setVisibility(View.GONE);
							mPopupLandscape.setVisibility(View.GONE);
						}
						else {
							// Opening the menu also swaps the title bar's next and previous
							// buttons for the pages button; closing swaps them back.
							if (mPopupMenuOpen) {
								if (mOrientation == 1) {
									mColorLayoutPortrait.setVisibility(View.GONE);
									mColorLayoutLandscape.setVisibility(View.GONE);
									mPopupPortrait.setVisibility(View.VISIBLE);
									mPopupPortrait.startAnimation(animShow);
									mPopupLandscape.setVisibility(View.GONE);
								}
								else if (mOrientation == 2) {
									mColorLayoutPortrait.setVisibility(View.GONE);
									mColorLayoutLandscape.setVisibility(View.GONE);
									mPopupLandscape.setVisibility(View.VISIBLE);
									mPopupLandscape.startAnimation(animShow);
									mPopupPortrait.setVisibility(View.GONE);
								} 
								mTitlebar.showPagesButton();
								mTitlebar.hideNextPrevButtons();
							} else if (!mPopupMenuOpen) {
								if (mOrientation == 1) {
									mSelectedMenu=3;
									mColorLayoutPortrait.setVisibility(View.GONE);
									mColorLayoutLandscape.setVisibility(View.GONE);
									mPopupPortrait.setVisibility(View.GONE);
									mPopupLandscape.setVisibility(View.GONE);
								}
								else if (mOrientation == 2) {
									mSelectedMenu=3;
									mColorLayoutLandscape.setVisibility(View.GONE);
									mColorLayoutPortrait.setVisibility(View.GONE);
									mPopupLandscape.setVisibility(View.GONE);
									mPopupPortrait.setVisibility(View.GONE);
								}
								mTitlebar.hidePagesButton();
								mTitlebar.showNextPrevButtons();
							}
						}
					}
				}
				return true;
			}
		}
	 
	 /**
	  * Created on the thread that builds the view, so the bar is hidden there, not on the timer
	  * thread. Overriding dispatchMessage makes any message trigger the hide.
	  */
	 Handler autoScrollHandler = new Handler() {
	        @Override
	        public void dispatchMessage(Message msg) {
	        	// Flips the flag back, so the next Auto Scroll tap sets it true and the bar can
	        	// hide again.
	        	if (mAutoScrollBarShown) {
	        		mSelectedMenu=3;
        			autoScrollBar.setVisibility(View.GONE);
        			autoScrollBar.startAnimation(animHide);
        			mAutoScrollBarShown = !mAutoScrollBarShown;
	        	}
	        }
	    };
	 /**
	  * Runs on the view's thread; each message with what == 1 smooth-scrolls one pixel, and other
	  * messages are ignored.
	  */
	 Handler scrollHandler = new Handler() {
 
	        @Override
	        public void dispatchMessage(Message msg) {
		        	switch (msg.what) {
						case 1:
							holder.scrollView.smoothScrollBy(0, 1);
		            	break;
	        	}
	        }
	    };
	  
	    /**
	     * Collects the names of the tags referenced on a verse, in reference order, each followed
	     * by ", ". A tag referenced twice appears twice, and a verse with no tags returns "".
	     */
	    private String getTags(int verseNumber){
	    	int tagRefCount = mTagRefList.size();
	    	int tagCount = mTags.size();
	    	String tags = ""; 
	    	// Tag references are matched by verse number only; mTagRefList was already limited to
	    	// this chapter in setVerseContent.
	    	for(int a=0;a<tagRefCount;a++){
	    		TagReference tagRef = mTagRefList.get(a);
	    		if(tagRef.getVerseNumber() == verseNumber){
	    			for(int b = 0;b<tagCount;b++){
	    				Tag tag = mTags.get(b);
	    				// A reference is joined to a tag by the tag's lid.
	    				if(tagRef.getTagNumber() == tag.getLid()){
	    					tags = tags + tag.getTagName() + ", ";
	    				} 
	    			}
	    		}
	    	}
	    	// Keeps everything up to the last comma, so "Faith, Hope, " becomes "Faith, Hope,";
	    	// setVerseContent then removes that final comma.
	    	if(!tags.equals("")){
	    		tags = tags.substring(0, tags.lastIndexOf(",")+1);
	    	}
	    	return tags;
	    }
}
