/*
 * Drives Monitor through Robolectric with the Phone helper, which starts the activity with
 * Bluetooth on or off and can scan a HeartRateStrap. The tests cover the tabs and settings menu,
 * the location and Bluetooth prompts, the single-choice dialog, and how saved preferences become a
 * new person's values.
 */
package companion.talmenia.www.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;

import com.talmenia.android.bluetooth.HealthSensor;
import com.talmenia.android.bluetooth.HealthyPerson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import strap.HeartRateStrap;

@RunWith(RobolectricTestRunner.class)
public class MonitorTest {

    @Test
    public void startsWithThreeTabsAndOpensSettings() {
        Monitor monitor = Phone.start(true).get();
        TabLayout tabs = monitor.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Competition", tabs.getTabAt(0).getText());
        assertEquals("Workout", tabs.getTabAt(1).getText());
        assertEquals("Live", tabs.getTabAt(2).getText());

        assertTrue(shadowOf(monitor).clickMenuItem(R.id.action_settings));
        // Opening settings is an activity start that the shadow records instead of running.
        Intent started = shadowOf(monitor).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        // Built from the recorded intent, the settings screen is expected to hold seven
        // preferences.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
        assertEquals(7, settings.getPreferenceScreen().getPreferenceCount());
    }

    @Test
    public void asksToEnableBluetoothUntilRefusedAndAsksForLocation() {
        ActivityController<Monitor> controller = Phone.start(false);
        ShadowActivity monitor = shadowOf(controller.get());
        // Without the permission granted, start-up requests coarse location.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
                monitor.getLastRequestedPermission().requestedPermissions[0]);
        Intent ask = askedToEnable(monitor);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        // With Bluetooth off, each resume asks again.
        controller.pause().resume();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, askedToEnable(monitor).getAction());

        // Once that request comes back cancelled, a later resume asks nothing.
        monitor.receiveResult(ask, Activity.RESULT_CANCELED, null);
        controller.pause().resume();
        assertNull(askedToEnable(monitor));
    }

    @Test
    public void asksNothingWithLocationGrantedAndBluetoothOn() {
        // Granting the permission before start means no permission request is made.
        shadowOf(Phone.context()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowActivity monitor = shadowOf(Phone.start(true).get());
        assertNull(monitor.getLastRequestedPermission());
        assertNull(askedToEnable(monitor));
    }

    /**
     * The latest request to enable Bluetooth since the last call, or null.
     */
    private static Intent askedToEnable(ShadowActivity activity) {
        Intent ask = null;
        ShadowActivity.IntentForResult started;
        // Every queued start-for-result is consumed, other actions included, so the next call sees
        // only newer requests.
        while ((started = activity.getNextStartedActivityForResult()) != null)
            if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(started.intent.getAction()))
                ask = started.intent;
        return ask;
    }

    @Test
    public void singleChoiceHandsOnTheCheckedChoiceOnlyOnOk() {
        Monitor monitor = Phone.start(true).get();
        List<String> chosen = new ArrayList<>();
        monitor.singleChoice(new String[]{"one", "two"}, "OK", "Cancel", chosen::add);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first choice starts checked.
        assertEquals(0, dialog.getListView().getCheckedItemPosition());
        dialog.getListView().setItemChecked(1, true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted before the consumer is checked.
        Phone.idle();
        assertEquals(List.of("two"), chosen);
        assertFalse(dialog.isShowing());

        monitor.singleChoice(new String[]{"one", "two"}, "OK", "Cancel", chosen::add);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Cancel passes nothing on, so the list still holds only the earlier choice.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Phone.idle();
        assertEquals(List.of("two"), chosen);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void settingsScreenValuesReachANewlyFoundStrapsPerson() {
        // Values set through this screen persist to the default shared preferences that Monitor
        // reads later.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((CheckBoxPreference) settings.findPreference("imperial")).setChecked(true);
        ((CheckBoxPreference) settings.findPreference("female")).setChecked(true);
        ((EditTextPreference) settings.findPreference("weight")).setText("150");
        ((EditTextPreference) settings.findPreference("height")).setText("6");
        ((ListPreference) settings.findPreference("activity_factor")).setValue("1.55");
        ((EditTextPreference) settings.findPreference("heart_rate_bpm")).setText("200");
        ((EditTextPreference) settings.findPreference("age_years")).setText("forty");

        Monitor monitor = Phone.start(true).get();
        HeartRateStrap strap = Phone.strap();
        // Scanning the strap creates the person that persons.get(0) returns, with values taken
        // from the saved settings.
        Phone.scan(monitor, strap);
        HealthyPerson person = monitor.persons.get(0);
        // Imperial values convert: 150 lb × 0.454 = 68.1 kg and 6 ft × 30.48 = 182.88 cm; the age
        // "forty" is not a number, so the default of 32 applies.
        assertEquals(68.1, person.getWeightKg(), 1e-9);
        assertEquals(182.88, person.getHeightCm(), 1e-9);
        assertEquals("1.55", person.getPropertyString().split("\t")[6]);
        assertEquals(200, person.getMaxHRBPM(), 0);
        assertEquals(32, person.getAge(), 0);
        assertFalse(person.isMale());

        strap.beat(150, false, true);
        Phone.idle();
        HealthSensor sensor = monitor.currentSensors.get(Phone.STRAP).getHealthSensor();
        // 150 of the 200 bpm max gives 75 %.
        assertEquals(75.0, sensor.currentHeartratePercent(), 1e-9);
        // kCalPerHour matches kCalories over 60 minutes with this person's values.
        assertEquals(sensor.kCalories(150, 200, 68.1, 32, 60, false, 182.88, 1.55), sensor.kCalPerHour(150), 1e-9);
    }

    @Test
    public void updateFromPreferencesConvertsOnlyGivenImperialValues() {
        Monitor monitor = Phone.start(true).get();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(monitor);
        HealthyPerson person = new HealthyPerson();
        monitor.updateFromPreferences(person);
        // An empty store gives the defaults: 88 kg, 180 cm, 1.375, 185 bpm, age 32 and male.
        assertPerson(person, 88, 180, "1.375", 185, 32, true);

        preferences.edit().putString("weight", "70").putString("height", "175")
                .putString("activity_factor", "1.2").putString("heart_rate_bpm", "190")
                .putString("age_years", "40").commit();
        monitor.updateFromPreferences(person);
        assertPerson(person, 70, 175, "1.2", 190, 40, true);

        preferences.edit().putBoolean("imperial", true).putBoolean("female", true)
                .putString("weight", " 200 ").putString("height", "5.5").commit();
        // The weight is trimmed before parsing: 200 lb × 0.454 = 90.8 kg and 5.5 ft × 30.48 =
        // 167.64 cm; activity factor, max rate and age keep the values set before.
        monitor.updateFromPreferences(person);
        assertPerson(person, 90.8, 167.64, "1.2", 190, 40, false);

        preferences.edit().putString("weight", "").putString("height", "tall")
                .putString("activity_factor", "").putString("heart_rate_bpm", "x").commit();
        monitor.updateFromPreferences(person);
        // Empty or non-numeric entries fall back to the defaults, which are not converted even
        // with imperial on; age and the female setting were not changed, so they stay.
        assertPerson(person, 88, 180, "1.375", 185, 40, false);
    }

    private static void assertPerson(HealthyPerson person, double kg, double cm, String activity,
                                     double maxHr, double age, boolean male) {
        assertEquals(kg, person.getWeightKg(), 1e-9);
        assertEquals(cm, person.getHeightCm(), 1e-9);
        // The activity factor is checked as text, in the seventh field of the property string.
        assertEquals(activity, person.getPropertyString().split("\t")[6]);
        assertEquals(maxHr, person.getMaxHRBPM(), 0);
        assertEquals(age, person.getAge(), 0);
        assertEquals(male, person.isMale());
    }
}
