package com.obdera.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebViewClient;

import cn.gallerel.apps.mobilesitewrapper.MobileSiteWrapper;

import com.obdera.sdk.gcip.GCIPAndroid;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GCWebViewTest {

	private ActivityController<MobileSiteWrapper> controller;
	private MobileSiteWrapper activity;
	private GCWebView webView;
	private ShadowWebView web;
	private GCCameraView cameraView;

	static CameraInfo cameraInfo(int facing, int orientation) {
		CameraInfo info = new CameraInfo();
		info.facing = facing;
		info.orientation = orientation;
		return info;
	}

	@Before
	public void launch() {
		ShadowCamera.addCameraInfo(0, cameraInfo(CameraInfo.CAMERA_FACING_BACK, 90));
		ShadowCamera.addCameraInfo(1, cameraInfo(CameraInfo.CAMERA_FACING_FRONT, 270));
		controller = Robolectric.buildActivity(MobileSiteWrapper.class).setup();
		activity = controller.get();
		webView = ReflectionHelpers.getField(activity, "mWebView");
		web = shadowOf(webView);
		cameraView = ReflectionHelpers.getField(webView, "mCameraView");
	}

	private void command(String... commands) {
		((GCWebView.JsInterface) web.getJavascriptInterface("JsInterface")).command(commands);
	}

	private void pageFinished() {
		web.getWebViewClient().onPageStarted(webView, web.getLastLoadedUrl(), null);
		assertEquals(View.INVISIBLE, webView.getVisibility());
		web.getWebViewClient().onPageFinished(webView, web.getLastLoadedUrl());
	}

	private boolean scannerPaused() {
		GCIPAndroid gcip = ReflectionHelpers.getField(webView, "gcip");
		return ReflectionHelpers.getField(ReflectionHelpers.getField(gcip, "gcipThread"), "mPaused");
	}

	private Camera openCamera() {
		return ReflectionHelpers.getField(cameraView, "mCamera");
	}

	@Test
	public void pageFinishedStartsTheSdkWithTheChallengeAndCamerasAndShowsThePage() {
		pageFinished();

		Matcher startup = Pattern.compile("window\\.gcmobilesdk\\.startup\\('([^']*)', (.*)\\), 0\\)")
				.matcher(web.getLastEvaluatedJavascript());
		assertTrue(startup.find());
		String challenge = new String(Base64.decode(startup.group(1), Base64.NO_WRAP));
		assertTrue(challenge, challenge.matches("[0-9a-f]{32}"));
		assertEquals("[\"Back Camera\",\"Front Camera\"]", startup.group(2));
		assertEquals(View.VISIBLE, webView.getVisibility());
	}

	@Test
	public void pageStaysHiddenAfterALoadError() {
		web.getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", "http://x/");
		pageFinished();
		assertEquals(View.INVISIBLE, webView.getVisibility());
	}

	@Test
	public void showAndHideTheCameraTellThePage() {
		command("show");
		assertEquals(View.VISIBLE, cameraView.getVisibility());
		assertNotNull(openCamera());
		Point size = new Point();
		((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
		assertTrue(web.getLastEvaluatedJavascript().contains("updateDimensions(" + size.x + "," + size.y + ")"));

		command("show");
		assertTrue(web.getLastEvaluatedJavascript().contains("notifyCameraVisible(true)"));

		command("hide");
		assertEquals(View.INVISIBLE, cameraView.getVisibility());
		assertNull(openCamera());
		assertTrue(web.getLastEvaluatedJavascript().contains("notifyCameraVisible(false)"));
	}

	@Test
	public void startAndStopScanningRunAndPauseTheScanner() {
		assertTrue(scannerPaused());
		command("startScanning");
		assertFalse(scannerPaused());
		command("stopScanning");
		assertTrue(scannerPaused());
	}

	@Test
	public void setCameraPicksTheNamedCameraOrElseTheFirst() {
		pageFinished();

		command("setCamera", "Front Camera");
		command("show");
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertFalse(cameraView.getIsBackCamera());

		command("hide");
		command("setCamera", "Side Camera");
		command("show");
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertTrue(cameraView.getIsBackCamera());
	}

	@Test
	public void setChallengeResponseReachesTheScannerWhichStaysLocked() throws Exception {
		pageFinished();
		String startup = web.getLastEvaluatedJavascript();
		command("startScanning");
		command("setChallengeResponse", "c2lnbmVkIGFuc3dlcg==");

		GCIPAndroid gcip = ReflectionHelpers.getField(webView, "gcip");
		gcip.processImage(4, 2, new byte[8]);
		for (int i = 0; i < 100 && !gcip.isReadyToScan(); i++) {
			Thread.sleep(20);
		}
		assertTrue(gcip.isReadyToScan());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(startup, web.getLastEvaluatedJavascript());
	}

	@Test
	public void openAndBrowseStartTheirActivities() {
		command("open", "http://wrapper-site.example/report/7");
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(ReportActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("http://wrapper-site.example/report/7", open.getStringExtra("URL"));

		command("browse", "http://wrapper-site.example/help");
		Intent browse = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals(Uri.parse("http://wrapper-site.example/help"), browse.getData());
	}

	@Test
	public void downloadEnqueuesAndToastsItsStartAndCompletion() {
		command("download", "http://wrapper-site.example/files/forms.zip");

		ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
		assertEquals(1, downloads.getRequestCount());
		assertEquals("forms.zip", shadowOf(downloads.getRequest(0)).getTitle().toString());
		assertEquals("FormScan file Download", shadowOf(downloads.getRequest(0)).getDescription().toString());
		assertEquals("Download Started", ShadowToast.getTextOfLatestToast());

		activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Download Complete", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void printLogAndPlayAudioReachTheLogAndThePlayer() {
		GCWebView.JsInterface bridge = (GCWebView.JsInterface) web.getJavascriptInterface("JsInterface");
		bridge.printLog("page says hello");
		assertEquals("page says hello", ShadowLog.getLogsForTag("GCWebView").get(0).msg);

		ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((MediaPlayer mp, ShadowMediaPlayer shadow) -> player[0] = shadow);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
		bridge.playAudio();
		assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
	}

	@Test
	public void formLinksAreDownloadedAndOtherLinksLoadInThePage() {
		WebViewClient client = web.getWebViewClient();
		assertTrue(client.shouldOverrideUrlLoading(webView, "https://forms.vendor.example/form/tax.pdf"));
		ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
		assertEquals("FormScan Forms Download", shadowOf(downloads.getRequest(0)).getDescription().toString());

		assertFalse(client.shouldOverrideUrlLoading(webView, "http://wrapper-site.example/next"));
		assertEquals(1, downloads.getRequestCount());
	}

	@Test
	public void pauseAndResumeReachTheScannerAndTheCameraOnlyWhileShown() {
		command("startScanning");
		controller.pause();
		assertTrue(web.wasOnPauseCalled());
		assertTrue(scannerPaused());
		controller.resume().postResume();
		assertTrue(web.wasOnResumeCalled());
		assertTrue(scannerPaused());
		assertNull(openCamera());

		command("show");
		Camera shown = openCamera();
		controller.pause();
		assertTrue(shadowOf(shown).isReleased());
		controller.resume().postResume();
		assertFalse(scannerPaused());
		assertNotNull(openCamera());
	}

	@Test
	public void configurationChangeSendsTheDimensions() {
		Configuration landscape = new Configuration(activity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(landscape);
		assertTrue(web.getLastEvaluatedJavascript().contains("window.gcmobilesdk.updateDimensions("));
	}

	@Test
	public void backGoesBackInThePageHistoryWhenItCan() {
		web.setCanGoBack(true);
		assertTrue(webView.onBackPressed());
		assertEquals(1, web.getGoBackInvocations());

		web.setCanGoBack(false);
		assertFalse(webView.onBackPressed());
		assertEquals(1, web.getGoBackInvocations());
	}
}
