/*
 * Hosts a web page inside an activity. onCreate inflates the layout, builds a GCWebView from the
 * URL that MobileSiteWrapperServer builds out of the entry URL and environment string, exposes a
 * MobileSiteWrapperJavascriptInterface to page scripts and attaches a chrome client that moves the
 * layout's progress bar. The resume, post-resume and pause callbacks forward to the web view, so
 * they rely on onCreate having set mWebView first. Error reports and the back key both end in
 * dialogs that can close the activity.
 */
package cn.gallerel.apps.mobilesitewrapper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.obdera.sdk.GCWebView;
import com.obdera.sdk.OnErrorListener;

public class MobileSiteWrapper extends Activity implements OnErrorListener {

    /**
     * Name under which page JavaScript reaches the interface object added in onCreate.
     */
    private static final String JAVASCRIPT_INTERFACE_OBJECT = "android_webView_javascriptInterface";

    /**
     * Environment string and entry URL are combined by buildWrapperServerUrl, and the result is
     * handed to the web view's constructor.
     */
    private static final String WRAPPER_APP_ENV = "wrapperApp@android/1.1";
    private static final String WRAPPER_APP_INIT_URL = "https://wrapper-site.example/api/_mobileSiteWrapperApp/wrapperAppInitEntry";

    private ProgressBar mProgressBar;

    private GCWebView mWebView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {        
        super.onCreate(savedInstanceState);

        // set web view content view
        setContentView(R.layout.main);

        // Must run after setContentView, because findViewById searches the inflated layout; the
        // chrome client reads this field through getProgressBar.
        mProgressBar = findViewById(R.id.progress);

        // set webview url
        mWebView  = new GCWebView(this, MobileSiteWrapperServer.buildWrapperServerUrl(WRAPPER_APP_INIT_URL, 
                                                                                      WRAPPER_APP_ENV));

        // The interface receives this activity so it can show toasts and look up the download
        // service.
        mWebView.addJavascriptInterface(new MobileSiteWrapperJavascriptInterface(MobileSiteWrapper.this), 
                                        JAVASCRIPT_INTERFACE_OBJECT);
        mWebView.setWebChromeClient(new CustomWebChromeClient(MobileSiteWrapper.this));
    }

    /**
     * Show a alert dialog if a error occurred when page is loading
     */
    @Override
    public void onError(String msg) {

        // Pressing OK calls finish, and closing the dialog in any way also runs the dismiss
        // listener below, so every way out of this dialog ends the app.
        AlertDialog.Builder aD = new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(R.string.dialog_error_title)
            .setMessage(R.string.dialog_error_description)
            .setPositiveButton(R.string.dialog_error_button_ok, 
                               new DialogInterface.OnClickListener() {

                                   @Override
                                   public void onClick(DialogInterface dialog, int which) {
                                       finish();
                                   }
                               });

        AlertDialog aDCreated = aD.create();
        // exit program directly
        aDCreated.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                    // Ends the whole process after finishing the activity, not just this screen.
                    System.exit(0);
                }
            });

        aDCreated.show();

    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        // Each lifecycle forward uses mWebView without a null check, which holds because onCreate
        // runs before these callbacks.
        mWebView.onPostResume();
    }     

    @Override
    public void onResume() {
        super.onResume();
        mWebView.onResume();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        mWebView.onPause();
    }
    
    @Override
    public void onBackPressed() {

        // Back never navigates inside the page; it asks for confirmation instead, and the cancel
        // button's null listener just closes the dialog.
        AlertDialog.Builder aD = new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(R.string.dialog_app_close_title)
            .setMessage(R.string.dialog_app_close_description)
            .setPositiveButton(R.string.dialog_app_close_button_ok,
                               new DialogInterface.OnClickListener() {

                                   public void onClick(DialogInterface d, int w) {
                                       finish();
                                   }
                               })
            .setNegativeButton(R.string.dialog_app_close_button_cancel, null);

        aD.show();
    }
    
    public ProgressBar getProgressBar() {

        return mProgressBar;
    }

    /**
     * Bridges page-load progress from the web view to the activity's progress bar.
     */
    private class CustomWebChromeClient extends WebChromeClient {
            
        private MobileSiteWrapper mMobileSiteWrapper;

        public CustomWebChromeClient(MobileSiteWrapper activity)
        {
            mMobileSiteWrapper = activity;
        }

        @Override
        public void onProgressChanged(WebView view, int progress) {
    
            // Skips the update if no activity was given or the layout has no progress view.
            if (this.mMobileSiteWrapper != null && 
                this.mMobileSiteWrapper.getProgressBar() != null) {

                this.mMobileSiteWrapper.getProgressBar().setProgress(progress);

                // At 100 the bar is hidden, and nothing in this class shows it again, so later
                // page loads show no bar.
                if (progress == 100) {
                    this.mMobileSiteWrapper.getProgressBar().setVisibility(android.view.View.GONE);
                }
            }
        } 
    }
}
