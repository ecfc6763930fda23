// Stand-in for the app's GL renderer, which is not rebuilt here: it keeps what the camera tells it and hands out a plain frame.
package com.beldanix.onsight.core.gl;

import android.graphics.Bitmap;
import android.graphics.Color;

public class AndroidRenderer
{
    private int mCameraWidth = 1920;
    private int mCameraHeight = 1080;
    private boolean mCameraStarted = false;
    private int mViewfinderOrientation = 0;

    public synchronized void setCameraResolution(int width, int height, boolean rotated)
    {
        mCameraWidth = width;
        mCameraHeight = height;
    }

    public synchronized void cameraStarted()
    {
        mCameraStarted = true;
    }

    public synchronized void cameraStopped()
    {
        mCameraStarted = false;
    }

    public synchronized void setViewfinderOrientation(int orientation)
    {
        mViewfinderOrientation = orientation;
    }

    public synchronized boolean isCameraStarted()
    {
        return mCameraStarted;
    }

    public synchronized int getViewfinderOrientation()
    {
        return mViewfinderOrientation;
    }

    /**
     * A solid frame of the preview's aspect, as tall as the preview but no taller than maxHeight.
     */
    public synchronized Bitmap takeFreezeSnapshot(int maxHeight, float zoom)
    {
        int height = Math.min(mCameraHeight, maxHeight);
        int width = Math.round((float) mCameraWidth * height / mCameraHeight);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.DKGRAY);
        return bitmap;
    }
}
