/*
 * Checks that CreateAccountParser turns both a success reply and an error reply into a
 * ServerResponse with matching fields.
 */
package com.solletor.scriptures.parser;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CreateAccountParserTest {

	@Test
	public void readsSuccessAndErrorAnswers() throws Exception {
		// This success reply carries an XML declaration and a non-empty avatar path.
		CreateAccountParser.ServerResponse ok = new CreateAccountParser("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<response><type>success</type><title>Account Created</title><message>Welcome</message>"
				+ "<avatar>/avatars/1.png</avatar></response>").getResponse();
		assertEquals(CreateAccountParser.SUCCESS, ok.type);
		assertEquals("/avatars/1.png", ok.avatar);

		// This error reply has no XML declaration and an empty avatar element. Only type, title
		// and message are checked.
		CreateAccountParser.ServerResponse error = new CreateAccountParser("<response><type>error</type>"
				+ "<title>Sign In Failed</title><message>Wrong username or password</message><avatar></avatar>"
				+ "</response>").getResponse();
		assertEquals(CreateAccountParser.ERROR, error.type);
		assertEquals("Sign In Failed", error.title);
		assertEquals("Wrong username or password", error.message);
	}
}
