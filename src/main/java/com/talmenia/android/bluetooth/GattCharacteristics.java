/*
 * Maps 16-bit characteristic identifiers to named constants, with UNKNOWN as the fallback for any
 * id not listed. find(UUID) pulls the 16-bit id out of a full UUID and passes it to find(int),
 * which compares it against each listed constant in turn.
 */
package com.talmenia.android.bluetooth;

import java.util.UUID;

/**
 * This class contains known GATT characteristics
 */

public enum GattCharacteristics
{
    DEVICE_NAME(0x2A00),
    APPEARANCE(0x2A01),
    PREFERRED_CONN(0x2A04),

    BATTERY_LEVEL(0x2A19),

    SYSTEM_ID(0x2A23),
    MODULE_NUMBER(0x2A24),
    SERIAL_NUMBER(0x2A25),
    FIRMWARE_STRING(0x2A26),
    SOFTWARE_REVISION_STRING(0x2A28),
    MANUFACTURER_NAME(0x2A29),

    HEART_RATE_MEASUREMENT(0x2A37),
    BODY_SENSOR_LOCATION(0x2A38),
    PNP_ID(0x2A50),

    /**
     * No comparison in find(int) checks UNKNOWN; it is only the result when nothing else matches.
     */
    UNKNOWN(-1);

    public final int value;

    GattCharacteristics(int id)
    {
        value = id;
    }

    static public GattCharacteristics find(int id)
    {
        if (id == DEVICE_NAME.value) return DEVICE_NAME;
        if (id == APPEARANCE.value) return APPEARANCE;
        if (id == PREFERRED_CONN.value) return PREFERRED_CONN;

        if (id == BATTERY_LEVEL.value) return BATTERY_LEVEL;

        if (id == SYSTEM_ID.value) return SYSTEM_ID;
        if (id == MODULE_NUMBER.value) return MODULE_NUMBER;
        if (id == SERIAL_NUMBER.value) return SERIAL_NUMBER;
        if (id == FIRMWARE_STRING.value) return FIRMWARE_STRING;
        if (id == SOFTWARE_REVISION_STRING.value) return SOFTWARE_REVISION_STRING;
        if (id == MANUFACTURER_NAME.value) return MANUFACTURER_NAME;


        if (id == HEART_RATE_MEASUREMENT.value) return HEART_RATE_MEASUREMENT;
        if (id == BODY_SENSOR_LOCATION.value) return BODY_SENSOR_LOCATION;
        if (id == PNP_ID.value) return PNP_ID;

        return UNKNOWN;
    }

    static public GattCharacteristics find(UUID id)
    {
        // Keeps bits 32 to 47 of the high half. For example, 00002a19-0000-... becomes 0x00002a19
        // after the shift, then 0x2A19 after the mask, which gives BATTERY_LEVEL; any bits above
        // 47 are dropped.
        int sid = (int) ((id.getMostSignificantBits() >> 32) & 0xFFFF);

        return find(sid);
    }
}
