/*
 * Runs a native image-reading library, loaded in the static initializer, on one background worker
 * thread. Callers poll isReadyToScan and hand camera frames to processImage. The worker takes the
 * latest pending frame, calls the native readImage and getLastScan, and passes any non-empty
 * result with its box corners to the registered listener. setup initializes the native side and
 * starts the worker paused, so onResume must be called before frames are read. finalize stops the
 * worker and calls the native finit.
 */
package com.obdera.sdk.gcip;

import android.graphics.Point;
import android.util.Log;

import java.lang.ref.WeakReference;

public class GCIPAndroid {
	private static class GCIPThread implements Runnable {
		// weak, so that the running thread doesn't keep its GCIPAndroid from being finalized
		private WeakReference<GCIPAndroid> gcip = null;
		private Object mPauseLock = null;
		private boolean mPaused;
		private boolean mFinished;
		private byte[] nextScanData;
		private int width, height;
		
		public GCIPThread(GCIPAndroid gcipAndroid) {
			super();
			gcip = new WeakReference<GCIPAndroid>(gcipAndroid);
			mPauseLock = new Object();
			mPaused = false;
			mFinished = false;
		}
		
		/**
		 * Only one frame is held: a frame not yet taken by the worker is replaced, and the array
		 * reference is kept rather than copied.
		 */
		public synchronized void processImage(int w, int h, byte[] data) {
			nextScanData = data;
			width = w;
			height = h;
		}

		public synchronized boolean isReadyToScan() {
			boolean isReady = false;
			
			// Ready only when no frame is pending and enough time has passed since the last read
			// started. Example: last result 15 s ago gives 2 FPS, so ready after more than 500 ms;
			// over 20 s needs 1000 ms; otherwise 100 ms.
			if (nextScanData == null) {
				// lower the frame rate when nothing has been scanned for a while
				int maxFPS = 10;
				long now = System.currentTimeMillis();
				long timeSinceLastScan = now - lastScanTime;
				long timeSinceLastProcess = now - lastProcessTime;

				if (timeSinceLastScan > 20000) {
					maxFPS = 1;
				}
				else if (timeSinceLastScan > 10000) {
					maxFPS = 2;
				}

				if (timeSinceLastProcess > 1000 / maxFPS) {
					isReady = true;
				}
			}

			return isReady;
		}
		
		public void onPause() {
			synchronized (mPauseLock) {
				mPaused = true;
			}
		}

		public void onResume() {
			synchronized (mPauseLock) {
				mPaused = false;
				mPauseLock.notifyAll();
			}
		}
		
		public void stopThread() {
			synchronized (mPauseLock) {
				mFinished = true;
				// Clearing mPaused and notifying wakes a paused worker so it can see mFinished and
				// leave its loop.
				mPaused = false;
				mPauseLock.notifyAll();
			}
		}
		
		int processCount = 0;
		long processTotal = 0;
		volatile long lastProcessTime = 0;
		volatile long lastScanTime = 0;

		@Override
		public void run() {
			long taskLoopTime = 0;
			byte[] scanData = null;
	        int w = 0, h = 0;
	        String res = "";

			Log.i(LCAT, "GCIP thread starting");

	        while (mFinished == false && Thread.interrupted() == false) {
	        	try {
					synchronized (mPauseLock) {
				    	// Waiting inside a loop re-checks the flag after each wakeup.
				    	while (mPaused == true && Thread.interrupted() == false) {
				    		mPauseLock.wait();
						}
			    	}

		        	synchronized (this) {
		        		// The frame is taken and cleared under the same monitor processImage uses,
		        		// so a frame arriving mid-read waits for the next iteration.
		        		if (nextScanData != null) {
		        			taskLoopTime = 0;
		        			scanData = nextScanData;
		        			w = width;
		        			h = height;
		        			nextScanData = null;
		        		}
		        	}
		        	
		        	if (scanData != null) {
		        		GCIPAndroid gcip = this.gcip.get();
		        		// The owner has been collected, so the worker ends.
		        		if (gcip == null) {
		        			break;
		        		}
		        		long start = System.currentTimeMillis();
		        		Point[][] box = gcip.readImage(w, h, scanData);
		        		res = gcip.getLastScan();
		        		long now = System.currentTimeMillis();
		        		taskLoopTime += now - start;
		        		
		        		processCount++;
		        		processTotal += (now - start);
		        		// Start times, not end times, feed the rate limit in isReadyToScan.
		        		lastProcessTime = start;

		        		if (res.isEmpty() == false) {
		        			gcip.onScan(res, box);
		        			lastScanTime = start;
		        		}

		        		scanData = null;
		        	}

	        		// Paces the loop to about 30 ms: a 12 ms read sleeps 18 ms. At 30 ms or more
	        		// it sleeps a full 30 ms only if the last result was empty, since scanData is
	        		// already null here.
	        		if (taskLoopTime < 30) {
	        			Thread.sleep(30 - taskLoopTime);
	        			taskLoopTime = 0;
	        		} else if (scanData == null && res.isEmpty() == true) {
	        			Thread.sleep(30);
	        			taskLoopTime = 0;
	        		}
		        } catch (InterruptedException e) {
					// stopThread sets mFinished, which ends the loop
				}
	        }

			Log.i(LCAT, "GCIP thread stopping");
		}
	}

	static {
		System.loadLibrary("GCIP_Android");
	}

	private static final String LCAT = "GCIPAndroid";

	GCIPThread gcipThread = null;
	Thread scanThread = null;
	
	protected void setup() {
		// Native init runs before the worker exists, and the worker is paused right after
		// starting.
		init();
		gcipThread = new GCIPThread(this);
		scanThread = new Thread(gcipThread);
		scanThread.start();
		gcipThread.onPause();
	}

	public GCIPAndroid() {
		super();
		setup();
	}
	
	public GCIPAndroid(String debugDirectory) {
		super();
		// An empty string leaves debug off, and a non-empty one sets the native debug directory.
		if (debugDirectory.isEmpty() == false) {
			debug = true;
			setDebugDir(debugDirectory);
		}
		setup();
	}

	@Override
	protected void finalize() throws Throwable {
		// The worker is stopped and interrupted before the native finit releases the library
		// state.
		if (gcipThread != null) {
			gcipThread.stopThread();
		}
		if (scanThread != null) {
			scanThread.interrupt();
		}

		finit();
		super.finalize();
	}

	public int _id = 0;
	public boolean debug = false;

	protected Point[] makePoint(int x1, int y1, int x2, int y2, int x3, int y3,
			int x4, int y4) {
		// Four coordinate pairs become a four-element array in argument order.
		Point[] ret = { new Point(x1, y1), new Point(x2, y2),
				new Point(x3, y3), new Point(x4, y4) };
		return ret;
	}

	// JNI functionality
	public native Point[][] readImage(int width, int height, byte[] yuv);

	public native String getChallenge();
	public native String getLastScan();

	public native void setChallengeResponse(String sig);

	public native void setDebugDir(String path);

	public native void init();

	public native void finit();

	// listener notified when a scan has been read
	private ScanCallbackListener scanCb;

	// scan message callback
	public void setScanCallback(ScanCallbackListener cb) {
		scanCb = cb;
	}

	/**
	 * The listener is optional and is called on the worker thread.
	 */
	private void onScan(String s, Point[][] box) {
		if (scanCb != null)
			scanCb.onScan(s, box);

	}
	
	public boolean isReadyToScan() {
		// Reports not ready when no worker has been created.
		return gcipThread != null ? gcipThread.isReadyToScan() : false;
	}

	public void processImage(int w, int h, byte[] data) {
		gcipThread.processImage(w, h, data);
	}

	public void onPause() {
		if (gcipThread != null) {
			gcipThread.onPause();
		}
	}
	
	public void onResume() {
		if (gcipThread != null) {
			gcipThread.onResume();
		}
	}
}
