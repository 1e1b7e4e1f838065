/*
 * Downloads app content in a background task and reports the outcome on screen. doInBackground
 * fetches the citations database, then the hymn image zip, then the main database, each only when
 * its constructor flag is set. The two databases arrive gzip-compressed and are unpacked under the
 * storage prefix, while the zip is unpacked entry by entry into an images directory. Every read
 * adds to one running byte total, which drives the progress dialog in megabytes. Failures set
 * per-part flags and a shared static error code through setErrorType, and onPostExecute reads both
 * to choose between an error dialog, sending the debug log, or carrying on through
 * onDownloadTaskCompleted.
 */
package com.solletor.scriptures.server;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.solletor.scriptures.R;
import com.solletor.scriptures.ScripturesApplication;
import com.solletor.scriptures.ScripturesBaseActivity;
import com.solletor.scriptures.ScripturesConstants;
import com.solletor.scriptures.util.Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * Takes no parameters, publishes running byte counts as progress, and returns the byte total when
 * all requested parts succeed, or -1 when any failed.
 */
public class DownloadDatabaseTask extends AsyncTask<Void, Long, Long> {
   private static final String kLogTag = "DownloadDatabaseTask";
   /**
    * Download type selectors passed to downloadDatabase; they choose the URL and which failure
    * flag is set.
    */
   private static final int kDatabase = 0;
   private static final int kCitations = 1;
   /**
    * Error codes held in sErrorReason. kOperationTimeout has no branch of its own in
    * onPostExecute, so it reaches the debug-log branch like kUnknownError.
    */
   private static final int kUnknownError = 0;
   private static final int kConnectionTimeout = 1;
   private static final int kOperationTimeout = 2;
   private static final int kOutOfSpace = 3;
   private static final int kNoConnectivity = 4;
   private static final int kNetworkError = 5;
   /**
    * Exception message texts matched by setErrorType; kTimedOutMessage and kConnectionRefused are
    * found as substrings, the rest are compared as whole messages ignoring case.
    */
   private static final String kTimedOutMessage = "timed out";
   private static final String kConnectionTimedOutMessage = "Connection timed out";
   private static final String kConnectionRefused = "Connection refused";
   private static final String kOperationTimedOutMessage = "The operation timed out";
   private static final String kNoSocketMessage = "Socket is not connected";
   private static final String kNoRouteToHostMessage = "No route to host";
   private static final String kNoSpaceMessage = "No space left on device";
   /**
    * The version name from Util.getVersionName is appended to these query strings, and the
    * citations URL then ends with kCitationsUrlEnd.
    */
   private static final String kDownloadUrl = "https://download-host.example/download/getdb.html?version=";
   private static final String kCitationsUrlStart = "https://download-host.example/download/getdb.html?device=android&version=";
   private static final String kCitationsUrlEnd = "&lang=en&db=citations";
   private static final String kHymnsDownloadUrl = "https://download-host.example/download/hymns/hymns.zip";
   private static final String kConnectionToWebRefused = "Connection to https://download-host.example refused";
   /**
    * Progress is shown in whole megabytes: byte counts are divided by this value both for setMax
    * and for setProgress.
    */
   private static final int kOneMeg = 1048576;
   /**
    * Size of each read from the gzip and zip streams, and of the buffered output for each zip
    * entry.
    */
   private static final int kDataBufferSize = 8192;
   private static final String kDatabaseFileName = "scriptures.sqlite";
   private static final String kCitationsFileName = "citations.sqlite";
   private ProgressDialog mProgress;
   private ScripturesBaseActivity mActivity;
   private ScripturesApplication mApp;
   /**
    * Static, so every instance shares it; -1 means no reason recorded. The constructor resets it,
    * and the last setErrorType call before onPostExecute decides which dialog appears.
    */
   private static int sErrorReason = -1;
   /**
    * Running count of decompressed bytes across all parts in this run, not bytes received over the
    * network; it feeds progress and becomes the task result on success.
    */
   private long totalBytesDownloaded = 0;
   /**
    * Which parts to fetch, set once by the constructor.
    */
   private boolean mGetDatabase = false;
   private boolean mGetCitations = false;
   private boolean mGetHymns = false;
   /**
    * Set when a requested part fails; onPostExecute checks the database flag first, then
    * citations, then hymns.
    */
   private boolean mCitationsDownloadFailed = false;
   private boolean mDatabaseDownloadFailed = false;
   private boolean mHymnsDownloadFailed = false;
   
   /**
    * The progress dialog comes from the caller; this task sets its max and progress and cancels it
    * on failure.
    */
   public DownloadDatabaseTask(ScripturesBaseActivity context, ProgressDialog downloadProgress, boolean getDatabase, boolean getCitations, boolean getHymns){
      mActivity = context;
      mApp = (ScripturesApplication) context.getApplicationContext();
      mProgress = downloadProgress;
      sErrorReason = -1;
      mGetDatabase = getDatabase;
      mGetCitations = getCitations;
      mGetHymns = getHymns;
   }
   
   /**
    * Pressing OK finishes the activity, as in every dialog builder here, so an error ends the
    * screen that started the download.
    */
   private AlertDialog.Builder connectionTimeoutDialog(){
      return new AlertDialog.Builder(mActivity)
      .setIcon(R.drawable.alert_dialog_icon)
      .setTitle("Connection Timeout")
      .setMessage(R.string.connection_timeout_message)
      .setPositiveButton("OK", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int whichButton) {
            mActivity.finish();
         }
      });
   }
   
   private AlertDialog.Builder networkErrorDialog(){
      return new AlertDialog.Builder(mActivity)
      .setIcon(R.drawable.alert_dialog_icon)
      .setTitle("Network Error")
      .setMessage(R.string.network_error_message)
      .setPositiveButton("OK", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int whichButton) {
            mActivity.finish();
         }
      });
   }

   private AlertDialog.Builder noConnectionDialog(){
      return new AlertDialog.Builder(mActivity)
      .setIcon(R.drawable.alert_dialog_icon)
      .setTitle("No Connection Available")
      .setMessage(R.string.no_connection_message)
      .setPositiveButton("OK", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int whichButton) {
            mActivity.finish();
         }
      });
   }

   /**
    * The message depends on where ScripturesConstants.sPersistence stores content; when
    * sPersistence is null the dialog shows an empty message.
    */
   private AlertDialog.Builder outOfSpaceDialog(){
      String message = "";
      if (ScripturesConstants.sPersistence != null) {
         if (ScripturesConstants.sPersistence.getStorageLocation() == ScripturesConstants.kStoreOnSDCard) {  //external storage card
            message = "The SD card does not have sufficient space to store the content database. " +
                  "Please free up additional storage on the SD card and try again.";
         } else { //phone storage
            message = "Your phone does not have sufficient space to store the content database. " +
                  "Please free up additional storage on the phone and try again.";
         }
      }
      return new AlertDialog.Builder(mActivity)
      .setIcon(R.drawable.alert_dialog_icon)
      .setTitle("Not Enough Storage Available")
      .setMessage(message)
      .setPositiveButton("OK", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int whichButton) {
            mActivity.finish();
         }
      });
   }
   
   /**
    * The progress dialog comes in through the constructor, so nothing is set up here.
    */
   @Override
   protected void onPreExecute() {}

   @Override
   protected Long doInBackground(Void... args) {
      Util.log(kLogTag, "DownloadDatabaseTask: executing doInBackground");
      mApp.appendToDebugLog("DownloadDatabaseTask: executing doInBackground\n");
      boolean dBDownloadSucceeded = true;
      boolean citationsDownloadSucceeded = true;
      boolean hymnsDownloadSucceeded = true;
      long result = -1;
      // The max is the expected size in megabytes: for all three parts 221690622 / 1048576
      // truncates to 211, and for citations plus database 212108288 / 1048576 gives 202. Pairs not
      // listed take the first matching single-part branch, so citations with hymns gets 8 and
      // hymns with database gets 9; no flags leaves the max unchanged.
      if (mGetCitations && mGetDatabase && mGetHymns) {
         int totalSize = 221690622;
         mProgress.setMax(totalSize/kOneMeg);
      } else if (mGetCitations && mGetDatabase) {
         int totalSize = 212108288;
         mProgress.setMax(totalSize/kOneMeg);
      } else if (mGetCitations) {
         mProgress.setMax(8);
      } else if (mGetHymns) {
         mProgress.setMax(9);
      } else if (mGetDatabase) {
         mProgress.setMax(193);
      }
      // Without connectivity no request is made; the database failure flag copies mGetDatabase,
      // and kNoConnectivity on its own is enough for onPostExecute to show the no-connection
      // dialog.
      if (Util.hasConnectivity(mActivity) ) {
         logConnectionType();   
         try {
            // Each step runs whatever the earlier one returned, since a failure only clears that
            // part's own success flag.
            if ((mGetCitations) && (!downloadDatabase(kCitations, kCitationsFileName))) {
               citationsDownloadSucceeded = false;
            }
            if ( (mGetHymns) && (!downloadHymns()) ) {
               hymnsDownloadSucceeded = false;
            }
            if ( (mGetDatabase) && (!downloadDatabase(kDatabase, kDatabaseFileName))) {
               dBDownloadSucceeded = false;
            }
         } catch(FileNotFoundException e) {
            sErrorReason = kUnknownError;
            mApp.appendToDebugLog("Threw file not found exception in DownloadDatabaseTask.doInBackground. " +
            		"Message: " + e.getMessage() + "\n");
            e.printStackTrace();
         } catch (IOException e) {
            sErrorReason = kUnknownError;
            mApp.appendToDebugLog("Threw IO exception in DownloadDatabaseTask.doInBackground. " +
                  "Message: " + e.getMessage() + "\n");
            e.printStackTrace();
         }
      } else {
         mApp.appendToDebugLog("DownloadDatabaseTask: no connectivity\n");
         sErrorReason = kNoConnectivity;
         dBDownloadSucceeded = false;
         mDatabaseDownloadFailed = mGetDatabase;
      }
      
      // Any requested part failing, or a missing connection, yields -1; when every part succeeds
      // the result is the byte total, which is 0 when no part was requested.
      if ( (dBDownloadSucceeded) && (citationsDownloadSucceeded) && (hymnsDownloadSucceeded) ) {
         result = totalBytesDownloaded;
      }
      return result;
   }

   /**
    * Error dialogs are shown when the main database failed or there was no connection; then
    * onDownloadTaskCompleted is not called. Other citation or hymn failures are only logged, and
    * the screen carries on through onDownloadTaskCompleted without the finished toast.
    */
   protected void onPostExecute(Long result) {
      Util.log(kLogTag, "DownloadDatabaseTask: executing onPostExecute");
      mApp.appendToDebugLog("DownloadDatabaseTask: executing onPostExecute\n");
      if (result == -1) {
         mProgress.cancel();
         // A missing connection shows its dialog even when only citations or hymns were requested,
         // because that check does not depend on mDatabaseDownloadFailed.
         if (mDatabaseDownloadFailed || sErrorReason == kNoConnectivity) {
            try {
               if (sErrorReason == kConnectionTimeout) {
                  mApp.appendToDebugLog("DownloadDatabaseTask: onPostExecute - connection timeout error\n");
                  AlertDialog.Builder builder = connectionTimeoutDialog();
                  AlertDialog alert = builder.create();
                  alert.show();
               } else if (sErrorReason == kNoConnectivity) {
                  mApp.appendToDebugLog("DownloadDatabaseTask: onPostExecute - no connectivity error\n");
                  AlertDialog.Builder builder = noConnectionDialog();
                  AlertDialog alert = builder.create();
                  alert.show();
               } else if (sErrorReason == kOutOfSpace) {
                  mApp.appendToDebugLog("DownloadDatabaseTask: onPostExecute - out of space error\n");
                  AlertDialog.Builder builder = outOfSpaceDialog();
                  AlertDialog alert = builder.create();
                  alert.show();
               } else if (sErrorReason == kNetworkError) {
                  mApp.appendToDebugLog("DownloadDatabaseTask: onPostExecute - network error\n");
                  AlertDialog.Builder builder = networkErrorDialog();
                  AlertDialog alert = builder.create();
                  alert.show();
               } else {
                  mApp.appendToDebugLog("DownloadDatabaseTask: onPostExecute - unknown error - sending debug log\n");
                  mActivity.sendDebugLog();
               }                           
            } catch(Exception e){
               mApp.appendToDebugLog("DownloadDatabaseTask: threw exception in onPostExecute - message: " + 
                     e.getMessage() + "\n");
               e.printStackTrace();
            }
         } else if (mCitationsDownloadFailed) {
            mApp.appendToDebugLog("DownloadDatabaseTask: onPostExecute - citations database download failed - carry on for now\n");
            // Citation and hymn failures lead to the same callback; only the log line differs.
            mActivity.onDownloadTaskCompleted();
         } else if (mHymnsDownloadFailed) {
            mApp.appendToDebugLog("DownloadDatabaseTask: onPostExecute - hymn images download failed - carry on for now\n");
            mActivity.onDownloadTaskCompleted();
         }
      } else {
         Toast.makeText(mActivity, "Finished scriptures database installation.", Toast.LENGTH_LONG).show();
         mActivity.onDownloadTaskCompleted();
      }
   }
   
   @Override
   protected void onProgressUpdate(Long... progress) {
      if (mProgress != null) {
         // Example: a running total of 52428800 bytes sets the progress to 50.
         mProgress.setProgress(progress[0].intValue() / kOneMeg);
      }
   }
    
   /**
    * Fetches one gzip-compressed database: kDatabase selects kDownloadUrl, and any other type
    * selects the citations URL. Only a 200 response is unpacked via getDatabase; any other status
    * returns false without recording an error reason. Exceptions are caught here and passed to
    * setErrorType, so the caller sees false instead of an exception.
    */
   public boolean downloadDatabase(int downloadType, String databaseFileName) throws IOException, FileNotFoundException {
      mApp.appendToDebugLog("DownloadDatabaseTask: executing downloadDatabase - type: " + downloadType + "\n");
      boolean result = false;
      String url;
      String versionName = Util.getVersionName(mApp);
      if (downloadType == kDatabase) {
         url = kDownloadUrl + versionName;   
      } else {
         url = kCitationsUrlStart + versionName + kCitationsUrlEnd;
      }
      mApp.appendToDebugLog("url: " + url + "\n");
      try {
         HttpResponse response = HttpManager.execute(new HttpGet(url));
         int statusCode = response.getStatusLine().getStatusCode();
         if(response != null && statusCode == 200) {
            result = getDatabase(response.getEntity(), databaseFileName);
         }
      } catch (IOException e) {
         Util.log(kLogTag, "IO Exception thrown from downloadDatabase (1)");
         e.printStackTrace();
         mApp.appendToDebugLog("downloadDatabase - IO Exception thrown - Message: " + e.getMessage() + "\n");
         setErrorType(e);
      } catch (Exception e) {
         Util.log(kLogTag, "Exception thrown from downloadDatabase (2)");
         e.printStackTrace();
         mApp.appendToDebugLog("downloadDatabase - Exception thrown - Message: " + e.getMessage() + "\n");
         setErrorType(e);
      }
      // onPostExecute reads this flag; the returned value only affects doInBackground's success
      // flags.
      if (!result) {
         if (downloadType == kDatabase) {
            mDatabaseDownloadFailed = true;
         } else if (downloadType == kCitations) {
            mCitationsDownloadFailed = true;
         }
      }
      return result;
   }
   
    /**
     * Streams the response body through GZIPInputStream into dbFileName under the storage prefix,
     * replacing any existing file. Each stage catches its own errors, sets result to false and
     * records the reason, then carries on, so later stages still run after an earlier failure.
     */
    public boolean getDatabase(HttpEntity entity, String dbFileName) throws FileNotFoundException {
       mApp.appendToDebugLog("DownloadDatabaseTask: executing getDatabase\n");
       String fileDirectory = Util.getStoragePrefix();
       boolean result = true;
       InputStream gzipStream = null;
       int progressController = 0;

       mApp.appendToDebugLog("storageLocation: " + fileDirectory + "\n");
       mApp.appendToDebugLog("databaseFile: " + dbFileName + "\n");
       try {
           mApp.appendToDebugLog("setup input stream\n");
         InputStream contentStream = entity.getContent();       
         // If this setup fails, gzipStream stays null; the first read in the loop then throws, and
         // the generic catch there turns that into a false result and a break.
         gzipStream = new GZIPInputStream(contentStream);
      } catch (IOException e) {
         result = false;
         Util.log(kLogTag, "IO Exception thrown from getDatabase - setting up input stream");
         e.printStackTrace();
         mApp.appendToDebugLog("downloadDatabase - IO Exception thrown from getDatabase - setting up input stream - " +
         		"Message: " + e.getMessage() + "\n");
         setErrorType(e);
      } catch (Exception e) {
         result = false;
         Util.log(kLogTag, "Exception thrown from getDatabase - setting up input stream");
         e.printStackTrace();
         mApp.appendToDebugLog("downloadDatabase - Exception thrown from getDatabase - setting up input stream - " +
               "Message: " + e.getMessage() + "\n");
         setErrorType(e);
      }
      try {
         File dbPathFile = new File(fileDirectory);
         // mkdirs returns false when the directory already exists, so false counts as an error
         // only when no directory is present afterwards.
         if (!dbPathFile.mkdirs()) {
            if (dbPathFile.exists()) {
               mApp.appendToDebugLog("mkdirs failed but that's ok because storage location already exists at: " +
                     fileDirectory + "\n");
            }         
            File folder = new File(fileDirectory);
            if (!folder.isDirectory()) {
               mApp.appendToDebugLog("mkdirs failed and storage location doesn't exist at: " + fileDirectory + 
                     ". Throwing file not found exception\n");
               throw new FileNotFoundException();
            }
         }
      } catch (Exception e) {
         result = false;
         Util.log(kLogTag, "Exception thrown from getDatabase - setting up output directory");
         e.printStackTrace();
         mApp.appendToDebugLog("downloadDatabase - Exception thrown from getDatabase - setting up output directory - " +
               "Message: " + e.getMessage() + "\n");
         setErrorType(e);
      }
      byte data[] = new byte[kDataBufferSize];
       // Opening the file is outside any try, so a FileNotFoundException here goes to the caller,
       // where downloadDatabase catches it.
       FileOutputStream outputStream = new FileOutputStream(new File(fileDirectory, dbFileName));
       while (true) {
          int bytesRead = 0;
          try {
             bytesRead = gzipStream.read(data, 0, kDataBufferSize);
             // A negative count marks the end of the decompressed stream.
             if (bytesRead < 0) {
              break;
             }
           // Counts decompressed bytes, so the total follows the size of the file written, not the
           // compressed size sent by the server.
           totalBytesDownloaded += bytesRead;
         } catch (IOException e) {
            result = false;
            Util.log(kLogTag, "getDatabase - IO exception while trying to read from database gz stream");
            e.printStackTrace();
            mApp.appendToDebugLog("downloadDatabase - IO Exception thrown while trying to read from database gz stream - " +
                  "Message: " + e.getMessage() + "\n");
            setErrorType(e);
            // a failed read would otherwise repeat forever
            break;
         } catch (Exception e) {
            result = false;
            Util.log(kLogTag, "getDatabase - Exception thrown while trying to read from database gz stream");
            e.printStackTrace();
            mApp.appendToDebugLog("downloadDatabase - Exception thrown while trying to read from database gz stream - " +
                  "Message: " + e.getMessage() + "\n");
            setErrorType(e);
            break;
         }
         try {
            // A write failure makes the result false but does not leave the loop, so reading
            // continues to the end of the stream.
            outputStream.write(data, 0, bytesRead);
         } catch (IOException e) {
            result = false;
            Util.log(kLogTag, "getDatabase - IO exception while trying to write data to database file");
            e.printStackTrace();
            mApp.appendToDebugLog("downloadDatabase - IO Exception thrown while trying to write data to database file - " +
                  "Message: " + e.getMessage() + "\n");
            setErrorType(e);
         } catch (Exception e) {
            result = false;
            Util.log(kLogTag, "getDatabase - Exception thrown while trying to write data to database file");
            e.printStackTrace();
            mApp.appendToDebugLog("downloadDatabase - Exception thrown while trying to write data to database file - " +
                  "Message: " + e.getMessage() + "\n");
            setErrorType(e);
         }
         // Progress is published when the counter passes 1000, that is once every 1001 passes;
         // with full 8192-byte reads that is 8200192 bytes between updates.
         progressController++;
         if (progressController > 1000) {
            publishProgress(new Long[] {totalBytesDownloaded});
            progressController = 0;
         }
       }
      // Both streams are closed here even after earlier failures; a failure while closing also
      // makes the result false.
      try {
         if (gzipStream != null) {
            gzipStream.close();   
         }
         outputStream.flush();
         outputStream.close();
      } catch (Exception e) {
         result = false;
         Util.log(kLogTag, "getDatabase - Exception thrown while trying to clean up after reading database from stream");
         e.printStackTrace();
         mApp.appendToDebugLog("downloadDatabase - IO Exception thrown while trying to clean up after reading database from stream - " +
               "Message: " + e.getMessage() + "\n");
         setErrorType(e);
      }
      return result;  
   }

   /**
    * Follows the same steps as downloadDatabase with the fixed zip URL; a status other than 200 or
    * any caught exception sets mHymnsDownloadFailed and returns false.
    */
   public boolean downloadHymns() throws IOException, FileNotFoundException {
      mApp.appendToDebugLog("DownloadDatabaseTask: executing downloadHymns\n");
      String url = kHymnsDownloadUrl;
      boolean result = false;
      mApp.appendToDebugLog("url: " + url + "\n");
      try {
         HttpResponse response = HttpManager.execute(new HttpGet(url));
         int statusCode = response.getStatusLine().getStatusCode();
         if(response != null && statusCode == 200) {
            result = getHymns(response.getEntity());
         }
      } catch (IOException e) {
         Util.log(kLogTag, "IO Exception thrown from downloadHymns (1)");
         e.printStackTrace();
         mApp.appendToDebugLog("downloadHymns - IO Exception thrown - Message: " + e.getMessage() + "\n");
         setErrorType(e);
      } catch (Exception e) {
         Util.log(kLogTag, "Exception thrown from downloadHymns (2)");
         e.printStackTrace();
         mApp.appendToDebugLog("downloadHymns - Exception thrown - Message: " + e.getMessage() + "\n");
         setErrorType(e);
      }
      if (!result) {
         mHymnsDownloadFailed = true;
      }
      return result;
   }

   /**
    * Unpacks each zip entry into the images directory under the storage prefix. result becomes
    * true only after every entry has been read and written in full and the zip stream has closed
    * without throwing.
    */
   public boolean getHymns(HttpEntity entity) throws FileNotFoundException {
      mApp.appendToDebugLog("DownloadDatabaseTask: executing getHymns\n");
      String imagesDirectory = Util.getStoragePrefix() + "images/";
      boolean result = false;
      boolean entryFailed = false;
      int progressController = 0;

      mApp.appendToDebugLog("storageLocation: " + imagesDirectory + "\n");
      try {
         // The zip stream opens before the directory check, so a failure in either one ends in the
         // outer catches with result still false.
         ZipInputStream inputStream = new ZipInputStream(entity.getContent());
         File dbPathFile = new File(imagesDirectory);
         // An existing images directory is accepted; only a directory still missing after mkdirs
         // ends the unpack with FileNotFoundException.
         if (!dbPathFile.mkdirs()) {
            if (dbPathFile.exists()) {
               mApp.appendToDebugLog("mkdirs failed but storage location already exists at: " +
                     imagesDirectory + "\n");
            }         
            File folder = new File(imagesDirectory);
            if (!folder.isDirectory()) {
               mApp.appendToDebugLog("mkdirs failed and storage location doesn't exist at: " + imagesDirectory + 
                     ". Throwing file not found exception\n");
               throw new FileNotFoundException();
            }
         }
         while(true) {
            // Each getNextEntry moves the stream to that entry's data, so read returns -1 at the
            // end of the entry, not of the whole archive.
            ZipEntry entry = inputStream.getNextEntry();
            if (entry == null) {
               break;
            }
            byte data[] = new byte[kDataBufferSize];
            // Entry names are resolved under the images directory; a name that lands outside it
            // throws IOException and ends the whole unpack in the outer catch.
            File entryFile = resolveEntryFile(dbPathFile, entry.getName());
            // Each entry gets its own output stream, flushed and closed after that entry's loop
            // whether or not a read or write failed.
            BufferedOutputStream outputStream =
                new BufferedOutputStream(new FileOutputStream(entryFile), kDataBufferSize);
            while(true) {
               int bytesRead = 0;
               try {
                  bytesRead = inputStream.read(data, 0, kDataBufferSize);
                  if (bytesRead < 0) {
                     break;
                  }
                  totalBytesDownloaded += bytesRead;
                  outputStream.write(data, 0, bytesRead);
               } catch (Exception e) {
                  Util.log(kLogTag, "Exception thrown from getHymns");
                  e.printStackTrace();
                  mApp.appendToDebugLog("getHymns - Exception thrown - Message: " + e.getMessage() + "\n");
                  setErrorType(e);
                  // A failure stops only this entry's copy; later entries are still unpacked, but
                  // the final result will be false.
                  entryFailed = true;
                  // stop on failure instead of retrying the same entry forever
                  break;
               }
               // The counter is not reset per entry, so updates arrive every 1001 reads across the
               // whole archive.
               progressController++;
               if (progressController > 1000) {
                  publishProgress(totalBytesDownloaded);
                  progressController = 0;
               }
            }
            outputStream.flush();
            outputStream.close();
         }
         inputStream.close();
         result = !entryFailed;
      } catch (IOException e) {
         Util.log(kLogTag, "Exception thrown from getHymns (1)");
         e.printStackTrace();
         mApp.appendToDebugLog("downloadDatabase - IO Exception thrown from getHymns - Message: " + e.getMessage() + "\n");
         setErrorType(e);
      } catch (Exception e) {
         Util.log(kLogTag, "Exception thrown from getHymns (2)");
         e.printStackTrace();
         mApp.appendToDebugLog("downloadDatabase - Exception thrown from getHymns - Message: " + e.getMessage() + "\n");
         setErrorType(e);
      }
      return result;  
   }

   /**
    * Canonical paths resolve dot and dot-dot segments, so the check compares where the file would
    * really land. The separator is appended so that a sibling such as images2 does not pass a
    * prefix test against images. Example: base /data/images with entry ../a.png resolves to
    * /data/a.png, which lacks the prefix /data/images/, so IOException is thrown; an entry naming
    * the base itself fails the same way.
    */
   private static File resolveEntryFile(File baseDir, String entryName) throws IOException {
      File target = new File(baseDir, entryName);
      String basePath = baseDir.getCanonicalPath();
      String targetPath = target.getCanonicalPath();
      if (!targetPath.startsWith(basePath + File.separator)) {
         throw new IOException("Zip entry is outside of the target directory: " + entryName);
      }
      return target;
   }

   /**
    * Writes only to the debug log; a roaming mobile network is logged as unknown. With no active
    * network getActiveNetworkInfo gives null, and the exception that follows is caught and logged.
    */
   public void logConnectionType(){
      try {
         ConnectivityManager connMgr = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
         TelephonyManager telephonyMgr = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
         NetworkInfo info = connMgr.getActiveNetworkInfo();
         int netType = info.getType();
         if (netType == ConnectivityManager.TYPE_WIFI) {
            mApp.appendToDebugLog("Database Download: Connection Type: wifi - connected: " + ((info.isConnected())? "yes" : "no") + "\n");
         } else if ((netType == ConnectivityManager.TYPE_MOBILE) && (!telephonyMgr.isNetworkRoaming())) {
            mApp.appendToDebugLog("Database Download: Connection Type: mobile - connected: " + ((info.isConnected())? "yes" : "no") + "\n");
         } else {
            mApp.appendToDebugLog("Database Download: Connection Type: unknown - connected: " + ((info.isConnected())? "yes" : "no") + "\n");
         }      
      } catch (Exception e){
         mApp.appendToDebugLog("Database Download: Error trying to determine connection type\n");
         e.printStackTrace();
      }
   }
   
   /**
    * Maps an exception's message to an error code in sErrorReason, replacing any earlier code.
    * Whole-message comparisons run first, so Connection timed out becomes kConnectionTimeout
    * before the later substring test for timed out could make it kNetworkError. Example: Read
    * timed out matches no whole text and has no Connection refused, then contains timed out,
    * giving kNetworkError. A null exception or message, or no match, gives kUnknownError.
    */
   public void setErrorType(Exception e){
      String errorMessage;
      if (e != null) {
         errorMessage = e.getMessage();
         if (errorMessage != null) {
            if (errorMessage.compareToIgnoreCase(kConnectionTimedOutMessage) == 0) {
               sErrorReason = kConnectionTimeout;
            } else if (errorMessage.compareToIgnoreCase(kOperationTimedOutMessage) == 0) {
               sErrorReason = kOperationTimeout;
            } else if (errorMessage.compareToIgnoreCase(kNoRouteToHostMessage) == 0) {
               sErrorReason = kNetworkError;
            } else if (errorMessage.compareToIgnoreCase(kNoSocketMessage) == 0) {
               sErrorReason = kNetworkError;
            } else if (errorMessage.compareToIgnoreCase(kNoSpaceMessage) == 0) {
               sErrorReason = kOutOfSpace;
            } else if (errorMessage.compareToIgnoreCase(kConnectionToWebRefused) == 0) {
               sErrorReason = kConnectionTimeout;
            } else if (errorMessage.contains(kConnectionRefused)) {
               sErrorReason = kConnectionTimeout;
            } else if (errorMessage.contains(kTimedOutMessage)) {
               sErrorReason = kNetworkError;
            } else {
               sErrorReason = kUnknownError;
            }
         } else {
            sErrorReason = kUnknownError;
         }
      } else {
         sErrorReason = kUnknownError;
      }
   }
}
