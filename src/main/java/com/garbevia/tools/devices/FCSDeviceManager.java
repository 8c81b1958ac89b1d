/*
 * Coordinates two USB card readers through static state: an RFID peripheral and an EMV reader,
 * plus the UsbManager and Context they share. init must run first because it fills those fields,
 * and the methods without null checks depend on them. refresh scans the attached USB devices,
 * hands each match to its reader, and requests USB permission where it is missing. A one-shot
 * permission receiver then reruns refresh with force set, and an all-good intent is broadcast
 * whenever a scan finishes without a pending request. Event logging goes through the consumer
 * passed to setLogger, which several paths call without a null check.
 */
package com.garbevia.tools.devices;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import com.garbevia.tools.devices.impl.EmvReaderStateMachine;
import com.garbevia.tools.devices.impl.EmvSwipeReader;
import com.garbevia.tools.devices.impl.RFIDPeripheral;
import com.garbevia.tools.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import rx.Completable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subjects.Subject;

public class FCSDeviceManager {

    private static final String TAG = FCSDeviceManager.class.getName();

    /**
     * The same action string goes into the PendingIntent built in checkDeviceForPermission and
     * into the receiver's filter, so the permission reply only arrives if both stay equal.
     */
    static protected final String ACTION_USB_PERMISSION = "com.garbevia.internalrfid.USB_PERMISSION";

    /**
     * Kept for the whole process; it sends the all-good broadcast and registers and unregisters
     * the permission receiver.
     */
    static protected Context mContext;
    static protected RFIDPeripheral mRFIDReader;
    static private UsbManager mUsbManager;
    /**
     * Holds the device from the latest permission request so the receiver can check that grant; a
     * later request overwrites it, so only one pending device is tracked.
     */
    static private UsbDevice mPermissionDevice;

    static protected EmvSwipeReader mEmvSwipeReader;

    public static final String BROADCAST_TAG_READ = "com.garbevia.tools.device.RFID_TAG_READ";
    public static final String EXTRA_TAG_UID = "com.garbevia.tools.device.EXTRA_UID";
    public static final String BROADCAST_ALL_DEVICES_GOOD = "com.garbevia.tools.device.ALL_DEVICES_GOOD";
    public static final String BROADCAST_EMV_SWIPE_CREDIT_CARD_READ = "com.garbevia.tools.device.EMV_SWIPE_CREDIT_CARD_READ";
    public static final String EXTRA_EMV_SWIPE_RESULT = "com.garbevia.tools.device.EMV_SWIPE_RESULT";
    public static final String EXTRA_EMV_SWIPE_CREDIT_CARD_DATA = "com.garbevia.tools.device.EMV_SWIPE_CREDIT_CARD_DATA";
    public static final String BROADCAST_RFID_READER_CHANGED_STATUS = "com.garbevia.tools.device.RFID_READER_CHANGED_STATUS";
    public static final String BROADCAST_WALKER_DISCONNECTED = "com.garbevia.tools.device.WALKER_DISCONNECTED";
    /**
     * Records that a start was requested, not that polling began: it is set before the reader null
     * checks and is read only by getRFIDStarted.
     */
    private static boolean rfidStarted;
    private static EmvSwipeReader.LogConsumer logger;
	/**
	 * Only stored and returned here; nothing in this class acts on it.
	 */
	private static boolean keepACSLightsOn;

    /**
     * The UsbManager has to be fetched before the RFID reader is built, since the reader takes it
     * as a constructor argument.
     */
    public static void init(Context context) {
        mContext = context;
        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        mRFIDReader = new RFIDPeripheral(mContext, mUsbManager);
        mEmvSwipeReader = new EmvSwipeReader(mContext);
    }

    public static void setLogger(EmvSwipeReader.LogConsumer logger) {
        FCSDeviceManager.logger = logger;
    }

    public static EmvSwipeReader getEmvSwipeReader() {
        return mEmvSwipeReader;
    }

    public static RFIDPeripheral getRFIDReader() {
        return mRFIDReader;
    }

    public static boolean isKeepACSLightsOn() {
        return keepACSLightsOn;
    }

    public static void setKeepACSLightsOn(boolean keepACSLightsOn) {
        FCSDeviceManager.keepACSLightsOn = keepACSLightsOn;
    }

    /**
     * Initialize the reader
     */
    public static void initRfidReader() {
        if(mRFIDReader != null)
            mRFIDReader.init();
    }

    /**
     * Start the reader to find cards
     */
    public static void startRfidReader(boolean ignoreContactless) {
        // With ignoreContactless false on non-WisePOS E hardware, only RFID polling starts. With
        // it true, RFID polling is skipped and the EMV reader's NFC detection starts instead. On
        // WisePOS E hardware, NFC detection starts in both cases.
        rfidStarted = true;
        if(mRFIDReader != null && !ignoreContactless)
            mRFIDReader.startAutoPICCPolling();
        if(mEmvSwipeReader != null && (EmvSwipeReader.isWisePOSE() || ignoreContactless))
            mEmvSwipeReader.startNFCDetection();
    }

    /**
     * Stop the reader from looking for cards
     */
    public static void stopRfidReader(boolean stopWalker) {
        Map<String, Object> eventParams = new HashMap<>();
        eventParams.put("mRFIDReader_isnull", mRFIDReader == null);
        eventParams.put("mEmvSwipeReader_isnull", mEmvSwipeReader == null);
        eventParams.put("isWisePOSE", EmvSwipeReader.isWisePOSE());
        eventParams.put("stopWalker", stopWalker);
        // Logged before any state changes, so the logger must already be set or this throws before
        // polling stops.
        logger.logEvent("FCSDeviceManager_stopRfidReader", eventParams);
        rfidStarted = false;
        if(mRFIDReader != null)
            mRFIDReader.stopAutoPICCPolling();
        // NFC detection is stopped only on WisePOS E or when stopWalker is set, and it goes
        // through waitForConnectingThenRun, so the stop may run later on a background thread.
        if (mEmvSwipeReader != null && (EmvSwipeReader.isWisePOSE() || stopWalker)) {
            waitForConnectingThenRun("stopRfidReader", () -> mEmvSwipeReader.stopNFCDetection());
        }
    }

    /**
     * RFID polling stops right away when this is called, not when the result is subscribed. Unlike
     * stopRfidReader, rfidStarted is left unchanged.
     */
    public static Completable observableStopRfidReader(boolean stopWalker, long timeoutSeconds) {
        if(mRFIDReader != null)
            mRFIDReader.stopAutoPICCPolling();

        if (mEmvSwipeReader != null && (EmvSwipeReader.isWisePOSE() || stopWalker)) {
            // Created once per call, outside defer, so every subscription to the returned
            // Completable shares this one subject.
            Subject<Object, Object> subject = PublishSubject.create();
            return Completable.defer(() -> {
                // fromAction only fires the stop request and returns, so this part completes
                // almost at once; the real wait is on the subject.
                final Completable other = Completable.fromAction(() -> mEmvSwipeReader.observableStopNFCDetection()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe());
                // The subject completes when the reader reports a status through this listener.
                // That status report is what marks the stop as done.
                mEmvSwipeReader.setReaderStatusListener(() -> {
                    subject.onNext(new Object());
                    subject.onCompleted();
                    Log.d("FCSDeviceManager", "ReaderStatusListener callback called");
                    return;
                });
                // merge completes only when both parts complete. For example, with timeoutSeconds
                // 5 and no listener call, subscribers get a timeout error after 5 seconds. The
                // listener is cleared on unsubscribe in every outcome.
                return Completable.merge(other, subject.toCompletable())
                        .timeout(timeoutSeconds, TimeUnit.SECONDS)
                        .doOnUnsubscribe(() -> mEmvSwipeReader.clearReaderStatusListener());
            });

        } else {
            // No EMV stop is needed on this path, so callers get an already-completed result.
            return Completable.complete();
        }
    }

    /**
     * Close the reader connection
     */
    public static void closeRfidReader() {
        // No null check here: this requires init to have run.
        mRFIDReader.close();
    }

    /**
     * Start the emv reader to swipe, dip, and tap cards
     */
    public static void startEmvReader(String source) {
        // Each start variant differs only in these three mode flags. The flags are set before
        // open, so the chosen mode is in place when the connection opens.
        mEmvSwipeReader.setIsSwipeEnabled(true);
        mEmvSwipeReader.setIsChipEnabled(true);
        mEmvSwipeReader.setIsContactlessEnabled(true);
        mEmvSwipeReader.open(mUsbManager, source);
    }

    /**
     * Start the emv reader to swipe cards
     */
    public static void startEmvSwipeReader(String source) {
        mEmvSwipeReader.setIsSwipeEnabled(true);
        mEmvSwipeReader.setIsChipEnabled(false);
        mEmvSwipeReader.setIsContactlessEnabled(false);
        mEmvSwipeReader.open(mUsbManager, source);
    }

    /**
     * Start the emv reader to dip and tap cards
     */
    public static void startEmvDipTapReader(String source) {
        mEmvSwipeReader.setIsSwipeEnabled(false);
        mEmvSwipeReader.setIsChipEnabled(true);
        mEmvSwipeReader.setIsContactlessEnabled(true);
        mEmvSwipeReader.open(mUsbManager, source);
    }

    /**
     * Start the emv reader to dip cards
     */
    public static void startEmvInsertReader(String source) {
        mEmvSwipeReader.setIsSwipeEnabled(false);
        mEmvSwipeReader.setIsChipEnabled(true);
        mEmvSwipeReader.setIsContactlessEnabled(false);
        mEmvSwipeReader.open(mUsbManager, source);
    }

    /**
     * Start the reader to tap cards
     */
    public static void startEmvTapReader(String source) {
        mEmvSwipeReader.setIsSwipeEnabled(false);
        mEmvSwipeReader.setIsChipEnabled(false);
        mEmvSwipeReader.setIsContactlessEnabled(true);
        mEmvSwipeReader.open(mUsbManager, source);
    }

    public static void disconnectEMVReader() {
        mEmvSwipeReader.disconnect();
    }

    /**
     * Close the connection if the given device is the RFID reader
     */
    public static void disconnectDevice(UsbDevice device)
    {
        // Only the RFID reader is matched here; an EMV reader device passed in is ignored.
        if(mRFIDReader.isUsbDevice(device))
            closeRfidReader();

    }
    /**
     * Called to make sure all devices are accounted for
     * If a device is missing, search android USB tree and try to find
     */

    public static void refresh(String source) {
        // Non-forced refresh; the force flag is handed on to the EMV reader's init.
        refresh(source, false);
    }

    /**
     * Steps: log, skip if a connection is in progress, handle built-in WisePOS E hardware, scan
     * USB devices, then broadcast if no permission request is pending. currentState is read once
     * here and reused by the later state checks.
     */
    public static void refresh(String source, boolean force) {
        // Get current state before logging
        com.garbevia.tools.devices.impl.EmvReaderStateMachine.State currentState =
            mEmvSwipeReader != null ? EmvSwipeReader.getState() : null;
        
        Log.d(TAG, "@@@@@@@@@@@@@@@@ FCSDeviceManager.refresh: source=" + source + ", force=" + force + ", state=" + currentState);
        logRefreshEvent(source, force);
        
        // Skip if a connection is already in progress
        if (mEmvSwipeReader != null && EmvSwipeReader.isConnecting()) {
            // Returning here skips the scan and the all-good broadcast, so callers waiting on that
            // broadcast get nothing from this call.
            Log.d(TAG, "@@@@@@@@@@@@@@@@ refresh skipped: already connecting, state=" + currentState);
            Map<String, Object> eventParams = new HashMap<>();
            eventParams.put("source", source);
            eventParams.put("state", currentState != null ? currentState.toString() : "null");
            logger.logEvent("FCSDeviceManager_refresh_skipped_connecting", eventParams);
            return;
        }
        
        // Handle WisePOSE device connection flow
        if(EmvSwipeReader.isWisePOSE()) {
            // On WisePOS E the EMV reader is initialised without needing a USB device match, and
            // the USB scan below still runs.
            Logger.debug("Found hardware is WisePOS E");
            
            // If state is DISCONNECTED, transition to WAITING_USB_START
            if (currentState == com.garbevia.tools.devices.impl.EmvReaderStateMachine.State.DISCONNECTED) {
                // The state machine is moved out of DISCONNECTED before init, so init starts from
                // WAITING_USB_START.
                Log.d(TAG, "@@@@@@@@@@@@@@@@ WisePOS E detected but state is DISCONNECTED, transitioning to WAITING_USB_START");
                EmvSwipeReader.processStateMachineEvent(com.garbevia.tools.devices.impl.EmvReaderStateMachine.Event.REQUEST_USB_START);
            }
            
            mEmvSwipeReader.init(source, force);
        }

        List<Map<String, Object>> deviceDetails = new ArrayList<>();
        boolean permissionsMissing = false;
        // The map is the set of devices attached at this moment; devices attached later need
        // another refresh.
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        while (deviceIterator.hasNext()) {
            UsbDevice connectedDevice = deviceIterator.next();
            Logger.debug("connected device: " + connectedDevice.getDeviceName());
            Map<String, Object> details = new HashMap<>();
            details.put("vendor_id", connectedDevice.getVendorId());
            details.put("device_name", connectedDevice.getDeviceName());
            details.put("device_id", connectedDevice.getDeviceId());
            details.put("product_id", connectedDevice.getProductId());
            // Both match results are logged, but the else-if below gives the EMV reader priority
            // when a device matches both.
            details.put("mEmvSwipeReader_isUsbDevice", mEmvSwipeReader.isUsbDevice(connectedDevice));
            details.put("mRFIDReader_isUsbDevice", mRFIDReader.isUsbDevice(connectedDevice));

            if (mEmvSwipeReader.isUsbDevice(connectedDevice)) {
                Logger.debug("Found the EMV reader device");
                // A missing permission ends the scan at once: later devices are not examined, this
                // device is left out of the logged list, and the all-good broadcast is withheld.
                // Once the permission is granted, the permission receiver reruns refresh with
                // force set, which resumes the scan.
                if(!checkDeviceForPermission(connectedDevice)) {
                    permissionsMissing = true;
                    break;
                }
                
                // If state is DISCONNECTED, USB_DETACHING or ERROR, transition to WAITING_USB_START
                if (currentState == com.garbevia.tools.devices.impl.EmvReaderStateMachine.State.DISCONNECTED ||
                    currentState == com.garbevia.tools.devices.impl.EmvReaderStateMachine.State.USB_DETACHING ||
                    currentState == com.garbevia.tools.devices.impl.EmvReaderStateMachine.State.ERROR) {
                    // Only DISCONNECTED, USB_DETACHING and ERROR trigger the transition; in any
                    // other state init runs directly.
                    Log.d(TAG, "@@@@@@@@@@@@@@@@ Device detected but state is " + currentState + ", transitioning to WAITING_USB_START");
                    EmvSwipeReader.processStateMachineEvent(com.garbevia.tools.devices.impl.EmvReaderStateMachine.Event.REQUEST_USB_START);
                }
                
                mEmvSwipeReader.init(source, force);
            } else if (mRFIDReader.isUsbDevice(connectedDevice)) {
                Logger.debug(String.format("vendor: %d product: %d", connectedDevice.getVendorId(), connectedDevice.getProductId()));

                // The device is stored on the RFID reader before the permission check, so it is
                // already set when the forced refresh follows a grant.
                mRFIDReader.setUsbDevice(connectedDevice);
                if(!checkDeviceForPermission(connectedDevice)) {
                    permissionsMissing = true;
                    break;
                }

                // RFID init runs only once permission is confirmed for this device.
                initRfidReader();
            }
            // Devices that match neither reader are logged too.
            deviceDetails.add(details);
        }
        logUSBDevices(deviceDetails);


        // The broadcast depends only on pending permissions, not on finding a reader. For example,
        // an empty device list still sends it.
        if (!permissionsMissing) {
            Intent intent = new Intent(BROADCAST_ALL_DEVICES_GOOD);
            mContext.sendBroadcast(intent);
        }
    }
	
    private static boolean checkDeviceForPermission(UsbDevice connectedDevice) {
        if(!mUsbManager.hasPermission(connectedDevice)) {
            Logger.debug("requesting permission for device: " + connectedDevice.getDeviceName());
            // Stored before the request so the receiver checks the grant for this exact device.
            mPermissionDevice = connectedDevice;

            // Registered before requestPermission so the system's reply cannot arrive with no
            // receiver listening.
            registerBroadcastReceiver();
            // FLAG_IMMUTABLE is used on API 23 and above; older levels get no flags.
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
            mUsbManager.requestPermission(
                    connectedDevice,
                    PendingIntent.getBroadcast(
                            mContext,
                            0,
                            new Intent(
                                    ACTION_USB_PERMISSION
                            ),
                            flags
                    )
            );
            // False means a request is pending, not that it was denied.
            return false;
        } else {
            Logger.debug("device permission already granted: " + connectedDevice.getDeviceName());
            return true;
        }
    }

    /**
     * One-shot receiver: it unregisters itself on the first matching broadcast. On a grant it
     * reruns refresh with force true; on a denial it only logs, and no retry follows until refresh
     * is called again.
     */
    private static final BroadcastReceiver mPermissionBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Logger.debug("ACTION RECEIVED: " + intent.getAction());
            mContext.unregisterReceiver(this);
            if (!mUsbManager.hasPermission(mPermissionDevice)) {
                Logger.debug("USB permission not granted for device: " + mPermissionDevice.getDeviceName());
                return;
            }
            FCSDeviceManager.refresh("mPermissionBroadcastReceiver", true);//refresh after the permission response
        }
    };

    private static void registerBroadcastReceiver() {
        IntentFilter filter=new IntentFilter();
        filter.addAction(FCSDeviceManager.ACTION_USB_PERMISSION);
        // A broadcast with the bare "permission" action is also received and handled the same way.
        filter.addAction("permission");
        mContext.registerReceiver(mPermissionBroadcastReceiver, filter);
    }

    public static boolean getRFIDStarted() {
        return rfidStarted;
    }
	
	/**
	 * Waits for any in-progress USB connection to complete before executing 
	 * the provided action.
	 */
	private static void waitForConnectingThenRun(final String source, final Runnable action) {
	    // While a connection is in progress, the wait runs on a new thread so the caller is not
	    // blocked, and the action then runs on that thread.
	    if (mEmvSwipeReader != null && EmvSwipeReader.isConnecting()) {
	        Log.d(TAG, "@@@@@@@@@@@@@@@@ waitForConnectingThenRun: USB is connecting, waiting before " + source);
	        
	        Map<String, Object> eventParams = new HashMap<>();
	        eventParams.put("source", source);
	        eventParams.put("state", EmvSwipeReader.getState() != null ? EmvSwipeReader.getState().toString() : "null");
	        logger.logEvent("FCSDeviceManager_waitForConnecting_start", eventParams);
	        
	        new Thread(() -> {
	            long startWait = System.currentTimeMillis();
	            // The connection state is polled every 500 ms for at most 10 s. For example, if
	            // connecting ends 1.2 s in, the loop exits at the 1.5 s check. An interrupt also
	            // ends the wait early.
	            long MAX_WAIT = 10000; // 10 seconds
	            
	            while (EmvSwipeReader.isConnecting() && 
	                   (System.currentTimeMillis() - startWait) < MAX_WAIT) {
	                try {
	                    Thread.sleep(500);
	                } catch (InterruptedException e) {
	                    Thread.currentThread().interrupt();
	                    break;
	                }
	            }
	            
	            Map<String, Object> endEventParams = new HashMap<>();
	            endEventParams.put("source", source);
	            endEventParams.put("waited_ms", System.currentTimeMillis() - startWait);
	            endEventParams.put("still_connecting", EmvSwipeReader.isConnecting());
	            endEventParams.put("state", EmvSwipeReader.getState() != null ? EmvSwipeReader.getState().toString() : "null");
	            logger.logEvent("FCSDeviceManager_waitForConnecting_end", endEventParams);
	            
	            // Runs after a timeout as well, even if the reader is still connecting; the end
	            // event records still_connecting for that case.
	            action.run();
	        }).start();
	    } else {
	        // No connection is in progress, so the action runs at once on the caller's thread.
	        action.run();
	    }
	}

    private static void logRefreshEvent(String source, boolean force) {
        // Log the refresh details as an event
        Map<String, Object> eventParams = new HashMap<>();
        // The manufacturer and hardware strings are logged next to the WisePOS E result, so the
        // device detection can be checked from the logs.
        eventParams.put("build_MANUFACTURER", Build.MANUFACTURER);
        eventParams.put("build_HARDWARE", Build.HARDWARE);
        eventParams.put("EmvSwipeReader_isWisePOSE", EmvSwipeReader.isWisePOSE());
        eventParams.put("source", source);
        eventParams.put("force", force);
        logger.logEvent("FCSDeviceManager_refresh", eventParams);
    }

    private static void logUSBDevices(List<Map<String, Object>> deviceDetails) {
        // Log the connected USB devices as an event
        Map<String, Object> eventParams = new HashMap<>();
        // Holds one map per device examined before any permission break; a device that stopped the
        // scan is left out.
        eventParams.put("devices", deviceDetails);
        logger.logEvent("FCSDeviceManager_refresh_usb_devices", eventParams);
    }
}
