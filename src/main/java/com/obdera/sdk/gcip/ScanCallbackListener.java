package com.obdera.sdk.gcip;

import android.graphics.Point;

/**
 * Notified by GCIPAndroid when a scan has been read
 */
public interface ScanCallbackListener {
	void onScan(String uri, Point[][] box);
}
