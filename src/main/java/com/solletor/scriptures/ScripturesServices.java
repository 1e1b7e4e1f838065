/*
 * Runs as a wakeful Android service that syncs the user's highlights, bookmarks, notes, journals,
 * tags and "my content" volumes with a remote server on a background thread. doWakefulWork checks
 * the alarm, the sync interval, connectivity and a stored account, then starts syncThread once.
 * The thread pulls server pages into the local DAOs, posts every local row whose action is
 * nonzero, and then pulls content volumes as gzipped XML or as deletions. A persisted run counter
 * gates both pull phases: they run only when the count is 1, and the count resets once it reaches
 * the stored offset. The sync dates, the account and the device id live in fields shared by the
 * service thread and syncThread.
 */
package com.solletor.scriptures;

import android.content.Intent;
import android.provider.Settings;

import com.solletor.scriptures.dao.AccountDAO;
import com.solletor.scriptures.dao.BookMarkDAO;
import com.solletor.scriptures.dao.HighLightDAO;
import com.solletor.scriptures.dao.JournalDAO;
import com.solletor.scriptures.dao.MyContentDAO;
import com.solletor.scriptures.dao.MyContentVolumeDAO;
import com.solletor.scriptures.dao.NotesDAO;
import com.solletor.scriptures.dao.TagDAO;
import com.solletor.scriptures.dao.TagReferenceDAO;
import com.solletor.scriptures.dto.Account;
import com.solletor.scriptures.dto.BookMark;
import com.solletor.scriptures.dto.Highlight;
import com.solletor.scriptures.dto.Journal;
import com.solletor.scriptures.dto.MyContentVolume;
import com.solletor.scriptures.dto.Note;
import com.solletor.scriptures.dto.Tag;
import com.solletor.scriptures.dto.TagReference;
import com.solletor.scriptures.parser.SyncResponseParser;
import com.solletor.scriptures.parser.XMLGenerator;
import com.solletor.scriptures.server.HttpManager;
import com.solletor.scriptures.util.ScripturesPersistence;
import com.solletor.scriptures.util.TagHeader;
import com.solletor.scriptures.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Perfoms background Activities on the Scriptures schedule.
 */
public class ScripturesServices extends WakefulIntentService {

	/**
	 * Used both as the GET endpoint for pulling pages and as the POST endpoint that
	 * makeUploadRequest sends local changes to.
	 */
	private static final String kSyncURL = "https://sync.example/cgi-bin/syncV2.pl";
	private static final String kMyZipContentURL = "https://sync.example/cgi-bin/myContentZipSync.pl";
	/**
	 * Gates whether doWakefulWork starts the thread. It is recomputed from the sync interval and
	 * cleared in onDestroy, but the thread never reads it.
	 */
	private boolean mDoSync = true;
	/**
	 * Sent as lastsyncdate on each pull request. It is advanced and persisted after every page
	 * that carries a sync date, so each later page asks only for newer data.
	 */
	private String mLastSyncDate = ScripturesPersistence.kDefaultSyncDate;
	/**
	 * Sent as lastsyncdate on content requests. It is replaced by MyContentSync's result or by a
	 * deletion's date, and reset to the default by clearLocalContent.
	 */
	private String mLastContentSyncDate = ScripturesPersistence.kDefaultSyncDate;
	/**
	 * Persisted run counter. The thread increments it at the start of each run, and the two pull
	 * phases run only when it equals 1.
	 */
	private int mSyncCount = 0;
	/**
	 * Read from the persisted sync time. When mSyncCount reaches at least this value after a run,
	 * the counter is reset to 0.
	 */
	private int mSyncOffset = 0;
	/**
	 * First stored account. The URL builders and makeUploadRequest dereference it, so
	 * doWakefulWork sets it before starting the thread.
	 */
	private Account mAccount;
	private String mVersionName = "";
	/**
	 * Read at the start of each thread run and passed into every upload XML built by XMLGenerator.
	 */
	private String mAndroidId;

	/**
	 * Size of the chunk copied from the gunzip stream to the temp file on each read.
	 */
	private static final int kDataBufferSize = 8192;
	/**
	 * Every downloaded volume is unzipped to this one file, so each volume overwrites the previous
	 * one. The file is removed when the thread finishes.
	 */
	private static final String kTmpFileName = "tmpZipFileContent.xml";

	public ScripturesServices() {
		Util.log("ScripturesServices", "called ScripturesServices constructor");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Util.log("ScripturesServices",
				"Starting ScripturesService: "
						+ ScripturesConstants.sPersistence.getDatabase());
	}

	@Override
	public void onDestroy() {
		Util.log("ScripturesServices", "Called ScripturesService onDestroy");
		// Cleared before the thread is interrupted, so any doWakefulWork call still running on
		// this instance will not start a sync.
		mDoSync = false;
		super.onDestroy();
		// Nulling the reference means later doWakefulWork calls on this instance find no thread
		// and start nothing.
		if (syncThread != null) {
			syncThread.interrupt();
			syncThread = null;
		}
	}

	@Override
	public void onLowMemory() {
		Util
				.log("ScripturesServices",
						"Scriptures Service Low On Memory");
		super.onLowMemory();
		// Same teardown as onDestroy, but mDoSync is left unchanged.
		if (syncThread != null) {
			syncThread.interrupt();
			syncThread = null;
		}
		System.gc();
	}

	@Override
	void doWakefulWork(Intent intent) {
		Util.log("ScripturesServices",
				"doWakefulWork called");
		// isAlarmEnabled is defined on ScripturesApplication, so the context must be cast to reach
		// it.
		ScripturesApplication app = (ScripturesApplication) getApplicationContext();
		if (app.isAlarmEnabled()) {
			Util.log("ScripturesServices", "ScripturesServices.doWakefulWork - alarm enabled");
			mVersionName = Util.getVersionName(app);
			if (ScripturesConstants.sPersistence != null) {
				// Offset at which the thread resets the run counter.
				mSyncOffset = ScripturesConstants.sPersistence.getSyncTime();
			}

			if (ScripturesConstants.sPersistence != null) {
				// An interval of zero or less, or missing persistence, turns syncing off for this
				// call.
				if (ScripturesConstants.sPersistence.getSyncInterval() > 0) {
					mDoSync = true;
				} else {
					mDoSync = false;
				}
			} else {
				mDoSync = false;
			}

			Util
					.log(
							"ScripturesServices",
							"starting sync thread - syncInterval is: "
									+ ScripturesConstants.sPersistence.getSyncInterval());
			if (mDoSync) {
				if (Util.hasConnectivity(this)) {
					// Get account info if we have a stored account.
					AccountDAO dao = new AccountDAO(this);
					// Syncing needs stored credentials. With no account, mAccount stays unset and
					// the thread is not started.
					ArrayList<Account> accountList = dao.fetchAll();
					dao.close();

					// This should never have an exception. If it does, the
					// default sync dates are kept
					try {
						if (ScripturesConstants.sPersistence != null) {
							// These dates are loaded before the thread starts, so its first
							// requests use the persisted values.
							mLastSyncDate = ScripturesConstants.sPersistence
									.getLastSyncDate();
							mLastContentSyncDate = ScripturesConstants.sPersistence
									.getLastContentSyncDate();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (accountList != null && accountList.size() > 0) {
						// Only the first stored account is ever synced.
						mAccount = accountList.get(0);
						// A Thread object can be started only once. Once it has finished it is
						// neither alive nor interrupted, so start throws
						// IllegalThreadStateException, which is caught. On this instance, only the
						// first qualifying call actually syncs.
						if (syncThread != null && !syncThread.isAlive()
								&& !syncThread.isInterrupted()) {
							try {
								// The flag is raised before start so other code sees it at once.
								// The thread clears it when it finishes.
								ScripturesConstants.sIsSyncing = true;
								syncThread.start();
							} catch (IllegalThreadStateException e) {
								e.printStackTrace();
							}
						}
					}
				}

				Util.log("ScripturesServices", "doWakefulWork finished");
			}
		} else {
			Util
					.log("ScripturesServices", "ScripturesServices.doWakefulWork - alarm disabled - nothing to do this time");
		}
	}

	/**
	 * One pass of this runnable does the whole sync in three phases: pull server changes, push
	 * local changes, then pull content volumes. Each phase has its own catch, so a failure in one
	 * phase does not skip the later ones.
	 */
	Thread syncThread = new Thread(new Runnable() {
		public void run() {
			// The device id is read on the sync thread and then embedded in every upload.
			mAndroidId = Settings.Secure.getString(ScripturesServices.this
					.getContentResolver(), Settings.Secure.ANDROID_ID);

			Util.log("ScripturesServices", "Starting ScripturesService syncThread");

			try {
				if (ScripturesConstants.sPersistence != null) {
					// The counter is incremented and persisted before any network work, so a run
					// that fails still counts toward the offset.
					mSyncCount = ScripturesConstants.sPersistence.getSyncCount();
					Util
							.log(
									"ScripturesServices",
									"Starting syncThread - mSyncCount = " + mSyncCount);
					// Count this sync run
					mSyncCount += 1;
					ScripturesConstants.sPersistence.setSyncCount(mSyncCount);
					// clearLocalContent sets the moved flag itself, so this clearing happens only
					// on the first run after the flag is unset.
					if (ScripturesConstants.sPersistence
							.getContentDatabaseMoved() == false) {
						// This occurs when there is an update to the database
						// and we move content from the WWW_ROOT to external or
						// internal storage
						Util
								.log(
										"ScripturesServices",
										"ScripturesService syncThread clearing local content from internal database...");
						clearLocalContent();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			SyncResponseParser syncResponse = null;
			try {
				// Handle download process
				if (mSyncCount == 1) {
					// 1 means do a full sync
					Util
							.log("ScripturesServices",
									"syncThread - syncing server content to the device");

					// Each pass fetches one page. The loop repeats while the server reports a
					// positive queue, and stops when a request fails or the status is not 200,
					// because syncResponse then stays null.
					do {
						// This is a service, so we'll loop until we don't have a
						// queue; a page that doesn't come ends the loop
						syncResponse = null;
						HttpResponse response = HttpManager
								.execute(new HttpGet(makeSyncURL()));
						Util.log("ScripturesServices", "ScripturesService syncThread response: "
								+ response);
						// A null response or a status other than 200 adds nothing for this page
						// and ends the loop.
						if (response != null
								&& response.getStatusLine().getStatusCode() == 200) {
							HttpEntity entity = response.getEntity();
							String responseStr = "";
							try {
								// If the body cannot be read, responseStr stays empty and is still
								// handed to the parser.
								responseStr = EntityUtils.toString(entity);
							} catch (ParseException e) {
								e.printStackTrace();
							} catch (OutOfMemoryError e) {
								e.printStackTrace();
							}
							if (entity != null) {
								// Consume the content...We don't want to keep
								// the stream open
								entity.consumeContent();
							}

							// Every list from the page is written locally through the save
							// methods. Records marked as deletes are removed, and all others are
							// upserted with their action cleared.
							syncResponse = new SyncResponseParser(responseStr);
							ArrayList<Highlight> highLightList = syncResponse
									.getHighlightList();
							ArrayList<BookMark> bookMarkList = syncResponse
									.getBookMarkList();
							ArrayList<Note> noteList = syncResponse.getNoteList();
							ArrayList<Journal> journalList = syncResponse
									.getJournalList();
							ArrayList<TagHeader> tagList = syncResponse
									.getTagList();

							ScripturesServices.this.saveTagList(tagList);
							ScripturesServices.this.saveBookMark(bookMarkList);
							ScripturesServices.this.saveNotes(noteList);
							ScripturesServices.this.saveJournal(journalList);
							ScripturesServices.this.saveHighLight(highLightList);

							// The date is persisted per page, so if a later page fails, the next
							// run resumes after the last page that was saved.
							if (syncResponse.getSyncDate() != null) {
								mLastSyncDate = syncResponse.getSyncDate();

								if (ScripturesConstants.sPersistence != null) {
									ScripturesConstants.sPersistence
											.setLastSyncDate(mLastSyncDate);
								}
							}
						}
					} while (syncResponse != null
							&& syncResponse.getQueue() > 0);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			Util.log("ScripturesServices", "ScripturesService syncThread handling upload process");

			// Upload process
			try {
				// Uploads run on every thread pass, not only when the counter is 1. Each check
				// method sends only rows whose action column is nonzero.
				Util.log("ScripturesServices", "syncThread - syncing local updates to the server");
				ScripturesServices.this.checkBookMarkUpdates();
				ScripturesServices.this.checkHighLightUpdates();
				ScripturesServices.this.checkNotesUpdates();
				ScripturesServices.this.checkTag();
				ScripturesServices.this.checkJournals();
				ScripturesServices.this.checkContent();
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				// Handle My Content
				// Handle download process
				if (mSyncCount == 1) {
					// 1 means do a full sync
					Util
							.log("ScripturesServices",
									"syncThread - syncing my content to the device");

					// The queue is reset at the top of each pass, so the loop continues only when
					// a reply was parsed and carried a positive queue.
					int queue = 0;

					do {
						// Only a reply read through gives the next queue
						queue = 0;
						HttpResponse response = HttpManager
								.execute(new HttpGet(makeZipContentURL()));
						// When the status is not 200, the loop ends because queue stays 0, and the
						// persisted date is left as it was.
						if (response != null
								&& response.getStatusLine().getStatusCode() == 200) {
							HttpEntity entity = response.getEntity();
							try {
								DocumentBuilderFactory dbf = DocumentBuilderFactory
										.newInstance();
								DocumentBuilder db;
								Document doc = null;
								try {
									// Don't resolve document types or external entities
									try {
										// Not every parser supports this feature, so a failure
										// here is ignored and entity expansion is still turned off
										// just below.
										dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
									} catch (Exception e) {
										// Feature not supported by this parser
									}
									dbf.setExpandEntityReferences(false);
									db = dbf.newDocumentBuilder();
									// If parsing fails, doc stays null. The lookup below then
									// throws, the inner catch logs it, and queue stays 0, which
									// ends the loop.
									doc = db.parse(entity.getContent());
								} catch (Exception e) {
									e.printStackTrace();
								}

								try {
									// A reply with exactly one zipURL element is a volume to
									// download. Otherwise the reply is checked for a single
									// deleted element.
									NodeList zipURL = doc
											.getElementsByTagName("zipURL");
									if (zipURL.getLength() == 1) {
										Element nodeElement = (Element) zipURL
												.item(0);
										NodeList children = nodeElement
												.getChildNodes();
										// The URL is taken from the element's first child, which
										// is expected to be its text node.
										Node zipURLValue = children.item(0);
										String zipURLstring = zipURLValue
												.getNodeValue();

										String zipXMLFilePath = getZippedContent(zipURLstring);
										// An empty path means the download failed. The break
										// leaves the whole do-while, so the content date is not
										// persisted for this pass.
										if (zipXMLFilePath.length() > 0) {
											MyContentSync myContentSync = new MyContentSync(
													ScripturesServices.this);
											mLastContentSyncDate = myContentSync
													.syncContent(zipXMLFilePath);
										} else {
											// The volume didn't come: it is asked for again at the next full sync
											break;
										}
									} else {
										// This is the deleted list

										NodeList deleted = doc
												.getElementsByTagName("deleted");
										// The deleted element's text is the volume id. A value
										// that is not numeric throws NumberFormatException, which
										// is caught below and leaves queue at 0.
										if (deleted.getLength() == 1) {
											String syncDate = "";

											Element nodeElement = (Element) deleted
													.item(0);
											Node child = nodeElement
													.getFirstChild();
											int deletedId = Integer
													.parseInt(child.getNodeValue());

											NodeList syncDateNode = doc
													.getElementsByTagName("syncDate");
											// If there is no syncDate element, syncDate stays
											// empty and is still passed to deleteContent.
											if (syncDateNode.getLength() == 1) {
												// Grab the updated sync date
												syncDate = syncDateNode
														.item(0)
														.getFirstChild()
														.getNodeValue();
											}
											deleteContent(deletedId, syncDate);
										}
									}

									// Get the queue
									NodeList queueList = doc
											.getElementsByTagName("queue");
									// A missing queue element, or more than one, is treated as an
									// empty queue and ends the loop.
									if (queueList.getLength() == 1) {
										Element nodeElement = (Element) queueList.item(0);
										Node child = nodeElement.getFirstChild();
										queue = Integer.parseInt(child
												.getNodeValue());
										Util
												.log("ScripturesServices", "my content sync - queue size is: "
														+ queue);
									} else {
										queue = 0;
										Util
												.log("ScripturesServices", "my content sync - setting queue size to 0 because we didn't get any queue data");
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							// Set sync date after we update
							if (ScripturesConstants.sPersistence != null) {
								// Written after every page that returned 200. If this page changed
								// nothing, the same date is written again.
								ScripturesConstants.sPersistence
										.setLastContentSyncDate(mLastContentSyncDate);
							}
						}
						// This is a service, so we'll loop until we don't have a
						// queue
					} while (queue > 0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Clean up file system storage
			File tmpFile = new File(Util.getStoragePrefix(), kTmpFileName);
			// Removes the last unzipped volume, whether or not the content phase ran.
			if (tmpFile.isFile()) {
				tmpFile.delete();
			}

			if (ScripturesConstants.sPersistence != null) {
				// The interval is read again here because it may have changed while the thread was
				// running.
				mDoSync = ScripturesConstants.sPersistence.getSyncInterval() > 0;
			} else {
				mDoSync = false;
			}
			// Cleared on every path, since each phase catches its own exceptions.
			ScripturesConstants.sIsSyncing = false;
			// With an offset of 3, the counts run 1, 2, 3 and then reset to 0, so only the first
			// run of every three pulls data. With an offset of 0 or 1, every run pulls.
			if (mSyncCount >= mSyncOffset) {
				mSyncCount = 0;
				ScripturesConstants.sPersistence.setSyncCount(mSyncCount);
			}
			// Ends the service. A new service instance gets a fresh syncThread.
			ScripturesServices.this.stopSelf();
			Util.log("ScripturesServices",
					"syncThread finishing");
		}
	});

	/**
	 * Collects journal rows whose action is nonzero and uploads them in one request. An empty
	 * result sends nothing.
	 */
	private void checkJournals() {
		JournalDAO dao = new JournalDAO(this);
		ArrayList<Journal> list = dao.fetchAllWithCriteria("action <> 0", null,
				null, null);
		dao.close();
		if (list.size() > 0) {
			// We have some updates so lets upload them
			this.fromArrayToJournalUpdates(list);
		}
	}

	/**
	 * Collects changed content volume rows and uploads them, which deletes them locally once the
	 * request is answered.
	 */
	private void checkContent() {
		MyContentVolumeDAO dao = new MyContentVolumeDAO(this);
		ArrayList<MyContentVolume> list = dao.fetchAllWithCriteria(
				"action <> 0", null, null, null);
		dao.close();
		if (list.size() > 0) {
			// We have some updates so lets upload them
			this.fromArrayToContentUpdates(list);
		}
	}

	/**
	 * Builds one TagHeader per changed tag and bundles that tag's references with it, so a tag and
	 * its references go up in a single request.
	 */
	private void checkTag() {
		// tag updates
		ArrayList<TagHeader> tagHeaders = new ArrayList<TagHeader>();
		TagDAO tagDao = new TagDAO(this);
		ArrayList<Tag> tagList = tagDao.fetchAllWithCriteria(
				"action <> 0", null, null, null);
		tagDao.close();

		Iterator<Tag> iter = tagList.iterator();
		while (iter.hasNext()) {
			Tag tag = iter.next();
			// Create a single TagHeader
			TagHeader th = new TagHeader();
			th.id = tag.getId();
			th.lid = tag.getLid();
			th.action = tag.getAction();
			th.creationDate = tag.getCreationDate();
			th.modificationDate = tag.getModificationDate();
			th.tagName = tag.getTagName();
			th.tempId = tag.getTempId();

			// Now fetch the tag references
			TagReferenceDAO tagRefDao = new TagReferenceDAO(this);
			// References are linked to a tag by the tag's local id (lid), not by its server id.
			th.references = tagRefDao.fetchAllWithCriteria("tagNumber = "
					+ tag.getLid(), null, null, null);
			tagRefDao.close();
			tagHeaders.add(th);
		}

		// Only tags with a nonzero action reach this point, so a list with no changes makes no
		// request.
		if (tagHeaders.size() > 0) {
			// We have some updates so lets upload them
			this.fromArrayToTagUpdates(tagHeaders);
		}
	}

	/**
	 * Collects note rows whose action is nonzero and uploads them.
	 */
	private void checkNotesUpdates() {
		NotesDAO dao = new NotesDAO(this);
		ArrayList<Note> list = dao.fetchAllWithCriteria("action <> 0", null,
				null, null);
		dao.close();
		if (list.size() > 0) {
			// We have some updates so lets upload them
			this.fromArrayToNotesUpdates(list);
		}
	}

	/**
	 * Collects bookmark rows whose action is nonzero and uploads them.
	 */
	private void checkBookMarkUpdates() {
		BookMarkDAO dao = new BookMarkDAO(this,
				"bookmark");
		ArrayList<BookMark> list = dao.fetchAllWithCriteria("action <> 0",
				null, null, null);
		dao.close();
		if (list.size() > 0) {
			// We have some updates so lets upload them
			this.fromArrayToBookmarkUpdates(list);
		}
	}

	/**
	 * Collects highlight rows whose action is nonzero and uploads them.
	 */
	private void checkHighLightUpdates() {
		HighLightDAO dao = new HighLightDAO(this);
		ArrayList<Highlight> list = dao.fetchAllWithCriteria("action <> 0",
				null, null, null);
		dao.close();
		if (list.size() > 0) {
			// We have some updates so lets upload them
			this.fromArrayToHighLightUpdates(list);
		}
	}

	/**
	 * Posts the changed volumes and, if any reply body arrives, deletes the local volume rows by
	 * id. The reply itself is not parsed.
	 */
	private void fromArrayToContentUpdates(ArrayList<MyContentVolume> content) {
		// generate the sync xml
		String xmlResponse = XMLGenerator.contentXml(content, mAndroidId,
				mVersionName);
		// makeUploadRequest returns null on a failed or non-200 request, so the rows stay flagged
		// and are sent again on the next run.
		if (this.makeUploadRequest(xmlResponse) == null) {
			// Not sent: the volumes stay for the next sync
			return;
		}
		// remove the uploaded volumes locally
		MyContentVolumeDAO dao = new MyContentVolumeDAO(this);
		Iterator<MyContentVolume> iter = content.iterator();
		while (iter.hasNext()) {
			MyContentVolume myContentVolume = iter.next();
			dao.delete(myContentVolume.getId());
		}
		dao.close();

	}

	/**
	 * Posts the changed tags. On a reply, it deletes each sent tag and its references by lid, then
	 * rebuilds tags from the reply through saveTagList.
	 */
	private void fromArrayToTagUpdates(ArrayList<TagHeader> header) {
		// generate the sync xml
		String xmlResponse = XMLGenerator.tagXml(header, mAndroidId,
				mVersionName);

		// A null reply keeps the local tags and references untouched, so they are retried on the
		// next run.
		String syncStatus = this.makeUploadRequest(xmlResponse);
		if (syncStatus == null) {
			// Not sent: the tags stay for the next sync
			return;
		}

		// remove the uploaded tags and their references locally
		Iterator<TagHeader> iter = header.iterator();
		while (iter.hasNext()) {
			TagHeader tagHeader = iter.next();
			TagReferenceDAO dao = new TagReferenceDAO(this);
			dao.deleteTagReference(tagHeader.lid);
			dao.close();

			TagDAO tagDao = new TagDAO(this);
			tagDao.deleteTag(tagHeader.lid);
			tagDao.close();
		}

		// Tags in the reply are inserted again with server ids and action cleared. Any references
		// the reply includes are re-linked to the new rows' lids.
		SyncResponseParser iParser = new SyncResponseParser(syncStatus);
		this.saveTagList(iParser.getTagList());
	}

	/**
	 * Posts the changed notes and applies the server's reply. Notes returned as deletes are
	 * removed, and all others are saved with their action cleared.
	 */
	private void fromArrayToNotesUpdates(ArrayList<Note> newNotes) {
		// generate the sync xml
		String xmlResponse = XMLGenerator.notesXml(newNotes, mAndroidId,
				mVersionName);

		String syncStatus = this.makeUploadRequest(xmlResponse);

		SyncResponseParser iParser = new SyncResponseParser(syncStatus);
		ArrayList<Note> noteList = iParser.getNoteList();
		Iterator<Note> iter = noteList.iterator();
		while (iter.hasNext()) {
			Note note = iter.next();

			NotesDAO dao = new NotesDAO(this);
			if (note.getAction() == ScripturesConstants.kActionDelete) {
				dao.delete(Integer.toString(note.getId()));
				dao.close();
				continue;
			}

			note.setAction(ScripturesConstants.kActionNone);

			// A note that carries a temp id is matched to its local row by that id. Otherwise it
			// is matched by its server id.
			if (note.getTempId() != null) {
				dao.update(note, note.getTempId());
			} else {
				dao.update(note, note.getId());
			}
			dao.close();
		}
	}

	/**
	 * Same flow as the notes upload, applied to highlights.
	 */
	private void fromArrayToHighLightUpdates(ArrayList<Highlight> newHighLight) {
		// generate the sync xml
		String xmlResponse = XMLGenerator.highLightXml(newHighLight, mAndroidId,
				mVersionName);

		String syncStatus = this.makeUploadRequest(xmlResponse);

		SyncResponseParser iParser = new SyncResponseParser(syncStatus);
		ArrayList<Highlight> hlList = iParser.getHighlightList();
		Iterator<Highlight> iter = hlList.iterator();
		while (iter.hasNext()) {
			Highlight highLight = iter.next();

			HighLightDAO dao = new HighLightDAO(this);
			if (highLight.getAction() == ScripturesConstants.kActionDelete) {
				dao.delete(Integer.toString(highLight.getId()));
				dao.close();
				continue;
			}
			highLight.setAction(ScripturesConstants.kActionNone);

			if (highLight.getTempId() != null) {
				dao.update(highLight, highLight.getTempId());
			} else {
				dao.update(highLight, highLight.getId());
			}
			dao.close();
		}
	}

	/**
	 * Same flow as the notes upload, applied to journal entries.
	 */
	private void fromArrayToJournalUpdates(ArrayList<Journal> newJournalEntries) {
		// generate the sync xml
		String xmlResponse = XMLGenerator.journalXml(newJournalEntries,
				mAndroidId, mVersionName);
		String syncStatus = this.makeUploadRequest(xmlResponse);

		SyncResponseParser iParser = new SyncResponseParser(syncStatus);

		ArrayList<Journal> journalList = iParser.getJournalList();
		Iterator<Journal> iter = journalList.iterator();
		while (iter.hasNext()) {
			// this is either an update or a delete
			Journal journal = iter.next();

			JournalDAO dao = new JournalDAO(this);
			if (journal.getAction() == ScripturesConstants.kActionDelete) {
				dao.delete(Integer.toString(journal.getId()));
				dao.close();
				continue;
			}

			journal.setAction(ScripturesConstants.kActionNone);

			if (journal.getTempId() != null) {
				dao.update(journal, journal.getTempId());
			} else {
				dao.update(journal, journal.getId());
			}
			dao.close();
		}
	}

	/**
	 * Same flow as the notes upload, applied to bookmarks.
	 */
	private void fromArrayToBookmarkUpdates(ArrayList<BookMark> bookMarks) {
		// generate the sync xml
		String xmlResponse = XMLGenerator.bookMarkXml(bookMarks, mAndroidId,
				mVersionName);
		String syncStatus = this.makeUploadRequest(xmlResponse);

		SyncResponseParser iParser = new SyncResponseParser(syncStatus);

		ArrayList<BookMark> bookMarkList = iParser.getBookMarkList();
		Iterator<BookMark> iter = bookMarkList.iterator();
		while (iter.hasNext()) {
			// this is either an update or a delete
			BookMark savedBookMark = iter.next();

			BookMarkDAO dao = new BookMarkDAO(this,
					"bookmark");
			if (savedBookMark.getAction() == ScripturesConstants.kActionDelete) {
				dao.delete(Integer.toString(savedBookMark.getId()));
				dao.close();
				continue;
			}

			savedBookMark.setAction(ScripturesConstants.kActionNone);

			if (savedBookMark.getTempId() != null) {
				dao.update(savedBookMark, savedBookMark.getTempId());
			} else {
				dao.update(savedBookMark, savedBookMark.getId());
			}
			dao.close();
		}
	}

	/**
	 * Downloads a gzipped volume and writes the unzipped bytes to the temp file. It returns the
	 * file's full path, or an empty string on a status other than 200 or on any exception.
	 */
	private String getZippedContent(String zipUrl) {
		String outputFileName = "";
		HttpResponse response = null;

		String tmpFileDirectory = Util.getStoragePrefix();
		try {
			response = HttpManager.execute(new HttpGet(zipUrl));
			if (response != null
					&& response.getStatusLine().getStatusCode() == 200) {
				HttpEntity entity = response.getEntity();

				InputStream dis = entity.getContent();

				// The body is gunzipped while it streams, so the file on disk holds plain XML.
				GZIPInputStream gunzip = new GZIPInputStream(dis);
				byte[] buffer = new byte[kDataBufferSize];

				FileOutputStream fos = new FileOutputStream(new File(
						tmpFileDirectory, kTmpFileName));
				int totalBytesUnzipped = 0;
				while (true) {
					int gunzipread = 0;
					try {
						gunzipread = gunzip.read(buffer);
						totalBytesUnzipped += gunzipread;
					} catch (IOException e) {
						// A broken download goes no further: its streams close and no file is handed on
						fos.close();
						gunzip.close();
						throw e;
					}

					// read returns -1 at the end of the stream. The streams are closed before the
					// path is built, so the file is complete when it is handed on.
					if (gunzipread < 0) {
						gunzip.close();
						fos.flush();
						fos.close();
						break;
					}
					fos.write(buffer, 0, gunzipread);
				}
				// Only reached once the whole stream was read. An exception skips this line and
				// leaves the empty string.
				outputFileName = tmpFileDirectory + File.separator + kTmpFileName;
			} else {
				outputFileName = "";
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return outputFileName;
	}

	/**
	 * The volume's files sit under the storage prefix in my_content/<id>.
	 */
	private void deleteContent(int deletedId, String syncDate) {
		// The volume's chapter files, chapters and record go, then the content sync date moves on
		File volumeDir = new File(Util.getStoragePrefix() + "my_content/" + deletedId);
		// listFiles returns null when the directory is missing, and the loop guard skips that
		// case.
		File[] files = volumeDir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			files[i].delete();
		}
		// A directory can only be removed once it is empty, which is why its files are deleted
		// first.
		volumeDir.delete();
		MyContentDAO dao = new MyContentDAO(this);
		dao.deleteContent(deletedId);
		dao.close();
		MyContentVolumeDAO volumeDao = new MyContentVolumeDAO(this);
		volumeDao.delete(deletedId);
		volumeDao.close();
		mLastContentSyncDate = syncDate;
		if (ScripturesConstants.sPersistence != null) {
			ScripturesConstants.sPersistence
					.setLastContentSyncDate(mLastContentSyncDate);
		}
	}

	/**
	 * Deletes every stored volume's content rows and volume records. It then resets the content
	 * sync date to the default so the next content pull starts from scratch, and marks the
	 * database as moved.
	 */
	@SuppressWarnings("boxing")
	private void clearLocalContent() {
		// if we're here, the content db just got moved so we need to clear up any
		// old content
		try {
			Util.log("ScripturesServices", "clearLocalContent - getting content volumes");
			MyContentVolumeDAO volumeDao = new MyContentVolumeDAO(this);
			ArrayList<MyContentVolume> contentVolumes = volumeDao.fetchAll();
			volumeDao.close();

			// Each volume's content is removed before its record, using a new DAO for each step.
			for (MyContentVolume currVolume : contentVolumes) {
				int volumeId = currVolume.getId();
				Util.log("ScripturesServices", "clearLocalContent - clearing chapters for volume " + volumeId);
				// Delete all content for this volume
				MyContentDAO dao = new MyContentDAO(this);
				dao.deleteContent(volumeId);
				dao.close();

				Util.log("ScripturesServices", "clearLocalContent - deleting volume " + volumeId);
				// Delete the volumeRecord
				volumeDao = new MyContentVolumeDAO(this);
				volumeDao.delete(volumeId);
				volumeDao.close();
			}
			Util.log("ScripturesServices", "clearLocalContent - setting flag and sync date");

			// reset the last content sync date to the default
			mLastContentSyncDate = ScripturesPersistence.kDefaultSyncDate;
			// set the content database moved flag so we don't need to do this
			// next time we sync
			if (ScripturesConstants.sPersistence != null) {
				// Setting this flag keeps the clearing from running on later syncs.
				ScripturesConstants.sPersistence.setContentDatabaseMoved();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Upserts server journal entries. Entries marked as deletes are removed. Any other entry has
	 * its action cleared and is updated if a row with its id exists, or inserted if not.
	 */
	private void saveJournal(ArrayList<Journal> journalList) {
		if (journalList != null && journalList.size() > 0) {
			Iterator<Journal> journalIter = journalList.iterator();

			while (journalIter.hasNext()) {
				Journal journal = journalIter.next();
				JournalDAO dao = new JournalDAO(this);

				if (journal.getAction() == ScripturesConstants.kActionDelete) {
					dao.delete(Integer.toString(journal.getId()));
					dao.close();
					continue;
				}

				journal.setAction(ScripturesConstants.kActionNone);
				// The id check is done through a criteria query, so an empty list means the entry
				// is new.
				ArrayList<Journal> jour = dao.fetchAllWithCriteria("id="
						+ journal.getId(), null, null, null);
				if (jour.size() > 0) {
					dao.update(journal, journal.getId());
				} else {
					dao.insert(journal);
				}
				dao.close();
			}
		}
	}

	/**
	 * Same upsert rule as the journals, but one DAO stays open for the whole loop and is closed
	 * even when the list is null or empty.
	 */
	private void saveHighLight(ArrayList<Highlight> highlightList) {
		HighLightDAO dao = new HighLightDAO(this);
		if (highlightList != null && highlightList.size() > 0) {
			Iterator<Highlight> iter = highlightList.iterator();

			while (iter.hasNext()) {
				Highlight highLight = iter.next();

				if (highLight.getAction() == ScripturesConstants.kActionDelete) {
					dao.delete(Integer.toString(highLight.getId()));
					continue;
				}

				highLight.setAction(ScripturesConstants.kActionNone);

				Highlight hl = dao.fetchById(highLight.getId());
				if (hl == null) {
					dao.insert(highLight);
				} else {
					dao.update(highLight, highLight.getId());
				}

			}
		}
		dao.close();
	}

	/**
	 * Same upsert rule as the journals, using fetchById to test whether a note already exists.
	 */
	private void saveNotes(ArrayList<Note> noteList) {
		if (noteList != null && noteList.size() > 0) {
			Iterator<Note> iter = noteList.iterator();

			while (iter.hasNext()) {
				Note note = iter.next();
				NotesDAO dao = new NotesDAO(this);

				if (note.getAction() == ScripturesConstants.kActionDelete) {
					dao.delete(Integer.toString(note.getId()));
					dao.close();
					continue;
				}

				note.setAction(ScripturesConstants.kActionNone);

				Note n = dao.fetchById(note.getId());
				if (n == null) {
					dao.insert(note);
				} else {
					dao.update(note, note.getId());
				}

				dao.close();
			}
		}
	}

	/**
	 * Writes server tags locally. Each tag's action is cleared and it is upserted by server id,
	 * and its references are attached to the tag's local lid.
	 */
	private void saveTagList(ArrayList<TagHeader> tagList) {
		if (tagList != null && tagList.size() > 0) {
			TagDAO dao = new TagDAO(this);
			Iterator<TagHeader> tagHeaderIter = tagList.iterator();
			while (tagHeaderIter.hasNext()) {
				TagHeader tag = tagHeaderIter.next();
				com.solletor.scriptures.dto.Tag t = new com.solletor.scriptures.dto.Tag();
				t.setId(tag.id);
				t.setTagName(tag.tagName);
				t.setCreationDate(tag.creationDate);
				t.setModificationDate(tag.modificationDate);
				t.setSyncDate(tag.syncDate);
				t.setAction(ScripturesConstants.kActionNone);

				// The stored row is read before deleting it because its references are keyed by
				// lid, which is only known from that row.
				if (tag.action == ScripturesConstants.kActionDelete) {
					// Delete this entire record from the tag tables...tags are a
					// special case
					Tag gone = dao.fetchById(tag.id);
					dao.delete(Integer.toString(tag.id));
					TagReferenceDAO refDao = new TagReferenceDAO(this);
					if (gone != null) {
						refDao.deleteTagReference(gone.getLid());
					}
					refDao.close();
					continue;
				}

				com.solletor.scriptures.dto.Tag storedTag = dao
						.fetchById(tag.id);
				if (storedTag == null) {
					dao.insert(t);
				} else {
					dao.update(t, tag.id);
				}

				// Now go through the references and insert them
				storedTag = dao.fetchById(tag.id);
				// storedTag was re-read just above, so even a newly inserted tag yields its lid. A
				// reference is inserted only when its id is not already stored, so existing
				// references are left as they are.
				if (tag.references != null) {
					Iterator<TagReference> iter = tag.references.iterator();
					while (iter.hasNext()) {
						TagReference ref = iter.next();
						ref.setTagNumber(storedTag.getLid());

						TagReferenceDAO refDao = new TagReferenceDAO(this);
						TagReference tr = refDao.fetchById(ref.getId());
						if (tr == null) {
							refDao.insert(ref);
						}
						refDao.close();
					}
				}
			}
			dao.close();
		}
	}

	/**
	 * Same upsert rule as the notes, applied to bookmarks.
	 */
	private void saveBookMark(ArrayList<BookMark> bookMarkList) {
		if (bookMarkList != null && bookMarkList.size() > 0) {
			Iterator<BookMark> iter = bookMarkList.iterator();

			while (iter.hasNext()) {
				// this is either an update or a delete
				BookMark bookMark = iter.next();

				BookMarkDAO dao = new BookMarkDAO(
						this, "bookmark");

				if (bookMark.getAction() == ScripturesConstants.kActionDelete) {
					dao.delete(Integer.toString(bookMark.getId()));
					dao.close();
					continue;
				}

				bookMark.setAction(ScripturesConstants.kActionNone);

				BookMark storedBookMark = dao.fetchById(bookMark.getId());
				if (storedBookMark == null) {
					dao.insert(bookMark);
				} else {
					dao.update(bookMark, bookMark.getId());
				}
				dao.close();
			}
		}
	}

	/**
	 * Username and password are URL-encoded as UTF-8. In the date, only spaces are escaped, so "a
	 * b" becomes "a%20b" and every other character is sent unchanged.
	 */
	private String makeSyncURL() throws UnsupportedEncodingException {
		return kSyncURL + "?username=" + URLEncoder.encode(mAccount.getUsername(), "UTF-8")
				+ "&password=" + URLEncoder.encode(mAccount.getPassword(), "UTF-8") + "&lastsyncdate="
				+ mLastSyncDate.replaceAll(" ", "%20");
	}

	/**
	 * Built the same way as makeSyncURL, but with the content endpoint and the content sync date.
	 */
	private String makeZipContentURL() throws UnsupportedEncodingException {
		return kMyZipContentURL + "?username=" + URLEncoder.encode(mAccount.getUsername(), "UTF-8")
				+ "&password=" + URLEncoder.encode(mAccount.getPassword(), "UTF-8") + "&lastsyncdate="
				+ mLastContentSyncDate.replaceAll(" ", "%20");
	}

	/**
	 * Posts the XML and credentials as form fields. It returns the reply body on status 200, and
	 * null on any other status or an IOException.
	 */
	private String makeUploadRequest(String xml) {
		String responseStr = null;
		// Create the post request
		HttpPost httpPost = new HttpPost(kSyncURL);

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("items", xml));
		nameValuePairs.add(new BasicNameValuePair("username", mAccount
				.getUsername()));
		nameValuePairs.add(new BasicNameValuePair("password", mAccount
				.getPassword()));

		try {
			// If the encoding is rejected, the post is sent without a form body.
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		// Execute HTTP Post Request
		try {
			HttpResponse response = HttpManager.execute(httpPost);
			if (response != null
					&& response.getStatusLine().getStatusCode() == 200) {
				HttpEntity ent = response.getEntity();

				// The entity is read fully into the string before it is consumed, so the reply
				// survives after the stream is released.
				responseStr = EntityUtils.toString(ent);
				if (ent != null) {
					// Consume the content...We don't want to keep the stream
					// open
					ent.consumeContent();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		Util.log("ScripturesServices", "makeUploadRequest returning: " + responseStr);
		return responseStr;
	}
}
