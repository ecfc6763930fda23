package com.beldanix.onsight.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Pair;
import android.util.Size;
import android.view.Surface;

import com.beldanix.onsight.supportclasses.CLogger;
import com.beldanix.onsight.supportclasses.Context;
import com.beldanix.onsight.supportclasses.CoreApi;
import com.beldanix.onsight.supportclasses.Device;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class AndroidCamera2 implements IAndroidCamera
{
	private static final String TAG = "AndroidCamera2";
	private static final boolean VERBOSE = false;
	private static final boolean DUMP_CAMERA_CHARACTERISTICS = true;
	
	private String mTorchCamId = null;
	private HandlerThread mCameraThread = null;
	private CameraThreadHandler mCameraThreadHandler = null;
	private int mOrientation = 0;
	private boolean mOrientationLocked = false;
	private StillImageContext mStillImageContext = new StillImageContext();
	
    public AndroidCamera2()
    {
    	String[] camIdList = CameraUtils.getCameraIdList();
        for (String camId : camIdList)
        {
        	CameraCharacteristics cc = CameraUtils.getCameraCharacteristics(camId);
        	if (cc != null)
            {
	            int facing = cc.get(CameraCharacteristics.LENS_FACING);
	            
	            // Look for torch
	            if (mTorchCamId == null)
	            {
	            	// The torch camera is the first back-facing camera that reports a flash.
	            	boolean flashAvailable = cc.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
		            if (flashAvailable && facing == CameraCharacteristics.LENS_FACING_BACK)
		            	mTorchCamId = camId;
	            }
	            
	            if ( facing != CameraCharacteristics.LENS_FACING_EXTERNAL && DUMP_CAMERA_CHARACTERISTICS )
	            	CameraUtils.dumpCharacteristics(camId);
            }
        }
        
        mCameraThread = new HandlerThread("AndroidCamera2");
        mCameraThread.start();
        mCameraThreadHandler = new CameraThreadHandler(mCameraThread.getLooper());
        
        StillImageContext.loadShutterSound();
    }

	@Override
	public boolean open() 
	{
		// On an emulator the camera is never opened.
		if( Device.isDeviceEmulator() )
			return false;
		
		// This only reports whether the open message was queued, not whether the camera opened.
		return mCameraThreadHandler.initCamera();
	}
	
	@Override
	public boolean open(String id)
	{
		return mCameraThreadHandler.setCameraId(id);
	}

	@Override
	public boolean openMain()
	{
		return mCameraThreadHandler.openMainCamera();
	}

	@Override
	public String getId()
	{
		return mCameraThreadHandler.getCameraId();
	}

	@Override
	public synchronized void close(boolean resetSettings) 
	{
		final Object waitObj = new Object();
		// The wait lock is taken before the release message is queued. The handler must take the
		// same lock to call notify, and it can only get it once wait() has released it, so the
		// notify cannot fire early and be lost. If sendMessage fails, nothing was queued and the
		// call returns without waiting.
		synchronized(waitObj)
		{
			if( mCameraThreadHandler.releaseCamera(resetSettings, waitObj) )
			{
				try 
				{
					waitObj.wait();
				} 
				catch (InterruptedException e)
				{
					CLogger.Error(TAG + ".close: Exception calling wait: " + e.toString());
				}
			}
				
		}
		
		// Only a resetting close clears the orientation lock.
		if( resetSettings )
			mOrientationLocked = false;
	}

	@Override
	public Facing getFacing() 
	{
		return CameraUtils.convertFromCamera2Facing( mCameraThreadHandler.getCameraFacing() );
	}

	@Override
	public void setSurfaceTexture(SurfaceTexture surfaceTexture) 
	{
		mCameraThreadHandler.setSurfaceTexture(surfaceTexture);
	}
	
	@Override
	public float getMaxDigitalZoom()
	{
		return mCameraThreadHandler.getMaxDigitalZoom();
	}
	
	@Override
	public boolean getFreeze()
	{
		return mCameraThreadHandler.mFreeze;
	}
	
	@Override
	public void setZoomFactor(float zoom) 
	{
		mCameraThreadHandler.setZoomFactor(zoom);
	}	
	
	@Override
	public float getZoomFactor()
	{
		return mCameraThreadHandler.getZoomFactor();
	}

	@Override
	public void setIlluminationMode(boolean onMode)
	{
		if (CameraUtils.HasIlluminationRing(CameraUtils.getMainCameraId()))
		{
			CameraUtils.setIlluminationState(onMode);
		}
		else
		{
			if (mTorchCamId != null)
				mCameraThreadHandler.setTorchState(mTorchCamId, onMode);
		}
	}

	@Override
	public boolean getIlluminationMode()
	{
		if (CameraUtils.HasIlluminationRing(CameraUtils.getMainCameraId()))
			return CameraUtils.getIlluminationState();
		else
			return mCameraThreadHandler.getTorchState();
	}

	@Override
	public int getIlluminationLevel()
	{
		if (CameraUtils.HasIlluminationRing(CameraUtils.getMainCameraId()))
			return CameraUtils.getIlluminationLevel();
		else
			return CameraUtils.ILLUMINATION_LEVEL_MAX;
	}

	@Override
	public boolean setIlluminationLevel(int level) 
	{
		if (CameraUtils.HasIlluminationRing(CameraUtils.getMainCameraId()))
			return CameraUtils.setIlluminationLevel(level);
		else
			return true;
	}

	@Override
	public void setFlashTrackIllumMode(boolean trackIllum) {}
	
	@Override
	public void setFlashMode(FlashMode flashMode)
	{
		mCameraThreadHandler.setFlashMode(flashMode);
	}

	@Override
	public FlashMode getFlashMode() 
	{
		return mCameraThreadHandler.getFlashMode();
	}

	@Override
	public void setEncodingState(boolean isEncoding)
	{
		mCameraThreadHandler.setEncodingState(isEncoding);
	}
	
	@Override
	public boolean setFreeze(boolean setMode)
	{
		mCameraThreadHandler.setFreeze(setMode);
		return true;
	}
	
	@Override
	public int getOrientation()
	{
		return mOrientation;
	}
	
	@Override
	public void setOrientation(int orientation)
	{
		// Changes are ignored while the orientation is locked. unlockOrientation applies the value
		// it is given.
		if( !mOrientationLocked && orientation != mOrientation )
		{
			mOrientation = orientation;
			AndroidCaptureManager.getAndroidRenderer().setViewfinderOrientation(orientation);
		}
	}
	
	@Override
	public void lockOrientation()
	{
		mOrientationLocked = true;
	}
	
	@Override
	public void unlockOrientation(int orientation)
	{
		mOrientationLocked = false;
		setOrientation(orientation);
	}
	
	@Override
	public void setOverlay(boolean enable, int position, String gpsText, int textSize, boolean dateTimeEnabled)
	{
		synchronized(mStillImageContext) {
			mStillImageContext.setOverlay(enable, position, gpsText, textSize, dateTimeEnabled);
		}
	}

	@Override
	public int getStillImageState(int timeout)
	{
		int state;
		synchronized(mStillImageContext)
		{
			try {
				// The wait is timed in milliseconds. Per Object.wait, a timeout of 0 waits until
				// notified.
				mStillImageContext.wait(timeout);
			} catch (InterruptedException e) {}
			state = mStillImageContext.getState();
		}
		return state;
	}

	@Override
	public int getStillImageError()
	{
		synchronized(mStillImageContext) {
			return mStillImageContext.lastError;
		}
	}

	@Override
	public boolean captureStillImage(String filename, int quality)
	{
		synchronized(mStillImageContext)
		{
			// A null filename, or a capture already running, sets state 1000 with lastError 3 so
			// waiters are released.
			if( filename==null || mStillImageContext.inProgress() )
			{
				CLogger.Error("AndroidCamera.captureStillImage: invalid parameters");
	        	mStillImageContext.lastError = 3;
	        	mStillImageContext.setState(1000);
	        	return false;
			}
			mStillImageContext.reset();
			mStillImageContext.filename = filename;
			mStillImageContext.jpegQuality = quality;
			mStillImageContext.setState(1);
			mCameraThreadHandler.takeStillCapture();
			return true;
		}
	}

	@Override
	public void setStillImageMaxHeight(float maxHeight)
	{
		synchronized(mStillImageContext) {
			CLogger.Debug(TAG, "setStillImageMaxHeight - maxHeight: " + maxHeight);
			mStillImageContext.maxHeight = (int)maxHeight;
		}
	}
	
	@Override
	public void setStillImageAspect(float aspect)
	{
		synchronized(mStillImageContext) {
			mStillImageContext.setOutputAspect(aspect);
		}
	}
	
	@Override
	public boolean setStillImageResolutionByProfile(AndroidCaptureManager.Resolution res) 
	{
		Log.e(TAG, "Resolution set to " + res.Width + "x" + res.Height);
    	// Only the height is kept, so getCurrentStillResolution reports width 0.
    	mStillImageContext.maxHeight = res.Height;
    	return true;
	}
	
	@Override
	public AndroidCaptureManager.Resolution getCurrentStillResolution()
	{
		return new AndroidCaptureManager.Resolution(0, mStillImageContext.maxHeight);
	}
	
	@Override
	public AndroidCaptureManager.Resolution getStillImageResolutions(int iIndex) 
	{
		AndroidCaptureManager.Resolution resolution = new AndroidCaptureManager.Resolution(0, 0);
		
		if (mCameraThreadHandler == null)
			mCameraThreadHandler.openMainCamera();

		if (mCameraThreadHandler != null)
		{
			String id = mCameraThreadHandler.getCameraId();
			CameraCharacteristics cameraCharacteristics = CameraUtils.getCameraCharacteristics(id);

			if (cameraCharacteristics != null)
			{
				StreamConfigurationMap map = cameraCharacteristics
						.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

				Size[] outputSizes = map.getOutputSizes(ImageFormat.JPEG);

				// An index past the JPEG list returns -1x-1. Missing characteristics return 0x0.
				if (iIndex >= outputSizes.length)
				{
					return new AndroidCaptureManager.Resolution(-1, -1);
				}

				Size size = outputSizes[iIndex];
				resolution = new AndroidCaptureManager.Resolution(size.getWidth(), size.getHeight());
			}
		}

		return resolution;
	}
	
	@Override
	public void updateAvailability()
	{
		mCameraThreadHandler.updateAvailability();
	}
	
    public static CameraId[] getAvailableIds()
    {
    	String[] sysIds = CameraUtils.getCameraIdList();
    	CameraId[] ids = new CameraId[sysIds.length];
    	for( int i=0; i < sysIds.length; i++ )
    	{
    		String name = "Unknown";
    		CameraCharacteristics camChar = CameraUtils.getCameraCharacteristics( sysIds[i] );
    		if( camChar != null )
    		{
    			int lenFacing = camChar.get(CameraCharacteristics.LENS_FACING);
    			// Camera names depend on facing. On the special-cased profile, camera id 1 is
    			// labelled HDMI and other external ids USB.
    			if( lenFacing == CameraCharacteristics.LENS_FACING_BACK )
    			{
    				if( Device.getProfile().deviceName().equals("stingray") )
    					name = "Internal";
    				else
    					name = "Back";
    			}
    			else if( lenFacing == CameraCharacteristics.LENS_FACING_FRONT )
    				name = "Front";
    			else if( Device.getProfile().deviceName().equals("stingray") )
    			{
    				if (sysIds[i].equals("1"))
    					name = "External (HDMI)";
    				else
    					name = "External (USB)";
    			}
    			else
    				name = "External" + sysIds[i];
    		}
    		ids[i] = new CameraId( name, sysIds[i] );
    	}
    	return ids;
    }

    public static int getSupportedIlluminationModes( String id )
    {
    	return CameraUtils.getSupportedIlluminationModes( id );
    }

    public static int getMaxIlluminationLevel( String id )
	{
		if (CameraUtils.HasIlluminationRing(CameraUtils.getMainCameraId()))
			return CameraUtils.getMaxIlluminationLevel(id);
		else
			return 0;
	}

	public static int getMinIlluminationLevel( String id )
	{
		if (CameraUtils.HasIlluminationRing(CameraUtils.getMainCameraId()))
			return CameraUtils.getMinIlluminationLevel(id);
		else
			return 0;
	}

	public void setFocusAtPoint( float x, float y )
	{
		mCameraThreadHandler.setFocusAtPoint(x, y);
	}
	
	public void clearFocusAtPoint()
	{
		mCameraThreadHandler.clearFocusAtPoint();
	}
    
    private enum CameraMsgType
    {
    	INIT_CAMERA,
    	SET_CAMERA_ID,
    	OPEN_MAIN_CAMERA,
    	RELEASE_CAMERA,
    	SET_SURFACE_TEXTURE,
    	SET_ZOOM_FACTOR,
    	SET_TORCH_STATE,
    	SET_FLASH_MODE,
    	SET_ENCODING_STATE,
    	TAKE_STILL_CAPTURE,
    	SET_FOCUS_AT_POINT,
    	CLEAR_FOCUS_AT_POINT,
    	UPDATE_AVAILABILITY
    }
    
    /**
     * Serialises all camera work on one HandlerThread. Public methods only queue messages and
     * return whether queuing succeeded.
     */
    private class CameraThreadHandler extends Handler
    {
    	private static final String TAG = "CameraThreadHandler";
    	
    	private String mCameraId = null;
    	private int mCameraFacing = CameraCharacteristics.LENS_FACING_BACK;
    	private float mMaxDigitalZoom = 1.0f;
    	private float mZoomFactor = 1.0f;
    	private boolean mTorchState = false;
    	private FlashMode mFlashMode = FlashMode.OFF;
    	private boolean mEncodingState = false;
    	private String[] mAvailableIds = {};
    	private CameraDeviceState mCameraDeviceState = null;
    	private SurfaceTexture mSurfaceTexture = null;
    	private boolean mFreeze = false;
    	
		public CameraThreadHandler(Looper looper) 
		{
			super(looper);
			mCameraId = CameraUtils.getMainCameraId();
		}
		
		public synchronized String getCameraId() { return mCameraId; }
		public synchronized int getCameraFacing() { return mCameraFacing; }
		public synchronized float getMaxDigitalZoom() { return mMaxDigitalZoom; }
		public synchronized float getZoomFactor() { return mZoomFactor; }
		public synchronized boolean getTorchState() { return mTorchState; }
		public synchronized FlashMode getFlashMode() { return mFlashMode; }
    	public synchronized void setFreeze(boolean doFreeze) { mFreeze = doFreeze; }
		
		public boolean initCamera()
		{
    		return sendMessage( obtainMessage(CameraMsgType.INIT_CAMERA.ordinal()) );
		}
    	
		public boolean setCameraId(String id)
		{
    		return sendMessage( obtainMessage(CameraMsgType.SET_CAMERA_ID.ordinal(), id) );
		}
    	
    	public boolean openMainCamera()
    	{
    		return sendMessage( obtainMessage(CameraMsgType.OPEN_MAIN_CAMERA.ordinal()) );
    	}
    	
    	public boolean releaseCamera(boolean resetSettings, Object waitObj)
    	{
    		return sendMessage( obtainMessage(CameraMsgType.RELEASE_CAMERA.ordinal(), resetSettings ? 1 : 0, 0, waitObj) );
    	}
    	
    	public boolean setSurfaceTexture(SurfaceTexture surfaceTexture)
    	{
    		return sendMessage( obtainMessage(CameraMsgType.SET_SURFACE_TEXTURE.ordinal(), surfaceTexture) );
    	}
    	
    	public boolean setZoomFactor(float zoomFactor)
    	{
			return sendMessage( obtainMessage(CameraMsgType.SET_ZOOM_FACTOR.ordinal(), new Float(zoomFactor)) );
    	}
    	
    	public boolean setTorchState(String id, boolean turnOn)
    	{
    		return sendMessage( obtainMessage(CameraMsgType.SET_TORCH_STATE.ordinal(), turnOn ? 1 : 0, 0, id) );
    	}
    	
    	public boolean setFlashMode(FlashMode flashMode)
    	{
    		return sendMessage( obtainMessage(CameraMsgType.SET_FLASH_MODE.ordinal(), flashMode) );
    	}
    	
    	public boolean setEncodingState(boolean encoding)
    	{
    		return sendMessage( obtainMessage(CameraMsgType.SET_ENCODING_STATE.ordinal(), encoding ? 1 : 0, 0, Integer.valueOf(0)) );
    	}
    	
    	public boolean takeStillCapture()
    	{
    		return sendMessage( obtainMessage(CameraMsgType.TAKE_STILL_CAPTURE.ordinal()) );
    	}
    	
    	public boolean setFocusAtPoint(float normX, float normY)
    	{
    		return sendMessage( obtainMessage(CameraMsgType.SET_FOCUS_AT_POINT.ordinal(), new PointF(normX, normY)) );
    	}
    	
    	public boolean clearFocusAtPoint()
    	{
    		return sendMessage( obtainMessage(CameraMsgType.CLEAR_FOCUS_AT_POINT.ordinal()) );
    	}
    	
    	public boolean updateAvailability()
    	{
			return sendMessage( obtainMessage(CameraMsgType.UPDATE_AVAILABILITY.ordinal()) );
    	}
    	
		@Override
		public synchronized void handleMessage(Message msg) 
		{
			// The message type is carried as the enum ordinal, so msg.what must come from
			// obtainMessage in this class.
			CameraMsgType msgType = CameraMsgType.values()[msg.what];
			switch( msgType )
			{
				case INIT_CAMERA:
				{
					openCamera();
					break;
				}
				
				case OPEN_MAIN_CAMERA:
				{
					String mainId = CameraUtils.getMainCameraId();
					// Another open camera is closed first, as for SET_CAMERA_ID.
					if( mCameraDeviceState != null && !mainId.equals(mCameraId) )
					{
						mCameraDeviceState.close();
						mCameraDeviceState = null;
					}
					mCameraId = mainId;
					openCamera();
					break;
				}
				
				case SET_CAMERA_ID:
				{
					String newId = (String) msg.obj;
					// The open device is closed first because openCamera refuses to run while
					// mCameraDeviceState is set. Requesting the id that is open does nothing.
					if( !newId.equals(mCameraId) || mCameraDeviceState == null )
					{
						if( mCameraDeviceState != null )
						{
							mCameraDeviceState.close();
							mCameraDeviceState = null;
						}
						mCameraId = newId;
						openCamera();
					}
					break;
				}
					
				case RELEASE_CAMERA:
				{
					// The order is: close the device, cancel any pending still so its waiter sees
					// state 1000, wake close(), and then reset settings.
					boolean resetSettings = (msg.arg1 == 1);
					if( mCameraDeviceState != null )
					{
						Log.e(TAG, "RELEASE_CAMERA: before close");
						mCameraDeviceState.close();
						Log.e(TAG, "RELEASE_CAMERA: after close!");
						mCameraDeviceState = null;
					}
					Log.e(TAG, "RELEASE_CAMERA: waiting for mStillImageContext!");
					synchronized(mStillImageContext)
					{
						if( mStillImageContext.inProgress() )
						{
							Log.e(TAG, "RELEASE_CAMERA: cancelled current still image capture!");
							CLogger.Error("RELEASE_CAMERA: cancelled current still image capture!");
							mStillImageContext.lastError = 3;
				        	mStillImageContext.setState(1000);
						}
					}
					Log.e(TAG, "RELEASE_CAMERA: waiting for mStillImageContext done!");
					
					if( msg.obj != null )
					{
						Object waitObj = msg.obj;
						synchronized(waitObj)
						{
							waitObj.notify();
						}
					}

					// These resets run after close() has been woken. Handler getters share this
					// method's lock, so a caller reading them right after close() blocks until the
					// resets finish.
					if( resetSettings )
					{
						mCameraFacing = CameraCharacteristics.LENS_FACING_BACK;
						mMaxDigitalZoom = 1.0f;
						mZoomFactor = 1.0f;
					}
					
					break;
				}
				
				case SET_SURFACE_TEXTURE:
				{
					SurfaceTexture surfaceTexture = (SurfaceTexture) msg.obj;
					mSurfaceTexture = surfaceTexture;

					if( mCameraDeviceState != null )
						mCameraDeviceState.setSurfaceTexture(surfaceTexture);
					break;
				}
				
				case SET_ZOOM_FACTOR:
				{
					float zoomFactor = (Float)msg.obj;
					// Zoom is clamped to [1.0, mMaxDigitalZoom]. For example, with max 4.0, a
					// request of 6.0 becomes 4.0 and 0.5 becomes 1.0. The value is kept even with
					// no camera open, so the next openCamera applies it.
					if( zoomFactor > mMaxDigitalZoom )
						zoomFactor = mMaxDigitalZoom;
					else if( zoomFactor < 1.0f )
						zoomFactor = 1.0f;

					if( zoomFactor != mZoomFactor )
					{
						mZoomFactor = zoomFactor;
						if( mCameraDeviceState != null )
							mCameraDeviceState.setZoomFactor( zoomFactor );
					}
					break;
				}
					
				case SET_TORCH_STATE:
				{
					String torchId = (String) msg.obj;
					boolean turnOn = (msg.arg1 == 1);
					if( turnOn != mTorchState )
					{
						// From API 23, a torch on a camera other than the open one is switched
						// through CameraManager. The open camera owns its flash, so that torch
						// must go through its capture requests. Below API 23, a torch on another
						// camera is never switched.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !torchId.equals( mCameraId ))
						{
							CameraManager cameraManager = CameraUtils.getCameraManager();
							try 
							{
								cameraManager.setTorchMode(torchId, turnOn);
								// mTorchState changes only after the torch call succeeds, so a
								// failed call can be retried with the same value.
								mTorchState = turnOn;
							}
							catch (CameraAccessException e) 
							{
								CLogger.Error(TAG + ".SET_TORCH_STATE: Exception calling setTorchMode: " + e.toString());
							}
							catch (IllegalArgumentException e)
							{
								CLogger.Error(TAG + ".SET_TORCH_STATE: Exception calling setTorchMode: " + e.toString());
							}
						}
						else if( torchId.equals( mCameraId ) && mCameraDeviceState != null )
						{
							if( mCameraDeviceState.setTorchState(turnOn) )
								mTorchState = turnOn;
						}
					}
					break;
				}
				
				case SET_FLASH_MODE:
				{
					FlashMode flashMode = (FlashMode) msg.obj;
					// A flash mode requested while no camera is open, or one the device rejects,
					// is not remembered.
					if( flashMode != mFlashMode && mCameraDeviceState != null )
					{
						if( mCameraDeviceState.setFlashMode(flashMode) )
							mFlashMode = flashMode;
					}
					break;
				}
				
				case SET_ENCODING_STATE:
				{
					boolean encoding = (msg.arg1 == 1);
					// An encoding change requested with no camera open is not recorded. The next
					// device starts with TEMPLATE_PREVIEW.
					if( encoding != mEncodingState && mCameraDeviceState != null )
					{
						mEncodingState = encoding;
						mCameraDeviceState.setEncodingState(encoding);
					}
					break;
				}
				
				case TAKE_STILL_CAPTURE:
				{
					synchronized(mStillImageContext)
					{
						// Only a request still in state 1 is served. A capture cancelled by
						// RELEASE_CAMERA after it was queued is dropped here.
						if (mStillImageContext.getState() != 1)
						{
							break;
						}

						if( mCameraDeviceState == null )
		        		{
		        			CLogger.Error(TAG + ".TAKE_STILL_CAPTURE: Camera not initialized!");
		                	mStillImageContext.lastError = 1;
		                	mStillImageContext.setState(1000);
		                	break;
		        		}

						// The sensor still path needs an unfrozen preview and a JPEG size.
						// Otherwise the renderer's current frame is saved, so a frozen image is
						// captured exactly as shown.
						if( !mFreeze && mCameraDeviceState.mPictureSize != null )
						{
							mStillImageContext.setState(2);
							mCameraDeviceState.takeStillCapture();
						}
						else
						{
							mStillImageContext.setState(4);
		                	StillImageContext.playShutterSound();
							mStillImageContext.setState(5);

							// Zoom is passed to the snapshot only when the camera has no digital
							// zoom (max 1.0). With digital zoom, the crop region has already
							// zoomed the preview.
							Bitmap bitmap = AndroidCaptureManager.getAndroidRenderer().takeFreezeSnapshot(mStillImageContext.maxHeight, (mMaxDigitalZoom != 1.0f) ? 1.0f : mZoomFactor);
							AndroidCaptureManager.Resolution scaledResolution = null;
							// Target width comes from the stored aspect times maxHeight. For
							// example, aspect 1.333 with maxHeight 1080 gives 1440x1080.
							AndroidCaptureManager.Resolution aspectScaledOutputResolution = new AndroidCaptureManager.Resolution((int) (mStillImageContext.getAspect() * mStillImageContext.maxHeight), mStillImageContext.maxHeight);
							AndroidCaptureManager.Resolution bitmapResolution = new AndroidCaptureManager.Resolution(bitmap.getWidth(), bitmap.getHeight());
							// snapshot is not valid with requested aspectRatio; create a new Bitmap that does with cropping
							if (Math.abs(bitmapResolution.aspectRatio() - aspectScaledOutputResolution.aspectRatio()) >= 0.1f)
							{
								Bitmap croppedBitmap = StillImageContext.createCroppedBitmap(bitmap, aspectScaledOutputResolution.aspectRatio(), 1.0f, null);
								if (bitmap != null)
									bitmap.recycle();
								bitmap = croppedBitmap;
							}

							// Scaling only ever shrinks. A bitmap no taller than maxHeight is
							// saved at its own size.
							if (bitmap.getHeight() > mStillImageContext.maxHeight)
							{
								scaledResolution = new AndroidCaptureManager.Resolution(aspectScaledOutputResolution.Width, aspectScaledOutputResolution.Height);
								Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledResolution.Width, scaledResolution.Height, true);
								CLogger.Debug(TAG, "createBitmap scaledBitmap: " + scaledBitmap.getWidth() + "x" + scaledBitmap.getHeight());
								if (bitmap != null)
									bitmap.recycle();
								bitmap = scaledBitmap;
							}

							mStillImageContext.setState(6);	
		                	if (StillImageContext.saveBitmapToJpeg(bitmap, mStillImageContext.filename, mStillImageContext.jpegQuality))
								mStillImageContext.setState(0);	
		                	else {
		                		mStillImageContext.lastError = 2;
		                		mStillImageContext.setState(1000);
		                	}
						}
						break;
					}
				}
				
				case SET_FOCUS_AT_POINT:
				{
					PointF pointF = (PointF) msg.obj;
					if( mCameraDeviceState != null )
						mCameraDeviceState.setFocusAtPoint(pointF.x, pointF.y);
					break;
				}
				
				case CLEAR_FOCUS_AT_POINT:
				{
					if( mCameraDeviceState != null )
						mCameraDeviceState.clearFocusAtPoint();
					break;
				}
				
				case UPDATE_AVAILABILITY:
				{
					updateAvailabilityInternal();
					break;
				}
			}
		}
		
		private void updateAvailabilityInternal()
		{
			boolean different = false;
			String[] ids = CameraUtils.getCameraIdList();
			different = ids.length != mAvailableIds.length;
			for(int i=0; !different && i < ids.length; i++)
			{
				different = !ids[i].equals(mAvailableIds[i]);
			}
			if( different )
			{
				mAvailableIds = ids;
				CameraUtils.UpdateCharacteristicsMap();
				AndroidCaptureManager.notifyVideoDeviceAvailabilityEvent();
			}
		}
		
		private void openCamera()
		{
			if( mCameraDeviceState != null )
			{
				CLogger.Error(TAG + ".openCamera: Error camera already open; mCameraDeviceState != null.");
				return;
			}
			
			Pair<Size, Size> res = CameraUtils.chooseResolutions(mCameraId);
			Size previewSize = res.first;
			Size pictureSize = res.second;
			// A preview size is required. A missing picture size only disables sensor stills.
			if( previewSize == null )
			{
				CLogger.Error(TAG + ".openCamera: Error! Can't find a valid preview size!");
				return;
			}
			if( pictureSize == null )
				CLogger.Warn(TAG + ".openCamera: Can't find a valid picture size, snapshots disabled.");	
			CameraCharacteristics cc = CameraUtils.getCameraCharacteristics(mCameraId);
			if( cc == null )
			{
				CLogger.Error(TAG + ".openCamera: Error! Can't get camera characteristics!");
				return;
			}
			
			synchronized(mStillImageContext)
			{
				mStillImageContext.setPreviewAspect((float)previewSize.getWidth() / (float)previewSize.getHeight());
			}
			
			mCameraFacing = cc.get(CameraCharacteristics.LENS_FACING);
			mMaxDigitalZoom = cc.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM).floatValue();
			
			try 
			{
				// The state object gets zoom, flash and surface before the device opens, so the
				// first session already uses them. It is only stored if openCamera does not throw.
				CameraDeviceState cameraDeviceState = new CameraDeviceState(this, cc, previewSize, pictureSize);
				cameraDeviceState.setZoomFactor(mZoomFactor);
				cameraDeviceState.setFlashMode(mFlashMode);
				cameraDeviceState.setSurfaceTexture(mSurfaceTexture);
				// Device callbacks are delivered on this handler, so they run on the camera thread
				// along with the messages.
				CameraUtils.getCameraManager().openCamera(mCameraId, cameraDeviceState, this);
				mCameraDeviceState = cameraDeviceState;
			}
			catch( CameraAccessException e )
			{
				CLogger.Error(TAG + ".openCamera: Exception calling openCamera: " + e.toString());
			}
			catch( IllegalArgumentException e )
			{
				CLogger.Error(TAG + ".openCamera: Exception calling openCamera: " + e.toString());
			}
			catch( SecurityException e )
			{
				CLogger.Error(TAG + ".openCamera: Exception calling openCamera: " + e.toString());
			}
		}
    }
    
    /**
     * Owns one opened CameraDevice, its JPEG reader and the preview request settings. It lives
     * from openCamera until close or a device error.
     */
    private class CameraDeviceState extends CameraDevice.StateCallback implements ImageReader.OnImageAvailableListener
    { 	
    	private static final String TAG = "CameraDeviceState";
    	
    	private Handler mHandler = null;
    	private boolean mClosed = false;
    	private CameraDevice mCameraDevice = null;
    	private CaptureSessionState mCaptureSessionState = null;
    	private CaptureRequest.Builder mPreviewRequestBuilder = null;
    	private SurfaceTexture mSurfaceTexture = null;
        private Surface mPreviewSurface = null;
    	private ImageReader mImageReader = null;
    	private long mFrameDuration = 0;
    	private Rect mActiveArraySize = new Rect(0, 0, 1, 1);
    	private Rect mMeteringRegion = new Rect(0, 0, 1, 1);
    	private boolean mHasAfRegions = false;
    	private boolean mHasAeRegions = false;
    	private boolean mHasAwbRegions = false;
    	private boolean mHasTorchSupport = false;
    	private List<Integer> mSupportedFlashModes = new LinkedList<Integer>();
    	private float mZoomFactor = 1.0f;
    	private int mFlashMode = -1;
    	private int mAeMode = -1;
    	private boolean mEncodingState = false;
    	private Size mPreviewSize = null;
    	private Size mPictureSize = null;
    	
    	public CameraDeviceState(Handler handler, CameraCharacteristics cc, Size previewSize, Size pictureSize)
    	{
    		mHandler = handler;
    		mPreviewSize = previewSize;
    		mPictureSize = pictureSize;
    		
    		mActiveArraySize = cc.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
    		// No request builder exists yet, so this only sets the metering region to the full
    		// active array, without restarting anything.
    		clearFocusAtPoint();
    		mHasAfRegions = cc.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF) > 0;
    		mHasAeRegions = cc.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE) > 0;
    		mHasAwbRegions = cc.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AWB) > 0;
    		
    		int[] supportedAeModes = cc.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
			for( int mode : supportedAeModes )
			{
				switch( mode )
				{
					case CameraCharacteristics.CONTROL_AE_MODE_OFF:
					{
						mSupportedFlashModes.add(mode);
						break;
					}
					
					// AE_MODE_ON is taken as torch support and starts the flash off. OFF,
					// AUTO_FLASH and ALWAYS_FLASH become the selectable flash modes.
					case CameraCharacteristics.CONTROL_AE_MODE_ON:
					{
						mHasTorchSupport = true;
						mFlashMode = CameraMetadata.FLASH_MODE_OFF;
						break;
					}
					
					case CameraCharacteristics.CONTROL_AE_MODE_ON_AUTO_FLASH:
					{
						mSupportedFlashModes.add(mode);
						break;
					}
					
					case CameraCharacteristics.CONTROL_AE_MODE_ON_ALWAYS_FLASH:
					{
						mSupportedFlashModes.add(mode);
						break;
					}
				}
			}
			
			StreamConfigurationMap map = cc.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
			mFrameDuration = map.getOutputMinFrameDuration(SurfaceTexture.class, mPreviewSize);
	    	// Default minimum frame duration (in ns) for 30Hz
			if (mFrameDuration > 0 && mFrameDuration < 33333333)
	    		mFrameDuration = 33333333;
    	}
    	
    	public void setSurfaceTexture(SurfaceTexture surfaceTexture)
    	{
    		if( surfaceTexture != null )
    		{
    			mSurfaceTexture = surfaceTexture;
                mPreviewSurface = new Surface(mSurfaceTexture);
    			createCaptureSession();
    		}
    	}
    	
    	public void setZoomFactor(float zoomFactor)
    	{
    		mZoomFactor = zoomFactor;
    		restartCaptureSession();
    	}
    	
    	public boolean setTorchState(boolean turnOn)
    	{
    		if( mHasTorchSupport )
    		{
    			if( turnOn )
    				mFlashMode = CameraMetadata.FLASH_MODE_TORCH;
    			else
    				mFlashMode = CameraMetadata.FLASH_MODE_OFF;
    			restartCaptureSession();
    			return true;
    		}
    		return false;
    	}
    	
    	public boolean setFlashMode(FlashMode flashMode)
    	{
			// If the matching AE mode is not supported, mAeMode keeps its previous value and the
			// call still reports success. Only a mode outside OFF, ON and AUTO returns false.
			switch( flashMode )
			{
				case OFF:
				{
					if( mSupportedFlashModes.contains(CameraCharacteristics.CONTROL_AE_MODE_OFF) )
						mAeMode = CameraCharacteristics.CONTROL_AE_MODE_OFF;
					break;
				}
				
				case ON:
				{
					if( mSupportedFlashModes.contains(CameraCharacteristics.CONTROL_AE_MODE_ON_ALWAYS_FLASH) )
						mAeMode = CameraCharacteristics.CONTROL_AE_MODE_ON_ALWAYS_FLASH;
					break;
				}
				
				case AUTO:
				{
					if( mSupportedFlashModes.contains(CameraCharacteristics.CONTROL_AE_MODE_ON_AUTO_FLASH) )
						mAeMode = CameraCharacteristics.CONTROL_AE_MODE_ON_AUTO_FLASH;
					break;
				}
				
				default:
				{
					return false;
				}
			}
			
			restartCaptureSession();
			return true;
    	}
    	
    	public void setEncodingState(boolean encoding)
    	{
    		if( mEncodingState != encoding )
    		{
    			mEncodingState = encoding;
    			restartCaptureSession();
    		}
    	}
    	
    	public void takeStillCapture()
    	{
    		if( mCameraDevice != null && mCaptureSessionState != null )
    			mCaptureSessionState.startCaptureProcess();
    	}
    	
    	public void setFocusAtPoint(float normX, float normY)
    	{
    		int regionSize = 20;
    		// The tapped point snaps down to a 20-pixel grid on the active array. For example,
    		// normX 0.5 on a 4000-wide array gives 2000 / 20 * 20 = 2000, and the region is
    		// 2000..2020. The rectangle is based at 0,0, so the array's left and top offsets are
    		// not added.
    		int regionLeft = ((int)(normX * mActiveArraySize.width()) / regionSize) * regionSize;
    		int regionTop = ((int)(normY * mActiveArraySize.height()) / regionSize) * regionSize;
    		mMeteringRegion = new Rect( regionLeft, regionTop, regionLeft + regionSize, regionTop + regionSize );
    		restartCaptureSession();
    	}
    	
    	public void clearFocusAtPoint()
    	{
    		mMeteringRegion = new Rect(0, 0, mActiveArraySize.width(), mActiveArraySize.height());
    		restartCaptureSession();
    	}
    	
    	public void close()
    	{
    		mClosed = true;
    		if( mCaptureSessionState != null )
    		{
    			mCaptureSessionState.close();
    			mCaptureSessionState = null;
    		}
    		if( mPreviewRequestBuilder != null )
    		{
    			mPreviewRequestBuilder = null;
    		}
    		cleanup();
    	}
    	
    	public CaptureRequest.Builder getPreviewRequestBuilder()
    	{
    		return mPreviewRequestBuilder;
    	}
    	
    	private void createCaptureSession()
    	{
    		if( mCameraDevice != null		// cameraDevice not disconnected
    				&& mPreviewSurface != null	// surfaceTexture has already been set
    				&& mCaptureSessionState == null )	// don't create another capture session if one already exists
    		{
    			mSurfaceTexture.setDefaultBufferSize( mPreviewSize.getWidth(), mPreviewSize.getHeight() );
    			AndroidCaptureManager.getAndroidRenderer().setCameraResolution(mPreviewSize.getWidth(), mPreviewSize.getHeight(), false);
    			List<Surface> surfaces = new LinkedList<Surface>();
    			// A fresh Surface is built from the texture each time a session is created.
    			mPreviewSurface = new Surface(mSurfaceTexture);
    			surfaces.add( mPreviewSurface );
    			// The JPEG reader is created once per device and holds at most 2 images. It is
    			// only added when a picture size exists.
    			if( mImageReader == null && mPictureSize != null )
    			{
    				mImageReader = ImageReader.newInstance( mPictureSize.getWidth(), mPictureSize.getHeight(), ImageFormat.JPEG, 2);
    				mImageReader.setOnImageAvailableListener(this, mHandler);
    				surfaces.add( mImageReader.getSurface() );
    			}
				
				try 
				{
    				CaptureSessionState captureSessionState = new CaptureSessionState(mHandler, this);
    				mCameraDevice.createCaptureSession(surfaces, captureSessionState, mHandler);
    				mCaptureSessionState = captureSessionState;
					// The preview builder is created as soon as the session is requested, but the
					// repeating request starts only in onConfigured.
					mPreviewRequestBuilder = createPreviewCaptureRequestBuilder();
    			} 
				catch (CameraAccessException e) 
				{
    				CLogger.Error(TAG + ".createCaptureSession: Exception calling createCaptureSession: " + e.toString());
    			}
    		}
    	}
    	
    	private void restartCaptureSession()
    	{
    		// Without a builder no session has been created, and the session picks up the current
    		// fields when it is made. Rebuilding the builder also drops any trigger left on the
    		// previous one.
    		if( mPreviewRequestBuilder != null )
    		{
				mPreviewRequestBuilder = createPreviewCaptureRequestBuilder();
    			if( mCaptureSessionState != null )
    				mCaptureSessionState.restartPreview();
    		}
    	}
    	
    	@Override
    	public void onImageAvailable(ImageReader imageReader) 
    	{
    		// Runs on the camera thread when the JPEG arrives and moves the still to state 5.
    		mStillImageContext.setState(5);
    		Image image = null;
    		try
    		{
    			image = imageReader.acquireNextImage();
    		}
    		catch( IllegalStateException e )
    		{
    			CLogger.Error(TAG + ".onImageAvailable: Exception calling acquireNextImage: " + e.toString());
    		}
    		if( image != null )
    		{
    			// JPEG images have a single plane, so only plane 0 is read.
    			if( image.getPlanes().length > 0 )
    			{
    				// in a Yuv capture image there will be 3 planes, otherwise only 1
    				final Image.Plane[] planes = image.getPlanes();
    				ByteBuffer buffer = planes[0].getBuffer();
    				byte[] data = new byte[buffer.remaining()];
    				buffer.get(data);
    				synchronized(mStillImageContext)
    				{
    					// apply the zoom to the picture only when the camera has no digital zoom of its own
    					float zoom = (getMaxDigitalZoom() == 1.0f) ? mZoomFactor : 1.0f;
						
    					// get the rotation angle required by this device's image reader and build the transformation matrix 
    					int camId = -1;
						// A camera id that is not a number leaves camId at -1.
						try{ camId = Integer.parseInt(((CameraThreadHandler)mHandler).mCameraId); } // some camera ids cannot be parsed as numbers
						 catch(Exception e) { }
    					// The facing argument is 0 for a back camera and 1 for any other.
    					Matrix transMatrix = Device.getProfile().pictureOutputTransform( camId, (((CameraThreadHandler)mHandler).mCameraFacing == CameraCharacteristics.LENS_FACING_BACK) ? 0 : 1, mOrientation );
    					mStillImageContext.createBitmap(data, transMatrix, zoom);
    				}
    			}
    			// The reader holds only two images, so each one is given back once read.
    			image.close();
    		}
    	}
    	
		@Override
		public void onOpened(CameraDevice camera) 
		{
			mCameraDevice = camera;
			// If close() ran while the open was pending, the newly opened device is released at
			// once.
			if( !mClosed )
			{
				createCaptureSession();

				AndroidCaptureManager.getAndroidRenderer().cameraStarted();
			}
			else
			{
				cleanup();
			}
		}

		@Override
		public void onClosed(CameraDevice camera) 
		{
			AndroidCaptureManager.getAndroidRenderer().cameraStopped();
			mCameraDevice = null;
			cleanup();
		}

		@Override
		public void onDisconnected(CameraDevice camera) 
		{
			cleanup();
			AndroidCaptureManager.updateAvailability();

		}

		@Override
		public void onError(CameraDevice camera, int error) 
		{
			CLogger.Error("CameraDeviceState onError id: " + camera.getId() + " error: " + CameraUtils.cameraDeviceErrorToString(error));
			cleanup();
		}
		
		private void cleanup()
		{
			// The reader is closed before the device.
			if( mImageReader != null )
			{
				mImageReader.close();
				mImageReader = null;
			}
			if( mCameraDevice != null )
			{
				mCameraDevice.close();
				mCameraDevice = null;
			}
		}
		
		private void setCommonCaptureRequestKeys(CaptureRequest.Builder requestBuilder)
		{
			requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
    		
    		if( mZoomFactor > 1.0f )
    		{
    			// Digital zoom is a centred crop of the active array. For example, a 4000x3000
    			// array at zoom 2.0 gives width 2000 and height 1500. With x 1000 and y 750, the
    			// crop is Rect(1000, 750, 3000, 2250). Zoom 1.0 or below sets no crop region.
    			int width = Math.round(mActiveArraySize.width() / mZoomFactor);
    			int height = Math.round(mActiveArraySize.height() / mZoomFactor);
    			// The halving is integer division, so Math.round has no effect and an odd margin
    			// rounds down. For example, (4000 - 2667) / 2 gives 666.
    			int x = Math.round( (mActiveArraySize.width() - width) / 2 );
    			int y = Math.round( (mActiveArraySize.height() - height) / 2 );
    			requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, new Rect( x, y, x + width, y + height ) );
            }
    		
    		MeteringRectangle[] meteringRegions = new MeteringRectangle[1];
    		meteringRegions[0] = new MeteringRectangle(mMeteringRegion, MeteringRectangle.METERING_WEIGHT_MAX);
    		
    		if( mHasAfRegions )
    			requestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, meteringRegions);
    		if( mHasAeRegions )
    			requestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, meteringRegions);
    		if( mHasAwbRegions )
    			requestBuilder.set(CaptureRequest.CONTROL_AWB_REGIONS, meteringRegions);
		}
		
		private CaptureRequest.Builder createPreviewCaptureRequestBuilder()
		{
			CaptureRequest.Builder requestBuilder = null;
			try 
			{
				if( mCameraDevice != null )
				{
					// TEMPLATE_RECORD is used while encoding and TEMPLATE_PREVIEW otherwise.
					requestBuilder = mCameraDevice.createCaptureRequest(mEncodingState ? CameraDevice.TEMPLATE_RECORD : CameraDevice.TEMPLATE_PREVIEW);
					requestBuilder.addTarget(mPreviewSurface);
					setCommonCaptureRequestKeys(requestBuilder);
					if( mFlashMode != -1 )
						requestBuilder.set(CaptureRequest.FLASH_MODE, mFlashMode);
					// Torch is driven through FLASH_MODE, and Camera2 only honours FLASH_MODE when
					// AE mode is ON or OFF. Torch therefore forces AE_MODE_ON, whatever flash AE
					// mode was chosen.
					if( mFlashMode == CameraMetadata.FLASH_MODE_TORCH )
						requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
					else if( mAeMode != -1 )
						requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, mAeMode);
					if( mFrameDuration > 0 )
						requestBuilder.set(CaptureRequest.SENSOR_FRAME_DURATION, mFrameDuration);
				}
			} 
			catch (CameraAccessException e) 
			{
				CLogger.Error(TAG + ".createPreviewCaptureRequestBuilder: Exception calling createCaptureRequest: " + e.toString());
			}
			return requestBuilder;
		}
		
		public CaptureRequest.Builder createStillCaptureRequestBuilder()
		{
			CaptureRequest.Builder requestBuilder = null;	
			try {
				// This needs mImageReader, which exists only when a picture size was found. The
				// still path is taken only in that case. FLASH_MODE is not set, so a torch setting
				// is not carried into the still.
				requestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
				requestBuilder.addTarget(mImageReader.getSurface());
				setCommonCaptureRequestKeys(requestBuilder);
				if( mAeMode != -1 )
					requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, mAeMode);
			} catch (CameraAccessException e) {
				CLogger.Error(TAG + ".createStillCaptureRequestBuilder: Exception calling createCaptureRequest: " + e.toString());
			}
			return requestBuilder;
		}
    }
    
    /**
     * Owns one capture session and runs the still sequence: focus lock, precapture, still capture,
     * then back to preview.
     */
    private class CaptureSessionState extends CameraCaptureSession.StateCallback
    { 	
    	private static final String TAG = "CaptureSessionState";
    	
    	private Handler mHandler = null;
    	private boolean mClosed = false;
    	private CameraDeviceState mCameraDeviceState = null;
    	private CameraCaptureSession mCaptureSession = null;
    	
    	public CaptureSessionState(Handler handler, CameraDeviceState cameraDeviceState)
    	{
    		mHandler = handler;
    		mCameraDeviceState = cameraDeviceState;
    	}
    	
    	/**
    	 * mClosed makes a later onConfigured close the session instead of starting preview.
    	 */
    	public void close()
    	{
    		mClosed = true;
    		cleanup();
    	}
    	
    	public void restartPreview()
    	{
    		if( !mClosed )
    			setRepeatingRequest();
    	}
    	
    	private void setRepeatingRequest()
    	{
    		if( mCameraDeviceState != null && mCaptureSession != null )
    		{
    			CaptureRequest.Builder previewRequestBuilder = mCameraDeviceState.getPreviewRequestBuilder();
    			if( previewRequestBuilder != null )
    			{
    				try 
    				{
    					mCaptureSession.setRepeatingRequest(previewRequestBuilder.build(), null, mHandler);
    				} 
    				catch (CameraAccessException e) 
    				{
    					CLogger.Error(TAG + ".setRepeatingRequest: Exception calling setRepeatingRequest: " + e.toString());
    				}
    				catch (IllegalStateException e)
    				{
    					CLogger.Error(TAG + ".setRepeatingRequest: Exception calling setRepeatingRequest: " + e.toString());
    				}
    				catch (IllegalArgumentException e)
    				{
    					CLogger.Error(TAG + ".setRepeatingRequest: Exception calling setRepeatingRequest: " + e.toString());
    				}
    			}
    		}
    	}
    	
    	public void startCaptureProcess()
    	{
    		if( mCameraDeviceState != null && mCaptureSession != null )
    		{
    			// first, lock focus
    			CaptureRequest.Builder previewRequestBuilder = mCameraDeviceState.getPreviewRequestBuilder();
    			if( previewRequestBuilder != null )
    			{
    				try 
    				{
        				// This one-shot request starts focus lock on the shared preview builder.
        				// Its result is the first one handled by the still callback, which starts
        				// in WAITING_LOCK.
        				previewRequestBuilder.set( CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START );
        				mCaptureSession.capture( previewRequestBuilder.build(), new StillCaptureSessionCallback(this), mHandler );
    				} 
    				catch (CameraAccessException e) 
    				{
    					CLogger.Error(TAG + ".startCaptureProcess: Exception calling capture: " + e.toString());
    				}
    				catch (IllegalStateException e)
    				{
    					CLogger.Error(TAG + ".startCaptureProcess: Exception calling capture: " + e.toString());
    				}
    				catch (IllegalArgumentException e)
    				{
    					CLogger.Error(TAG + ".startCaptureProcess: Exception calling capture: " + e.toString());
    				}
    			}
    		}
    	}
    	
    	public void runPrecaptureSequence(StillCaptureSessionCallback stillCaptureSessionCallback)
    	{
    		if( mCameraDeviceState != null && mCaptureSession != null )
    		{
    			// trigger the auto-exposure precapture sequence
    			CaptureRequest.Builder previewRequestBuilder = mCameraDeviceState.getPreviewRequestBuilder();
    			if( previewRequestBuilder != null )
    			{
    				try 
    				{
        				// The precapture result returns to the same callback, which is now in
        				// WAITING_PRECAPTURE.
        				previewRequestBuilder.set( CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START );
        				mCaptureSession.capture( previewRequestBuilder.build(), stillCaptureSessionCallback, mHandler );
    				} 
    				catch (CameraAccessException e)
    				{
    					CLogger.Error(TAG + ".runPrecaptureSequence: Exception calling capture: " + e.toString());
    				}
    				catch (IllegalStateException e)
    				{
    					CLogger.Error(TAG + ".runPrecaptureSequence: Exception calling capture: " + e.toString());
    				}
    				catch (IllegalArgumentException e)
    				{
    					CLogger.Error(TAG + ".runPrecaptureSequence: Exception calling capture: " + e.toString());
    				}
    			}
    		}
    	}
    	
    	public void requestNextResult(StillCaptureSessionCallback stillCaptureSessionCallback)
    	{
    		if( mCameraDeviceState != null && mCaptureSession != null )
    		{
    			CaptureRequest.Builder previewRequestBuilder = mCameraDeviceState.getPreviewRequestBuilder();
    			if( previewRequestBuilder != null )
    			{
    				try 
    				{
        				// The repeating preview reports to no callback, so each further result that
        				// the precapture wait needs comes from a one-shot request that does not
        				// trigger precapture again.
        				previewRequestBuilder.set( CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE );
        				mCaptureSession.capture( previewRequestBuilder.build(), stillCaptureSessionCallback, mHandler );
    				} 
    				catch (CameraAccessException e)
    				{
    					CLogger.Error(TAG + ".requestNextResult: Exception calling capture: " + e.toString());
    				}
    				catch (IllegalStateException e)
    				{
    					CLogger.Error(TAG + ".requestNextResult: Exception calling capture: " + e.toString());
    				}
    				catch (IllegalArgumentException e)
    				{
    					CLogger.Error(TAG + ".requestNextResult: Exception calling capture: " + e.toString());
    				}
    			}
    		}
    	}
    	
    	public void createStillCaptureRequest(StillCaptureSessionCallback stillCaptureSessionCallback)
    	{
    		synchronized(mStillImageContext) {
    			// State 4 is set even if the session is gone and no request is sent.
    			mStillImageContext.setState(4);
    		}
    		if( mCameraDeviceState != null && mCaptureSession != null )
    		{
    			CaptureRequest.Builder stillRequestBuilder = mCameraDeviceState.createStillCaptureRequestBuilder();
    			if( stillRequestBuilder != null )
    			{
    				try
    				{
    					// Repeating preview is stopped first so the still request does not queue
    					// behind preview frames. endCaptureProcess restarts it.
    					mCaptureSession.stopRepeating();
    					mCaptureSession.capture( stillRequestBuilder.build(), stillCaptureSessionCallback, mHandler );
    				}
    				catch (CameraAccessException e) 
    				{
    					CLogger.Error(TAG + ".createStillCaptureRequest: Exception: " + e.toString());
    				}
    				catch (IllegalStateException e)
    				{
    					CLogger.Error(TAG + ".createStillCaptureRequest: Exception: " + e.toString());
    				}
    				catch (IllegalArgumentException e)
    				{
    					CLogger.Error(TAG + ".createStillCaptureRequest: Exception: " + e.toString());
    				}
    			}
    		}
    	}
    	
    	public void endCaptureProcess()
    	{
    		if( mCameraDeviceState != null )
    		{
    			CaptureRequest.Builder previewRequestBuilder = mCameraDeviceState.getPreviewRequestBuilder();
	        	if( previewRequestBuilder != null )
	        	{
	        		// The AF trigger set by startCaptureProcess stays on the shared preview
	        		// builder. It is replaced with CANCEL here so the restarted preview releases
	        		// the focus lock.
	        		previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
	        		restartPreview();
	        	}
    		}
    	}
    	
		@Override
		public void onActive(CameraCaptureSession session) 
		{
		}

		@Override
		public void onClosed(CameraCaptureSession session) 
		{
			mCaptureSession = null;
			cleanup();
		}

		@Override
		public void onConfigureFailed(final CameraCaptureSession session)
		{
			CLogger.Error("CaptureSessionState onConfigureFailed");

   			// A failed configuration closes the whole device, so the camera must be reopened.
   			mCameraDeviceState.close();
		}

		@Override
		public void onConfigured(CameraCaptureSession session) 
		{
			mCaptureSession = session;
			if( !mClosed )
				setRepeatingRequest();
			else
				cleanup();
		}

		@Override
		public void onReady(CameraCaptureSession session)
		{
		}

		@Override
		public void onSurfacePrepared(CameraCaptureSession session, Surface surface)
		{
		}
		
    	private void cleanup()
    	{
    		if( mCaptureSession != null )
			{
				mCaptureSession.close();
				mCaptureSession = null;
			}
    	}
    }
    
    /**
     * Steps one still capture through focus lock and AE precapture, driven by the results of its
     * own requests.
     */
    private class StillCaptureSessionCallback extends CameraCaptureSession.CaptureCallback
    {
    	private static final String TAG = "StillCaptureSessionCallback";
    	
    	private CaptureState mState = CaptureState.WAITING_LOCK;
    	private CaptureSessionState mCaptureSessionState = null;
    	
    	public StillCaptureSessionCallback( CaptureSessionState captureSessionState )
    	{
    		mCaptureSessionState = captureSessionState;
    	}
		
    	/**
    	 * The state is set to TAKING_STILL_PICTURE before the still request is submitted. The
    	 * shutter sounds for that request and not for the focus or precapture requests before it.
    	 */
    	@Override
	    public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber)
    	{
    		// play shutter sound upon first acceptance of still image request
    		if( mState == CaptureState.TAKING_STILL_PICTURE )
				StillImageContext.playShutterSound();
    	}

	    @Override
	    public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) 
	    {
	    	// The still result arrives only after TAKING_STILL_PICTURE is set. Its completion ends
	    	// the process, and the JPEG itself arrives separately through onImageAvailable.
	    	if( mState == CaptureState.TAKING_STILL_PICTURE )
			{
				mState = CaptureState.STILL_PICTURE_TAKEN;
				mCaptureSessionState.endCaptureProcess();
			}
			else
				process(result);
	    }

	    @Override
	    public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) 
	    {
	    }
	    
	    @Override
	    public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult result) 
	    {
	    }

	    @Override
	    public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) 
	    {
	    }

	    @Override
	    public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId, long frameNumber)
	    {
	    }

	    private void process(CaptureResult result) 
	    {
	        switch (mState) 
	        {
		        case WAITING_LOCK: 
		        {
		        	Log.d(TAG, "WAITING_LOCK");
		        	
		            // A null AF state means the result carries no autofocus data, so the still is
		            // taken without locking focus.
		            Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
		            Log.d(TAG, "afState: " + (afState == null ? "null" : CameraUtils.afStateToString(afState)));
		            if (afState == null) 
		            {
		            	mState = CaptureState.TAKING_STILL_PICTURE;
		                mCaptureSessionState.createStillCaptureRequest(this);
		            }
		            else if ( afState != CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED &&
		                      afState != CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED)
		            {
		            	mState = CaptureState.WAITING_PRECAPTURE;
		                mCaptureSessionState.runPrecaptureSequence(this);
		            }
		            else
		            {
		            	Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
		            	Log.d(TAG, "aeState: " + (aeState == null ? "null" : CameraUtils.aeStateToString(aeState)));
		                if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED || aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED) 
		                {
		                	mState = CaptureState.TAKING_STILL_PICTURE;
		                    mCaptureSessionState.createStillCaptureRequest(this);
		                }
		                else
		                {
		                	mState = CaptureState.WAITING_PRECAPTURE;
		                	mCaptureSessionState.runPrecaptureSequence(this);
		                }
		            }
		            
		            break;
		        }
		        
		        case WAITING_PRECAPTURE:
		        {
		        	Log.d(TAG, "WAITING_PRECAPTURE");
		        	
		            // CONTROL_AE_STATE can be null on some devices
		            Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
		            Log.d(TAG, "aeState: " + (aeState == null ? "null" : CameraUtils.aeStateToString(aeState)));
		            // A PRECAPTURE or FLASH_REQUIRED state shows the precapture trigger was
		            // accepted. The machine then waits for AE to leave PRECAPTURE.
		            if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE || aeState == CaptureRequest.CONTROL_AE_STATE_FLASH_REQUIRED) 
		            {
		            	mState = CaptureState.WAITING_NON_PRECAPTURE;
		            }
		            mCaptureSessionState.requestNextResult(this);
		            break;
		        }
		        
		        case WAITING_NON_PRECAPTURE: 
		        {
		        	Log.d(TAG, "WAITING_NON_PRECAPTURE");
		        	
		            // CONTROL_AE_STATE can be null on some devices
		            Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
		            Log.d(TAG, "aeState: " + (aeState == null ? "null" : CameraUtils.aeStateToString(aeState)));
		            // Any state other than PRECAPTURE, including null, counts as precapture
		            // finished.
		            if (aeState == null || aeState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) 
		            {
		            	mState = CaptureState.TAKING_STILL_PICTURE;
		                mCaptureSessionState.createStillCaptureRequest(this);
		            }
		            else
		            	mCaptureSessionState.requestNextResult(this);
		            break;
		        }
		        
		        default:
		        {
		        	break;
		        }
		    }
	    }
    }
    
    private enum CaptureState
    {
    	WAITING_LOCK,
    	WAITING_PRECAPTURE,
    	WAITING_NON_PRECAPTURE,
    	TAKING_STILL_PICTURE,
    	STILL_PICTURE_TAKEN
    }
    
    private class PreviewCaptureSessionCallback extends CameraCaptureSession.CaptureCallback
    {
    	private static final String TAG = "PreviewCaptureSessionCallback";
    	
    	@Override
	    public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber)
    	{
    	}

	    @Override
	    public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) 
	    {
	    }

	    @Override
	    public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) 
	    {
	    	Log.d(TAG, "onCaptureFailed");
	    }
	    
	    @Override
	    public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult result) 
	    {
	    }

	    @Override
	    public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) 
	    {
	    	Log.d(TAG, "onCaptureSequenceAborted");
	    }

	    @Override
	    public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId, long frameNumber)
	    {
	    	Log.d(TAG, "onCaptureSequenceCompleted");
	    }
    }
    
	/**
	 * Shared static helpers with a lazily created CameraManager and a per-id cache of
	 * characteristics.
	 */
	static class CameraUtils
	{
		private static final String TAG = "CameraUtils";
		
    	private static Object mCameraManagerLock = new Object();
    	private static CameraManager mCameraManager = null;
    	private static String mMainCameraId = "";
    	private static Map<String, CameraCharacteristics> mCameraCharacteristicsMap = new HashMap<String, CameraCharacteristics>();
    	static private boolean mIlluminationState = false;
    	static final private int ILLUMINATION_LEVEL_OFF = 0;
    	static final private int ILLUMINATION_LEVEL_MIN = 1;
    	static final private int ILLUMINATION_LEVEL_MAX = 7;
    	static private int mIlluminationLevel = ILLUMINATION_LEVEL_MIN;

        /**
         * Any change in camera availability is passed to the capture manager to refresh the camera
         * list.
         */
        private static final CameraManager.AvailabilityCallback mAvailabilityCallback =
                new CameraManager.AvailabilityCallback() 
        {
            @Override
            public void onCameraAvailable(String cameraId) 
            {
            	AndroidCaptureManager.updateAvailability();
            }

            @Override
            public void onCameraUnavailable(String cameraId) 
            {
            	AndroidCaptureManager.updateAvailability();
            }
        };

    	public static CameraManager getCameraManager()
    	{
    		synchronized(mCameraManagerLock)
    		{
    			// The manager is created once under the lock. The first call also registers the
    			// availability and torch callbacks.
    			if( mCameraManager == null )
    			{
            		mCameraManager = (CameraManager)Context.GetApplicationContext().getSystemService("camera");
            		
            		// The callbacks run on their own thread, not the camera thread.
            		HandlerThread cameraManagerCallbackThread = new HandlerThread("CameraManagerThread");
            		cameraManagerCallbackThread.start();
            		Handler cameraManagerCallbackHandler = new Handler(cameraManagerCallbackThread.getLooper());
            		mCameraManager.registerAvailabilityCallback(mAvailabilityCallback, cameraManagerCallbackHandler);
            		
            		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            		{
            			mCameraManager.registerTorchCallback(new CameraManager.TorchCallback() {
            				@Override
            				public void onTorchModeUnavailable(String cameraId) 
            				{
            				}

            				@Override
            				public void onTorchModeChanged(String cameraId,
            						boolean enabled) 
            				{
            				}
            				}, cameraManagerCallbackHandler);
            		}
    			}

    		}
    		
    		return mCameraManager;
    	}
    	
    	public static String[] getCameraIdList()
    	{
    		String[] cameraIdList = {};
    		try 
    		{
				cameraIdList = getCameraManager().getCameraIdList();
			} 
    		catch (CameraAccessException e)
    		{
    			CLogger.Error(TAG + ".getCameraIdList: Exception calling getCameraIdList: " + e.toString());
			}
    		
    		return cameraIdList;
    	}

    	public static String getMainCameraId()
    	{
    		synchronized(mMainCameraId)
    		{
	    		// The first back-facing camera is cached as main. "0" is used when none is found,
	    		// and the search is not repeated once set.
	    		if( mMainCameraId.equals("") )
	    		{
		    		String[] camIdList = getCameraIdList();
		            for (String camId : camIdList)
		            {
		            	CameraCharacteristics cc = getCameraCharacteristics(camId);
		            	if( cc != null )
		            	{
				            if( cc.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK )
				            {
				            	mMainCameraId = camId;
				            	break;
				            }
		            	}
		            }
		            if( mMainCameraId.equals("") )
		            	mMainCameraId = "0";
	    		}

	    		return mMainCameraId;
    		}
    	}
    	
    	public static boolean isFocusAtPointSupported(String cameraId)
    	{
    		CameraCharacteristics cc = getCameraCharacteristics(cameraId);
    		if (cc != null)
    			if (cc.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF) > 0)
    				return true;

    		return false;
    	}
    	
    	public static int getSupportedIlluminationModes(String cameraId)
    	{
    		CameraCharacteristics cc = getCameraCharacteristics(cameraId);
    		int modes = 0;
    		if (cc != null)
    		{
    			// Supported AE modes are OR'd into illumination flags. No flash means only the Off
    			// flag, and missing characteristics mean 0.
    			if (cc.get(CameraCharacteristics.FLASH_INFO_AVAILABLE))
    			{
    				int[] supportedModes = cc.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
    				for (int mode : supportedModes) 
    				{
    					switch (mode) 
    					{
	    					case CameraCharacteristics.CONTROL_AE_MODE_OFF:
	    					{
	    						modes |= CoreApi.EIlluminationModeFlags.IllumModeOff.getValue();
	    						break;
	    					}
	
	    					case CameraCharacteristics.CONTROL_AE_MODE_ON:
	    					{
	    						modes |= CoreApi.EIlluminationModeFlags.IllumModeTorchOn.getValue();
	 
	    						break;
	    					}
	
	    					case CameraCharacteristics.CONTROL_AE_MODE_ON_AUTO_FLASH:
	    					{
	    						modes |= CoreApi.EIlluminationModeFlags.IllumModeAuto.getValue();
	    						break;
	    					}
	
	    					case CameraCharacteristics.CONTROL_AE_MODE_ON_ALWAYS_FLASH:
	    					{
	    						modes |= CoreApi.EIlluminationModeFlags.IllumModeOn.getValue();
	    						break;
	    					}
	    				
	    					case CameraCharacteristics.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE:
	    					{
	    						modes |= CoreApi.EIlluminationModeFlags.IllumModeRedeye.getValue();
	    						break;
	    					}
    					}
    				}
    			}
    			else
    			{
    				modes = CoreApi.EIlluminationModeFlags.IllumModeOff.getValue();
    			}
    		}
    		
    		return modes;
    	}
    	
    	public static boolean HasIlluminationRing(String cameraId)
    	{
    		boolean rc = false;
    		CameraCharacteristics cc = getCameraCharacteristics(cameraId);
    		// Only a back-facing camera on the special-cased profile has a ring light.
    		if (Device.getProfile().deviceName().equals("stingray") && cc != null) {
				int facing = cc.get(CameraCharacteristics.LENS_FACING);
				if (facing == CameraCharacteristics.LENS_FACING_BACK) {
					rc = true;
				}
			}
    		return rc;
    	}
        
        public static int getMaxIlluminationLevel(String cameraId)
        {
        	int max = ILLUMINATION_LEVEL_OFF;
        	if (HasIlluminationRing(cameraId))
        		max = ILLUMINATION_LEVEL_MAX;
        	return max;
        }

        public static int getMinIlluminationLevel(String cameraId)
        {
        	int min = ILLUMINATION_LEVEL_OFF;
        	if (HasIlluminationRing(cameraId))
        		min = ILLUMINATION_LEVEL_MIN;
        	return min;
        }

        public static int getIlluminationLevel()
        {
        	int level = ILLUMINATION_LEVEL_MAX;
        	if (HasIlluminationRing(getMainCameraId()))
        		level = mIlluminationLevel;
            else
                level = ILLUMINATION_LEVEL_MAX;
        	return level;
        }

        public static boolean getIlluminationState()
        {
        	boolean state = false;
        	if (HasIlluminationRing(getMainCameraId()))
        		state = mIlluminationState;
            else
                state = false;
        	return state;
        }

        public static void setIlluminationState(boolean onMode)
        {
        	if (onMode != mIlluminationState && HasIlluminationRing(getMainCameraId()))
        	{
        		if (onMode)
        		{
        			// keep the level within the valid range
        			if (mIlluminationLevel > ILLUMINATION_LEVEL_MAX)
	    			mIlluminationLevel = ILLUMINATION_LEVEL_MAX;
        			
		    		// Turning on clamps the level to [1, 7], so the light never switches on at
		    		// level 0.
		    		if (mIlluminationLevel < ILLUMINATION_LEVEL_MIN)
		    			mIlluminationLevel = ILLUMINATION_LEVEL_MIN;
		    		
		    		sendIlluminationNotification(mIlluminationLevel);
        		}
        		else
        		{
        			sendIlluminationNotification(ILLUMINATION_LEVEL_OFF);
        		}
        		
        		mIlluminationState = onMode;
        	}
        }

        public static boolean setIlluminationLevel(int illumLevel)
        {
        	if (illumLevel != mIlluminationLevel && HasIlluminationRing(getMainCameraId()))
        	{
        		// The level is clamped to [0, 7]. Level 0 while on sends an all-off colour but
        		// leaves the state on.
        		if (illumLevel > ILLUMINATION_LEVEL_MAX)
	    			illumLevel = ILLUMINATION_LEVEL_MAX;
        		
	    		if (illumLevel < ILLUMINATION_LEVEL_OFF)
        			illumLevel = ILLUMINATION_LEVEL_OFF;
        		
        		// While off, the level is only stored and is applied on the next turn-on.
        		if (mIlluminationState)
	    		{
	        		sendIlluminationNotification(illumLevel);
	    		}
	    		
	    		mIlluminationLevel = illumLevel;
        	}
        	return true;
        }

		private static void sendIlluminationNotification(int illumLevel)
		{
            if(HasIlluminationRing(getMainCameraId()))
            {
                //range from 0-255
                int ledColor = (int) StrictMath.ceil(((double) illumLevel * (255.0 / ILLUMINATION_LEVEL_MAX)));

                Bundle extras = new Bundle();
                extras.putString("EXTRA_LED_ID", "torch");
                extras.putInt("EXTRA_LED_COLOR", (ledColor << 16) | (ledColor << 8) | (ledColor));

                Notification.Builder ledNotification = new Notification.Builder(Context.GetApplicationContext())
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setSmallIcon(1)
                        .setExtras(extras);

                ((NotificationManager) Context.GetApplicationContext().getSystemService("notification"))
                        .notify(1, ledNotification.build());
            }
		}

    	public static CameraCharacteristics getCameraCharacteristics(String cameraId)
    	{
    		synchronized(mCameraManagerLock)
    		{
	    		CameraCharacteristics cc = mCameraCharacteristicsMap.get(cameraId);
				// Failed lookups are not cached, so they are retried on the next call.
				if( cc == null )
				{
					try 
					{
						cc = getCameraManager().getCameraCharacteristics(cameraId);
						if( cc != null )
							mCameraCharacteristicsMap.put(cameraId, cc);
					}
					catch(CameraAccessException e)
					{
						CLogger.Error(TAG + ".getCameraCharacteristics: Exception calling getCameraCharacteristics: " + e.toString());
					}
					catch(IllegalArgumentException e)
	    			{
						CLogger.Error(TAG + ".getCameraCharacteristics: Exception calling getCameraCharacteristics: " + e.toString());
	    			}
				}
				return cc;
    		}
    	}
    	
    	public static void UpdateCharacteristicsMap()
    	{
    		synchronized(mCameraManagerLock)
    		{
    			// The main camera's entry survives the clear, even when that id is no longer
    			// listed.
    			CameraCharacteristics mainCamChar = mCameraCharacteristicsMap.get(getMainCameraId());

    			mCameraCharacteristicsMap.clear();
    			
    			if( mainCamChar != null )
    				mCameraCharacteristicsMap.put(getMainCameraId(), mainCamChar);
    			
    			String[] sysIds = getCameraIdList();
    	    	for( int i=0; i < sysIds.length; i++ )
    	    	{
    	    		getCameraCharacteristics( sysIds[i] );
    	    	}
    		}
    	}
    	    	
    	public static Pair<Size, Size> chooseResolutions( String cameraId )
    	{
    		Size previewRes = null;
    		Size pictureRes = null;
    		
			CameraCharacteristics cameraCharacteristics = getCameraCharacteristics(cameraId);
			if( cameraCharacteristics != null )
			{
				StreamConfigurationMap map = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
				Size previewSizes[] = map.getOutputSizes(SurfaceTexture.class);
				Size pictureSizes[] = map.getOutputSizes(ImageFormat.JPEG);

				// build a sorted list and select the largest preview resolution
				List<Size> previewSizeList = new LinkedList<Size>();
				for (Size previewSize : previewSizes)
				{
					previewSizeList.add(previewSize);
				}
				// The comparator sorts by pixel area, smallest first. The reverse below then puts
				// the largest size at index 0. Sizes with equal area keep their relative order
				// before the reverse.
				Collections.sort(previewSizeList, new Comparator<Size>()
				{
					@Override
					public int compare(Size lhs, Size rhs)
					{
						int lhsArea = lhs.getHeight() * lhs.getWidth();
						int rhsArea = rhs.getHeight() * rhs.getWidth();
						return lhsArea < rhsArea ? -1 : lhsArea > rhsArea ? 1 : 0;
					}
				});
				Collections.reverse(previewSizeList);
				if( previewSizeList.size() > 0 )
					previewRes = previewSizeList.get(0);
				
				if( Device.getProfile().deviceName().equals("stingray") )
				{
					// This profile always uses a fixed 4128x3096 picture size, without the aspect
					// search.
					pictureRes = new Size(4128, 3096);
				}
				else
				{
					// select the largest preview resolution that has a JPEG size of the same aspect ratio (+/-10%)
	    			for ( Size previewSize : previewSizeList )
	    			{
	    				float previewAR = (float)previewSize.getWidth() / (float)previewSize.getHeight();
	    				for ( Size pictureSize : pictureSizes )
	    				{
	    					float pictureAR = (float)pictureSize.getWidth() / (float)pictureSize.getHeight();
	    					// Preview and JPEG sizes pair up when their width/height ratios differ
	    					// by at most 0.1. For example, 1920x1080 (1.78) matches 4000x2250
	    					// (1.78) but not 4000x3000 (1.33). The first match in the JPEG list
	    					// wins.
	    					if( Math.abs( previewAR - pictureAR ) <= 0.1 )
	    					{
	    						previewRes = previewSize;
	    						pictureRes = pictureSize;
	    						break;
	    					}
	    				}
	    				// If no preview size has a matching JPEG aspect, previewRes stays the
	    				// largest size and pictureRes stays null. openCamera then disables still
	    				// snapshots.
	    				if( pictureRes != null )
	    					break;
	    			}
				}
			}

    		return new Pair<Size, Size>(previewRes, pictureRes);
    	}
    	
    	public static void dumpCharacteristics(String cameraId)
    	{
    		Log.d(TAG, "");
    		Log.d(TAG, "==========================================");
    		Log.d(TAG, "*** Camera " + cameraId + " ***");
    		CameraCharacteristics cameraCharacteristics = getCameraCharacteristics(cameraId);
    		if( cameraCharacteristics == null )
    		{
    			CLogger.Error(TAG + ".dumpCharacteristics: Error getting camera characteristics");
    			return;
    		}
    		
    		Log.d(TAG, "INFO_SUPPORTED_HARDWARE_LEVEL: " + hardwareLevelToString( cameraCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL) ));
    		Log.d(TAG, "LENS_FACING: " + lensFacingToString( cameraCharacteristics.get(CameraCharacteristics.LENS_FACING) ));
    		Log.d(TAG, "SENSOR_ORIENTATION: " + cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION));
    		
    		Log.d(TAG, "CONTROL_MAX_REGIONS_AF: " + cameraCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF));
    		Log.d(TAG, "CONTROL_MAX_REGIONS_AE: " + cameraCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE));
    		Log.d(TAG, "CONTROL_MAX_REGIONS_AWB: " + cameraCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AWB));

    		Log.d(TAG, "REQUEST_AVAILABLE_CAPABILITIES:");
    		int[] capabilities = cameraCharacteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
    		boolean burstCapture = false;
    		for (int capability : capabilities)
    		{
    			Log.d(TAG, "    " + capabilityToString(capability));
    			burstCapture |= (capability == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BURST_CAPTURE);
    		}
    		
    		StreamConfigurationMap map = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
    		Log.d(TAG, "---- Stream Configuration Map ----");
    		for( int format : map.getOutputFormats() )
    		{
    			Log.d(TAG, "Output Format: " + outputFormatToString(format));
    			Size[] outputSizes = map.getOutputSizes(format);
    			for( Size size : outputSizes )
    			{
    				Log.d(TAG, "    " + size.getWidth() + ", " + size.getHeight() + " fps: " + map.getOutputMinFrameDuration(format, size) + " stall: " + map.getOutputStallDuration(format, size));
    			}
    			
    			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    			{
	    			Log.d(TAG, "High Resolution Output Sizes:");
	    			if( burstCapture )
	        		{
	        			Size[] highResSizes = map.getHighResolutionOutputSizes(format);
	        			for( Size size : highResSizes )
	        			{
	        				Log.d(TAG, "    " + size.getWidth() + ", " + size.getHeight());
	        			}
	        		}
	        		else
	        		{
	        			Log.d(TAG, "    N/A");
	        		}
    			}
    		}
    		
			Log.d(TAG, "High Speed Video Sizes:");
    		for( Size size : map.getHighSpeedVideoSizes() )
    		{
    			Log.d(TAG, "    " + size.getWidth() + ", " + size.getHeight());
    		}
    		
    		Log.d(TAG, "CameraCharacteristics GetKeys:");
    		for ( CameraCharacteristics.Key<?> key : cameraCharacteristics.getKeys() )
    			Log.d(TAG, "    " + key.getName());
    		
    		Log.d(TAG, "CaptureRequestKeys:");
    		for ( CaptureRequest.Key<?> key : cameraCharacteristics.getAvailableCaptureRequestKeys() )
    			Log.d(TAG, "    " + key.getName() + ":");
    		
    		Log.d(TAG, "CaptureResultKeys:");
    		for ( CaptureResult.Key<?> key : cameraCharacteristics.getAvailableCaptureResultKeys() )
    			Log.d(TAG, "    " + key.getName() + ":");
    		
    		int[] controlModes = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_MODES);
    		for( int controlMode : controlModes )
    			Log.d(TAG, "    " + controlModeToString(controlMode));
    		
    		Rect rect = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
    		Log.d(TAG, "SENSOR_INFO_ACTIVE_ARRAY_SIZE: left: " + rect.left + ", top: " + rect.top + ", width: " + rect.width() + ", height: " + rect.height());
    		Log.d(TAG, "SCALER_AVAILABLE_MAX_DIGITAL_ZOOM: " + cameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM));
    		
    		Log.d(TAG, "CONTROL_AF_AVAILABLE_MODES:");
    		int[] afModes = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
    		for( int afMode : afModes )
    			Log.d(TAG, "    " + afModeToString(afMode));
    		
    		Log.d(TAG, "FLASH_INFO_AVAILABLE: " + cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE));
    		Log.d(TAG, "CONTROL_AE_AVAILABLE_MODES:");
    		int[] aeModes = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
    		for( int aeMode : aeModes )
    			Log.d(TAG, "    " + aeModeToString(aeMode));
    	}

		public static String getExceptionStackTraceString(Exception ex)
		{
			java.io.StringWriter stackTrace = new java.io.StringWriter();
			ex.printStackTrace(new java.io.PrintWriter(stackTrace));
			return stackTrace.toString();
		}

		private static Facing convertFromCamera2Facing(int facing)
		{
			if (facing == CameraCharacteristics.LENS_FACING_BACK)
				return Facing.BACK;
			else if (facing == CameraCharacteristics.LENS_FACING_FRONT)
				return Facing.FRONT;
			else
				return Facing.EXTERNAL;
		}

		@SuppressWarnings("unused")
		private static int convertToCamera2Facing(Facing facing)
		{
			if (facing == Facing.BACK)
				return CameraCharacteristics.LENS_FACING_BACK;
			else if (facing == Facing.FRONT)
				return CameraCharacteristics.LENS_FACING_FRONT;
			else
				return CameraCharacteristics.LENS_FACING_EXTERNAL;
		}

    	private static String cameraDeviceErrorToString(int error)
    	{
    		String errorString = "CameraDeviceError [0x" + Integer.toHexString(error) + " (" + Integer.toString(error) + ")]";
    		switch(error)
    		{
    			case CameraDevice.StateCallback.ERROR_CAMERA_IN_USE:
    			{
    				errorString = "ERROR_CAMERA_IN_USE";
    				break;
    			}
    			
    			case CameraDevice.StateCallback.ERROR_CAMERA_DEVICE:
    			{
    				errorString = "ERROR_CAMERA_DEVICE";
    				break;
    			}
    			
    			case CameraDevice.StateCallback.ERROR_CAMERA_SERVICE:
    			{
    				errorString = "ERROR_CAMERA_SERVICE";
    				break;
    			}
    			
    			case CameraDevice.StateCallback.ERROR_CAMERA_DISABLED:
    			{
    				errorString = "ERROR_CAMERA_DISABLED";
    				break;
    			}
    			
    			case CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE:
    			{
    				errorString = "ERROR_MAX_CAMERAS_IN_USE";
    				break;
    			}
    		}
    		
    		return errorString;
    	}
    	
    	private static String outputFormatToString(int format)
    	{
    		String formatString = "OutputFormat [0x" + Integer.toHexString(format) + " (" + Integer.toString(format) + ")]";
    		switch(format)
    		{
    			case ImageFormat.YUV_420_888:
    			{
    				formatString = "YUV_420_888";
    				break;
    			}
    			
    			case ImageFormat.JPEG:
    			{
    				formatString = "JPEG";
    				break;
    			}
    			
    			case ImageFormat.RAW_SENSOR:
    			{
    				formatString = "RAW_SENSOR";
    				break;
    			}
    			
    			case ImageFormat.PRIVATE:
    			{
    				formatString = "PRIVATE";
    				break;
    			}
    			
    			case ImageFormat.RAW10:
    			{
    				formatString = "RAW10";
    				break;
    			}
    			
    			case PixelFormat.RGBA_8888:
    			{
    				formatString = "RGBA_8888";
    				break;
    			}
    		}

    		return formatString;
    	}
    	
    	private static String lensFacingToString(int lensFacing)
    	{
    		String lensFacingString = "LensFacing [0x" + Integer.toHexString(lensFacing) + " (" + Integer.toString(lensFacing) + ")]";
    		switch(lensFacing)
    		{
    			case CameraCharacteristics.LENS_FACING_BACK:
    			{
    				lensFacingString = "LENS_FACING_BACK";
    				break;
    			}
    			
    			case CameraCharacteristics.LENS_FACING_FRONT:
    			{
    				lensFacingString = "LENS_FACING_FRONT";
    				break;
    			}
    			
    			case CameraCharacteristics.LENS_FACING_EXTERNAL:
    			{
    				lensFacingString = "LENS_FACING_EXTERNAL";
    				break;
    			}
    		}
    		
    		return lensFacingString;
    	}
    	
    	private static String flashModeToString(int flashMode)
    	{
    		String flashModeString = "FlashMode [0x" + Integer.toHexString(flashMode) + " (" + Integer.toString(flashMode) + ")]";
    		switch(flashMode)
    		{
    			case CameraMetadata.FLASH_MODE_OFF:
    			{
    				flashModeString = "FLASH_MODE_OFF";
    				break;
    			}
    			
    			case CameraMetadata.FLASH_MODE_SINGLE:
    			{
    				flashModeString = "FLASH_MODE_SINGLE";
    				break;
    			}
    			
    			case CameraMetadata.FLASH_MODE_TORCH:
    			{
    				flashModeString = "FLASH_MODE_TORCH";
    				break;
    			}
    		}
    		return flashModeString;
    	}
    	
    	private static String controlModeToString(int controlMode)
    	{
    		String controlModeString = "ControlMode [0x" + Integer.toHexString(controlMode) + " (" + Integer.toString(controlMode) + ")]";
    		switch(controlMode)
    		{
    			case CameraMetadata.CONTROL_MODE_OFF:
    			{
    				controlModeString = "CONTROL_MODE_OFF";
    				break;
    			}
    			
    			case CameraMetadata.CONTROL_MODE_AUTO:
    			{
    				controlModeString = "CONTROL_MODE_AUTO";
    				break;
    			}
    			
    			case CameraMetadata.CONTROL_MODE_USE_SCENE_MODE:
    			{
    				controlModeString = "CONTROL_MODE_USE_SCENE_MODE";
    				break;
    			}
    			
    			case CameraMetadata.CONTROL_MODE_OFF_KEEP_STATE:
    			{
    				controlModeString = "CONTROL_MODE_OFF_KEEP_STATE";
    				break;
    			}
    		}

    		return controlModeString;
    	}
    	
    	private static String afModeToString(int afMode)
    	{
    		String afModeString = "AfMode [0x" + Integer.toHexString(afMode) + " (" + Integer.toString(afMode) + ")]";
    		switch(afMode)
    		{
    			case CameraMetadata.CONTROL_AF_MODE_OFF:
    			{
    				afModeString = "CONTROL_AF_MODE_OFF";
    				break;
    			}
    			
    			case CameraMetadata.CONTROL_AF_MODE_AUTO:
    			{
    				afModeString = "CONTROL_AF_MODE_AUTO";
    				break;
    			}
    			
    			case CameraMetadata.CONTROL_AF_MODE_MACRO:
    			{
    				afModeString = "CONTROL_AF_MODE_MACRO";
    				break;
    			}
    			
    			case CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO:
    			{
    				afModeString = "CONTROL_AF_MODE_CONTINUOUS_VIDEO";
    				break;
    			}
    			
    			case CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE:
    			{
    				afModeString = "CONTROL_AF_MODE_CONTINUOUS_PICTURE";
    				break;
    			}
    			
    			case CameraMetadata.CONTROL_AF_MODE_EDOF:
    			{
    				afModeString = "CONTROL_AF_MODE_EDOF";
    				break;
    			}
    		}
    		
    		return afModeString;
    	}
    	
    	private static String aeModeToString(int aeMode)
    	{
    		String aeModeString = "AeMode [0x" + Integer.toHexString(aeMode) + " (" + Integer.toString(aeMode) + ")]";
    		switch(aeMode)
    		{
    			case CameraMetadata.CONTROL_AE_MODE_OFF:
    			{
    				aeModeString = "CONTROL_AE_MODE_OFF";
    				break;
    			}
    			
    			case CameraMetadata.CONTROL_AE_MODE_ON:
    			{
    				aeModeString = "CONTROL_AE_MODE_ON";
    				break;
    			}
    			
    			case CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH:
    			{
    				aeModeString = "CONTROL_AE_MODE_ON_AUTO_FLASH";
    				break;
    			}
    			
    			case CameraMetadata.CONTROL_AE_MODE_ON_ALWAYS_FLASH:
    			{
    				aeModeString = "CONTROL_AE_MODE_ON_ALWAYS_FLASH";
    				break;
    			}
    			
    			case CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE:
    			{
    				aeModeString = "CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE";
    				break;
    			}
    		}

    		return aeModeString;
    	}
    	
    	private static String aeStateToString(int aeState)
    	{
    		String aeStateString = "AeState [0x" + Integer.toHexString(aeState) + " (" + Integer.toString(aeState) + ")]";
    		switch(aeState)
    		{
    			case CaptureRequest.CONTROL_AE_STATE_INACTIVE:
    			{
    				aeStateString = "CONTROL_AE_STATE_INACTIVE";
    				break;
    			}
    			
    			case CaptureRequest.CONTROL_AE_STATE_SEARCHING:
    			{
    				aeStateString = "CONTROL_AE_STATE_SEARCHING";
    				break;
    			}
    			
    			case CaptureRequest.CONTROL_AE_STATE_CONVERGED:
    			{
    				aeStateString = "CONTROL_AE_STATE_CONVERGED";
    				break;
    			}
    			
    			case CaptureRequest.CONTROL_AE_STATE_LOCKED:
    			{
    				aeStateString = "CONTROL_AE_STATE_LOCKED";
    				break;
    			}
    			
    			case CaptureRequest.CONTROL_AE_STATE_FLASH_REQUIRED:
    			{
    				aeStateString = "CONTROL_AE_STATE_FLASH_REQUIRED";
    				break;
    			}
    			
    			case CaptureRequest.CONTROL_AE_STATE_PRECAPTURE:
    			{
    				aeStateString = "CONTROL_AE_STATE_PRECAPTURE";
    				break;
    			}
    		}

    		return aeStateString;
    	}
    	
    	private static String afStateToString(int afState)
    	{
    		String afStateString = "AfState [0x" + Integer.toHexString(afState) + " (" + Integer.toString(afState) + ")]";
    		switch(afState)
    		{
    			case CaptureRequest.CONTROL_AF_STATE_INACTIVE:
    			{
    				afStateString = "CONTROL_AF_STATE_INACTIVE";
    				break;
    			}
    			
    			case CaptureRequest.CONTROL_AF_STATE_PASSIVE_SCAN:
    			{
    				afStateString = "CONTROL_AF_STATE_PASSIVE_SCAN";
    				break;
    			}
    			
    			case CaptureRequest.CONTROL_AF_STATE_PASSIVE_FOCUSED:
    			{
    				afStateString = "CONTROL_AF_STATE_PASSIVE_FOCUSED";
    				break;
    			}
    			
    			case CaptureRequest.CONTROL_AF_STATE_ACTIVE_SCAN:
    			{
    				afStateString = "CONTROL_AF_STATE_ACTIVE_SCAN";
    				break;
    			}
    			
    			case CaptureRequest.CONTROL_AF_STATE_FOCUSED_LOCKED:
    			{
    				afStateString = "CONTROL_AF_STATE_FOCUSED_LOCKED";
    				break;
    			}
    			
    			case CaptureRequest.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED:
    			{
    				afStateString = "CONTROL_AF_STATE_NOT_FOCUSED_LOCKED";
    				break;
    			}
    			
    			case CaptureRequest.CONTROL_AF_STATE_PASSIVE_UNFOCUSED:
    			{
    				afStateString = "CONTROL_AF_STATE_PASSIVE_UNFOCUSED";
    				break;
    			}
    		}
    		
    		return afStateString;
    	}
    	
    	private static String capabilityToString(int capability)
    	{
    		String capabilityString = "AvailableCapability [0x" + Integer.toHexString(capability) + " (" + Integer.toString(capability) + ")]";
    		switch(capability)
    		{
    			case CaptureRequest.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE:
    			{
    				capabilityString = "REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE";
    				break;
    			}
    			
    			case CaptureRequest.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR:
    			{
    				capabilityString = "REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR";
    				break;
    			}
    			
    			case CaptureRequest.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_POST_PROCESSING:
    			{
    				capabilityString = "REQUEST_AVAILABLE_CAPABILITIES_MANUAL_POST_PROCESSING";
    				break;
    			}
    			
    			case CaptureRequest.REQUEST_AVAILABLE_CAPABILITIES_RAW:
    			{
    				capabilityString = "REQUEST_AVAILABLE_CAPABILITIES_RAW";
    				break;
    			}
    			
    			case CaptureRequest.REQUEST_AVAILABLE_CAPABILITIES_PRIVATE_REPROCESSING:
    			{
    				capabilityString = "REQUEST_AVAILABLE_CAPABILITIES_PRIVATE_REPROCESSING";
    				break;
    			}
    			
    			case CaptureRequest.REQUEST_AVAILABLE_CAPABILITIES_READ_SENSOR_SETTINGS:
    			{
    				capabilityString = "REQUEST_AVAILABLE_CAPABILITIES_READ_SENSOR_SETTINGS";
    				break;
    			}
    			
    			case CaptureRequest.REQUEST_AVAILABLE_CAPABILITIES_BURST_CAPTURE:
    			{
    				capabilityString = "REQUEST_AVAILABLE_CAPABILITIES_BURST_CAPTURE";
    				break;
    			}
    			
    			case CaptureRequest.REQUEST_AVAILABLE_CAPABILITIES_YUV_REPROCESSING:
    			{
    				capabilityString = "REQUEST_AVAILABLE_CAPABILITIES_YUV_REPROCESSING";
    				break;
    			}
    			
    			case CaptureRequest.REQUEST_AVAILABLE_CAPABILITIES_DEPTH_OUTPUT:
    			{
    				capabilityString = "REQUEST_AVAILABLE_CAPABILITIES_DEPTH_OUTPUT";
    				break;
    			}
    			
    			case CaptureRequest.REQUEST_AVAILABLE_CAPABILITIES_CONSTRAINED_HIGH_SPEED_VIDEO:
    			{
    				capabilityString = "REQUEST_AVAILABLE_CAPABILITIES_CONSTRAINED_HIGH_SPEED_VIDEO";
    				break;
    			}
    		}

    		return capabilityString;
    	}
    	
    	private static String hardwareLevelToString(int hardwareLevel)
		{
    		// Any level other than the three listed is reported as level_3.
    		String hardwareLevelString = "level_3";
			switch(hardwareLevel)
			{
				case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED:
				{
					hardwareLevelString = "limited";
					break;
				}

				case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL:
				{
					hardwareLevelString = "full";
					break;
				}

				case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY:
				{
					hardwareLevelString = "legacy";
					break;
				}
			}
			return hardwareLevelString;
		}
	}
}
