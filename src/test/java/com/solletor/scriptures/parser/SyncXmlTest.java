/*
 * Tests the sync messages in two directions. A response with two chapters under one myContent must
 * give one MyContent per chapter. A request built from one unsaved highlight must carry exactly
 * one id element.
 */
package com.solletor.scriptures.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;

import com.solletor.scriptures.dto.Highlight;
import com.solletor.scriptures.dto.MyContent;

/** The sync messages: a response read by SyncResponseParser, a request written by XMLGenerator. */
public class SyncXmlTest {

	@Test
	public void eachChapterKeepsItsOwnContentOnce() {
		// Each chapter's content sits in CDATA, so the parser must return its HTML markup as text.
		// The expected contents show that neither chapter's text is merged into the other.
		ArrayList<MyContent> chapters = new SyncResponseParser("<data><myContent><id>7</id><title>Plan</title>"
				+ "<chapter><chapterTitle>Day 1</chapterTitle><chapterSortOrder>1</chapterSortOrder>"
				+ "<chapterContent><![CDATA[<p>Genesis 1</p>]]></chapterContent></chapter>"
				+ "<chapter><chapterTitle>Day 2</chapterTitle><chapterSortOrder>2</chapterSortOrder>"
				+ "<chapterContent><![CDATA[<p>Genesis 2</p>]]></chapterContent></chapter></myContent></data>").getMyContent();
		assertEquals(2, chapters.size());
		assertEquals("<p>Genesis 1</p>", chapters.get(0).getContent());
		assertEquals("<p>Genesis 2</p>", chapters.get(1).getContent());
	}

	@Test
	public void aNewHighlightIsSentWithTheOneIdMinusOne() {
		ArrayList<Highlight> highlights = new ArrayList<Highlight>();
		// A Highlight fresh from the no-argument constructor, with no id set.
		highlights.add(new Highlight());
		String xml = XMLGenerator.highLightXml(highlights, "device", "1.0");
		// With limit -1, split keeps trailing empty parts, so pieces minus one equals the number
		// of "<id>" tags. For example, "a<id>b" splits into 2 pieces, which counts 1 tag.
		assertEquals(1, xml.split("<id>", -1).length - 1);
		assertTrue(xml.contains("<id>-1</id>"));
	}
}
