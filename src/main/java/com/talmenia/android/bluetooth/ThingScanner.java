/*
 * Finds nearby Bluetooth devices for a set time and reports them to a ThingScannerHandler.
 * startScan first stops any running scan. It then either registers a broadcast receiver for
 * classic discovery results or starts a BLE scan, as chosen by normalBTScan, and posts a timeout
 * that calls stopScan. Both result paths feed the private thingFound, which filters by the
 * ScanOption before it notifies the handler. Whether a scan is running is judged by whether
 * mReceiver or mLEScanner is non-null, so stopScan clears them after tearing down.
 */
package com.talmenia.android.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.RequiresApi;

import java.util.ArrayList;
import java.util.List;

public class ThingScanner {

    public enum ScanOption {
        OnlyLEDevices,
        AllDevices
    }

    /**
     * Each callback gets this scanner as its first argument, so one handler can serve several
     * scanners; the handler may be null, and each call site checks for that.
     */
    public interface ThingScannerHandler {
        void thingFound(ThingScanner thingScanner, BluetoothDevice device, int rssi);
        void thingScanStarted(ThingScanner thingScanner);
        void thingScanStopped(ThingScanner thingScanner);
        void thingScanError(ThingScanner thingScanner, String error);
    }

    private ThingScannerHandler handler;

    /**
     * When true, the classic-discovery path is used, and when false, the BLE path; isScanning,
     * startScan and stopScan all branch on it.
     */
    private boolean normalBTScan = true;
    private ScanOption scanOption;

    // Normal Bluetooth Scanner
    private Activity mActivity;

    private BroadcastReceiver mReceiver;
    private Handler timer;

    // BTLE Scanner
    private BluetoothAdapter mBluetoothAdapter;

    private ScanSettings settings;

    private ArrayList<ScanFilter> filters;

    /**
     * Low-latency scan settings are built only on API 21 and above, where ScanSettings exists;
     * filters stays an empty list, so the BLE scan applies no filtering.
     */
    public ThingScanner(BluetoothAdapter bluetoothAdapter, ThingScannerHandler h, ScanOption opt) {
        scanOption = opt;
        handler = h;
        mBluetoothAdapter = bluetoothAdapter;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // 21
            settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
        }

        filters = new ArrayList<ScanFilter>();

        mLEScanner = null;
    }

    /**
     * Reports the object held for the active path (mReceiver for discovery, mLEScanner for BLE)
     * rather than the adapter's own discovery state, so it turns false only once stopScan has
     * cleared that object.
     */
    public boolean isScanning() {
        boolean isScanning = true;
        if (normalBTScan) {
            if (mReceiver == null)
                isScanning = false;
        }
        else {
            if (mLEScanner == null)
                isScanning = false;
        }
        return isScanning;
    }

    /**
     * ms is how long the scan runs; calling this again restarts both the scan and the timeout.
     */
    public void startScan(Activity activity, long ms) {
        // Stopping first unregisters any earlier receiver or BLE callback, so a second start does
        // not leave the old registration in place.
        stopScan();
        if (normalBTScan) {
            mActivity = activity;
            mReceiver = new InternalBroadcastReceiver();
            IntentFilter ifilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            mActivity.registerReceiver(mReceiver, ifilter);
            // When startDiscovery returns false, the receiver stays registered and is removed by
            // stopScan when the timeout fires.
            if (!mBluetoothAdapter.startDiscovery()) {
                // TODO we need to do something about this better don't we?
                if (handler != null)
                    handler.thingScanError(this, "FAILED TO START DISCOVERY!");
            }
            else {
                if (handler != null)
                    handler.thingScanStarted(this);
            }
        }
        else {
            // Below API 21 this branch does nothing, but the timeout below is still posted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                callback = new InternalScanCallback();
                mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
                mLEScanner.startScan(filters, settings, callback);
                if (handler != null)
                    handler.thingScanStarted(this);
            }
        }
        // new Handler() binds to the calling thread's Looper, so startScan must be called on a
        // thread that has one, such as the main thread. A new start drops the earlier timeout.
        if (timer != null)
            timer.removeCallbacksAndMessages(null);
        timer = new Handler();
        // The timeout calls stopScan, which sends thingScanStopped only if a receiver or scanner
        // is still held, so a scan stopped earlier gets no second notification.
        timer.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopScan();
            }
        }, ms);
    }

    public void stopScan() {
        if (normalBTScan) {
            // cancelDiscovery runs only while the adapter reports that discovery is in progress.
            if (mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering())
                mBluetoothAdapter.cancelDiscovery();

            // Both the activity and the receiver are needed to unregister; clearing them
            // afterwards makes later calls skip this block and sends thingScanStopped once per
            // scan.
            if (mActivity != null && mReceiver != null) {
                mActivity.unregisterReceiver(mReceiver);
                mActivity = null;
                mReceiver = null;
                if (handler != null)
                    handler.thingScanStopped(this);
            }

        }
        else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (mLEScanner != null) {
                    // The same callback instance that was passed to startScan must be given here
                    // for the scan to be stopped.
                    mLEScanner.stopScan(callback);
                    mLEScanner = null;
                    callback = null;
                    if (handler != null)
                        handler.thingScanStopped(this);
                }
            }
        }
    }

    /**
     * Kept so that stopScan can pass the same callback that started the scan.
     */
    private InternalScanCallback callback;

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public class InternalScanCallback extends ScanCallback {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            thingFound(result.getDevice(), result.getRssi());
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult sr : results) {
                thingFound(sr.getDevice(), sr.getRssi());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Reports the numeric error code as text, then stops the scan, which also sends
            // thingScanStopped if a scanner is still held.
            if (handler != null)
                handler.thingScanError(ThingScanner.this, "BTLE Error Code: " + errorCode);
            stopScan();
        }
    }
    private BluetoothLeScanner mLEScanner;

    public class InternalBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)  {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Get the "RSSI" to get the signal strength as integer,
                // but should be displayed in "dBm" units
                int rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);

                thingFound(device, rssi);
            }
        }
    }

    /**
     * With OnlyLEDevices, only devices whose type is DEVICE_TYPE_LE are reported, so dual-mode and
     * classic devices are dropped; AllDevices, and any other value, reports every device.
     */
    private void thingFound(BluetoothDevice device, int RSSI) {
        boolean broadcast = false;
        switch (scanOption) {
            case OnlyLEDevices:
                if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                    broadcast = true;
                }
                break;
            case AllDevices:
            default:
                broadcast = true;
                break;
        }
        if (broadcast) {
            if (handler != null)
                handler.thingFound(this, device, RSSI);
        }
    }

}
