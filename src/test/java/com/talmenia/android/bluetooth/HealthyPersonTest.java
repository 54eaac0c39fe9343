/*
 * Tests HealthyPerson's tab-separated property string, its parsing constructor and merge, and the
 * GATT lookups that map a UUID's 16-bit id to service and characteristic constants.
 */
package com.talmenia.android.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;
import java.util.UUID;

public class HealthyPersonTest {

    @Test
    public void propertyStringRoundTripsAndMergeTakesOnlyNewAddresses() {
        HealthyPerson person = new HealthyPerson();
        person.setName("Ann Lee");
        person.setAgeYears(41);
        person.setMale(false);
        person.setWeightKg(62.5);
        person.setMaxHeartRateBPM(178);
        person.setHeightCm(168);
        person.setActivityFactor(1.55);
        person.addOwnedSensor("AA");
        person.addOwnedSensor("BB");
        // Adding an address the person already owns keeps a single entry.
        person.addOwnedSensor("AA");
        String props = person.getPropertyString();
        // Field order is name, age, male, weight kg, max bpm, height cm, activity factor, then
        // owned addresses; numbers print as doubles, so 41 becomes 41.0.
        assertEquals("Ann Lee\t41.0\tfalse\t62.5\t178.0\t168.0\t1.55\tAA\tBB", props);
        assertEquals(props, new HealthyPerson(props).getPropertyString());
        // The male flag parses case-insensitively, and with no trailing fields the person owns no
        // sensors.
        assertEquals("x\t25.0\ttrue\t73.0\t220.0\t181.0\t1.375",
                new HealthyPerson("x\t25.0\tTRUE\t73.0\t220.0\t181.0\t1.375").getPropertyString());

        HealthyPerson other = new HealthyPerson("Bo\t20.0\ttrue\t90.0\t200.0\t190.0\t1.9\tBB\tCC");
        // merge adds only addresses the person lacks, keeps its own name and weight, and leaves
        // the other person as it was.
        person.merge(other);
        assertEquals(List.of("AA", "BB", "CC"), person.ownedSensors());
        assertEquals("Ann Lee", person.getName());
        assertEquals(62.5, person.getWeightKg(), 0);
        assertTrue(person.ownsDevice("CC"));
        assertFalse(other.ownsDevice("AA"));
    }

    @Test
    public void gattLookupTakesTheSixteenBitIdFromTheUuid() {
        assertEquals(GattServices.HEART_RATE, GattServices.find(uuid(0x180D)));
        assertEquals(GattServices.BATTERY_SERVICE, GattServices.find(uuid(0x180F)));
        assertEquals(GattServices.DEVICE_INFORMATION, GattServices.find(uuid(0x180A)));
        // A service id looked up as a service is known; the same id as a characteristic is not,
        // and the reverse holds below.
        assertEquals(GattServices.UNKNOWN, GattServices.find(uuid(0x2A37)));
        assertEquals(GattCharacteristics.HEART_RATE_MEASUREMENT, GattCharacteristics.find(uuid(0x2A37)));
        assertEquals(GattCharacteristics.BATTERY_LEVEL, GattCharacteristics.find(uuid(0x2A19)));
        assertEquals(GattCharacteristics.SERIAL_NUMBER, GattCharacteristics.find(uuid(0x2A25)));
        assertEquals(GattCharacteristics.UNKNOWN, GattCharacteristics.find(uuid(0x180D)));
        // An id with all 32 bits of the first group set matches no characteristic.
        assertEquals(GattCharacteristics.UNKNOWN, GattCharacteristics.find(UUID.fromString("ffffffff-0000-1000-8000-00805f9b34fb")));
    }

    /**
     * Puts the id in the first group of the Bluetooth base UUID, the form that 16-bit assigned
     * numbers take.
     */
    private static UUID uuid(int id) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", id));
    }
}
