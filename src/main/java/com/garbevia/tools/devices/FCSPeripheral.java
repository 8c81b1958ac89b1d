/*
 * Abstract base for a USB reader: isUsbDevice picks its device out of the attached ones, and open
 * and close manage it.
 */
package com.garbevia.tools.devices;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * A reader that FCSDeviceManager drives over USB: it knows its own USB device among the attached
 * ones, opens on it and closes.
 */
public abstract class FCSPeripheral {

    public abstract boolean isUsbDevice(UsbDevice device);

    public abstract void open(UsbManager manager);

    public abstract void close();
}
