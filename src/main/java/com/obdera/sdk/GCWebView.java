/*
 * Hosts a remote page in a WebView layered over a full-screen camera preview, and links that page,
 * the camera and a native scanner through JavaScript. The constructor builds a progress dialog, a
 * hidden camera view, the web settings and clients and the scanner, then adds the camera and the
 * web view to the activity. After each page finishes loading, the bridge script is injected, the
 * page's startup function receives the encoded challenge and the camera names, and the preview,
 * scan-ready and scan callbacks are registered. Page commands arrive through JsInterface.command
 * and doCommands runs them on the UI thread. Preview frames are turned into grayscale and passed
 * to the scanner, and its results are sent back into the page.
 */
package com.obdera.sdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.obdera.sdk.gcip.GCIPAndroid;
import com.obdera.sdk.gcip.ScanCallbackListener;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Arrays;

import org.json.JSONArray;

public class GCWebView extends WebView {
	
	private static final String TAG = GCWebView.class.getSimpleName();
	private String GCSDK_VERSION = "3.0.10";
	
	// hosting activity
	private Activity mParentActivity;

	// Listener notified when the app fails to load.
	private OnErrorListener mOnError;

	// this is our .so we are loading
	private GCIPAndroid gcip = null;
	/**
	 * Alias for this view, used by the inner clients and the command runnables.
	 */
	private WebView mWebView = this;
	private ProgressDialog mProgressDialog = null;
	/**
	 * Refilled on every page finish; setCamera turns a camera name into an index with it.
	 */
	private String[] mCameraList = null;
	private GCCameraView mCameraView;
	/**
	 * Set in onResume and cleared in onPause; it decides whether load progress shows the dialog.
	 */
	private boolean mAppRunning = false;
	/**
	 * The raw NV21 preview frame that was last converted, kept so getJpgImage can encode it later.
	 */
	private byte[] mLastImage = null;	
	private int mRotation;
	private Camera.Size mLastImageSize;
	/**
	 * True when the last scanned frame had rotation 90 or 270, so the exported width and height
	 * are swapped.
	 */
	private boolean mFlipSize = false;
	/**
	 * A reused buffer that holds one rotated luminance plane of w*h bytes.
	 */
	private byte[] mGrayscaleImage = null;
	/**
	 * Keeps startScanning and stopScanning from resuming or pausing the scanner twice in a row.
	 */
	boolean mScannerRunning = false;

	/**
	 * The activity must implement OnErrorListener, or the constructor throws ClassCastException.
	 * The camera view must exist before addContentView, so setupCamera runs first.
	 */
	public GCWebView(Activity context, String url) {
		super(context);
		
		mParentActivity = context;
		
		try { 
			// check for implementation.
			mOnError = (OnErrorListener)context;
		}
		catch(ClassCastException e) {
			throw new ClassCastException(context.toString()
					+ " must implement OnErrorListener");
		}

		mProgressDialog = new ProgressDialog(context);
		mProgressDialog.setMessage("Loading");
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setCancelable(false);

		setupCamera();

		setupWebView();
		mWebView.loadUrl(url);
		// keep this invisible until the page has loaded
		mWebView.setVisibility(View.INVISIBLE);
		
		// Setup the GCIP ( Challenge response and Camera )
		setupGCIP();
	
		// Add our elements to our view, the camera first so the webview is drawn on top of it.
		context.addContentView(mCameraView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		context.addContentView(mWebView, new ViewGroup.LayoutParams(
				// webview is a view 
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

	}

	public String getSDKVersion( ) {
		return GCSDK_VERSION;
	}
	
	private void setupGCIP() {
		// Create the class of challenge response gen and scanner.
		gcip = new GCIPAndroid();
	}

	private void setupCamera() {
		// Create our camera view
		mCameraView = new GCCameraView(getContext());
		// Keep it hidden
		mCameraView.setVisibility(View.INVISIBLE);
	}

	// For kitkat and later we use the evaluateJavascript function
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void callJSWebview(WebView webView, String jscript) {
		// From API 19 the script runs through evaluateJavascript with no result callback. Older
		// versions load it as a javascript: URL.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			webView.evaluateJavascript(jscript, null);
		} else {
			webView.loadUrl("javascript:" + jscript);
		}
	}
	
	/*
	 * WebView setup code
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@TargetApi(Build.VERSION_CODES.KITKAT)	
	private void setupWebView() {
		
	    // Remote debugging of the web contents is enabled only when the application is flagged
	    // debuggable.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && isDebuggable()) {
	    	WebView.setWebContentsDebuggingEnabled(true);
	    }
		String uAgentString = mWebView.getSettings().getUserAgentString();
		// The page receives the platform's user agent with an extra token appended.
		mWebView.getSettings().setUserAgentString(uAgentString + " FormScanMobile");

		// expose the javascript bridge
		mWebView.addJavascriptInterface(new JsInterface(), "JsInterface");
		// There are much more settings we can do to the webview. This is
		// just the most used ones.
		
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		// JavaScript must be enabled for the bridge and for the injected script to run.
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDatabaseEnabled(true);
		
		// database path and render priority are only set before 4.4
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			String databasePath = getContext().getDir("databases",
					Context.MODE_PRIVATE).getPath();
			mWebView.getSettings().setDatabasePath(databasePath);
			mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		}
		mWebView.getSettings().setDomStorageEnabled(true);

		// We use the webchromeclient to update the Progress bar and to log
		// console messages.
		mWebView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				// While the app is paused, progress is ignored except at 100. Example: mAppRunning
				// false and progress 50 does nothing, while progress 100 sets the bar and
				// dismisses the dialog.
				if (mAppRunning || progress == 100) {
					if (progress < 100 && !mProgressDialog.isShowing())
						mProgressDialog.show();
					mProgressDialog.setProgress(progress);
					if (progress == 100) {
						mProgressDialog.dismiss();
					}
				}
			}

			@Override
			public boolean onConsoleMessage(ConsoleMessage cm) {
				Log.d(TAG, cm.message() + " #" + cm.lineNumber() + " --"
						+ cm.sourceId());
				// Returning true marks the message as handled after it is logged.
				return true;
			}
		});

		mWebView.setWebViewClient(new WebViewClient() {
			
			// Never reset once set false, so after any load error no later page finish makes the
			// view visible again.
			boolean mNoErrors = true;
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean handled = false;
				// URLs with this prefix go to the download manager and are not loaded. Returning
				// false lets the WebView load every other URL itself.
				if (url.startsWith("https://forms.vendor.example/form")) {
					downloadFile(url, "FormScan Forms Download");
					handled = true;
				}
				return handled;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {

				// Be sure to close it off incase it is only partly shown
				view.setVisibility(View.INVISIBLE);
				
				// Report back to phone to popup
				mNoErrors = false;
				// The host activity decides how to show this message.
				mOnError.onError("The FormScan app failed to load, please check your internet connecting and reopen the app. If this persists please contact support.");
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				
				// Inject our javascript bridge to all pages loaded from webview.
				injectScriptFile(view, "mobile");

				// The challenge is Base64-encoded so it can sit inside a single-quoted JavaScript
				// string literal.
				String challenge = gcip.getChallenge();
				String encoded = Base64.encodeToString(challenge.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);

				// Add the startup call to pass the challenge and the camera list
				// to the javascript.
				JSONArray jsonCameraList = new JSONArray();
				// The list is read again on each page finish and stored for later setCamera
				// lookups.
				mCameraList = GCCameraView.getCameraList();
				for (String camera : mCameraList) {
					jsonCameraList.put(camera);
				}
				callJSWebview(view, ("setTimeout(window.gcmobilesdk.startup('" + encoded + "', " + jsonCameraList.toString() + "), 0)"));
				// The preview, scan-ready and scan callbacks are registered again after every page
				// load.
				setCallback();

				// Show our webview again.
				if (mNoErrors) {
					mWebView.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onPageStarted(WebView view, String url,
					Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Hide our webview until we are done with this page.
				mWebView.setVisibility(View.INVISIBLE);
			}

			// Reads a raw resource found by name into a byte buffer. From API 19 the text is
			// evaluated directly. Before that it travels Base64-encoded inside a javascript: URL,
			// and atob decodes it into a new script element in the head. An IOException is only
			// printed, and the page goes on without the script.
			private void injectScriptFile(WebView view, String source) {
				InputStream input;
				try {
					input = getResources().openRawResource(getResources().getIdentifier(source, "raw", getContext().getPackageName()));
					byte[] buffer = new byte[input.available()];
					input.read(buffer);
					input.close();

					// Before 4.4 the script is passed BASE64 encoded
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						String javascript = new String(buffer);
						view.evaluateJavascript(javascript, null);
					}
					else {
						String encoded = Base64.encodeToString(buffer, Base64.NO_WRAP);
						view.loadUrl("javascript:(function() {" +
								"var parent = document.getElementsByTagName('head').item(0);" +
								"var script = document.createElement('script');" +
								"script.innerHTML = window.atob('" + encoded + "');" +
								"parent.appendChild(script)})()");
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			@SuppressWarnings("unused")
			private void runScript(WebView view, String source) {
				Base64.encodeToString(source.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);

				callJSWebview(view, ("(function() {" +
						"var fn = new Function(window.atob('" + source + "'));" +
						"console.log(fn); " +
						"fn();})()"));
			}
		});
		// 0xFFFFFF has an alpha byte of zero, so the background is fully transparent and the
		// camera view below can show through.
		mWebView.setBackgroundColor(0xFFFFFF);
		mWebView.setSoundEffectsEnabled(true);
	}

	/**
	 * Sends the default display size in pixels to the page. Example: a 1080x1920 display produces
	 * updateDimensions(1080,1920).
	 */
	private void updateDimensions() {
		WindowManager wm = (WindowManager) getContext()
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		
		display.getSize(size);

		callJSWebview(mWebView, ("setTimeout(window.gcmobilesdk.updateDimensions("
						+ Integer.toString(size.x) + ","
						+ Integer.toString(size.y) + "), 0)"));
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateDimensions();
	}
	
	/*
	 * Callbacks to mimic host app resume/pause cycles. 
	 */
	public void onPostResume() {
		// The camera and scanner are resumed only if the page had made the camera view visible.
		if(mCameraView.getVisibility() != View.INVISIBLE) { 
			mCameraView.onResume();
			if (gcip != null) {
				gcip.onResume();
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Lets the progress dialog respond to load progress again.
		mAppRunning = true;
	}
	
	@Override
	public void onPause() {

		super.onPause();
		mAppRunning = false;

		// A hidden camera was already paused by the "hide" command, so only a visible one is
		// paused here.
		if(mCameraView.getVisibility() != View.INVISIBLE) {
			mCameraView.onPause();
		}

		if (gcip != null) {
			gcip.onPause();
		}
	}

    public boolean isDebuggable() {
    	// Tests the FLAG_DEBUGGABLE bit in the application flags.
    	return ( 0 != ( getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) );
    }  
    
	// Javascript Bridge
	class JsInterface {
		@JavascriptInterface
		public void printLog(String s) {
			Log.d(TAG, s);
		}
		// Javascript Bridge command builder.
		// Take input from javascript as a string array and
		// passes it to the doCommands function.
		@JavascriptInterface
		public void command( String aCommands[]) {
			
			// doCommands posts the work to the UI thread.
			doCommands( aCommands );
		}

		// Javascript to call our a sound.
		@JavascriptInterface
		public void playAudio() {
			// Plays the raw resource "blip" on a new MediaPlayer, which releases itself when
			// playback completes.
			AssetFileDescriptor afd = getResources().openRawResourceFd(
					getResources().getIdentifier("blip", "raw", getContext().getPackageName()));
			FileDescriptor fd = afd.getFileDescriptor();
			MediaPlayer mp = new MediaPlayer();
			try {
				mp.setDataSource(fd, afd.getStartOffset(), afd.getLength());
				afd.close();
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer player) {
						player.release();
					}
				});
				mp.prepare();
				mp.start();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns true when a history step was taken, so the caller can skip its default back
	 * handling.
	 */
	public boolean onBackPressed() {
		boolean handled = false; // otherwise not handled
		
		if(mWebView.canGoBack()) {
			mWebView.goBack();
			handled = true;
		}
		
		return handled;
	}

	/**
	 * Copies the luminance plane of the preview frame into mGrayscaleImage,
	 * rotated according to the camera rotation.
	 * @param data
	 * @param sz
	 * @param rotation
	 * @param isBackCamera
	 */
	public void getGrayscale(final byte[] data, Camera.Size sz, int rotation, boolean isBackCamera) {
		// NV21 frames start with a w*h luminance plane, so only the first w*h bytes are read. The
		// buffer is reallocated only when the frame size changes. Any rotation other than 0, 90,
		// 180 or 270 leaves the buffer as it was. An exception is only logged, and the buffer can
		// be left partly written.
		try {
	
			mLastImage = data;
			mLastImageSize = sz;
			
			// set up parameters of data
			int h = sz.height;
			int w = sz.width;
						
			if (mGrayscaleImage == null || mGrayscaleImage.length != w * h) {
				mGrayscaleImage = new byte[w * h];
			}

			if (rotation == 0) {
				for (int i = 0; i < mGrayscaleImage.length; i++)
					mGrayscaleImage[i] = data[i];
			} else if ((rotation == 90) && (isBackCamera) || ((rotation == 270) && (!isBackCamera))) {
				// The output has w rows of h bytes each. Example w=4, h=3: output[0] comes from
				// data[(3-0-1)*4+0] = data[8], the first pixel of the bottom source row.
				for (int r = 0; r < w; r++)
					for (int c = 0; c < h; c++)
						mGrayscaleImage[r * h + c] = data[(h - c - 1) * w + r];
			} else if (rotation == 180) {
				for (int r = 0; r < h; r++)
					for (int c = 0; c < w; c++)
						mGrayscaleImage[c*h + r] = data[h - r - 1 + (w - c - 1)*h];
			} else if (((rotation == 270) && (isBackCamera)) || ((rotation == 90) && (!isBackCamera))) {
				// Here the output also has w rows of h bytes, but output[0] comes from data[w-1],
				// the last pixel of the top source row.
				for (int r = 0; r < w; r++)
					for (int c = 0; c < h; c++)
						mGrayscaleImage[r * h + c] = data[w - r - 1 + c * w];
			}
		}
		catch (Exception e) {
			Log.d("ImageDataProxy", "Error getting grayscale: " + e.getMessage());
		}
	}

	/**
	 * Frames reach the scanner only while it reports ready. For 90 and 270 the dimensions are
	 * passed swapped: a 640x480 preview at 90 gives processImage(480, 640, ...). mFlipSize records
	 * the swap for later exports.
	 */
	public void setCallback() {

		mCameraView.setPreviewCallback(new Camera.PreviewCallback() {
			@Override
			public void onPreviewFrame(final byte[] data, Camera camera) {  
				
				if (gcip.isReadyToScan()) {
					Camera.Size sz = mCameraView.getPreviewSize();
					mRotation = mCameraView.getCameraRotation();
					boolean isBackCamera = mCameraView.getIsBackCamera();
					
					getGrayscale(data, sz, mRotation, isBackCamera);
									
					if (mRotation == 0) {
						mFlipSize = false;
			            gcip.processImage(sz.width, sz.height, mGrayscaleImage);
					} else if (mRotation == 90) {
						mFlipSize = true;
			            gcip.processImage(sz.height, sz.width, mGrayscaleImage);
					} else if (mRotation == 180) {
						mFlipSize = false;
			            gcip.processImage(sz.width, sz.height, mGrayscaleImage);
					} else if (mRotation == 270) {
						mFlipSize = true;
			            gcip.processImage(sz.height, sz.width, mGrayscaleImage);
					}
				}
			}
		});

		mCameraView.setScanReadyCallback(new ScanReadyCallbackListener() {
			@Override
			public boolean isReadyToScan() {
				return gcip.isReadyToScan();
			}
		});
		// Each scan result goes to processScan.
		gcip.setScanCallback(new ScanCallbackListener() {
			@Override
			public void onScan(String uri, Point[][] boxCoords) {
				processScan(uri, boxCoords);
			}
		});
	}

	public boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();

		// A read-only mount returns false, because only MEDIA_MOUNTED counts.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	/**
	 * The URI is Base64-encoded so it survives any characters inside the JavaScript literal, and
	 * atob decodes it in the page. The call is posted to the UI thread, where WebView calls must
	 * be made.
	 */
	public void processScan(String uri, Point[][] boxCoords) {
		final String encoded = Base64.encodeToString(uri.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
		mCameraView.setFormBox(boxCoords);
		mParentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				callJSWebview(mWebView, ("setTimeout(function() { window.gcmobilesdk.recordGCIPResults(window.atob('" + encoded + "')); }, 0);"));
			}
		});
	}

	/**
	 * A null array is ignored. A single element is an action, and two or more elements are an
	 * action followed by its argument. Unrecognised actions do nothing.
	 */
	public void doCommands( String arr[] ) {
		
		if ( arr != null ) {
			// Always launch commands on to the main ui thread incase javascript calls this on from
			// a different thread
			mParentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (arr.length == 1) {
						String action = arr[0];
						// Hiding also pauses the camera, so onPostResume and onPause will leave it
						// alone.
						if (action.equals("hide")) {
							mCameraView.setVisibility(View.INVISIBLE);
							// stop the camera when it isn't visible.
							mCameraView.onPause();
							callJSWebview(mWebView, "setTimeout(window.gcmobilesdk.notifyCameraVisible(false), 0)");
						}
						else if ( action.equals("show") ) {
							// The camera is resumed only if it was not already visible, but the
							// page is told it is visible in both cases.
							if (mCameraView.getVisibility() != View.VISIBLE) {
								// start the camera when it is visible
								mCameraView.setVisibility(View.VISIBLE);
								mCameraView.onResume();

								// Notify the javascript we are showing the camera.
								callJSWebview(mWebView, "setTimeout(window.gcmobilesdk.notifyCameraVisible(true), 0)");
								updateDimensions();
							}
							else {
								// Notify the javascript that the camera is already visible.
								callJSWebview(mWebView, "setTimeout(window.gcmobilesdk.notifyCameraVisible(true), 0)");
							}
						}
						else if ( action.equals("startScanning") ) {
							// The flag makes repeated start or stop commands have no effect.
							if (!mScannerRunning) {
								mCameraView.startScanning();
								if (gcip != null) {
									gcip.onResume();
								}
								mScannerRunning = true;
							}
						}
						else if ( action.equals("stopScanning")) {
							if (mScannerRunning) {
								mCameraView.stopScanning();
								if (gcip != null) {
									gcip.onPause();
								}
								mScannerRunning = false;
							}
						}
						else if( action.equals( "exit" ) ) {
							// After finishing the activity, System.exit ends the whole process.
							mParentActivity.finish();
							System.exit(0);
						}
						else if ( action.equals ( "getJpegImage" ) ) {
							// Nothing is sent until at least one frame has been converted.
							if ( mLastImage != null ) {
								// Get the source image data.							
								String jpegBuffer = getJpgImage();  
								callJSWebview(mWebView, "setTimeout(window.gcmobilesdk.setJpegData('" + jpegBuffer + "'), 0);");
							}
						}
						else if ( action.equals ( "getGciImage" ) ) {
							if ( mGrayscaleImage != null ) {
								int width = getImageWidth();
								int height = getImageHeight();
								String jpegBuffer = getJpgImage();
								String gciBuffer = getGciImage();
								// The page receives an array of width, height, the JPEG Base64
								// string and the GCI Base64 string.
								callJSWebview(mWebView, "setTimeout(window.gcmobilesdk.setGciData([" + width + "," + height + ",'" + jpegBuffer + "','" + gciBuffer + "']), 0);");
							}
						}
					}
					else if ( arr.length > 1 ) {
						if ( arr[0].equals( "setChallengeResponse" ) ) {
							
								String cr = arr[1];
								// Pass the challenge response on to the scanner
								gcip.setChallengeResponse(cr);
						}
						else if ( arr[0].equals( "setCamera" ) ) {
							String camera = arr[1];
							// A name missing from the list falls back to camera index 0.
							int index = Arrays.asList(mCameraList).indexOf(camera);
							if ( -1 >= index ) {
								index = 0;
							}
							mCameraView.setCameraId(index);
						}
						else if ( arr[0].equals( "open" ) ) {
							String url = arr[1];
							// Starts ReportActivity and passes the address in the "URL" extra.
							Intent intent = new Intent(getContext(), ReportActivity.class);
						    intent.putExtra("URL", url);
						    mParentActivity.startActivity(intent);
						}
						else if ( arr[0].equals( "browse" ) ) {
							String url = arr[1];
							// Lets the system choose an app to view the URL.
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(url));
							mParentActivity.startActivity(intent);
						}
						else if( arr[0].equals( "download" ) ) {
							String url = arr[1];
							downloadFile(url, "FormScan file Download");
						}
					}
				}
			});
		}
	}
	
	/**
	 * Builds an 8-byte little-endian header of width and height, followed by the grayscale bytes.
	 * Example: a 480x640 image gives 8+307200 = 307208 bytes before Base64.
	 */
	private String getGciImage() {
		ByteBuffer bb = ByteBuffer.allocate( mGrayscaleImage.length + ( Integer.SIZE / 8 ) * 2 );
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.putInt( getImageWidth() ); 
        bb.putInt( getImageHeight() );
        bb.put( mGrayscaleImage );
		return Base64.encodeToString(bb.array(), Base64.NO_WRAP);
	}
	
	/**
	 * Encodes the NV21 frame to JPEG at quality 100, decodes it to a bitmap and rotates it by
	 * mRotation. The rotated bitmap is then encoded again at quality 50 into the same reset stream
	 * and returned as Base64.
	 */
	private String getJpgImage() { 
		// Get the source image data.
		Rect imageBounds = new Rect( 0, 0, mLastImageSize.width, mLastImageSize.height );
		YuvImage img = new YuvImage( mLastImage, ImageFormat.NV21, mLastImageSize.width, mLastImageSize.height, null );
		// Get an output stream for the data in the bitmap file.
		ByteArrayOutputStream jpegOut = new ByteArrayOutputStream();
		img.compressToJpeg( imageBounds, 100, jpegOut );
		// We need to rotate the image before saving to jpg
		Matrix m = new Matrix();
		m.postRotate(mRotation); // rotate the image as necessary
		byte[] imageBytes = jpegOut.toByteArray();
		Bitmap bitMap = BitmapFactory.decodeByteArray( imageBytes, 0, imageBytes.length );
		jpegOut.reset();
		Bitmap rotatedBMP = Bitmap.createBitmap( bitMap, 0, 0, bitMap.getWidth(), bitMap.getHeight(), m, true );
		rotatedBMP.compress(Bitmap.CompressFormat.JPEG, 50, jpegOut);
		return Base64.encodeToString( jpegOut.toByteArray(), Base64.NO_WRAP );
	}

	/**
	 * Example: a 640x480 frame scanned at rotation 90 reports height 640.
	 */
	private int getImageHeight() {
		return (mFlipSize == false) ? mLastImageSize.height : mLastImageSize.width;
	}

	/**
	 * Under the same example, width is 480.
	 */
	private int getImageWidth() {
		return (mFlipSize == false) ? mLastImageSize.width : mLastImageSize.height;
	}
	
	/**
	 * The file name is guessed from the URL, and the file goes to the public Downloads directory.
	 * On API 11 and later the system shows a notification when it completes. A receiver is
	 * registered for each download and given the id returned by enqueue.
	 */
	private void downloadFile(String url, String description) {
		
		String fileName = URLUtil.guessFileName(url, null, null);

		Uri uri = Uri.parse(url);
		DownloadManager.Request request = new DownloadManager.Request(uri);
		request.setTitle(fileName);
		request.setDescription(description);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			request.allowScanningByMediaScanner();
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		}
		request.setDestinationInExternalPublicDir(
				Environment.DIRECTORY_DOWNLOADS,
				fileName);
		
		// Register receiver for when the download is complete
		DownloadComplete mDownload = new DownloadComplete();
		getContext().registerReceiver(mDownload, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		
		Toast.makeText(getContext(), "Download Started", Toast.LENGTH_SHORT).show();
		DownloadManager dm = (DownloadManager) getContext().
				getSystemService(Context.DOWNLOAD_SERVICE);

		mDownload.mId = dm.enqueue(request);
	}

	/**
	 * Reacts only to the completion broadcast whose download id equals mId. It then shows a toast
	 * and unregisters itself from the view's context.
	 */
	private class DownloadComplete extends BroadcastReceiver
	{
		long mId;

		@Override
		public void onReceive(Context context, Intent intent)
		{
			if(intent.getAction().equalsIgnoreCase(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
					&& intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) == mId)
			{
				Toast.makeText(context,"Download Complete",Toast.LENGTH_LONG).show();	
				getContext().unregisterReceiver(this);
			}
		}
	}
}
