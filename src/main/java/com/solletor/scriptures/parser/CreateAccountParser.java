/*
 * Parses the small XML reply of the account server into a ServerResponse in a single pass, done in
 * the constructor. The constructor builds a DOM document from the body string, then reads the
 * first type, title, message and avatar element by tag name. A parse failure propagates out of the
 * constructor as an exception, so no half-filled parser object is ever returned. Callers compare
 * the type against SUCCESS or ERROR.
 */
package com.solletor.scriptures.parser;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads the account server's answer to create.pl and verify.pl:
 * &lt;response&gt;&lt;type&gt;success|error&lt;/type&gt;&lt;title/&gt;&lt;message/&gt;&lt;avatar/&gt;&lt;/response&gt;
 */
public class CreateAccountParser {

	public static final String SUCCESS = "success";
	public static final String ERROR = "error";

	/**
	 * Public mutable fields: getResponse hands out this object itself, so a caller that changes it
	 * changes what later calls see.
	 */
	public static class ServerResponse {
		public String type;
		public String title;
		public String message;
		public String avatar;
	}

	private ServerResponse mResponse = new ServerResponse();

	public CreateAccountParser(String body) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// DOCTYPE declarations are refused, so a body that carries one fails to parse and the
		// constructor throws.
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(body)));
		mResponse.type = text(doc, "type");
		mResponse.title = text(doc, "title");
		mResponse.message = text(doc, "message");
		mResponse.avatar = text(doc, "avatar");
	}

	/**
	 * Returns the trimmed text of the first element named tag anywhere in the document, or an
	 * empty string when there is none; for example, "<type> success </type>" gives "success", and
	 * a reply with no avatar gives "".
	 */
	private static String text(Document doc, String tag) {
		NodeList nodes = doc.getElementsByTagName(tag);
		return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : "";
	}

	public ServerResponse getResponse() {
		return mResponse;
	}
}
