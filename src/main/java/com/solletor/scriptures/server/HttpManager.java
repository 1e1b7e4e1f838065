package com.solletor.scriptures.server;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.util.EntityUtils;

/**
 * The one HTTP client of the app's downloads, account and sync requests. Responses are streamed
 * as they come; gzipped content is left for the caller to unpack. A reply other than 200 comes
 * back already read, its connection released.
 * <p>
 * The system property scriptures.server (for example http://127.0.0.1:8642) sends every request to
 * that scheme, host and port, keeping path and query. Unset, the requests go where the code says.
 */
public class HttpManager {

	public static final String SERVER_PROPERTY = "scriptures.server";
	private static final int kTimeout = 30000;

	private static CloseableHttpClient sClient;

	public static synchronized void loadHttp() {
		if (sClient == null) {
			RequestConfig config = RequestConfig.custom().setConnectTimeout(kTimeout)
					.setSocketTimeout(kTimeout).build();
			sClient = HttpClientBuilder.create().setDefaultRequestConfig(config)
					.disableContentCompression().build();
		}
	}

	/**
	 * Points an https://…example URL at the scriptures.server setting, when set.
	 */
	public static String serverUrl(String url) {
		String server = System.getProperty(SERVER_PROPERTY);
		if (server == null || server.length() == 0) {
			return url;
		}
		URI uri = URI.create(url);
		String rest = uri.getRawPath() + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
		return server.replaceAll("/+$", "") + rest;
	}

	public static HttpResponse execute(HttpUriRequest request) throws IOException {
		loadHttp();
		if (request instanceof HttpRequestBase) {
			HttpRequestBase base = (HttpRequestBase) request;
			base.setURI(URI.create(serverUrl(base.getURI().toString())));
		}
		HttpResponse response = sClient.execute(request);
		// The callers read only a 200 reply; any other is read out here so its connection is freed
		if (response.getStatusLine().getStatusCode() != 200) {
			EntityUtils.consume(response.getEntity());
		}
		return response;
	}
}
