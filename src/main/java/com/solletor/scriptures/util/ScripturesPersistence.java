/*
 * Keeps the app's reading, sync and display settings in the private "scriptures" SharedPreferences
 * and mirrors each one in a field, so getters never touch storage. The constructor opens the
 * preferences, creates one Editor that every writer shares, and loads all fields through
 * setupPersistenceItems. Most setters update the field, put the value into that Editor and post
 * commitChanges to a Handler, so the disk write happens later on the constructing thread's Looper.
 * A few setters change only the field and rely on commit() to stage it. savePages and restorePages
 * move the static page list and current page held in ScripturesConstants to and from a string
 * produced by ObjectSerializer.
 */
package com.solletor.scriptures.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.solletor.scriptures.ScripturesConstants;

import java.util.ArrayList;

public class ScripturesPersistence {
    /**
     * Returned for each of the three date keys when nothing has been saved, so a fresh install
     * reads this timestamp string instead of null.
     */
    public static final String kDefaultSyncDate = "2009-11-23 21:42:03";
    /**
     * The Editor is shared by every setter and by commit(); values put into it stay pending until
     * commitChanges calls commit on it.
     */
    protected SharedPreferences mPreferences;
    protected SharedPreferences.Editor mEditor;
    private static final String kLastSyncDateKey = "last_syn_date";
    private static final String kLastContentSyncDateKey = "last_content_sync_date";
    private static final String kLastUploadDateKey = "last_upload_date";
    private static final String kSyncIntervalKey = "sync_interval";
    private static final String kSyncCountKey = "sync_count";
    private static final String kActivityModeKey = "activity_mode";
    private static final String kFontSizeKey = "font_size";
    private static final String kFontStyleKey = "font_style";
    private static final String kViewModeKey = "view_mode";
    private static final String kFontSizeIndexKey = "font_pos";
    private static final String kInvertColorKey = "invert_color";
    private static final String kExitOnBackKey = "exit_on_back_key";
    private static final String kShowTextHymnsKey = "show_text_hymns_key";
    private static final String kLandscapeKey = "landscape_mode";
    private static final String kOrientationModeKey = "Orientation_Mode";
    private static final String kHideStatusBarKey = "hide_status_bar_mode";
    private static final String kSummaryModeKey = "summary_mode";
    private static final String kShowInlineNotesKey = "show_inline_notes";
    private static final String kShowInlineTagsKey = "show_inline_tags";
    private static final String kShowInlineCitationsKey = "show_inline_citations";
    private static final String kDefaultInsertionKey = "default_val";
    private static final int kDefaultInsertionValue = 6;
    private static final String kNewDbKey = "new_db";
    private static final String kAutoScrollSpeedKey = "autoScrollSpeed";
    private static final String kStorageLocationKey = "newStorageLocation";
    private static final String kContentDatabaseMovedKey = "content_database_moved";
    private static final String kPageIdKey = "page_id";
    private static final String kDeclinedDatabaseUpdateKey = "decline_database_update_1.4";
    /**
     * These two keys are never mirrored in a field: only savePages writes them and only
     * restorePages reads them.
     */
    private static final String kCurrentPageKey = "current_page";
    private static final String kPagesKey = "pages";

    /**
     * Created by the no-argument Handler constructor during field initialization, so it binds to
     * the Looper of the thread that constructs this object; that thread must have one, and posted
     * commits run there in the order they were posted.
     */
    private final Handler mCommitHandler = new Handler();
    private Context mContext;
    private float mFontSize;
    private String mLastSyncDate;
    private String mLastContentSyncDate;
    private String mLastUploadDate;
    private int mSyncInterval;
    private int mSyncCount;
    private int mActivity;
    private int mFontStyle;
    private int mViewMode;
    private int mFontPosition;
    private boolean mInvertColorCheckBoxChecked;
    private boolean mExitOnBackKeyCheckBoxChecked;
    private boolean mShowTextHymnsCheckBoxChecked;
    private int mOrientationMode;
    private boolean mLandscapeCheckBoxChecked;
    private boolean mSummaryCheckboxChecked;
    private boolean mShowInlineNotes;
    private boolean mShowInlineTags;
    private boolean mShowInlineCitations;
    private int mDefaultEntry;
    private int mDatabase;
    private boolean mHideStatusCheckBoxChecked = false;
    private int mAutoScrollSpeed;
    private int mStorageLocation;
    private long mPageId;
    private boolean mDeclinedDatabaseUpdate;
    private boolean mContentDatabaseMoved;

    public ScripturesPersistence(Context context) {
        mContext = context;
        // Each instance keeps its own mirrored fields and editor, so a value changed through one
        // instance is not seen in another instance's fields until that one calls
        // setupPersistenceItems.
        mPreferences = mContext.getSharedPreferences("scriptures",
                Context.MODE_PRIVATE);
        // The editor must exist before any setter can run, and the fields are filled only after
        // the preferences are open.
        mEditor = mPreferences.edit();
        setupPersistenceItems();
    }

    /**
     * Reloads every mirrored field from storage, substituting the given default for any missing
     * key. Calling it again overwrites field changes that have not yet been committed.
     */
    public void setupPersistenceItems() {
        mDefaultEntry = mPreferences.getInt(kDefaultInsertionKey,
                kDefaultInsertionValue);
        mFontSize = mPreferences.getFloat(kFontSizeKey, 16);
        mFontStyle = mPreferences.getInt(kFontStyleKey, 0);
        mFontPosition = mPreferences.getInt(kFontSizeIndexKey, 2);
        mSyncInterval = mPreferences.getInt(kSyncIntervalKey, 2);
        mSyncCount = mPreferences.getInt(kSyncCountKey, 0);
        mActivity = mPreferences.getInt(kActivityModeKey, -1);
        mLastSyncDate = mPreferences
                .getString(kLastSyncDateKey, kDefaultSyncDate);
        mLastContentSyncDate = mPreferences
                .getString(kLastContentSyncDateKey, kDefaultSyncDate);
        mLastUploadDate = mPreferences.getString(kLastUploadDateKey,
                kDefaultSyncDate);
        // An unset location reads as kUnknownStorageLocation, the same value clearStorageLocation
        // writes.
        mStorageLocation = mPreferences.getInt(kStorageLocationKey, ScripturesConstants.kUnknownStorageLocation);
        mViewMode = mPreferences.getInt(kViewModeKey, 1);
        mInvertColorCheckBoxChecked = mPreferences
                .getBoolean(kInvertColorKey, false);
        mExitOnBackKeyCheckBoxChecked = mPreferences.getBoolean(kExitOnBackKey,
                true);
        mShowTextHymnsCheckBoxChecked = mPreferences.getBoolean(
                kShowTextHymnsKey, false);
        mOrientationMode = mPreferences.getInt(kOrientationModeKey, 1);
        // The landscape default is whatever the static in ScripturesConstants holds at the moment
        // this load runs.
        mLandscapeCheckBoxChecked = mPreferences.getBoolean(kLandscapeKey,
                ScripturesConstants.sSetLandscape);
        mHideStatusCheckBoxChecked = mPreferences.getBoolean(
                kHideStatusBarKey, false);
        mSummaryCheckboxChecked = mPreferences.getBoolean(kSummaryModeKey,
                true);
        mShowInlineNotes = mPreferences.getBoolean(kShowInlineNotesKey, true);
        mShowInlineTags = mPreferences.getBoolean(kShowInlineTagsKey, true);
        mShowInlineCitations = mPreferences.getBoolean(kShowInlineCitationsKey,
                true);
        mDatabase = mPreferences.getInt(kNewDbKey, 0);
        mAutoScrollSpeed = mPreferences.getInt(kAutoScrollSpeedKey, ScripturesConstants.kDefaultAutoScrollSpeed);
        mPageId = mPreferences.getLong(kPageIdKey, 0);
        mDeclinedDatabaseUpdate = mPreferences.getBoolean(
                kDeclinedDatabaseUpdateKey, false);
        mContentDatabaseMoved = mPreferences.getBoolean(
                kContentDatabaseMovedKey, false);
    }

    /**
     * Resets to the same value an empty store would return, so a later read cannot tell a cleared
     * location from one that was never set.
     */
    public void clearStorageLocation() {
        mStorageLocation = ScripturesConstants.kUnknownStorageLocation;
        mEditor.putInt(kStorageLocationKey, mStorageLocation);
        mCommitHandler.post(commitChanges);
    }

    public void setStorageLocation(int storageLocation) {
        mStorageLocation = storageLocation;
        mEditor.putInt(kStorageLocationKey, storageLocation);
        mCommitHandler.post(commitChanges);
    }

    public int getStorageLocation() {
        return mStorageLocation;
    }

    public float getFontSize() {
        return mFontSize;
    }

    /**
     * Only the field changes here; the value reaches storage when commit() runs, and a reload
     * through setupPersistenceItems before then restores the stored size.
     */
    public void setFontSize(float fontSize) {
        mFontSize = fontSize;
    }

    public int getFontPosition() {
        return mFontPosition;
    }

    /**
     * Field only; staged for storage by commit().
     */
    public void setFontPosition(int fontSizeIndex) {
        mFontPosition = fontSizeIndex;
    }

    public int getFontStyle() {
        return mFontStyle;
    }

    /**
     * Field only; staged for storage by commit().
     */
    public void setFontStyle(int fontStyle) {
        mFontStyle = fontStyle;
    }

    public int getSyncInterval() {
        return mSyncInterval;
    }

    /**
     * Translates the stored interval choice through a switch: kSyncOff gives 0, kSyncTwoMinutes
     * gives 4 and kSyncFiveMinutes gives 10. An interval matching none of them falls through and
     * keeps the initial 0.
     */
    public int getSyncTime() {
        int retval = 0;
        switch (mSyncInterval) {
            case ScripturesConstants.kSyncOff:
                retval = 0;
                break;
            case ScripturesConstants.kSyncTwoMinutes:
                retval = 4;
                break;
            case ScripturesConstants.kSyncFiveMinutes:
                retval = 10;
                break;
        }
        return retval;
    }

    /**
     * This is the write-through pattern most setters share: update the mirror, stage the value in
     * the shared editor, then post commitChanges, so the write happens when the Handler's queue
     * reaches it rather than inside this call.
     */
    public void setSyncInterval(int syncInterval) {
        mSyncInterval = syncInterval;
        mEditor.putInt(kSyncIntervalKey, mSyncInterval);
        mCommitHandler.post(commitChanges);
    }

    public int getSyncCount() {
        return mSyncCount;
    }

    public void setSyncCount(int syncCount) {
        mSyncCount = syncCount;
        mEditor.putInt(kSyncCountKey, syncCount);
        mCommitHandler.post(commitChanges);
    }

    public int getActivity() {
        return mActivity;
    }

    /**
     * Field only; staged for storage by commit().
     */
    public void setActivity(int activity) {
        this.mActivity = activity;
    }

    /**
     * Stages the mirrored fields, including the six that their setters keep in memory only (font
     * size, font position, font style, activity, view mode and content-database-moved), then posts
     * one commit. Orientation mode, sync count, the three dates, database, page id and the
     * declined flag are not staged here, so they rely on their own setters' writes.
     */
    public void commit() {
        mEditor.putFloat(kFontSizeKey, mFontSize);
        mEditor.putInt(kFontStyleKey, mFontStyle);
        mEditor.putInt(kSyncIntervalKey, mSyncInterval);
        mEditor.putInt(kViewModeKey, mViewMode);
        mEditor.putInt(kActivityModeKey, mActivity);
        mEditor.putInt(kFontSizeIndexKey, mFontPosition);
        mEditor.putBoolean(kInvertColorKey, mInvertColorCheckBoxChecked);
        mEditor.putBoolean(kExitOnBackKey, mExitOnBackKeyCheckBoxChecked);
        mEditor.putBoolean(kShowTextHymnsKey, mShowTextHymnsCheckBoxChecked);
        mEditor.putBoolean(kLandscapeKey, mLandscapeCheckBoxChecked);
        mEditor.putBoolean(kHideStatusBarKey, mHideStatusCheckBoxChecked);
        mEditor.putBoolean(kSummaryModeKey, mSummaryCheckboxChecked);
        mEditor.putBoolean(kShowInlineNotesKey, mShowInlineNotes);
        mEditor.putBoolean(kShowInlineTagsKey, mShowInlineTags);
        mEditor.putBoolean(kShowInlineCitationsKey, mShowInlineCitations);
        mEditor.putInt(kDefaultInsertionKey, mDefaultEntry);
        mEditor.putInt(kAutoScrollSpeedKey, mAutoScrollSpeed);
        mEditor.putInt(kStorageLocationKey, mStorageLocation);
        mEditor.putBoolean(kContentDatabaseMovedKey, mContentDatabaseMoved);
        mCommitHandler.post(commitChanges);
    }

    /**
     * Synchronously writes everything pending in the shared editor, on the Handler's thread. When
     * several posts queue up, the first one to run flushes every value staged so far, and later
     * ones find only what was staged after it.
     */
    private final Runnable commitChanges = new Runnable() {
        public void run() {
            mEditor.commit();
        }
    };

    public String getLastSyncDate() {
        return mLastSyncDate;
    }

    public void setLastSyncDate(String lastSyncDate) {
        this.mLastSyncDate = lastSyncDate;
        mEditor.putString(kLastSyncDateKey, lastSyncDate);
        mCommitHandler.post(commitChanges);
    }

    public String getLastContentSyncDate() {
        return mLastContentSyncDate;
    }

    public void setLastContentSyncDate(String lastSyncDate) {
        this.mLastContentSyncDate = lastSyncDate;
        mEditor.putString(kLastContentSyncDateKey, lastSyncDate);
        mCommitHandler.post(commitChanges);
    }

    public String getLastUploadDate() {
        return mLastUploadDate;
    }

    public void setLastUploadDate(String lastUploadDate) {
        this.mLastUploadDate = lastUploadDate;
        mEditor.putString(kLastUploadDateKey, lastUploadDate);
        mCommitHandler.post(commitChanges);
    }

    public int getViewMode() {
        return this.mViewMode;
    }

    /**
     * Field only; staged for storage by commit().
     */
    public void setViewMode(int viewMode) {
        this.mViewMode = viewMode;
    }

    public boolean getInvertColor() {
        return this.mInvertColorCheckBoxChecked;
    }

    public void setInvertColor(boolean invertColor) {
        this.mInvertColorCheckBoxChecked = invertColor;
        mEditor.putBoolean(kInvertColorKey, invertColor);
        mCommitHandler.post(commitChanges);

    }

    public boolean getExitOnBackKey() {
        return this.mExitOnBackKeyCheckBoxChecked;
    }

    public void setExitOnBackKey(boolean exitOnBack) {
        this.mExitOnBackKeyCheckBoxChecked = exitOnBack;
        mEditor.putBoolean(kExitOnBackKey, exitOnBack);
        mCommitHandler.post(commitChanges);
    }

    public boolean getShowTextHymns() {
        return this.mShowTextHymnsCheckBoxChecked;
    }

    public void setShowTextHymns(boolean showTextHymns) {
        this.mShowTextHymnsCheckBoxChecked = showTextHymns;
        mEditor.putBoolean(kShowTextHymnsKey, showTextHymns);
        mCommitHandler.post(commitChanges);
    }

    public int getOrientationMode() {
        return this.mOrientationMode;
    }

    public void setOrientationMode(int orientationMode) {
        this.mOrientationMode = orientationMode;
        mEditor.putInt(kOrientationModeKey, orientationMode);
        mCommitHandler.post(commitChanges);
    }

    public boolean getLandscapeMode() {
        return this.mLandscapeCheckBoxChecked;
    }

    public void setLandscapeMode(boolean landscapeMode) {
        this.mLandscapeCheckBoxChecked = landscapeMode;
        mEditor.putBoolean(kLandscapeKey, mLandscapeCheckBoxChecked);
        mCommitHandler.post(commitChanges);

    }

    public boolean getHideStatusMode() {
        return this.mHideStatusCheckBoxChecked;
    }

    public void setHideStatusMode(boolean hideStatusMode) {
        this.mHideStatusCheckBoxChecked = hideStatusMode;
        mEditor.putBoolean(kHideStatusBarKey, mHideStatusCheckBoxChecked);
        mCommitHandler.post(commitChanges);
    }

    public void setSummary(boolean summary) {
        this.mSummaryCheckboxChecked = summary;
        mEditor.putBoolean(kSummaryModeKey, mSummaryCheckboxChecked);
        mCommitHandler.post(commitChanges);
    }

    public boolean getSummary() {
        return this.mSummaryCheckboxChecked;
    }

    public void setShowInlineNotes(boolean showInlineNotes) {
        mShowInlineNotes = showInlineNotes;
        mEditor.putBoolean(kShowInlineNotesKey, mShowInlineNotes);
        mCommitHandler.post(commitChanges);
    }

    public boolean getShowInlineNotes() {
        return mShowInlineNotes;
    }

    public void setShowInlineTags(boolean showInlineTags) {
        mShowInlineTags = showInlineTags;
        mEditor.putBoolean(kShowInlineTagsKey, mShowInlineTags);
        mCommitHandler.post(commitChanges);
    }

    public boolean getShowInlineTags() {
        return mShowInlineTags;
    }

    public void setShowInlineCitations(boolean showInlineCitations) {
        mShowInlineCitations = showInlineCitations;
        mEditor.putBoolean(kShowInlineCitationsKey, mShowInlineCitations);
        mCommitHandler.post(commitChanges);
    }

    public boolean getShowInlineCitations() {
        return mShowInlineCitations;
    }

    public void setAutoScrollSpeed(int autoScrollSpeed) {
        mAutoScrollSpeed = autoScrollSpeed;
        mEditor.putInt(kAutoScrollSpeedKey, mAutoScrollSpeed);
        mCommitHandler.post(commitChanges);
    }

    public int getAutoScrollSpeed() {
        return mAutoScrollSpeed;
    }

    public void setDefaultEntries(int defaultEntry) {
        mDefaultEntry = defaultEntry;
        mEditor.putInt(kDefaultInsertionKey, mDefaultEntry);
        mCommitHandler.post(commitChanges);
    }

    public int getDefaultEntries() {
        return mDefaultEntry;
    }

    public int getDatabase() {
        return mDatabase;
    }

    public void setDatabase(int database) {
        mDatabase = database;
        mEditor.putInt(kNewDbKey, database);
        mCommitHandler.post(commitChanges);
    }

    public long getCurrentPageId() {
        return mPageId;
    }

    /**
     * Pre-increments, so ids start at 1: with nothing stored, mPageId loads as 0, the first call
     * returns 1 and the next returns 2. The new value is staged and posted before it is returned,
     * and getCurrentPageId then reports the same id.
     */
    public long getNextPageId() {
        mPageId++;
        mEditor.putLong(kPageIdKey, mPageId);
        mCommitHandler.post(commitChanges);
        return mPageId;
    }

    /**
     * The static page list is turned into a string before it is staged. If serialize throws,
     * neither the list nor sCurrentPage is staged, no commit is posted, and the exception is only
     * printed.
     */
    public void savePages() {
        try {
            mEditor.putString(kPagesKey,
                    ObjectSerializer.serialize(ScripturesConstants.sPages));
            mEditor.putInt(kCurrentPageKey, ScripturesConstants.sCurrentPage);
            mCommitHandler.post(commitChanges);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The fallback is the serialized form of an empty list, so deserialize receives that string
     * rather than null when no pages were saved. If anything throws, sPages is not assigned and
     * sCurrentPage is not read, so both statics keep their previous values. A current page that
     * was never saved reads as 1.
     */
    @SuppressWarnings("unchecked")
    public void restorePages() {
        try {

            ScripturesConstants.sPages = (ArrayList) ObjectSerializer
                    .deserialize(mPreferences
                            .getString(kPagesKey, ObjectSerializer
                                    .serialize(new ArrayList<Integer>())));

            ScripturesConstants.sCurrentPage = mPreferences.getInt(
                    kCurrentPageKey, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean getDeclinedDatabaseUpdate() {
        return mDeclinedDatabaseUpdate;
    }

    public void setDeclinedDatabaseUpdate(boolean declined) {
        mDeclinedDatabaseUpdate = declined;
        mEditor.putBoolean(kDeclinedDatabaseUpdateKey, declined);
        mCommitHandler.post(commitChanges);
    }

    public boolean getContentDatabaseMoved() {
        return mContentDatabaseMoved;
    }

    /**
     * This can only set the flag to true, and it changes the field alone; commit() is what stages
     * it for storage.
     */
    public void setContentDatabaseMoved() {
        mContentDatabaseMoved = true;
    }
}
