package com.beldanix.onsight.cube;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import com.beldanix.onsight.supportclasses.CLogger;
import com.beldanix.onsight.supportclasses.Device;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Android API >= 21 BLE scanner
 */
public class BleScanner21 extends BleScanner
{
    private static final boolean VERBOSE = false;

    private static final String TAG = "BleScanner";

    /**
     * Starts spaced 6500 ms apart fall at 0, 6.5, 13, 19.5 and 26 s, so any 30 s window holds at
     * most five starts.
     */
    private static final long MIN_SCAN_START_INTERVAL_MS = 6500;

    /* Handle for start scanning request */
    private Handler mScanStartHandler;
    /* Last time we sent a scan profile to the Android scanning subsystem */
    private long mLastScanStartTime;
    /* Pending start scan request */
    private boolean mStartScanPending;
    /* Indicate whether scanning is enabled (regardless of whether or not a start scan is pending) */
    private boolean mEnableScanning;
    /* Hold the handle to the current BLE scanner */
    private AndroidBleScannerCallback mBleScannerCallback;
    /* Flag that indicates whether to user service UUID scan filter */
    private boolean mUseSvcUuidScanFilter;
    /* List of service UUIDs to use for scanning */
    List<UUID> mScanSvcUuids;

    public BleScanner21(BluetoothAdapter adapter, BleScanner.BleScannerCallback scannerCallback)
    {
        super(adapter, scannerCallback);

        mLastScanStartTime = 0;
        mStartScanPending = false;
        mEnableScanning = false;
        mBleScannerCallback = null;
        mUseSvcUuidScanFilter = true;
        mScanSvcUuids = new ArrayList<UUID>();
        // Delayed starts run on the main thread, not on the caller's thread.
        mScanStartHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Calling while a scan runs restarts it with the new list. Returns true once a start is run or
     * scheduled; a deferred start that later finds no LE scanner is only logged.
     */
    @Override
    public synchronized boolean startScan(final List<UUID> serviceUuids)
    {
        V_DBG(String.format("++BleScanner21.startScan: list of %d service UUIDs, Pending: %b, Enable: %b",
                (serviceUuids != null) ? serviceUuids.size() : 0, mStartScanPending, mEnableScanning));

        // Check if scanning is already running
        if (isScanning())
        {
            V_DBG("BleScanner21.startScan: scan is already running, stop first");
            // The old callback must be unregistered before StartScanInternal replaces
            // mBleScannerCallback, or that scan could no longer be stopped.
            stopScan();
        }

        // Get the LE scanner - particularly for cases where Bluetooth was recently disabled
        BluetoothLeScanner scanner = mAdapter.getBluetoothLeScanner();
        // Checked here so the caller gets false; StartScanInternal checks again because Bluetooth
        // may be turned off before a deferred start runs.
        if (scanner == null)
        {
            CLogger.Warn(String.format("BleScanner21.startScan: failed to retrieve BLE scanner"));

            return false;
        }

        // Indicate that we want to enable BLE scanning
        mEnableScanning = true;

        // Start BLE scanning if a start scan is not already pending
        if (!mStartScanPending)
        {
            // Set before scheduling so calls made during the wait post no second runnable; the
            // UUID lists of those calls are not used.
            mStartScanPending = true;

            //
            // Check when the last scan started.  If it's been more than 6.5 seconds, or
            // Android version < N, start now.  Otherwise, schedule it to start once the
            // 6.5 seconds from the last scanner have elapsed.
            //
            long curTimeMs = System.currentTimeMillis();
            // While mLastScanStartTime is still 0 the difference is huge and the scan starts at
            // once. This is wall-clock time: if the clock steps back, the difference goes negative,
            // and the delay is then held to one full interval.
            long timeSinceLastStartMs = curTimeMs - mLastScanStartTime;

            V_DBG(String.format("BleScanner21.startScan: %dms has elapsed since last scan started", timeSinceLastStartMs)); //$NON-NLS-1$

            // Always start scanning on API < N
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                    timeSinceLastStartMs < MIN_SCAN_START_INTERVAL_MS)
            {
                // Calculate the delay to avoid exceeding the 6.5 second limit
                long scanStartDelayMs = Math.min(MIN_SCAN_START_INTERVAL_MS, MIN_SCAN_START_INTERVAL_MS - timeSinceLastStartMs);

                V_DBG(String.format("BleScanner21.startScan: scanning getting started again too soon, min interval is %dms, wait %dms", MIN_SCAN_START_INTERVAL_MS, scanStartDelayMs));

                // Example: a last start 2000 ms ago gives a 4500 ms delay. stopScan does not
                // remove this runnable; clearing mEnableScanning turns it into a no-op instead.
                mScanStartHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        StartScanInternal(serviceUuids);
                    }
                }, scanStartDelayMs);
            }
            else
            {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                {
                    V_DBG(String.format("BleScanner21.startScan: enough time has elapsed (>%dms) since last scan, start now", MIN_SCAN_START_INTERVAL_MS));
                }
                else
                {
                    V_DBG(String.format("BleScanner21.startScan: SDK version < N (%d), start scanning immediately", android.os.Build.VERSION.SDK_INT));
                }

                StartScanInternal(serviceUuids);
            }
        }
        else
        {
            V_DBG("BleScanner21.startScan: already waiting to start scanning, nothing to do...");
        }

        V_DBG("--BleScanner21.startScan: return true");

        return true;
    }

    /* Start scan Internal function */
    private synchronized void StartScanInternal(final List<UUID> serviceUuids)
    {
        // Get the LE scanner - particularly for cases where Bluetooth was recently disabled
        BluetoothLeScanner scanner = mAdapter.getBluetoothLeScanner();

        V_DBG(String.format("++BleScanner21.StartScanInternal: scan for %d service UUIDs, Pending: %b, Enable: %b",
                (serviceUuids != null) ? serviceUuids.size() : 0, mStartScanPending, mEnableScanning));

        // Indicate that start scan is no longer pending
        mStartScanPending = false;

        // stopScan during the delay clears mEnableScanning, which cancels the start here.
        if (!mEnableScanning)
        {
            V_DBG("BleScanner21.StartScanInternal: start scan request has been cancelled, don't do anything");
            return;
        }

        if (scanner == null)
        {
            CLogger.Warn(String.format("BleScanner21.startScanInternal: failed to retrieve BLE scanner"));
            return;
        }

        // Build a list of scan filters using the provided service UUIDs
        ArrayList<ScanFilter> scanFilters = new ArrayList<ScanFilter>();
        // Kept for the unfiltered match in onScanResult and for the restart in onScanFailed. It is
        // replaced, not cleared, so a list handed out earlier keeps its contents.
        mScanSvcUuids = new ArrayList<UUID>();
        if (serviceUuids != null && serviceUuids.size() > 0)
        {
            for (UUID svcUid : serviceUuids)
            {
                mScanSvcUuids.add(svcUid);
                // Without filters the scan reports every advert and onScanResult does the
                // matching.
                if (mUseSvcUuidScanFilter)
                {
                    // Add scan filter
                    scanFilters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(svcUid)).build());
                }
            }
        }

        if (!mUseSvcUuidScanFilter)
            CLogger.Debug(String.format("BleScanner21.startScanInternal: start scan without service UUID scan filters"));

        // Get the devie scan settings to use
        Device.CubeBleScanSettings settings = Device.getProfile().getCubeBleScanSettings();

        CLogger.Debug(String.format("BleScanner21.startScanInternal: device scan settings: %s",
                settings.toString()));

        // Build the scan profile
        ScanSettings.Builder builder = new ScanSettings.Builder()
                .setReportDelay(settings.reportDelayMs)
                .setScanMode(settings.scanMode);

        // If we're running on Marshmallow, add these additional settings that are available
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // These builder methods exist only from API 23.
            builder.setCallbackType(settings.callbackType)
                    .setMatchMode(settings.matchMode);
        }

        // Create the scanner host and start scanning
        mBleScannerCallback = new AndroidBleScannerCallback(mScanCallback);
        // isScanning is true from here on, even if the scan later fails through onScanFailed.
        scanner.startScan(scanFilters, builder.build(), mBleScannerCallback);

        // Update the last scan start time
        mLastScanStartTime = System.currentTimeMillis();
        V_DBG(String.format("--BleScanner21.StartScanInternal: set last scan start time to %d",
                mLastScanStartTime)); //$NON-NLS-1$
    }

    @Override
    public synchronized void stopScan()
    {
        V_DBG(String.format("++BleScanner21.stopScan: Scanner callback: %s, StartScanPending: %b, Enabled: %b",
                mBleScannerCallback, mStartScanPending, mEnableScanning));

        // In case an active start scan request is pending, abort it so we don't
        // get an exception trying to stop when BLE scanning starts
        mEnableScanning = false;

        // Stop scanning if a scan callback reference is valid
        if (isScanning())
        {
            // Stop scanning
            BluetoothLeScanner scanner = mAdapter.getBluetoothLeScanner();
            // If the LE scanner is gone, the callback is kept and isScanning stays true.
            if (scanner != null)
            {
                // Stop the scan and release the reference
                scanner.stopScan(mBleScannerCallback);
                mBleScannerCallback = null;

                // Clear the list of scan UUIDs
                mScanSvcUuids = new ArrayList<UUID>();
            }
            else
            {
                CLogger.Error("BleScanner21.stopScan: failed to retrieve Bluetooth LE scanner");
            }
        }

        V_DBG("--BleScanner21.stopScan");
    }

    @Override
    public synchronized boolean isScanning()
    {
        // False while a delayed start is still pending.
        return (mBleScannerCallback != null);
    }

    private void V_DBG(String msg)
    {
    }

    /**
     * Android Bluetooth LE scanner callback
     */
    private class AndroidBleScannerCallback extends ScanCallback
    {
        private BleScanner.BleScannerCallback mScannerCallback;

        public AndroidBleScannerCallback(BleScanner.BleScannerCallback scannerCallback)
        {
            mScannerCallback = scannerCallback;
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result)
        {
            // Without service UUID scan filters, only report adverts carrying one of the requested services
            if (mUseSvcUuidScanFilter || BleScannerLegacy.hasSupportedService(mScanSvcUuids, result.getScanRecord().getBytes()))
            {
                reportScanResult(result);
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results)
        {
            // This happens when the report delay is non-zero; the same service check applies
            for (ScanResult s : results)
            {
                if (mUseSvcUuidScanFilter || BleScannerLegacy.hasSupportedService(mScanSvcUuids, s.getScanRecord().getBytes()))
                {
                    reportScanResult(s);
                }
            }
        }

        @Override
        public void onScanFailed(int errorCode)
        {
            // Handle scan failure
            CLogger.Error(String.format("BleScanner21.onScanFailed: LE scan failed with error %s, isScanning: %b",
                    errorCode, isScanning()));

            // If the failure is due to error -99, configure the scanner to not use
            // the service UUID scan filter and restart scanning
            if (errorCode == -99 && isScanning())
            {
                CLogger.Info(String.format("BleScanner21.onScanFailed: restart scanning without using service UUID scan filters"));

                // The flag stays false for the life of this scanner. mScanSvcUuids is read before
                // startScan's stopScan swaps in a new list, so the UUIDs survive. The restart
                // obeys the 6.5 s spacing and is usually delayed.
                mUseSvcUuidScanFilter = false;
                startScan(mScanSvcUuids);
            }
        }

        /**
         * Helper function to fill in data from Android's LE scanResult structure
         * and forward it as a scan report
         */
        protected void reportScanResult(ScanResult result)
        {
            // getName may be null; BleManager then substitutes a per-address UUID.
            mScannerCallback.onScan(result.getDevice(),
                    result.getRssi(),
                    result.getScanRecord().getBytes(),
                    result.getDevice().getName());
        }
    }
}
