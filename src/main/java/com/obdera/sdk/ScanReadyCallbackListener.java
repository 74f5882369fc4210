package com.obdera.sdk;

/**
 * Asked by GCCameraView whether the scanner is ready for another frame
 */
public interface ScanReadyCallbackListener {
	boolean isReadyToScan();
}
