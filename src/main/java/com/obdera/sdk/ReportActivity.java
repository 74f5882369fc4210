/*
 * Shows a full-screen WebView that loads the URL passed in the launching intent's "URL" extra,
 * with JavaScript, DOM storage and web databases on and caching off. A horizontal progress dialog
 * follows page loading, but only while the activity is resumed: onResume and onPause toggle
 * mAppRunning, which the progress callback checks. Back steps through the WebView's history before
 * finishing, and a page closing its own window also finishes the activity.
 */
package com.obdera.sdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ReportActivity extends Activity {
	private static final String TAG = "ReportActivity";
	private String mUrl = "";
	private WebView mWebView = null;
	private ProgressDialog mProgressDialog = null;
	private boolean mAppRunning = false;

    @SuppressLint("SetJavaScriptEnabled")
    @TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		
		// Remote inspection of the WebView is enabled only on API 19+ and only when the app is
		// built debuggable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
				&& (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			 WebView.setWebContentsDebuggingEnabled(true);
		}

		
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage("Loading ObdeRa");
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setCancelable(false);
		
		mWebView = new WebView(this);
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDatabaseEnabled(true);

		// From KitKat on these settings are not applied, so this block runs only on older
		// platforms.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {		
			// older WebViews need an explicit database path
			String databasePath = this.getApplicationContext().getDir("databases", Context.MODE_PRIVATE).getPath();
			mWebView.getSettings().setDatabasePath(databasePath);
			
			mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		}

		mWebView.getSettings().setDomStorageEnabled(true);
		
		if (extras != null) {
			// Without extras mUrl keeps its empty default.
			mUrl = extras.getString("URL");
		}

		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(ConsoleMessage cm) {
				Log.d(TAG, cm.message() + " #" + cm.lineNumber()
						+ " --" + cm.sourceId());
				// Returning true reports the message as handled, so the log line above replaces
				// the WebView's own console output.
				return true;
			}
			
			// closing the web window finishes the activity
			@Override
			public void onCloseWindow(WebView window) {
				super.onCloseWindow(window);
				
				mProgressDialog.dismiss();
				finish();
			}
			
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// While paused, partial progress is ignored so a background activity never pops
				// the dialog; 100 still gets through so an open dialog can close.
				if (mAppRunning == false && progress < 100) {
					return;
				}
				
				// Example: resumed, progress 40 shows the dialog at 40, later 100 sets the bar
				// full and dismisses it.
				if (progress < 100 && mProgressDialog.isShowing() == false) {
					mProgressDialog.show();
				}
				
				mProgressDialog.setProgress(progress);
				
				if (progress == 100) {
					mProgressDialog.dismiss();
				}
			}
		});

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading (WebView view, String url){
		        // Returning false keeps every link navigation inside this WebView instead of
		        // handing it to another app.
		        return false;
		    }
		});
		
		mWebView.loadUrl(mUrl);
		addContentView(mWebView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	}
	
	@Override	
	public void onResume() {
		super.onResume();

		mAppRunning = true;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		mAppRunning = false;
	}
	
	@Override
	public void onBackPressed() {
		// Example: after following two links, Back returns twice through history and the third
		// press finishes.
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		}
		else {
			finish();
		}
	}
}
