/*
 * Turns a captured JPEG into a cropped, scaled and optionally labelled still picture written to a
 * file, while tracking progress in an integer state that other threads can read. createBitmap
 * decodes the bytes and, for one device profile, pre-crops to a 16:9 field of view. It then crops
 * for zoom, aspect or orientation through calcCroppedSize and createCroppedBitmap, scales down to
 * maxHeight, draws GPS and date labels with addOverlay, and saves through saveBitmapToJpeg. State
 * changes go through setState under this object's monitor and call notify, so a thread waiting on
 * the instance wakes when the state changes. Because reset clears filename, the filename must be
 * set after reset and before createBitmap.
 */
package com.beldanix.onsight.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.media.MediaActionSound;

import com.beldanix.onsight.core.gl.Overlay;
import com.beldanix.onsight.supportclasses.BitmapLabel;
import com.beldanix.onsight.supportclasses.CLogger;
import com.beldanix.onsight.supportclasses.Device;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;

public class StillImageContext
{
    /**
     * Zero means success; createBitmap sets 2 when the JPEG could not be written and 3 when any
     * exception escapes processing.
     */
    public int lastError;
    public String filename;
    public AndroidCaptureManager.Resolution resolution;
    public int jpegQuality;
    public long startTime;
    /**
     * Height cap for the saved picture; with the default 16:9 aspect the target is (int)(1024 *
     * 16/9) = 1820 by 1024.
     */
    public int maxHeight;

    private final static String TAG = "StillImageContext";
    /**
     * Shared by all instances, created lazily by loadShutterSound, and released and nulled after a
     * failed play so the next call builds a new one.
     */
    private static MediaActionSound shutterSound;

    public StillImageContext()
    {
        lastError = 0;
        filename = null;
        resolution = Device.getProfile().maxPictureOutputResolution();
        jpegQuality = 90;
        startTime = 0;
        maxHeight = 1024;       // Max height.
        reset();
    }

    /**
     * Returns to state 0 with no error and restarts startTime, but does not notify waiting
     * threads.
     */
    public void reset()
    {
        synchronized (this) {
            state = 0;
            lastError = 0;
            filename = null;
            startTime = System.currentTimeMillis();
        }
    }

    /**
     * Logs and notifies only on a real change, so setting the current value again wakes no one;
     * notify wakes a single thread waiting on this instance.
     */
    public void setState(int s)
    {
        synchronized (this) {
            if (state != s) {
                CLogger.Debug(TAG, "setState: " + state + " to " + s + " lastError: " + lastError);
                state = s;
                notify();
            }
        }
    }

    public int getState()
    {
        synchronized (this) {
            return state;
        }
    }

    /**
     * 0 and 1000 are the two values createBitmap finishes on (success and failure), so any other
     * value, such as 5 or 6 during processing, counts as in progress.
     */
    public boolean inProgress()
    {
        synchronized (this) {
            return (state != 0 && state != 1000);
        }
    }

    /**
     * A positive output aspect wins; setting it to 0 or less falls back to the preview aspect,
     * which setPreviewAspect keeps positive and which defaults to 16:9.
     */
    public float getAspect()
    {
        return (mOutputAspect > 0) ? mOutputAspect : mPreviewAspect;
    }

    public void setPreviewAspect(float previewAspect)
    {
        if (previewAspect > 0) {
            mPreviewAspect = previewAspect;
        }
    }

    public void setOutputAspect(float outputAspect)
    {
        mOutputAspect = outputAspect;
    }

    public void setOverlay(boolean enable, int position, String gpsText, int textSize, boolean dateTimeEnabled)
    {
        // The text size is stored doubled, so a requested size of 12 is drawn at 24.
        mOverlaySettings.set(enable, position, gpsText, textSize*2, dateTimeEnabled);
    }

    /**
     * Requires a mutable bitmap; createBitmap makes a mutable copy first. Both labels share one
     * position, and getLevel receives both enable flags plus whether the GPS label is being
     * placed, so the two can stack at different levels. The GPS label is skipped when its text is
     * empty, one Canvas serves both labels, and each label bitmap is recycled right after drawing.
     */
    private void addOverlay(Bitmap bitmap)
    {
        Canvas canvas = null;
        if (mOverlaySettings.enableGps && !mOverlaySettings.gpsText.equals("")) {
            Overlay.LabelPosition labelPos = Overlay.LabelPosition.fromInteger(mOverlaySettings.position);
            int level = Overlay.getLevel(mOverlaySettings.enableGps, mOverlaySettings.enableDate, true, labelPos);
            Bitmap gpsLabel = mBitmapLabel.drawTextToBitmap(mOverlaySettings.gpsText, mOverlaySettings.textSize);
            RectF gpsDstRect = Overlay.calculateBitmapPositionRect(new Point(bitmap.getWidth(), bitmap.getHeight()),
                    new Point(gpsLabel.getWidth(), gpsLabel.getHeight()),
                    labelPos,
                    level,
                    mBitmapLabel.getFontSpacing());
            canvas = new Canvas(bitmap);
            canvas.drawBitmap(gpsLabel, null, gpsDstRect, null);
            gpsLabel.recycle();
        }
        if (mOverlaySettings.enableDate) {
            Overlay.LabelPosition labelPos = Overlay.LabelPosition.fromInteger(mOverlaySettings.position);
            int level = Overlay.getLevel(mOverlaySettings.enableGps, mOverlaySettings.enableDate, false, labelPos);
            Bitmap dateLabel = mBitmapLabel.drawTextToBitmap(Overlay.getDateString(), mOverlaySettings.textSize);
            RectF dateDstRect = Overlay.calculateBitmapPositionRect(new Point(bitmap.getWidth(), bitmap.getHeight()),
                    new Point(dateLabel.getWidth(), dateLabel.getHeight()),
                    labelPos,
                    level,
                    mBitmapLabel.getFontSpacing());
            if (canvas == null) {
                canvas = new Canvas(bitmap);
            }
            canvas.drawBitmap(dateLabel, null, dateDstRect, null);
            dateLabel.recycle();
        }
    }

    /**
     * Finds the largest region of the given aspect that fits, then divides both sides by
     * zoomFactor, truncating to int. For 4000x3000 (1.333) to 16:9 (1.778) at zoom 1, the source
     * is narrower, so the size is 4000x2250, and at zoom 2 it is 2000x1125. For 1920x1080 to 4:3,
     * the source is wider, so the size is 1440x1080.
     */
    public static AndroidCaptureManager.Resolution calcCroppedSize(AndroidCaptureManager.Resolution resolution, float aspect, float zoomFactor)
    {
        AndroidCaptureManager.Resolution newSize;
        float currentAspect = resolution.aspectRatio();
        if (currentAspect >= aspect) {
            int width = (int) (resolution.Height * aspect / zoomFactor);
            int height = (int) (resolution.Height / zoomFactor);
            newSize = new AndroidCaptureManager.Resolution(width, height);
        }
        else {
            int width = (int) (resolution.Width / zoomFactor);
            int height = (int) (resolution.Width / aspect / zoomFactor);
            newSize = new AndroidCaptureManager.Resolution(width, height);
        }
        return newSize;
    }

    /**
     * Crop a bitmap (centered) according to the specified aspect and zoom factor.
     * @param sourceBitmap
     * @param aspect size/scale will be dictated by this ratio.
     * @param zoomFactor 1.0 = no zoom, 1.5 = 1.5x zoom
     * @param orientMatrix optional matrix, can use to set rotation/flip/scale for camera images
     * @return resulting cropped bitmap
     */
    public static Bitmap createCroppedBitmap(Bitmap sourceBitmap, float aspect, float zoomFactor, Matrix orientMatrix)
    {
        AndroidCaptureManager.Resolution sourceSize = new AndroidCaptureManager.Resolution(sourceBitmap.getWidth(), sourceBitmap.getHeight());
        AndroidCaptureManager.Resolution newSize = calcCroppedSize(sourceSize, aspect, zoomFactor);
        // Half the leftover on each axis centres the crop; 4000x3000 cropped to 4000x2250 starts
        // at (0, 375).
        int offsetX = (sourceSize.Width - newSize.Width) / 2;
        int offsetY = (sourceSize.Height - newSize.Height) / 2;

        // The matrix applies to the cropped region, so a rotation or scale can make the result
        // differ from newSize; filtering smooths scaled output.
        Bitmap croppedBitmap = Bitmap.createBitmap(sourceBitmap, offsetX, offsetY, newSize.Width, newSize.Height, orientMatrix, true);
        CLogger.Debug(TAG, "createCroppedBitmap: " + croppedBitmap.getWidth() + "x" + croppedBitmap.getHeight() + " [" + offsetX + "," + offsetY + "] zoomFactor:" + zoomFactor);
        return croppedBitmap;
    }

    /**
     * Moves to state 5 on entry and 6 once the geometry is done, then ends on 0 or 1000. lastError
     * is not cleared here, so an earlier error left without reset makes the outcome 1000.
     */
    public void createBitmap(byte[] jpegImage, Matrix normPointOrientMatrix, float pictureZoom)
    {
        Bitmap decodedBitmap = null;
        Bitmap modifiedBitmap = null;
        Bitmap newBitmap     = null;
        try {
            setState(5);
            decodedBitmap = BitmapFactory.decodeByteArray(jpegImage, 0, jpegImage.length);

            AndroidCaptureManager.Resolution originalResolution = new AndroidCaptureManager.Resolution(decodedBitmap.getWidth(), decodedBitmap.getHeight());
            // Target size derived from maxHeight and the current aspect, e.g. 1820x1024 for 1024
            // at 16:9.
            AndroidCaptureManager.Resolution finalResolution = new AndroidCaptureManager.Resolution((int)(maxHeight * getAspect()), maxHeight);
            CLogger.Debug(TAG, "createBitmap originalResolution: " + originalResolution.toString() + ", maxResolution: " + finalResolution.toString());

            if (Device.getProfile().deviceName().equals("stingray")) {
                // On stingray devices, pre-crop the still picture to the default 16:9 video
                // crop so that the FOV of the final image matches the video FOV.
                // We apply pictureZoom in createCroppedBitmap() below.
                AndroidCaptureManager.Resolution fov16x9Resolution = calcCroppedSize(originalResolution, AndroidCaptureManager.Resolution.ASPECT_16_9.aspectRatio(), 1.088f);
                CLogger.Debug(TAG, "createBitmap pre-crop image to match video fov for nextgen: " + fov16x9Resolution.toString());

                // If the image isn't within the size of finalResolution, then scale it down.
                Matrix scaleMatrix = null;
                // For a 4000x3000 source the 16:9 crop at zoom 1.088 is 3676x2068, taller than
                // 1024, so the matrix scales by about 0.495 during the crop.
                if (fov16x9Resolution.Height > finalResolution.Height) {
                    float scaleFactor = (float)finalResolution.Height / fov16x9Resolution.Height;
                    scaleMatrix = new Matrix();
                    scaleMatrix.setScale(scaleFactor, scaleFactor);
                }

                float fovAspect = AndroidCaptureManager.Resolution.ASPECT_16_9.aspectRatio();
                float fovZoom = 1.088f;
                newBitmap = createCroppedBitmap(decodedBitmap, fovAspect, fovZoom, scaleMatrix);
                // Later checks compare against the pre-cropped size, not the decoded one.
                originalResolution = new AndroidCaptureManager.Resolution(newBitmap.getWidth(), newBitmap.getHeight());
                if (decodedBitmap != null) decodedBitmap.recycle();
                decodedBitmap = newBitmap;
            }

            // For a 4000x3000 picture with a 16:9 target, the aspects differ by about 0.44, so it
            // is cropped. A difference under 0.1 with no zoom or rotation leaves the image
            // uncropped, and the scaling step below may then stretch it slightly.
            if (pictureZoom > 1.0f || Math.abs(originalResolution.aspectRatio() - finalResolution.aspectRatio()) >= 0.1f || (normPointOrientMatrix != null && !normPointOrientMatrix.isIdentity())) {
                // if zoomed, the aspect ratios are significantly different, or we have a rotation matrix, let's stretch or crop the image
                modifiedBitmap = createCroppedBitmap(decodedBitmap, finalResolution.aspectRatio(), pictureZoom, normPointOrientMatrix);
                if (decodedBitmap != null) decodedBitmap.recycle();
                decodedBitmap = modifiedBitmap;
            }

            // Scales to exactly finalResolution, so a small remaining aspect difference is
            // absorbed by stretching. Images at or below maxHeight keep their size.
            if (decodedBitmap.getHeight() > maxHeight) {
                // only scale down
                newBitmap = Bitmap.createScaledBitmap(decodedBitmap, finalResolution.Width, finalResolution.Height, true);
                CLogger.Debug(TAG, "createBitmap scaledBitmap: " + newBitmap.getWidth() + "x" + newBitmap.getHeight());
                if (decodedBitmap != null) decodedBitmap.recycle();
                decodedBitmap = newBitmap;
            }

            setState(6);

            // apply overlay
            if (mOverlaySettings.enableGps || mOverlaySettings.enableDate) {
                // Canvas needs a mutable bitmap, and the decoded or transformed bitmap may not be
                // one.
                if (!decodedBitmap.isMutable()) {
                    // ensure we can draw the overlay by creating a mutable copy
                    newBitmap = decodedBitmap.copy(decodedBitmap.getConfig(), true);
                    decodedBitmap.recycle();
                    decodedBitmap = newBitmap;
                }
                addOverlay(decodedBitmap);
            }
            // A failed save is recorded but does not throw, so the state still ends at 1000 rather
            // than leaving through the catch.
            if (!saveBitmapToJpeg(decodedBitmap, filename, jpegQuality)) {
                lastError = 2;
            }
        }
        catch (Exception ex) {
            CLogger.Error(TAG, "createBitmap exception: " + ex.toString());
            CLogger.Error(AndroidCamera2.CameraUtils.getExceptionStackTraceString(ex));
            lastError = 3;
        }
        finally {
            // The three references can name the same bitmap here; the final image is released
            // whether or not the save succeeded.
            if (decodedBitmap != null) decodedBitmap.recycle();
            if (modifiedBitmap != null) modifiedBitmap.recycle();
            if (newBitmap != null) newBitmap.recycle();
        }

        if (lastError == 0) {
            setState(0);
        }
        else {
            setState(1000);
        }
    }

    // static methods
    public static void playShutterSound()
    {
        try {
            loadShutterSound();
            shutterSound.play(MediaActionSound.SHUTTER_CLICK);
        }
        catch (Exception e) {
            CLogger.Error(TAG, "AndroidCamera.playShutterSound: failed to play shutter sound, exception: " + e.getMessage());

            // cleanup
            if (shutterSound != null) {
                shutterSound.release();
                shutterSound = null;
            }
        }
    }

    /**
     * Can be called ahead of a capture to preload the click; it does nothing once a sound object
     * exists.
     */
    public static void loadShutterSound()
    {
        if (shutterSound == null) {
            shutterSound = new MediaActionSound();
            shutterSound.load(MediaActionSound.SHUTTER_CLICK);
        }
    }

    // Writes bitmap to a JPEG file at quality 0 (low) to 100 (high). Returns true on success.
    public static boolean saveBitmapToJpeg(Bitmap bitmap, String filePath, int quality)
    {
        boolean ret = false;
        {
            BufferedOutputStream imageOutput = null;
            try {
                imageOutput = new BufferedOutputStream(new FileOutputStream(filePath));
                // The result comes from compress; an exception from opening, compressing or
                // flushing, including a null path, yields false instead.
                ret = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, imageOutput);
                imageOutput.flush();
            }
            catch (Exception ex) {
                CLogger.Error(TAG, "saveBitmapToJpeg exception: " + ex.toString());
                CLogger.Error("AndroidCamera.saveBitmapToJpeg exception: " + ex.toString());
                CLogger.Error(AndroidCamera2.CameraUtils.getExceptionStackTraceString(ex));
                ret = false;
            }
            finally {
                if (imageOutput != null) {
                    try {
                        // A failure while closing is ignored, so it cannot change a result already
                        // set by compress.
                        imageOutput.close();
                    }
                    catch (Exception e) {
                    }
                }
            }
        }
        return ret;
    }

    private BitmapLabel mBitmapLabel = new BitmapLabel();

    private int state;
    private float mPreviewAspect = 16f/9f;
    private float mOutputAspect = 0;
    private Overlay.CurrentSettings mOverlaySettings = new Overlay.CurrentSettings();
}
