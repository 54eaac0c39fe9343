/*
 * Holds one person's body data, used for the calorie and percentage figures, plus the Bluetooth
 * addresses of the sensors assigned to them. The state round-trips through a tab-separated string:
 * getPropertyString writes the fields in a fixed order and the String constructor reads them back
 * in the same order. showProps opens a dialog that edits the fields in place and can ask Monitor
 * to disconnect the person.
 */
package com.talmenia.android.bluetooth;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import companion.talmenia.www.companion.Monitor;
import companion.talmenia.www.companion.R;
import companion.talmenia.www.companion.SettingsActivity;

import java.util.ArrayList;

public class HealthyPerson {
    private static String sep = "\t";

    protected String name;
    /**
     * These defaults apply to persons built with the no-argument constructor.
     */
    protected double age_years = 25;
    protected boolean male = true;
    protected double weight_kg = 73;
    protected double max_hr_bpm = 220;
    protected double height_cm = 181;
    protected double activity_factor = 1.375; // one of pref_activity_values

    /**
     * Kept free of duplicates by addOwnedSensor.
     */
    protected ArrayList<String> ownedSensors;

    public HealthyPerson() {
        ownedSensors = new ArrayList<String>();
    }

    /**
     * Expects at least seven fields in getPropertyString's order. Fewer throw
     * ArrayIndexOutOfBoundsException and a non-numeric value throws NumberFormatException;
     * Boolean.parseBoolean yields false for anything but "true" in any case.
     */
    public HealthyPerson(String props) {
        String[] fields = props.split(sep);
        // single tab for separator, name or values must not include them
        int i = 0;
        name = fields[i++];
        age_years = Double.parseDouble(fields[i++]);
        male = Boolean.parseBoolean(fields[i++]);
        weight_kg = Double.parseDouble(fields[i++]);
        max_hr_bpm = Double.parseDouble(fields[i++]);
        height_cm = Double.parseDouble(fields[i++]);
        activity_factor = Double.parseDouble(fields[i++]);
        ownedSensors = new ArrayList<String>();
        // Each remaining field is a sensor address, and addOwnedSensor drops duplicates.
        while (i < fields.length) {
            String mac = fields[i];
            addOwnedSensor(mac);
            ++i;
        }
    }

    /**
     * Example: the defaults with no sensors give the name followed by
     * \t25.0\ttrue\t73.0\t220.0\t181.0\t1.375; each address appends another tab and the address.
     */
    public String getPropertyString() {
        String properties = name + sep +
                age_years + sep +
                male + sep +
                weight_kg + sep +
                max_hr_bpm + sep +
                height_cm + sep +
                activity_factor;
        for (String mac : ownedSensors)
            properties += sep + mac;
        return properties;
    }

    /**
     * Returns the live list rather than a copy, so changes made by callers bypass the duplicate
     * check.
     */
    public ArrayList<String> ownedSensors() {
        return ownedSensors;
    }

    /**
     * Takes only the sensor addresses from other; this person's body data is left unchanged.
     */
    public void merge(HealthyPerson other) {
        for (String addr : other.ownedSensors)
            addOwnedSensor(addr);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setActivityFactor(double activityFactor) {
        this.activity_factor = activityFactor;
    }

    public void setMaxHeartRateBPM(double maxHeartRateBPM) {
        this.max_hr_bpm = maxHeartRateBPM;
    }

    public void setAgeYears(double ageYears) {
        this.age_years = ageYears;
    }

    public void addOwnedSensor(String BTAddress) {
        synchronized (this) {
            if (!ownedSensors.contains(BTAddress))
                ownedSensors.add(BTAddress);
        }
    }

    public boolean ownsDevice(String bt_address) {
        synchronized (this) {
            return ownedSensors == null ? false : ownedSensors.contains(bt_address);
        }
    }

    public double getWeightKg() {
        return weight_kg;
    }

    public void setWeightKg(double weightKg) {
        this.weight_kg = weightKg;
    }

    public double getHeightCm() {
        return height_cm;
    }

    public void setHeightCm(double heightCm) {
        this.height_cm = heightCm;
    }

    public double getAge() {
        return age_years;
    }

    public double getMaxHRBPM() {
        return max_hr_bpm;
    }

    public boolean isMale() {
        return male;
    }

    public void setMale(boolean male) {
        this.male = male;
    }

    /**
     * Builds a dialog that cannot be cancelled, prefilled with the current values; changes apply
     * only when OK is pressed.
     */
    public void showProps(final Context context) {
        LayoutInflater li = LayoutInflater.from(context);
        final View propsView = li.inflate(R.layout.person_props, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        alertDialogBuilder.setView(propsView);

        final EditText name = (EditText)propsView.findViewById(R.id.person_name);
        final EditText kg = (EditText)propsView.findViewById(R.id.person_kg);
        final EditText cm = (EditText)propsView.findViewById(R.id.person_cm);
        final EditText age = (EditText)propsView.findViewById(R.id.person_age);
        final EditText hr = (EditText)propsView.findViewById(R.id.person_hrmax);
        final CheckBox male = (CheckBox)propsView.findViewById(R.id.person_male);
        final Spinner act = (Spinner)propsView.findViewById(R.id.person_activity);

        name.setText(getName());
        kg.setText("" + getWeightKg());
        cm.setText("" + getHeightCm());
        age.setText("" + getAge());
        hr.setText("" + getMaxHRBPM());
        male.setChecked(isMale());
        final String[] actValues = context.getResources().getStringArray(R.array.pref_activity_values);
        int iAct = 0;
        // Selects the first activity value that is at least activity_factor, or the last value
        // when none is; with values 1.2, 1.375, 1.55, a factor of 1.4 selects 1.55.
        while (iAct < actValues.length - 1) {
            // if more than this, stop (or at super end)
            if (Double.parseDouble(actValues[iAct]) >= activity_factor)
                break;
            ++iAct;
        }
        act.setSelection(iAct);
        // Captured for the listeners, where this would refer to the anonymous class.
        final HealthyPerson person = this;
        // set dialog message
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        person.setName(name.getText().toString());
                        // A field that is empty or not a number keeps its old value.
                        person.setWeightKg(SettingsActivity.asDouble(kg.getText().toString(), person.getWeightKg()));
                        person.setHeightCm(SettingsActivity.asDouble(cm.getText().toString(), person.getHeightCm()));
                        person.setAgeYears(SettingsActivity.asDouble(age.getText().toString(), person.getAge()));
                        person.setMaxHeartRateBPM(SettingsActivity.asDouble(hr.getText().toString(), person.getMaxHRBPM()));
                        person.setMale(male.isChecked());
                        int iAct = act.getSelectedItemPosition();
                        // Maps the spinner position back to the numeric value at the same index of
                        // the resource array.
                        person.setActivityFactor(Double.parseDouble(actValues[iAct]));
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setNeutralButton("Disconnect", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Closes the dialog first, then passes the person to Monitor.disconnect.
                        dialog.cancel();
                        Monitor.disconnect(person);
                    }
                });

        // Create alert dialog
        AlertDialog prop = alertDialogBuilder.create();
        // Show it
        prop.show();
    }
}
