/*
 * Shared test helper that runs the Python HTTP server in stubs once per JVM and points the app at
 * it. start launches the process on a free loopback port and waits until the server reports it is
 * listening. On every call it sets the server property and background data again, because tests
 * replace them. installContent downloads the databases and the hymn zip from that server once into
 * a temporary directory. For each test it copies them, and hymns.sqlite from the app's assets,
 * into card storage, so a test can begin from a finished install.
 */
package com.solletor.scriptures;

import static org.robolectric.Shadows.shadowOf;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.solletor.scriptures.server.HttpManager;
import com.solletor.scriptures.util.Util;

/**
 * Runs stubs/server.py once per test JVM on a free loopback port, points the app's scriptures.server
 * setting and the host's network at it, and installs the content the way a finished download leaves it.
 */
public final class StubServer {

	/**
	 * Null until the process is running; once set, later start calls skip the launch and only
	 * reset the settings.
	 */
	private static String sUrl;
	/**
	 * Cached download directory, filled once per JVM, so later tests get fresh copies without
	 * fetching again.
	 */
	private static File sContent;

	public static synchronized String start() throws Exception {
		if (sUrl == null) {
			int port;
			// The socket is opened only to learn a free port number and is closed before the
			// script binds that port.
			try (ServerSocket socket = new ServerSocket(0)) {
				port = socket.getLocalPort();
			}
			final Process process = new ProcessBuilder("python3", "stubs/server.py", String.valueOf(port))
					.redirectErrorStream(true).start();
			// The shutdown hook ends the server process when the test JVM exits.
			Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
			BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
			String line;
			// Reads the merged output until the ready line, so start returns only once the server
			// is listening; if the process ends first, readLine returns null and start goes on.
			while ((line = out.readLine()) != null && !line.startsWith("stand-in server on")) {
			}
			// A background thread keeps draining the output so the child does not stall on a full
			// pipe.
			new Thread(() -> { try { while (out.readLine() != null) { } } catch (Exception e) { } }).start();
			sUrl = "http://127.0.0.1:" + port;
		}
		System.setProperty(HttpManager.SERVER_PROPERTY, sUrl);
		// The host's network: the default one is connected; background data is allowed.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setBackgroundDataSetting(true);
		return sUrl;
	}

	/** External storage mounted and chosen, with the content, citations, hymns and hymn pages in place. */
	public static void installContent() throws Exception {
		// start first, so sUrl is set before it is used in the download URLs.
		start();
		synchronized (StubServer.class) {
			if (sContent == null) {
				File dir = Files.createTempDirectory("content").toFile();
				// Files.copy without REPLACE_EXISTING fails on an existing target, which the new
				// temporary directory avoids.
				gunzip(sUrl + "/download/getdb.html?version=1.0", new File(dir, "scriptures.sqlite"));
				gunzip(sUrl + "/download/getdb.html?version=1.0&db=citations", new File(dir, "citations.sqlite"));
				unzip(sUrl + "/download/hymns/hymns.zip", new File(dir, "images"));
				sContent = dir;
			}
		}
		// A mounted card plus storage location 1 is what makes getStoragePrefix below point at the
		// card.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ScripturesConstants.sPersistence.setStorageLocation(1);
		File prefix = new File(Util.getStoragePrefix());
		new File(prefix, "images").mkdirs();
		for (String name : new String[] { "scriptures.sqlite", "citations.sqlite" }) {
			// REPLACE_EXISTING lets a test overwrite files that an earlier step in the same JVM
			// left in place.
			Files.copy(new File(sContent, name).toPath(), new File(prefix, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		for (File image : new File(sContent, "images").listFiles()) {
			Files.copy(image.toPath(), new File(prefix, "images/" + image.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// hymns.sqlite comes from the app's own assets, not from the server.
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("hymns.sqlite")) {
			Files.copy(in, new File(prefix, "hymns.sqlite").toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	private static void gunzip(String url, File target) throws Exception {
		try (InputStream in = new GZIPInputStream(new URL(url).openStream())) {
			Files.copy(in, target.toPath());
		}
	}

	private static void unzip(String url, File dir) throws Exception {
		dir.mkdirs();
		try (ZipInputStream in = new ZipInputStream(new URL(url).openStream())) {
			// Each entry is written under its own name directly into dir; Files.copy reads only
			// the current entry, up to its end.
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
				Files.copy(in, new File(dir, entry.getName()).toPath());
			}
		}
	}
}
