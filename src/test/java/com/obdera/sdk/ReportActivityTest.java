/*
 * Robolectric tests for ReportActivity, opened with the URL extra that the open command passes.
 * Each test drives the activity's WebView through its shadow and chrome client and checks loading,
 * the progress dialog, back handling, closing and web contents debugging. RecordingWebView
 * replaces WebView's static debugging switch, so a test can see whether it was called and with
 * what.
 */
package com.obdera.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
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
		// setup brings the activity to resumed, so the URL has already been loaded when each test
		// runs.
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
		// Reaching 100 dismisses the dialog.
		chrome.onProgressChanged(webView, 100);
		assertFalse(progress.isShowing());

		chrome.onProgressChanged(webView, 30);
		controller.pause();
		// the page finishes loading while the activity is paused
		chrome.onProgressChanged(webView, 100);
		// The dialog is still dismissed at 100 while the activity is paused.
		assertFalse(progress.isShowing());

		// With the activity paused and the record of dialogs cleared, new progress creates no
		// dialog, which shows the dialog appears only while the activity runs.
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
		// With no history left, the back key finishes the activity.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	/** Records what WebView.setWebContentsDebuggingEnabled was last given */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		/**
		 * Boxed so that null can mean the switch was never called.
		 */
		static Boolean contentsDebugging;

		@Implementation
		public static void setWebContentsDebuggingEnabled(boolean enabled) {
			contentsDebugging = enabled;
		}
	}

	@Test
	@Config(shadows = RecordingWebView.class)
	public void webContentsDebuggingOnlyInADebuggableBuild() {
		RecordingWebView.contentsDebugging = null;
		Robolectric.buildActivity(ReportActivity.class).setup();
		// A build that is not debuggable leaves the switch untouched.
		assertNull(RecordingWebView.contentsDebugging);

		// The debuggable flag is set on the shared application info, which the next activity reads
		// when it is set up.
		RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		Robolectric.buildActivity(ReportActivity.class).setup();
		assertTrue(RecordingWebView.contentsDebugging);
	}

	@Test
	public void pageClosingItsWindowFinishes() {
		// onCloseWindow is how a page closing its own window reaches the app, and it must finish
		// the activity.
		web.getWebChromeClient().onCloseWindow(webView);
		assertTrue(activity.isFinishing());
	}
}
