/*
 * Main activity: it finds Bluetooth LE devices, links each to a HealthyPerson, connects them as
 * GattSensors and forwards health readings to the pager's fragments. The floating button starts a
 * 15 s scan. thingFound records each new LE address in currentSensors, creating a person from the
 * settings if no one owns it. thingScanStopped connects the sensors that are not yet connected,
 * and gattSensorDetected either marks a device as non-health or starts a HealthSensor whose
 * updates reach the adapter on the UI thread. Persons are read from a private file in onCreate and
 * written back in onDestroy.
 */
package companion.talmenia.www.companion;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.talmenia.android.bluetooth.GattSensor;
import com.talmenia.android.bluetooth.HealthSensor;
import com.talmenia.android.bluetooth.HealthyPerson;
import com.talmenia.android.bluetooth.ThingScanner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

public class Monitor extends AppCompatActivity implements
        HealthSensor.HealthSensorCallback,
        ThingScanner.ThingScannerHandler,
        GattSensor.Handler {

    /**
     * Request codes that onActivityResult and onRequestPermissionsResult use to tell their replies
     * apart.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    private static final int REQUEST_LOCATION = 2;

    private static final int BT_SCAN_TIME_MS = 15000; //15 secs
    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private ViewPager mViewPager;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ThingScanner scanner;
    private BluetoothAdapter mBluetoothAdapter;
    private LocationManager mLocationManager;
    /**
     * Every known person, whether loaded from disk or created on discovery; findHealthyPerson
     * searches it by owned address.
     */
    ArrayList<HealthyPerson> persons;
    /**
     * Maps each address to its sensor for this session. A null value marks a device found not to
     * be a health sensor; its key still makes thingFound skip that address, because containsKey is
     * true even for a null value.
     */
    HashMap<String, GattSensor> currentSensors;
    /**
     * Set when a scan starts and cleared in thingScanStopped; while it is true, the button refuses
     * to start another scan.
     */
    private boolean bluetoothBusy;
    /**
     * Name of the person whose readings also go to the Live and Workout pages; while it is null,
     * only the Competition page gets readings.
     */
    public static String focus_person = null;
    /**
     * The latest Monitor created; disconnect reaches its sensors through it.
     */
    private static Monitor monitor;

    /**
     * SectionsPagerAdapter.sensor matches on this name, so every sensor whose person has the same
     * name feeds the focused pages.
     */
    public static void select(HealthSensor selected) {
        focus_person = selected.getPerson().getName();
    }

    /**
     * Disconnects the person's connected sensors as a link loss does, so their tiles leave the
     * grid and a later scan connects them again.
     */
    public static void disconnect(HealthyPerson hp) {
        // An owned address not seen this session, or one marked null as non-health, gives a null
        // lookup and is skipped.
        for (String bt_address : hp.ownedSensors()) {
            GattSensor gs = monitor.currentSensors.get(bt_address);
            if (gs != null)
                gs.disconnect();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_monitor);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // longer screen wakelock
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Both collections exist before loadPersons and the scan button use them.
        persons = new ArrayList<>();
        currentSensors = new HashMap<>();
        // Set before any scan can start, so the static disconnect reaches this instance's sensors.
        monitor = this;
        // Create the adapter that will return a fragment for each of the primary sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(mViewPager);

        // check if this device has BTLE
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // mBluetoothAdapter stays null on this branch, so onResume never asks to enable
            // Bluetooth.
            Toast.makeText(this, "This phone does not support BTLE devices.", Toast.LENGTH_SHORT).show();
        } else { // it does, get the adapter
            final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();
        }
        // check if this device can locate us
        mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // get location access if present
        mayRequestLocation(true);
        // now try to reload any saved settings
        try {
            // loadPersons checks that the file exists, so this catch only covers a file that
            // vanishes or cannot be opened.
            loadPersons();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The scanner is built on the first tap with the adapter as it is then; a later
                // change to the field does not change what was passed.
                if (scanner == null)
                    scanner = new ThingScanner(mBluetoothAdapter, Monitor.this, ThingScanner.ScanOption.OnlyLEDevices);
                // bluetoothBusy is set just before startScan and cleared only in thingScanStopped,
                // so a tap during a scan gets the busy message.
                if (bluetoothBusy) {
                    Snackbar.make(view, "Bluetooth is BUSY, try later.", Snackbar.LENGTH_LONG).show();
                } else {
                    // if not already doing so
                    if (!scanner.isScanning()) {
                        bluetoothBusy = true;
                        Snackbar.make(view, "Scanning 15s for BTLE devices...", Snackbar.LENGTH_LONG)
                                .show();
                        // This activity implements the scanner's handler, so results come back
                        // through thingFound and the end through thingScanStopped.
                        scanner.startScan(Monitor.this, BT_SCAN_TIME_MS);
                    }
                }

            }
        });
    }

    /**
     * Shows a list with the first item preselected. OK passes the checked item to ade; Cancel only
     * closes the dialog and never calls ade.
     */
    public void singleChoice(final String[] choices, String okString, String cancelString, final AlertDialogEvent ade) {
        new AlertDialog.Builder(this)
                .setSingleChoiceItems(choices, 0, null)
                .setPositiveButton(okString, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        // getCheckedItemPosition returns -1 when nothing is checked, and that
                        // becomes null for the callback.
                        int selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                        String s;
                        if (selectedPosition < 0)
                            s = null;
                        else
                            s = choices[selectedPosition];
                        ade.ok(s);
                    }
                })
                .setNegativeButton(cancelString, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // User cancelled the dialog
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Linear search that returns the first person owning the address, or null if no one does.
     */
    private HealthyPerson findHealthyPerson(String bt_address) {
        for (HealthyPerson person : persons)
            if (person.ownsDevice(bt_address))
                return person;
        return null;
    }

    /**
     * Reads one person per line. A line that shares any address with a person already loaded is
     * merged into that person instead of being added, so duplicate records collapse into one.
     */
    public void loadPersons() throws FileNotFoundException {
        File sensors_file = file("persist", "sensors.txt");
        if (sensors_file != null && sensors_file.exists()) {
            Scanner scanner = new Scanner(sensors_file);
            // A newline delimiter makes each next() one whole line, the layout savePersons writes.
            scanner.useDelimiter("\n");
            while (scanner.hasNext()) {
                HealthyPerson person = new HealthyPerson(scanner.next());
                // match this new person to an existing
                HealthyPerson p;
                // Example: stored line B lists address X, which the loaded person A already owns;
                // A.merge(B) runs and B is not added.
                for (String addr : person.ownedSensors())
                    if ((p = findHealthyPerson(addr)) != null) {
                        p.merge(person);
                        // Setting person to null is how the check below learns that the record was
                        // merged.
                        person = null;
                        break;
                    }
                if (person != null)
                    persons.add(person);
            }
            scanner.close();
        }
    }

    public void savePersons() throws IOException {
        // Records are joined by single newlines with no trailing one, matching the delimiter
        // loadPersons uses.
        String props = "";
        for (HealthyPerson person : persons) {
            if (props.length() > 0) props += "\n";
            props += person.getPropertyString();
        }
        File sensors_file = file("persist", "sensors.txt");
        if (sensors_file != null) {
            // FileOutputStream truncates an existing file, so each save rewrites the whole list.
            FileOutputStream fos = new FileOutputStream(sensors_file);
            try {
                fos.write(props.getBytes("UTF-8"));
                fos.flush();
            } finally {
                fos.close();
            }
        }
    }

    /**
     * getDir creates the private directory if needed; the named file inside it may not exist yet.
     */
    public File file(String dir, String filename) {
        File myDir = getDir(dir, Context.MODE_PRIVATE);
        return new File(myDir, filename);
    }

    // new filter for the ThingScanner, here we select devices for BTLE operations

    @Override
    public void thingScanStarted(ThingScanner scanner) {
        Log.i("thingScanStarted", scanner.toString());
    }

    @Override
    public void thingFound(ThingScanner scanner, BluetoothDevice device, int RSSI) {
        // Only pure LE devices pass; dual-mode devices (DEVICE_TYPE_DUAL) are skipped as well.
        if (device.getType() != BluetoothDevice.DEVICE_TYPE_LE)
            return;
        final String bt_address = device.getAddress();
        // The key check covers both live sensors and addresses marked null, so each device is
        // handled once per session.
        if (currentSensors.containsKey(bt_address)) {
            // known device
            return;
        } else {
            // new device
            HealthyPerson person = findHealthyPerson(bt_address);
            // The name is chosen in order: the owning person's name, then the device's advertised
            // name, then the address itself.
            String name;
            if (person == null)
                name = device.getName();
            else
                name = person.getName();
            // A null or blank name falls back to the address, which gattSensorDetected later
            // treats as a placeholder to replace.
            if (name == null || name.trim().length() <= 0)
                name = bt_address;
            final String message = "Found '" + name + "'";
            // Scan callbacks may arrive off the UI thread, so the Snackbar is posted to it.
            runOnUiThread(new Runnable() {
                public void run() {
                    Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT).show();
                }
            });
            // make new person?
            if (person == null) {
                // A new person takes its body values from the settings, then gets the resolved
                // name and this address so later lookups find it.
                person = new HealthyPerson();
                updateFromPreferences(person);
                person.setName(name);
                person.addOwnedSensor(bt_address);
                persons.add(person);
            }
            // The sensor is only recorded here; connecting waits until thingScanStopped.
            GattSensor sensor = new GattSensor(device, this);
            currentSensors.put(bt_address, sensor);
        }
    }

    @Override
    public void thingScanStopped(ThingScanner scanner) {
        Log.i("thingScanStopped", scanner.toString());
        runOnUiThread(new Runnable() {
            public void run() {
                Snackbar.make(findViewById(android.R.id.content), "BTLE Scan stopped.", Snackbar.LENGTH_SHORT).show();
            }
        });
        // from here we start attaching to possible health sensors
        for (Map.Entry<String, GattSensor> entry : currentSensors.entrySet()) {
            GattSensor gs = entry.getValue();
            if (gs != null && !gs.isConnected()) // skip the 'null' must be a residual
                gs.connect(this);
        }
        // Cleared after the connects are started, which lets the button scan again.
        bluetoothBusy = false;
    }

    @Override
    public void thingScanError(ThingScanner scanner, String failureText) {
        Log.i("thingScanError", scanner.toString() + " " + failureText);
        final String message = failureText;
        runOnUiThread(new Runnable() {
            public void run() {
                Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void gattSensorDetected(GattSensor sensor) {
        // thingFound creates a person for every address it records without an owner, so this
        // lookup is expected to find one.
        final String bt_address = sensor.getDevice().getAddress();
        HealthyPerson person = findHealthyPerson(bt_address);
        // The name is read before the rename below, so the "Reading" Snackbar shows the name the
        // person had on entry, which may still be the address.
        final String name = person.getName();
        if (!sensor.isHealthSensor()) {
            sensor.disconnect();
            // The address keeps a null value instead of being removed, so later scans do not
            // rediscover it.
            currentSensors.put(bt_address, null);
            runOnUiThread(new Runnable() {
                public void run() {
                    Snackbar.make(findViewById(android.R.id.content), "Not a health sensor: '" + name + "'", Snackbar.LENGTH_SHORT).show();
                }
            });
        } else {
            // get a name for this sensor
            if (bt_address.equals(person.getName()))
                person.setName(sensor.getName());
            // start background monitoring service on health sensor
            HealthSensor health_sensor = new HealthSensor(person);
            health_sensor.setHealthSensorCallback(this);
            sensor.startHealthSensor(health_sensor);
            // add to adapter
            mSectionsPagerAdapter.addSensor(health_sensor);
            // notify
            runOnUiThread(new Runnable() {
                public void run() {
                    Snackbar.make(findViewById(android.R.id.content), "Reading '" + name + "'", Snackbar.LENGTH_LONG).show();
                }
            });
        }
    }

    @Override
    public void gattSensorDisconnected(GattSensor sensor) {
        // The currentSensors entry stays, so thingFound will not rediscover this address;
        // thingScanStopped reconnects it after a later scan because it connects any recorded
        // sensor that is not connected.
        HealthSensor hs = sensor.getHealthSensor();
        if (hs != null) {
            mSectionsPagerAdapter.removeSensor(hs);
        }
    }

    @Override
    public void healthSensorUpdate(final HealthSensor sensor) {
        // Readings can arrive off the UI thread and the fragments update views, so the adapter
        // call is posted to the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                mSectionsPagerAdapter.sensor(sensor);
            }
        });
    }

    /**
     * When a setting yields its fallback, these defaults apply: 88 kg, 180 cm, activity factor
     * 1.375, maximum 185 BPM, age 32, and male.
     */
    public void updateFromPreferences(HealthyPerson person) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        boolean imperial = sp.getBoolean("imperial", false);
        double kg = SettingsActivity.asDouble(sp.getString("weight", null), Double.NaN);
        // NaN as the fallback means only a value the user entered gets converted. For example, an
        // imperial entry of 200 becomes 200 * 0.454 = 90.8 kg, while a missing weight stays at 88
        // kg.
        if (Double.isNaN(kg)) kg = 88.0; else if (imperial) kg *= 0.454;
        person.setWeightKg(kg);
        double cm = SettingsActivity.asDouble(sp.getString("height", null), Double.NaN);
        // Imperial height is taken as feet: 6 * 30.48 = 182.88 cm.
        if (Double.isNaN(cm)) cm = 180.0; else if (imperial) cm *= 30.48;
        person.setHeightCm(cm);
        double af = SettingsActivity.asDouble(sp.getString("activity_factor", null), 1.375);
        person.setActivityFactor(af);
        double maxHrBPM = SettingsActivity.asDouble(sp.getString("heart_rate_bpm", null), 185.0);
        person.setMaxHeartRateBPM(maxHrBPM);
        double ageYears = SettingsActivity.asDouble(sp.getString("age_years", null), 32.0);
        person.setAgeYears(ageYears);
        // Male unless the "female" switch is on.
        person.setMale(!sp.getBoolean("female", false));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_monitor, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        boolean rv;
        int id = item.getItemId();
        // Only the settings item is handled here; every other item goes to the superclass.
        if (id == R.id.action_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            rv = true;
        } else {
            rv = super.onOptionsItemSelected(item);
        }
        return rv;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Ensures Bluetooth is enabled on the device.  If Bluetooth is not currently enabled,
        // fire an intent to display a dialog asking the user to grant permission to enable it.
        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The user's answer comes back in onActivityResult under REQUEST_ENABLE_BT.
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        try {
            // Writes every person, including those created this session, to the same file
            // loadPersons reads.
            savePersons();
        } catch (IOException e) {
            e.printStackTrace();
        }
        bluetoothBusy = true;
        // stop anything
        for (GattSensor gs : currentSensors.values())
            if (gs != null)
                gs.disconnect();
        currentSensors.clear();
        bluetoothBusy = false;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // User chose not to enable Bluetooth.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
            // Dropping the adapter after a refusal stops onResume from asking again for the rest
            // of this activity's life.
            mBluetoothAdapter = null;
            return;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_LOCATION:
                // An empty grantResults means the request was interrupted, and it is logged as a
                // failure.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i("REQUEST", "LOCATION RIGHTS OK");
                } else {
                    Log.i("REQUEST", "LOCATION RIGHTS FAILED");
                }
        }
    }

    /**
     * Returns true when no runtime request is needed, either below API 23 or because the
     * permission is already granted. Returns false after asking; the answer arrives later in
     * onRequestPermissionsResult.
     */
    private boolean mayRequestLocation(final boolean coarse) {
        // Below Marshmallow, permissions are granted at install time, so nothing needs to be
        // asked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        if (checkSelfPermission(coarse ? Manifest.permission.ACCESS_COARSE_LOCATION : Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // If the user has refused before, a Snackbar that stays until dismissed explains why, and
        // only its OK button sends the request.
        if (shouldShowRequestPermissionRationale(coarse ? Manifest.permission.ACCESS_COARSE_LOCATION : Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Anchored on mViewPager, which onCreate sets before it calls this method.
            Snackbar.make(mViewPager, "We need access to location services in order to detect bluetooth devices, is this ok?",
                    Snackbar.LENGTH_INDEFINITE).setAction(android.R.string.ok, new View.OnClickListener() {
                @Override
                @TargetApi(Build.VERSION_CODES.M)
                public void onClick(View v) {
                    requestPermissions(new String[]{coarse ? Manifest.permission.ACCESS_COARSE_LOCATION : Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
                }
            }).show();
        } else {
            requestPermissions(new String[]{coarse ? Manifest.permission.ACCESS_COARSE_LOCATION : Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
        }
        return false;
    }

}
