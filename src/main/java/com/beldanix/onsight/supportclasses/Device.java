/*
 * Answers questions about the running device: an emulator check built from build properties, and
 * one shared Profile. The Profile reads Build on each call and supplies device-specific still
 * size, picture transform, cube BLE scan settings and Wi-Fi P2P flags.
 */
package com.beldanix.onsight.supportclasses;

import android.bluetooth.le.ScanSettings;
import android.graphics.Matrix;
import android.os.Build;

import com.beldanix.onsight.core.AndroidCaptureManager;

/**
 * What the app knows of the device that runs it.
 */
public class Device
{
    private static final Profile mProfile = new Profile();

    /**
     * True on the Android emulator.
     */
    public static boolean isDeviceEmulator()
    {
        // Any single match counts: a fingerprint beginning with generic, or the goldfish or ranchu
        // hardware names.
        return Build.FINGERPRINT.startsWith("generic")
                || Build.HARDWARE.equals("goldfish")
                || Build.HARDWARE.equals("ranchu");
    }

    /**
     * The profile of the device that runs the app.
     */
    public static Profile getProfile()
    {
        return mProfile;
    }

    /**
     * BLE scan settings used to look for cubes.
     */
    public static class CubeBleScanSettings
    {
        public int reportDelayMs;
        public int scanMode;
        public int callbackType;
        public int matchMode;

        public CubeBleScanSettings(int reportDelayMs, int scanMode, int callbackType, int matchMode)
        {
            this.reportDelayMs = reportDelayMs;
            this.scanMode = scanMode;
            this.callbackType = callbackType;
            this.matchMode = matchMode;
        }

        @Override
        public String toString()
        {
            return String.format("reportDelayMs: %d, scanMode: %d, callbackType: %d, matchMode: %d",
                    reportDelayMs, scanMode, callbackType, matchMode);
        }
    }

    public static class Profile
    {
        /**
         * Read when asked, so the name always follows the build.
         */
        public String deviceName()
        {
            return Build.DEVICE;
        }

        /**
         * The largest still picture the device delivers; stingray always takes 4128x3096.
         */
        public AndroidCaptureManager.Resolution maxPictureOutputResolution()
        {
            // Each call builds a new Resolution, so a caller that changes Width or Height does not
            // affect later calls.
            if (deviceName().equals("stingray"))
                return new AndroidCaptureManager.Resolution(4128, 3096);
            return new AndroidCaptureManager.Resolution(1920, 1080);
        }

        /**
         * Turns a still picture by the orientation in degrees, mirrored for a front camera
         * (facing 1).
         */
        public Matrix pictureOutputTransform(int camId, int facing, int orientation)
        {
            Matrix matrix = new Matrix();
            // Rotation comes first and the mirror after it, because postScale composes after
            // postRotate. Orientation 0 skips the rotation, and any facing other than 1 skips the
            // mirror.
            if (orientation != 0)
                matrix.postRotate(orientation);
            if (facing == 1)
                matrix.postScale(-1, 1);
            return matrix;
        }

        public CubeBleScanSettings getCubeBleScanSettings()
        {
            // Report delay 0 delivers each result at once rather than in batches, combined with
            // low-latency scanning, all-matches callbacks and aggressive matching.
            return new CubeBleScanSettings(0, ScanSettings.SCAN_MODE_LOW_LATENCY,
                    ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanSettings.MATCH_MODE_AGGRESSIVE);
        }

        public boolean getP2pGoSupported()
        {
            return false;
        }

        public boolean getP2pAvoid24Ghz()
        {
            return false;
        }
    }
}
