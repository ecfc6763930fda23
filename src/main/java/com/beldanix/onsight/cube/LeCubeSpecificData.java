/*
 * Parses a raw BLE scan record. adStructures, shared with BleScannerLegacy, splits the record into
 * AD structures. fromScanRecord takes the first manufacturer-specific one long enough for cube
 * data, formats its MAC bytes and keeps the flags byte for isBondable.
 */
package com.beldanix.onsight.cube;

import java.util.ArrayList;
import java.util.List;

/**
 * The cube's manufacturer-specific advert data: 2 bytes company id, 6 bytes the cube's Wi-Fi MAC
 * and 1 flags byte whose bit 0 means bondable.
 */
public class LeCubeSpecificData
{
    private static final int AD_TYPE_MANUFACTURER_SPECIFIC_DATA = 0xFF;
    private static final int CUBE_DATA_LENGTH = 9;

    public String WifiMacAddress;
    private int mFlags;

    private LeCubeSpecificData(String wifiMacAddress, int flags)
    {
        WifiMacAddress = wifiMacAddress;
        mFlags = flags;
    }

    public boolean isBondable()
    {
        return (mFlags & 0x01) != 0;
    }

    /**
     * Returns null unless the record carries manufacturer-specific data long enough for a cube.
     */
    public static LeCubeSpecificData fromScanRecord(byte[] scanRecord)
    {
        for (byte[] ad : adStructures(scanRecord))
        {
            // ad holds the type at index 0, so the company id is ad[1..2], the MAC is ad[3..8] and
            // the flags are ad[9]; the length test guarantees that ad[9] exists.
            if ((ad[0] & 0xFF) == AD_TYPE_MANUFACTURER_SPECIFIC_DATA && ad.length - 1 >= CUBE_DATA_LENGTH)
            {
                StringBuilder mac = new StringBuilder();
                for (int i = 3; i < 9; i++)
                {
                    if (i > 3)
                        mac.append(':');
                    // %02X on a byte gives two upper-case digits even for negative bytes, so 0A 1B
                    // 2C 3D 4E 5F becomes 0A:1B:2C:3D:4E:5F.
                    mac.append(String.format("%02X", ad[i]));
                }
                // The byte widens with sign extension, which leaves bit 0, the only bit isBondable
                // reads, unchanged.
                return new LeCubeSpecificData(mac.toString(), ad[9]);
            }
        }
        return null;
    }

    /**
     * Splits a scan record into its AD structures, each returned as its type byte followed by its
     * data. The walk ends at a zero length or at a structure that runs past the record.
     */
    static List<byte[]> adStructures(byte[] scanRecord)
    {
        List<byte[]> structures = new ArrayList<byte[]>();
        int pos = 0;
        while (scanRecord != null && pos < scanRecord.length)
        {
            int length = scanRecord[pos] & 0xFF;
            // Example: 02 01 06 03 03 34 12 00 yields [01 06] and [03 34 12], then the walk stops
            // at the zero length; a null record gives an empty list.
            if (length == 0 || pos + 1 + length > scanRecord.length)
                break;
            byte[] ad = new byte[length];
            System.arraycopy(scanRecord, pos + 1, ad, 0, length);
            structures.add(ad);
            pos += 1 + length;
        }
        return structures;
    }
}
