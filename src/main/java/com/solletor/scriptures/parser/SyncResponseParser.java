/*
 * Parses a sync XML response inside the constructor with a SAX reader. It collects chapters,
 * bookmarks, highlights, tags with their references, journal entries and notes into lists, plus a
 * content header, sync date and queue number, all read afterwards through the getters.
 * startElement clears the text buffer and, for each entity element, creates a fresh object and
 * records its kind in elementTag. characters appends text, and endElement routes the buffered text
 * to the current object by element name, adding the object to its list when its closing tag
 * arrives. Chapter content is cut from the raw XML string rather than taken from the SAX text.
 */
package com.solletor.scriptures.parser;

import android.util.Log;

import com.solletor.scriptures.ScripturesConstants;
import com.solletor.scriptures.dto.BookMark;
import com.solletor.scriptures.dto.Highlight;
import com.solletor.scriptures.dto.Journal;
import com.solletor.scriptures.dto.MyContent;
import com.solletor.scriptures.dto.Note;
import com.solletor.scriptures.dto.TagReference;
import com.solletor.scriptures.util.TagHeader;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class SyncResponseParser extends DefaultHandler {

	// WS Response that is parsed.
	private String xml;
	
	/**
	 * Element names for the header and for each entity kind; startElement matches these against
	 * the local name to choose which object receives the fields that follow.
	 */
	private static final String MY_CONTENT = "myContent";	// Parent
	private static final String CHAPTER = "chapter";
	private static final String BOOKMARK = "bookmark";
	private static final String HIGHLIGHT = "highlight";
	private static final String TAGS = "tag";
	private static final String TAG_REFERENCE = "reference";
	private static final String JOURNAL = "journalEntry";
	private static final String NOTES = "note";
	
	/**
	 * Field element names shared by several entity kinds; the same name is routed to a different
	 * object depending on elementTag.
	 */
	private static final String ID = "id";
	private static final String TITLE = "title";
	private static final String CREATION_DATE = "creationDate";
	private static final String MODIFICATION_DATE = "modificationDate";
	private static final String SYNC_DATE = "syncDate";
	private static final String DELETE = "delete";
	
	// Chap tags
	private static final String CHAPTER_ID = "chapterId";
	private static final String CHAPTER_TITLE = "chapterTitle";
	private static final String CHAPTER_SORT_ORDER = "chapterSortOrder";
	private static final String CHAPTER_CONTENT = "chapterContent";
	private static final String TEMP_ID = "tempId";
	
	// Bookmark tags;
	private static final String VERSE_NUMBER = "verseNumber";
	//TITLE
	private static final String ORDER = "order";
	
	// Highlights tags
	//CHAPTER ID
	private static final String START_VERSE_NUMBER = "startVerseNumber";
	private static final String END_VERSE_NUMBER = "endVerseNumber";
	private static final String START_INDEX = "startIndex";
	private static final String END_INDEX = "endIndex";
	private static final String HIGHLIGHT_COLOR = "highlightColor";
	
	
	/**
	 * Name of the element whose integer text becomes mQueue, read wherever it appears.
	 */
	private static final String kQueue = "queue";
	private static final String TAG_NAME = "tagName";
	
	// Reference tags
	//CREATION DATE
	//MODIFICATION DATE
	private static final String TAG_REFERENCE_ID = "referenceId";
	//CHAPTERID
	//VERSE NUMBER
	
	// Journal tags
	//ID
	//TITLE	
	//CREATION DATE
	//MODIFICATION DATE
	//SYNC DATE
	private static final String ENTRY_TEXT = "entryText";
	
	// Notes tags
	//ID
	//CREATION DATE
	//MODIFICATION DATE
	//SYNC DATE
	//CHAPTER ID
	//VERSE NUMBER
	private static final String NOTES_TEXT = "noteText";
	//TITLE
	
	private String elementTag = null;
	/**
	 * Text of the element being read; startElement clears it, so at an end tag it holds only the
	 * text since the most recent start tag.
	 */
	private StringBuilder mText = null;
	
	/**
	 * Both are set from every matching element in the document, however deeply nested, so a later
	 * one overwrites an earlier one.
	 */
	private int mQueue;
	private String syncDate;
	
	/**
	 * Header fields are filled only while elementTag is still MY_CONTENT, so they must appear
	 * before the first entity element starts; after that they go to whichever entity is current.
	 */
	private MyContentHeader contentHeader;
	/**
	 * Each singular field below is the entity under construction: startElement creates it, and it
	 * is set to null once added to its list, so the null checks skip field elements until the next
	 * one starts.
	 */
	private MyContent myContent;
	private ArrayList<MyContent> myContentList;
	private BookMark bookMark;
	private ArrayList<BookMark> bookMarkList;
	private Highlight highLight;
	private ArrayList<Highlight> highlightList;
	private TagHeader tagHeader;
	private TagReference tagReference;
	private ArrayList<TagHeader> tagList;
	private Journal journal;
	private ArrayList<Journal> journalList;
	private Note note;
	private ArrayList<Note> noteList;

	private int chapterContentCount = 0;
	
	/**
	 * Parsing runs here, so a constructed parser already holds its results. Any exception during
	 * parsing, such as a NumberFormatException from a non-numeric id, is logged and swallowed, and
	 * the lists keep whatever was completed before the failure.
	 */
	public SyncResponseParser(String xmlData) 
	{
		xml = xmlData;
		mText = new StringBuilder(1024);
		contentHeader = new MyContentHeader();
		myContentList = new ArrayList<MyContent>();
		bookMarkList = new ArrayList<BookMark>();
		highlightList = new ArrayList<Highlight>();
		tagList = new ArrayList<TagHeader>();
		journalList = new ArrayList<Journal>();
		noteList = new ArrayList<Note>();
		
		try {

			SAXParserFactory spf = SAXParserFactory.newInstance();
			// With namespace awareness on, the handler receives a localName, and all matching
			// below compares localName only, so prefixed elements still match.
			spf.setNamespaceAware(true);
			final SAXParser saxParser = spf.newSAXParser();

			XMLReader reader = saxParser.getXMLReader();
			// Do not resolve external entities; ignore parsers that do not support these features.
			try {
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				Log.w("SyncResponseParser", "External entity features not supported");
			}
			reader.setContentHandler(this);
			// The same string is kept in xml so that endElement can cut raw chapter content out of
			// it.
			InputSource source = new InputSource(new StringReader(xmlData));
			reader.parse(source);		

		} catch (ParserConfigurationException e) {
			Log.e("SyncResponseParser", "SyncReponseParser threw ParserConfiguration exception");
			e.printStackTrace();
		} catch (SAXException e) {
			Log.e("SyncResponseParser", "SyncReponseParser threw SAX exception");
			e.printStackTrace();
		} catch (IOException e) {
			Log.e("SyncResponseParser", "SyncReponseParser threw IO exception");
			e.printStackTrace();
		} catch (Exception e) {
			Log.e("SyncResponseParser", "SyncReponseParser threw exception");
			e.printStackTrace();
		}
	}
	
	
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
	}

	
	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException 
	{
		super.startElement(uri, localName, name, attributes);
		// Clearing here means a parent's end tag sees only the text after its last child, and each
		// field reads only its own element's text.
		mText.delete(0, mText.length());
		
		// elementTag is never cleared at end tags, so it stays on the last entity started until
		// another entity element begins.
		if( localName.equals(MY_CONTENT) ) {
			elementTag = MY_CONTENT;
		} else if ( localName.equals(CHAPTER) ) {
			myContent = new MyContent();
			elementTag = CHAPTER;
		} else if ( localName.equals(BOOKMARK)  ) {
			elementTag = BOOKMARK;
			bookMark = new BookMark();
		} else if ( localName.equals(HIGHLIGHT) ) {
			elementTag = HIGHLIGHT;
			highLight = new Highlight();
		} else if ( localName.equals(TAGS) ) {
			elementTag = TAGS;
			tagHeader = new TagHeader();
		} else if ( localName.equals(TAG_REFERENCE) ) {
			elementTag = TAG_REFERENCE;
			tagReference = new TagReference();
		} else if ( localName.equals(JOURNAL) ) {
			elementTag = JOURNAL;
			journal = new Journal();
		} else if ( localName.equals(NOTES) ) {
			elementTag = NOTES;
			note = new Note();
		} else if (localName.equals(CHAPTER_CONTENT) ) {
			// chapterContent leaves elementTag unchanged, so its end tag still routes to the
			// current chapter.
			++chapterContentCount;
		}
	}

	
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		// SAX may deliver one element's text over several calls, so it is appended rather than
		// assigned.
		mText.append(ch, start, length);
	
	}

	
	@Override
	public void error(SAXParseException e) throws SAXException {
		super.error(e);
	}

	
	@Override
	public void fatalError(SAXParseException e) throws SAXException {
		super.fatalError(e);
	}

	
	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		super.endElement(uri, localName, name);

		// Checked before any entity routing, so getSyncDate returns the last syncDate in the
		// document, whichever object also receives it.
		if ( localName.equals(SYNC_DATE) )
		{
			syncDate = mText.toString();
		}
		if ( null != elementTag && elementTag.equals(MY_CONTENT) ){
			if ( localName.equals(ID) ) {
				// Integer.parseInt throws on empty or non-numeric text, which ends the parse
				// through the constructor's catch.
				contentHeader.id = Integer.parseInt(mText.toString());
			} else if ( localName.equals(TITLE) ) {
				contentHeader.title = getCurrentText();
			} else if ( localName.equals(CREATION_DATE) ) {
				contentHeader.creationDate = mText.toString();
			} else if ( localName.equals(MODIFICATION_DATE) ) {
				contentHeader.modificationDate = mText.toString();
			} else if ( localName.equals(SYNC_DATE) ) {
				contentHeader.syncDate = mText.toString();
			} else if ( localName.equals(DELETE) ) {
				// A delete element marks the header for deletion, and its text is the id of the
				// item to delete, replacing any id read earlier.
				contentHeader.action = ScripturesConstants.kActionDelete;
				contentHeader.id = Integer.parseInt(mText.toString());
			}
		}
		
		if ( localName.equals(DELETE) ) {
			//nothing
		}
		
		// Tag fields apply only while elementTag is TAGS; once a reference inside the tag starts,
		// elementTag becomes TAG_REFERENCE, so tag fields that follow the first reference are not
		// routed here.
		if ( null != elementTag && elementTag.equals(TAGS) && null != tagHeader  ) {
			if ( localName.equals(ID) ) {
				tagHeader.id = Integer.parseInt(mText.toString());
			} else if ( localName.equals(TAG_NAME) ) {
				tagHeader.tagName = getCurrentText();
			} else if ( localName.equals(CREATION_DATE) ) {
				tagHeader.creationDate = mText.toString();
			} else if ( localName.equals(MODIFICATION_DATE) ) {
				tagHeader.modificationDate = mText.toString();
			} else if ( localName.equals(SYNC_DATE) ) {
				tagHeader.syncDate = mText.toString();
			} else if ( localName.equals(DELETE) ) {
				tagHeader.action = ScripturesConstants.kActionDelete;
				tagHeader.id = Integer.parseInt(mText.toString());
			} 
		}
		
		if ( null != elementTag && elementTag.equals(JOURNAL) && null != journal  ) {
			// The closing journalEntry tag completes the entry; nulling it makes the null check
			// skip stray fields until the next entry starts.
			if ( localName.equals(JOURNAL) ) {
				journalList.add(journal);
				journal = null;
			} else if ( localName.equals(ID) ) {
				journal.setId(Integer.parseInt(mText.toString()));
			} else if ( localName.equals(TITLE) ) {
				journal.setTitle(getCurrentText());
			} else if ( localName.equals(ENTRY_TEXT) ) {
				journal.setEntryText(getCurrentText());
			} else if ( localName.equals(CREATION_DATE) ) {
				journal.setCreationDate(mText.toString());
			} else if ( localName.equals(MODIFICATION_DATE) ) {
				journal.setModificationDate(mText.toString());
			} else if ( localName.equals(SYNC_DATE) ) {
				journal.setSyncDate(mText.toString());
			} else if ( localName.equals(TEMP_ID) ) {
				journal.setTempId(mText.toString());
			} else if ( localName.equals(DELETE) ) {
				journal.setAction(ScripturesConstants.kActionDelete);
				journal.setId(Integer.parseInt(mText.toString()));
			}
		}
		
		if ( null != elementTag && elementTag.equals(NOTES) && null != note  ) {
			if ( localName.equals(NOTES) ) {
				noteList.add(note);
				note = null;
			}
			else if ( localName.equals(ID) ) {
				note.setId(Integer.parseInt(mText.toString()));
			} else if ( localName.equals(TITLE) ) {
				note.setTitle(getCurrentText());
			} else if ( localName.equals(CHAPTER_ID) ) {
				note.setChapterId(Integer.parseInt(mText.toString()));
			} else if ( localName.equals(CREATION_DATE) ) {
				note.setCreationDate(mText.toString());
			} else if ( localName.equals(MODIFICATION_DATE) ) {
				note.setModificationDate(mText.toString());
			} else if ( localName.equals(SYNC_DATE) ) {
				note.setSyncDate(mText.toString());
			} else if ( localName.equals(VERSE_NUMBER) ) {
				note.setVerseNumber(Integer.parseInt(mText.toString()));
			} else if ( localName.equals(NOTES_TEXT) ) {
				note.setNoteText(getCurrentText());
			} else if ( localName.equals(TEMP_ID) ) {
				note.setTempId(mText.toString());
			} else if ( localName.equals(DELETE) ) {
				note.setAction(ScripturesConstants.kActionDelete);
				note.setId(Integer.parseInt(mText.toString()));
			}
		}
		
		// Added whatever elementTag is, since it may already be TAG_REFERENCE when the tag closes;
		// references were attached to tagHeader as each ended, so the header enters the list
		// complete.
		if ( localName.equals(TAGS) ) {
			tagList.add(tagHeader);
			tagHeader = null;
		}
		
		// A reference is attached only while its parent tag header is still open, and the header's
		// list is created on the first reference.
		if ( null != elementTag && elementTag.equals(TAG_REFERENCE) && null != tagHeader  && null != tagReference  ) {
			if ( localName.equals(TAG_REFERENCE) ) {
				// Add the tag refereces to the parent object.
				if ( tagHeader.references == null ){
					tagHeader.references = new ArrayList<TagReference>();	
				}
				tagHeader.references.add(tagReference);
				tagReference = null;
			} else if ( localName.equals(TAG_REFERENCE_ID) ){ 
				tagReference.setId(Integer.parseInt(mText.toString()));
			} else if ( localName.equals(CHAPTER_ID) ){ 
				tagReference.setChapterId(Integer.parseInt(mText.toString()));	
			} else if ( localName.equals(VERSE_NUMBER)){ 
				tagReference.setVerseNumber(Integer.parseInt(mText.toString()));
			} else if ( localName.equals(CREATION_DATE)){ 
				tagReference.setCreationDate(mText.toString());
			} else if ( localName.equals(MODIFICATION_DATE)){ 
				tagReference.setModificationDate(mText.toString());
			}
		}
		
		// Highlights have no modificationDate branch, so such an element inside a highlight is
		// ignored.
		if ( null != elementTag && elementTag.equals(HIGHLIGHT) && null != highLight  ) {
			if ( localName.equals(HIGHLIGHT) ) {
				highlightList.add(highLight);
				highLight = null;
			}
			else if ( localName.equals(ID) ) {
				highLight.setId(Integer.parseInt(mText.toString()));
			} else if ( localName.equals(CHAPTER_ID) ) {
				highLight.setChapterId(Integer.parseInt(mText.toString()));
			} else if ( localName.equals(START_VERSE_NUMBER) ) {
				highLight.setStartVerseNumber(Integer.parseInt(mText.toString()));
			} else if ( localName.equals(END_VERSE_NUMBER) ) {
				highLight.setEndVerseNumber(Integer.parseInt(mText.toString()));
			} else if ( localName.equals(START_INDEX) ) {
				highLight.setStartIndex(Integer.parseInt(mText.toString()));
			} else if ( localName.equals(END_INDEX) ) {
				highLight.setEndIndex(Integer.parseInt(mText.toString()));
			} else if ( localName.equals(HIGHLIGHT_COLOR) ) {
				highLight.setHighLightColor(Integer.parseInt(mText.toString()));
			} else if ( localName.equals(CREATION_DATE) ) {
				highLight.setCreateDate(mText.toString());
			} else if ( localName.equals(SYNC_DATE) ) {
				highLight.setSyncDate(mText.toString());
			} else if ( localName.equals(TEMP_ID) ) {
				highLight.setTempId(mText.toString());
			} else if ( localName.equals(DELETE) ) {
				highLight.setAction(ScripturesConstants.kActionDelete);
				highLight.setId(Integer.parseInt(mText.toString()));
			}
		}
		
		if ( null != elementTag && elementTag.equals(CHAPTER) && null != myContent ) {
			if ( localName.equals(CHAPTER) ) {
				// Every chapter takes the header id as its volume number, so that id must be read
				// before the chapter closes; otherwise it is 0.
				myContent.setVolumeNumber(contentHeader.id);
				myContentList.add(myContent);
				myContent = null;
			} else if ( localName.equals(CHAPTER_TITLE) ) {
				myContent.setTitle(getCurrentText());
			} else if ( localName.equals(CHAPTER_SORT_ORDER) ) {
				myContent.setSortOrder(Integer.parseInt(mText.toString()));
			} else if ( localName.equals(CHAPTER_CONTENT) ){
				
				// Take the raw chapter content from the source XML in place of the parsed text.
				xml = xml.substring(xml.indexOf("<chapterContent>") + 16);
				// Because xml is cut just past each "<chapterContent>" in turn (16 is that
				// literal's length), the nth chapterContent end reads the nth raw block, markup
				// included, up to the next closing tag.
				try {
				mText.delete(0, mText.length());
				// If no closing tag remains, indexOf gives -1 and substring throws; the catch
				// clears the buffer, so the chapter content becomes an empty string.
				mText.append(xml.substring(0, xml.indexOf("</chapterContent>") ));
				// Drops the CDATA markup around the raw text; for example, "<![CDATA[abc]]>"
				// becomes "abc".
				if (mText.toString().startsWith("<![CDATA[") && mText.toString().endsWith("]]>")) {
					// 9 and 3 are the lengths of "<![CDATA[" and "]]>".
					String content = mText.substring(9, mText.length() - 3);
					mText.delete(0, mText.length());
					mText.append(content);
				}
				} catch (Exception e) {
					e.printStackTrace();
					mText.delete(0, mText.length());
				}
				myContent.setContent(mText.toString());
			}
		}
		
		if ( null != elementTag && elementTag.equals(BOOKMARK) && null != bookMark ) {
			if ( localName.equals(ID) ){
				bookMark.setId(Integer.parseInt(mText.toString()));
			} else if ( localName.equals(CHAPTER_ID) ) {
				bookMark.setChapterId(Integer.parseInt(mText.toString()));
			} else if ( localName.equals(VERSE_NUMBER) ) {
				bookMark.setVerseNumber(Integer.parseInt(mText.toString()));
			} else if ( localName.equals(TITLE) ) {
				bookMark.setTitle(getCurrentText());
			} else if ( localName.equals(ORDER) ) {
				// DOESN'T stored right now
			} else if ( localName.equals(CREATION_DATE) ) {
				bookMark.setCreationDate(mText.toString());
			} else if ( localName.equals(MODIFICATION_DATE) ) {
				bookMark.setModificationDate(mText.toString());
			} else if ( localName.equals(SYNC_DATE) ) {
				bookMark.setSyncDate(mText.toString());
			} else if ( localName.equals(BOOKMARK) ) {
				// As with the other entities, the closing bookmark tag adds it to the list and
				// clears the current object.
				bookMarkList.add(bookMark);
				bookMark = null;
			} else if ( localName.equals(TEMP_ID) ) {
				bookMark.setTempId(mText.toString());
			} else if ( localName.equals(DELETE) ) {
				bookMark.setAction(ScripturesConstants.kActionDelete);
				bookMark.setId(Integer.parseInt(mText.toString()));
			}
		}
		
		if ( localName.equals(kQueue) )
		{
			// Read whatever elementTag is; a non-numeric queue value throws like any other numeric
			// field.
			mQueue = Integer.parseInt(mText.toString());
		}
	}

	
	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
	}

	
	public String getCurrentText(){
		// SAX has already decoded entities once; this undoes a second level of escaping. For
		// example, "&amp;amp;" in the source arrives as "&amp;" and is returned as "&". Only text
		// fields use this; ids and dates read the buffer as is.
		return mText.toString().replace("&amp;","&");
	}
	
	
	/**
	 * Each getter returns the parser's own field, so changes a caller makes to a returned list are
	 * seen by later calls.
	 */
	public MyContentHeader getContentHeader(){
		return contentHeader;
	}
	
	
	public ArrayList<MyContent> getMyContent(){
		return myContentList;
	}
	
	
	public ArrayList<BookMark> getBookMarkList(){
		return bookMarkList;
	}
	
	
	public ArrayList<Highlight> getHighlightList(){
		return highlightList;
	}
	
	
	public ArrayList<TagHeader> getTagList(){
		return tagList;
	}
	
	
	public ArrayList<Note> getNoteList(){
		return noteList;
	}
	
	
	public ArrayList<Journal> getJournalList(){
		return journalList;
	}
	
	
	/**
	 * Returns the tag still under construction; after a parse whose last tag closed normally, this
	 * is null.
	 */
	public TagHeader getTagHeader(){
		return tagHeader;
	}

	
	public int getQueue(){
		return mQueue;
	}
	
	
	public String getSyncDate() {
		return syncDate;
	}
	
	
	/**
	 * Filled from the top-level fields of the response; action is set only by a delete element and
	 * otherwise stays 0.
	 */
	public class MyContentHeader{
		public String title;
		public int id;
		public String creationDate;
		public String modificationDate;
		public String syncDate;
		public int action;
	}
}
