/*
 * Abstract base for BLE scanning: subclasses start and stop scans on the adapter passed in, and
 * hand each advert that passes their filter to the callback with device, signal strength, raw
 * record and name.
 */
package com.beldanix.onsight.cube;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.List;
import java.util.UUID;

/**
 * A BLE scanner that reports adverts to its callback.
 */
public abstract class BleScanner
{
    public interface BleScannerCallback
    {
        void onScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord, String deviceName);
    }

    protected BluetoothAdapter mAdapter;
    protected BleScannerCallback mScanCallback;

    public BleScanner(BluetoothAdapter adapter, BleScannerCallback scanCallback)
    {
        mAdapter = adapter;
        mScanCallback = scanCallback;
    }

    public abstract boolean startScan(List<UUID> serviceUuids);

    public abstract void stopScan();

    public abstract boolean isScanning();
}
