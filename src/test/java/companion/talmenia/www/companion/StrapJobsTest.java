/*
 * Robolectric tests of the Bluetooth path from a tap on Monitor's fab to the pager: scanning,
 * connecting, reading serial and battery, heart-rate notifications, a lost link and the persons
 * file. Each test starts Monitor with the adapter on and builds HeartRateStrap objects that answer
 * through Robolectric's shadows. It drives them with Phone.scan or single looper steps. The
 * assertions read Monitor.persons, Monitor.currentSensors keyed by address, the pager's sensorList
 * and the snackbars recorded by Phone.snackbars.
 */
package companion.talmenia.www.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.widget.TextView;

import com.talmenia.android.bluetooth.GattSensor;
import com.talmenia.android.bluetooth.HealthSensor;
import com.talmenia.android.bluetooth.HealthyPerson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.List;

import strap.HeartRateStrap;

/**
 * The Bluetooth jobs, from a tap on the fab through Monitor, ThingScanner, GattSensor and
 * HealthSensor to the pager, with a strap stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StrapJobsTest {

    @Test
    public void scanFindsLeStrapsOnlyAndKeepsBluetoothBusy() {
        Monitor monitor = Phone.start(true).get();
        List<String> snackbars = Phone.snackbars(monitor);
        HeartRateStrap strap = Phone.strap();
        // The first tap starts discovery; a second tap while it runs is expected to give the busy
        // snackbar and no new scan.
        monitor.findViewById(R.id.fab).performClick();
        Phone.idle();
        assertTrue(Phone.adapter().isDiscovering());
        monitor.findViewById(R.id.fab).performClick();
        Phone.idle();
        assertEquals(List.of("Scanning 15s for BTLE devices...", "Bluetooth is BUSY, try later."), snackbars);

        assertTrue(strap.answerScan(monitor));
        // A classic device is announced by hand with ACTION_FOUND; the RSSI extra goes as a short,
        // as with the strap.
        BluetoothDevice classic = Phone.adapter().getRemoteDevice("00:11:22:33:44:77");
        shadowOf(classic).setName("Headset");
        shadowOf(classic).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        monitor.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, classic).putExtra(BluetoothDevice.EXTRA_RSSI, (short) -50));
        Phone.idle();
        // Index 2 follows the scanning and busy messages; the classic device is expected to add no
        // snackbar, person or sensor, so the counts stay at one and three.
        assertEquals("Found 'Strap'", snackbars.get(2));
        assertEquals(1, monitor.persons.size());
        assertEquals("Strap", monitor.persons.get(0).getName());
        assertTrue(monitor.persons.get(0).ownsDevice(Phone.STRAP));
        assertEquals(1, monitor.currentSensors.size());
        assertEquals(3, snackbars.size());
    }

    @Test
    public void scanEndConnectsHealthSensorsAndDropsOtherDevices() {
        Monitor monitor = Phone.start(true).get();
        List<String> snackbars = Phone.snackbars(monitor);
        HeartRateStrap strap = Phone.strap();
        // Found, stopped, then read: the serial SN-1 and battery 77 come from the characteristics
        // the strap offers.
        Phone.scan(monitor, strap);
        assertEquals(List.of("Scanning 15s for BTLE devices...", "Found 'Strap'", "BTLE Scan stopped.",
                "Reading 'Strap'"), snackbars);
        HealthSensor sensor = monitor.currentSensors.get(Phone.STRAP).getHealthSensor();
        assertEquals("SN-1", sensor.getSerialNumber());
        assertEquals(Integer.valueOf(77), sensor.getBatteryPercentage());
        // A true result shows that the app switched notifications on after reading.
        assertTrue(strap.beat(100, false, true));
        assertEquals(List.of(sensor), Phone.pager(monitor).sensorList);

        HeartRateStrap lamp = Phone.lamp();
        snackbars.clear();
        // The strap, already known, is expected to be found silently; only the lamp is announced,
        // then rejected.
        Phone.scan(monitor, strap, lamp);
        assertEquals(List.of("Scanning 15s for BTLE devices...", "Found 'Lamp'", "BTLE Scan stopped.",
                "Not a health sensor: 'Lamp'"), snackbars);
        // The lamp stays in the map under its address with a null value, marking it as seen but
        // not a health sensor.
        assertTrue(monitor.currentSensors.containsKey(Phone.LAMP));
        assertNull(monitor.currentSensors.get(Phone.LAMP));
        // One gatt for the strap: a rescan does not connect again to a device that is already
        // connected.
        assertEquals(1, shadowOf(strap.getDevice()).getBluetoothGatts().size());
        assertEquals(List.of(sensor), Phone.pager(monitor).sensorList);

        Phone.scan(monitor, strap, lamp);
        // Still one gatt for the lamp after a further scan: once rejected, it is expected not to
        // be connected again.
        assertEquals(1, shadowOf(lamp.getDevice()).getBluetoothGatts().size());
    }

    @Test
    public void notificationsReachTheSensorAndThePager() {
        Monitor monitor = Phone.start(true).get();
        HeartRateStrap strap = Phone.strap();
        Phone.scan(monitor, strap);
        HealthSensor sensor = monitor.currentSensors.get(Phone.STRAP).getHealthSensor();
        Monitor.select(sensor);
        ((TabLayout) monitor.findViewById(R.id.tabs)).getTabAt(2).select();

        // A null contact sends no contact bits, and the sensor is then expected to count as in
        // contact; 150 of 185 is 81.08%, hence the very same derive(81) instance.
        strap.beat(150, false, null);
        Phone.idle();
        assertEquals(Integer.valueOf(150), sensor.currentHeartrateBPM());
        assertTrue(sensor.inContact());
        assertSame(HealthSensor.derive(81), sensor.currentEffect());
        assertEquals("81% (150 / minute) max 185", ((TextView) monitor.findViewById(R.id.textView)).getText().toString());

        // 300 does not fit in one byte, so the 16-bit form is used; contact false is expected to
        // report no contact while calories still build up.
        strap.beat(300, true, false);
        Phone.idle();
        assertEquals(Integer.valueOf(300), sensor.currentHeartrateBPM());
        assertFalse(sensor.inContact());
        assertTrue(sensor.currentKiloCalories() > 0);
    }

    @Test
    public void aLostStrapLeavesTheGridAndTheNextScanBringsItBack() {
        Monitor monitor = Phone.start(true).get();
        HeartRateStrap strap = Phone.strap();
        Phone.scan(monitor, strap);
        GattSensor gatt = monitor.currentSensors.get(Phone.STRAP);
        assertEquals(1, Phone.pager(monitor).sensorList.size());

        // The link drops: the strap leaves the grid, the GattSensor is disconnected with its gatt
        // closed, and beats no longer get through.
        strap.loseLink();
        Phone.idle();
        assertTrue(Phone.pager(monitor).sensorList.isEmpty());
        assertFalse(gatt.isConnected());
        assertTrue(shadowOf(shadowOf(strap.getDevice()).getBluetoothGatts().get(0)).isClosed());
        assertFalse(strap.beat(100, false, true));
        // stopHealthSensor then leaves the GattSensor without a HealthSensor.
        gatt.stopHealthSensor();
        assertNull(gatt.getHealthSensor());

        // The rescan reconnects the same GattSensor, which gets a new HealthSensor that the pager
        // lists alone.
        Phone.scan(monitor, strap);
        assertTrue(gatt.isConnected());
        assertEquals(List.of(gatt.getHealthSensor()), Phone.pager(monitor).sensorList);
        assertTrue(strap.beat(100, false, true));
    }

    @Test
    public void personsAreSavedOnCloseAndLoadedOnStart() throws Exception {
        ActivityController<Monitor> controller = Phone.start(true);
        Monitor monitor = controller.get();
        HeartRateStrap strap = Phone.strap();
        Phone.scan(monitor, strap);
        GattSensor gatt = monitor.currentSensors.get(Phone.STRAP);
        monitor.persons.get(0).setName("Alice");
        // Pause, stop and destroy are expected to disconnect and to write persist/sensors.txt,
        // whose content equals the one person's property string.
        controller.pause().stop().destroy();
        assertFalse(gatt.isConnected());
        File saved = monitor.file("persist", "sensors.txt");
        assertEquals(monitor.persons.get(0).getPropertyString(), new String(Files.readAllBytes(saved.toPath()), "UTF-8"));

        Monitor again = Phone.start(true).get();
        List<String> snackbars = Phone.snackbars(again);
        // A new Monitor loads the saved person, so the strap is announced under its saved name,
        // Alice; index 1 follows the scanning message.
        Phone.scan(again, strap);
        assertEquals(1, again.persons.size());
        assertEquals("Found 'Alice'", snackbars.get(1));
        assertEquals("Alice", again.currentSensors.get(Phone.STRAP).getHealthSensor().getName());

        // Two lines, the second sharing Bob's strap address; one person, Bob, is expected, owning
        // the strap and then the lamp taken from the second line.
        try (FileWriter writer = new FileWriter(saved)) {
            writer.write("Bob\t30.0\ttrue\t80.0\t190.0\t175.0\t1.2\t" + Phone.STRAP
                    + "\nRobert\t31.0\ttrue\t81.0\t191.0\t176.0\t1.55\t" + Phone.LAMP + "\t" + Phone.STRAP);
        }
        Monitor third = Phone.start(true).get();
        assertEquals(1, third.persons.size());
        HealthyPerson bob = third.persons.get(0);
        assertEquals("Bob", bob.getName());
        assertEquals(List.of(Phone.STRAP, Phone.LAMP), bob.ownedSensors());
    }
}
