/*
 * Static helpers shared across the app: timestamp formatting and parsing, expansion of verse
 * lists, choosing and measuring the storage location, checking media and network state, and window
 * setup. The storage helpers read the stored location from ScripturesConstants.sPersistence. A
 * missing persistence object counts as SD card for paths, but as not writable and as zero extra
 * space in the checks. The verify and space methods write progress into the application's debug
 * log, and two of them send that log when an exception is caught.
 */
package com.solletor.scriptures.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.view.Window;
import android.view.WindowManager;

import com.solletor.scriptures.ScripturesApplication;
import com.solletor.scriptures.ScripturesBaseActivity;
import com.solletor.scriptures.ScripturesConstants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public class Util {

	/**
	 * Appended to the external storage root; the leading and trailing slashes make
	 * getStoragePrefix return a directory path ready for file names.
	 */
	private static String sExternalPath = "/scriptures/data/";
	private static String sInternalPath = "/data/com.solletor.scriptures/databases/";
	
	/**
	 * Uses the same pattern as convertStringToDate, so its output parses back to the current time
	 * truncated to seconds, in the default time zone.
	 */
	public static String getCurrentDate() {

		Date today = Calendar.getInstance().getTime();

		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return formatter.format(today);
	}

	/**
	 * Display-only form with a 12-hour clock; convertStringToDate cannot parse it.
	 */
	public static String getDateFormat() {

		Date today = Calendar.getInstance().getTime();

		SimpleDateFormat formatter = new SimpleDateFormat("EEE MMM dd, yyyy hh:mm a");
		return formatter.format(today);
	}

	public static Date convertStringToDate(String date) {
		
		String pattern = "yyyy-MM-dd HH:mm:ss";
		
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		// Stays null when parsing fails, so callers must handle a null Date.
		Date newDate = null;
		
		try {
			newDate = format.parse(date);
			
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return newDate;
	}

	/**
	 * Expands a comma list of numbers and ranges into an array: "1,3-5,7" gives [1,3,4,5,7]. A
	 * part like "4-" splits to one piece and adds 4, and a range whose start exceeds its end adds
	 * nothing.
	 */
	public static int[] parseVerseList(String verses) {
		ArrayList<Integer> verseList = new ArrayList<Integer>();
		
		try {
			String[] firstsplit = verses.split(",");
			
	        for(int i=0; i < firstsplit.length; i++) {
	        	if (firstsplit[i].contains("-")) {
	        		String[] secondsplit = firstsplit[i].split("-");
	        		if (secondsplit.length == 1) {
	        			verseList.add(Integer.parseInt(secondsplit[0]));
	        		} else {	        		
		        		int start = Integer.parseInt(secondsplit[0]);
		        		// Only the first two pieces are used, so "3-5-7" expands to 3 through 5.
		        		int end = Integer.parseInt(secondsplit[1]);
		        		
		        		for (int j=start; j<= end; j++) {
		        			verseList.add(j);	        			
		        		}
	        		}
	        	} else  {
	        		verseList.add(Integer.parseInt(firstsplit[i]));
	        	}
	        }	
			
		} catch (Exception ex) {
			// Any bad part, such as " 2" with a space or a letter, stops parsing; numbers
			// collected before it are kept, so "1,x,3" gives [1].
			ex.printStackTrace();
		}
        
        int[] verseArray = new int[verseList.size()];
        for (int i=0; i<verseList.size(); i++) {
        	verseArray[i] = verseList.get(i);
        }
        
        return verseArray;
        
	}
	
	
	public static String getTempId() {
		return UUID.randomUUID().toString();
	}
	
	public static String getStoragePrefix() {
		// Defaults to the SD card until persistence exists; a stored location that is neither
		// constant yields an empty prefix.
		int pathType = ScripturesConstants.kStoreOnSDCard;
		String path = "";

		if (ScripturesConstants.sPersistence != null) {
			pathType = ScripturesConstants.sPersistence.getStorageLocation();
		}

		if (pathType == ScripturesConstants.kStoreOnSDCard) {
			path = Environment.getExternalStorageDirectory().getAbsolutePath() + sExternalPath;

		} else if (pathType == ScripturesConstants.kStoreOnDevice) {
			path = Environment.getDataDirectory().getAbsolutePath() + sInternalPath;

		}

		return path;
		
	}

	public static String getExternalStoragePrefix() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + sExternalPath;
	}

	public static String getInternalStoragePrefix() {
		return Environment.getDataDirectory().getAbsolutePath() + sInternalPath;
		
	}
	
	public static void checkMediaState(Activity activity) {
		ScripturesApplication app = (ScripturesApplication)activity.getApplicationContext();
		String state = Environment.getExternalStorageState();
		// Mounted means readable and writable, mounted read-only means readable only, and every
		// other state marks external storage as unavailable.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
		    app.setExternalStorageAvailable(true);
		    app.setExternalStorageWritable(true);
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
		    app.setExternalStorageAvailable(true);
		    app.setExternalStorageWritable(false);
		} else {
		    app.setExternalStorageAvailable(false);
		    app.setExternalStorageWritable(false);
		}
	}
	
	
	/**
	 * Must run before the activity sets its content view, since requestWindowFeature is only
	 * allowed then; any exception is swallowed and the remaining steps are skipped.
	 */
	public static void setupWindowProperties(Activity currentActivity) {
		
		try {
			Window win = currentActivity.getWindow();
			if (win != null) {
				int windowHeight = win.getWindowManager().getDefaultDisplay().getHeight();
				int windowWidth = win.getWindowManager().getDefaultDisplay().getWidth();
		
				// set up full screen window mode
				if (windowHeight > 1 && windowWidth > 1) {
		
					// The title removal, progress feature and optional full-screen flag apply only
					// when the display reports a size above 1x1.
					currentActivity.requestWindowFeature(Window.FEATURE_NO_TITLE);
					currentActivity.requestWindowFeature(Window.FEATURE_PROGRESS);
		
					if (ScripturesConstants.sPersistence != null) {
		
							boolean statusBarMode = ScripturesConstants.sPersistence.getHideStatusMode();
							if (statusBarMode) {
								win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
								             WindowManager.LayoutParams.FLAG_FULLSCREEN);
							}
		
					}
				}
		
				if (ScripturesConstants.sPersistence != null) {
					boolean landscapeMode = ScripturesConstants.sPersistence.getLandscapeMode();
					if (landscapeMode) {
						// With the landscape setting on, orientation is left to the system rather
						// than fixed.
						currentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED); 
				    }	
				}
		
			}
		} catch (Exception ex) {
			return;
		}
	}
	

	public static String getVersionName(Context context) {
		// Returns an empty string if the package lookup fails.
		String version = "";
		String packageName = "com.solletor.scriptures";
		try {		
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(packageName, 0);
			version = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		}
	    return version;
	}

	public static String getDeviceId(Context context) {
		TelephonyManager telephoneMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
	    return telephoneMgr.getDeviceId();
	}
	
	public static void log(String tag, String message) {
	}
	
	public static boolean hasConnectivity(Context context) {
		// True only for a connected Wi-Fi network, or a connected mobile network while not
		// roaming, and only when background data is allowed; other network types report false.
		boolean hasConnect = false;
		ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		TelephonyManager telephonyMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

		NetworkInfo info = connMgr.getActiveNetworkInfo();  
		if ((info != null) && connMgr.getBackgroundDataSetting()) {  
			int netType = info.getType();  
			if (netType == ConnectivityManager.TYPE_WIFI) {  
	            hasConnect = info.isConnected();  
			} else if (netType == ConnectivityManager.TYPE_MOBILE 
			&& !telephonyMgr.isNetworkRoaming()) {  
	            hasConnect = info.isConnected();  
			}  
		}  	
		return hasConnect;
	}  

	
	public static boolean verifyWritable(ScripturesBaseActivity currentActivity) {
		ScripturesApplication app = (ScripturesApplication)currentActivity.getApplicationContext();
		app.appendToDebugLog("called verifyWritable\n");
		boolean writable = false;

		try {
			
			if (ScripturesConstants.sPersistence != null) {
				int storageLocation = ScripturesConstants.sPersistence.getStorageLocation();
				// Read-only media counts as not writable here, while device storage is always
				// treated as writable without a space check.
				if (storageLocation == ScripturesConstants.kStoreOnSDCard) {
					String state = Environment.getExternalStorageState();
					if (Environment.MEDIA_MOUNTED.equals(state)) {
						writable = true;
					}
				} else if (storageLocation == ScripturesConstants.kStoreOnDevice) {
					writable = true;
				}
			} 
		} catch (Exception ex) {
			ex.printStackTrace();
			app.appendToDebugLog("Threw exception in verifyWritable. Message: " + ex.getMessage() + "\n");
			currentActivity.sendDebugLog();
		}

		app.appendToDebugLog("writable = " + (writable?"true":"false") + "\n");
		return writable;
	}

	public static long getFreeSpace(ScripturesBaseActivity currentActivity, int storageType) {
		ScripturesApplication app = (ScripturesApplication)currentActivity.getApplicationContext();
		app.appendToDebugLog("called verifyWritable\n");
		// Returns free bytes, or -1 if the lookup throws; any storageType other than the SD-card
		// constant measures the data directory.
		long availableSpace = -1;
		String stype = (storageType == ScripturesConstants.kStoreOnSDCard?"SD card":"Device");
		try {
			app.appendToDebugLog("called getAvailableSpace for " + stype + "\n");
			String path;
			if (storageType == ScripturesConstants.kStoreOnSDCard) {
				path = Environment.getExternalStorageDirectory().getPath();
			} else {
				path = Environment.getDataDirectory().getPath();
			} 
			StatFs stat = new StatFs(path);
			// Casting before multiplying avoids int overflow: 4096-byte blocks times 1,000,000
			// free blocks is about 4.1e9 bytes, beyond int range.
			availableSpace = (long) stat.getBlockSize() * (long) stat.getFreeBlocks();
		} catch (Exception ex) {
			ex.printStackTrace();
			app.appendToDebugLog("Threw exception in getAvailableSpace. Message: " + ex.getMessage() + "\n");
		}

		return availableSpace;
	}

	public static int getExtraSpaceRequired(ScripturesBaseActivity currentActivity) {
		ScripturesApplication app = (ScripturesApplication)currentActivity.getApplicationContext();
		app.appendToDebugLog("called getExtraSpaceRequired\n");

		// Stays 0 when persistence is missing, when space suffices, or when the measurement
		// throws.
		int extra = 0;
		long requiredMax = ScripturesApplication.sTotalSpaceRequired;
		
		try {
			if (ScripturesConstants.sPersistence != null) {
				int storageLocation = ScripturesConstants.sPersistence.getStorageLocation();
				String path = "";
				if (storageLocation == ScripturesConstants.kStoreOnSDCard) {
					path = Environment.getExternalStorageDirectory().getPath();
				} else if (storageLocation == ScripturesConstants.kStoreOnDevice) {
					path = Environment.getDataDirectory().getPath();
				}

				StatFs stat = new StatFs(path);
				long available = (long) stat.getBlockSize() * (long) stat.getFreeBlocks();
				if (available < requiredMax) {
					// Shortfall in whole megabytes, truncated: needing 100 MB (104857600 bytes)
					// with 52428800 free gives 50, and a 1.5 MB shortfall reports 1.
					extra = (int)((requiredMax - available)/(1024*1024));
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			app.appendToDebugLog("Threw exception in getExtraSpaceRequired. Message: " + ex.getMessage() + "\n");
			currentActivity.sendDebugLog();
		}

		app.appendToDebugLog("extra space required =  " + extra + "\n");
		return extra;
	}

}
