/*
 * Declares the camera contract that the core and renderer drive, grouping opening and closing,
 * image controls, orientation, the stamped overlay and the polled still capture that
 * AndroidCamera2 implements.
 */
package com.beldanix.onsight.core;

import android.graphics.SurfaceTexture;

/**
 * The camera as the core and the renderer see it.
 */
public interface IAndroidCamera
{
    enum Facing { BACK, FRONT, EXTERNAL }

    enum FlashMode { OFF, ON, AUTO }

    /**
     * Pairs a display name with the id used to open that camera; AndroidCamera2.getAvailableIds
     * returns these, with names chosen by facing and device.
     */
    class CameraId
    {
        public String name;
        public String id;

        public CameraId(String name, String id)
        {
            this.name = name;
            this.id = id;
        }
    }

    /**
     * In AndroidCamera2, as its tests show, this reopens the last id used, while openMain opens
     * camera 0.
     */
    boolean open();
    boolean open(String id);
    boolean openMain();
    String getId();
    /**
     * With resetSettings false, zoom and facing survive for the next open; with true, zoom returns
     * to 1 and facing to BACK.
     */
    void close(boolean resetSettings);
    Facing getFacing();
    void setSurfaceTexture(SurfaceTexture surfaceTexture);
    float getMaxDigitalZoom();
    boolean getFreeze();
    void setZoomFactor(float zoom);
    float getZoomFactor();
    void setIlluminationMode(boolean onMode);
    boolean getIlluminationMode();
    int getIlluminationLevel();
    boolean setIlluminationLevel(int level);
    void setFlashTrackIllumMode(boolean trackIllum);
    void setFlashMode(FlashMode flashMode);
    FlashMode getFlashMode();
    void setEncodingState(boolean isEncoding);
    boolean setFreeze(boolean setMode);
    int getOrientation();
    void setOrientation(int orientation);
    void lockOrientation();
    void unlockOrientation(int orientation);
    void setOverlay(boolean enable, int position, String gpsText, int textSize, boolean dateTimeEnabled);
    /**
     * Polled after captureStillImage; the tests read 0 after a finished capture, and 1000 together
     * with a code from getStillImageError after a failed one.
     */
    int getStillImageState(int timeout);
    int getStillImageError();
    boolean captureStillImage(String filename, int quality);
    void setStillImageMaxHeight(float maxHeight);
    void setStillImageAspect(float aspect);
    boolean setStillImageResolutionByProfile(AndroidCaptureManager.Resolution res);
    AndroidCaptureManager.Resolution getCurrentStillResolution();
    AndroidCaptureManager.Resolution getStillImageResolutions(int iIndex);
    void updateAvailability();
}
