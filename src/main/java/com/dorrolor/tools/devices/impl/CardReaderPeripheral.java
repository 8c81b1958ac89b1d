/*
 * Reads card data from a USB card reader as text and hands each non-empty read to the listener.
 * open() opens a connection and subscribes to an observable that claims interface 0 on a
 * thread-pool thread and repeatedly bulk-reads endpoint 0, emitting each read as a String
 * delivered on the given scheduler. close() clears the volatile mIsOpen flag and closes the
 * connection, which ends the read loop. Both mIsOpen and mConnection are shared between the
 * caller's thread and the read thread.
 */
package com.dorrolor.tools.devices.impl;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.dorrolor.tools.devices.BouncePeripheral;
import com.dorrolor.tools.logger.Logger;

import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class CardReaderPeripheral extends BouncePeripheral {

    /**
     * isUsbDevice accepts a device only when both its vendor and product ids equal these two
     * values.
     */
    public static final int VENDOR_ID = 2049;
    public static final int PRODUCT_ID = 2;
    private static final int SWIPE_TIMEOUT = 3000;
    /**
     * A fresh buffer of this size is allocated per read, so one read yields at most 340 bytes of
     * text.
     */
    private static final int SWIPE_BUFFER_SIZE = 340;
    private UsbDeviceConnection mConnection;
    /**
     * Volatile because open and close write it on the caller's thread while the read loop polls it
     * on a pool thread.
     */
    private volatile boolean mIsOpen;

    public CardReaderPeripheral(PayloadListener listener) {
        super(listener);
    }

    @Override
    public boolean isUsbDevice(UsbDevice device) {
        return device != null
                && device.getVendorId() == VENDOR_ID
                && device.getProductId() == PRODUCT_ID;

    }

    @Override
    public void open(UsbManager manager) {
        open(manager, AndroidSchedulers.mainThread());
    }

    protected void open(UsbManager manager, Scheduler observeOn) {
        // Does nothing without a device or when already open. If openDevice returns null, mIsOpen
        // stays false, and the subscribed read path sees a null connection and completes at once.
        if (getUsbDevice() != null && !mIsOpen) {
            mConnection = manager.openDevice(getUsbDevice());
            mIsOpen = mConnection != null;
            getCardData().subscribeOn(Schedulers.from(AsyncTask.THREAD_POOL_EXECUTOR))
                    .observeOn(observeOn)
                    .subscribe(new Action1<String>() {
                        @Override
                        public void call(String payload) {
                            if (!TextUtils.isEmpty(payload)) {
                                // Fetched at delivery time, and a null listener simply drops the
                                // payload.
                                PayloadListener listener = getListener();
                                if (listener != null) {
                                    listener.onPayloadRead(payload);
                                }
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            Logger.error(throwable);
                        }
                    });
        }
    }

    @Override
    public void close() {
        // Cleared first so the read loop exits after its current transfer.
        mIsOpen = false;
        getCardData().unsubscribeOn(Schedulers.from(AsyncTask.THREAD_POOL_EXECUTOR));
        if (mConnection != null) {
            // Interface 0 is released only when it has endpoints, the same check the read loop
            // applies before claiming it.
            UsbInterface usbInterface = getUsbDevice().getInterface(0);
            if(usbInterface != null && usbInterface.getEndpointCount() > 0) {
                mConnection.releaseInterface(usbInterface);
            }
            mConnection.close();
            mConnection = null;
        }
    }

    private Observable<String> getCardData() {
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                // The local copy lets the loop notice when a later open replaces mConnection and
                // stop using the old connection.
                final UsbDeviceConnection connection = mConnection;
                if (getUsbDevice() != null && connection != null) {

                    UsbInterface usbInterface = getUsbDevice().getInterface(0);
                    if(usbInterface == null || usbInterface.getEndpointCount() <= 0) {
                        subscriber.onCompleted();
                        return;
                    }

                    // claim the interface
                    connection.claimInterface(usbInterface, true);

                    // Stops only after close() clears mIsOpen or a later open replaces the
                    // connection, checked once per read, so it can keep waiting up to
                    // SWIPE_TIMEOUT (3000 ms) after close.
                    while(mIsOpen && connection == mConnection) {
                        // read the data
                        byte[] data = new byte[SWIPE_BUFFER_SIZE];
                        // bulkTransfer returns the byte count, or a negative value on timeout or
                        // failure. For example, a 120-byte read gives result 120 and a
                        // 120-character string, while a timeout just loops again.
                        int result = connection.bulkTransfer(usbInterface.getEndpoint(0), data, SWIPE_BUFFER_SIZE, SWIPE_TIMEOUT);

                        if (result > 0) {
                            Logger.debug("got cc data!");
                            // got cc data! let's process it!
                            String carData = new String(data, 0, result);
                            subscriber.onNext(carData);
                        } else {
                            Logger.debug("not this time");
                        }
                    }
                }

                // Also reached at once when there is no device or connection, so subscribers
                // always complete.
                subscriber.onCompleted();
            }
        });
    }
}
