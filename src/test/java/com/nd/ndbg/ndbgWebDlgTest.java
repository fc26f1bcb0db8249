/*
 * Robolectric tests that drive the adapter's web login dialog through a live activity, reading the
 * dialog from the adapter's private field by reflection. Each test clears that field and builds a
 * fresh activity first. The tests then call NDBGWebLoginServer either to load a page into the
 * dialog's WebView or to fetch a URL off the UI thread and pass the body to the engine. Engine
 * calls are read through engineCalls(), which the checks expect to be emptied by
 * ShadowLog.clear().
 */
package com.nd.ndbg;

import static com.nd.ndbg.ndbgActivityTest.engineCalls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;
import com.xy.ndbg.R;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class ndbgWebDlgTest {
	private static final String PAGE = "http://localhost/login";
	private final ndbgSdkAdapter adapter = ndbgSdkAdapter.sharedInstance();
	private ActivityController<ndbgActivity> controller;
	private Field webDlg;

	@Before
	public void startGame() throws Exception {
		// The adapter lives as long as the process; each test starts with no dialog made.
		webDlg = ndbgSdkAdapter.class.getDeclaredField("mWebDlg");
		webDlg.setAccessible(true);
		webDlg.set(adapter, null);
		// setup() takes the activity through create, start and resume, so the adapter has a
		// running activity to attach the dialog to.
		controller = Robolectric.buildActivity(ndbgActivity.class).setup();
		ShadowLog.clear();
	}

	@After
	public void quit() {
		// Each test builds its own activity, so each one is destroyed here so that no activity
		// carries into the next test.
		controller.destroy();
	}

	/**
	 * Returns whatever the adapter holds after the call, which is null when the call made no
	 * dialog.
	 */
	private ndbgWebDlg open(String url, boolean bLoadURL) throws Exception {
		adapter.NDBGWebLoginServer(url, bLoadURL);
		return (ndbgWebDlg) webDlg.get(adapter);
	}

	private static WebView browser(Dialog dlg) {
		return dlg.findViewById(R.id.ndbg_wv_browser);
	}

	@Test
	public void loginPageOpensOnceAndLoads() throws Exception {
		// An empty URL makes no dialog at all.
		adapter.NDBGWebLoginServer("", true);
		assertNull(webDlg.get(adapter));

		ndbgWebDlg dlg = open(PAGE, true);
		assertTrue(dlg.isShowing());
		assertTrue(dlg.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertEquals(PAGE, browser(dlg).getUrl());

		// The page already shown is not loaded again; a login result goes to the engine instead.
		ShadowLog.clear();
		assertSame(dlg, open(PAGE, true));
		assertTrue(engineCalls().isEmpty());
		assertSame(dlg, open("http://localhost/done?uin=7", true));
		assertEquals(PAGE, browser(dlg).getUrl());
	}

	/** Waits for the fetch's thread to hide the loading dialog, running what it posts to the UI thread. */
	private static void finish(Dialog loading) throws InterruptedException {
		// At most 200 rounds of 25 ms bound the wait to about 5 seconds; idling the main looper
		// runs the hide that the fetch thread posts.
		for (int i = 0; i < 200 && loading.isShowing(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(loading.isShowing());
	}

	@Test
	public void loginServerFetchHandsTheBodyToTheEngine() throws Exception {
		CountDownLatch answer = new CountDownLatch(1);
		// Port 0 lets the system choose a free port, which is read back to build the base URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			try {
				// The latch holds only the first answer, so the loading dialog can be seen while
				// the fetch is pending; once counted down, later requests answer at once.
				answer.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			byte[] body = "uin=7&sid=abc".getBytes(StandardCharsets.UTF_8);
			// Only the path /ok gets 200; any other path gets 500 with the same body, which the
			// adapter reports as Error rather than passing on the body.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/ok") ? 200 : 500, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		// progressDialog is a static field, hence the null target.
		Dialog loading = (Dialog) ndbgActivityTest.field(null, "progressDialog");
		ndbgWebDlg dlg;
		try {
			// The UI thread is not held while the server answers.
			dlg = open(base + "/fail", false);
			assertTrue(loading.isShowing());
			answer.countDown();
			finish(loading);
			// A failed fetch leaves the login dialog open; the successful one below closes it.
			assertTrue(dlg.isShowing());
			assertTrue(engineCalls().contains("NDBGWebLoginServerResult(Error) = false"));

			open(base + "/ok", false);
			finish(loading);
			assertTrue(engineCalls().contains("NDBGWebLoginServerResult(uin=7&sid=abc) = true"));
			assertFalse(dlg.isShowing());
		} finally {
			server.stop(0);
		}

		// With the server stopped, the connection itself fails, and the list equality shows that
		// this yields exactly one Error result and leaves the dialog open.
		ShadowLog.clear();
		open(base + "/ok", false);
		finish(loading);
		assertTrue(dlg.isShowing());
		assertEquals(List.of("NDBGWebLoginServerResult(Error) = false"), engineCalls());
	}

	@Test
	public void linksAreSortedByTheEngineCode() throws Exception {
		ndbgWebDlg dlg = open(PAGE, true);
		WebView wv = browser(dlg);
		WebViewClient client = shadowOf(wv).getWebViewClient();

		// code=3 is consumed and raises a tip dialog instead of loading the link.
		assertTrue(client.shouldOverrideUrlLoading(wv, "http://localhost/reg?code=3"));
		AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("用户名或密码错误，请重新输入！", shadowOf(tip).getMessage().toString());
		assertEquals("提示", shadowOf(tip).getTitle().toString());

		// code=7 and a uin link are also consumed, but neither opens a new dialog nor loads
		// anything, so the last loaded URL stays PAGE.
		assertTrue(client.shouldOverrideUrlLoading(wv, "http://localhost/reg?code=7"));
		assertTrue(client.shouldOverrideUrlLoading(wv, "http://localhost/done?uin=7"));
		assertSame(tip, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(PAGE, shadowOf(wv).getLastLoadedUrl());

		// Any other link is loaded into the same WebView, yet the method still reports it as
		// handled.
		assertTrue(client.shouldOverrideUrlLoading(wv, "http://localhost/next"));
		assertEquals("http://localhost/next", shadowOf(wv).getLastLoadedUrl());
	}

	@Test
	public void pageAlertWaitsForOk() throws Exception {
		WebView wv = browser(open(PAGE, true));
		boolean[] confirmed = { false };
		// The receiver records whether the page's alert was confirmed.
		JsResult result = new JsResult(r -> confirmed[0] = r.getResult());
		assertTrue(shadowOf(wv).getWebChromeClient().onJsAlert(wv, PAGE, "hi", result));

		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("hi", shadowOf(alert).getMessage().toString());
		// The alert cannot be cancelled, so the page only continues once OK is pressed.
		assertFalse(shadowOf(alert).isCancelable());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(confirmed[0]);
	}

	@Test
	public void backKeyWalksHistoryThenKillsTheProcess() throws Exception {
		ndbgWebDlg dlg = open(PAGE, true);
		WebView wv = browser(dlg);
		// The page has gone on from the first page to a second.
		shadowOf(wv).pushEntryToHistory(PAGE);
		shadowOf(wv).pushEntryToHistory("http://localhost/next");

		// Keys other than back are not consumed.
		assertFalse(dlg.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first back goes back one page in history, so the process is still alive; the second
		// back finds no history and kills the process.
		assertTrue(dlg.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(PAGE, wv.getOriginalUrl());
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		assertTrue(dlg.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void releaseClosesAndTheNextCallShowsAgain() throws Exception {
		ndbgWebDlg dlg = open(PAGE, true);
		// Release hides the dialog but leaves it in the adapter's field, so the next call reuses
		// the same object and shows it again.
		adapter.NDBGWebRelease();
		assertFalse(dlg.isShowing());
		assertSame(dlg, open(PAGE, true));
		assertTrue(dlg.isShowing());
	}
}
