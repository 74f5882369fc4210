package com.obdera.sdk;

/**
 * Implemented by the activity hosting a GCWebView, which tells it when the page fails to load
 */
public interface OnErrorListener {
	void onError(String msg);
}
