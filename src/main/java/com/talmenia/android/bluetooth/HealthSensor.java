/*
 * Keeps one person's stream of heart-rate readings in a map ordered by timestamp, and attaches a
 * running kilocalorie total and a display band to each reading. Raw notification bytes enter
 * through heartrateEvent(byte[]), which parses them into a HeartrateEvent and passes it to
 * heartrateEvent(HeartrateEvent). That method stores the reading, updates the measured min/max,
 * the kcal total and the effect while holding the events lock, then notifies the callback. The
 * readers for current values, statistics and chart arrays lock the same map. currentHeartrateBPM
 * and currentHeartratePercent answer null until turnedOnEvent marks the sensor connected.
 */
package com.talmenia.android.bluetooth;

import android.util.Log;

import java.util.ArrayList;
import java.util.TreeMap;

public class HealthSensor {

    /**
     * One band of heart-rate percent: a reading belongs to it when from <= percent < to, and it
     * carries a background (bg) and foreground (color) for display. The constructor takes bg
     * before color, the reverse of the field order.
     */
    public static class Effect {
        public double from, to; // range
        public int color, bg; // display colors

        public Effect(double from, double to, int bg, int color) {
            this.from = from;
            this.to = to;
            this.color = color;
            this.bg = bg;
        }
    }

    /**
     * Scans effects in order and returns the first band that contains pcnt, or null when none does
     * (below 0, or 101 and above). Example: 78 fails every band until 72.5..82.5. Because pcnt is
     * an int, the .5 bounds never tie, so each whole percent from 0 to 100 falls in exactly one
     * band.
     */
    public static Effect derive (int pcnt) {
        for (Effect e : effects) {
            if (pcnt >= e.from && pcnt < e.to)
                return e;
        }
        return null;
    }

    /**
     * The bands are contiguous and ascending, each to equal to the next from, which derive relies
     * on to cover 0 through 100 with no gap or overlap.
     */
    public static Effect[] effects = {
            new Effect(0, 29.5, 0xFF403269, 0xFFaaaaaa),
            new Effect(29.5, 39.5, 0xFF483387, 0xFFaaaaaa),
            new Effect(39.5, 49.5, 0xFF512AC7, 0xFFaaaaaa),
            new Effect(49.5, 59.5, 0xFF6C3BFF, 0xFFaaaaaa),
            new Effect(59.5, 72.5, 0xFF6E81FF, 0xFF000000),
            new Effect(72.5, 82.5, 0xFF42B86B, 0xFF000000),
            new Effect(82.5, 87.5, 0xFFEFFA73, 0xFF000000),
            new Effect(87.5, 92.5, 0xFFFFA03B, 0xFF000000),
            new Effect(92.5, 95.5, 0xFFFF2E46, 0xFFffffff),
            new Effect(95.5, 101, 0xff800080, 0xFFffff00)
    };

    public interface HealthSensorCallback {
        public void healthSensorUpdate(HealthSensor hs);
    }

    protected  HealthyPerson person;

    private String serialNumber;
    private Effect effect;
    /**
     * Readings keyed by timestamp in ms, so iteration and lastEntry follow time order; a reading
     * with an equal timestamp replaces the stored one. Every access locks on this map.
     */
    private TreeMap<Long, HeartrateEvent> events;

    /**
     * Gates only currentHeartrateBPM and currentHeartratePercent; it stays false until
     * turnedOnEvent.
     */
    private boolean connected;
    private HealthSensorCallback hscb;
    /**
     * Subtracted from the arrival time when stamping a parsed reading.
     */
    private long device_delay_ms = 50;

    private Integer battery_percentage;
    private Double min_hr_bpm_measured;
    private Double max_hr_bpm_measured;
    /**
     * Running total since construction; each stored event receives the value it has at that
     * moment.
     */
    private double kCalories;


    public HealthSensor(HealthyPerson person) {
        this.battery_percentage = null;
        this.events = new TreeMap<Long, HeartrateEvent>();
        this.kCalories = 0;
        this.serialNumber = "";
        this.person = person;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setHealthSensorCallback(HealthSensorCallback scb) {
        hscb = scb;
    }

    public Integer getBatteryPercentage() {
        return battery_percentage;
    }

    public Double measuredMinimumHeartrateBPM() {
        return min_hr_bpm_measured;
    }

    public Double measuredMaximumHeartrateBPM() {
        return max_hr_bpm_measured;
    }

    /**
     * Latest stored bpm, or null when disconnected or when nothing has been received.
     */
    public Integer currentHeartrateBPM() {
        if (!connected)
            return null;
        HeartrateEvent hre;
        synchronized (events) {
            hre = events.size() <= 0 ? null : events.lastEntry().getValue();
        }
        return hre == null ? null : hre.heartrate_bpm;
    }

    public Double currentHeartratePercent() {
        if (!connected)
            return null;
        HeartrateEvent hre;
        synchronized (events) {
            hre = events.size() <= 0 ? null : events.lastEntry().getValue();
        }
        // Example: 150 bpm with max_hr_bpm 190 gives 78.9.
        return hre == null ? null : 100.0 * hre.heartrate_bpm / person.max_hr_bpm;
    }

    public double currentKiloCalories() {
        return kCalories;
    }

    public Effect currentEffect() {
        return effect;
    }

    // hr_min, hr_max, hr_avg, hr_max_basis, kCalories, <## buckets>
    public double[] getStats(long from, long to, double[] buckets) {
        // Layout: [0] min, [1] max, [2] mean, [3] max basis, [4] kcal, [5+i] bucket i. Covers
        // events with timestamp in [from, to] inclusive and returns null if there are none. A
        // reading adds the seconds since the reading before it (the first, since from) to the
        // first bucket whose bound is >= hr; readings above every bound add nothing.
        double sum = 0;
        Double min = null, max = null, kCalsBegin = null;
        double kCalsCurrent = 0;
        long lastTS = from;
        long counter = 0;
        double[] stats = new double[buckets.length + 5];
        synchronized (events) {
            Long key = events.ceilingKey(from);
            while (key != null && key <= to) {
                HeartrateEvent hre = events.get(key);
                double hr = hre.heartrate_bpm;
                ++counter;
                if (min == null || min > hr)
                    min = hr;
                if (max == null || max < hr)
                    max = hr;
                sum += hr;
                if (kCalsBegin == null)
                    kCalsBegin = hre.kCalories;
                for (int i = 0; i < buckets.length; ++i) {
                    if (hr <= buckets[i]) {
                        stats[i + 5] += (hre.timestamp - lastTS) * 0.001;
                        break;
                    }
                }
                lastTS = hre.timestamp;
                kCalsCurrent = hre.kCalories;
                key = events.higherKey(key);
            }
        }
        if (counter <= 0)
            return null;
        stats[0] = min;
        stats[1] = max;
        stats[2] = sum / counter;
        // The basis is at least the person's maximum, and rises to the measured max when the
        // window went above it.
        stats[3] = Math.max(person.max_hr_bpm, max);
        // Kcal burned inside the window: the last reading's running total minus the first
        // reading's.
        stats[4] = kCalsCurrent - kCalsBegin;
        return stats;
    }

    // used for diagram (as last X seconds)
    public float[] heartratePercentArray(long secondsBack) {
        // Returns the percent of max_hr_bpm for every reading from now minus secondsBack onward,
        // oldest first; the array is empty when there are none.
        ArrayList<Float> data = new ArrayList<Float>();
        long begin = System.currentTimeMillis() - (secondsBack * 1000L);
        synchronized (events) {
            Long key = events.ceilingKey(begin);
            while (key != null) {
                data.add((float)(100.0 * events.get(key).heartrate_bpm / person.max_hr_bpm));
                key = events.higherKey(key);
            }
        }
        float[] d = new float[data.size()];
        for (int i = 0; i < d.length; ++i)
            d[i] = data.get(i);
        return d;
    }

    // used for diagram (as last X seconds)
    public float[] caloriesArray(long secondsBack) {
        // Uses the same window as heartratePercentArray but gives each reading's running kcal
        // total.
        ArrayList<Float> data = new ArrayList<Float>();
        long begin = System.currentTimeMillis() - (secondsBack * 1000L);
        synchronized (events) {
            Long key = events.ceilingKey(begin);
            while (key != null) {
                HeartrateEvent hre = events.get(key);
                data.add((float)hre.kCalories.doubleValue());
                key = events.higherKey(key);
            }
        }
        float[] d = new float[data.size()];
        for (int i = 0; i < d.length; ++i)
            d[i] = data.get(i);
        return d;
    }

    public long msSinceLastEvent() {
        HeartrateEvent hre;
        synchronized (events) {
            hre = events.size() <= 0 ? null : events.lastEntry().getValue();
        }
        // -1 signals that no reading exists yet.
        return hre == null ? -1 : System.currentTimeMillis() - hre.timestamp;
    }

    public boolean inContact() {
        HeartrateEvent hre;
        synchronized (events) {
            hre = events.size() <= 0 ? null : events.lastEntry().getValue();
        }
        // No readings counts as no contact, while a reading whose contact is unknown (null) counts
        // as in contact.
        return hre == null ? false : hre.contact == null ? true : hre.contact;
    }

    public void turnedOffEvent() {
        connected = false;
    }

    public void turnedOnEvent() {
        connected = true;
    }

    public void batteryEvent(byte[] data) {
        // The mask reads the first byte as unsigned, giving 0..255 rather than a negative value.
        battery_percentage = data[0] & 0xFF;
        Log.i(person.name, "Battery Level: " + battery_percentage + "%");
    }

    public void heartrateEvent(HeartrateEvent hre) {
        synchronized (events) {
            // The previous latest reading must be fetched before put, because it supplies the
            // interval and bpm for the kcal step.
            HeartrateEvent curhre = events.size() <= 0 ? null : events.lastEntry().getValue();
            if (curhre != null) {
                // add kalories according to some fancy formulas
                long ms = hre.timestamp - curhre.timestamp;
                double minutes = ms / 60000.0;
                // Uses the mean of the two bpm values over the elapsed time. Example: 120 then 130
                // bpm, 3000 ms apart, adds kCalories(125, ..., 0.05 minutes).
                kCalories += kCalories((hre.heartrate_bpm + curhre.heartrate_bpm) * 0.5, person.max_hr_bpm, person.weight_kg, person.age_years, minutes, person.male, person.height_cm, person.activity_factor);
                hre.kCalories = kCalories;
            } else {
                // The first reading starts the chain at zero and adds nothing to the total.
                hre.kCalories = 0.0;
            }
            events.put(hre.timestamp, hre);
            if (min_hr_bpm_measured == null || min_hr_bpm_measured > hre.heartrate_bpm)
                min_hr_bpm_measured = Double.valueOf(hre.heartrate_bpm);
            if (max_hr_bpm_measured == null || max_hr_bpm_measured < hre.heartrate_bpm)
                max_hr_bpm_measured = Double.valueOf(hre.heartrate_bpm);

            // Truncates to a whole percent before choosing a band: 150 of 190 is 78.9, so 78,
            // which lands in band 72.5..82.5.
            effect = derive((int)(100.0 * hre.heartrate_bpm / person.max_hr_bpm));

            // fire event
            if (hscb != null)
                hscb.healthSensorUpdate(this);
        }
    }

    /**
     * Rate at a steady heart rate: kCalories for 60 minutes with the person's current data.
     */
    public double kCalPerHour(double heartrate_bpm) {
        return kCalories(heartrate_bpm, person.max_hr_bpm, person.weight_kg, person.age_years, 60.0, person.male, person.height_cm, person.activity_factor);
    }

    /**
     * Parses a heart-rate notification. Byte 0 holds the flags and byte 1 the low byte of the bpm;
     * flag 0x01 adds byte 2 as the high byte. Flag 0x04 means contact is reported, and 0x02 then
     * gives its state.
     */
    public void heartrateEvent(byte[] data) {
        long ts = System.currentTimeMillis() - device_delay_ms;
        int pos = 0;
        int flags = data[pos++] & 0xFF;
        int hr_bpm = data[pos++] & 0xFF;
        if ((flags & 0x01) != 0)
            hr_bpm |= (data[pos++] & 0xFF) << 8;
        HeartrateEvent hre = new HeartrateEvent(ts, hr_bpm);
        if ((flags & 0x04) != 0) {
            hre.contact = (flags & 0x02) != 0;
        } else {
            hre.contact = null; // not supported
        }
        heartrateEvent(hre);
    }

    /**
     * Chooses the estimate by p = hr/max: below 0.5 only the base rate applies, from 0.64 up only
     * the heart-rate formula, and in between a linear blend of the two. Both estimates scale with
     * duration_minutes.
     */
    public double kCalories(double hr_bpm, double max_hr_bpm, double weight_kg, double age_years, double duration_minutes, boolean male, double height_cm, double activity_factor) {
        double kCal;
        double p = hr_bpm / max_hr_bpm;
        // on very low pulses, fall back to formulat based on calorie expenditure
        if (p < 0.5) {
            // base expenditure
            kCal = kCaloriesBase(weight_kg, height_cm, age_years, male) * duration_minutes / 1440.0;
        } else {
            // heart rate based formula
            if (male)
                kCal = ((-55.0969 + (0.6309*hr_bpm) + (0.1988*weight_kg) + (0.2017*age_years)) / 4.184) * duration_minutes;
            else
                kCal = ((-20.4022 + (0.4472*hr_bpm) - (0.1263*weight_kg) + (0.074*age_years)) / 4.184) * duration_minutes;
            if (!(p >= 0.64)) {
                // smooth switch over 14%
                p = (p - 0.5) / 0.14;
                // Example: p = 0.57 maps to 0.5, giving half of each estimate; p = 0.5 gives all
                // base and 0.64 all heart-rate.
                double a = kCal * p;
                double b = kCaloriesBase(weight_kg, height_cm, age_years, male) * duration_minutes * (1 - p) / 1440.0;
                kCal = a + b;
            }
        }
        return kCal;
    }

    /**
     * Person's baseline from weight, height, age and sex; callers divide it by 1440 (minutes in a
     * day) and multiply by the duration.
     */
    private double kCaloriesBase(double weight_kg, double height_cm, double age_years, boolean male) {
        double kCal;
        if (male)
            kCal = 66 + (13.7*weight_kg) + (5*height_cm) - (6.8 * age_years);
        else
            kCal = 655 + (9.6 * weight_kg) + (1.8 * height_cm) - (4.7 * age_years);
        return kCal;
    }

    public String getName() {
        return person.getName();
    }

    public HealthyPerson getPerson() {
        return person;
    }

    public void setPerson(HealthyPerson person) {
        this.person = person;
    }
}
