/*
 * Streams a sync XML file through SAX callbacks and rebuilds local volumes and their chapters from
 * it. syncContent drives the parse. startElement picks a tag and a write mode, characters either
 * buffers text or writes it to an open chapter file, and endElement copies buffered text into the
 * current volume or chapter object. Reading a volume id wipes that volume's directory and database
 * rows. The volume row is inserted at its first chapter, and each chapter row is inserted when its
 * content element closes. All parse state lives in fields shared by the callbacks.
 */
package com.solletor.scriptures;

import android.content.Context;

import com.solletor.scriptures.dao.MyContentDAO;
import com.solletor.scriptures.dao.MyContentVolumeDAO;
import com.solletor.scriptures.dto.MyContent;
import com.solletor.scriptures.dto.MyContentVolume;
import com.solletor.scriptures.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.util.EncodingUtils;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class MyContentSync extends DefaultHandler 
{
	private static final String kMyContentTag = "myContent";  
	private static final String kMyContentIdTag = "id";
	private static final String kMyContentTitleTag = "title";
	private static final String kMyContentCreateDateTag = "creationDate";
	private static final String kMyContentModDateTag = "modificationDate";
	private static final String kMyContentSyncDateTag = "syncDate";
	private static final String kChapterTag = "chapter";
	private static final String kChapterTitleTag = "chapterTitle";
	private static final String kChapterSortTag = "chapterSortOrder";
	private static final String kChapterContentTag = "chapterContent";
	
	/**
	 * Decides what characters does with text: None drops it, String appends it to mText, and
	 * Stream writes it as UTF-8 to mChapterOutputStream.
	 */
	private static final int kWriteModeNone = 0;
	private static final int kWriteModeString = 1;
	private static final int kWriteModeStream = 2;
	
	private Context mContext;
	
	/**
	 * The last recognised tag that was opened, or empty after an unrecognised one; closing a
	 * recognised tag does not clear it.
	 */
	private String mCurrentTag = "";
	private StringBuilder mText = null;
	
	private FileOutputStream mChapterOutputStream = null;
	
	private String mStoragePrefix = null;
	private boolean mInsertedVolume = false;
	
	/**
	 * Returned by syncContent. It stays empty when the file has no syncDate element and holds the
	 * last one when there are several.
	 */
	private String mLastSyncDate = "";
	
	private int mWriteMode = -1;
	
	private MyContent mMyContent;
	private MyContentVolume mMyContentVolume;
	
	public MyContentSync(Context context)
	{
		mContext = context;
		mText = new StringBuilder(1024);
		// Chapter files go under the storage prefix plus my_content/, with one subdirectory per
		// volume id.
		mStoragePrefix = (new StringBuilder(String.valueOf(Util.getStoragePrefix()))).append("my_content/").toString();
		mWriteMode = kWriteModeNone;
	}
	
	/**
	 * Parses the file at path, with this object as both content and error handler, and returns the
	 * last sync date read. Any parse or I/O failure is printed and swallowed, so the caller gets
	 * the date read before the failure, and the volumes handled up to that point stay written.
	 */
	public String syncContent(String path)  
	{
		FileInputStream inputStream = null;
		try
		{		
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser saxParser = spf.newSAXParser();
			XMLReader reader = saxParser.getXMLReader();
			// do not resolve external entities from the sync file
			try
			{
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (SAXException se)
			{
				se.printStackTrace();
			}
			reader.setContentHandler(this);
			reader.setErrorHandler(this);
			inputStream = new FileInputStream(path);
			InputSource source = new InputSource(inputStream);
			reader.parse(source);
		
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (inputStream != null)
					inputStream.close();
			}
			catch (IOException io1)
			{
				io1.printStackTrace();
			}
		}
		return mLastSyncDate;
	}
	
	/**
	 * Before switching tags, this clears mText in string mode so each element's text starts empty,
	 * and in stream mode it closes any chapter file still open. The new tag then sets the mode:
	 * chapterContent streams, other known tags buffer, and unknown tags drop their text.
	 */
	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException 
	{
		try
		{
			if (mWriteMode == kWriteModeString)
			{
				mText.delete(0, mText.length());
			}
			else if (mWriteMode == kWriteModeStream)
			{
				if (mChapterOutputStream != null)
				{
					try
					{
						mChapterOutputStream.flush();
						mChapterOutputStream.close();
					}
					catch (IOException io1)
					{
						io1.printStackTrace();
					}			
					
					mChapterOutputStream = null;
				}
			}			
			
			if (localName.equals(kMyContentTag))
			{
				mCurrentTag = kMyContentTag;
				mWriteMode = kWriteModeString;
			}
			else if (localName.equals(kMyContentIdTag))
			{
				mCurrentTag = kMyContentIdTag;
				mWriteMode = kWriteModeString;
			}
			else if (localName.equals(kMyContentTitleTag))
			{
				mCurrentTag = kMyContentTitleTag;
				mWriteMode = kWriteModeString;
			}
			else if (localName.equals(kMyContentCreateDateTag))
			{
				mCurrentTag = kMyContentCreateDateTag;
				mWriteMode = kWriteModeString;
			}
			else if (localName.equals(kMyContentModDateTag))
			{
				mCurrentTag = kMyContentModDateTag;
				mWriteMode = kWriteModeString;
			}
			else if (localName.equals(kMyContentSyncDateTag))
			{
				mCurrentTag = kMyContentSyncDateTag;
				mWriteMode = kWriteModeString;
			}
			else if (localName.equals("delete"))
			{
				mCurrentTag = "delete";
				mWriteMode = kWriteModeString;
			}
			else if (localName.equals(kChapterTag))
			{
				// The flag is cleared when a volume id is read, so this runs once per volume. The
				// volume's title and dates must come before its first chapter, or they are missing
				// from the inserted row.
				if (!mInsertedVolume)
				{				
					saveVolumeToDatabase();
					mInsertedVolume = true;
				}
				
				mMyContent = new MyContent();
				mMyContent.setVolumeNumber(mMyContentVolume.getId());
				mMyContent.setContent("");
				mWriteMode = kWriteModeString;
				mCurrentTag = kChapterTag;
			}
			else if (localName.equals(kChapterTitleTag))
			{
				mCurrentTag = kChapterTitleTag;				
				mWriteMode = kWriteModeString;
			}
			else if (localName.equals(kChapterSortTag))
			{
				mCurrentTag = kChapterSortTag;				
				mWriteMode = kWriteModeString;
			}
			else if (localName.equals(kChapterContentTag))
			{
				mCurrentTag = kChapterContentTag;
				mWriteMode = kWriteModeStream;
				// The file name uses the sort order, so chapterSortOrder must come before
				// chapterContent; otherwise the file is named with whatever sort order the new
				// chapter object holds.
				setupNewChapter();
			}
			else
			{
				mCurrentTag = "";
				mWriteMode = kWriteModeNone;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	 
	/**
	 * Most branches test both mCurrentTag and localName because mCurrentTag keeps its value after
	 * the child closes. For example, when </chapter> follows </chapterContent>, no branch matches,
	 * and the else branch clears the tag instead of applying the child's text again.
	 */
	@Override
	public void endElement(String uri, String localName, String name) throws SAXException 
	{
		try
		{
			if (mCurrentTag.equals(kMyContentTag))
			{
				// at the end of the current document
			}
			else if (mCurrentTag.equals(kMyContentIdTag) && localName.equals(kMyContentIdTag))
			{
				mMyContentVolume = new MyContentVolume();
				mMyContentVolume.setAction(ScripturesConstants.kActionNone);
				// An id that is not an integer, such as an empty element, throws here. The error
				// is printed, and setupNewVolume and the flag reset are skipped.
				mMyContentVolume.setId(Integer.parseInt(mText.toString()));
				setupNewVolume();
				mInsertedVolume = false;
			}
			else if (mCurrentTag.equals(kMyContentTitleTag) && localName.equals(kMyContentTitleTag))
			{
				mMyContentVolume.setTitle(mText.toString());			
			}
			else if (mCurrentTag.equals(kMyContentCreateDateTag) && localName.equals(kMyContentCreateDateTag))
			{
				mMyContentVolume.setCreationDate(mText.toString());
			}
			else if (mCurrentTag.equals(kMyContentModDateTag) && localName.equals(kMyContentModDateTag))
			{
				mMyContentVolume.setModificationDate(mText.toString());
			}
			else if (mCurrentTag.equals(kMyContentSyncDateTag) && localName.equals(kMyContentSyncDateTag))
			{
				mMyContentVolume.setSyncDate(mText.toString());
				mLastSyncDate = mText.toString();
			}
			else if (localName.equals("delete"))
			{
				// Matched on localName alone. It marks the current volume object for deletion and
				// sets its id from the element text, but removes no files or rows itself. It needs
				// a volume from an earlier id element; otherwise the null access is caught and
				// printed.
				mMyContentVolume.setAction(ScripturesConstants.kActionDelete);
				mMyContentVolume.setId(Integer.parseInt(mText.toString()));
			}
			else if (mCurrentTag.equals(kChapterTag))
			{
				// at the end of the current chapter
				// the file should already be saved off
			}
			else if (mCurrentTag.equals(kChapterTitleTag) && localName.equals(kChapterTitleTag))
			{
				mMyContent.setTitle(mText.toString());
			}
			else if (mCurrentTag.equals(kChapterSortTag) && localName.equals(kChapterSortTag))
			{
				// An empty or non-numeric sort order fails to parse and is printed, which leaves
				// the chapter's sort order unchanged.
				mMyContent.setSortOrder(Integer.parseInt(mText.toString()));
			}
			else if (mCurrentTag.equals(kChapterContentTag) && localName.equals(kChapterContentTag))
			{
				// save it to the database
				if (mChapterOutputStream != null)
				{
					try
					{
						mChapterOutputStream.flush();
						mChapterOutputStream.close();
						
						// The chapter row is inserted only when its file was opened. Its content
						// stays the empty string, and the text itself is held in the html file.
						MyContentDAO chapterDao = new MyContentDAO(mContext);
						chapterDao.insert(mMyContent);
						chapterDao.close();						
						
					}
					catch (IOException io1)
					{
						io1.printStackTrace();
					}
					mChapterOutputStream = null;
				}				
			}
			else
			{
				mCurrentTag = "";
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}		
	}

	/**
	 * SAX may split one element's text over several calls, so buffered text is appended rather
	 * than replaced.
	 */
	@Override
    public void characters(char ch[], int start, int length) throws SAXException 
	{
		try
		{
			if (mWriteMode == kWriteModeString)
			{
				mText.append(ch, start, length);
			}
			else if (mWriteMode == kWriteModeStream)
			{
				try
				{
					String text = new String(ch, start, length);
					if (mChapterOutputStream != null)
					{
						// Each chunk is encoded and written on its own. When no file is open,
						// stream-mode text is dropped.
						byte[] bytes = EncodingUtils.getBytes(text, "utf-8");
						mChapterOutputStream.write(bytes, 0, bytes.length);
					}
				}
				catch (IOException io1)
				{
					io1.printStackTrace();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Clears out an incoming volume: its directory is emptied, removed and recreated, and then its
	 * chapter rows and volume row are deleted, so the file's data replaces what was stored.
	 */
	public void setupNewVolume() 
	{		
		try
		{			
			Integer volumeVal = new Integer(mMyContentVolume.getId());
			String path = (new StringBuilder(mStoragePrefix)).append(volumeVal.toString()).toString();
			File f = new File(path);		
			if (f.exists() && f.isDirectory())
			{
				File[] children = f.listFiles();
				for (int child = 0; child < children.length; child++)
				{
					// Only direct children are deleted. File.delete fails on a non-empty
					// subdirectory, and then the directory delete also fails and mkdirs finds the
					// directory already there.
					children[child].delete();
				}
				f.delete();
			}
			f.mkdirs();
			
			// delete associated content from the database
			
			int volumeId = mMyContentVolume.getId();
			MyContentDAO chapterDao = new MyContentDAO(mContext);
			chapterDao.deleteContent(volumeId);
			chapterDao.close();
			
			MyContentVolumeDAO volumeDao = new MyContentVolumeDAO(mContext);
			volumeDao.delete(volumeId);
			volumeDao.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Inserts the current volume unless a row with its id already exists. Because setupNewVolume
	 * has just deleted that row, an insert is the usual outcome. A volume whose data has no
	 * chapter element never reaches this method.
	 */
	public void saveVolumeToDatabase()
	{
		try
		{
			MyContentVolumeDAO dao = new MyContentVolumeDAO(mContext);
			MyContentVolume existingVolume = dao.fetch(mMyContentVolume.getId());
			if (existingVolume == null)
				dao.insert(mMyContentVolume);
			dao.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens the chapter file as id/id_sortOrder.html under the prefix. For example, volume 7 with
	 * sort order 3 gives my_content/7/7_3.html under the storage prefix. If the file cannot be
	 * opened, the stream is not set, but the path is still returned.
	 */
	public String setupNewChapter()
	{
		String filePath = "";
		try
		{
			Integer volumeVal = new Integer(mMyContentVolume.getId());
			String storagePath = (new StringBuilder(mStoragePrefix)).append(volumeVal.toString()).toString();		
			String fileName = (new StringBuilder(volumeVal.toString())).append("_").append(mMyContent.getSortOrder()).toString();			
			String chapterFilePath = (new StringBuilder(storagePath)).append("/").append(fileName).append(".html").toString();		
				
			try
			{
				mChapterOutputStream = new FileOutputStream(chapterFilePath);
			}
			catch (FileNotFoundException fe)
			{
				fe.printStackTrace();
			}
			filePath = chapterFilePath;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return filePath;
	}
}
