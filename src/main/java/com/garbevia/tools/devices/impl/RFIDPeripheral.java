/*
 * Drives a USB smart card reader through the Reader class on one worker thread. open, close and
 * each tag read are queued on that thread, so they run one at a time and in call order. The
 * Reader's state listener queues a read when a card arrives in slot 0 while polling is on. readTag
 * then sends the UID command and broadcasts the result inside this app. The static connected flag
 * is shared by all instances, follows the last open or close, and is broadcast on every change.
 */
package com.garbevia.tools.devices.impl;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.acs.smartcard.Reader;
import com.acs.smartcard.ReaderException;
import com.garbevia.tools.devices.FCSDeviceManager;
import com.garbevia.tools.devices.FCSPeripheral;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The USB RFID reader for wristband tags. Once open it watches its contactless slot; while polling
 * is on, each tag put on it is read (its UID, by the PC/SC get data command) and announced with
 * FCSDeviceManager.BROADCAST_TAG_READ, the UID in upper-case hex in EXTRA_TAG_UID. A tag that
 * cannot be read is announced without a UID. Opening and closing the reader are announced with
 * BROADCAST_RFID_READER_CHANGED_STATUS.
 */
public class RFIDPeripheral extends FCSPeripheral {
    private final static String TAG = RFIDPeripheral.class.getName();
    private static final int SLOT = 0;
    /**
     * Sent unchanged to the card in slot 0. The data bytes of its answer, before the two status
     * bytes, are taken as the UID.
     */
    private static final byte[] GET_UID_COMMAND = {(byte) 0xFF, (byte) 0xCA, 0x00, 0x00, 0x00};

    /**
     * Static, so isConnected answers without an instance. Volatile because the worker writes it
     * while other threads read it.
     */
    private static volatile boolean connected;

    private final Context mContext;
    private final UsbManager mUsbManager;
    private final Reader mReader;
    /** Opening, closing and reading run here, in order, off the main thread. */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "RFIDPeripheral");
        t.setDaemon(true);
        return t;
    });
    /**
     * Written by callers on any thread and read on the worker or the listener's thread; volatile
     * makes each write visible there.
     */
    private volatile UsbDevice mUsbDevice;
    private volatile boolean polling;

    public RFIDPeripheral(Context context, UsbManager usbManager) {
        mContext = context;
        mUsbManager = usbManager;
        mReader = new Reader(usbManager);
        mReader.setOnStateChangeListener((slotNum, prevState, currState) -> {
            // Only the move into CARD_PRESENT counts, so a tag that stays on the reader is read
            // once. The read is queued, so this callback does not block.
            if (slotNum == SLOT && currState == Reader.CARD_PRESENT && prevState != Reader.CARD_PRESENT && polling) {
                worker.execute(this::readTag);
            }
        });
    }

    public static boolean isConnected() {
        return connected;
    }

    public void setUsbDevice(UsbDevice device) {
        mUsbDevice = device;
    }

    /**
     * Opens the reader on the device given with setUsbDevice.
     */
    public void init() {
        // Uses the UsbManager that was given to the constructor.
        open(mUsbManager);
    }

    public void startAutoPICCPolling() {
        polling = true;
    }

    public void stopAutoPICCPolling() {
        polling = false;
    }

    @Override
    public boolean isUsbDevice(UsbDevice device) {
        return mReader.isSupported(device);
    }

    /**
     * Does nothing without a device or without permission for it, or when the reader is already
     * open on it.
     */
    @Override
    public void open(UsbManager manager) {
        final UsbDevice device = mUsbDevice;
        // Permission is checked on the calling thread, before anything is queued.
        if (device == null || !manager.hasPermission(device)) {
            Log.d(TAG, "RFID reader not opened: " + (device == null ? "no device" : "no permission for " + device.getDeviceName()));
            return;
        }
        worker.execute(() -> {
            // Checked on the worker, so a second open queued behind the first finds the device
            // already open and returns.
            if (device.equals(mReader.getDevice())) {
                return;
            }
            try {
                mReader.open(device);
                Log.d(TAG, "RFID reader opened: " + mReader.getReaderName());
                setConnected(true);
            } catch (RuntimeException e) {
                Log.e(TAG, "RFID reader could not be opened", e);
                setConnected(false);
            }
        });
    }

    @Override
    public void close() {
        worker.execute(() -> {
            mReader.close();
            setConnected(false);
        });
    }

    private void readTag() {
        // Polling may have been stopped after this read was queued, so it is checked again here.
        if (!polling) {
            return;
        }
        String uid = null;
        try {
            mReader.power(SLOT, Reader.CARD_WARM_RESET);
            mReader.setProtocol(SLOT, Reader.PROTOCOL_T0 | Reader.PROTOCOL_T1);
            // Buffer for the answer; transmit returns how many bytes it filled.
            byte[] response = new byte[300];
            int length = mReader.transmit(SLOT, GET_UID_COMMAND, GET_UID_COMMAND.length, response, response.length);
            // At least one data byte must come before the two status bytes, and those must be 90
            // 00. For example, the six-byte answer 04 A1 B2 C3 90 00 gives the UID 04A1B2C3.
            if (length > 2 && response[length - 2] == (byte) 0x90 && response[length - 1] == 0x00) {
                StringBuilder hex = new StringBuilder();
                for (int i = 0; i < length - 2; i++) {
                    hex.append(String.format(Locale.US, "%02X", response[i] & 0xFF));
                }
                uid = hex.toString();
            } else {
                Log.w(TAG, "Tag UID not read, status " + String.format(Locale.US, "%02X%02X",
                        length >= 2 ? response[length - 2] : 0, length >= 2 ? response[length - 1] : 0));
            }
        } catch (ReaderException | RuntimeException e) {
            Log.e(TAG, "Tag could not be read", e);
        }
        // The broadcast goes out even when the read failed, just without EXTRA_TAG_UID, so every
        // arrival is announced.
        Intent intent = new Intent(FCSDeviceManager.BROADCAST_TAG_READ);
        if (uid != null) {
            intent.putExtra(FCSDeviceManager.EXTRA_TAG_UID, uid);
        }
        // setPackage limits delivery to receivers in this app.
        intent.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(intent);
    }

    private void setConnected(boolean isConnected) {
        // Repeated opens or closes with no change in state send no broadcast.
        if (connected == isConnected) {
            return;
        }
        connected = isConnected;
        Intent intent = new Intent(FCSDeviceManager.BROADCAST_RFID_READER_CHANGED_STATUS);
        intent.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(intent);
    }
}
