/*
 * Maps 16-bit service identifiers to named constants the same way, and returns UNKNOWN when no
 * listed id matches.
 */
package com.talmenia.android.bluetooth;

import java.util.UUID;

/**
 * Gatt services
 */

public enum GattServices
{
    GENERIC_ACCESS(0x1800),
    GENERIC_ATTRIBUTE(0x1801),
    DEVICE_INFORMATION(0x180A),
    HEART_RATE(0x180D),
    BATTERY_SERVICE(0x180F),

    UNKNOWN(-1);

    public final int value;

    GattServices(int id)
    {
        value = id;
    }

    static public GattServices find(int id)
    {
        if (id == GENERIC_ACCESS.value) return GENERIC_ACCESS;
        if (id == GENERIC_ATTRIBUTE.value) return GENERIC_ATTRIBUTE;

        if (id == DEVICE_INFORMATION.value) return DEVICE_INFORMATION;
        if (id == HEART_RATE.value) return HEART_RATE;
        if (id == BATTERY_SERVICE.value) return BATTERY_SERVICE;

        return UNKNOWN;
    }

    static public GattServices find(UUID id)
    {
        // The mask drops every bit above 47, so the result is always between 0 and 0xFFFF. For
        // example, 0000180d-... gives 0x180D, which is HEART_RATE.
        int sid = (int) ((id.getMostSignificantBits() >> 32) & 0xFFFF);

        return find(sid);
    }

}
