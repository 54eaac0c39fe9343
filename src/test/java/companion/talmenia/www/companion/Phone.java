/*
 * Shared helpers for the Robolectric tests: they give the application context and the shadowed
 * Bluetooth adapter, start Monitor with LE support, build the two devices a scan can find, drive
 * the main looper and record snackbars. A test calls start first, then scan with the devices to
 * find. Between steps it runs the looper with idle or wait, because the devices' Bluetooth answers
 * arrive as posted main-looper work. snackbars must be called before the action whose messages it
 * should catch.
 */
package companion.talmenia.www.companion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talmenia.android.views.SensorGrid;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import strap.HeartRateStrap;

/**
 * The phone's part in the tests: Bluetooth LE, the adapter, the main looper, the snackbars shown.
 */
class Phone {
    /**
     * The two addresses differ only in the last byte; strap() and lamp() use them, and tests look
     * sensors up by them in Monitor.currentSensors.
     */
    static final String STRAP = "00:11:22:33:44:55";
    static final String LAMP = "00:11:22:33:44:66";

    static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Taken from the BluetoothManager system service on each call; under Robolectric it is a
     * shadowed adapter, so shadowOf can switch it on or off and tests can read isDiscovering.
     */
    static BluetoothAdapter adapter() {
        return ((BluetoothManager) context().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * A phone with Bluetooth LE, its adapter on or off; Monitor started, with none of an earlier
     * test's focus or tiles.
     */
    static ActivityController<Monitor> start(boolean adapterOn) {
        // Declares the LE feature on the shadow package manager before the activity is built, so
        // Monitor starts as on a phone with Bluetooth LE.
        shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter()).setEnabled(adapterOn);
        Monitor.focus_person = null;
        // setup() takes the activity through create, start and resume and onto the screen in one
        // call.
        ActivityController<Monitor> controller = Robolectric.buildActivity(Monitor.class).setup();
        ((SensorGrid) controller.get().findViewById(R.id.sensor_grid)).sensors(new ArrayList<>());
        // Runs whatever Monitor posted while starting, so each test begins from a settled main
        // looper.
        idle();
        return controller;
    }

    static HeartRateStrap strap() {
        // A heart-rate strap at battery 77 with serial SN-1; the tests expect its person to take
        // the device name Strap.
        return new HeartRateStrap(context(), STRAP, "Strap", "SN-1", 77, true);
    }

    static HeartRateStrap lamp() {
        // No heart-rate service, only battery: a scan finds it, but it is expected to be reported
        // as no health sensor.
        return new HeartRateStrap(context(), LAMP, "Lamp", "SN-2", 50, false);
    }

    static SectionsPagerAdapter pager(Monitor monitor) {
        return (SectionsPagerAdapter) ((ViewPager) monitor.findViewById(R.id.container)).getAdapter();
    }

    /**
     * Runs only the main-looper tasks already due, without moving the clock; posted Bluetooth
     * answers need this after each step.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the main-looper clock forward by the duration, running each delayed task as it comes
     * due.
     */
    static void wait(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /**
     * A tap on the fab, the straps in range, and the 15 s scan to its end.
     */
    static void scan(Monitor monitor, HeartRateStrap... straps) {
        // The first idle lets the tap start discovery; answerScan sends nothing and returns false
        // unless the adapter is already discovering.
        monitor.findViewById(R.id.fab).performClick();
        idle();
        for (HeartRateStrap strap : straps)
            strap.answerScan(monitor);
        // Fifteen seconds lets the scan's delayed stop fire; the last idle then runs the work
        // posted after the stop, such as the strap's connection callbacks.
        wait(Duration.ofSeconds(15));
        idle();
    }

    /**
     * The text of every snackbar shown from now on, in order.
     */
    static List<String> snackbars(Monitor monitor) {
        // The list is live: it is empty when returned and fills as snackbars are added, so keep
        // the reference and read it after the actions.
        List<String> shown = new ArrayList<>();
        // One listener serves both parents below; a ViewGroup holds a single hierarchy listener,
        // so this replaces any set before, and it sees only direct children being added.
        ViewGroup.OnHierarchyChangeListener listener = new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                // Added children without the design support library's snackbar_text view are other
                // views and are skipped.
                TextView text = child.findViewById(android.support.design.R.id.snackbar_text);
                if (text != null)
                    shown.add(text.getText().toString());
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        };
        ((ViewGroup) monitor.findViewById(android.R.id.content)).setOnHierarchyChangeListener(listener);
        ((ViewGroup) monitor.findViewById(R.id.fab).getParent()).setOnHierarchyChangeListener(listener);
        return shown;
    }
}
