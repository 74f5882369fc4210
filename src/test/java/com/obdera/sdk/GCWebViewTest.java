/*
 * Robolectric tests for GCWebView inside MobileSiteWrapper. Two cameras are registered before
 * launch: a back one mounted at 90 degrees and a front one at 270. Each test then sends commands
 * through the page's JsInterface bridge and checks the JavaScript the view evaluates in reply, its
 * private fields, and the camera, download, toast, log and media shadows. Page loads are simulated
 * by calling the WebViewClient, and frames by invoking the shadow camera's preview callback.
 * Scanning runs on a GCIPAndroid thread, so tests that await its output poll with short sleeps up
 * to a bound rather than waiting once.
 */
package com.obdera.sdk;

import static org.junit.Assert.assertArrayEquals;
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebViewClient;

import cn.gallerel.apps.mobilesitewrapper.MobileSiteWrapper;

import com.obdera.sdk.gcip.GCIPAndroid;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GCWebViewTest {

	private ActivityController<MobileSiteWrapper> controller;
	private MobileSiteWrapper activity;
	private GCWebView webView;
	private ShadowWebView web;
	private GCCameraView cameraView;
	private SurfaceTexture surface;

	/**
	 * Builds a CameraInfo by hand because ShadowCamera takes the facing and the mount orientation
	 * exactly as given.
	 */
	private static CameraInfo cameraInfo(int facing, int orientation) {
		CameraInfo info = new CameraInfo();
		info.facing = facing;
		info.orientation = orientation;
		return info;
	}

	@Before
	public void launch() {
		// Registered before the activity is built; the ids fix the order Back Camera, Front Camera
		// that the startup call reports.
		ShadowCamera.addCameraInfo(0, cameraInfo(CameraInfo.CAMERA_FACING_BACK, 90));
		ShadowCamera.addCameraInfo(1, cameraInfo(CameraInfo.CAMERA_FACING_FRONT, 270));
		controller = Robolectric.buildActivity(MobileSiteWrapper.class).setup();
		activity = controller.get();
		webView = ReflectionHelpers.getField(activity, "mWebView");
		web = shadowOf(webView);
		cameraView = ReflectionHelpers.getField(webView, "mCameraView");
	}

	@After
	public void destroySurface() {
		// Only tests that called previewing hold a surface, and it is handed to the camera view's
		// destroy callback as the framework would do.
		if (surface != null) {
			cameraView.onSurfaceTextureDestroyed(surface);
		}
	}

	/**
	 * Commands go to the same bridge object the page calls, with the command name first and any
	 * argument after it.
	 */
	private void command(String... commands) {
		((GCWebView.JsInterface) web.getJavascriptInterface("JsInterface")).command(commands);
	}

	private void pageFinished() {
		// onPageStarted must leave the page hidden; only the finish callback may show it.
		web.getWebViewClient().onPageStarted(webView, web.getLastLoadedUrl(), null);
		assertEquals(View.INVISIBLE, webView.getVisibility());
		web.getWebViewClient().onPageFinished(webView, web.getLastLoadedUrl());
	}

	/** The startup call sent at page finished: group 1 holds the challenge, group 2 the camera list */
	private Matcher startup() {
		// Group 1 takes the first quoted argument, and group 2 takes everything up to the closing
		// "), 0)".
		Matcher startup = Pattern.compile("window\\.gcmobilesdk\\.startup\\('([^']*)', (.*)\\), 0\\)")
				.matcher(web.getLastEvaluatedJavascript());
		assertTrue("startup was sent", startup.find());
		return startup;
	}

	private boolean scannerPaused() {
		// Reads the scanner worker's pause flag through two private fields, gcip and then its
		// gcipThread.
		GCIPAndroid gcip = ReflectionHelpers.getField(webView, "gcip");
		return ReflectionHelpers.getField(ReflectionHelpers.getField(gcip, "gcipThread"), "mPaused");
	}

	private Camera openCamera() {
		// Null while no camera is open, for example after hide.
		return ReflectionHelpers.getField(cameraView, "mCamera");
	}

	/** Shows the camera view and, as the framework would, gives its TextureView a surface */
	private Camera previewing() {
		command("show");
		TextureView texture = ReflectionHelpers.getField(cameraView, "mCameraView");
		// A texture name of 0 is enough for the shadow; the surface is kept in the field so the
		// teardown can destroy it.
		surface = new SurfaceTexture(0);
		texture.setSurfaceTexture(surface);
		// 480 by 640 is a portrait surface; the framework would normally make this call once the
		// TextureView is laid out.
		cameraView.onSurfaceTextureAvailable(surface, 480, 640);
		return openCamera();
	}

	/** Delivers the frame once the camera view has asked for one, then has the page ask for the GCI image until it is width x height, and returns its payload */
	private byte[] deliverFrameAndGetGciPayload(Camera camera, byte[] frame, int width, int height) throws InterruptedException {
		// Redelivers the frame and asks again until the reply has the expected size, because the
		// image may not be built yet when first asked. 100 tries of 20 ms bound the wait at about
		// two seconds.
		for (int i = 0; i < 100 && !web.getLastEvaluatedJavascript().contains("setGciData([" + width + "," + height + ","); i++) {
			shadowOf(camera).invokePreviewCallback(frame);
			command("getGciImage");
			Thread.sleep(20);
		}
		return gciPayload(web.getLastEvaluatedJavascript(), width, height);
	}

	/** The GCI image of a setGciData call, whose size and header must both be width x height */
	private static byte[] gciPayload(String setGciData, int width, int height) {
		// Groups 1 and 2 are the size, group 3 is a string that must not be empty, and group 4 is
		// the Base64 image.
		Matcher gci = Pattern.compile("setGciData\\(\\[(\\d+),(\\d+),'([^']*)','([^']*)'\\]\\)").matcher(setGciData);
		assertTrue("setGciData was sent", gci.find());
		assertEquals(width + "x" + height, gci.group(1) + "x" + gci.group(2));
		assertTrue(gci.group(3).length() > 0);
		byte[] payload = Base64.decode(gci.group(4), Base64.NO_WRAP);
		// The payload starts with width and height as little-endian 4-byte ints, followed by one
		// byte per pixel; for 480 by 640 that is 8 + 307200 = 307208 bytes.
		ByteBuffer header = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(width, header.getInt());
		assertEquals(height, header.getInt());
		assertEquals(8 + width * height, payload.length);
		return payload;
	}

	@Test
	public void pageFinishedStartsTheSdkWithTheChallengeAndCamerasAndShowsThePage() {
		pageFinished();

		Matcher startup = startup();
		String challenge = new String(Base64.decode(startup.group(1), Base64.NO_WRAP));
		// Only non-emptiness of the decoded challenge is checked, not its content.
		assertFalse(challenge.isEmpty());
		// The camera names come from each camera's facing, in id order.
		assertEquals("[\"Back Camera\",\"Front Camera\"]", startup.group(2));
		// The page becomes visible only once loading has finished.
		assertEquals(View.VISIBLE, webView.getVisibility());
	}

	@Test
	@Config(shadows = ReportActivityTest.RecordingWebView.class)
	public void webContentsDebuggingStaysOffInABuildThatIsNotDebuggable() {
		// The recorded value is static, so it is cleared first; null afterwards means
		// setWebContentsDebuggingEnabled was never called, not that it was called with false.
		ReportActivityTest.RecordingWebView.contentsDebugging = null;
		Robolectric.buildActivity(MobileSiteWrapper.class).setup();
		assertNull(ReportActivityTest.RecordingWebView.contentsDebugging);
	}

	@Test
	public void pageStaysHiddenAfterALoadError() {
		// After an error, the finish callback must not reveal the page.
		web.getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", "http://x/");
		pageFinished();
		assertEquals(View.INVISIBLE, webView.getVisibility());
	}

	@Test
	public void showAndHideTheCameraTellThePage() {
		command("show");
		assertEquals(View.VISIBLE, cameraView.getVisibility());
		assertNotNull(openCamera());
		// The expected dimensions are the default display's size in pixels.
		Point size = new Point();
		((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
		assertTrue(web.getLastEvaluatedJavascript().contains("updateDimensions(" + size.x + "," + size.y + ")"));

		// After a second show, the last script sent is notifyCameraVisible(true).
		command("show");
		assertTrue(web.getLastEvaluatedJavascript().contains("notifyCameraVisible(true)"));

		command("hide");
		assertEquals(View.INVISIBLE, cameraView.getVisibility());
		// Hiding releases the camera, which leaves the field null.
		assertNull(openCamera());
		assertTrue(web.getLastEvaluatedJavascript().contains("notifyCameraVisible(false)"));
	}

	@Test
	public void startAndStopScanningRunAndPauseTheScanner() {
		// The scanner starts paused, and only startScanning runs it.
		assertTrue(scannerPaused());
		command("startScanning");
		assertFalse(scannerPaused());
		command("stopScanning");
		assertTrue(scannerPaused());
	}

	@Test
	public void setCameraPicksTheNamedCameraOrElseTheFirst() {
		pageFinished();

		// setCamera only chooses a camera; it opens on the next show.
		command("setCamera", "Front Camera");
		command("show");
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertFalse(cameraView.getIsBackCamera());

		command("hide");
		// An unknown name falls back to camera 0, the back camera.
		command("setCamera", "Side Camera");
		command("show");
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertTrue(cameraView.getIsBackCamera());
	}

	@Test
	public void openAndBrowseStartTheirActivities() {
		// open starts ReportActivity with the url as its URL extra, while browse hands the url to
		// any app through ACTION_VIEW.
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
		// The request's title is the file name, the url's last segment.
		assertEquals("forms.zip", shadowOf(downloads.getRequest(0)).getTitle().toString());
		assertEquals("FormScan file Download", shadowOf(downloads.getRequest(0)).getDescription().toString());
		assertEquals("Download Started", ShadowToast.getTextOfLatestToast());

		// Id 0 is the request just enqueued, so the completion broadcast matches it, and the toast
		// appears once the looper runs the receiver.
		activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Download Complete", ShadowToast.getTextOfLatestToast());

		// a url without a path is saved under the name it is shown with
		command("download", "http://wrapper-site.example");
		assertEquals(2, downloads.getRequestCount());
		// With no path, the host becomes the file name.
		assertTrue(shadowOf(downloads.getRequest(1)).getDestination().getPath().endsWith("/wrapper-site.example"));
	}

	@Test
	public void printLogAndPlayAudioReachTheLogAndThePlayer() {
		GCWebView.JsInterface bridge = (GCWebView.JsInterface) web.getJavascriptInterface("JsInterface");
		bridge.printLog("page says hello");
		// printLog writes its message under the GCWebView tag.
		assertEquals("page says hello", ShadowLog.getLogsForTag("GCWebView").get(0).msg);

		// the sound is read from where it lies in the package
		AssetFileDescriptor blip = activity.getResources().openRawResourceFd(
				activity.getResources().getIdentifier("blip", "raw", activity.getPackageName()));
		// The shadow identifies a descriptor data source by the transform's string, so the raw
		// sound is keyed by its start offset in the package to register its 200 ms length.
		DataSource.setFileDescriptorTransform((fd, offset) -> "blip at " + offset);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("blip at " + blip.getStartOffset()), new ShadowMediaPlayer.MediaInfo(200, 0));
		ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
		// The listener captures the shadow of the player that playAudio creates, which is
		// otherwise out of reach.
		ShadowMediaPlayer.setCreateListener((MediaPlayer mp, ShadowMediaPlayer shadow) -> player[0] = shadow);
		bridge.playAudio();
		assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());

		// Advancing 200 ms lets the clip complete, and END means the player was released
		// afterwards.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(ShadowMediaPlayer.State.END, player[0].getState());
		// The transform is global, so it is reset for later tests.
		DataSource.reset();
	}

	@Test
	public void formLinksAreDownloadedAndOtherLinksLoadInThePage() {
		WebViewClient client = web.getWebViewClient();
		// The form link is taken over and downloaded with the forms description, while the site
		// link is left to the WebView and adds no request.
		assertTrue(client.shouldOverrideUrlLoading(webView, "https://forms.vendor.example/form/tax.pdf"));
		ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
		assertEquals("FormScan Forms Download", shadowOf(downloads.getRequest(0)).getDescription().toString());

		assertFalse(client.shouldOverrideUrlLoading(webView, "http://wrapper-site.example/next"));
		assertEquals(1, downloads.getRequestCount());
	}

	@Test
	public void pauseAndResumeReachTheScannerAndTheCameraOnlyWhileShown() {
		command("startScanning");
		// Pausing while the camera is hidden pauses the scanner; resuming neither restarts it nor
		// opens a camera.
		controller.pause();
		assertTrue(web.wasOnPauseCalled());
		assertTrue(scannerPaused());
		controller.resume().postResume();
		assertTrue(web.wasOnResumeCalled());
		assertTrue(scannerPaused());
		assertNull(openCamera());

		command("show");
		Camera shown = openCamera();
		// While the camera is shown, pause releases it, and resume opens a camera again and runs
		// the scanner again.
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
		// configurationChange delivers the new configuration to the running activity rather than
		// recreating it.
		controller.configurationChange(landscape);
		assertTrue(web.getLastEvaluatedJavascript().contains("window.gcmobilesdk.updateDimensions("));
	}

	@Test
	public void backGoesBackInThePageHistoryWhenItCan() {
		web.setCanGoBack(true);
		// true means the key was used to go back in the page history; false leaves the activity to
		// handle it.
		assertTrue(webView.onBackPressed());
		assertEquals(1, web.getGoBackInvocations());

		web.setCanGoBack(false);
		assertFalse(webView.onBackPressed());
		assertEquals(1, web.getGoBackInvocations());
	}

	@Test
	public void scanningHandsEachFrameInGrayscaleToTheScannerAndThePage() throws Exception {
		pageFinished();
		Camera camera = previewing();
		command("startScanning");
		command("setChallengeResponse", "c2lnbmVkIGFuc3dlcg==");
		// The buffer has NV21 size: 640x480 luminance bytes and then half as many chroma bytes,
		// 460800 in all. Only the first byte is set, so its place after rotation can be found.
		byte[] frame = new byte[640 * 480 * 3 / 2];
		frame[0] = 7;

		// the back camera is mounted at 90 degrees: the 640x480 frame is read as 480 wide and 640 high
		byte[] payload = deliverFrameAndGetGciPayload(camera, frame, 480, 640);
		// Turned 90 degrees clockwise, source pixel (0,0) moves to the end of the first row: index
		// 479 after the 8-byte header.
		assertEquals(7, payload[8 + 479]);

		GCIPAndroid gcip = ReflectionHelpers.getField(webView, "gcip");
		// The scanner thread takes the frame asynchronously, and its being ready again means it
		// has consumed that frame.
		for (int i = 0; i < 100 && !gcip.isReadyToScan(); i++) {
			Thread.sleep(20);
		}
		assertTrue("the scan thread read the frame", gcip.isReadyToScan());

		command("getJpegImage");
		// setJpegData must receive a single non-empty Base64 string.
		assertTrue(web.getLastEvaluatedJavascript().matches("setTimeout\\(window\\.gcmobilesdk\\.setJpegData\\('[A-Za-z0-9+/=]+'\\), 0\\);"));

		command("stopScanning");
		// After stopScanning a new frame must not replace the stored image, so the later frame's 9
		// is ignored and the 7 remains.
		Thread.sleep(100);
		byte[] later = new byte[frame.length];
		later[0] = 9;
		shadowOf(camera).invokePreviewCallback(later);
		command("getGciImage");
		assertEquals(7, gciPayload(web.getLastEvaluatedJavascript(), 480, 640)[8 + 479]);
	}

	@Test
	public void grayscaleFollowsTheCameraRotation() {
		// A 3x2 frame whose rows are 0 1 2 and 3 4 5; a camera is opened only because Size is an
		// inner class of Camera.
		Camera.Size size = Camera.open(0).new Size(3, 2);
		byte[] frame = { 0, 1, 2, 3, 4, 5 };
		// Turned clockwise, the 3x2 frame becomes 2x3, and each output row is a source column read
		// bottom to top: 3,0, then 4,1, then 5,2.
		byte[] clockwise = { 3, 0, 4, 1, 5, 2 };
		byte[] counterClockwise = { 2, 5, 1, 4, 0, 3 };

		assertArrayEquals(frame, grayscale(frame, size, 0, true));
		assertArrayEquals(clockwise, grayscale(frame, size, 90, true));
		// For the front camera the direction is reversed: 270 gives the clockwise result and 90
		// the counter-clockwise one.
		assertArrayEquals(clockwise, grayscale(frame, size, 270, false));
		// 180 degrees reverses the whole buffer.
		assertArrayEquals(new byte[] { 5, 4, 3, 2, 1, 0 }, grayscale(frame, size, 180, true));
		assertArrayEquals(counterClockwise, grayscale(frame, size, 270, true));
		assertArrayEquals(counterClockwise, grayscale(frame, size, 90, false));
	}

	private byte[] grayscale(byte[] frame, Camera.Size size, int rotation, boolean isBackCamera) {
		webView.getGrayscale(frame, size, rotation, isBackCamera);
		// Cloned so that later calls writing into mGrayscaleImage cannot change a result already
		// taken.
		return ((byte[]) ReflectionHelpers.getField(webView, "mGrayscaleImage")).clone();
	}

	@Test
	public void processScanSetsTheFormBoxAndRecordsTheResult() {
		Point[][] box = { { new Point(1, 2), new Point(3, 2), new Point(3, 4), new Point(1, 4) } };
		// processScan keeps the box in GCCameraView's static mFormBox and sends the result text
		// Base64-encoded to recordGCIPResults.
		webView.processScan("form 42: checked", box);

		// assertEquals compares arrays by reference here, so the very same box object must be the
		// one stored.
		assertEquals(box, ReflectionHelpers.getStaticField(GCCameraView.class, "mFormBox"));
		Matcher recorded = Pattern.compile("recordGCIPResults\\(window\\.atob\\('([^']*)'\\)\\)")
				.matcher(web.getLastEvaluatedJavascript());
		assertTrue(recorded.find());
		assertEquals("form 42: checked", new String(Base64.decode(recorded.group(1), Base64.NO_WRAP)));
	}

	@Test
	public void cameraListNumbersTheCamerasOfEachFacing() {
		// Extra back cameras are numbered from #2 in id order, while the first camera of each
		// facing keeps its plain name.
		ShadowCamera.addCameraInfo(2, cameraInfo(CameraInfo.CAMERA_FACING_BACK, 90));
		ShadowCamera.addCameraInfo(3, cameraInfo(CameraInfo.CAMERA_FACING_BACK, 90));
		pageFinished();
		assertEquals("[\"Back Camera\",\"Front Camera\",\"Back Camera #2\",\"Back Camera #3\"]", startup().group(2));
	}

	@Test
	public void setCameraSwitchesCamerasWhilePreviewing() throws InterruptedException {
		pageFinished();
		Camera back = previewing();
		assertTrue(shadowOf(back).isPreviewing());

		command("startScanning");
		// A frame is processed first, so the switch happens while scanning is running.
		deliverFrameAndGetGciPayload(back, new byte[640 * 480 * 3 / 2], 480, 640);

		command("setCamera", "Front Camera");
		// Switching while previewing releases the back camera and opens the front one at once,
		// with no hide or show.
		assertTrue(shadowOf(back).isReleased());
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		Camera front = openCamera();
		assertTrue(shadowOf(front).isPreviewing());
		// The front preview is mirrored horizontally through a scale of -1 on the camera view's
		// first child.
		assertEquals(-1f, cameraView.getChildAt(0).getScaleX(), 0f);

		// the front camera previews at a smaller size, and is mounted at 90 degrees too
		Camera.Parameters parameters = front.getParameters();
		// The image size must follow the preview size: 320x240 turned 90 degrees gives 240 by 320.
		parameters.setPreviewSize(320, 240);
		front.setParameters(parameters);
		deliverFrameAndGetGciPayload(front, new byte[320 * 240 * 3 / 2], 240, 320);
	}

	@Test
	public void defaultCameraOfAFacingIsTheFirstOrNone() {
		// Each call opens the first camera of that facing, as the last opened id shows.
		assertNotNull(GCCameraView.getDefaultFrontFacingCameraInstance());
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertNotNull(GCCameraView.getDefaultBackFacingCameraInstance());
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());

		ShadowCamera.clearCameraInfo();
		ShadowCamera.addCameraInfo(0, cameraInfo(CameraInfo.CAMERA_FACING_BACK, 90));
		// With no front camera registered, the lookup returns null.
		assertNull(GCCameraView.getDefaultFrontFacingCameraInstance());
	}

	@Test
	public void focusCameraSetsASupportedContinuousModeWhenTheDeviceAutofocuses() {
		command("show");
		Camera camera = openCamera();
		Camera.Parameters parameters = camera.getParameters();
		shadowOf(parameters).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO,
				Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
		camera.setParameters(parameters);

		cameraView.focusCamera();
		// Without the autofocus system feature, no autofocus is requested.
		assertFalse(shadowOf(camera).hasRequestedAutoFocus());

		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true);
		cameraView.focusCamera();
		// The mode changes only in the autofocus callback, and continuous video is chosen when it
		// is supported.
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, camera.getParameters().getFocusMode());

		parameters = camera.getParameters();
		// With only auto supported, the mode stays auto.
		shadowOf(parameters).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO);
		parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		camera.setParameters(parameters);
		cameraView.focusCamera();
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, camera.getParameters().getFocusMode());
	}

	@Test
	public void aScannerNothingHoldsEndsItsThread() throws InterruptedException {
		// The GCIPAndroid is dropped at once, leaving only its scan thread. Repeated garbage
		// collection and finalization give it a chance to end, checked every 20 ms up to 100
		// times.
		Thread scanThread = ReflectionHelpers.getField(new GCIPAndroid(), "scanThread");
		for (int i = 0; i < 100 && scanThread.isAlive(); i++) {
			System.gc();
			System.runFinalization();
			scanThread.join(20);
		}
		assertFalse(scanThread.isAlive());
	}
}
