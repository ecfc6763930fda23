/*
 * Tests drive BleManager through Robolectric's Bluetooth shadows. The test builds raw advertising
 * records with ad, advert, cubeData and uuid128, feeds them to the ScanCallback or LeScanCallback
 * that the manager registered, and reads what reached the core from the OnSightCore log tag via
 * core(). setUp enables the default adapter before every test. Each test builds its own BleManager
 * with a distinct object value, which appears as object=0x… in the log lines. Timing tests advance
 * the main looper's clock instead of sleeping.
 */
package com.beldanix.onsight.cube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;
import android.os.ParcelUuid;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * BLE scanning as the core drives it; the test plays the radio. Reports to the core are read
 * from its stand-in's log.
 */
@RunWith(RobolectricTestRunner.class)
public class BleManagerTest
{
    /**
     * SVC_16 and SVC_32 sit on the Bluetooth base UUID, so adverts list them in short form: 0xFE01
     * as bytes 01 FE, and 0x12345678 as 78 56 34 12.
     */
    static final String SVC_16 = "0000fe01-0000-1000-8000-00805f9b34fb";
    static final String SVC_32 = "12345678-0000-1000-8000-00805f9b34fb";
    static final String SVC_128 = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";

    private BluetoothAdapter adapter;

    @Before
    public void setUp()
    {
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    /**
     * Builds one AD structure whose length byte counts the type plus the data, e.g. ad(0x03, 0x01,
     * 0xFE) gives bytes 03 03 01 FE; each data int is cut to its low byte.
     */
    static byte[] ad(int type, int... data)
    {
        byte[] ad = new byte[data.length + 2];
        ad[0] = (byte) (data.length + 1);
        ad[1] = (byte) type;
        for (int i = 0; i < data.length; i++)
            ad[i + 2] = (byte) data[i];
        return ad;
    }

    static byte[] advert(byte[]... ads)
    {
        // Concatenates the structures with no padding, so the record length is the sum of their
        // lengths.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] ad : ads)
            out.write(ad, 0, ad.length);
        return out.toByteArray();
    }

    /** Manufacturer data: company 0x0501, Wi-Fi MAC AA:BB:CC:DD:EE:0F, flags. */
    static byte[] cubeData(int flags)
    {
        // An 11-byte structure (length byte 10); followed by a 4-byte 16-bit list, the advert is
        // 15 bytes.
        return ad(0xFF, 0x01, 0x05, 0xAA, 0xBB, 0xCC, 0xDD, 0xEE, 0x0F, flags);
    }

    /**
     * Writes the UUID little-endian, least significant half first and lowest byte first, as a
     * complete 128-bit list (type 0x07) of 18 bytes.
     */
    static byte[] uuid128(String uuid)
    {
        UUID u = UUID.fromString(uuid);
        int[] data = new int[16];
        for (int i = 0; i < 8; i++)
        {
            data[i] = (int) (u.getLeastSignificantBits() >>> (8 * i)) & 0xFF;
            data[i + 8] = (int) (u.getMostSignificantBits() >>> (8 * i)) & 0xFF;
        }
        return ad(0x07, data);
    }

    /** What the core stand-in logged of the given call; camera availability reports may come late. */
    static List<String> core(String call)
    {
        // Matches by message prefix, so core("") returns every line under the tag.
        return ShadowLog.getLogsForTag("OnSightCore").stream().map(l -> l.msg).filter(m -> m.startsWith(call))
                .collect(Collectors.toList());
    }

    private BluetoothDevice device(String address, String name)
    {
        // The name may be null, giving a device with no name.
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    private static ScanResult result(BluetoothDevice device, byte[] advert, int rssi)
    {
        return new ScanResult(device, ScanRecord.parseFromBytes(advert), rssi, 0);
    }

    private ShadowBluetoothLeScanner radio()
    {
        // The scanner is fetched on every call, so each call sees the current active scans.
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        return shadowOf(scanner);
    }

    private static void waitOnMainLooper(long ms)
    {
        // Runs main-looper tasks that fall due within ms while advancing the clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void scanReportsCubesToTheCoreUntilStopped()
    {
        BleManager ble = new BleManager(0x1234);
        assertTrue(ble.initialize());
        // On Robolectric's SDK level, initialize picks the API 21 scanner.
        assertTrue(ble.mBleScanner instanceof BleScanner21);
        assertTrue(ble.startScan(new String[] { SVC_16, SVC_128 }));
        assertTrue(ble.isScanning());

        ShadowBluetoothLeScanner.ScanParams scan = radio().getActiveScans().get(0);
        // One filter per service, in the order given to startScan.
        assertEquals(Arrays.asList(ParcelUuid.fromString(SVC_16), ParcelUuid.fromString(SVC_128)),
                scan.scanFilters().stream().map(f -> f.getServiceUuid()).collect(Collectors.toList()));
        assertEquals(ScanSettings.SCAN_MODE_LOW_LATENCY, scan.scanSettings().getScanMode());
        assertEquals(0, scan.scanSettings().getReportDelayMillis());
        assertEquals(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, scan.scanSettings().getCallbackType());
        assertEquals(ScanSettings.MATCH_MODE_AGGRESSIVE, scan.scanSettings().getMatchMode());

        ScanCallback radio = scan.scanCallback();
        // A 4-byte 16-bit list plus 11 bytes of cube data, so the log reports 15 bytes.
        byte[] cube = advert(ad(0x03, 0x01, 0xFE), cubeData(0x00));
        radio.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result(device("11:22:33:44:55:66", "Cube 1"), cube, -60));
        assertEquals("nativeOnScan object=0x1234 deviceName=Cube 1 address=11:22:33:44:55:66 "
                + "wifiMacAddress=AA:BB:CC:DD:EE:0F rssi=-60 scanRecord=" + cube.length + " bytes isBondable=false", core("nativeOnScan").get(0));

        // With no name and no cube data, the core gets a generated UUID-shaped name and the BLE
        // address doubles as wifiMacAddress.
        BluetoothDevice nameless = device("22:33:44:55:66:77", null);
        byte[] plain = advert(ad(0x03, 0x01, 0xFE));
        radio.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result(nameless, plain, -70));
        radio.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result(nameless, plain, -71));
        String name = core("nativeOnScan").get(1).replaceAll(".*deviceName=(\\S+) .*", "$1");
        // Throws, failing the test, unless the generated name parses as a UUID.
        UUID.fromString(name);
        assertTrue(core("nativeOnScan").get(1).endsWith("address=22:33:44:55:66:77 wifiMacAddress=22:33:44:55:66:77 rssi=-70 scanRecord=4 bytes isBondable=true"));
        // A second advert from the same device reuses the generated name.
        assertTrue(core("nativeOnScan").get(2).contains("deviceName=" + name + " "));

        ble.stopScan();
        assertFalse(ble.isScanning());
        assertTrue(radio().getActiveScans().isEmpty());
        // A result arriving on the old callback after stopScan is not reported, so the count stays
        // at 3.
        radio.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result(nameless, plain, -70));
        assertEquals(3, core("nativeOnScan").size());
    }

    @Test
    public void startsAreSpacedAndAStopCancelsAPendingStart()
    {
        BleManager ble = new BleManager(1);
        ble.initialize();
        ble.startScan(new String[] { SVC_16 });
        // The first start and stop make the next start wait for its spacing.
        ble.stopScan();

        // The delayed start still returns true although no scan is running yet.
        assertTrue(ble.startScan(new String[] { SVC_16 }));
        assertFalse(ble.isScanning());
        waitOnMainLooper(6000);
        // After 6000 ms there is still no scan; by 6500 ms one is running.
        assertTrue(radio().getActiveScans().isEmpty());
        waitOnMainLooper(500);
        assertEquals(1, radio().getActiveScans().size());
        assertTrue(ble.isScanning());

        ble.stopScan();
        ble.startScan(new String[] { SVC_16 });
        // A stop issued while a start is pending cancels it, so nothing starts even after the
        // delay.
        ble.stopScan();
        waitOnMainLooper(6500);
        assertTrue(radio().getActiveScans().isEmpty());
        assertFalse(ble.isScanning());
    }

    @Test
    public void errorMinus99RestartsWithoutFiltersAndMatchesServicesItself()
    {
        BleManager ble = new BleManager(2);
        ble.initialize();
        ble.startScan(new String[] { SVC_16, SVC_32, SVC_128 });
        // Failure code -99 makes the manager restart later with no filters.
        radio().getActiveScans().get(0).scanCallback().onScanFailed(-99);
        waitOnMainLooper(6500);

        ShadowBluetoothLeScanner.ScanParams scan = radio().getActiveScans().get(0);
        assertTrue(scan.scanFilters().isEmpty());
        BluetoothDevice device = device("33:44:55:66:77:88", "Cube 3");
        // The flags plus incomplete 16-bit list with 0xFE01 matches, as do the 32-bit list with
        // SVC_32 and the 128-bit SVC_128; the list with only 0xFE02 does not, so 3 are reported.
        for (byte[] advert : new byte[][] {
                advert(ad(0x01, 0x06), ad(0x02, 0x01, 0xFE)),
                advert(ad(0x05, 0x78, 0x56, 0x34, 0x12)),
                advert(uuid128(SVC_128)),
                advert(ad(0x03, 0x02, 0xFE), ad(0x09, 'x')) })
        {
            scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result(device, advert, -50));
        }
        assertEquals(3, core("nativeOnScan").size());
    }

    @Test
    public void withoutAnAdapterNothingStarts()
    {
        // Robolectric then reports no Bluetooth support, so initialize finds no adapter.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        BleManager ble = new BleManager(3);
        assertFalse(ble.initialize());
        assertFalse(ble.startScan(new String[] { SVC_16 }));
        assertFalse(ble.isScanning());
    }

    @Test
    public void legacyScannerUsesTheAdaptersLeScanAndMatchesServices()
    {
        // What initialize() picks below API 21.
        BleManager ble = new BleManager(4);
        // Sets the fields directly, skipping initialize, to force the legacy path on a newer SDK.
        ble.mAdapter = adapter;
        ble.mBleScanner = new BleScannerLegacy(adapter, ble);
        assertTrue(ble.startScan(new String[] { SVC_32 }));
        BluetoothAdapter.LeScanCallback radio = shadowOf(adapter).getSingleLeScanCallback();

        BluetoothDevice device = device("44:55:66:77:88:99", "Cube 4");
        // A 6-byte incomplete 32-bit list plus 11 bytes of cube data gives 17 bytes. Flags 0x01
        // here gives isBondable=true, where 0x00 gave false in the first test.
        radio.onLeScan(device, -40, advert(ad(0x04, 0x78, 0x56, 0x34, 0x12), cubeData(0x01)));
        // This advert lacks SVC_32, so it is dropped.
        radio.onLeScan(device, -40, advert(ad(0x03, 0x01, 0xFE)));
        assertEquals(1, core("nativeOnScan").size());
        assertTrue(core("nativeOnScan").get(0).endsWith("wifiMacAddress=AA:BB:CC:DD:EE:0F rssi=-40 scanRecord=17 bytes isBondable=true"));

        ble.stopScan();
        assertFalse(ble.isScanning());
        // stopScan also removes the adapter's LeScanCallback.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void malformedAdvertsCarryNoCubeDataAndNoServices()
    {
        List<UUID> services = Arrays.asList(UUID.fromString(SVC_16));
        assertNull(LeCubeSpecificData.fromScanRecord(null));
        assertFalse(BleScannerLegacy.hasSupportedService(services, null));
        // no manufacturer data
        assertNull(LeCubeSpecificData.fromScanRecord(advert(ad(0x03, 0x01, 0xFE))));
        // manufacturer data one byte short of a cube's
        assertNull(LeCubeSpecificData.fromScanRecord(advert(ad(0xFF, 0x01, 0x05, 0xAA, 0xBB, 0xCC, 0xDD, 0xEE, 0x0F))));
        // a structure that runs past the end of the record
        byte[] truncated = Arrays.copyOf(advert(cubeData(0x01)), 8);
        assertNull(LeCubeSpecificData.fromScanRecord(truncated));
        // The 16-bit list cut to 3 bytes leaves its entry incomplete.
        assertFalse(BleScannerLegacy.hasSupportedService(services, Arrays.copyOf(advert(ad(0x03, 0x01, 0xFE)), 3)));
        // a zero length ends the record
        assertFalse(BleScannerLegacy.hasSupportedService(services, advert(new byte[] { 0 }, ad(0x03, 0x01, 0xFE))));
        // a 16-bit list with an odd byte left over still matches the whole entries
        assertTrue(BleScannerLegacy.hasSupportedService(services, advert(ad(0x03, 0x01, 0xFE, 0x02))));
    }
}
