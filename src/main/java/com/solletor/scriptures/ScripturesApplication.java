/*
 * Sets up process-wide state when the app starts. It creates the persistence object, restores the
 * saved pages and makes sure a usable page list and current index exist. It also serves lookups of
 * the current page or of a page by id, which activities use to resume where the reader was. A
 * static location stack, an alarm counter, storage flags and a debug log string are kept here as
 * well, and a repeating broadcast alarm is scheduled or cancelled from the sync interval setting.
 */
package com.solletor.scriptures;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.solletor.scriptures.dao.BookDAO;
import com.solletor.scriptures.dao.ChapterDAO;
import com.solletor.scriptures.util.ScripturesPersistence;

import java.util.ArrayList;
import java.util.Stack;

public class ScripturesApplication extends Application {

    /**
     * Created once in onCreate; while it is null, pushes are ignored and pops return 0.
     */
    private static Stack<Integer> sLocationStack;
    /**
     * A counter, not a flag: every enableAlarm needs a matching disableAlarm, and isAlarmEnabled
     * holds while the count is above zero.
     */
    private static int sAlarmCount = 0;
    /**
     * 30000 ms, used as the repeat interval of the sync alarm.
     */
    private static final int kHalfMillisInMinute = 30000;

    public static final int sUnCompressedDatabaseSize = 202798080;
    public static final int sUnCompressedHymnsSize = 9582334;
    public static final int sUnCompressedCitationsSize = 9310208;
    public static final int sTotalSpaceRequired = 230079230;

    /**
     * Starts as null; clearDebugLog sets it to an empty string.
     */
    private String mDebugLog;

    private static boolean sExternalStorageAvailable = false;
    private static boolean sExternalStorageWritable = false;

    @Override
    public void onCreate() {
        super.onCreate();

        if (ScripturesConstants.sPersistence == null) {
            ScripturesConstants.sPersistence = new ScripturesPersistence(this.getApplicationContext());
        }
        if (ScripturesApplication.sLocationStack == null) {
            ScripturesApplication.sLocationStack = new Stack<Integer>();
        }

        // Pages are restored before the checks below, so those checks see the saved list.
        ScripturesConstants.sPersistence.restorePages();

        try {
            if (ScripturesConstants.sPages == null) {
                ScripturesConstants.sPages = new ArrayList<Page>();
            }
            // An empty list gets two pages, New Page at index 0 and Library at index 1, and index
            // 1 becomes current.
            if (ScripturesConstants.sPages.size() == 0) {
                Page page = new Page("New Page");
                ScripturesConstants.sPages.add(page);
                page = new Page("Library");
                ScripturesConstants.sPages.add(page);
                ScripturesConstants.sCurrentPage = 1;
            }
            else if (ScripturesConstants.sCurrentPage >= ScripturesConstants.sPages.size()) {
                // A stored current index past the end (for example 3 with two pages) throws away
                // the restored pages and builds the same two-page list.
                ScripturesConstants.sPages = null;
                ScripturesConstants.sPages = new ArrayList<Page>();
                Page page = new Page("New Page");
                ScripturesConstants.sPages.add(page);
                page = new Page("Library");
                ScripturesConstants.sPages.add(page);
                ScripturesConstants.sCurrentPage = 1;
            }
        }
        catch (Exception e) {
            Log.e("ScripturesApplication", "Threw an exception trying to setup pages list - message: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public float scaleFont(float size) {
        return size;
    }

    public void enableAlarm() {
        sAlarmCount++;
    }

    public void disableAlarm() {
        sAlarmCount--;
    }

    public boolean isAlarmEnabled() {
        return (sAlarmCount > 0);
    }

    /**
     * Start/Stop a service to sync with service
     */
    public void manageSyncService() {
        // The application context is used so the pending intent and the service calls do not
        // depend on any activity.
        Context context = this.getApplicationContext();
        // initialize pending intent
        if (ScripturesConstants.sPendingIntent == null) {
            Intent intent = new Intent(context, AlarmReceiver.class);
            // Built once and reused, so a later cancel matches the alarm that was set.
            ScripturesConstants.sPendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE ); 
        }
        // initialize alarm manager
        if (ScripturesConstants.sAlarmManager == null) {
            ScripturesConstants.sAlarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        }

        // An interval of 0 turns syncing off: the service is stopped and the repeating alarm is
        // cancelled.
        if (ScripturesConstants.sPersistence.getSyncInterval() == 0) {
            // cancel service
            Intent intent = new Intent(context, ScripturesServices.class);
            context.stopService(intent);
            if (ScripturesConstants.sPendingIntent != null) {
                ScripturesConstants.sAlarmManager.cancel(ScripturesConstants.sPendingIntent);
            }
        }
        else {
            // The first alarm fires 15 seconds from now and then every 30 seconds by wall-clock
            // time; RTC alarms do not wake a sleeping device.
            ScripturesConstants.sAlarmManager.setRepeating(AlarmManager.RTC,
                    System.currentTimeMillis() + 15000L, kHalfMillisInMinute, 
                    ScripturesConstants.sPendingIntent);
        }
    }

    public void clearDebugLog(){
        mDebugLog = "";
    }
    public void appendToDebugLog(String stringToAppend){
        mDebugLog = mDebugLog + stringToAppend;
    }
    public String getDebugLog(){
        return mDebugLog;
    }

    /**
     * Searches the page list for the id; only the first match is used, and with no match
     * sCurrentPage stays unchanged.
     */
    public void setCurrentPageFromId(long pageId) {
        try {
            if (ScripturesConstants.sPages != null) {
                int i = 0;
                for (Page thisPage : ScripturesConstants.sPages) {
                    long thisId = thisPage.getPageId();
                    if (thisId == pageId) {
                        ScripturesConstants.sCurrentPage = i;
                        break;
                    }
                    i++;
                }
            }
        }
        catch (Exception e) {
            Log.e("ScripturesApplication", "Threw an exception trying to set current page from id - message: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public Page getCurrentPage() {
        Page currentPage = null;
        try {
            // The bounds check means an out-of-range index or a missing list returns null instead
            // of throwing.
            if (ScripturesConstants.sPages != null && ScripturesConstants.sCurrentPage >= 0 && ScripturesConstants.sCurrentPage < ScripturesConstants.sPages.size())
                currentPage = ScripturesConstants.sPages.get(ScripturesConstants.sCurrentPage);
        }
        catch (IndexOutOfBoundsException eb) {
            // After this error the index is reset to 1, the Library page in a freshly built list,
            // but this call still returns null.
            Log.e("ScripturesApplication", "Threw an exception trying to get current page");
            eb.printStackTrace();
            // If there was an index out of bounds exception, we may need to correct currentPage
            ScripturesConstants.sCurrentPage = 1;
        }
        catch (Exception e) {
            Log.e("ScripturesApplication", "Threw an exception trying to get current page");
            e.printStackTrace();
        }
        return currentPage;
    }

    /**
     * Returns the first page with the id, or null when none matches or the list is missing.
     */
    public Page getPageFromId(long pageId) {
        Page pageToReturn = null;
        try {
            if (ScripturesConstants.sPages != null) {
                for (Page thisPage : ScripturesConstants.sPages) {
                    long thisId = thisPage.getPageId();
                    if (thisId == pageId) {
                        pageToReturn = thisPage;
                        break;
                    }
                }
            }
        }
        catch (Exception e) {
            Log.e("ScripturesApplication", "Threw an exception trying to get page from id - message: " + e.getMessage());
            e.printStackTrace();
        }
        return pageToReturn;
    }

    public int popLocationStack() {
        int location = 0;
        if (ScripturesApplication.sLocationStack != null && !ScripturesApplication.sLocationStack.isEmpty()) {
            // Returns 0 when the stack was never created or is empty.
            location = ScripturesApplication.sLocationStack.pop();
        }
        return location;
    }

    /**
     * Does nothing while the stack is null, that is, before onCreate has run.
     */
    public void pushLocationStack(int location) {
        if (ScripturesApplication.sLocationStack != null) {
            ScripturesApplication.sLocationStack.push(location);
        }
    }

    public void setExternalStorageAvailable(boolean extStorageAvailable) {
        ScripturesApplication.sExternalStorageAvailable = extStorageAvailable;
    }

    public boolean isExternalStorageAvailable() {
        return ScripturesApplication.sExternalStorageAvailable;
    }

    public void setExternalStorageWritable(boolean extStorageWritable) {
        ScripturesApplication.sExternalStorageWritable = extStorageWritable;
    }

    public boolean isExternalStorageWritable() {
        return ScripturesApplication.sExternalStorageWritable;
    }


    /**
     * Works like the activity's loader but uses the application context, so it can run without an
     * activity.
     */
    public void updateBooks(int volume) {
        BookDAO bookdao = new BookDAO(this.getApplicationContext());
        ScripturesConstants.sBooks = bookdao.fetchBooks(volume);
        bookdao.close();
    }

    public void updateChapters(int bookId) {
        ChapterDAO chapterdao = new ChapterDAO(this.getApplicationContext());

        String whereClause = "book_id" + "=" + bookId;

        ScripturesConstants.sChapters = chapterdao.fetchAllWithCriteria(whereClause, null, null, "sort_order");

        chapterdao.close();
    }

}
