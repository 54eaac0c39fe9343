/*
 * Robolectric tests of the screens reached from Monitor: the grid's taps and the person dialog,
 * the workout and live tabs, activity recreation, and HRFragment hosted on its own. Most tests
 * first call connect, which starts Monitor, scans in one strap and keeps the strap and its
 * HealthSensor in fields. The strap's beats or direct heart-rate events then feed the screens, and
 * Phone.idle runs the posted work before each assertion. The expected percentages rest on the
 * maximum of 185 bpm that the person dialog shows.
 */
package companion.talmenia.www.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.talmenia.android.bluetooth.HealthSensor;
import com.talmenia.android.bluetooth.HealthyPerson;
import com.talmenia.android.bluetooth.HeartrateEvent;
import com.talmenia.android.views.Disco;
import com.talmenia.android.views.SensorGrid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;
import java.util.Locale;

import strap.HeartRateStrap;

/**
 * The screens, reached from Monitor with a strap connected and streaming.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Set by connect; JUnit makes a fresh instance for each test, so these stay null in tests that
     * skip it.
     */
    private Monitor monitor;
    private HeartRateStrap strap;
    private HealthSensor sensor;

    private void connect() {
        monitor = Phone.start(true).get();
        strap = Phone.strap();
        Phone.scan(monitor, strap);
        // The HealthSensor comes from the GattSensor stored under the strap's address, which the
        // tests expect to be present once the scan has connected to and read the strap.
        sensor = monitor.currentSensors.get(Phone.STRAP).getHealthSensor();
    }

    private void tapTile() {
        SensorGrid grid = monitor.findViewById(R.id.sensor_grid);
        // The grid is drawn into an off-screen bitmap of its own size before the touch, so the tap
        // reaches a grid that has drawn its tiles.
        grid.draw(new Canvas(Bitmap.createBitmap(grid.getWidth(), grid.getHeight(), Bitmap.Config.ARGB_8888)));
        // A lone ACTION_UP at the centre, with no ACTION_DOWN before it; with one sensor on the
        // grid, the centre is expected to hit that tile.
        grid.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, grid.getWidth() / 2f, grid.getHeight() / 2f, 0));
        Phone.idle();
    }

    /**
     * Two taps: the first focuses the tile and the second opens the person dialog, as the first
     * test checks; ShadowDialog then holds that dialog as its latest.
     */
    private AlertDialog openProperties() {
        tapTile();
        tapTile();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void aTapFocusesATileAndASecondOpensItsPerson() {
        connect();
        tapTile();
        // The focus holds the person's name, which a new person takes from the device name Strap.
        assertEquals("Strap", Monitor.focus_person);
        assertNull(ShadowDialog.getLatestDialog());
        tapTile();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Strap", text(dialog, R.id.person_name));
    }

    @Test
    public void personPropertiesApplyOnOkOnly() {
        connect();
        HealthyPerson person = sensor.getPerson();
        AlertDialog dialog = openProperties();
        // The dialog shows the values expected for a person made by a scan: 88 kg, 180 cm, age 32,
        // maximum 185, male, and activity at position 1.
        assertEquals("88.0", text(dialog, R.id.person_kg));
        assertEquals("180.0", text(dialog, R.id.person_cm));
        assertEquals("32.0", text(dialog, R.id.person_age));
        assertEquals("185.0", text(dialog, R.id.person_hrmax));
        assertTrue(((CheckBox) dialog.findViewById(R.id.person_male)).isChecked());
        assertEquals(1, ((Spinner) dialog.findViewById(R.id.person_activity)).getSelectedItemPosition());

        ((EditText) dialog.findViewById(R.id.person_name)).setText("Eve");
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // Cancel drops the edited name and leaves the strap connected; only the neutral button
        // disconnects, as the disconnect test shows.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Phone.idle();
        assertFalse(dialog.isShowing());
        assertEquals("Strap", person.getName());
        assertTrue(monitor.currentSensors.get(Phone.STRAP).isConnected());

        dialog = openProperties();
        ((EditText) dialog.findViewById(R.id.person_name)).setText("Eve");
        ((EditText) dialog.findViewById(R.id.person_kg)).setText("60");
        ((EditText) dialog.findViewById(R.id.person_cm)).setText("165");
        ((EditText) dialog.findViewById(R.id.person_age)).setText("30");
        ((EditText) dialog.findViewById(R.id.person_hrmax)).setText("190");
        ((CheckBox) dialog.findViewById(R.id.person_male)).setChecked(false);
        ((Spinner) dialog.findViewById(R.id.person_activity)).setSelection(3);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
        // Fields run tab-separated: name, age, male, kg, maximum heart rate, cm, activity figure
        // and owned address; spinner position 3 is expected to give 1.725.
        assertEquals("Eve\t30.0\tfalse\t60.0\t190.0\t165.0\t1.725\t" + Phone.STRAP, person.getPropertyString());

        // A blank weight keeps the earlier 60.0, while the new age of 31 is applied.
        dialog = openProperties();
        ((EditText) dialog.findViewById(R.id.person_kg)).setText("");
        ((EditText) dialog.findViewById(R.id.person_age)).setText("31");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
        assertEquals("Eve\t31.0\tfalse\t60.0\t190.0\t165.0\t1.725\t" + Phone.STRAP, person.getPropertyString());
    }

    @Test
    public void aRotatedMonitorStillFeedsTheTabsTheFragmentManagerRestores() {
        ActivityController<Monitor> controller = Phone.start(true);
        // recreate destroys Monitor and builds a new one while the fragment manager restores the
        // tab fragments; a scan on the new Monitor must still reach them for the tap to set the
        // focus.
        controller.recreate();
        monitor = controller.get();
        Phone.scan(monitor, Phone.strap());
        tapTile();
        assertEquals("Strap", Monitor.focus_person);
    }

    @Test
    public void disconnectTakesThePersonsStrapOffTheGridUntilTheNextScan() {
        connect();
        SectionsPagerAdapter adapter = Phone.pager(monitor);
        // The neutral button disconnects: the strap leaves the pager's list, and its current heart
        // rate becomes null.
        openProperties().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Phone.idle();
        assertTrue(adapter.sensorList.isEmpty());
        assertFalse(monitor.currentSensors.get(Phone.STRAP).isConnected());
        assertNull(sensor.currentHeartrateBPM());

        Phone.scan(monitor, strap);
        assertEquals(1, adapter.sensorList.size());
        // A true result means the strap is connected again with notifications on, so the rescan
        // switched them back on.
        assertTrue(strap.beat(100, false, true));
    }

    @Test
    public void workoutSumsTheSpanFromTheToggle() {
        connect();
        // Selects the sensor, then the tab at index 1, whose fragment the test expects at index 1
        // of the fragment manager's list.
        Monitor.select(sensor);
        ((TabLayout) monitor.findViewById(R.id.tabs)).getTabAt(1).select();
        Phone.idle();
        ToggleButton toggle = monitor.findViewById(R.id.toggleButton);
        // Starts the workout; started is then moved back an hour.
        toggle.performClick();
        WorkoutFragment workout = (WorkoutFragment) monitor.getSupportFragmentManager().getFragments().get(1);
        long now = System.currentTimeMillis();
        // The workout began an hour ago: a reading every quarter, one band higher each time.
        workout.started = new Date(now - 3600000L);
        // The readings fall at 45, 30, 15 and 0 minutes before now, each in a different band, so
        // each of the four lower bars is expected at 25 and red at 0.
        int[] bpm = {120, 150, 160, 170};
        for (int i = 0; i < 4; i++)
            sensor.heartrateEvent(new HeartrateEvent(now - 2700000L + 900000L * i, bpm[i]));
        Phone.idle();
        // The span is now less started, one hour. 120 of 185 is 64.9%, shown as 65%; 170 is 91.9%,
        // shown as 92%; the average (120+150+160+170)/4 = 150 is 81.1%, shown as 81%.
        assertEquals("1:00:00", text(R.id.time_sz));
        assertEquals("65%, 120 bpm", text(R.id.min_hr));
        assertEquals("92%, 170 bpm", text(R.id.max_hr));
        assertEquals("81%, 150 bpm", text(R.id.avg_hr));
        // Calories are checked against getStats over the same hour with a maximum of 185: index 4,
        // formatted as the screen shows it.
        double[] stats = sensor.getStats(now - 3600000L, now, new double[]{185});
        assertEquals(String.format(Locale.UK, "%.0f kCal", stats[4]), text(R.id.calories));
        assertEquals(25, bar(R.id.blueBar));
        assertEquals(25, bar(R.id.greenBar));
        assertEquals(25, bar(R.id.yellowBar));
        assertEquals(25, bar(R.id.orangeBar));
        assertEquals(0, bar(R.id.redBar));

        // Toggled off: a reading of 180, one second ahead, is expected to be left out, so the
        // maximum stays 170.
        toggle.performClick();
        sensor.heartrateEvent(new HeartrateEvent(System.currentTimeMillis() + 1000L, 180));
        Phone.idle();
        assertEquals("92%, 170 bpm", text(R.id.max_hr));

        // On again: 182 is counted, and 182 of 185 is 98.4%, shown as 98%.
        toggle.performClick();
        sensor.heartrateEvent(new HeartrateEvent(System.currentTimeMillis() - 10L, 182));
        Phone.idle();
        assertEquals("98%, 182 bpm", text(R.id.max_hr));
        // substring(5) drops the five characters of the "65%, " prefix, so only the minimum's bpm
        // is checked.
        assertEquals("120 bpm", text(R.id.min_hr).substring(5));
    }

    /**
     * Reads a TextView from Monitor's layout, unlike the dialog overload above.
     */
    private String text(int id) {
        return ((TextView) monitor.findViewById(id)).getText().toString();
    }

    private int bar(int id) {
        return ((ProgressBar) monitor.findViewById(id)).getProgress();
    }

    @Test
    public void liveShowsTheFocusedSensorsDialAndFigures() {
        connect();
        // Focuses the sensor, then opens the tab at index 2, the live tab.
        Monitor.select(sensor);
        ((TabLayout) monitor.findViewById(R.id.tabs)).getTabAt(2).select();
        Phone.idle();
        strap.beat(170, false, true);
        Phone.idle();
        Disco dial = monitor.findViewById(R.id.hrDisco);
        // 100 × 170 / 185 = 91.89; the colour is expected from derive(91), the whole part, while
        // the text rounds it to 92%.
        assertEquals(100f * 170 / 185, dial.getPercent(), 1e-3);
        assertEquals(HealthSensor.derive(91).color, dial.getTextColor());
        assertEquals("92% (170 / minute) max 185", text(R.id.textView));
        // Both figures come from the sensor itself, formatted with Locale.UK as in the expected
        // screen text.
        assertEquals(String.format(Locale.UK, "%.0f kcal (%.0f / hour)",
                sensor.currentKiloCalories(), sensor.kCalPerHour(170)), text(R.id.textView2));
        assertEquals("Strap", text(R.id.sensorName));

        // The same rate with contact false is expected to turn the dial text black.
        strap.beat(170, false, false);
        Phone.idle();
        assertEquals(Color.BLACK, dial.getTextColor());
    }

    @Test
    public void hrFragmentFollowsItsSensorAndGreysWithout() {
        // A bare AppCompatActivity hosts HRFragment without Monitor; commitNow adds it at once, so
        // its views can be found right away.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        HRFragment fragment = new HRFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        HealthyPerson person = new HealthyPerson();
        person.setName("Ann");
        HealthSensor hs = new HealthSensor(person);
        // The sensor is turned on before the fragment gets it, and the fragment is expected to
        // show the person's name at once.
        hs.turnedOnEvent();
        fragment.setHealthSensor(hs);
        TextView name = activity.findViewById(R.id.name);
        assertEquals("Ann", name.getText().toString());

        // There is no idle here, so the fragment is expected to update inside heartrateEvent; with
        // this new person, 154 is expected to show as 70% and 230 as 105%, and the box keeps
        // derive(70)'s background at both.
        hs.heartrateEvent(new HeartrateEvent(System.currentTimeMillis(), 154));
        assertEquals("154", ((TextView) activity.findViewById(R.id.HR)).getText().toString());
        assertEquals("70%", ((TextView) activity.findViewById(R.id.HRPcnt)).getText().toString());
        assertEquals("0", ((TextView) activity.findViewById(R.id.kCal)).getText().toString());
        assertEquals(HealthSensor.derive(70).bg, ((ColorDrawable) activity.findViewById(R.id.box).getBackground()).getColor());
        hs.heartrateEvent(new HeartrateEvent(System.currentTimeMillis() + 1000, 230));
        assertEquals("105%", ((TextView) activity.findViewById(R.id.HRPcnt)).getText().toString());
        assertEquals(HealthSensor.derive(70).bg, ((ColorDrawable) activity.findViewById(R.id.box).getBackground()).getColor());

        // With no sensor, the fragment greys out: grey name text and a dark grey box.
        fragment.setHealthSensor(null);
        assertEquals(Color.GRAY, name.getCurrentTextColor());
        assertEquals(0xFF444444, ((ColorDrawable) activity.findViewById(R.id.box).getBackground()).getColor());
    }
}
