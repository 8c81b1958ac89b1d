/*
 * Wraps the system accelerometer. The constructor looks up the sensor, register and unregister
 * attach and detach this object, and onSensorChanged forwards the three axis values to the
 * listener.
 */
package com.garbevia.bestring.daos.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Passes each accelerometer reading (m/s² along the device's x, y and z axes) to the listener
 * while registered. Without an accelerometer, register does nothing.
 */
public class Accelerometer implements SensorEventListener {

    public interface Listener {
        void onTranslation(float x, float y, float z);
    }

    private final SensorManager sensorManager;
    private final Sensor sensor;
    private Listener listener;

    public Accelerometer(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // With no sensor service or no accelerometer, the sensor stays null, which makes register
        // and unregister do nothing.
        sensor = sensorManager != null ? sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) : null;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void register() {
        if (sensor != null) {
            // Readings arrive at the platform's normal rate until unregister is called.
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void unregister() {
        if (sensor != null) {
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Readings that arrive before a listener is set, or after it is set to null, are dropped.
        if (listener != null) {
            listener.onTranslation(event.values[0], event.values[1], event.values[2]);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
