package com.obdera.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ReportActivityTest {

	private static final String URL = "http://wrapper-site.example/report/7";

	private ActivityController<ReportActivity> controller;
	private ReportActivity activity;
	private WebView webView;
	private ShadowWebView web;

	@Before
	public void open() {
		Intent intent = new Intent().putExtra("URL", URL);
		controller = Robolectric.buildActivity(ReportActivity.class, intent).setup();
		activity = controller.get();
		webView = ReflectionHelpers.getField(activity, "mWebView");
		web = shadowOf(webView);
	}

	@Test
	public void loadsTheUrlWithJavascriptAndDomStorage() {
		assertEquals(URL, web.getLastLoadedUrl());
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		assertTrue(webView.getSettings().getDomStorageEnabled());
	}

	@Test
	public void progressDialogShowsWhileLoadingOnlyWhileRunning() {
		WebChromeClient chrome = web.getWebChromeClient();

		chrome.onProgressChanged(webView, 30);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		chrome.onProgressChanged(webView, 100);
		assertFalse(progress.isShowing());

		controller.pause();
		ShadowDialog.reset();
		chrome.onProgressChanged(webView, 30);
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void backGoesBackInThePageHistoryElseFinishes() {
		web.setCanGoBack(true);
		activity.onBackPressed();
		assertEquals(1, web.getGoBackInvocations());
		assertFalse(activity.isFinishing());

		web.setCanGoBack(false);
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pageClosingItsWindowFinishes() {
		web.getWebChromeClient().onCloseWindow(webView);
		assertTrue(activity.isFinishing());
	}
}
