/*
 * Serializes lists of bookmarks, highlights, notes, tags, journal entries and content volumes into
 * XML strings. Each string is a data element that starts with the device header built by
 * getHeaderString. Every builder method resets the shared static mBuffer, appends the header and
 * then one element per item, and returns the buffer's text. In every method but contentXml, an
 * item whose action equals kActionDelete is cut down to a delete element holding its id. Free-text
 * fields are escaped for &, < and >, and an id of 0 is sent as -1 or as an empty value, depending
 * on the element.
 */
package com.solletor.scriptures.parser;

import com.solletor.scriptures.ScripturesConstants;
import com.solletor.scriptures.dto.BookMark;
import com.solletor.scriptures.dto.Highlight;
import com.solletor.scriptures.dto.Journal;
import com.solletor.scriptures.dto.MyContentVolume;
import com.solletor.scriptures.dto.Note;
import com.solletor.scriptures.dto.TagReference;
import com.solletor.scriptures.util.TagHeader;

import java.text.MessageFormat;
import java.util.ArrayList;

public class XMLGenerator {
	/**
	 * Each {0} in these templates is filled by MessageFormat.format. Ids go through String.valueOf
	 * first because a raw number would be formatted with locale grouping, e.g. 12345 as "12,345"
	 * in an English locale.
	 */
	private static final String DELETE_TAG = "<delete>{0}</delete>";
	private static final String CHAPTER_ID_TAG = "<chapterId>{0}</chapterId>";
	private static final String VERSE_NUMBER_TAG = "<verseNumber>{0}</verseNumber>";
	private static final String TITLE_TAG = "<title>{0}</title>";
	private static final String ID_TAG = "<id>{0}</id>";
	private static final String TEMP_ID_TAG = "<tempId>{0}</tempId>";
	private static final String CREATION_DATE_TAG = "<creationDate>{0}</creationDate>";
	private static final String MODIFICATION_TAG = "<modificationDate>{0}</modificationDate>";
	private static final String SYNC_TAG = "<syncDate>{0}</syncDate>";
	private static final String SYNC_EMPTY_TAG = "<syncDate/>";
	/**
	 * A literal 0 rather than a placeholder, so every bookmark that is not a deletion is sent with
	 * order 0.
	 */
	private static final String ORDER_TAG = "<order>0</order>";
	/**
	 * Written for every bookmark, deletions included, always with primaryKey 0.
	 */
	private static final String BOOKMARK_START = "<bookmark primaryKey=\"0\">";
	private static final String BOOKMARK_END = "</bookmark>";
	
	private static final String DATA_START_TAG = "<data>";
	private static final String DATA_END_TAG = "</data>";
	
	/**
	 * {0} receives deviceId at the call sites. deviceType and appLanguage are constant, and
	 * getHeaderString splices appVersion between this start part and XML_HEADER_END.
	 */
	private static final String XML_HEADER_START = "<device><deviceId>{0}</deviceId> <deviceType>Android</deviceType> " +
			"<appVersion>";
	private static final String XML_HEADER_END = "</appVersion><appLanguage>en</appLanguage></device>";
	
	
	private static final String HIGHLIGHT_START = "<highlight>";
	private static final String HIGHLIGHT_END = "</highlight>";
	
	private static final String START_VERSE_NUMBER = "<startVerseNumber>{0}</startVerseNumber>";
	private static final String END_VERSE_NUMBER = "<endVerseNumber>{0}</endVerseNumber>";
	private static final String START_INDEX = "<startIndex>{0}</startIndex>";
	private static final String END_INDEX = "<endIndex>{0}</endIndex>";
	private static final String HIGHLIGHT_COLOR = "<highlightColor>{0}</highlightColor>";
	
	private static final String NOTES_START = "<note>";
	private static final String NOTES_END = "</note>";
	private static final String NOTES_TEXT = "<noteText>{0}</noteText>";
	
	private static final String TAG_START = "<tag>";
	private static final String TAG_END = "</tag>";
	private static final String TAG_NAME = "<tagName>{0}</tagName>";
	
	private static final String TAG_REFERENCE_START = "<reference>";
	private static final String TAG_REFERENCE_END = "</reference>";
	
	private static final String TAG_REFERENCE_ID = "<referenceId>{0}</referenceId>";
	
	private static final String JOURNAL_ENTRY_START = "<journalEntry>";
	private static final String JOURNAL_ENTRY_END = "</journalEntry>";
	private static final String ENTRY_TEXT = "<entryText>{0}</entryText>";
	
	private static final String MY_CONTENT_TAG = "<myContent>{0}</myContent>";
	
	/**
	 * Shared by all the builder methods and replaced with a fresh builder at the start of each
	 * one, so it holds only the output of the latest call.
	 */
	private static StringBuilder mBuffer;
	public static String bookMarkXml(ArrayList<BookMark> bookmarks, 
			String deviceId, String appVersion) {

		mBuffer = new StringBuilder();
		// Output shape: data, then the device header, then one bookmark element per list entry. An
		// empty list yields just the header inside data.
		mBuffer.append(DATA_START_TAG);
		mBuffer.append(MessageFormat.format(getHeaderString(appVersion), deviceId));
		for (BookMark bookMark : bookmarks) {
			mBuffer.append(BOOKMARK_START);
			// action 3 is a deletion: only the id is sent
			if(bookMark.getAction() == ScripturesConstants.kActionDelete) {
				mBuffer.append(MessageFormat.format(DELETE_TAG, String.valueOf(bookMark.getId())));
				mBuffer.append(BOOKMARK_END);
				continue;
			}
			mBuffer.append(ORDER_TAG);
			mBuffer.append(MessageFormat.format(CHAPTER_ID_TAG, 
					String.valueOf(bookMark.getChapterId())));
			mBuffer.append(MessageFormat.format(VERSE_NUMBER_TAG, 
					bookMark.getVerseNumber()));	
			// & is replaced before < and > so the entities they produce are not escaped again.
			// "a<b & c" becomes "a&lt;b &amp; c", whereas replacing & last would turn &lt; into
			// &amp;lt;.
			mBuffer.append(MessageFormat.format(TITLE_TAG, 
					bookMark.getTitle().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")));
			
			// When tempId is null the element is left out entirely rather than sent empty.
			if(bookMark.getTempId() != null) {
				mBuffer.append(MessageFormat.format(TEMP_ID_TAG,
						bookMark.getTempId()));
			}
			mBuffer.append(MessageFormat.format(CREATION_DATE_TAG, 
					bookMark.getCreationDate()));
			mBuffer.append(MessageFormat.format(MODIFICATION_TAG, 
					bookMark.getModificationDate()));
			// For id 0 the syncDate is sent empty and the id as -1. Otherwise the stored syncDate
			// and the real id follow. In both cases the id comes after the dates.
			if(bookMark.getId() == 0) {
				mBuffer.append(SYNC_EMPTY_TAG);
				mBuffer.append(MessageFormat.format(ID_TAG, "-1"));
			} else {
				mBuffer.append(MessageFormat.format(SYNC_TAG, 
						bookMark.getSyncDate()));
				mBuffer.append(MessageFormat.format(ID_TAG, 
						String.valueOf(bookMark.getId())));
			}

			mBuffer.append(BOOKMARK_END);
		}
		mBuffer.append(DATA_END_TAG);
		return mBuffer.toString();
	}
	
	public static String highLightXml(ArrayList<Highlight> highlights, 
			String deviceId, String appVersion) {
		mBuffer = new StringBuilder();
		
		// Same data and header framing as bookMarkXml, with one highlight element per entry.
		mBuffer.append(DATA_START_TAG);
		mBuffer.append(MessageFormat.format(getHeaderString(appVersion), deviceId));
		
		for(Highlight highlight: highlights) {
			mBuffer.append(HIGHLIGHT_START);
			if(highlight.getAction() == ScripturesConstants.kActionDelete) {
				mBuffer.append(MessageFormat.format(DELETE_TAG, String.valueOf(highlight.getId())));
				mBuffer.append(HIGHLIGHT_END);
				continue;
			}
				
			// Only a nonzero id is written this early. The id-0 case is written as -1 at the end
			// instead, so each highlight carries exactly one id element.
			if(highlight.getId() != 0) {
				mBuffer.append(MessageFormat.format(ID_TAG, String.valueOf(highlight.getId())));
			}
			mBuffer.append(MessageFormat.format(CHAPTER_ID_TAG, 
					String.valueOf(highlight.getChapterId())));
			mBuffer.append(MessageFormat.format(START_VERSE_NUMBER, 
					highlight.getStartVerseNumber()));
			mBuffer.append(MessageFormat.format(END_VERSE_NUMBER, 
					highlight.getEndVerseNumber()));
			mBuffer.append(MessageFormat.format(START_INDEX, 
					highlight.getStartIndex()));
			// Here tempId sits between startIndex and endIndex, unlike in the other element types.
			if(highlight.getTempId() != null) {
				mBuffer.append(MessageFormat.format(TEMP_ID_TAG,
						highlight.getTempId()));
			}
			mBuffer.append(MessageFormat.format(END_INDEX, 
					highlight.getEndIndex()));
			mBuffer.append(MessageFormat.format(HIGHLIGHT_COLOR, 
					highlight.getHighLightColor()));
			// Highlights carry only a creation date, read from getCreateDate. No modificationDate
			// element is written for them.
			mBuffer.append(MessageFormat.format(CREATION_DATE_TAG, 
					highlight.getCreateDate()));
			// An id of 0 is sent here as -1; any other id, written above, gets only its syncDate here.
			if(highlight.getId() == 0) {
				mBuffer.append(SYNC_EMPTY_TAG);
				mBuffer.append(MessageFormat.format(ID_TAG, "-1"));
			} else {
				mBuffer.append(MessageFormat.format(SYNC_TAG, 
						highlight.getSyncDate()));
			}
			mBuffer.append(HIGHLIGHT_END);
		}
		mBuffer.append(DATA_END_TAG);
		return mBuffer.toString();
	}
	
	public static String notesXml(ArrayList<Note> notes, 
			String deviceId, String appVersion) {
		mBuffer = new StringBuilder();
		
		mBuffer.append(DATA_START_TAG);
		mBuffer.append(MessageFormat.format(getHeaderString(appVersion), deviceId));
		for(Note note: notes) {
			mBuffer.append(NOTES_START);
			if(note.getAction() == ScripturesConstants.kActionDelete) {
				mBuffer.append(MessageFormat.format(DELETE_TAG, String.valueOf(note.getId())));
				mBuffer.append(NOTES_END);
				continue;
			}
			// Notes write the id first, with 0 sent as -1. The same id test later chooses an empty
			// syncDate.
			if(note.getId() == 0) {		
				mBuffer.append(MessageFormat.format(ID_TAG, "-1"));
			} else {
				mBuffer.append(MessageFormat.format(ID_TAG, String.valueOf(note.getId())));
			}
			
			if(note.getTempId() != null) {
				mBuffer.append(MessageFormat.format(TEMP_ID_TAG,
						note.getTempId()));
			}
			
			mBuffer.append(MessageFormat.format(CHAPTER_ID_TAG, 
					String.valueOf(note.getChapterId())));
			mBuffer.append(MessageFormat.format(VERSE_NUMBER_TAG, 
					note.getVerseNumber()));
			mBuffer.append(MessageFormat.format(TITLE_TAG, 
					note.getTitle().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")));
			
			// The note body gets the same three replacements as the title, with & first.
			mBuffer.append(MessageFormat.format(NOTES_TEXT, 
					note.getNoteText().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")));
			mBuffer.append(MessageFormat.format(CREATION_DATE_TAG, 
					note.getCreationDate()));
			mBuffer.append(MessageFormat.format(MODIFICATION_TAG, 
					note.getModificationDate()));
			if(note.getId() == 0) {
				mBuffer.append(SYNC_EMPTY_TAG);
			} else {
				mBuffer.append(MessageFormat.format(SYNC_TAG, 
						note.getSyncDate()));
			}
			mBuffer.append(NOTES_END);
		}
		mBuffer.append(DATA_END_TAG);
		return mBuffer.toString();
	}
	
	/**
	 * Here too the deletion marker is action 3. syncDate is always sent
	 * empty.
	 */
	public static String tagXml(ArrayList<TagHeader> tagHeaders, String deviceId,
			String appVersion) {
		mBuffer = new StringBuilder();
		
		mBuffer.append(DATA_START_TAG);
		mBuffer.append(MessageFormat.format(getHeaderString(appVersion), deviceId));
		for(TagHeader header: tagHeaders) {
			mBuffer.append(TAG_START);
			if(header.action == ScripturesConstants.kActionDelete) {
				mBuffer.append(MessageFormat.format(DELETE_TAG, String.valueOf(header.id)));
				mBuffer.append(TAG_END);
				continue;
			}
			// The tag name is escaped like other free text. Creation and modification dates come
			// straight from the header fields.
			mBuffer.append(MessageFormat.format(TAG_NAME, 
					header.tagName.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")));
			mBuffer.append(MessageFormat.format(CREATION_DATE_TAG, 
					header.creationDate));
			mBuffer.append(MessageFormat.format(MODIFICATION_TAG, 
					header.modificationDate));
			mBuffer.append(SYNC_EMPTY_TAG);
			if(header.tempId != null) {
				mBuffer.append(MessageFormat.format(TEMP_ID_TAG,
						header.tempId));
			}
			if(header.id == 0) {
				// MessageFormat formats Integer.valueOf(-1) as a number, giving "-1" just like the
				// string used elsewhere. Larger values would be grouped, which is why the else
				// branch uses String.valueOf.
				mBuffer.append(MessageFormat.format(ID_TAG, Integer.valueOf(-1)));
			} else {
				mBuffer.append(MessageFormat.format(ID_TAG, String.valueOf(header.id)));
			}
			// A null references list writes no reference elements, the same result as an empty
			// list.
			ArrayList<TagReference> tags = header.references;
			if(tags != null) {
				for(TagReference tag: tags) {
					mBuffer.append(TAG_REFERENCE_START);
					// A reference with id 0 gets an empty referenceId element rather than the -1
					// used for other ids.
					if(tag.getId() == 0) {
						mBuffer.append(MessageFormat.format(TAG_REFERENCE_ID, ""));
					} else {
						mBuffer.append(MessageFormat.format(TAG_REFERENCE_ID, String.valueOf(tag.getId())));
					}
					mBuffer.append(MessageFormat.format(CHAPTER_ID_TAG, 
							String.valueOf(tag.getChapterId())));
					mBuffer.append(MessageFormat.format(VERSE_NUMBER_TAG, 
							tag.getVerseNumber()));
					mBuffer.append(MessageFormat.format(CREATION_DATE_TAG, 
							tag.getCreationDate()));
					// A reference's modificationDate is always sent empty, whatever the reference
					// holds.
					mBuffer.append(MessageFormat.format(MODIFICATION_TAG, 
							""));
					mBuffer.append(TAG_REFERENCE_END);
				}
			}
			mBuffer.append(TAG_END);
		}
		mBuffer.append(DATA_END_TAG);
		return mBuffer.toString();
	}
	
	public static String journalXml(ArrayList<Journal> journals, 
			String deviceId, String appVersion) {
		
		mBuffer = new StringBuilder();
		
		mBuffer.append(DATA_START_TAG);
		mBuffer.append(MessageFormat.format(getHeaderString(appVersion), deviceId));
		for(Journal journal: journals) {
			mBuffer.append(JOURNAL_ENTRY_START);
			if(journal.getAction() == ScripturesConstants.kActionDelete) {
				mBuffer.append(MessageFormat.format(DELETE_TAG, String.valueOf(journal.getId())));
				mBuffer.append(JOURNAL_ENTRY_END);
				continue;
			}
			// Same id rule as notes: 0 is sent as -1, and the same test later picks an empty
			// syncDate.
			if(journal.getId() == 0) {		
				mBuffer.append(MessageFormat.format(ID_TAG, "-1"));
			} else {
				mBuffer.append(MessageFormat.format(ID_TAG, String.valueOf(journal.getId())));
			}
			if(journal.getTempId() != null) {
				mBuffer.append(MessageFormat.format(TEMP_ID_TAG,
						journal.getTempId()));
			}
			mBuffer.append(MessageFormat.format(TITLE_TAG, 
					journal.getTitle().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")));
			
			// The entry text is escaped in the same order as the title.
			mBuffer.append(MessageFormat.format(ENTRY_TEXT, 
					journal.getEntryText().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")));
			mBuffer.append(MessageFormat.format(CREATION_DATE_TAG, 
					journal.getCreationDate()));
			mBuffer.append(MessageFormat.format(MODIFICATION_TAG, 
					journal.getModificationDate()));
			if(journal.getId() == 0) {
				mBuffer.append(SYNC_EMPTY_TAG);
			} else {
				mBuffer.append(MessageFormat.format(SYNC_TAG, 
						journal.getSyncDate()));
			}
			mBuffer.append(JOURNAL_ENTRY_END);
		}
		mBuffer.append(DATA_END_TAG);
		return mBuffer.toString();
	}
	
	public static String contentXml(ArrayList<MyContentVolume> list, String deviceId, 
			String appVersion) {
		mBuffer = new StringBuilder();
		
		mBuffer.append(DATA_START_TAG);
		mBuffer.append(MessageFormat.format(getHeaderString(appVersion), deviceId));
		// No action is checked here: each volume becomes a myContent element wrapping a delete
		// element. DELETE_TAG is formatted first and its result passed as the outer argument, so
		// id 7 gives <myContent><delete>7</delete></myContent>.
		for(MyContentVolume volume: list) {
			
			mBuffer.append(MessageFormat.format(MY_CONTENT_TAG, MessageFormat.format(DELETE_TAG, 
					String.valueOf(volume.getId()))));
		}
		mBuffer.append(DATA_END_TAG);
		return mBuffer.toString();
	}

	/**
	 * appVersion is concatenated into the pattern itself, so the caller's MessageFormat.format
	 * parses it as pattern text, where a single quote or brace has syntax meaning. deviceId,
	 * passed as the argument, is copied verbatim into {0}. With appVersion "2.1" and deviceId
	 * "abc", the header reads <deviceId>abc</deviceId> ... <appVersion>2.1</appVersion>.
	 */
	public static String getHeaderString(String appVersion) {
		return XML_HEADER_START + appVersion + XML_HEADER_END;
	}
}
