package com.beldanix.onsight.cube;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;

import com.beldanix.onsight.supportclasses.CLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Bridges Android BLE scan reports to the native object whose handle is passed in; the native side
 * receives them through nativeOnScan.
 */
public class BleManager implements BleScanner.BleScannerCallback
{
    static final String TAG = "CubeBle";
    static final boolean VERBOSE_DEBUG = false;

    /* Scanner handler */
    BleScanner mBleScanner;

    /* Native object that created this class instance */
    long mNativeObject;
    /* Bluetooth adapter */
    BluetoothAdapter mAdapter;
    /* List of random generated UUID by address */
    // TODO: expire when out of range ?
    HashMap<String, UUID> mDiscoveredUuids;

    BleManager(long nativeObject)
    {
        mBleScanner = null;
        mNativeObject = 0;
        mAdapter = null;
        // Grows by one entry per new address and is never pruned in this class, so an address
        // keeps the same UUID for the life of this manager.
        mDiscoveredUuids = new HashMap<String, UUID>();
        mNativeObject = nativeObject;
    }

    boolean initialize()
    {
        V_DBG(String.format("++BleManager.initialize[0x%X]", mNativeObject)); //$NON-NLS-1$

        // Fail if we can't access the Bluetooth adapter
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        // With no adapter mBleScanner stays null, so stopScan and isScanning do nothing and
        // startScan returns false.
        if (mAdapter == null)
        {
            CLogger.Warn("BleManager.initialize: no Bluetooth adapter available");
            return false;
        }

        // Instantiate the proper BLE scanner based on the SDK level
        mBleScanner = (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ?
                new BleScanner21(mAdapter, this) :
                new BleScannerLegacy(mAdapter, this);

        V_DBG(String.format("--BleManager.initialize: created %s BLE scanner",
                (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? "API 21+" : "Legacy")); //$NON-NLS-1$

        return true;
    }

    // BleScanner.BleScannerCallback
    @Override
    public void onScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord, String deviceName)
    {
        // Reports that arrive after stopScan are dropped here.
        if (isScanning())
        {
            V_DBG(String.format("BleManager.onScan[0x%X]: Device: %s, rssi: %d, deviceName: %s",mNativeObject,
                    bluetoothDevice, rssi, deviceName)); //$NON-NLS-1$

            // Add device address to discovered UUID list if absent
            if (!mDiscoveredUuids.containsKey(bluetoothDevice.getAddress()))
            {
                // Generated once per address, so the name sent in place of a null deviceName stays
                // stable across reports. When no cube data parses, the BLE address stands in for
                // the Wi-Fi MAC and the device counts as bondable.
                mDiscoveredUuids.put(bluetoothDevice.getAddress(), UUID.randomUUID());
            }

            // Parse the cube specific data from the scan record, if present
            LeCubeSpecificData leCubeSpecificData = LeCubeSpecificData.fromScanRecord(scanRecord);


            // If the device name isn't filled in (for some reason), provide a valid UUID as universal identifier instead
            nativeOnScan(mNativeObject,
                    (deviceName == null) ? mDiscoveredUuids.get(bluetoothDevice.getAddress()).toString() : deviceName,
                    bluetoothDevice.getAddress(),
                    (leCubeSpecificData != null) ? leCubeSpecificData.WifiMacAddress : bluetoothDevice.getAddress(),
                    rssi, scanRecord, (leCubeSpecificData == null) || leCubeSpecificData.isBondable());
        }
    }

    /**
     * Start scanning for BLE device advertising with the specified service UUIDs
     */
    public boolean startScan(String[] serviceUuids)
    {
        if (mAdapter != null)
        {
            // Build list of UUID from string values
            List<UUID> svcUUIDs = new ArrayList<UUID>();
            // A malformed UUID string throws IllegalArgumentException and a null array throws
            // NullPointerException; neither is caught here.
            for (String svc : serviceUuids)
                svcUUIDs.add(UUID.fromString(svc));

            // Start the scan and report the error back to the caller
            return mBleScanner.startScan(svcUUIDs);
        }

        return false;
    }

    /**
     * Stop scanning for BLE device
     */
    public void stopScan()
    {
        if (mBleScanner != null)
            mBleScanner.stopScan();
    }

    /* Reports whether the device is scanning */
    public boolean isScanning()
    {
        return (mBleScanner != null && mBleScanner.isScanning());
    }

    /**
     * Discards the message, but callers still build it with String.format.
     */
    static void V_DBG(String msg)
    {
    }


    /* Native methods */

    private static native void nativeOnScan(long nativeObject, String deviceName, String address,
                                             String wifiMacAddress, int rssi, byte[] scanRecord,
                                             boolean isBondable);
}
