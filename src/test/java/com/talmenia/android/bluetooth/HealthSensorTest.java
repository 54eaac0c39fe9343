/*
 * Tests HealthSensor against a default HealthyPerson: raw heart-rate measurement bytes and
 * timestamped HeartrateEvents go in, and the tests read current values, measured extremes,
 * per-range stats, calorie estimates and the percent bands that derive maps to entries of effects.
 */
package com.talmenia.android.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HealthSensorTest {

    private final HealthSensor sensor = new HealthSensor(new HealthyPerson());

    /**
     * Each int is narrowed to a byte, so values above 127 such as 0x90 reach the parser as
     * negative bytes and have to be read as unsigned to give 144.
     */
    private void measure(int... bytes) {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++)
            data[i] = (byte) bytes[i];
        sensor.heartrateEvent(data);
    }

    @Test
    public void readsHeartRateMeasurementsOfEitherWidthWithOrWithoutContact() throws Exception {
        // The first byte is the Bluetooth Heart Rate Measurement flag field: bit 0 selects a
        // 16-bit little-endian value, bits 1 and 2 give contact status; flags of 0, which report
        // no contact support, still count as in contact.
        sensor.turnedOnEvent();
        measure(0x00, 72);
        assertEquals(Integer.valueOf(72), sensor.currentHeartrateBPM());
        assertTrue(sensor.inContact());
        // The pause keeps each reading's millisecond timestamp apart from the one before.
        Thread.sleep(2);
        // 0x2C, 0x01 little-endian is 300; the trailing 0x55 is not part of the value.
        measure(0x01, 0x2C, 0x01, 0x55);
        assertEquals(Integer.valueOf(300), sensor.currentHeartrateBPM());
        Thread.sleep(2);
        // Flag 0x04 means contact is supported but not detected.
        measure(0x04, 200);
        assertEquals(Integer.valueOf(200), sensor.currentHeartrateBPM());
        assertFalse(sensor.inContact());
        Thread.sleep(2);
        // Flag 0x07: a 16-bit value of 0x0090, 144, with contact detected.
        measure(0x07, 0x90, 0x00);
        assertEquals(Integer.valueOf(144), sensor.currentHeartrateBPM());
        assertTrue(sensor.inContact());
        assertSame(HealthSensor.derive(65), sensor.currentEffect());
        // The extremes span all four readings, not only the latest.
        assertEquals(72.0, sensor.measuredMinimumHeartrateBPM(), 0);
        assertEquals(300.0, sensor.measuredMaximumHeartrateBPM(), 0);

        sensor.turnedOffEvent();
        assertNull(sensor.currentHeartrateBPM());
        assertNull(sensor.currentHeartratePercent());
    }

    @Test
    public void statsCoverTheRangeWithEachReadingsTimeInItsBand() {
        long from = 1_000_000L;
        sensor.heartrateEvent(new HeartrateEvent(from - 5000, 90));
        sensor.heartrateEvent(new HeartrateEvent(from + 10000, 100));
        sensor.heartrateEvent(new HeartrateEvent(from + 30000, 150));
        sensor.heartrateEvent(new HeartrateEvent(from + 40000, 110));
        sensor.heartrateEvent(new HeartrateEvent(from + 60000, 250));
        sensor.heartrateEvent(new HeartrateEvent(from + 90000, 120));

        // Only readings inside the range count for min, max and average: (100 + 150 + 110 + 250) /
        // 4 = 152.5. Each reading's time is the span back to the previous reading, cut at the
        // range start: 100 gets 10 s, 150 gets 20 s, 110 gets 10 s, 250 gets 20 s.
        double[] stats = sensor.getStats(from, from + 60000, new double[]{120, 160});
        assertEquals(100, stats[0], 0);
        assertEquals(250, stats[1], 0);
        assertEquals(152.5, stats[2], 1e-9);
        assertEquals(250, stats[3], 0);
        // A range of zero length gives zero kilocalories.
        double kcalFirst = sensor.getStats(from + 10000, from + 10000, new double[0])[4];
        assertEquals(0, kcalFirst, 0);
        double[] all = sensor.getStats(from - 5000, from + 90000, new double[0]);
        assertTrue(stats[4] > 0 && stats[4] < all[4]);
        // 10 s and 10 s below 120, 20 s below 160; the last 20 s are above every band.
        assertArrayEquals(new double[]{20, 20}, new double[]{stats[5], stats[6]}, 1e-9);

        // The fourth value is 250 above, but 220 when the range holds only the reading of 100, so
        // it does not follow the readings alone.
        assertEquals(220, sensor.getStats(from, from + 20000, new double[]{120})[3], 0);
        // A range with no reading in it gives null rather than an array.
        assertNull(sensor.getStats(from + 61000, from + 89000, new double[]{120}));
    }

    @Test
    public void caloriesFollowBasalRateBlendAndHeartRateFormulaForBothSexes() {
        // 80 kg, 180 cm, 30 years, max 200 bpm, one hour.
        assertEquals(77.416667, sensor.kCalories(90, 200, 80, 30, 60, true, 180, 1.375), 1e-6);
        // Against the 200 max, 90 bpm is 45 %, below where the blend starts; 114 bpm is 57 %,
        // inside it; 140 bpm is 70 %, past it.
        assertEquals(316.772626, sensor.kCalories(114, 200, 80, 30, 60, true, 180, 1.375), 1e-6);
        assertEquals(791.358987, sensor.kCalories(140, 200, 80, 30, 60, true, 180, 1.375), 1e-6);
        assertEquals(66.916667, sensor.kCalories(90, 200, 80, 30, 60, false, 180, 1.375), 1e-6);
        assertEquals(196.182521, sensor.kCalories(114, 200, 80, 30, 60, false, 180, 1.375), 1e-6);
        assertEquals(492.186424, sensor.kCalories(140, 200, 80, 30, 60, false, 180, 1.375), 1e-6);
        // The blend meets the basal rate at 50 % and the formula at 64 %.
        assertEquals(sensor.kCalories(99.9999, 200, 80, 30, 60, true, 180, 1.375),
                sensor.kCalories(100, 200, 80, 30, 60, true, 180, 1.375), 1e-2);
        // Each pair straddles a boundary and must agree within 0.01 kcal, so the result has no
        // jump there.
        assertEquals(sensor.kCalories(128, 200, 80, 30, 60, false, 180, 1.375),
                sensor.kCalories(127.9999, 200, 80, 30, 60, false, 180, 1.375), 1e-2);
    }

    @Test
    public void bandsAreHalfOpenAndEndAt101() {
        // derive returns effects[i] from a band's lower bound up to but not including the next, so
        // 29 is band 0 and 30 band 1; the last band ends before 101 and negative percents give
        // null.
        assertSame(HealthSensor.effects[0], HealthSensor.derive(0));
        assertSame(HealthSensor.effects[0], HealthSensor.derive(29));
        assertSame(HealthSensor.effects[1], HealthSensor.derive(30));
        assertSame(HealthSensor.effects[3], HealthSensor.derive(59));
        assertSame(HealthSensor.effects[4], HealthSensor.derive(60));
        assertSame(HealthSensor.effects[5], HealthSensor.derive(73));
        assertSame(HealthSensor.effects[9], HealthSensor.derive(100));
        assertNull(HealthSensor.derive(101));
        assertNull(HealthSensor.derive(-1));
    }
}
