/*
 * Shows a legacy Camera preview with an overlay for drawing outlines. Two stacked TextureViews are
 * used: the lower one holds the camera preview, and the transparent upper one is drawn on by a
 * RenderingThread. When the camera texture becomes available, the view opens the selected camera
 * and sets YV12 preview, continuous focus and the largest preview size that fits 480x640. It then
 * starts an ImageThread, which about every 33 ms asks for one preview frame for the preview
 * callback when the scan-ready listener agrees. The RenderingThread redraws the latest form box
 * every 150 ms. The form box, its display count and the camera rotation are static, so all
 * instances and both threads share them, with mSyncObject guarding the box.
 */
package com.obdera.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.util.List;

public class GCCameraView extends FrameLayout implements TextureView.SurfaceTextureListener{
	private static final String LCAT = "GCCameraView";
		
	/**
	 * Each setFormBox allows this many drawing passes; at 150 ms per pass, 5 passes keep an
	 * outline visible for about 750 ms unless a new box arrives.
	 */
	private static final int DISPLAY_COUNT = 5;
	/**
	 * Set in startCamera and read by RenderingThread to choose which axis maps to 640 and which to
	 * 480.
	 */
	private static int mCameraRotation;
	
	//form box
	private static Point[][] mFormBox = null;
	private static int mDisplayBoxCount = DISPLAY_COUNT;
	private static Object mSyncObject = new Object();
	
	//preview callback listener
	private PreviewCallback pvCallback = null;
	/**
	 * Gate for ImageThread: no frame is requested unless this listener is set and reports ready.
	 */
	private ScanReadyCallbackListener mScanReadyCB = null;
	
	private boolean mIsBackCamera = true;
	
	/**
	 * Null until the first one-shot frame after each camera open, then cached; stopCamera clears
	 * it.
	 */
	public Size mImageSize;
	
	//views
	private TextureView mDrawView = null;
	private TextureView mCameraView = null;
	
	//camera variables
	private Camera mCamera;
	/**
	 * True only between a successful startPreview and stopPreview or stopCamera; getImageData and
	 * setCameraId depend on it.
	 */
	private boolean inPreview = false;
	/**
	 * Set once the preview size is applied; cleared on release so a reopened camera is sized
	 * again.
	 */
	private boolean cameraConfigured = false;
	/**
	 * False while a one-shot frame is pending, so ImageThread never queues a second request on top
	 * of it.
	 */
	private boolean mOneShotReady = true;
	private boolean mCameraStarted = false;
	/**
	 * Camera id passed to Camera.open; it starts at 0.
	 */
	private int mSelectedCamera;
	
	/**
	 * Creates a camera surface view to render the raw input from the camera
	 * Use setPreviewCallback to get the data for OCR
	 * @param context
	 */
	public GCCameraView(Context context) {
		super(context);

		mDrawView = new TextureView(context);
		mDrawView.setOpaque(false);
        mDrawView.setAlpha(0.99f);
        mDrawView.setBackgroundColor(Color.TRANSPARENT);
        
        mCameraView = new TextureView(context);
        mCameraView.setSurfaceTextureListener(this);

        addView(mCameraView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
        // Added after the camera view so the FrameLayout draws the overlay above the preview.
        addView(mDrawView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
	}
	
	/**
	 * Only works with an open camera and the autofocus feature; after one autofocus pass, whether
	 * it succeeded or not, it switches to a continuous mode if the camera supports one.
	 */
	public void focusCamera(){
		if(mCamera != null){
			if (getContext().getPackageManager().
					hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS)){
				
				mCamera.autoFocus(new AutoFocusCallback() {
					@Override
					public void onAutoFocus(boolean success, Camera camera) {
						Camera.Parameters p = camera.getParameters();
						List<String> focusModes = p.getSupportedFocusModes();
						
						if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
							p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
						} else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
							p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
						}
						
						camera.setParameters(p);
					}
				});
			}
		}
	}
	
	public void setPreviewCallback(PreviewCallback cb){
		pvCallback = cb;
	}
	
	public void setScanReadyCallback(ScanReadyCallbackListener cb){
		mScanReadyCB = cb;
	}
	
	public Size getPreviewSize(){
		return mImageSize;
	}
	
	/**
	 * Starts the callbacks to provide the preview image data
	 * and start the callbacks to draw anchors
	 */
	public void startScanning(){
		if(mRenderThread != null){
			mRenderThread.onResume();
		}
		if(mImageGrabber !=null){
			// Resets the flag so grabbing can start again even if an earlier one-shot frame never
			// arrived.
			mOneShotReady = true;
			mImageGrabber.onResume();
		}
	}
	
	/**
	 * Determines whether a scan can be initiated
	 * using the scancallback if set
	 * 
	 * @return
	 */
	public boolean isScanReady(){
		// Returns false while a one-shot frame is still pending or when no listener is set.
		if(mScanReadyCB != null && mOneShotReady){
			return mScanReadyCB.isReadyToScan();
		}
		
		return false;
	}

	/**
	 * Uses the oneshot camera method to get the preview 
	 * this will request a new data from the camera
	 */
	public synchronized void getImageData(){
		// Synchronized on the view, the same monitor as stopCamera, so the camera cannot be
		// released between the check and the callback request.
		if(mCamera !=null && inPreview){
			mOneShotReady = false;
			mCamera.setOneShotPreviewCallback(new PreviewCallback() {
				
				@Override
				public void onPreviewFrame(byte[] data, Camera cam) {
					mOneShotReady = true;
					// The preview size is read once per camera open and cached for getPreviewSize.
					if(mImageSize == null){
						Camera.Parameters p = mCamera.getParameters();		
						mImageSize = p.getPreviewSize();
					}
					
					if(pvCallback != null){
						pvCallback.onPreviewFrame(data, cam);
					}
				}
			});
		}
	}
	
	/**
	 * Stops the callbacks to get the preview image data 
	 * and stops the callbacks to get draw anchors
	 */
	public void stopScanning(){
		// Pauses both threads without ending them; startScanning or onResume wakes them again.
		if(mCamera != null){
			mCamera.setPreviewCallback(null);
		}
		if(mRenderThread != null){
			mRenderThread.onPause();
		}
		if(mImageGrabber != null){
			mImageGrabber.onPause();
		}
	}
	
	private ImageThread mImageGrabber;
	private RenderingThread mRenderThread;

	//create and configure the camera and set it as the preview
	private void initPreview() {
		// Target bounds for getBestPreviewSize, which also accepts sizes in the swapped
		// orientation.
		int width = 480;
		int height = 640;
		
		// Without a surface texture nothing is configured, so cameraConfigured stays false and
		// startPreview skips the camera; onSurfaceTextureAvailable later calls startCamera again.
		if (mCamera!=null && mCameraView.getSurfaceTexture() != null) {
			try {
				mCamera.setPreviewTexture(mCameraView.getSurfaceTexture());

				Camera.Parameters p = mCamera.getParameters();
				p.set("orientation", "portrait");
				p.set("rotation", 90);
				p.setPreviewFormat(ImageFormat.YV12);
				List<String> focusModes = p.getSupportedFocusModes();
				if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
					p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				} else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
					p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
				}
				mCamera.setParameters(p);
				startScanning();
			} catch (Throwable t) {
				// A failure here is only logged, and sizing below is still attempted.
				Log.e(LCAT, "Exception in setPreviewDisplay()", t);
			}

			// If no supported size fits, the flag stays false and startPreview never starts the
			// camera.
			if (!cameraConfigured) {
				Camera.Parameters parameters = mCamera.getParameters();
				Size size = getBestPreviewSize(width, height, parameters);

				if (size != null) {
					parameters.setPreviewSize(size.width, size.height);
					mCamera.setParameters(parameters);
					cameraConfigured = true;
				}
			}
		}
	}

	private void startPreview() {
		if (cameraConfigured && mCamera != null) {
			mCamera.startPreview();
			inPreview = true;
		}
		if(mRenderThread != null){
			mRenderThread.onResume();
		}
		if(mImageGrabber != null){
			mOneShotReady = true;
			mImageGrabber.onResume();
		}
		
	}
	
	/**
	 * Start the threads needed to render the anchors
	 * as well as retrieving the image data for GCEngine
	 */
	public void onResume(){
		// startCamera reopens the camera from scratch before the threads are resumed.
		startCamera();
		
		if(mRenderThread != null){
			mRenderThread.onResume();
		}
		if(mImageGrabber != null){
			mOneShotReady = true;
			mImageGrabber.onResume();
		}
	}
	
	/**
	 * Stop the threads needed to render the anchors
	 * as well as retrieving the image data for GCEngine
	 */
	public void onPause(){
		stopCamera();
		if(mRenderThread != null){
			mRenderThread.onPause();
		}
		if(mImageGrabber != null){
			mImageGrabber.onPause();
		}
	}

	private void stopPreview() {
		if (inPreview && mCamera!=null) {
			mCamera.stopPreview();
			inPreview = false;
		}
		if(mRenderThread != null){
			mRenderThread.onPause();
		}
		if(mImageGrabber != null){
			mImageGrabber.onPause();
		}
	}
	
	/**
	 * Because stopCamera always clears mCameraStarted and mCamera, the branch below always runs,
	 * so each call releases and reopens the camera.
	 */
	private void startCamera(){
		stopCamera();
		if(!mCameraStarted){
			if(mCamera == null){				
				mCameraRotation = calculateCameraRotation(mSelectedCamera, this);
				mCamera = getCameraInstance(mSelectedCamera, mCameraRotation);
				mIsBackCamera = isBackCamera();
				if (!mIsBackCamera){
					// The front camera preview is mirrored horizontally.
					mCameraView.setScaleX(-1);
				}else{
					mCameraView.setScaleX(1);
				}
			}
			
			initPreview();
			startPreview();
			mCameraStarted = true;
			mOneShotReady = true;
		}
	}
	
	/**
	 * Clears callbacks and stops the preview only while previewing, then always releases the
	 * camera and resets the per-camera state.
	 */
	private synchronized void stopCamera(){
		if (mCamera!=null) {
			if (inPreview) {	
				mCamera.setPreviewCallback(null);
				stopScanning();
				stopPreview();
			}
			mCamera.release();
			mCamera=null;
			
			inPreview = false;
			cameraConfigured = false;
			mImageSize = null;
		}
		mCameraStarted = false;
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
			int height) {
		// New threads are made on each available texture; the previous ones are ended in
		// onSurfaceTextureDestroyed.
		startCamera();
		mRenderThread = new RenderingThread(mDrawView);
		mRenderThread.start();
		
		mImageGrabber = new ImageThread(this);
		mImageGrabber.start();		
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		stopCamera();
		if(mRenderThread != null){
			mRenderThread.stopRendering();
		}
		if(mImageGrabber != null){
			mImageGrabber.stopThread();
		}
		// Returning true lets the TextureView release the SurfaceTexture itself.
		return true;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		// A size change reopens and reconfigures the camera.
		startCamera();		
	}


	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
		
	}

	/**
	 * Picks the supported size with the largest area that fits width x height in either
	 * orientation. With 480x640, 640x480 fits by the swapped test, but 720x480 fails both. Ties
	 * keep the earlier size, and it returns null if none fit.
	 */
	private Camera.Size getBestPreviewSize(int width, int height,
			Camera.Parameters parameters) {
		Camera.Size result = null;

		for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
			if ((size.width<=width && size.height<=height) ||
					(size.width<=height && size.height<=width)) {
				if (result == null) {
					result = size;
				} else {
					int resultArea = result.width * result.height;
					int newArea = size.width * size.height;

					if (newArea > resultArea)
						result = size;
				}
			}
		}

		return result;
	}
	
    /**
     * Example: a back camera with orientation 90 on a display at rotation 0 gives
     * (90-0+360)%360=90, while a front camera with orientation 270 at rotation 90 gives
     * (270+90)%360=0, then (360-0)%360=0.
     */
    public int calculateCameraRotation(int cameraId, View v){
    	CameraInfo info = new CameraInfo();
    	
    	Camera.getCameraInfo(cameraId, info);
    	int result;
        WindowManager windowManager = (WindowManager) v.getContext().getSystemService(Context.WINDOW_SERVICE);

        int rotation = windowManager.getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }

        if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;
        } else {
            result = (info.orientation - degrees + 360) % 360;
        }
        return result;
    }
    
    /**
     * Opens the selected camera and sets its display orientation
     * 
     * @param selectedCamera
     * @param rotation
     * @return
     */
	public static Camera getCameraInstance(int selectedCamera, int rotation){
        // Returns null if Camera.open throws; if only setDisplayOrientation throws, the opened
        // camera is returned without that orientation.
        Camera c = null;
        try {   
            c = Camera.open(selectedCamera);
            c.setDisplayOrientation(rotation);
        }
        catch (Exception e){
        	Log.d(LCAT, "Error creating camera: " + e.getMessage());
        }
        return c;
    }
    
    /**
     * Gets the default back facing camera
     * @return
     */
    public static Camera getDefaultBackFacingCameraInstance(){
    	return getDefaultCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
    }
    
    /**
     * Gets the default front facing camera
     * @return
     */
    public static Camera getDefaultFrontFacingCameraInstance(){
    	return getDefaultCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }
    
	/**
	 * Opens the first camera id with the requested facing, and returns null when none matches or
	 * opening fails.
	 */
	private static Camera getDefaultCamera(int position) {
	     try{
	        int numberOfCameras = Camera.getNumberOfCameras();
	        
	        CameraInfo cameraInfo = new CameraInfo();
	        for (int i = 0; i < numberOfCameras; i++) {
	            Camera.getCameraInfo(i, cameraInfo);
	            if (cameraInfo.facing == position) { // open the first camera with the requested facing
	                return Camera.open(i);
	            }
	        }
	     }
	     catch (Exception e){
	    	 Log.d(LCAT, "Error creating camera: " + e.getMessage());
	     }
			
	    return null;
    }
    
    /**
     * Labels cameras in id order, and the second and later cameras of one facing get a number. For
     * example, back, front, back gives "Back Camera", "Front Camera", "Back Camera #2".
     */
    public static String[] getCameraList(){
        int numberOfCameras = Camera.getNumberOfCameras();
        int idx = 0;
        int back = 1;
        int front = 1;
        String[] result = new String[numberOfCameras];
        
        CameraInfo cameraInfo = new CameraInfo();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) { 
            	front++;
            	result[idx++] = "Front Camera";
            	if(front > 2){
            		result[idx - 1] += " #" + (front - 1);
            	}
            } else {
            	back++;
            	result[idx++] = "Back Camera";
            	if(back > 2){
            		result[idx - 1] += " #" + (back - 1);
            	}
            }
        }
        
        return  result;
    }
    
    /**
     * Set the drawing box objects that needs to be drawn on top of the video
     * @param box
     */
    public void setFormBox(Point[][] box)
    {
    	// Points are in 640x480 preview coordinates (480x640 when rotated), and at most four
    	// corners per box are drawn; resetting the count restarts the display window.
    	synchronized(mSyncObject){
    		mFormBox = box;
    		mDisplayBoxCount = DISPLAY_COUNT;
    	}
    }
    
    /**
     * Sets the camera Id
     * 
     * @param cameraId
     */
    public void setCameraId(int cameraId){
    	// Only reopens the camera while previewing; otherwise the new id is used on the next
    	// startCamera.
    	if (cameraId != mSelectedCamera){
    		mSelectedCamera = cameraId;
    		if (inPreview){
    			stopCamera();
    			startCamera();
    		}
    	}
    }
    
    /**
     * Gets the Camera Rotation
     * 
     * @return
     */
    public int getCameraRotation(){
    	return mCameraRotation;
    }
    
    /**
     * Is Current Camera the back 
     * 
     * @return
     */
    public boolean getIsBackCamera(){
    	return mIsBackCamera;
    }

    /**
     * Determines if the current camera is the back camera
     * 
     * @return
     */
    public boolean isBackCamera(){
    	CameraInfo camInfo = new CameraInfo();
    	Camera.getCameraInfo(mSelectedCamera, camInfo);
    	
    	// Caches the result so getIsBackCamera can answer without querying the camera.
    	mIsBackCamera = camInfo.facing == CameraInfo.CAMERA_FACING_BACK;
    	
    	return mIsBackCamera;
    }
    
    /**
     * Polls for frames about 30 times per second (1000/33) and pauses by waiting on its own lock.
     */
    private static class ImageThread extends Thread{
    	private volatile boolean mRunning = true;
    	private GCCameraView mCameraView = null;
    	private Object mPauseLock;
    	private boolean mPaused;
    	
    	public ImageThread(GCCameraView camView){
    		mCameraView = camView;
    		mPauseLock = new Object();
    		mPaused = false;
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
    	
	    @Override
	    public void run(){
	    	while(mRunning && !Thread.interrupted()){
	    		synchronized(mPauseLock){
	    	        // Interrupts while waiting are swallowed, so the loop checks the flags again.
	    	        while (mPaused && !Thread.interrupted()) {
	                    try {
	                        mPauseLock.wait();
	                    } catch (InterruptedException e) {
	                    }
	                }

	    		}
	    		
	    		if(mCameraView.isScanReady()){
	    			mCameraView.getImageData();
	    		}
	    		
	    		try {
					Thread.sleep(33);
				} catch (InterruptedException ex) {
					
				}
	    	}
	    }
	    
	    /**
	     * onResume wakes a waiting thread first so it can see mRunning set to false, and interrupt
	     * breaks its sleep.
	     */
	    void stopThread(){
	    	onResume();
	    	mRunning = false;
	    	interrupt();
	    }
    }
    
    /**
     * Redraws the overlay about every 150 ms; drawing happens under the pause lock, so onPause
     * cannot take effect in the middle of a draw.
     */
    private static class RenderingThread extends Thread{
		private volatile boolean mRunning = true;
		private final TextureView mSurface;
        Path mDrawPath = new Path();
        Paint mPaintShape = new Paint();
        /**
         * Buffers reused for the four scaled corners of each box.
         */
        private int[] x = new int[4];
		private int[] y = new int[4];
		private Object mPauseLock;
		private boolean mPaused;

        
		public RenderingThread(TextureView surface){
			mSurface= surface;

	        mPaintShape.setColor(Color.GREEN);
	        mPaintShape.setStyle(Paint.Style.STROKE);
	        mPaintShape.setStrokeWidth(7);
	        mPauseLock = new Object();
    		mPaused = false;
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
		
		@Override
		public void run(){
			while(mRunning && !Thread.interrupted()){
				synchronized(mPauseLock){
					if(!mPaused && mRunning && !Thread.interrupted()){
						performDraw();
					} else {
		    		    while (mPaused && !Thread.interrupted() && mRunning) {
			                try {
			                    mPauseLock.wait();
			                } catch (InterruptedException e) {
			                }
		    		    }
					}
	    		}
				
				try {
					Thread.sleep(150);
				} catch (InterruptedException ex) {
					
				}
			}
		}
		
		private void performDraw()
		{
	        // lockCanvas returns null when the overlay surface is not ready, and the pass is then
	        // skipped.
	        Canvas canvas = mSurface.lockCanvas();
	        if (canvas != null) {
	        	// Clears the whole overlay on every pass, so outlines vanish once the display
	        	// count reaches 0.
	        	canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR); 
	        	try{
		        	Point[][] localFormBox;
		        	// Takes a reference under the lock, so a concurrent setFormBox swaps whole
		        	// arrays rather than changing this pass.
		        	synchronized(mSyncObject){
		        		localFormBox = mFormBox;
		        	}
		        	if (localFormBox != null && mDisplayBoxCount > 0){
		        		--mDisplayBoxCount;
		        		int width = canvas.getWidth();
		        		int height = canvas.getHeight();
		        		double xScale;
		        		double yScale;
		        		// Example: at rotation 90 on a 1080x1440 canvas, xScale is 1080/480=2.25
		        		// and yScale is 1440/640=2.25, so point (100,200) is drawn at (225,450).
		        		if(mCameraRotation == 0 || mCameraRotation == 180){
		        			xScale = width/640.0;
		        			yScale = height/480.0;
		        		}
		        		else{
		        			xScale = width/480.0;
		        			yScale = height/640.0;
		        		}
		        		for(Point[] point : localFormBox){ 
		        			for (int i = 0; i<point.length && i<4; ++i){
		        				x[i] = (int)(point[i].x*xScale);
		        				y[i] = (int)(point[i].y*yScale);
		        			}
		        			// Draws a closed quadrilateral back to the first corner.
		        			mDrawPath.reset();
		        			mDrawPath.moveTo(x[0], y[0]);
		        			mDrawPath.lineTo(x[1], y[1]);
		        			mDrawPath.lineTo(x[2], y[2]);
		        			mDrawPath.lineTo(x[3], y[3]);
		        			mDrawPath.lineTo(x[0], y[0]);
		        			canvas.drawPath(mDrawPath, mPaintShape);
		        		}
		        	}
	        	}
	        	finally{
	        		// Posting in finally keeps the surface from staying locked if drawing throws.
	        		mSurface.unlockCanvasAndPost(canvas);
	        	}
	        }
		}
		
		/**
		 * Wakes a paused thread before clearing mRunning and interrupting its sleep.
		 */
		void stopRendering(){
			onResume();
			mRunning = false;
			interrupt();
		}
	}
}
