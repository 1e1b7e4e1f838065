/*
 * Gathers the integer codes the app passes between screens (storage location, day or night view,
 * nesting level, screen mode, font, font size, edit action, back-navigation target, orientation,
 * sync interval), together with mutable static state that activities share instead of passing it
 * through intents. SearchActivity, for example, writes sBackId as its screen changes and reads it
 * again when back is pressed, and it records its mode and commits through sPersistence. Every
 * field is static, so values last only as long as the process and start again from the ones given
 * here.
 */
package com.solletor.scriptures;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.graphics.Color;

import com.solletor.scriptures.dto.Books;
import com.solletor.scriptures.dto.Chapter;
import com.solletor.scriptures.dto.Volume;
import com.solletor.scriptures.util.ScripturesPersistence;

import java.util.ArrayList;

public class ScripturesConstants {
	
	//Scriptures key
	public static final String kScripturesKey = "scriptures";
	
	//Storage location
	public static final int kUnknownStorageLocation = 0;
	/**
	 * Zero means no storage choice has been made yet; 1 and 2 select the SD card or internal
	 * device storage.
	 */
	public static final int kStoreOnSDCard = 1;
	public static final int kStoreOnDevice = 2;

	//View types
	public static final int kViewModeDay = 1;
	public static final int kViewModeNight = 2;
	
	//Levels
	public static final int kLevelLibrary = 0;
	/**
	 * Level values grow with nesting depth: library 0, book 1, chapter 2, verse 3.
	 */
	public static final int kLevelBook = 1;
	public static final int kLevelChapter = 2;
	public static final int kLevelVerse = 3;
	
	//Views/Modes
	public static final int kLibraryMode = 0;
	/**
	 * Mode codes are listed out of numeric order but take each value from 0 to 11 exactly once;
	 * SearchActivity passes kSearchMode to sPersistence.setActivity to record which screen is
	 * active.
	 */
	public static final int kSearchMode = 2;
	public static final int kTagsMode = 3;
	public static final int kSettingsMode = 5;
	public static final int kMyContentMode = 4;
	public static final int kBookmarkMode = 1;
	public static final int kHistoryMode = 7;
	public static final int kNotesMode = 6;
	public static final int kHighlightMode = 8;
	public static final int kJournalMode = 9;
	public static final int kPagesMode = 10;
	public static final int kHymnsMode = 11;
	
	//Fonts
	public static final int kFontSansSerif = 0;
	public static final int kFontSerif = 1;
	public static final int kFontArial = 2;
	public static final int kFontGeorgia = 3;
	public static final int kFontTrebuchet = 4;
	public static final int kFontVerdana = 5;
	
	//Font sizes
	public static final float kFontSize1 = 13.0F;
	public static final float kFontSize2 = 14.0F;
	public static final float kFontSize3 = 16.0F;
	public static final float kFontSize4 = 18.0F;
	public static final float kFontSize5 = 20.0F;
	
	//Highlighter colors
	public static final int kHighlightColors[] = { 
		Color.rgb(247, 248, 168),  // Yellow
		Color.rgb(253, 203, 238),  // Pink 	
		Color.rgb(198, 216, 252),  // Blue
		Color.rgb(192, 251, 183),  // Green
		Color.rgb(236, 158, 158),  // Red
		Color.rgb(227, 197, 251),  // Purple
		Color.rgb(212, 189, 158),  // Brown
		Color.rgb(255, 208, 126)   // Orange
	};
	
	//Action
	public static final int kActionNone = 0;
	/**
	 * Action codes 0 to 3 mark an item as unchanged, new, modified or deleted.
	 */
	public static final int kActionNew = 1;
	public static final int kActionModified = 2;
	public static final int kActionDelete = 3;
	
	//Auto Scroll 
	public static final int kDefaultAutoScrollSpeed = 10;
	
	//Backed Screen
	public static final int kBackIdVolume = 11;
	/**
	 * Back ids name the screen the back key should leave from; activities store one in sBackId and
	 * compare it in onKeyDown. The values are distinct except that kBackIdAddTitleEntryJournal and
	 * kBackIdEditTitleEntryJournal both equal 20, so a comparison against one of them matches
	 * either.
	 */
	public static final int kBackIdBook = 12;
	public static final int kBackIdChapter = 13;
	public static final int kBackIdVerses = 14;
	public static final int kBackIdBookmarkActivity = 15;
	public static final int kBackIdBookmarkVerse = 16;
	public static final int kBackIdHistory = 17;
	public static final int kBackIdHistoryVerse = 18;
	public static final int kBackIdJournal = 19;
	public static final int kBackIdAddTitleEntryJournal = 20;
	public static final int kBackIdEditTitleEntryJournal = 20;
	public static final int kBackIdEditTitle = 21;
	public static final int kBackIdNotes = 22;
	public static final int kBackIdNotesEditTitle = 23;
	public static final int kBackIdNotesInsertTitle = 24;
	public static final int kBackIdTag = 29;
	public static final int kBackIdTagReference = 30;
	public static final int kBackIdTagVerse = 31;
	public static final int kBackIdHighlight = 32;
	public static final int kBackIdHighlightVerse = 33;
	public static final int kBackIdAddTagUpdate = 35;
	public static final int kBackIdTagUpdate = 34;
	public static final int kBackIdSearchToLibrary = 36;
	public static final int kBackIdSearch = 37;
	public static final int kBackIdSearchChapter = 38;
	public static final int kBackIdSearchChapterAndVerse = 39;
	public static final int kBackIdContentToLibrary = 40;
	public static final int kBackIdContent = 41;
	public static final int kBackIdContentVerse = 42;
	public static final int kBackIdContentWebVerse = 43;
	public static final int kBackIdHymns = 44;	
	
	//Orientation constants
	public static final int kDisableLandscape = 1;
	public static final int kEnableLandscape = 2;
	
	//Sync loading 
	public static final int kSyncOff = 0;
	/**
	 * Sync codes are option indices 0, 1 and 2, not minute counts.
	 */
	public static final int kSyncTwoMinutes = 1;
	public static final int kSyncFiveMinutes = 2;
	
	//Reference to map
	public static ArrayList<Chapter> sChapters ;
	/**
	 * Cached lists of chapters, books and volumes; with no initializer they stay null until some
	 * code assigns them, so readers have to allow for null.
	 */
	public static ArrayList<Books> sBooks ;
	public static ArrayList<Volume> sVolumes ;
	public static ArrayList<Page> sPages = null ;
	
	/**
	 * Navigation state shared between screens; SearchActivity rewrites sBackId at each screen
	 * change and reads it in its back-key handling.
	 */
	public static int sCurrentPage = 1 ;
	public static int sBookId = 0 ;
	public static int sBackId = 0 ;
	public static int sChapterPosition = 0;

	/**
	 * Fields without initializers start at 0.
	 */
	public static int sResumeToVerse ;
	public static int sSaveNoteId ;
	public static int sSaveTagId ;
	public static int sSyncCount ;
	
	/**
	 * Shared persistence object; SearchActivity checks it for null before recording its mode in
	 * onCreate and before committing in onDestroy.
	 */
	public static ScripturesPersistence sPersistence ;
	 
	/**
	 * Sync state; the alarm manager and pending intent stay null until some code sets them.
	 */
	public static boolean sIsSyncing = false ;
	public static AlarmManager sAlarmManager = null ;
	public static PendingIntent sPendingIntent = null ;

	/**
	 * True if we've set landscape to be enabled or disabled so that we can check when orientations change.
	 */
	public static boolean sSetLandscape = true ;

}
