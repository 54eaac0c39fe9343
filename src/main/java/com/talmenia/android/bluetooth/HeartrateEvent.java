/*
 * A single heart-rate reading: a millisecond timestamp, the bpm, the contact state (null when not
 * reported) and the running kcal total set when the reading is stored.
 */
package com.talmenia.android.bluetooth;

public class HeartrateEvent {
    public long timestamp;
    public int heartrate_bpm;
    public Boolean contact;
    public Double kCalories;

    public HeartrateEvent(long timestamp, int hr_bpm) {
        this.timestamp = timestamp;
        this.heartrate_bpm = hr_bpm;
    }

    @Override
    public String toString() {
        return String.format("%d beats/min %s-contact.", heartrate_bpm, contact == null ? "unknown" : contact ? "in" : "no");
    }
}
