/*
 * Tests the engine's web methods against a real HTTP server on a local port: text GET and POST
 * into char buffers, binary GET into a byte buffer, file upload, and the in-app browser activity.
 * The server records each request body by path and replies with the path and body as text, or with
 * fixed bytes for /bin, so every result can be predicted. await waits for work the browser posts
 * to the main looper. tearDown closes the browser and stops the server after each test.
 */
package com.zalnezo.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;
import com.zalnezo.CribbageLite.CribbageLiteActivity;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import libcribbage.Engine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WebTest {
	/**
	 * Bytes served for /bin and written to the upload file.
	 */
	private static final byte[] BINARY = { 0, 1, 2, (byte) 200, 127 };

	private CribbageLiteActivity activity;
	private HttpServer server;
	private String base;
	/** What the server received, by path. */
	private final Map<String, byte[]> received = new ConcurrentHashMap<>();
	/**
	 * Null until openBrowser builds the browser activity, and tearDown only drives it down when
	 * set.
	 */
	private ActivityController<WebViewActivity> browser = null;

	@Before
	public void setUp() throws Exception
	{
		Engine.reset();
		activity = Robolectric.buildActivity(CribbageLiteActivity.class).setup().get();
		// Port 0 asks the system for a free port, which is read back into base once the server has
		// started.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = exchange.getRequestBody().readAllBytes();
			received.put(path, body);
			// For example, a POST of ten bytes to /score is answered with the path, a colon and
			// the same text.
			byte[] reply = path.equals("/bin") ? BINARY
					: ("Reply to " + path + ":" + new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
			// The content length is sent up front so the client knows where the reply ends.
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown()
	{
		activity.closeInAppBrowser();
		if (browser != null) browser.pause().stop().destroy();
		server.stop(0);
	}

	private static String text(char[] buffer, int length)
	{
		return new String(buffer, 0, length);
	}

	/** Runs the main looper until the condition holds, for at most five seconds. */
	private static void await(BooleanSupplier condition) throws InterruptedException
	{
		// 100 rounds of 50 ms sleep give about five seconds. Each round idles the main looper so
		// posted callbacks run, and the final assert fails the test when time runs out.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void getWebDataReadsTextCappedAtTheBuffer()
	{
		char[] buffer = new char[64];
		// A GET has no body, so the reply is the path and a colon: 15 chars. With a length of 5
		// the copy stops at 5 and returns 5.
		assertEquals(15, activity.getWebData(base + "/deal", buffer, 64));
		assertEquals("Reply to /deal:", text(buffer, 15));
		assertEquals(5, activity.getWebData(base + "/deal", buffer, 5));
		assertEquals("Reply", text(buffer, 5));
	}

	@Test
	public void getWebDataRefusesBadInputAndUnreachableUrls()
	{
		char[] buffer = new char[64];
		assertEquals(0, activity.getWebData(null, buffer, 64));
		assertEquals(0, activity.getWebData(base + "/deal", null, 64));
		assertEquals(0, activity.getWebData(base + "/deal", buffer, 0));
		// With the server stopped the request cannot connect, and the method gives 0.
		server.stop(0);
		assertEquals(0, activity.getWebData(base + "/deal", buffer, 64));
	}

	@Test
	public void postSendsExactlyTheGivenBytesAndReadsTheReply()
	{
		byte[] in = "scores=121;junk".getBytes(StandardCharsets.UTF_8);
		char[] out = new char[64];
		// Only the first 10 bytes of the array are sent; the server stored exactly those. The
		// returned count n is used to cut the reply text.
		int n = activity.getWebDataUsingPost(base + "/score", in, 10, out, 64);
		assertEquals("scores=121", new String(received.get("/score"), StandardCharsets.UTF_8));
		assertEquals("Reply to /score:scores=121", text(out, n));

		// Each null argument and each zero length gives 0.
		assertEquals(0, activity.getWebDataUsingPost(null, in, 10, out, 64));
		assertEquals(0, activity.getWebDataUsingPost(base + "/score", null, 10, out, 64));
		assertEquals(0, activity.getWebDataUsingPost(base + "/score", in, 0, out, 64));
		assertEquals(0, activity.getWebDataUsingPost(base + "/score", in, 10, null, 64));
		assertEquals(0, activity.getWebDataUsingPost(base + "/score", in, 10, out, 0));
	}

	@Test
	public void getWebBinaryDataReadsTheServedBytes() throws Exception
	{
		byte[] buffer = new byte[64];
		assertEquals(BINARY.length, activity.getWebBinaryData(base + "/bin", buffer, 64));
		assertArrayEquals(BINARY, Arrays.copyOf(buffer, BINARY.length));
		// A reply longer than the buffer fills it and returns; run apart so that a read that never
		// ends fails the test instead of hanging it.
		byte[] small = new byte[3];
		FutureTask<Integer> capped = new FutureTask<>(() -> activity.getWebBinaryData(base + "/bin", small, 3));
		Thread reader = new Thread(capped);
		reader.setDaemon(true);
		reader.start();
		// The result equals the buffer length, and the buffer holds the first three served bytes.
		assertEquals(Integer.valueOf(3), capped.get(5, TimeUnit.SECONDS));
		assertArrayEquals(Arrays.copyOf(BINARY, 3), small);
		assertEquals(0, activity.getWebBinaryData(null, buffer, 64));
		assertEquals(0, activity.getWebBinaryData(base + "/bin", buffer, 0));
	}

	@Test
	public void uploadPostsTheFileAndMissingFileFails() throws Exception
	{
		File file = new File(activity.getFilesDir(), "hand.dat");
		Files.write(file.toPath(), BINARY);
		// The server receives the file's bytes as the request body.
		assertTrue(activity.uploadFileToWeb(base + "/upload", file.getPath()));
		assertArrayEquals(BINARY, received.get("/upload"));
		assertFalse(activity.uploadFileToWeb(base + "/upload", file.getPath() + ".missing"));
	}

	/** Opens the in-app browser as the engine does and creates the activity that it started. */
	private WebViewActivity openBrowser(String url, boolean show)
	{
		assertTrue(activity.openWebPageInInAppBrowser(url, show));
		Intent started = shadowOf(activity).getNextStartedActivity();
		// The engine call only starts WebViewActivity with the url in the Url extra. Robolectric
		// does not create started activities, so one is built from that intent here.
		assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(url, started.getStringExtra("Url"));
		browser = Robolectric.buildActivity(WebViewActivity.class, started).setup();
		return browser.get();
	}

	@Test
	public void inAppBrowserOpensHiddenShowsLaterAndPublishesThePage() throws Exception
	{
		char[] buffer = new char[256];
		// Before any browser is open, the url query gives -1.
		assertEquals(-1, activity.getInAppBrowserUrl(buffer, 256));
		String url = base + "/rules";
		WebViewActivity web = openBrowser(url, false);
		assertEquals(url, shadowOf(web.mWebView).getLastLoadedUrl());
		// Opened with show false, the WebView loads the page but stays invisible.
		assertEquals(View.INVISIBLE, web.mWebView.getVisibility());
		// Opening hidden is seen as a nativeNoRenderTimerCallback call with false and 0. That call
		// arrives through the looper, so the test waits for it.
		await(() -> Engine.calls().contains("GameActivity.nativeNoRenderTimerCallback[false, 0]"));

		// The request reaches the browser activity through the looper, so visibility is checked
		// only after mShown is set.
		assertTrue(activity.showInAppBrowserView());
		await(() -> web.mShown);
		assertEquals(View.VISIBLE, web.mWebView.getVisibility());
		assertEquals(View.VISIBLE, web.findViewById(com.zalnezo.CribbageLite.R.id.buttonClose).getVisibility());

		// The page finish is simulated by calling the client directly. The page's HTML, which
		// normally arrives through the HTMLOUT bridge, is supplied by calling showHTML.
		shadowOf(web.mWebView).getWebViewClient().onPageFinished(web.mWebView, url);
		Object bridge = shadowOf(web.mWebView).getJavascriptInterface("HTMLOUT");
		Method showHtml = bridge.getClass().getMethod("showHTML", String.class);
		// The WebView hands the page's script only the methods that are marked for it.
		assertTrue(showHtml.isAnnotationPresent(JavascriptInterface.class));
		showHtml.invoke(bridge, "<head><title>Rules</title></head>");
		assertTrue(web.mPageLoaded);

		// The url getter returns the number of chars copied, capped at the buffer length: 10 for a
		// 10-char buffer.
		assertEquals(url.length(), activity.getInAppBrowserUrl(buffer, 256));
		assertEquals(url, text(buffer, url.length()));
		assertEquals(10, activity.getInAppBrowserUrl(buffer, 10));
		assertEquals(url.substring(0, 10), text(buffer, 10));
		// The title is whatever the shadow WebView reports, compared over the returned length.
		int n = activity.getInAppBrowserTitle(buffer, 256);
		assertEquals(web.mWebView.getTitle(), text(buffer, n));
		// The HTML getter copies the text given to showHTML, cut at 12, and a null buffer gives
		// -1.
		assertEquals(12, activity.getInAppBrowserHtml(buffer, 12));
		assertEquals("<head><title", text(buffer, 12));
		assertEquals(-1, activity.getInAppBrowserHtml(null, 12));
	}

	@Test
	public void inAppBrowserButtonsGoBackAndClose() throws Exception
	{
		WebViewActivity web = openBrowser(base + "/rules", true);
		assertEquals(View.VISIBLE, web.mWebView.getVisibility());
		// The back button calls goBack once the shadow reports that history exists.
		shadowOf(web.mWebView).setCanGoBack(true);
		web.findViewById(com.zalnezo.CribbageLite.R.id.buttonBack).performClick();
		assertEquals(1, shadowOf(web.mWebView).getGoBackInvocations());
		// Close finishes the browser and leads to the timer callback with true and 1. Afterwards
		// there is no browser to show, so showInAppBrowserView gives false.
		web.findViewById(com.zalnezo.CribbageLite.R.id.buttonClose).performClick();
		assertTrue(web.isFinishing());
		await(() -> Engine.calls().contains("GameActivity.nativeNoRenderTimerCallback[true, 1]"));
		assertFalse(activity.showInAppBrowserView());
	}

	@Test
	public void engineClosesTheBrowserAndAnEmptyUrlStartsNothing() throws Exception
	{
		WebViewActivity web = openBrowser(base + "/rules", true);
		// closeInAppBrowser records the callback at once, but the browser finishes later through
		// the looper. A second close finds no browser and gives false.
		assertTrue(activity.closeInAppBrowser());
		assertTrue(Engine.calls().contains("GameActivity.nativeNoRenderTimerCallback[true, 1]"));
		await(web::isFinishing);
		assertFalse(activity.closeInAppBrowser());

		// An empty url is refused, and no activity is started.
		assertFalse(activity.openWebPageInInAppBrowser("", true));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
