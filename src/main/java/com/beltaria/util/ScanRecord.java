package com.beltaria.util;

import android.util.SparseArray;

/**
 * A Bluetooth LE advertisement (the scan record): a run of AD structures, each one length byte
 * (counting the type byte and the data), one type byte and the data. Manufacturer-specific data
 * (type 0xFF) starts with the company id, little-endian; the rest is kept by company id. Parsing
 * stops at a zero length (padding) or at a structure that runs past the end, keeping what came
 * before it.
 */
public class ScanRecord {
    private static final int DATA_TYPE_MANUFACTURER_SPECIFIC_DATA = 0xFF;

    private final SparseArray<byte[]> mManufacturerSpecificData = new SparseArray<byte[]>();

    private ScanRecord() {
    }

    public static ScanRecord parseFromBytes(byte[] scanRecord) {
        ScanRecord record = new ScanRecord();
        if (scanRecord == null) {
            return record;
        }
        int index = 0;
        while (index < scanRecord.length) {
            int length = scanRecord[index] & 0xFF;
            if (length == 0 || index + 1 + length > scanRecord.length) {
                break;
            }
            int type = scanRecord[index + 1] & 0xFF;
            int dataStart = index + 2;
            int dataLength = length - 1;
            if (type == DATA_TYPE_MANUFACTURER_SPECIFIC_DATA && dataLength >= 2) {
                int companyId = ((scanRecord[dataStart + 1] & 0xFF) << 8) | (scanRecord[dataStart] & 0xFF);
                byte[] data = new byte[dataLength - 2];
                System.arraycopy(scanRecord, dataStart + 2, data, 0, data.length);
                record.mManufacturerSpecificData.put(companyId, data);
            }
            index += length + 1;
        }
        return record;
    }

    public SparseArray<byte[]> getManufacturerSpecificData() {
        return mManufacturerSpecificData;
    }
}
