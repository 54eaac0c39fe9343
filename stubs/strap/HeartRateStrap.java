package strap;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

/**
 * Stand-in for a Bluetooth LE heart-rate chest strap, which can't be had here. It is no real
 * device: it answers through Robolectric's Bluetooth shadows, for tests and tries only.
 * <p>
 * It is found by a scan, presents the heart rate, battery and device information services to a
 * connection, and sends Heart Rate Measurement notifications once they are switched on. Like a
 * real Bluetooth stack it answers the app's GATT calls later, on the main looper, never inside
 * the call itself; so run the main looper after each step.
 */
public class HeartRateStrap {
    public static final short RSSI = -60;
    private static final UUID CLIENT_CONFIG = uuid(0x2902);

    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final BluetoothGattService[] services;
    private final BluetoothGattCharacteristic measurement;
    private BluetoothGatt gatt;
    private boolean notifying;

    /**
     * A strap with the given address, name, serial number and battery level; without heartRate it
     * has the battery service alone, an LE device that is no health sensor.
     */
    public HeartRateStrap(Context context, String address, String name, String serial, int batteryLevel, boolean heartRate) {
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(device).setGattConnectionInterceptor(this::connected);

        BluetoothGattService battery = service(0x180F);
        readable(battery, 0x2A19, new byte[]{(byte) batteryLevel});
        if (heartRate) {
            BluetoothGattService hr = service(0x180D);
            measurement = new BluetoothGattCharacteristic(uuid(0x2A37),
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            measurement.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            hr.addCharacteristic(measurement);
            BluetoothGattService info = service(0x180A);
            readable(info, 0x2A25, serial.getBytes(StandardCharsets.UTF_8));
            services = new BluetoothGattService[]{hr, battery, info};
        } else {
            measurement = null;
            services = new BluetoothGattService[]{battery};
        }
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * Answers a running discovery with ACTION_FOUND; false when the adapter is not discovering.
     */
    public boolean answerScan(Context context) {
        if (!adapter.isDiscovering())
            return false;
        Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
        found.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        found.putExtra(BluetoothDevice.EXTRA_RSSI, RSSI);
        context.sendBroadcast(found);
        return true;
    }

    /**
     * Sends one Heart Rate Measurement: an 8- or 16-bit bpm, with contact null when the strap
     * doesn't report contact. False unless connected with notifications switched on.
     */
    public boolean beat(int bpm, boolean sixteenBit, Boolean contact) {
        if (gatt == null || !shadowOf(gatt).isConnected() || !notifying)
            return false;
        int flags = (sixteenBit ? 0x01 : 0) | (contact == null ? 0 : contact ? 0x06 : 0x04);
        byte[] value = sixteenBit
                ? new byte[]{(byte) flags, (byte) bpm, (byte) (bpm >> 8)}
                : new byte[]{(byte) flags, (byte) bpm};
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, measurement, value);
        return true;
    }

    /**
     * The strap goes out of range: the link drops.
     */
    public void loseLink() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    private void connected(BluetoothGatt newGatt) {
        gatt = newGatt;
        notifying = false;
        shadowOf(gatt).setGattCallback(new Later(shadowOf(gatt).getGattCallback()));
        for (BluetoothGattService service : services)
            shadowOf(gatt).addDiscoverableService(service);
        if (measurement != null)
            shadowOf(gatt).allowCharacteristicNotification(measurement);
        // connectGatt has not returned yet: the app keeps the gatt only then.
        new Handler(Looper.getMainLooper()).post(() -> shadowOf(newGatt).notifyConnection(device.getAddress()));
    }

    private static UUID uuid(int id) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", id));
    }

    private static BluetoothGattService service(int id) {
        return new BluetoothGattService(uuid(id), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    }

    private static void readable(BluetoothGattService service, int id, byte[] value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(id),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        c.setValue(value);
        service.addCharacteristic(c);
    }

    /**
     * Hands each callback to the app's own later, on the main looper, and notes when the app
     * switches notifications on or off.
     */
    private class Later extends BluetoothGattCallback {
        private final BluetoothGattCallback app;
        private final Handler main = new Handler(Looper.getMainLooper());

        Later(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            main.post(() -> app.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            main.post(() -> app.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value, int status) {
            main.post(() -> app.onCharacteristicRead(gatt, c, value, status));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value) {
            main.post(() -> {
                c.setValue(value);
                app.onCharacteristicChanged(gatt, c, value);
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
            if (CLIENT_CONFIG.equals(d.getUuid()))
                notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            main.post(() -> app.onDescriptorWrite(gatt, d, status));
        }
    }
}
