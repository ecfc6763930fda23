/*
 * Holds process-wide statics: a lazily made AndroidCamera2, an eagerly made AndroidRenderer, and a
 * bridge to the native availability callback. Camera creation and availability forwarding share
 * the class lock, so updateAvailability never sees a half-built camera. The renderer getter needs
 * no lock because its field is final.
 */
package com.beldanix.onsight.core;

import com.beldanix.onsight.core.gl.AndroidRenderer;

/**
 * Owns the one camera and the renderer, and tells the core when the cameras change.
 */
public class AndroidCaptureManager
{
    /**
     * Stays null until getAndroidCamera runs, and is read and written only under the class lock.
     */
    private static AndroidCamera2 mAndroidCamera = null;
    private static final AndroidRenderer mAndroidRenderer = new AndroidRenderer();

    /**
     * The camera is created on the first call.
     */
    public static synchronized AndroidCamera2 getAndroidCamera()
    {
        if (mAndroidCamera == null)
            mAndroidCamera = new AndroidCamera2();
        return mAndroidCamera;
    }

    public static AndroidRenderer getAndroidRenderer()
    {
        return mAndroidRenderer;
    }

    /**
     * Forwarded to the camera once it exists.
     */
    public static synchronized void updateAvailability()
    {
        if (mAndroidCamera != null)
            mAndroidCamera.updateAvailability();
    }

    public static void notifyVideoDeviceAvailabilityEvent()
    {
        nativeOnVideoDeviceAvailabilityEvent();
    }

    public static class Resolution
    {
        public static final Resolution ASPECT_16_9 = new Resolution(16, 9);

        public int Width;
        public int Height;

        public Resolution(int width, int height)
        {
            Width = width;
            Height = height;
        }

        public float aspectRatio()
        {
            // Float division: 16x9 gives about 1.778, and a Height of zero yields infinity or NaN
            // rather than an exception.
            return (float) Width / (float) Height;
        }

        @Override
        public String toString()
        {
            return Width + "x" + Height;
        }
    }

    private static native void nativeOnVideoDeviceAvailabilityEvent();
}
