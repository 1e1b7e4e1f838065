/*
 * Checks that HttpManager.execute sends a request to the server named in a system property,
 * keeping its path and query. A local server replies with the request URI it received, so the body
 * shows what arrived. The property is cleared after each test.
 */
package com.solletor.scriptures.server;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

/** Runs on the app's host, whose framework classes share httpclient's packages. */
@RunWith(RobolectricTestRunner.class)
public class HttpManagerTest {

	@After
	public void clearSetting() {
		System.clearProperty(HttpManager.SERVER_PROPERTY);
	}

	@Test
	public void sendsNamedUrlsToTheConfiguredServerKeepingPathAndQuery() throws Exception {
		// Port 0 lets the system pick a free port, which getAddress reports when the property is
		// built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = exchange.getRequestURI().toString().getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			System.setProperty(HttpManager.SERVER_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
			HttpResponse response = HttpManager.execute(
					new HttpGet("https://sync.example/cgi-bin/syncV2.pl?username=a%40b&lastsyncdate=2009-11-23"));
			// The escaped %40 must arrive unchanged, not decoded.
			assertEquals("/cgi-bin/syncV2.pl?username=a%40b&lastsyncdate=2009-11-23",
					EntityUtils.toString(response.getEntity()));
		} finally {
			server.stop(0);
		}
	}
}
