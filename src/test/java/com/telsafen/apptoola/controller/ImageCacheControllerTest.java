/*
 * Checks ImageCacheController's download queue against a real HTTP server on the loopback
 * interface. The server answers with a redirect, a small PNG, or 404 for anything else. The
 * observer turns the controller's cached and error callbacks into strings on a blocking queue, so
 * the test thread can wait for each outcome, and it keeps the last progress amount. After each
 * test the cache is reset and the server stopped.
 */
package com.telsafen.apptoola.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Downloads from a small HTTP server on this machine's loopback. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageCacheControllerTest {

	private HttpServer server;
	private String base;
	/**
	 * Filled by the observer and drained with a timed poll, which lets the test wait for callbacks
	 * however they are delivered.
	 */
	private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
	/**
	 * Latest progress amount; the test reads it only after the cached event has arrived.
	 */
	private int progress;

	private final FileObjectCacheObserver observer = new FileObjectCacheObserver() {
		public void handleDownloadProgress(String url, int amount) {
			progress = amount;
		}

		public void handleFileObjectCached(String url) {
			events.add("cached " + url);
		}

		public void handleFileObjectCacheError(String url, Exception e) {
			events.add("error " + url);
		}
	};

	@Before
	public void startServer() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 4 × 3 PNG built at start gives known dimensions to check after the round trip through
		// the cache.
		Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		final byte[] image = png.toByteArray();
		// Port 0 lets the system pick a free port, read back into base; a backlog of 0 takes the
		// system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			if (path.equals("/moved")) {
				// A 302 with a relative Location, so the download must follow a redirect; -1 means
				// the response has no body.
				exchange.getResponseHeaders().add("Location", "/icon.png");
				exchange.sendResponseHeaders(302, -1);
			} else if (path.equals("/icon.png")) {
				exchange.sendResponseHeaders(200, image.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(image);
				}
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			// Closing ends the exchange on every branch, including the ones without a body.
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		// Resetting the cache reached through getCache makes the next test start from an empty
		// cache.
		ImageCacheController.getCache().resetCache();
		server.stop(0);
	}

	@Test
	public void queuedUrlsAreDownloadedIntoCachedFilesAndFailuresReported() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ImageCacheController cache = ImageCacheController.getCache();
		cache.initialise(context);

		// The queued URL is the redirect, so the entry is keyed by /moved while its bytes come
		// from /icon.png.
		String icon = base + "/moved";
		assertFalse(cache.isUrlCached(icon));
		cache.addUrlToQueue(icon, observer, false);
		// poll returns null after ten seconds, which fails the comparison instead of hanging the
		// test.
		assertEquals("cached " + icon, events.poll(10, TimeUnit.SECONDS));
		assertTrue(progress > 0);
		assertTrue(cache.isUrlCached(icon));
		Bitmap bitmap = cache.getCachedBitmapOrNull(icon);
		assertEquals(4, bitmap.getWidth());
		assertEquals(3, bitmap.getHeight());

		String missing = base + "/missing.png";
		cache.addUrlToQueue(missing, observer, false);
		// A 404 must give an error callback and leave nothing cached for that URL.
		assertEquals("error " + missing, events.poll(10, TimeUnit.SECONDS));
		assertFalse(cache.isUrlCached(missing));
		assertNull(cache.getFileOrNull(missing));

		cache.deleteUrlFromCache(icon);
		assertFalse(cache.isUrlCached(icon));
		assertNull(cache.getCachedBitmapOrNull(icon));
		// Zero files means neither the deleted icon nor the failed download left anything in the
		// app's files directory.
		assertEquals(0, context.fileList().length);
	}
}
