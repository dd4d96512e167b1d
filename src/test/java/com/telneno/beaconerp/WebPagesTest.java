/*
 * Tests the pages shown by WebActivity and MapActivity, whose www WebView may carry a JavaScript
 * interface named "android" (WebAppInterface). That interface shows toasts and ConfirmDialogs, and
 * pressing a dialog button posts to exra/approve on the test server. ShadowWebView exposes the
 * interface, the WebViewClient and the reload and load records, while ShadowDialog returns the
 * latest dialog so the tests can press its buttons. Posts are awaited with waitFor before their
 * recorded fields are compared.
 */
package com.telneno.beaconerp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import view.ConfirmDialog;

public class WebPagesTest extends ErpTestBase {

	/**
	 * WebActivity objects are passed here as well, so WebActivity is a MapActivity.
	 */
	private static ShadowWebView web(MapActivity a) {
		return shadowOf((WebView) a.findViewById(R.id.www));
	}

	private static WebAppInterface bridge(MapActivity a) {
		// Returns null when the page has no "android" interface.
		return (WebAppInterface) web(a).getJavascriptInterface("android");
	}

	private static ConfirmDialog dialog() {
		return (ConfirmDialog) ShadowDialog.getLatestDialog();
	}

	/** Waits for the n-th post to exra/approve and for its dialog to close. */
	private void approvals(int n) throws Exception {
		waitFor(() -> server.posted("exra/approve").size() == n);
		waitFor(() -> !dialog().isShowing());
	}

	@Test
	public void webPagesOpenLinksAndApproveThroughTheBridge() throws Exception {
		MainActivity a = main("101");
		page(4);
		click(a, "簽核");
		WebActivity w = start(WebActivity.class, started(a));
		// The url extra carries the title as a query value and an empty id.
		assertEquals(server.base() + "exra/web?title=%E7%B0%BD%E6%A0%B8&id=", w.getIntent().getStringExtra("url"));
		assertEquals("簽核", w.getTitle().toString());
		String link = server.base() + "exra/web?title=%E9%A6%96%E9%A0%81";
		WebView view = (WebView) w.findViewById(R.id.www);
		// A return of true means the WebView does not open the link itself. A MapActivity is
		// started instead, with the link as its url extra.
		assertTrue(web(w).getWebViewClient().shouldOverrideUrlLoading(view, link));
		MapActivity linked = start(MapActivity.class, started(w));
		assertEquals(link, linked.getIntent().getStringExtra("url"));
		assertNotNull(bridge(linked));
		WebAppInterface js = bridge(w);
		js.showToast("A1 請假 林美玲");
		assertEquals("A1 請假 林美玲", ShadowToast.getTextOfLatestToast());
		js.showX("審核 A2？", "approve?item=A2");
		// A showX dialog labels its cancel button 剔退. Pressing it posts the item from the query
		// with type 2 and reloads the page once.
		assertEquals("剔退", dialog().cancel.getText().toString());
		dialog().cancel.performClick();
		approvals(1);
		assertEquals("{item=A2, type=2}", server.posted("exra/approve").get(0).toString());
		assertEquals(1, web(w).getReloadInvocations());
		// The name/value pairs after the path are posted as given. OK sends type 1, reloads the
		// page a second time and finishes WebActivity.
		js.showDialog("核准 A1？", "approve", "item", "A1", "type", "1");
		dialog().ok.performClick();
		waitFor(w::isFinishing);
		assertEquals("{item=A1, type=1}", server.posted("exra/approve").get(1).toString());
		assertEquals(2, web(w).getReloadInvocations());
	}

	@Test
	public void bridgeValuesReachTheServerAsGiven() throws Exception {
		WebActivity w = start(WebActivity.class, new Intent(app(), WebActivity.class).putExtra("title", "簽核"));
		// The note holds spaces, a plus sign and an ampersand, which form encoding would alter or
		// split if sent raw. The server must record it unchanged.
		bridge(w).showDialog("核准 A1？", "approve", "item", "A1", "type", "1", "note", "同意 加班+1 & 補休");
		dialog().ok.performClick();
		waitFor(() -> server.posted("exra/approve").size() == 1);
		assertEquals("同意 加班+1 & 補休", server.posted("exra/approve").get(0).get("note"));
	}

	@Test
	public void resourcesFromAnotherHostAreNotIntercepted() {
		WebActivity w = start(WebActivity.class, new Intent(app(), WebActivity.class).putExtra("title", "簽核"));
		WebView view = (WebView) w.findViewById(R.id.www);
		// A null result lets the WebView fetch the resource from the other host itself.
		assertNull(web(w).getWebViewClient().shouldInterceptRequest(view, "http://cdn.example/a.js"));
	}

	@Test
	public void failedApprovalsShowAToastAndKeepThePage() throws Exception {
		WebActivity w = start(WebActivity.class, new Intent(app(), WebActivity.class).putExtra("title", "簽核"));
		WebAppInterface js = bridge(w);
		// With a trailing name and no value, the post carries no fields at all. The failed reply
		// appears as the 審核失敗 toast, and the page is not reloaded.
		js.showDialog("核准 A3？", "approve", "item", "A3", "type");
		dialog().ok.performClick();
		approvals(1);
		assertEquals("{}", server.posted("exra/approve").get(0).toString());
		assertEquals("審核失敗", ShadowToast.getTextOfLatestToast());
		js.showX("審核 A3？", "approve?item=A3");
		dialog().ok.performClick();
		approvals(2);
		assertEquals(1, web(w).getReloadInvocations());
		// The showX post has already approved A3, so this post fails. The result is a second
		// toast, no further reload and an activity that stays open.
		js.showDialog("核准 A3？", "approve", "item", "A3", "type", "1");
		dialog().ok.performClick();
		approvals(3);
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals(1, web(w).getReloadInvocations());
		assertFalse(w.isFinishing());
		String outside = "https://example.com/news";
		// A page on another host is loaded as given, and no bridge is registered for it.
		MapActivity plain = start(MapActivity.class, new Intent(app(), MapActivity.class).putExtra("url", outside));
		assertEquals(outside, web(plain).getLastLoadedUrl());
		assertNull(bridge(plain));
	}
}
