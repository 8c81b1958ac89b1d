/*
 * Subclasses claim a device through isUsbDevice, receive it through setUsbDevice, then read
 * between open and close, handing each text payload to the listener fixed at construction and
 * exposed by getListener.
 */
package com.dorrolor.tools.devices;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * A USB reader that hands what it reads, as text, to its payload listener. The USB device it
 * works on is given with setUsbDevice once it has been found among the attached ones.
 */
public abstract class BouncePeripheral {

    public interface PayloadListener {
        void onPayloadRead(String payload);
    }

    private final PayloadListener mListener;
    /**
     * Null until setUsbDevice runs, and replaced by each later call, null included.
     */
    private UsbDevice mUsbDevice;

    protected BouncePeripheral(PayloadListener listener) {
        mListener = listener;
    }

    public PayloadListener getListener() {
        return mListener;
    }

    public UsbDevice getUsbDevice() {
        return mUsbDevice;
    }

    public void setUsbDevice(UsbDevice device) {
        mUsbDevice = device;
    }

    public abstract boolean isUsbDevice(UsbDevice device);

    public abstract void open(UsbManager manager);

    public abstract void close();
}
