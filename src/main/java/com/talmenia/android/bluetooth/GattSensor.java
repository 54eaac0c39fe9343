package com.talmenia.android.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

/**
 * Gatt Bluetooth device wrapper
 */

public class GattSensor extends BluetoothGattCallback
{
    /**
     * May be null; every call through it is guarded.
     */
    Handler handler;

    /**
     * Client Characteristic Configuration descriptor (0x2902); writing it makes the device send
     * notifications.
     */
    protected final UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID
            = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    BluetoothDevice device;
    BluetoothGatt gatt;

    /**
     * Set only in onServicesDiscovered, so each stays null until discovery finds it.
     */
    BluetoothGattCharacteristic heartrate;
    BluetoothGattCharacteristic battery;
    BluetoothGattCharacteristic serial_number;

    HealthSensor health_sensor;

    /**
     * Creates wrapper for the given device
     *
     * @param device BLE device wrapped
     * @param handler class that will receive connection and disconnection events
     */

    public GattSensor(BluetoothDevice device, Handler handler)
    {
        this.handler = handler;
        this.device = device;
    }

    /**
     * Connect to device
     *
     * @param context context
     */

    public void connect(Context context)
    {
        // Without auto-connect; all callbacks come to this object.
        if (!isConnected())
            gatt = device.connectGatt(context, false, this);
    }

    /**
     * @return true if device is connected
     */

    public boolean isConnected()
    {
        // True as soon as connectGatt has been called, before the link is actually up.
        return gatt != null;
    }

    /**
     * @return scanning has shown device services and this look like HealthSensor
     */

    public boolean isHealthSensor()
    {
        return battery != null && heartrate != null;
    }

    public void disconnect()
    {
        Log.i("GattSensor.disconnect", getName());
        // Clearing gatt makes any second call do nothing, so the STATE_DISCONNECTED callback after
        // an explicit disconnect does not repeat the events. Closing frees the client for the next
        // connectGatt.
        if (gatt != null)
        {
            gatt.disconnect();
            gatt.close();
            gatt = null;

            if(health_sensor != null)
                health_sensor.turnedOffEvent();

            if (handler != null)
                handler.gattSensorDisconnected(this);
        }
    }

    /**
     * @return sensor name (can be serial number)
     */

    public String getName()
    {
        // Falls back to the device address when the name is null or blank.
        String s = device.getName();

        if (s == null || s.trim().length() <= 0)
            s = device.getAddress();

        return s;
    }


    /**
     * Set input for outputs of the gatt concerning health sensor part
     *
     * @param s health sensor
     */

    public void startHealthSensor(HealthSensor s)
    {
        this.health_sensor = s;

        if(s != null)
            s.turnedOnEvent();

        // Starts a chain of serial number, then battery, then heart-rate notifications. valueReady
        // starts each next step, so only one request is in flight at a time.
        if (gatt != null)
        {
            if (serial_number != null)
                gatt.readCharacteristic(serial_number);
            else if (battery != null)
                gatt.readCharacteristic(battery);
            else if (heartrate != null)
                startNotifications(heartrate);
            else
                disconnect(); //Looks like its not health sensor
        }
    }

    /**
     * Stop sending sensor events to health sensor object (once this gatt sensor is connected again,
     * one needs to set health sensor output again (see startHealthSensor()), otherwise the events
     * will be just dropped
     */

    public void stopHealthSensor()
    {
        // Needs health_sensor and heartrate non-null; after a disconnect there is no gatt to tell.
        health_sensor.turnedOffEvent();
        health_sensor = null;
        if (gatt != null)
            stopNotifications(heartrate);
    }


    void startNotifications(BluetoothGattCharacteristic c)
    {
        // This only enables local delivery; the descriptor write below is what tells the device to
        // send.
        if (!gatt.setCharacteristicNotification(c, true))
            Log.e("startNotifications", "Failed for " + c.getUuid() + "!");

        // The characteristic must carry the 0x2902 descriptor, otherwise clientConfig is null
        // here.
        BluetoothGattDescriptor clientConfig = c.getDescriptor(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
        clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(clientConfig);
    }

    void stopNotifications(BluetoothGattCharacteristic c)
    {
        if (!gatt.setCharacteristicNotification(c, false))
            Log.e("stopNotifications", "Failed for " + c.getUuid() + "!");

        BluetoothGattDescriptor clientConfig = c.getDescriptor(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
        // Two zero bytes turn off both notifications and indications.
        clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(clientConfig);
    }

    void valueReady(BluetoothGattCharacteristic c)
    {
        byte buffer[] = c.getValue();

        // Values arriving while no health sensor is set are dropped.
        if (health_sensor != null)
        {
            if (c == serial_number && health_sensor != null)
            {
                try
                {
                    health_sensor.setSerialNumber(new String(buffer, "UTF-8"));
                } catch (UnsupportedEncodingException e)
                {
                }

                // Next step of the chain started in startHealthSensor.
                if (battery != null)
                    gatt.readCharacteristic(battery);
                else if (heartrate != null)
                    startNotifications(heartrate);
                else
                    disconnect();
            }

            if (c == battery)
            {
                if (health_sensor != null)
                {
                    health_sensor.batteryEvent(buffer);
                    // Requires heartrate to be non-null; this is where heart-rate streaming begins
                    // after the battery read.
                    startNotifications(heartrate);
                }

            } else if (c == heartrate)
            {
                health_sensor.heartrateEvent(buffer);
            }
        }
    }

    //(BLE callbacks)-------------------------------

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
    {
        Log.i("onConnectionStateChange", gatt.getDevice().getAddress() + " status=" + status + " newState=" + newState);

        switch (newState)
        {
            case BluetoothProfile.STATE_CONNECTED:

                // The handler is told only after discovery completes, in onServicesDiscovered.
                gatt.discoverServices();

                break;

            case BluetoothProfile.STATE_DISCONNECTED:

                // Losing the link runs the same cleanup as an explicit disconnect.
                disconnect();

                break;
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status)
    {
        Log.i("onServicesDiscovered", gatt.getDevice().getAddress() + " status=" + status);

        // If several matching characteristics exist, the last one found is kept.
        for (BluetoothGattService service : gatt.getServices())
        {
            Log.i("onServicesDiscovered(" + gatt.getDevice().getAddress() + ")", "SERVICE '" + GattServices.find(service.getUuid()) + "'");

            for (BluetoothGattCharacteristic charac : service.getCharacteristics())
            {
                Log.i("onServicesDiscovered(" + gatt.getDevice().getAddress() + ")", " CHARACTERISTIC '" + GattCharacteristics.find(charac.getUuid()) + "'");

                GattCharacteristics c = GattCharacteristics.find(charac.getUuid());
                switch (c)
                {
                    case HEART_RATE_MEASUREMENT:
                        heartrate = charac;
                        break;

                    case BATTERY_LEVEL:
                        battery = charac;
                        break;

                    case SERIAL_NUMBER:
                        serial_number = charac;
                        break;
                }
            }
        }

        // Called even if nothing relevant was found; isHealthSensor() lets the handler decide.
        if (handler != null)
            handler.gattSensorDetected(this);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
    {
        Log.i("onCharRead", gatt.getDevice().getAddress() + " status=" + status);

        // A failed read is only logged and valueReady is not called, so the chain stops at that
        // step.
        if (status != BluetoothGatt.GATT_SUCCESS)
        {
            Log.i("onCharacteristicRead", "Failed to read characteristic: " + characteristic.getUuid());
        } else
        {
            valueReady(characteristic);
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
    {
        valueReady(characteristic);
    }

    public BluetoothDevice getDevice()
    {
        return device;
    }

    /**
     *
     * @return underlying health sensor
     */

    public HealthSensor getHealthSensor()
    {
        return health_sensor;
    }

    /**
     * User of GattSensor should implement this interface
     */
    public interface Handler
    {
        /**
         * GattSensor was connected to the device and basic device discovery was done (i.e. gatt device was checked for services and characteristics that we use)
         * @param s gattSensor that discovered the device
         */
        public void gattSensorDetected(GattSensor s);

        /**
         * GattSensor was discnnected from the device
         * @param s gattSensor
         */
        public void gattSensorDisconnected(GattSensor s);

    }

}
