/*
 * Wraps the pre-Lollipop BluetoothAdapter.startLeScan API with this object registered as the
 * callback. onLeScan parses each raw advert's AD structures through
 * LeCubeSpecificData.adStructures and matches the listed service UUIDs against the list copied at
 * startScan. Start, stop and isScanning share the instance lock.
 */
package com.beldanix.onsight.cube;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Android API < 21 BLE scanner: scans without filters and reports only adverts that list one of
 * the requested services.
 */
public class BleScannerLegacy extends BleScanner implements BluetoothAdapter.LeScanCallback
{
    /* Least significant half of the Bluetooth base UUID xxxxxxxx-0000-1000-8000-00805F9B34FB */
    private static final long BASE_UUID_LSB = 0x800000805F9B34FBL;

    /**
     * Copied at each start, so later changes to the caller's list do not alter the filter.
     */
    private List<UUID> mScanSvcUuids = new ArrayList<UUID>();
    private boolean mScanning = false;

    public BleScannerLegacy(BluetoothAdapter adapter, BleScanner.BleScannerCallback scannerCallback)
    {
        super(adapter, scannerCallback);
    }

    @Override
    public synchronized boolean startScan(List<UUID> serviceUuids)
    {
        // A running scan is stopped first, so startLeScan is never called while this callback is
        // still registered.
        if (mScanning)
            stopScan();

        mScanSvcUuids = new ArrayList<UUID>(serviceUuids);
        // If the adapter refuses, mScanning stays false and stopScan will not call stopLeScan.
        mScanning = mAdapter.startLeScan(this);
        return mScanning;
    }

    @Override
    public synchronized void stopScan()
    {
        if (mScanning)
        {
            mAdapter.stopLeScan(this);
            mScanning = false;
        }
    }

    @Override
    public synchronized boolean isScanning()
    {
        return mScanning;
    }

    // BluetoothAdapter.LeScanCallback
    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
    {
        if (hasSupportedService(mScanSvcUuids, scanRecord))
            mScanCallback.onScan(device, rssi, scanRecord, device.getName());
    }

    /**
     * True when a 16-, 32- or 128-bit service UUID that the record lists is in serviceUuids.
     */
    static boolean hasSupportedService(List<UUID> serviceUuids, byte[] scanRecord)
    {
        for (byte[] ad : LeCubeSpecificData.adStructures(scanRecord))
        {
            int type = ad[0] & 0xFF;
            if (type < 0x02 || type > 0x07)
                continue;

            // 0x02/0x03: 16-bit, 0x04/0x05: 32-bit, 0x06/0x07: 128-bit, all little-endian
            int size = (type <= 0x03) ? 2 : (type <= 0x05) ? 4 : 16;
            for (int pos = 1; pos + size <= ad.length; pos += size)
            {
                UUID uuid;
                if (size == 16)
                {
                    long lsb = 0, msb = 0;
                    // Byte 0 of the entry is least significant, so reading indices 7 down to 0
                    // leaves the first byte lowest in lsb; bytes 15 down to 8 build msb the same
                    // way.
                    for (int i = 7; i >= 0; i--)
                        lsb = (lsb << 8) | (ad[pos + i] & 0xFF);
                    for (int i = 15; i >= 8; i--)
                        msb = (msb << 8) | (ad[pos + i] & 0xFF);
                    uuid = new UUID(msb, lsb);
                }
                else
                {
                    long value = 0;
                    for (int i = size - 1; i >= 0; i--)
                        value = (value << 8) | (ad[pos + i] & 0xFF);
                    // Short UUIDs expand into the base UUID: bytes 34 12 give 0x1234, so msb is
                    // 0x0000123400001000 and the result is 00001234-0000-1000-8000-00805f9b34fb.
                    uuid = new UUID((value << 32) | 0x1000L, BASE_UUID_LSB);
                }
                if (serviceUuids.contains(uuid))
                    return true;
            }
        }
        return false;
    }
}
