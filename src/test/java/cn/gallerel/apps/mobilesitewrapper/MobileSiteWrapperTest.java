/*
 * Robolectric tests for MobileSiteWrapper. Each test launches the activity fresh and takes its
 * GCWebView and that view's shadow. It then drives the web view's clients or the download bridge
 * directly and checks the dialogs, toasts, progress bar and DownloadManager requests that result.
 * No browser engine runs, so page events such as load errors and progress are raised by calling
 * the WebViewClient and WebChromeClient that the activity installed.
 */
package cn.gallerel.apps.mobilesitewrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;

import com.obdera.sdk.GCWebView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MobileSiteWrapperTest {

    private MobileSiteWrapper activity;
    private GCWebView webView;
    private ShadowWebView web;

    @Before
    public void launch() {
        // setup runs the lifecycle through resume, so the page load and both bridges are in place
        // before each test.
        activity = Robolectric.buildActivity(MobileSiteWrapper.class).setup().get();
        webView = ReflectionHelpers.getField(activity, "mWebView");
        web = shadowOf(webView);
    }

    @Test
    public void launchOpensTheWrapperSiteWithBothBridges() {
        assertSame(activity.findViewById(R.id.progress), activity.getProgressBar());
        assertNotNull(activity.getProgressBar());
        // The env value arrives percent-encoded because buildWrapperServerUrl adds it with Uri's
        // appendQueryParameter.
        assertEquals("https://wrapper-site.example/api/_mobileSiteWrapperApp/wrapperAppInitEntry"
                     + "?env=wrapperApp%40android%2F1.1", web.getLastLoadedUrl());
        // JsInterface only has to exist; the wrapper's own bridge must also be a
        // MobileSiteWrapperJavascriptInterface.
        assertNotNull(web.getJavascriptInterface("JsInterface"));
        assertTrue(web.getJavascriptInterface("android_webView_javascriptInterface")
                   instanceof MobileSiteWrapperJavascriptInterface);
    }

    @Test
    public void loadErrorShowsTheErrorDialogWhoseOkFinishes() {
        // -2 is WebViewClient.ERROR_HOST_LOOKUP, and the failing URL given is the one the activity
        // loaded.
        web.getWebViewClient().onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", web.getLastLoadedUrl());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.dialog_error_title), shadowOf(dialog).getTitle());
        assertEquals(activity.getString(R.string.dialog_error_description), shadowOf(dialog).getMessage());
        assertEquals(activity.getString(R.string.dialog_error_button_ok),
                     dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());

        // the OK button's own listener: a click would also dismiss the dialog, which exits the JVM
        Message ok = ReflectionHelpers.getField(ReflectionHelpers.getField(dialog, "mAlert"), "mButtonPositiveMessage");
        ((DialogInterface.OnClickListener) ok.obj).onClick(dialog, DialogInterface.BUTTON_POSITIVE);
        // Finishing after OK is the only effect checked; the dialog itself is never dismissed
        // here.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void progressBarFollowsThePageAndHidesWhenLoaded() {
        WebChromeClient chrome = web.getWebChromeClient();

        chrome.onProgressChanged(webView, 40);
        assertEquals(40, activity.getProgressBar().getProgress());
        assertEquals(View.VISIBLE, activity.getProgressBar().getVisibility());

        // At 100 the bar is hidden with GONE rather than INVISIBLE, so it no longer takes layout
        // space.
        chrome.onProgressChanged(webView, 100);
        assertEquals(View.GONE, activity.getProgressBar().getVisibility());
    }

    @Test
    public void backKeyAsksBeforeClosing() {
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.dialog_app_close_title), shadowOf(dialog).getTitle());
        assertEquals(activity.getString(R.string.dialog_app_close_description), shadowOf(dialog).getMessage());
        // The click's effect is handled on the main looper, so the looper is idled before checking
        // whether the activity began finishing.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        // The second press opens a fresh dialog, so the latest one is looked up again.
        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void downloadFileEnqueuesIntoDownloads() {
        MobileSiteWrapperJavascriptInterface bridge =
            (MobileSiteWrapperJavascriptInterface) web.getJavascriptInterface("android_webView_javascriptInterface");

        // Without a name, the file is saved under the URL's last path segment, report.pdf; with a
        // name, that name is used.
        bridge.downloadFile("http://wrapper-site.example/files/report.pdf");
        bridge.downloadFile("http://wrapper-site.example/files/report.pdf", "march.pdf");

        ShadowDownloadManager downloads = downloadManager();
        // The shadow numbers requests from 0 in the order they were enqueued, so the two downloads
        // are ids 0 and 1.
        assertEquals(2, downloads.getRequestCount());
        assertEquals(inDownloads("report.pdf"), destination(downloads, 0));
        assertEquals(inDownloads("march.pdf"), destination(downloads, 1));
    }

    @Test
    public void downloadFileRefusesAMissingUrlAndANameOutsideDownloads() {
        MobileSiteWrapperJavascriptInterface bridge =
            (MobileSiteWrapperJavascriptInterface) web.getJavascriptInterface("android_webView_javascriptInterface");

        // A null url is refused with a toast before any name is checked.
        bridge.downloadFile(null);
        assertEquals("Empty file url", ShadowToast.getTextOfLatestToast());

        // A name containing .. would resolve outside the public Downloads directory, so it is
        // refused.
        bridge.downloadFile("http://wrapper-site.example/files/report.pdf", "../report.pdf");
        assertEquals("Invalid file name", ShadowToast.getTextOfLatestToast());

        // Clearing the toasts first proves that the next "Invalid file name" comes from the bare
        // host url, which has no path segment to name the file.
        ShadowToast.reset();
        bridge.downloadFile("http://wrapper-site.example");
        assertEquals("Invalid file name", ShadowToast.getTextOfLatestToast());

        // None of the three refused calls reaches the DownloadManager.
        assertEquals(0, downloadManager().getRequestCount());
    }

    /**
     * The shadow records enqueued requests instead of downloading anything.
     */
    private ShadowDownloadManager downloadManager() {
        return shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    private static String destination(ShadowDownloadManager downloads, long id) {
        // Compares the request's destination URI by its path alone.
        return shadowOf(downloads.getRequest(id)).getDestination().getPath();
    }

    private static String inDownloads(String name) {
        // Builds the expected path from the public Downloads directory of the Robolectric
        // environment, so the test does not depend on a device path.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name).getPath();
    }
}
