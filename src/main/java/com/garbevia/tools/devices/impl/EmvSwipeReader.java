/*
 * Drives a card reader through the BBDeviceController SDK and mirrors every request and callback
 * into the shared EmvReaderStateMachine, so the rest of the app can ask whether the reader is
 * connected, resetting or mid-transaction. Connecting starts in init, which opens USB or serial
 * and arms a timeout. The connected callback then cancels any pending card check so that device
 * info can be read, and only after that can open start a swipe, chip or tap read. SDK callbacks go
 * to a BestRingEMVListener when one is set, or become broadcasts and automatic restarts when none
 * is. Errors and disconnects feed main-looper handlers that retry, back off and reset the state
 * machine, guarded by cooldown flags that make init ignore calls. The same class also runs remote
 * firmware and config updates through BBDeviceOTAController, with progress and result dialogs.
 */
package com.garbevia.tools.devices.impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bbpos.bbdevice.BBDeviceController;
import com.bbpos.bbdevice.CAPK;
import com.bbpos.bbdevice.ota.BBDeviceOTAController;
import com.garbevia.tools.R;
import com.garbevia.tools.devices.FCSDeviceManager;
import com.garbevia.tools.devices.FCSPeripheral;
import com.garbevia.tools.listeners.FirmwareOrConfigUpdateListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import rx.Completable;

/**
 * Serves as both the SDK listener and the OTA listener, so every reader and update callback lands
 * here. Almost all state is static: the controller, the state machine, the device info and the
 * handlers. Several instances would therefore share one reader. The listeners, the progress dialog
 * and the update callbacks are per instance, so callbacks arrive at whichever instance created the
 * controller in init.
 */
public class EmvSwipeReader extends FCSPeripheral implements BBDeviceController.BBDeviceControllerListener, BBDeviceOTAController.BBDeviceOTAControllerListener {
    private final static String TAG = EmvSwipeReader.class.getName();
    /**
     * Static so that the static helpers such as cancelCheckCard and logEventStatic can log too.
     * setLogger also hands it to the state machine, and both logEvent variants do nothing while it
     * is null.
     */
    private static LogConsumer logger;
    private final Context mContext;
    /**
     * Created once, on the first init call, with this instance as its listener. Static methods
     * such as setAmount and cancelCheckCard test it for null because they can be called before any
     * init.
     */
    private static BBDeviceController bbDeviceController;
    private static BBDeviceOTAController otaController;
    private BestRingEMVListener mListener;
    public final static String FINISHING_FIRMWARE_OR_CONFIG_UPDATE = "com.garbevia.tools.FINISHING_FIRMWARE_OR_CONFIG_UPDATE";
    /**
     * Recomputed on every onReturnDeviceInfo from the two KSN prefixes. It keeps its last value
     * across a disconnect, because onBBPOSDeviceDisconnected does not reset it.
     */
    private static boolean validKey;
    private static boolean sendUSBConnectedBroadcast;
    /**
     * These device-info strings are written by onReturnDeviceInfo and set back to null by
     * onBBPOSDeviceDisconnected. tamperStatus is only replaced by the next device info.
     */
    private static String firmwareVersion;
    private static String updateVersion;
    private static String serialNumber;
    private static String terminalSettingVersion;
    private static String firstFourKSN;
    private static String tamperStatus;
    /**
     * Told when a reset has finished: in onReturnDeviceInfo when the state was
     * WAITING_DEVICE_RESET, or at once from resetDevice when isWisePOSE() is true.
     */
    EMVResetListener emvResetListener;

    private final static String FIRMWARE_VENDOR_ID = "YOUR_VENDOR_ID";
    private final static String FIRMWARE_APP_ID = "YOUR_APP_ID";
    private final static String FIRMWARE_VENDOR_SECRET = "YOUR_VENDOR_SECRET";
    private final static String FIRMWARE_APP_SECRET = "YOUR_APP_SECRET";

    private final static String OTA_SERVER_URL = "https://api.emms.bbpos.com/";
    private final static String OTA_SERVER_URL_ALTERNATE = "https://tms.bbpos.com:63357/HSMKeyWebService.svc/";
    private final static int VENDOR_ID = 1155;
    private final static int PRODUCT_ID = 22352;
    /**
     * Holds "config" for config updates; any other value, including null, is treated as firmware
     * by the title and result logic. It is static and shared by the dialogs and the OTA callbacks,
     * and it is cleared when the user closes the result dialog or the reader disconnects.
     */
    private static String updateType;
    /**
     * Counts CARD_DETECTED results from NFC detection. resetDevice and callers of
     * resetRfidTappedCount set it back to zero.
     */
    private static Integer rfidTappedCount = 0;
    /**
     * The three read-method flags are copied into the transaction context and turned into a
     * check-card mode only when startDevice runs. Setting them has no effect on a read already in
     * progress.
     */
    private static AtomicBoolean isSwipeEnabled = new AtomicBoolean(false);
    private static AtomicBoolean isChipEnabled = new AtomicBoolean(false);
    private static AtomicBoolean isContactlessEnabled = new AtomicBoolean(false);
    /**
     * Set when a remote firmware update reports SUCCESS and the reader is expected to reboot.
     * While it is true, the next connect shows the success dialog and a serial disconnect restarts
     * the serial link. Device info clears it.
     */
    private static AtomicBoolean isFinishingUpdate = new AtomicBoolean(false);

    private final static String MANUFACTURER = "bbpos";
    private final static String HARDWARE_WISE_POS_E = "qcom";
    /**
     * Used only as string prefixes that onReturnDeviceInfo compares with the emvKsn and trackKsn
     * values to derive validKey.
     */
    private static final String PPS_ENCRYPTION_KEY_MASK = "8033";
    private static final String PPS_TEST_ENCRYPTION_KEY_MASK = "8888";
    /**
     * Equals 4 × 60 × 1000 = 240000 ms, the time allowed after a successful firmware update for
     * the reader to reconnect before finishingUpdateCallback reports failure.
     */
    private static final int WALKER_UPDATE_FINISHING_COUNTDOWN = 4 * 60 * 1000;

    /**
     * True only while the swipe-only checkCard path is running; the startEmv path sets it back to
     * false.
     */
    private static final AtomicBoolean isCheckCardMode = new AtomicBoolean(false);

    /**
     * One state machine for the whole process. Each SDK call here is preceded by a REQUEST_ event,
     * and each callback feeds a RECEIVED_ event, so its state always reflects the last command
     * sent or answered.
     */
    private final static EmvReaderStateMachine stateMachine = new EmvReaderStateMachine();

    /**
     * Shared by the 15 s WAITING_USB_START and device-info watchdogs, the USB_DETACHING timeout
     * and the 2 s reconnect after a mid-setup disconnect. A removeCallbacksAndMessages(null) here
     * cancels all of them at once.
     */
    private final static Handler connectionTimeoutHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds only the 5 s ERROR auto-recovery posted by onError, so it can be cancelled without
     * touching the other timers.
     */
    private final static Handler errorAutoRecoveryHandler = new Handler(Looper.getMainLooper());
    private final static Handler usbRetryHandler = new Handler(Looper.getMainLooper());
    /**
     * Shared by the USB_DEVICE_NOT_FOUND and INVALID_FUNCTION retry paths in onError. It is reset
     * when retries run out, when device info arrives (through clearAllRecoveryState) and when the
     * reset cooldown expires.
     */
    private final static AtomicInteger usbRetryCount = new AtomicInteger(0);
    private static final int MAX_USB_RETRIES = 3;
    /**
     * Also the step for USB_DEVICE_NOT_FOUND back-off: attempts 1, 2 and 3 wait 5000, 10000 and
     * 15000 ms.
     */
    private static final long ERROR_RECOVERY_DELAY_MS = 5000;
    private static final long USB_DETACHING_TIMEOUT_MS = 10000;

    private final static Handler resetCooldownHandler = new Handler(Looper.getMainLooper());
    /**
     * While true, init returns at once whatever its source, so nothing reconnects during the 15 s
     * after resetDevice. Only the cooldown runnable or clearAllRecoveryState sets it back to
     * false.
     */
    private final static AtomicBoolean resetCooldownActive = new AtomicBoolean(false);
    private static final long RESET_COOLDOWN_MS = 15000;

    /**
     * Set by the INVALID_FUNCTION recovery in onError. While it is true, init accepts only the
     * three recovery sources ("retry_after_stopUsb", "final_usb_reconnect",
     * "usb_not_found_retry"), so other refreshes cannot race the scheduled stopUsb-then-start
     * sequence.
     */
    private final static AtomicBoolean usbRecoveryCooldownActive = new AtomicBoolean(false);

    /**
     * Countdown started after a successful remote firmware update. If the reader has not
     * reconnected (onBBPOSDeviceConnected) before it runs out, a result dialog is shown.
     */
    private final Handler finishingUpdateHandler = new Handler(msg -> true);

    /**
     * Created by createProgressDialog at the start of each update. Most OTA callbacks do nothing
     * unless it is non-null, so it also marks an update that this instance started and whose
     * result has not yet been shown.
     */
    private ProgressDialog firmwareOrConfigUpdateProgressDialog;

    /**
     * Posted by resetWalkerUpdateTimer after a firmware SUCCESS. If it runs before
     * onBBPOSDeviceConnected removes it, the reader did not come back within 240000 ms, so it ends
     * the finishing phase and shows a warning dialog with a retry button.
     */
    private final Runnable finishingUpdateCallback = () -> {
        Map<String, Object> data = new HashMap<>();
        data.put("firmwareOrConfigUpdateProgressDialog_is_null", firmwareOrConfigUpdateProgressDialog == null);
        data.put("isFinishingUpdate", isFinishingUpdate.get());
        logEvent("finishingUpdateCallback", data);
        // The dialog may already have been dismissed and its field nulled by a result dialog, in
        // which case nothing is shown.
        if(firmwareOrConfigUpdateProgressDialog != null) {
            isFinishingUpdate.set(false);
            try {
                firmwareOrConfigUpdateProgressDialog.dismiss();
                showFirmwareOrConfigResultDialog(firmwareOrConfigUpdateProgressDialog.getContext().getString(R.string.contact_bestring_could_not_reconnect), true);
            } catch (Exception e) {
                Log.d(TAG, "Dialog dismiss error");
                Map<String, Object> err_data = new HashMap<>();
                err_data.put("func", "finishingUpdateCallback");
                logEvent("dialog_dismiss_error", err_data);
            }
        }
    };

    /**
     * Receives the card-flow callbacks after the state machine has been updated. When none is set,
     * onReturnCheckCardResult broadcasts swipe results itself and onRequestOnlineProcess answers
     * the reader with a null result, so setting or clearing it changes how transactions finish.
     */
    public interface BestRingEMVListener {
        void onUsbDisconnected();

        void onWaitingForCard(BBDeviceController.CheckCardMode checkCardMode);

        void onReturnCheckCardResult(BBDeviceController.CheckCardResult checkCardResult, Hashtable<String, String> decodeData);

        void onRequestSetAmount();

        void onRequestOnlineProcess(String tlv);

        void onRequestDisplayText(BBDeviceController.DisplayText displayText, String s);

        void onRequestClearDisplay();

        void onRequestFinalConfirm();

        void onError(BBDeviceController.Error errorState, String errorMessage);
    }

    public interface EMVResetListener {
        void onDeviceReset();
    }

    /**
     * Told when the RFID/NFC side stops: on CARD_REMOVED, on an NFC data-exchange result, and from
     * observableStopNFCDetection when no controller exists.
     */
    public interface ReaderStatusListener {
        void onRfidReaderClosed();
    }

    private ReaderStatusListener readerStatusListener;

    /**
     * The context is kept for broadcasts, string lookups and controller creation, so it should
     * outlive the reader, for example an application context.
     */
    public EmvSwipeReader(Context context) {
        mContext = context;
    }

    /**
     * Convenience form of init with force false.
     */
    public void init(String source) {
        init(source, false);
    }

    /**
     * Starts a USB or serial connection when the state machine allows it. Each early return logs
     * its reason, so a suppressed or rejected call can be told apart in the event log. source
     * names the caller, and three specific sources are allowed through during USB recovery.
     */
    public synchronized void init(String source, boolean force) {
        // The reset cooldown wins over every source, including the USB recovery ones, so a reset
        // is never interrupted by a reconnect.
        if (resetCooldownActive.get()) {
            Log.d(TAG, "@@@@@@@@@@@@@@@@ init() suppressed during reset cooldown: source=" + source);
            logEvent("EmvSwipeReader_init_suppressed_cooldown");
            return;
        }
        if (usbRecoveryCooldownActive.get()
                && !"retry_after_stopUsb".equals(source)
                && !"final_usb_reconnect".equals(source)
                && !"usb_not_found_retry".equals(source)) {
            Log.d(TAG, "@@@@@@@@@@@@@@@@ init() suppressed during USB recovery: source=" + source);
            logEvent("EmvSwipeReader_init_suppressed_usb_recovery");
            return;
        }
        Hashtable<String, Object> data = new Hashtable<>();
        data.put("source", source);
        data.put("force", force);
        data.put("isConnected", isConnected());
        data.put("isConnecting", isConnecting());
        data.put("isRebooting", isRebooting());
        data.put("isWisePOSE", isWisePOSE());
        logEvent("EmvSwipeReader_init", data);
        Log.d(TAG, "@@@@@@@@@@@@@@@@ init() called: source=" + source + ", force=" + force
                + ", current state=" + stateMachine.getState());
        // The controllers are singletons from the SDK, registered with this instance as listener;
        // later instances calling init reuse them and do not become the listener.
        if (bbDeviceController == null) {
            bbDeviceController = BBDeviceController.getInstance(mContext, this);
            otaController = BBDeviceOTAController.getInstance(mContext, this);
            BBDeviceController.setDebugLogEnabled(true);
            BBDeviceOTAController.setDebugLogEnabled(true);
        }

        // Only idle or failed states may restart: DISCONNECTED, ERROR, WAITING_USB_START (a
        // repeated start), or USB_DETACHING (the detach callback has not arrived yet). Any
        // connected or transaction state is rejected so that an active session is not restarted.
        EmvReaderStateMachine.State currentState = stateMachine.getState();
        boolean canStartConnection =
            currentState == EmvReaderStateMachine.State.DISCONNECTED
            || currentState == EmvReaderStateMachine.State.WAITING_USB_START
            || currentState == EmvReaderStateMachine.State.ERROR
            || currentState == EmvReaderStateMachine.State.USB_DETACHING;
        if (!canStartConnection) {
            Log.d(TAG, "@@@@@@@@@@@@@@@@ bbdevice start rejected (state does not allow startUsb), state=" + currentState
                + ", source=" + source + ", force=" + force);
            Map<String, Object> trackData = new HashMap<>();
            trackData.put("state", currentState.toString());
            trackData.put("source", source);
            trackData.put("force", force);
            logEvent("EmvSwipeReader_init_rejected_state", trackData);
            return;
        }

        // The RFID reader is stopped before the link is restarted; a failure there is printed and
        // does not stop the start.
        if (FCSDeviceManager.getRFIDStarted()) {
            try {
                FCSDeviceManager.stopRfidReader(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The event goes before the SDK call so that a callback raised during startUsb or
        // startSerial finds the state machine already past the request.
        stateMachine.processEvent(EmvReaderStateMachine.Event.REQUEST_USB_START);

        // Devices for which isWisePOSE() is true have the reader on a serial link, everything else
        // uses USB, and disconnect and the recovery code in onError make the same choice.
        if (isWisePOSE()) {
            bbDeviceController.startSerial();
        } else {
            bbDeviceController.startUsb();
        }

        // Clearing first leaves a single pending watchdog, so a repeated init does not fire an
        // older timeout against the new attempt.
        connectionTimeoutHandler.removeCallbacksAndMessages(null);
        // If no connected or error callback has moved the state away from WAITING_USB_START after
        // 15000 ms, recovery state is cleared, the machine is forced to DISCONNECTED and
        // FCSDeviceManager is asked to refresh, which can lead to another init.
        connectionTimeoutHandler.postDelayed(() -> {
            EmvReaderStateMachine sm = stateMachine;
            if (sm.getState() == EmvReaderStateMachine.State.WAITING_USB_START) {
                Log.d(TAG, "@@@@@@@@@@@@@@@@ WAITING_USB_START timeout (15s) — no USB callback, forcing DISCONNECTED");
                logEvent("EmvSwipeReader_waiting_usb_start_timeout");
                clearAllRecoveryState();
                sm.resetToDisconnected();
                FCSDeviceManager.refresh("waiting_usb_start_timeout", true);
            }
        }, 15000);
    }

    /**
     * Sets the one logger shared by this class and EmvReaderStateMachine; passing null silences
     * both.
     */
    public static void setLogger(LogConsumer logger) {
        EmvSwipeReader.logger = logger;
        EmvReaderStateMachine.setLogger(logger);
    }

    public void setEMVListener(BestRingEMVListener mListener) {
        this.mListener = mListener;
    }

    public void setEmvResetListener(EMVResetListener listener) {
        this.emvResetListener = listener;
    }

    public static BBDeviceController getBbDeviceController() {
        return bbDeviceController;
    }

    public static boolean isValidKey() {
        return validKey;
    }

    public static boolean isWisePOSE() {
        // True only when both the build manufacturer and the hardware strings match the constants
        // exactly.
        return MANUFACTURER.equals(android.os.Build.MANUFACTURER) && HARDWARE_WISE_POS_E.equals(android.os.Build.HARDWARE);
    }

    /**
     * These setters write the shared static flags, so a change made through any instance applies
     * to the next startDevice of all of them.
     */
    public void setIsSwipeEnabled(boolean isSwipeEnabled) {
        EmvSwipeReader.isSwipeEnabled.set(isSwipeEnabled);
    }

    public void setIsChipEnabled(boolean isChipEnabled) {
        EmvSwipeReader.isChipEnabled.set(isChipEnabled);
    }

    public void setIsContactlessEnabled(boolean isContactlessEnabled) {
        EmvSwipeReader.isContactlessEnabled.set(isContactlessEnabled);
    }

    public static boolean isOpen() {
        return stateMachine.isOpen();
    }

    public static boolean isConnecting() {
        return stateMachine.isConnecting();
    }

    public static boolean isConnected() {
        return stateMachine.isConnected();
    }

    public static boolean isFullyConnected() {
        return stateMachine.isFullyConnected();
    }

    public static EmvReaderStateMachine.State getState() {
        return stateMachine.getState();
    }

    public static boolean isTransactionProcessing() {
        return stateMachine.isTransactionProcessing();
    }

    /**
     * Lets other code feed events into the shared state machine without going through an SDK call.
     */
    public static void processStateMachineEvent(EmvReaderStateMachine.Event event) {
        stateMachine.processEvent(event);
    }

    public static boolean isUsbDetaching() {
        return stateMachine.isUsbDetaching();
    }

    /**
     * Called from outside when the system reports the USB device gone, before the SDK's own
     * onUsbDisconnected. After 10000 ms, if the state machine is still detaching, the missing
     * callback is assumed lost and the same force-to-DISCONNECTED and refresh recovery as the init
     * watchdog runs. The callback is posted on connectionTimeoutHandler, so onUsbDisconnected or
     * init clears it.
     */
    public static void notifyUsbDetached() {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ notifyUsbDetached: sending RECEIVED_USB_DETACHED");
        stateMachine.processEvent(EmvReaderStateMachine.Event.RECEIVED_USB_DETACHED);
        connectionTimeoutHandler.postDelayed(() -> {
            EmvReaderStateMachine sm = stateMachine;
            if (sm.isUsbDetaching()) {
                Log.d(TAG, "@@@@@@@@@@@@@@@@ USB_DETACHING timeout — onUsbDisconnected never fired, forcing DISCONNECTED");
                logEventStatic("EmvSwipeReader_usb_detaching_timeout", new HashMap<>());
                clearAllRecoveryState();
                sm.resetToDisconnected();
                FCSDeviceManager.refresh("usb_detaching_timeout", true);
            }
        }, USB_DETACHING_TIMEOUT_MS);
    }

    public static boolean isResetting() {
        return stateMachine.isResetting();
    }

    public static boolean isRebooting() {
        return stateMachine.isRebooting();
    }

    public static boolean isCheckCardMode() {
        return isCheckCardMode.get();
    }

    public static String getFirmwareVersion() {
        return firmwareVersion;
    }

    public static String getSerialNumber() {
        return serialNumber;
    }

    public static boolean isC2XDevice() {
        // Both model checks only test whether the serial number contains the marker, so they
        // return false until device info has been read and again after a disconnect.
        return serialNumber != null && serialNumber.contains("CHC2X");
    }

    public static boolean is3XDevice() {
        return serialNumber != null && serialNumber.contains("CHB3");
    }

    public static String getTerminalSettingVersion() {
        return terminalSettingVersion;
    }

    public static String getFirstFourKSN() {
        return firstFourKSN;
    }

    public static String getTamperStatus() {
        return tamperStatus;
    }

    /**
     * Turns the SDK's numeric tamper field into a comma-separated list of messages. The value is
     * split into four bit fields: bits 24–31, 16–23, 12–15 and 0–11. For example, "0x5001" gives a
     * bits 12–15 field of 5 ("High voltage") and a low field of 1 ("Case open tamper or backup
     * battery issue"), joined with a comma. Null, an unparsable string or a value with no matching
     * field all give "".
     */
    private String buildDeviceTamperStatus(String tamper) {
        Log.d(TAG, "Original tamper: " + tamper);
        if (tamper == null) return "";
        long tamperValue;
        try {
            // Long.decode accepts decimal, a "0x", "0X" or "#" hex prefix, and a leading zero for
            // octal, so the SDK string can be in any of these forms.
            tamperValue = Long.decode(tamper);
        } catch (NumberFormatException e) {
            return "";
        }
        int encryptionModuleTamper = (int) ((tamperValue >> 24) & 0xFF);
        int sensorPortTamper = (int) ((tamperValue >> 16) & 0xFF);
        int secureEnvironmentTamper = (int) ((tamperValue >> 12) & 0xF);
        int caseOpenTamper = (int) (tamperValue & 0xFFF);
        List<String> tamperMessages = new ArrayList<>(16);
        if (encryptionModuleTamper == 7) {
            tamperMessages.add("SRED tamper");
        }
        // Field values with no case are silently skipped, so an unknown code adds no message.
        switch (sensorPortTamper) {
            case 0x01:
                tamperMessages.add("Voltage unstable");
                break;
            case 0x02:
                tamperMessages.add("32k clock tamper");
                break;
            case 0x03:
                tamperMessages.add("Mesh tamper");
                break;
            case 0x04:
                tamperMessages.add("Software tamper");
                break;
            case 0x05:
                tamperMessages.add("SSC tamper");
                break;
        }
        switch (secureEnvironmentTamper) {
            case 0x5:
                tamperMessages.add("High voltage");
                break;
            case 0x6:
                tamperMessages.add("Low voltage");
                break;
            case 0x7:
                tamperMessages.add("High temperature");
                break;
            case 0x8:
                tamperMessages.add("Low temperature");
                break;
        }
        // Any non-zero value in the low 12 bits counts; the individual bits are not told apart.
        if (caseOpenTamper != 0) {
            tamperMessages.add("Case open tamper or backup battery issue");
        }
        return String.join(",", tamperMessages);
    }

    @Override
    public boolean isUsbDevice(UsbDevice device) {
        return (device != null && (device.getVendorId() == VENDOR_ID || device.getVendorId() == 0x2C61) && device.getProductId() == PRODUCT_ID)
                || (device != null && device.getVendorId() == 5538 && device.getProductId() == 257);
    }

    @Override
    public synchronized void open(UsbManager manager) {
        open(manager, "EmvSwipeReader.open");
    }

    /**
     * Starts a card read when the reader is READY. DISCONNECTED and USB_DETACHING are reported to
     * the listener through onError as COMM_LINK_UNINITIALIZED, so the UI sees a USB error and not
     * silence.
     */
    public synchronized void open(UsbManager manager, String source) {
        EmvReaderStateMachine sm = stateMachine;
        EmvReaderStateMachine.State currentState = sm.getState();
        Log.d(TAG, "@@@@@@@@@@@@@@@@ open() called: source=" + source + ", currentState=" + currentState);
        if (currentState == EmvReaderStateMachine.State.READY) {
            startDevice(source);
        } else if (currentState == EmvReaderStateMachine.State.DISCONNECTED) {
            onError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "USB disconnected");
        } else if (currentState == EmvReaderStateMachine.State.USB_DETACHING) {
            Log.d(TAG, "@@@@@@@@@@@@@@@@ open() rejected: state=USB_DETACHING, source=" + source);
            Map<String, Object> trackData = new HashMap<>();
            trackData.put("state", currentState.toString());
            trackData.put("source", source);
            logEvent("EmvSwipeReader_open_rejected_usb_detaching", trackData);
            onError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "USB disconnected");
        } else if (sm.isTransactionInProgress() && !sm.isTransactionProcessing()) {
            Log.d(TAG, "@@@@@@@@@@@@@@@@ open() called while transaction in progress, canceling first: " + currentState);
            sm.processEvent(EmvReaderStateMachine.Event.REQUEST_CANCEL_CHECK_CARD_FOR_START_DEVICE);
            if (bbDeviceController != null) {
                bbDeviceController.cancelCheckCard();
            }
            Map<String, Object> trackData = new HashMap<>();
            trackData.put("state", currentState != null ? currentState.toString() : "null");
            trackData.put("source", source);
            logEvent("EmvSwipeReader_open_canceling_transaction", trackData);
        } else {
            Log.d(TAG, "@@@@@@@@@@@@@@@@ open() called but state is not READY: " + currentState);
            Map<String, Object> trackData = new HashMap<>();
            trackData.put("state", currentState != null ? currentState.toString() : "null");
            logEvent("EmvSwipeReader_open_rejected_invalid_state", trackData);
        }
    }

    /**
     * Same as disconnect.
     */
    public void disconnectWhenReboot() {
        disconnect();
    }

    /**
     * Stops the link only when connected and not already detaching; in every other state it does
     * nothing. The RFID reader is stopped first, the REQUEST_USB_STOP event goes before the SDK
     * stop, and the outcome arrives later through onUsbDisconnected or onSerialDisconnected.
     */
    public synchronized void disconnect() {
        if (isConnected() && !stateMachine.isUsbDetaching()) {
            if (FCSDeviceManager.getRFIDStarted()) {
                try {
                    FCSDeviceManager.stopRfidReader(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            stateMachine.processEvent(EmvReaderStateMachine.Event.REQUEST_USB_STOP);

            if (isWisePOSE()) {
                bbDeviceController.stopSerial();
            } else {
                bbDeviceController.stopUsb();
            }
        }
    }

    @Override
    public void close() {
    }

    /**
     * Chooses between a plain check-card read and a full EMV start from the three read flags.
     * Swipe alone uses checkCard with a 5 s timeout. Any combination that includes chip or tap
     * uses startEmv with the mode picked below. With all three flags false, neither call is made
     * and the state machine is not advanced.
     */
    private void startDevice(String source) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ Try to open EMV reader: source=" + source
                + ", isSwipe=" + isSwipeEnabled.get() + ", isChip=" + isChipEnabled.get()
                + ", isContactless=" + isContactlessEnabled.get());

        EmvReaderStateMachine sm = stateMachine;
        // The state machine decides whether a read may begin. This check is what stops a second
        // read when onReturnCheckCardResult restarts reading.
        if (!sm.canStartTransaction()) {
            Log.d(TAG, "@@@@@@@@@@@@@@@@ startDevice ignored, state=" + sm.getState());
            return;
        }

        // The flags are copied into the shared transaction context before the request so the state
        // machine can see which read methods this read allows.
        EmvReaderStateMachine.TransactionContext ctx = EmvReaderStateMachine.getContext();
        ctx.isSwipeEnabled = isSwipeEnabled.get();
        ctx.isChipEnabled = isChipEnabled.get();
        ctx.isContactlessEnabled = isContactlessEnabled.get();

        // isCheckCardMode marks this path so callers can tell a swipe-only check-card read from an
        // EMV transaction.
        if (isSwipeEnabled.get() && !isChipEnabled.get() && !isContactlessEnabled.get()) {
            Hashtable<String, Object> data = new Hashtable<>();
            data.put("checkCardTimeout", "5");
            data.put("checkCardMode", BBDeviceController.CheckCardMode.SWIPE);
            isCheckCardMode.set(true);
            sm.processEvent(EmvReaderStateMachine.Event.REQUEST_CHECK_CARD);
            bbDeviceController.checkCard(data);
            logEvent("EmvSwipeReader_startDevice1", data);
        } else {
            BBDeviceController.CheckCardMode checkCardMode = null;
            // The order of the tests matters. For example, swipe and tap without chip skip the
            // first two branches, because chip is off, and land on SWIPE_OR_TAP. That branch only
            // checks swipe, because the swipe-only case was already handled above.
            if (isSwipeEnabled.get() && isChipEnabled.get() && isContactlessEnabled.get())
                checkCardMode = BBDeviceController.CheckCardMode.SWIPE_OR_INSERT_OR_TAP;
            else if (isSwipeEnabled.get() && isChipEnabled.get())
                checkCardMode = BBDeviceController.CheckCardMode.SWIPE_OR_INSERT;
            else if (isSwipeEnabled.get())
                checkCardMode = BBDeviceController.CheckCardMode.SWIPE_OR_TAP;
            else if (isChipEnabled.get() && isContactlessEnabled.get())
                checkCardMode = BBDeviceController.CheckCardMode.INSERT_OR_TAP;
            else if (isChipEnabled.get())
                checkCardMode = BBDeviceController.CheckCardMode.INSERT;
            else if (isContactlessEnabled.get())
                checkCardMode = BBDeviceController.CheckCardMode.TAP;
            if (checkCardMode != null) {
                Log.d(TAG, "@@@@@@@@@@@@@@@@ Card Mode: " + checkCardMode);
                // The terminal time is 12 digits: two each for year, month, day, hour, minute and
                // second, taken from the local clock.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyMMddHHmmss");
                Calendar calendar = Calendar.getInstance();
                String terminalTime = simpleDateFormat.format(calendar.getTime());
                Hashtable<String, Object> data = new Hashtable<>();
                data.put("emvOption", BBDeviceController.EmvOption.START);
                data.put("terminalTime", terminalTime);
                // All five step timeouts are passed as the string "1000", in the form the startEmv
                // data table expects.
                data.put("checkCardTimeout", "1000");
                data.put("setAmountTimeout", "1000");
                data.put("selectApplicationTimeout", "1000");
                data.put("finalConfirmTimeout", "1000");
                data.put("onlineProcessTimeout", "1000");
                data.put("checkCardMode", checkCardMode);
                isCheckCardMode.set(false);
                sm.processEvent(EmvReaderStateMachine.Event.REQUEST_START_EMV);
                bbDeviceController.startEmv(data);
                logEvent("EmvSwipeReader_startDevice2", data);
            }
        }
    }

    /**
     * Does nothing while a transaction is processing, or while the controller does not exist yet,
     * so NFC detection cannot start in the middle of a card transaction.
     */
    public synchronized void startNFCDetection() {
        EmvReaderStateMachine sm = stateMachine;
        if (sm.isTransactionProcessing()) {
            logEvent("EmvSwipeReader_startNFCDetection_rejected");
            return;
        }

        Hashtable<String, Object> nfcDetectData = new Hashtable<>();
        if (bbDeviceController != null) {
            sm.processEvent(EmvReaderStateMachine.Event.REQUEST_START_NFC);
            bbDeviceController.startNfcDetection(nfcDetectData);
        }
    }

    /**
     * Same guard as startNFCDetection. nfcCardRemovalTimeout 0 is passed so the stop is requested
     * without a removal wait.
     */
    public synchronized void stopNFCDetection() {
        EmvReaderStateMachine sm = stateMachine;
        if (sm.isTransactionProcessing()) {
            logEvent("EmvSwipeReader_stopNFCDetection_rejected");
            return;
        }
        Map<String, Object> trackData = new HashMap<>();
        trackData.put("bbDeviceController_isnull", bbDeviceController == null);
        logEvent("EmvSwipeReader_stopNFCDetection", trackData);
        Hashtable<String, Object> nfcDetectData = new Hashtable<>();
        nfcDetectData.put("nfcCardRemovalTimeout", 0);
        if (bbDeviceController != null) {
            sm.processEvent(EmvReaderStateMachine.Event.REQUEST_STOP_NFC);
            bbDeviceController.stopNfcDetection(nfcDetectData);
        }
    }

    /**
     * Unlike stopNFCDetection, this neither checks the transaction state nor takes the instance
     * lock; it runs on a new thread. The Completable completes as soon as the stop has been
     * requested, not when the reader confirms it. When no controller exists it tells
     * readerStatusListener straight away, so subscribers waiting for the close are not left
     * hanging.
     */
    public Completable observableStopNFCDetection() {
        return Completable.create(emitter -> {
            Thread stopNfcThread = new Thread(() -> {
                Hashtable<String, Object> nfcDetectData = new Hashtable<>();
                nfcDetectData.put("nfcCardRemovalTimeout", 0);
                if (bbDeviceController != null) {
                    stateMachine.processEvent(EmvReaderStateMachine.Event.REQUEST_STOP_NFC);
                    bbDeviceController.stopNfcDetection(nfcDetectData);
                } else if (readerStatusListener != null) {
                    readerStatusListener.onRfidReaderClosed();
                }
                emitter.onCompleted();
            });
            stopNfcThread.start();
        });
    }

    /**
     * Resets the reader only from READY, WAITING_USB_START, DISCONNECTED or ERROR, and does
     * nothing before init has created the controller. On USB readers it also starts a 15 s
     * cooldown, during which init is refused, and one reconnect attempt when the cooldown ends.
     */
    public synchronized void resetDevice() {
        if (bbDeviceController != null) {
            EmvReaderStateMachine sm = stateMachine;
            EmvReaderStateMachine.State currentState = sm.getState();
            if (currentState != EmvReaderStateMachine.State.READY
                    && currentState != EmvReaderStateMachine.State.WAITING_USB_START
                    && currentState != EmvReaderStateMachine.State.DISCONNECTED
                    && currentState != EmvReaderStateMachine.State.ERROR) {
                Map<String, Object> trackData = new HashMap<>();
                trackData.put("state", currentState.toString());
                logEvent("EmvSwipeReader_resetDevice_rejected_not_ready", trackData);
                return;
            }
            resetRfidTappedCount();

            // For readers where isWisePOSE() is true, the reset is not sent; the listener is told
            // at once, as if it had completed.
            if (isWisePOSE()) {
                Log.d(TAG, "@@@@@@@@@@@@@@@@ resetDevice skipped on WisePOS E (serial device)");
                logEvent("EmvSwipeReader_resetDevice_skipped_wisePOSE");
                if (emvResetListener != null) {
                    emvResetListener.onDeviceReset();
                }
                return;
            }

            // Set before the SDK call so that disconnect callbacks triggered by the reset cannot
            // start an init during the reset.
            resetCooldownActive.set(true);

            // All pending retries and watchdogs are dropped, because they would otherwise fire
            // during the reboot and force the state machine to DISCONNECTED.
            connectionTimeoutHandler.removeCallbacksAndMessages(null);
            errorAutoRecoveryHandler.removeCallbacksAndMessages(null);
            usbRetryHandler.removeCallbacksAndMessages(null);
            resetCooldownHandler.removeCallbacksAndMessages(null);
            // When the cooldown ends, the flag and retry count are cleared. If the reader has not
            // reconnected by itself and no connect is running, the state machine is forced to
            // DISCONNECTED so that init's state check will accept the "post_reset_reconnect"
            // start.
            resetCooldownHandler.postDelayed(() -> {
                Log.d(TAG, "@@@@@@@@@@@@@@@@ Reset cooldown expired, attempting single reconnect");
                logEvent("EmvSwipeReader_reset_cooldown_expired");
                resetCooldownActive.set(false);
                usbRetryCount.set(0);
                EmvReaderStateMachine sm2 = stateMachine;
                if (!sm2.isConnecting() && sm2.getState() != EmvReaderStateMachine.State.READY) {
                    sm2.resetToDisconnected();
                    init("post_reset_reconnect", true);
                }
            }, RESET_COOLDOWN_MS);

            sm.processEvent(EmvReaderStateMachine.Event.REQUEST_RESET_DEVICE);
            bbDeviceController.resetDevice();
        }
    }

    public static boolean isResetCooldownActive() {
        return resetCooldownActive.get();
    }

    /**
     * Cancels every retry, watchdog and cooldown at once and zeroes the retry count. It runs after
     * successful device info and from the watchdogs, so a completed or abandoned connection leaves
     * no timer that could later reset the state machine. finishingUpdateHandler is not touched.
     */
    private static void clearAllRecoveryState() {
        connectionTimeoutHandler.removeCallbacksAndMessages(null);
        errorAutoRecoveryHandler.removeCallbacksAndMessages(null);
        usbRetryHandler.removeCallbacksAndMessages(null);
        resetCooldownActive.set(false);
        resetCooldownHandler.removeCallbacksAndMessages(null);
        usbRecoveryCooldownActive.set(false);
        usbRetryCount.set(0);
    }

    /**
     * Refused during a processing transaction. Unlike most methods here it does not check the
     * controller for null, so it needs init to have run first.
     */
    public synchronized void powerDown() {
        EmvReaderStateMachine sm = stateMachine;
        if (sm.isTransactionProcessing()) {
            logEvent("EmvSwipeReader_powerDown_rejected");
            return;
        }
        sm.processEvent(EmvReaderStateMachine.Event.REQUEST_POWER_DOWN);
        bbDeviceController.powerDown();
    }

    @Deprecated
    public static void cancelSetAmount() {
    }

    /**
     * Cancels a waiting read, first cancelling a pending set-amount if the reader is waiting for
     * one. It refuses, with a logged reason, when there is no controller, when the state is
     * DISCONNECTED or USB_DETACHING, when no transaction is running, or when the state machine
     * says cancelling is not allowed. Being static synchronized, it locks the class object, not
     * the instance that init and open lock.
     */
    public static synchronized void cancelCheckCard(String source) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ cancelCheckCard called from: " + source);
        if (bbDeviceController != null && stateMachine.getState() != EmvReaderStateMachine.State.DISCONNECTED && stateMachine.getState() != EmvReaderStateMachine.State.USB_DETACHING) {
            EmvReaderStateMachine sm = stateMachine;

            // Check if transaction is in progress
            if (!sm.isTransactionInProgress()) {
                EmvReaderStateMachine.State currentState = sm.getState();
                Log.d(TAG, "@@@@@@@@@@@@@@@@ cancelCheckCard failed: transaction not in progress, source=" + source + ", state=" + currentState);
                Map<String, Object> trackData = new HashMap<>();
                trackData.put("source", source != null ? source : "unknown");
                trackData.put("reason", "transaction_not_in_progress");
                trackData.put("state", currentState != null ? currentState.toString() : "null");
                logEventStatic("EmvSwipeReader_cancelCheckCard_rejected", trackData);
                return;
            }

            // Check if can cancel
            if (!sm.canCancel()) {
                EmvReaderStateMachine.State currentState = sm.getState();
                Log.d(TAG, "@@@@@@@@@@@@@@@@ cancelCheckCard failed: cannot cancel, source=" + source + ", state=" + currentState);
                Map<String, Object> trackData = new HashMap<>();
                trackData.put("source", source != null ? source : "unknown");
                trackData.put("reason", "cannot_cancel");
                trackData.put("state", currentState != null ? currentState.toString() : "null");
                logEventStatic("EmvSwipeReader_cancelCheckCard_rejected", trackData);
                return;
            }

            // If not processing and waiting for the amount, also cancel set amount
            if (!sm.isTransactionProcessing()) {
                if (sm.getState() == EmvReaderStateMachine.State.WAITING_SET_AMOUNT) {
                    sm.processEvent(EmvReaderStateMachine.Event.REQUEST_CANCEL_SET_AMOUNT);
                    bbDeviceController.cancelSetAmount();
                }
            }

            sm.processEvent(EmvReaderStateMachine.Event.REQUEST_CANCEL_CHECK_CARD);
            bbDeviceController.cancelCheckCard();
            // Logged straight through the logger, not through logEventStatic, so this event
            // carries only the source and the state after the cancel.
            if (logger != null) {
                try{
                    Map<String, Object> data= new HashMap<>();
                    data.put("source", source != null ? source : "unknown");
                    data.put("state", sm.getState() != null ? sm.getState().toString() : "null");
                    logger.logEvent("EmvSwipeReader_cancelCheckCard", data);
                } catch (Exception e){
                    Log.e(TAG, "Error logging cancelCheckCard to Firebase", e);
                }
            }
        } else {
            EmvReaderStateMachine.State failState = stateMachine.getState();
            // When the controller is null that is reported first; otherwise the state tells a USB
            // detach from a plain disconnect.
            String reason = bbDeviceController == null ? "bbDeviceController_is_null"
                    : (failState == EmvReaderStateMachine.State.USB_DETACHING ? "usb_detaching" : "disconnected");
            Log.d(TAG, "@@@@@@@@@@@@@@@@ cancelCheckCard failed: " + reason + ", source=" + source + ", state=" + failState);
            Map<String, Object> trackData = new HashMap<>();
            trackData.put("source", source != null ? source : "unknown");
            trackData.put("reason", reason);
            trackData.put("state", failState != null ? failState.toString() : "null");
            logEventStatic("EmvSwipeReader_cancelCheckCard_rejected", trackData);
        }
    }

    /**
     * Passes the amount to the reader only in WAITING_SET_AMOUNT, and returns the SDK result; in
     * any other state, or without a controller, it returns false and sends nothing. The "amount"
     * and "currencyCode" entries are copied into the transaction context with toString, so for
     * example an Integer 1000 is stored as "1000". Missing keys leave the context fields
     * unchanged.
     */
    public static synchronized boolean setAmount(Hashtable<String, Object> amount) {
        if (bbDeviceController != null && stateMachine.getState() == EmvReaderStateMachine.State.WAITING_SET_AMOUNT) {
            EmvReaderStateMachine.TransactionContext ctx = EmvReaderStateMachine.getContext();

            // Set amount in context
            if (amount != null) {
                Object amtObj = amount.get("amount");
                if (amtObj != null) {
                    ctx.amount = amtObj.toString();
                }
                Object currObj = amount.get("currencyCode");
                if (currObj != null) {
                    ctx.currencyCode = currObj.toString();
                }
            }

            stateMachine.processEvent(EmvReaderStateMachine.Event.REQUEST_SET_AMOUNT);
            return bbDeviceController.setAmount(amount);
        }
        return false;
    }

    /**
     * Accepted only in WAITING_FINAL_CONFIRM; the decision is passed to the state machine as well
     * as to the reader, and calls in other states are dropped silently.
     */
    public static synchronized void sendFinalConfirmResult(boolean finalConfirm) {
        if (bbDeviceController != null && stateMachine.getState() == EmvReaderStateMachine.State.WAITING_FINAL_CONFIRM) {
            stateMachine.processEvent(EmvReaderStateMachine.Event.REQUEST_FINAL_CONFIRM, finalConfirm);
            bbDeviceController.sendFinalConfirmResult(finalConfirm);
        }
    }

    /**
     * Accepted only in WAITING_SEND_ONLINE_PROCESS_RESULT; the host's TLV response goes to the
     * reader unchanged.
     */
    public static synchronized void sendOnlineProcessResult(String tlv) {
        if (bbDeviceController != null && stateMachine.getState() == EmvReaderStateMachine.State.WAITING_SEND_ONLINE_PROCESS_RESULT) {
            stateMachine.processEvent(EmvReaderStateMachine.Event.REQUEST_ONLINE_PROCESS_RESULT);
            bbDeviceController.sendOnlineProcessResult(tlv);
        }
    }

    /**
     * A config update with an explicit version sets that version as the target first; a null
     * version looks the target up on the server.
     */
    public void updateConfig(Context context, FirmwareOrConfigUpdateListener mListener, String updateVersion) {
        updateFirmwareOrConfig(context, mListener, "config", updateVersion);
    }

    /**
     * Firmware updates always send forceUpdate true and ignore any version.
     */
    public void updateFirmware(Context context, FirmwareOrConfigUpdateListener mListener) {
        updateFirmwareOrConfig(context, mListener, "firmware", null);
    }

    /**
     * The second step of a config update, reached from onReturnSetTargetVersionResult or
     * onReturnTargetVersionResult. It runs only while the progress dialog exists, so a result
     * arriving after the dialog has gone starts nothing. The outcome comes back through
     * onReturnRemoteConfigUpdateResult.
     */
    public void remoteConfigUpdate(String config_file_name) {
        if (firmwareOrConfigUpdateProgressDialog != null) {
            try {
                otaController.setBBDeviceController(bbDeviceController);

                // Builds above KITKAT use OTA_SERVER_URL and older ones use the alternate
                // constant; updateFirmwareOrConfig makes the same choice.
                if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT) {
                    otaController.setOTAServerURL(OTA_SERVER_URL);
                } else {
                    otaController.setOTAServerURL(OTA_SERVER_URL_ALTERNATE);
                }

                otaController.startRemoteConfigUpdate(getInputLoginData());
            } catch (Exception e) {
                Log.e(TAG, "", e);
                try {
                    firmwareOrConfigUpdateProgressDialog.dismiss();
                    showFirmwareOrConfigResultDialog(firmwareOrConfigUpdateProgressDialog.getContext().getString(R.string.config_update_exception), true);
                } catch (Exception ee) {
                    Log.d(TAG, "Dialog dismiss error");
                    Map<String, Object> err_data = new HashMap<>();
                    err_data.put("func", "remoteConfigUpdate");
                    logEvent("dialog_dismiss_error", err_data);
                }
            }
        }
    }

    /**
     * Starts an OTA update and remembers its type, version and listener in fields so the
     * asynchronous callbacks and the retry button can continue it. Config with a version goes
     * through setTargetVersionWithData, onReturnSetTargetVersionResult and remoteConfigUpdate.
     * Config without a version goes through getTargetVersionWithData and
     * onReturnTargetVersionResult, which updates only when the server version differs. Firmware
     * goes straight to startRemoteFirmwareUpdate, whose result arrives in
     * onReturnRemoteFirmwareUpdateResult.
     */
    public void updateFirmwareOrConfig(Context mContext, FirmwareOrConfigUpdateListener firmwareOrConfigUpdateListener, String updateType, String updateVersion) {
        EmvSwipeReader.updateType = updateType;
        EmvSwipeReader.updateVersion = updateVersion;
        this.firmwareOrConfigUpdateListener = firmwareOrConfigUpdateListener;
        Hashtable<String, Object> input = getInputLoginData();
        // Only a versioned config request gets the target-version keys; every other request,
        // including config without a version, gets forceUpdate instead.
        if(Objects.equals(updateType, "config") && updateVersion != null){
            input.put("deviceSettingVersion", updateVersion);
            input.put("terminalSettingVersion", updateVersion);
            input.put("listType", BBDeviceOTAController.TargetVersionType.CONFIG);
        } else {
            input.put("forceUpdate", true);
        }
        // Keep the OTA credentials out of the event log
        Hashtable<String, Object> loggedInput = new Hashtable<>(input);
        loggedInput.remove("vendorSecret");
        loggedInput.remove("appSecret");
        Map<String, Object> data = new HashMap<>();
        data.put("updateType", updateType);
        data.put("input", loggedInput);
        data.put("updateVersion", updateVersion);
        logEvent("updateFirmwareOrConfig", data);
        try {
            otaController.setBBDeviceController(bbDeviceController);
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT) {
                otaController.setOTAServerURL(OTA_SERVER_URL);
            } else {
                otaController.setOTAServerURL(OTA_SERVER_URL_ALTERNATE);
            }
            Log.i(TAG, "BBDevice OTA Controller : " + BBDeviceOTAController.getApiVersion() + ", BBDevice Controller : " + BBDeviceController.getApiVersion());

            // The dialog has to exist before any OTA request, because the result callbacks only
            // act while firmwareOrConfigUpdateProgressDialog is non-null.
            createProgressDialog(mContext);
            if(Objects.equals(updateType, "config")){
                if(updateVersion != null) {
                    otaController.setTargetVersionWithData(input);
                } else {
                    // The version lookup takes a separate String-only table holding just the four
                    // login entries, not the input table built above.
                    Hashtable<String, String> inputLogin = new Hashtable<>();
                    inputLogin.put("vendorID", FIRMWARE_VENDOR_ID);
                    inputLogin.put("appID", FIRMWARE_APP_ID);
                    inputLogin.put("vendorSecret", FIRMWARE_VENDOR_SECRET);
                    inputLogin.put("appSecret", FIRMWARE_APP_SECRET);
                    otaController.getTargetVersionWithData(inputLogin); // look up the target config version
                }
            }
            else{
                otaController.startRemoteFirmwareUpdate(input);
            }
        } catch (Exception e) {
            // The exception message is added to the same map that was logged at the start. The
            // result dialog offers a retry, which calls this method again with the same arguments.
            // If the failure came before the progress dialog existed, dismiss throws and the inner
            // catch logs dialog_dismiss_error instead.
            data.put("error", e.getMessage());
            logEvent("updateFirmwareOrConfig_error", data);
            Log.e(TAG, "", e);
            try {
                firmwareOrConfigUpdateProgressDialog.dismiss();
                showFirmwareOrConfigResultDialog(mContext, mContext.getString(
                        Objects.equals(updateType, "config")
                                ? R.string.config_update_exception
                                : R.string.firmware_update_exception
                ), true);
            } catch (Exception ee) {
                Log.d(TAG, "Dialog dismiss error");
                Map<String, Object> err_data = new HashMap<>();
                err_data.put("func", "updateFirmwareOrConfig");
                logEvent("dialog_dismiss_error", err_data);
            }
        }
    }

    private FirmwareOrConfigUpdateListener firmwareOrConfigUpdateListener;

    /**
     * Uses the progress dialog's context, so it does nothing once the dialog field has been
     * cleared.
     */
    private void showFirmwareOrConfigResultDialog(String responseMessage, boolean isWarning) {
        if (firmwareOrConfigUpdateProgressDialog != null) {
            showFirmwareOrConfigResultDialog(firmwareOrConfigUpdateProgressDialog.getContext(), responseMessage, isWarning);
        }
    }

    /**
     * Shows the final, non-cancellable result. A warning gets Retry, which runs the same update
     * again, and Cancel, which tells the listener. Success gets OK, which tells the listener of
     * success. Both OK and Cancel clear the stored update type, version and listener, but only
     * when a listener is set.
     */
    private void showFirmwareOrConfigResultDialog(Context mContext, String responseMessage, boolean isWarning) {
        Map<String, Object> data = new HashMap<>();
        data.put("content", responseMessage);
        data.put("showWarning", isWarning);
        data.put("updateType", updateType);
        data.put("updateVersion", updateVersion);
        logEvent("EmvSwipeReader_showFirmwareOrConfigResultDialog", data);
        // Dismissing here nulls the progress-dialog field (unless its activity is finishing), so
        // callbacks arriving after a result has been shown no longer act.
        dismissProgressDialog();
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext)
                .setTitle(Objects.equals(updateType, "config") ? R.string.title_config_update_result : R.string.title_firmware_update_result)
                .setMessage(responseMessage)
                .setCancelable(false);
        if (isWarning) {
            alertDialogBuilder.setPositiveButton(R.string.btn_retry, (dialog, which) ->
                    updateFirmwareOrConfig(mContext, firmwareOrConfigUpdateListener, updateType, updateVersion)
            ).setNegativeButton(android.R.string.cancel,  (dialog, which) -> {
                if (firmwareOrConfigUpdateListener != null) {
                    firmwareOrConfigUpdateListener.onFirmwareOrConfigUpdateCancel();
                    updateType = null;
                    updateVersion = null;
                    firmwareOrConfigUpdateListener = null;
                }
            });
        } else {
            alertDialogBuilder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                if (firmwareOrConfigUpdateListener != null) {
                    firmwareOrConfigUpdateListener.onFirmwareOrConfigUpdateSuccess();
                    updateType = null;
                    updateVersion = null;
                    firmwareOrConfigUpdateListener = null;
                }
            });
        }
        if (isWarning) {
            alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        }
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Replaces any previous progress dialog without dismissing it. Progress runs from 0 to 100 and
     * is driven by onReturnOTAProgress. The owner activity is recorded so that
     * dismissProgressDialog can avoid touching a window whose activity is finishing or destroyed.
     */
    public void createProgressDialog(Context context) {
        firmwareOrConfigUpdateProgressDialog = new ProgressDialog(context);
        firmwareOrConfigUpdateProgressDialog.setCancelable(false);
        firmwareOrConfigUpdateProgressDialog.setCanceledOnTouchOutside(false);
        firmwareOrConfigUpdateProgressDialog.setTitle(Objects.equals(updateType, "config") ? R.string.remote_config_update : R.string.remote_firmware_update);
        firmwareOrConfigUpdateProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        firmwareOrConfigUpdateProgressDialog.setMax(100);
        firmwareOrConfigUpdateProgressDialog.setIndeterminate(false);
        firmwareOrConfigUpdateProgressDialog.show();

        if (context instanceof Activity) {
            firmwareOrConfigUpdateProgressDialog.setOwnerActivity((Activity) context);
        }
    }

    /**
     * Dismisses and forgets the progress dialog. If its owner activity is finishing, or destroyed
     * on API 17 and later where isDestroyed exists, it returns without dismissing and keeps the
     * reference. An empty field is a no-op.
     */
    public void dismissProgressDialog() {
        if (firmwareOrConfigUpdateProgressDialog == null) return;
        Activity owner = firmwareOrConfigUpdateProgressDialog.getOwnerActivity();
        if (owner != null) {
            if (owner.isFinishing()) {
                return;
            }
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (owner.isDestroyed()) {
                    return;
                }
            }
        }
        if (firmwareOrConfigUpdateProgressDialog.isShowing()) {
            firmwareOrConfigUpdateProgressDialog.dismiss();
        }
        firmwareOrConfigUpdateProgressDialog = null;
    }

    /**
     * Removing before posting keeps a single pending countdown, so each call restarts the full
     * 240000 ms.
     */
    private void resetWalkerUpdateTimer() {
        // reset timer
        finishingUpdateHandler.removeCallbacks(finishingUpdateCallback);
        finishingUpdateHandler.postDelayed(finishingUpdateCallback, WALKER_UPDATE_FINISHING_COUNTDOWN);
    }

    private void stopWalkerUpdateTimer() {
        // stop and clear timer
        finishingUpdateHandler.removeCallbacks(finishingUpdateCallback);
    }

    /**
     * USB and serial connects share one handler; only the logged event name differs.
     */
    @Override
    public void onUsbConnected() {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onUsbConnected");
        logEvent("EmvSwipeReader_onUsbConnected");
        onBBPOSDeviceConnected();
    }

    @Override
    public void onSerialConnected() {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onSerialConnected");
        logEvent("EmvSwipeReader_onSerialConnected");
        onBBPOSDeviceConnected();
    }

    /**
     * Runs once the link is up and moves the reader towards READY. Any NFC detection is stopped,
     * RECEIVED_USB_CONNECTED is applied, and 300 ms later any pending card check is cancelled;
     * onReturnCancelCheckCardResult then requests device info. A 15 s watchdog covers the case
     * where device info never arrives. If a firmware update was finishing, this reconnect is taken
     * as its success.
     */
    private synchronized void onBBPOSDeviceConnected() {
        sendUSBConnectedBroadcast = true;
        EmvReaderStateMachine sm = stateMachine;
        Log.d(TAG, "@@@@@@@@@@@@@@@@ onBBPOSDeviceConnected, current state: " + sm.getState());
        Map<String, Object> data = new HashMap<>();
        data.put("emvResetListener_isnull", emvResetListener == null);
        data.put("isResetting", isResetting());
        logEvent("EmvSwipeReader_onBBPOSDeviceConnected", data);

        // NFC detection is stopped first, as a left-over detection session would otherwise still
        // be running on the reconnected reader.
        Hashtable<String, Object> nfcStopData = new Hashtable<>();
        nfcStopData.put("nfcCardRemovalTimeout", 0);
        sm.processEvent(EmvReaderStateMachine.Event.REQUEST_STOP_NFC);
        bbDeviceController.stopNfcDetection(nfcStopData);
        sm.processEvent(EmvReaderStateMachine.Event.RECEIVED_USB_CONNECTED);

        // After a short delay, cancel any pending check card; the cancel result then requests device info
        android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
        // The delay lets the connected event settle. The cancel is sent only while the state is
        // still WAITING_DEVICE_INFO, so a reader that has already moved on is not interrupted.
        handler.postDelayed(() -> {
            EmvReaderStateMachine sm2 = stateMachine;
            if (sm2.getState() == EmvReaderStateMachine.State.WAITING_DEVICE_INFO && bbDeviceController != null) {
                sm2.processEvent(EmvReaderStateMachine.Event.REQUEST_CANCEL_CHECK_CARD);
                bbDeviceController.cancelCheckCard();
            } else if (sm2.getState() == EmvReaderStateMachine.State.WAITING_DEVICE_INFO) {
                sm2.processEvent(EmvReaderStateMachine.Event.REQUEST_GET_DEVICE_INFO);
                bbDeviceController.getDeviceInfo();
            }
        }, 300);

        // This replaces the WAITING_USB_START watchdog from init. If the state is still waiting
        // for device info, or for the cancel that precedes it, after 15000 ms, the connection is
        // abandoned and rebuilt through FCSDeviceManager.refresh.
        connectionTimeoutHandler.removeCallbacksAndMessages(null);
        connectionTimeoutHandler.postDelayed(() -> {
            EmvReaderStateMachine sm2 = stateMachine;
            EmvReaderStateMachine.State currentState = sm2.getState();
            if (currentState == EmvReaderStateMachine.State.WAITING_DEVICE_INFO
                    || currentState == EmvReaderStateMachine.State.WAITING_CANCEL_CHECK_CARD_FOR_DEVICE_INFO) {
                Log.d(TAG, "@@@@@@@@@@@@@@@@ WAITING_DEVICE_INFO timeout (15s) — device info callback never fired");
                logEvent("EmvSwipeReader_waiting_device_info_timeout");
                clearAllRecoveryState();
                sm2.resetToDisconnected();
                FCSDeviceManager.refresh("waiting_device_info_timeout", true);
            }
        }, 15000);

        // The countdown is stopped first so that finishingUpdateCallback cannot show a failure
        // after this success dialog.
        if (isFinishingUpdate.get()) {
            stopWalkerUpdateTimer();
            if (firmwareOrConfigUpdateProgressDialog != null) {
                try {
                    firmwareOrConfigUpdateProgressDialog.dismiss();
                    showFirmwareOrConfigResultDialog(mContext.getString(R.string.remote_firmware_update_result) + mContext.getString(R.string.success), false);
                } catch (Exception e) {
                    Log.d(TAG, "Dialog dismiss error");
                    Map<String, Object> err_data = new HashMap<>();
                    err_data.put("func", "onBBPOSDeviceConnected");
                    logEvent("dialog_dismiss_error", err_data);
                }
            }
        }
    }

    /**
     * Final step of connecting or resetting. It records the firmware, serial and setting versions,
     * KSN prefix, key check and tamper text, then clears all recovery state because the reader is
     * known to be working.
     */
    @Override
    public void onReturnDeviceInfo(Hashtable<String, String> data) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnDeviceInfo: \n" + data.toString() + "\n\n");
        EmvReaderStateMachine sm = stateMachine;
        // Read before the event is processed, because the event changes the state that shows
        // whether a reset was pending.
        boolean wasResetting = sm.getState() == EmvReaderStateMachine.State.WAITING_DEVICE_RESET;
        sm.processEvent(EmvReaderStateMachine.Event.RECEIVED_DEVICE_INFO);
        clearAllRecoveryState();

        if (wasResetting && emvResetListener != null) {
            emvResetListener.onDeviceReset();
        }

        String ksn = data.get("emvKsn");
        String trackKsn = data.get("trackKsn");
        firmwareVersion = data.get("firmwareVersion");
        serialNumber = data.get("serialNumber");
        terminalSettingVersion = data.get("terminalSettingVersion");
        // Kept only when the KSN has at least four characters; for example "12" gives null, not a
        // two-character prefix.
        firstFourKSN = ksn != null && ksn.length() >= 4 ? ksn.substring(0, 4) : null;
        // Both KSNs must be present and each must start with either prefix. For example, emvKsn
        // starting "8033" with trackKsn starting "8888" gives true, and a null trackKsn gives
        // false regardless of emvKsn.
        validKey = !(ksn == null || trackKsn == null)
                && (ksn.startsWith(PPS_ENCRYPTION_KEY_MASK) || ksn.startsWith(PPS_TEST_ENCRYPTION_KEY_MASK))
                && (trackKsn.startsWith(PPS_ENCRYPTION_KEY_MASK) || trackKsn.startsWith(PPS_TEST_ENCRYPTION_KEY_MASK));
        isFinishingUpdate.set(false);
        tamperStatus = buildDeviceTamperStatus(data.get("deviceTamperStatus"));
        Map<String, Object> trackData = new HashMap<>();
        trackData.put("hashtable", data);
        trackData.put("tamper", getTamperStatus());
        trackData.put("validKey", validKey);
        logEvent("EmvSwipeReader_onReturnDeviceInfo", trackData);
    }

    /**
     * The SDK's USB-gone callback. It cancels the watchdogs, advances the state machine and clears
     * device info before telling the listener. If the link dropped while still setting up, a
     * reconnect is tried 2 s later, but only if the machine is DISCONNECTED then.
     */
    @Override
    public void onUsbDisconnected() {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onUsbDisconnected");
        EmvReaderStateMachine sm = stateMachine;
        EmvReaderStateMachine.State prevState = sm.getState();
        // Cleared before the event so that neither the init watchdog nor the notifyUsbDetached
        // timeout can fire after the disconnect has been handled.
        connectionTimeoutHandler.removeCallbacksAndMessages(null);
        sm.processEvent(EmvReaderStateMachine.Event.RECEIVED_USB_DISCONNECTED);
        onBBPOSDeviceDisconnected();
        logEvent("EmvSwipeReader_onUsbDisconnected");
        if (mListener != null) {
            mListener.onUsbDisconnected();
        }
        if (prevState == EmvReaderStateMachine.State.WAITING_USB_START
                || prevState == EmvReaderStateMachine.State.WAITING_DEVICE_INFO
                || prevState == EmvReaderStateMachine.State.WAITING_CANCEL_CHECK_CARD_FOR_DEVICE_INFO) {
            Log.d(TAG, "@@@@@@@@@@@@@@@@ onUsbDisconnected during connection setup (prevState=" + prevState + "), scheduling reconnect in 2s");
            logEvent("EmvSwipeReader_disconnect_during_setup");
            // Posted on connectionTimeoutHandler, so a new init or a resetDevice before it fires
            // cancels it.
            connectionTimeoutHandler.postDelayed(() -> {
                if (stateMachine.getState() == EmvReaderStateMachine.State.DISCONNECTED) {
                    Log.d(TAG, "@@@@@@@@@@@@@@@@ Reconnect after mid-connection disconnect");
                    logEvent("EmvSwipeReader_reconnect_after_setup_disconnect");
                    FCSDeviceManager.refresh("reconnect_after_setup_disconnect", true);
                }
            }, 2000);
        }
    }

    /**
     * Unlike onUsbDisconnected, this sends no disconnect event to the state machine and does not
     * tell mListener. During a finishing firmware update it restarts the serial link straight away
     * so that the rebooted reader is picked up.
     */
    @Override
    public void onSerialDisconnected() {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onSerialDisconnected");
        onBBPOSDeviceDisconnected();
        if (isFinishingUpdate.get()) {
            stateMachine.processEvent(EmvReaderStateMachine.Event.REQUEST_USB_START);
            bbDeviceController.startSerial();
        }
        logEvent("EmvSwipeReader_onSerialDisconnected", new HashMap<>());
    }

    /**
     * Clears the device info so getters and model checks return null or false until the next
     * device info. validKey and tamperStatus keep their last values. The update type and version
     * are also cleared.
     */
    private void onBBPOSDeviceDisconnected() {
        firmwareVersion = null;
        serialNumber = null;
        terminalSettingVersion = null;
        firstFourKSN = null;
        updateType = null;
        updateVersion = null;
        logEvent("EmvSwipeReader_onBBPOSDeviceDisconnected");
    }

    private void logEvent(String eventName) {
        logEvent(eventName, new HashMap<String, Object>());
    }

    /**
     * Adds connection, flag and state fields to the caller's map, so maps passed in come back
     * changed and should not be reused. Nothing happens without a logger, and failures in the
     * logger are printed, never thrown.
     */
    private void logEvent(String eventName, Map<String, Object> data) {
        if (logger != null) {
            try {
                data.put("isConnected", isConnected());
                data.put("isConnecting", isConnecting());
                data.put("isResetting", isResetting());
                data.put("isFinishingUpdate", isFinishingUpdate.get());
                data.put("isSwipeEnabled", isSwipeEnabled.get());
                data.put("isChipEnabled", isChipEnabled.get());
                data.put("emvResetListener_isnull", emvResetListener == null);
                data.put("mListener_isnull", mListener == null);
                EmvReaderStateMachine sm = stateMachine;
                data.put("state", sm.getState() != null ? sm.getState().toString() : "null");
                logger.logEvent(eventName, data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void logEventStatic(String eventName) {
        logEventStatic(eventName, new HashMap<String, Object>());
    }

    /**
     * Same fields as logEvent except the two listener flags, which static callers cannot see.
     */
    private static void logEventStatic(String eventName, Map<String, Object> data) {
        if (logger != null) {
            try {
                data.put("isConnected", isConnected());
                data.put("isConnecting", isConnecting());
                data.put("isResetting", isResetting());
                data.put("isFinishingUpdate", isFinishingUpdate.get());
                data.put("isSwipeEnabled", isSwipeEnabled.get());
                data.put("isChipEnabled", isChipEnabled.get());
                EmvReaderStateMachine sm = stateMachine;
                data.put("state", sm.getState() != null ? sm.getState().toString() : "null");
                logger.logEvent(eventName, data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The state machine is told first, so a listener that queries the state from inside its
     * callback sees it waiting for a card.
     */
    @Override
    public void onWaitingForCard(BBDeviceController.CheckCardMode checkCardMode) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onWaitingForCard");
        stateMachine.processEvent(EmvReaderStateMachine.Event.RECEIVED_WAITING_FOR_CARD);
        if (mListener != null) {
            mListener.onWaitingForCard(checkCardMode);
        }
        Map<String, Object> data = new HashMap<>();
        data.put("checkCardMode", checkCardMode != null ? checkCardMode.toString() : "");
        logEvent("EmvSwipeReader_onWaitingForCard", data);
    }

    /**
     * Stores the card type in the transaction context and advances the state machine, then hands
     * the result on. With a listener, the listener gets everything. Without one, a successful
     * swipe (MSR) is broadcast with its decoded data, a BAD_SWIPE is broadcast without data, and
     * reading restarts if the state machine went back to READY. That makes the reader keep reading
     * until a listener takes over.
     */
    @Override
    public void onReturnCheckCardResult(BBDeviceController.CheckCardResult checkCardResult, Hashtable<String, String> decodeData) {
        EmvReaderStateMachine sm = stateMachine;
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnCheckCardResult, state: " + sm.getState() + ", RESULT: " + checkCardResult);

        EmvReaderStateMachine.TransactionContext ctx = EmvReaderStateMachine.getContext();
        ctx.cardType = checkCardResult;

        sm.processEvent(EmvReaderStateMachine.Event.RECEIVED_CHECK_CARD_RESULT, checkCardResult);

        if (mListener != null) {
            mListener.onReturnCheckCardResult(checkCardResult, decodeData);
        } else {
            // No listener: broadcast the swipe result instead
            if (checkCardResult == BBDeviceController.CheckCardResult.MSR) {
                Intent intent = new Intent(FCSDeviceManager.BROADCAST_EMV_SWIPE_CREDIT_CARD_READ);
                intent.putExtra(FCSDeviceManager.EXTRA_EMV_SWIPE_CREDIT_CARD_DATA, decodeData);
                intent.putExtra(FCSDeviceManager.EXTRA_EMV_SWIPE_RESULT, checkCardResult);
                intent.setPackage(mContext.getPackageName());

                Log.d(TAG, "@@@@@@@@@@@@@@@@ Sending broadcast with credit card info");
                mContext.sendBroadcast(intent);
            } else if (checkCardResult == BBDeviceController.CheckCardResult.BAD_SWIPE) {
                Intent intent = new Intent(FCSDeviceManager.BROADCAST_EMV_SWIPE_CREDIT_CARD_READ);
                intent.putExtra(FCSDeviceManager.EXTRA_EMV_SWIPE_RESULT, checkCardResult);
                intent.setPackage(mContext.getPackageName());

                Log.d(TAG, "@@@@@@@@@@@@@@@@ Sending broadcast with BAD SWIPE");
                mContext.sendBroadcast(intent);
            }
            if (sm.getState() == EmvReaderStateMachine.State.READY) {
                startDevice("onReturnCheckCardResult");
            }
        }
        Map<String, Object> data = new HashMap<>();
        data.put("checkCardResult", checkCardResult != null ? checkCardResult.toString() : "");
        // Only the key names of the decoded card data are logged, not their values.
        data.put("decodeData", decodeData != null ? decodeData.keySet().toString() : "null");
        data.put("mListener_isnull", mListener == null);
        logEvent("EmvSwipeReader_onReturnCheckCardResult", data);
    }

    /**
     * The two retry flags are read before the event changes the state; the flags decide whether
     * this cancel came from the connect sequence, which continues to device info, or from open,
     * which continues to startDevice. The SDK's isSuccess value is passed to the state machine but
     * does not affect either retry.
     */
    @Override
    public void onReturnCancelCheckCardResult(boolean isSuccess) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnCancelCheckCardResult, isSuccess: " + isSuccess);
        EmvReaderStateMachine sm = stateMachine;
        boolean needsDeviceInfoRetry = sm.getState() == EmvReaderStateMachine.State.WAITING_CANCEL_CHECK_CARD_FOR_DEVICE_INFO;
        boolean needsStartDeviceRetry = sm.getState() == EmvReaderStateMachine.State.WAITING_CANCEL_CHECK_CARD_FOR_START_DEVICE;

        sm.processEvent(EmvReaderStateMachine.Event.RECEIVED_CANCEL_CHECK_CARD_RESULT, isSuccess);

        if (needsDeviceInfoRetry) {
            Log.d(TAG, "@@@@@@@@@@@@@@@@ Auto-retrying getDeviceInfo after cancelCheckCard recovery");
            sm.processEvent(EmvReaderStateMachine.Event.REQUEST_GET_DEVICE_INFO);
            if (bbDeviceController != null) {
                bbDeviceController.getDeviceInfo();
            }
        }

        if (needsStartDeviceRetry) {
            Log.d(TAG, "@@@@@@@@@@@@@@@@ Auto-starting device after cancelCheckCard for startDevice");
            startDevice("onReturnCancelCheckCardResult_retry_startDevice");
        }
    }

    /**
     * This and the other callbacks below that only write to Log are required by the listener
     * interfaces; they neither change the state machine nor reach the listener.
     */
    @Override
    public void onReturnEncryptDataResult(boolean b, Hashtable<String, String> hashtable) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnEncryptDataResult");
    }

    @Override
    public void onReturnCAPKList(List<CAPK> list) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnCAPKList");
    }

    @Override
    public void onReturnCAPKDetail(CAPK capk) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnCAPKDetail");
    }

    @Override
    public void onReturnCAPKLocation(String s) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnCAPKLocation: " + s);
    }

    @Override
    public void onReturnUpdateCAPKResult(boolean b) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnUpdateCAPKResult: " + b);
    }

    @Override
    public void onReturnEmvReportList(Hashtable<String, String> hashtable) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnEmvReportList");
    }

    @Override
    public void onReturnEmvReport(String s) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnEmvReport");
    }

    /**
     * The result is logged with the state from before the event, then passed to the state machine,
     * which ends the transaction; the listener is not called here.
     */
    @Override
    public void onReturnTransactionResult(BBDeviceController.TransactionResult transactionResult) {
        EmvReaderStateMachine sm = stateMachine;
        EmvReaderStateMachine.State previousState = sm.getState();
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnTransactionResult: " + transactionResult + ", current state: " + previousState);

        Map<String, Object> data = new HashMap<>();
        data.put("transResult", transactionResult != null ? transactionResult.toString() : "");
        data.put("currentState", previousState != null ? previousState.toString() : "null");
        logEvent("EmvSwipeReader_onReturnTransactionResult", data);

        sm.processEvent(EmvReaderStateMachine.Event.RECEIVED_TRANSACTION_RESULT, transactionResult);
    }

    /**
     * The batch TLV is only stored in the transaction context, for code that reads the context
     * after the transaction.
     */
    @Override
    public void onReturnBatchData(String tlv) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnBatchData: " + tlv);

        EmvReaderStateMachine.TransactionContext ctx = EmvReaderStateMachine.getContext();
        ctx.batchData = tlv;
    }

    @Override
    public void onReturnReversalData(String s) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnReversalData");
    }

    @Override
    public void onReturnPowerOnIccResult(boolean b, String s, String s1, int i) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnPowerOnIccResult");
    }

    @Override
    public void onReturnPowerOffIccResult(boolean b) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnPowerOffIccResult");
    }

    @Override
    public void onReturnEmvCardDataResult(boolean b, String s) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnEmvCardDataResult");
    }

    @Override
    public void onReturnUpdateTerminalSettingResult(BBDeviceController.TerminalSettingStatus terminalSettingStatus) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnUpdateTerminalSettingResult");
    }

    /**
     * Picks the application without asking the user. The first name containing "credit", ignoring
     * case, wins; otherwise the first name without "debit"; otherwise index 0. For example,
     * ["Debit A", "App B"] selects index 1, and ["Debit A", "debit B"] falls back to 0. Null
     * entries are skipped in both searches. An empty or null list, or any exception, cancels the
     * selection.
     */
    @Override
    public void onRequestSelectApplication(ArrayList<String> arrayList) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onRequestSelectApplication: " + (arrayList != null ? arrayList.toString() : "null"));

        if (arrayList == null || arrayList.isEmpty()) {
            Log.e(TAG, "onRequestSelectApplication: applications list is null or empty");
            if (bbDeviceController != null) {
                bbDeviceController.cancelSelectApplication();
            }
            return;
        }

        try {
            int selectedIndex = -1;
            String selectedApp = null;

            // Look for "credit" in the application list
            for (int i = 0; i < arrayList.size(); i++) {
                String app = arrayList.get(i);
                if (app != null && app.toLowerCase().contains("credit")) {
                    selectedIndex = i;
                    selectedApp = app;
                    break;
                }
            }

            // If no "credit" found, try to pick a default (not debit)
            if (selectedIndex == -1) {
                for (int i = 0; i < arrayList.size(); i++) {
                    String app = arrayList.get(i);
                    if (app != null && !app.toLowerCase().contains("debit")) {
                        selectedIndex = i;
                        selectedApp = app;
                        break;
                    }
                }
            }

            // If still nothing found, just select the first one as fallback
            if (selectedIndex == -1) {
                selectedIndex = 0;
                selectedApp = arrayList.get(0);
            }

            Log.d(TAG, "@@@@@@@@@@@@@@@@ onRequestSelectApplication: Selected index " + selectedIndex + ", application: " + selectedApp);

            Map<String, Object> data = new HashMap<>();
            data.put("selected_index", selectedIndex);
            data.put("selected_application", selectedApp);
            data.put("applications", arrayList.toString());
            logEvent("EmvSwipeReader_onRequestSelectApplication_selected", data);

            if (bbDeviceController != null) {
                bbDeviceController.selectApplication(selectedIndex);
            }

        } catch (Exception e) {
            Log.e(TAG, "onRequestSelectApplication error: " + e.getMessage(), e);
            if (bbDeviceController != null) {
                bbDeviceController.cancelSelectApplication();
            }
        }
    }

    /**
     * The state change to WAITING_SET_AMOUNT comes first because setAmount accepts an amount only
     * in that state.
     */
    @Override
    public void onRequestSetAmount() {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onRequestSetAmount");
        stateMachine.processEvent(EmvReaderStateMachine.Event.RECEIVED_SET_AMOUNT_REQUEST);
        if (mListener != null) {
            mListener.onRequestSetAmount();
        }
        logEvent("EmvSwipeReader_onRequestSetAmount");
    }

    @Override
    public void onRequestOtherAmount(BBDeviceController.AmountInputType amountInputType) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onRequestOtherAmount: " + amountInputType);
    }

    /**
     * The TLV is given to the state machine with the event. With no listener, nobody can contact a
     * host, so the reader at once gets a null online result so that the transaction can complete.
     */
    @Override
    public void onRequestOnlineProcess(String tlv) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onRequestOnlineProcess");

        EmvReaderStateMachine sm = stateMachine;
        sm.processEvent(EmvReaderStateMachine.Event.RECEIVED_ONLINE_PROCESS_REQUEST, tlv);

        if (mListener != null) {
            mListener.onRequestOnlineProcess(tlv);
        } else if (bbDeviceController != null) {
            sm.processEvent(EmvReaderStateMachine.Event.REQUEST_ONLINE_PROCESS_RESULT);
            bbDeviceController.sendOnlineProcessResult(null);
        }
        Map<String, Object> data = new HashMap<>();
        data.put("mListener_isnull", mListener == null);
        logEvent("EmvSwipeReader_onRequestOnlineProcess", data);
    }

    @Override
    public void onRequestTerminalTime() {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onRequestTerminalTime");
    }

    @Override
    public void onReturnUpdateTerminalSettingsResult(Hashtable<String, BBDeviceController.TerminalSettingStatus> hashtable) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnUpdateTerminalSettingsResult");
    }

    @Override
    public void onReturnSetPinPadOrientationResult(boolean b) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnSetPinPadOrientationResult");
    }

    @Override
    public void onReturnAccessiblePINPadTouchEvent(BBDeviceController.PinPadTouchEvent pinPadTouchEvent) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnAccessiblePINPadTouchEvent");
    }

    @Override
    public void onReturnUpdateDisplaySettingsProgress(double v) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnUpdateDisplaySettingsProgress");
    }

    @Override
    public void onReturnUpdateDisplaySettingsResult(boolean b, String s) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnUpdateDisplaySettingsResult");
    }

    /**
     * The listener is told before the event, unlike most callbacks here. displayTextToEvent maps
     * only some prompts to events; for the rest it returns null and the state machine is not
     * touched.
     */
    @Override
    public void onRequestDisplayText(BBDeviceController.DisplayText displayText, String s) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onRequestDisplayText: " + displayText + " : " + s);
        if (mListener != null) {
            mListener.onRequestDisplayText(displayText, s);
        }
        Map<String, Object> data = new HashMap<>();
        data.put("displayText", displayText != null ? displayText.toString() : "");
        data.put("s", s);
        logEvent("EmvSwipeReader_onRequestDisplayText", data);

        EmvReaderStateMachine sm = stateMachine;
        EmvReaderStateMachine.Event event = EmvReaderStateMachine.displayTextToEvent(displayText);
        if (event != null) {
            sm.processEvent(event, s);
        }
    }

    @Override
    public void onRequestClearDisplay() {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onRequestClearDisplay");
        if (mListener != null) {
            mListener.onRequestClearDisplay();
        }
        logEvent("EmvSwipeReader_onRequestClearDisplay");
    }

    /**
     * The state change to WAITING_FINAL_CONFIRM comes first because sendFinalConfirmResult accepts
     * a decision only in that state.
     */
    @Override
    public void onRequestFinalConfirm() {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onRequestFinalConfirm");
        stateMachine.processEvent(EmvReaderStateMachine.Event.RECEIVED_FINAL_CONFIRM_REQUEST);
        if (mListener != null) {
            mListener.onRequestFinalConfirm();
        }
        logEvent("EmvSwipeReader_onRequestFinalConfirm");
    }

    @Override
    public void onRequestAmountConfirm(Hashtable<String, String> hashtable) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onRequestAmountConfirm");
    }

    @Override
    public void onBatteryLow(BBDeviceController.BatteryStatus batteryStatus) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onBatteryLow");
        Map<String, Object> data = new HashMap<>();
        data.put("batteryStatus", batteryStatus);
        logEvent("EMVDialog_onBatteryLow", data);
    }

    @Override
    public void onDeviceHere(boolean b) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onDeviceHere");
        Map<String, Object> data = new HashMap<>();
        data.put("b", b);
        logEvent("EmvSwipeReader_onDeviceHere", data);
    }

    /**
     * Central error handler, also called by open and onReturnDebugLog for a lost link. The
     * listener always hears first. INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE outside setup is
     * ignored. The other errors go to the state machine, and the state change picks one recovery:
     * back-off retries when no USB device is found during start; stop-then-restart retries when
     * the SDK refuses to start; or a 5 s reset when the machine has just entered ERROR.
     */
    @Override
    public void onError(BBDeviceController.Error errorState, String errorMessage) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onError: " + errorState.toString() + " : " + errorMessage);
        if (mListener != null) {
            mListener.onError(errorState, errorMessage);
        }
        // Computed from the error name and message, and only recorded in the onError event. For
        // example, DEVICE_BUSY with a message mentioning onReturnTransactionResult gives true.
        boolean requireCancelEmvTransaction = errorState.toString().equals("DEVICE_BUSY")
                && errorMessage.contains("onReturnTransactionResult");

        EmvReaderStateMachine sm = stateMachine;
        EmvReaderStateMachine.State previousState = sm.getState();

        // INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE outside connection setup means the SDK is
        // already connected; log it and leave the state machine untouched.
        if (errorState == BBDeviceController.Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE
                && previousState != EmvReaderStateMachine.State.WAITING_USB_START
                && previousState != EmvReaderStateMachine.State.DISCONNECTED
                && previousState != EmvReaderStateMachine.State.ERROR) {
            Log.d(TAG, "@@@@@@@@@@@@@@@@ INVALID_FUNCTION ignored: SDK already connected, prevState=" + previousState);
            Map<String, Object> ignoreData = new HashMap<>();
            ignoreData.put("prevState", previousState.toString());
            ignoreData.put("errorMessage", errorMessage);
            logEvent("EmvSwipeReader_invalid_function_ignored", ignoreData);
            Map<String, Object> data = new HashMap<>();
            data.put("errorState", errorState.toString());
            data.put("errorMessage", errorMessage);
            data.put("ignored", true);
            logEvent("EmvSwipeReader_onError", data);
            return;
        }

        sm.processEvent(EmvReaderStateMachine.Event.RECEIVED_ERROR, errorMessage);

        EmvReaderStateMachine.State currentState = sm.getState();

        // Retries at 5000, 10000 and 15000 ms through FCSDeviceManager.refresh with source
        // "usb_not_found_retry". A fourth failure resets the counter and stops retrying, so the
        // next retry cycle begins only with a fresh failure.
        if (errorState == BBDeviceController.Error.USB_DEVICE_NOT_FOUND
                && previousState == EmvReaderStateMachine.State.WAITING_USB_START
                && currentState == EmvReaderStateMachine.State.DISCONNECTED) {
            int retryAttempt = usbRetryCount.incrementAndGet();
            if (retryAttempt <= MAX_USB_RETRIES) {
                long delay = retryAttempt * ERROR_RECOVERY_DELAY_MS;
                Log.d(TAG, "@@@@@@@@@@@@@@@@ USB device not found, retrying " + retryAttempt + "/" + MAX_USB_RETRIES + " in " + delay + "ms");
                logEvent("EmvSwipeReader_usb_not_found_retry");
                usbRetryHandler.removeCallbacksAndMessages(null);
                usbRetryHandler.postDelayed(() -> {
                    if (stateMachine.getState() == EmvReaderStateMachine.State.DISCONNECTED) {
                        FCSDeviceManager.refresh("usb_not_found_retry", true);
                    }
                }, delay);
            } else {
                Log.d(TAG, "@@@@@@@@@@@@@@@@ USB device not found, retries exhausted");
                logEvent("EmvSwipeReader_usb_not_found_retries_exhausted");
                usbRetryCount.set(0);
            }
        } else if (errorState == BBDeviceController.Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE
                && previousState == EmvReaderStateMachine.State.WAITING_USB_START
                && currentState == EmvReaderStateMachine.State.DISCONNECTED) {
            usbRecoveryCooldownActive.set(true);
            int retryAttempt = usbRetryCount.incrementAndGet();
            if (retryAttempt <= MAX_USB_RETRIES) {
                long fixedDelay = retryAttempt * 3000L;
                Log.d(TAG, "@@@@@@@@@@@@@@@@ startUsb failed (SDK thinks USB connected), calling stopUsb then retry " + retryAttempt + "/" + MAX_USB_RETRIES + " in " + fixedDelay + "ms");
                Map<String, Object> recoveryData = new HashMap<>();
                recoveryData.put("retry", retryAttempt);
                recoveryData.put("max_retries", MAX_USB_RETRIES);
                recoveryData.put("delay_ms", fixedDelay);
                logEvent("EmvSwipeReader_stopUsb_before_retry", recoveryData);
                try {
                    if (isWisePOSE()) {
                        bbDeviceController.stopSerial();
                    } else {
                        bbDeviceController.stopUsb();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "stopUsb failed", e);
                }
                usbRetryHandler.removeCallbacksAndMessages(null);
                usbRetryHandler.postDelayed(() -> {
                    usbRecoveryCooldownActive.set(false);
                    EmvReaderStateMachine sm2 = stateMachine;
                    EmvReaderStateMachine.State s = sm2.getState();
                    if (s != EmvReaderStateMachine.State.READY) {
                        Log.d(TAG, "@@@@@@@@@@@@@@@@ Retrying USB start after stopUsb (attempt " + retryAttempt + ", state=" + s + ")");
                        logEvent("EmvSwipeReader_retry_after_stopUsb");
                        // Forcing DISCONNECTED is needed because init refuses to start from most
                        // other states.
                        sm2.resetToDisconnected();
                        FCSDeviceManager.refresh("retry_after_stopUsb", true);
                    }
                }, fixedDelay);
            } else {
                Log.d(TAG, "@@@@@@@@@@@@@@@@ startUsb retries exhausted, scheduling final attempt in 30s");
                logEvent("EmvSwipeReader_usb_retries_exhausted_final");
                usbRetryCount.set(0);

                try {
                    if (isWisePOSE()) {
                        bbDeviceController.stopSerial();
                    } else {
                        bbDeviceController.stopUsb();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "stopUsb failed in final fallback", e);
                }
                usbRetryHandler.removeCallbacksAndMessages(null);
                usbRetryHandler.postDelayed(() -> {
                    usbRecoveryCooldownActive.set(false);
                    EmvReaderStateMachine sm3 = stateMachine;
                    EmvReaderStateMachine.State s = sm3.getState();
                    if (s != EmvReaderStateMachine.State.READY) {
                        Log.d(TAG, "@@@@@@@@@@@@@@@@ Final USB reconnect attempt after 30s cooldown");
                        logEvent("EmvSwipeReader_final_usb_reconnect");
                        sm3.resetToDisconnected();
                        FCSDeviceManager.refresh("final_usb_reconnect", true);
                    }
                }, 30000);
            }
        } else if (currentState == EmvReaderStateMachine.State.ERROR
                && previousState != EmvReaderStateMachine.State.ERROR) {
            errorAutoRecoveryHandler.removeCallbacksAndMessages(null);
            errorAutoRecoveryHandler.postDelayed(() -> {
                EmvReaderStateMachine sm2 = stateMachine;
                if (sm2.getState() == EmvReaderStateMachine.State.ERROR) {
                    Log.d(TAG, "@@@@@@@@@@@@@@@@ Error auto-recovery: resetting to DISCONNECTED");
                    logEvent("EmvSwipeReader_error_auto_recovery");
                    sm2.resetToDisconnected();
                    FCSDeviceManager.refresh("error_auto_recovery", true);
                }
            }, ERROR_RECOVERY_DELAY_MS);
        }

        Map<String, Object> data = new HashMap<>();
        data.put("errorState", errorState.toString());
        data.put("errorMessage", errorMessage);
        data.put("requireCancelEmvTransaction", requireCancelEmvTransaction);
        logEvent("EmvSwipeReader_onError", data);
    }

    @Override
    public void onPowerDown() {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onPowerDown");
        logEvent("EmvSwipeReader_onPowerDown");
    }

    /**
     * A finished NFC data exchange is treated as the RFID reader closing.
     */
    @Override
    public void onReturnNfcDataExchangeResult(boolean b, Hashtable<String, String> hashtable) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnNfcDataExchangeResult");
        if (readerStatusListener != null) {
            readerStatusListener.onRfidReaderClosed();
        }
        Map<String, Object> data = new HashMap<>();
        data.put("b", b);
        data.put("hashtable", hashtable);
        logEvent("EmvSwipeReader_onReturnNfcDataExchangeResult", data);
    }

    @Override
    public void onWaitingReprintOrPrintNext() {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onWaitingReprintOrPrintNext");
    }

    @Override
    public void onBTReturnScanResults(List<BluetoothDevice> list) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onBTReturnScanResults");
    }

    @Override
    public void onBTScanTimeout() {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onBTScanTimeout");
    }

    @Override
    public void onBTScanStopped() {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onBTScanStopped");
    }

    @Override
    public void onBTConnected(BluetoothDevice bluetoothDevice) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onBTConnected");
    }

    @Override
    public void onBTDisconnected() {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onBTDisconnected");
    }

    @Override
    public void onReturnAmountConfirmResult(boolean b) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnAmountConfirmResult");
    }

    @Override
    public void onReturnPinEntryResult(BBDeviceController.PinEntryResult pinEntryResult, Hashtable<String, String> hashtable) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnPinEntryResult");
    }

    @Override
    public void onReturnPrintResult(BBDeviceController.PrintResult printResult) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnPrintResult");
    }

    @Override
    public void onReturnAccountSelectionResult(BBDeviceController.AccountSelectionResult accountSelectionResult, int i) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnAccountSelectionResult");
    }

    @Override
    public void onReturnReadAIDResult(Hashtable<String, Object> hashtable) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnReadAIDResult");
    }

    @Override
    public void onReturnEnableAccountSelectionResult(boolean b) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnEnableAccountSelectionResult");
    }

    @Override
    public void onReturnEnableInputAmountResult(boolean b) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnEnableInputAmountResult");
    }

    @Override
    public void onReturnEnableBluetoothResult(boolean b) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnEnableBluetoothResult");
    }

    @Override
    public void onReturnDisableAccountSelectionResult(boolean b) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnDisableAccountSelectionResult");
    }

    @Override
    public void onReturnDisableInputAmountResult(boolean b) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnDisableInputAmountResult");
    }

    @Override
    public void onReturnDisableBluetoothResult(boolean b) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnDisableBluetoothResult");
    }

    @Override
    public void onReturnEmvCardNumber(boolean b, String s) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnEmvCardNumber");
    }

    @Override
    public void onReturnApduResult(boolean b, Hashtable<String, Object> hashtable) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnApduResult");
    }

    /**
     * PIN entry is not supported here; every request is cancelled at once, so the reader goes on
     * according to its own handling of a cancelled PIN.
     */
    @Override
    public void onRequestPinEntry(BBDeviceController.PinEntrySource pinEntrySource) {
        Log.w(TAG, "@@@@@@@@@@@@@@@@ On onRequestPinEntry: " + pinEntrySource + ", calling cancelPinEntry immediately");
        Map<String, Object> data = new HashMap<>();
        data.put("pinEntrySource", pinEntrySource != null ? pinEntrySource.toString() : "");
        data.put("bbDeviceController_isnull", bbDeviceController == null);
        if (bbDeviceController != null) {
            bbDeviceController.cancelPinEntry();
        }
        logEvent("EmvSwipeReader_onRequestPinEntry", data);
    }

    @Override
    public void onRequestDisplayLEDIndicator(BBDeviceController.ContactlessStatus contactlessStatus) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onRequestDisplayLEDIndicator");
    }

    @Override
    public void onRequestProduceAudioTone(BBDeviceController.ContactlessStatusTone contactlessStatusTone) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onRequestProduceAudioTone");
    }

    @Override
    public void onRequestPrintData(int i, boolean b) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onRequestPrintData");
    }

    @Override
    public void onPrintDataCancelled() {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onPrintDataCancelled");
    }

    @Override
    public void onPrintDataEnd() {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onPrintDataEnd");
    }

    @Override
    public void onSessionInitialized() {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onSessionInitialized");
    }

    @Override
    public void onSessionError(BBDeviceController.SessionError sessionError, String s) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onSessionError");
    }

    /**
     * Watches the SDK debug log for COMM_LINK_UNINITIALIZED. When it appears and the state machine
     * is not connected, it raises the same error that open uses for a lost link, so the normal
     * error recovery runs even though the SDK did not report an error.
     */
    @Override
    public void onReturnDebugLog(Hashtable<String, Object> data) {
        EmvReaderStateMachine sm = stateMachine;
        Log.d(TAG, "@@@@@@@@@@@@@@@@ onReturnDebugLog(state: " + sm.getState() + "): " + (data != null ? data.toString() : "null"));
        if (data != null) {
            Object messageObj = data.get("message");
            if (messageObj != null && messageObj.toString().contains("COMM_LINK_UNINITIALIZED")) {
                if (!isConnected()) {
                    Log.d(TAG, "COMM_LINK_UNINITIALIZED detected and USB disconnected, calling onError");
                    onError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "USB disconnected");
                }
            }
        }
        Map<String, Object> logData = new HashMap<>();
        logData.put("data", data);
        logEvent("EmvSwipeReader_onReturnDebugLog", logData);
    }

    @Override
    public void onPowerButtonPressed() {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onPowerButtonPressed");
    }

    @Override
    public void onPowerConnected(BBDeviceController.PowerSource powerSource, BBDeviceController.BatteryStatus batteryStatus) {
        // powerSource and batteryStatus are converted with toString, so both must be non-null
        // here.
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onPowerConnected");
        Map<String, Object> data = new HashMap<>();
        data.put("powerSource", powerSource.toString());
        data.put("batteryStatus", batteryStatus.toString());
        logEvent("EmvSwipeReader_onPowerConnected", data);
    }

    @Override
    public void onPowerDisconnected(BBDeviceController.PowerSource powerSource) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onPowerDisconnected");
        Map<String, Object> data = new HashMap<>();
        data.put("powerSource", powerSource.toString());
        logEvent("EmvSwipeReader_onPowerDisconnected", data);
    }

    /**
     * The reset reason goes to the state machine; the reset listener is told later, when device
     * info arrives in onReturnDeviceInfo while WAITING_DEVICE_RESET.
     */
    @Override
    public void onDeviceReset(boolean b, BBDeviceController.DeviceResetReason deviceResetReason) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onDeviceReset");
        Map<String, Object> data = new HashMap<>();
        data.put("b", b);
        data.put("deviceResetReason", deviceResetReason != null ? deviceResetReason.toString() : "");
        logEvent("EmvSwipeReader_onDeviceReset", data);

        stateMachine.processEvent(EmvReaderStateMachine.Event.RECEIVED_DEVICE_RESET, deviceResetReason);
    }

    @Override
    public void onDeviceResetAlert(int i) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onDeviceResetAlert");
        Map<String, Object> data = new HashMap<>();
        data.put("i", i);
        logEvent("EmvSwipeReader_onDeviceResetAlert", data);
    }

    @Override
    public void onEnterStandbyMode() {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onEnterStandbyMode");
    }

    @Override
    public void onReturnWatchdogTimerReset() {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnWatchdogTimerReset");
        logEvent("EmvSwipeReader_onReturnWatchdogTimerReset");
    }

    /**
     * Tag reads are delivered as an app-local broadcast carrying the nfcCardUID value, and each
     * detection is counted. A removed card tells readerStatusListener. Other results are only
     * logged.
     */
    @Override
    public void onReturnNfcDetectCardResult(BBDeviceController.NfcDetectCardResult nfcDetectCardResult, Hashtable<String, Object> hashtable) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnNfcDetectCardResult: " + nfcDetectCardResult + ":\n" + hashtable.toString());
        switch (nfcDetectCardResult) {
            case CARD_DETECTED:
                rfidTappedCount++;
                Intent intent = new Intent(FCSDeviceManager.BROADCAST_TAG_READ);
                intent.putExtra(FCSDeviceManager.EXTRA_TAG_UID, (String) hashtable.get("nfcCardUID"));
                intent.setPackage(mContext.getPackageName());
                mContext.sendBroadcast(intent);
                break;
            case CARD_REMOVED:
                if (readerStatusListener != null) {
                    readerStatusListener.onRfidReaderClosed();
                }
                break;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("nfcDetectCardResult", nfcDetectCardResult.toString());
        data.put("data", hashtable);
        logEvent("EmvSwipeReader_onReturnNfcDetectCardResult", data);
    }

    @Override
    public void onReturnControlLEDResult(boolean b, String s) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnControlLEDResult");
    }

    @Override
    public void onReturnVasResult(BBDeviceController.VASResult vasResult, Hashtable<String, Object> hashtable) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnVasResult");
    }

    @Override
    public void onRequestStartEmv() {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onRequestStartEmv");
        logEvent("EmvSwipeReader_onRequestStartEmv");
    }

    @Override
    public void onBarcodeReaderConnected() {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onBarcodeReaderConnected");
    }

    @Override
    public void onBarcodeReaderDisconnected() {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onBarcodeReaderDisconnected");
    }

    @Override
    public void onReturnBarcode(String s) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnBarcode");
    }

    @Override
    public void onReturnReadTerminalSettingResult(Hashtable<String, Object> hashtable) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnReadTerminalSettingResult");
    }

    @Override
    public void onReturnRemoveCAPKResult(boolean b) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnRemoveCAPKResult");
    }

    @Override
    public void onDeviceDisplayingPrompt() {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onDeviceDisplayingPrompt");
    }

    @Override
    public void onRequestKeypadResponse() {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onRequestKeypadResponse");
    }

    @Override
    public void onReturnDisplayPromptResult(BBDeviceController.DisplayPromptResult displayPromptResult) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnDisplayPromptResult");
    }

    @Override
    public void onBTRequestPairing() {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onBTRequestPairing");
    }

    @Override
    public void onReturnSetPinPadButtonsResult(boolean b) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnSetPinPadButtonsResult: " + b);
    }

    @Override
    public void onReturnFunctionKey(BBDeviceController.FunctionKey functionKey) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnFunctionKey: " + functionKey);
    }

    @Override
    public void onHardwareFunctionalTestResult(int group, int test, String message) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onHardwareFunctionalTestResult: " + message);
    }

    @Override
    public void onReturnUpdateDisplayStringResult(boolean b, String s) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnUpdateDisplayStringResult");
    }

    @Override
    public void onReturnReadDisplayStringResult(boolean b, Hashtable<String, String> hashtable) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnReadDisplayStringResult");
    }

    @Override
    public void onReturnReadDisplaySettingsResult(boolean b, Hashtable<String, Object> hashtable) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnReadDisplaySettingsResult");
    }

    @Override
    public void onRequestSelectAccountType() {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onRequestSelectAccountType");
    }

    @Override
    public void onReturnAmount(BBDeviceController.AmountInputResult amountInputResult, Hashtable<String, String> hashtable) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnAmount: " + amountInputResult + "\n" + hashtable);
    }

    @Override
    public void onReturnUpdateAIDResult(Hashtable<String, Object> hashtable) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnUpdateAIDResult");
    }

    @Override
    public void onRequestManualPanEntry(BBDeviceController.ManualPanEntryType manualPanEntryType) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onRequestManualPanEntry: " + manualPanEntryType);
    }

    @Override
    public void onRequestDisplayAsterisk(String s, int i) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onRequestDisplayAsterisk: " + s + "/" + i);
    }

    @Override
    public void onRequestVirtuCryptPEDIResponse(boolean b, Hashtable<String, String> hashtable) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onRequestVirtuCryptPEDIResponse: " + b + "\n" + hashtable);
    }

    @Override
    public void onReturnVirtuCryptPEDICommandResult(boolean b, Hashtable<String, String> hashtable) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnVirtuCryptPEDICommandResult: " + b + "\n" + hashtable);
    }

    @Override
    public void onRequestVirtuCryptPEDKResponse(boolean b, Hashtable<String, String> hashtable) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onRequestVirtuCryptPEDKResponse: " + b + "\n" + hashtable);
    }

    @Override
    public void onReturnVirtuCryptPEDKCommandResult(boolean b, Hashtable<String, String> hashtable) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnVirtuCryptPEDKCommandResult: " + b + "\n" + hashtable);
    }

    @Override
    public void onReturnRemoteKeyInjectionResult(BBDeviceOTAController.OTAResult otaResult, String s) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnRemoteKeyInjectionResult");
    }

    /**
     * Shares its handling with config results; the log event is written after the dialogs have
     * been updated.
     */
    @Override
    public void onReturnRemoteFirmwareUpdateResult(BBDeviceOTAController.OTAResult otaResult, String message) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnRemoteFirmwareUpdateResult: " + otaResult + ", " + message);
        onReturnRemoteFirmwareOrConfigUpdateResult(otaResult, message);
        Map<String, Object> data = new HashMap<>();
        data.put("otaResult", otaResult.toString());
        data.put("message", message);
        logEvent("EmvSwipeReader_onReturnRemoteFirmwareUpdateResult", data);
    }

    @Override
    public void onReturnRemoteConfigUpdateResult(BBDeviceOTAController.OTAResult otaResult, String message) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnRemoteConfigUpdateResult");
        onReturnRemoteFirmwareOrConfigUpdateResult(otaResult, message);
        Map<String, Object> data = new HashMap<>();
        data.put("otaResult", otaResult.toString());
        data.put("message", message);
        data.put("otaResult_is_success", otaResult == BBDeviceOTAController.OTAResult.SUCCESS);
        data.put("firmwareOrConfigUpdateProgressDialog_is_null", firmwareOrConfigUpdateProgressDialog == null);
        logEvent("EmvSwipeReader_onReturnRemoteConfigUpdateResult", data);
    }

    /**
     * Builds the message for the result dialog and moves the update on. For example, FAILED with
     * message "x" gives the contact text, the title and the failed text, then a newline, the
     * response-message label and "x". SUCCESS has an empty message. A successful firmware update
     * enters the finishing phase and waits for the reboot; a successful config update asks for
     * device info again and shows success.
     */
    private void onReturnRemoteFirmwareOrConfigUpdateResult(BBDeviceOTAController.OTAResult otaResult, String message) {
        String title = mContext.getString(
                Objects.equals(updateType, "config")
                        ? R.string.remote_config_update_result
                        : R.string.remote_firmware_update_result
        );
        String responseMessage = "";
        switch (otaResult) {
            case SUCCESS:
                break;
            case STOPPED:
                responseMessage = mContext.getString(R.string.contact_bestring) + title + mContext.getString(R.string.stopped) + "\n";
                break;
            case SERVER_COMM_ERROR:
                responseMessage = mContext.getString(R.string.contact_bestring) + title + mContext.getString(R.string.server_comm_error) + "\n";
                break;
            case FAILED:
                responseMessage = mContext.getString(R.string.contact_bestring) + title + mContext.getString(R.string.failed) + "\n";
                break;
            case DEVICE_COMM_ERROR:
                responseMessage = mContext.getString(R.string.contact_bestring) + title + mContext.getString(R.string.device_comm_error) + "\n";
                break;
            case SETUP_ERROR:
                responseMessage = mContext.getString(R.string.contact_bestring) + title + mContext.getString(R.string.setup_error) + "\n";
                break;
            case NO_UPDATE_REQUIRED:
                responseMessage = mContext.getString(R.string.contact_bestring) + title + mContext.getString(R.string.no_update_required) + "\n";
                break;
            case BATTERY_LOW_ERROR:
                responseMessage = mContext.getString(R.string.contact_bestring) + title + mContext.getString(R.string.battery_low_error) + "\n";
                break;
        }

        if (otaResult != BBDeviceOTAController.OTAResult.SUCCESS) {
            responseMessage = responseMessage + mContext.getString(R.string.response_message) + message;
        }

        Log.d(TAG, updateType + " Update Result: " + responseMessage);
        Map<String, Object> data = new HashMap<>();
        data.put("otaResult", otaResult.toString());
        data.put("message", message);
        data.put("otaResult_is_success", otaResult == BBDeviceOTAController.OTAResult.SUCCESS);
        data.put("firmwareOrConfigUpdateProgressDialog_is_null", firmwareOrConfigUpdateProgressDialog == null);
        logEvent("EmvSwipeReader_onReturnRemoteFirmwareOrConfigUpdateResult", data);

        if (firmwareOrConfigUpdateProgressDialog != null) {
            // Firmware success does not close the dialog. It turns indeterminate and the countdown
            // starts, because the reader reboots and only onBBPOSDeviceConnected or
            // finishingUpdateCallback ends the update.
            if (otaResult == BBDeviceOTAController.OTAResult.SUCCESS) {
                if (!Objects.equals(updateType, "config")) {
                    isFinishingUpdate.set(true);
                    firmwareOrConfigUpdateProgressDialog.setIndeterminate(true);
                    firmwareOrConfigUpdateProgressDialog.setTitle(mContext.getString(R.string.remote_firmware_update_finishing));
                    // wait for reboot and onBBPOSDeviceConnected
                    resetWalkerUpdateTimer();
                }
                else {
                    // After a config change the device info is read again, through the same
                    // cancel-then-getDeviceInfo route as a fresh connection, so
                    // getTerminalSettingVersion reports the new config. REQUEST_GET_DEVICE_INFO is
                    // skipped when already waiting, so the event is not sent twice.
                    EmvReaderStateMachine sm2 = stateMachine;
                    if (sm2.getState() != EmvReaderStateMachine.State.WAITING_DEVICE_INFO) {
                        sm2.processEvent(EmvReaderStateMachine.Event.REQUEST_GET_DEVICE_INFO);
                    }
                    sm2.processEvent(EmvReaderStateMachine.Event.REQUEST_CANCEL_CHECK_CARD);
                    if (bbDeviceController != null) {
                        bbDeviceController.cancelCheckCard();
                    }
                    try {
                        firmwareOrConfigUpdateProgressDialog.dismiss();
                        showFirmwareOrConfigResultDialog(mContext.getString(R.string.remote_config_update_result) + mContext.getString(R.string.success), false);
                    } catch (Exception e) {
                        Log.d(TAG, "Dialog dismiss error");
                        Map<String, Object> err_data = new HashMap<>();
                        err_data.put("func", "onReturnRemoteFirmwaraeOrConfigUpdateResult");
                        logEvent("dialog_dismiss_error", err_data);
                    }
                }
            } else {
                showFirmwareOrConfigResultDialog(responseMessage, true);
            }
        } else {
            // No progress dialog means no update from this instance is waiting for a result, so
            // the stored update details are dropped.
            updateType = null;
            updateVersion = null;
            firmwareOrConfigUpdateListener = null;
        }
    }

    @Override
    public void onReturnLocalFirmwareUpdateResult(BBDeviceOTAController.OTAResult otaResult, String s) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnLocalFirmwareUpdateResult");
    }

    @Override
    public void onReturnLocalConfigUpdateResult(BBDeviceOTAController.OTAResult otaResult, String s) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnLocalConfigUpdateResult");
    }

    /**
     * The SDK progress is truncated to an int for the 0–100 bar; for example 42.9 shows as 42.
     */
    @Override
    public void onReturnOTAProgress(double progress) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnOTAProgress: " + progress);
        if (firmwareOrConfigUpdateProgressDialog != null) {
            firmwareOrConfigUpdateProgressDialog.setProgress((int) progress);
        }
    }

    /**
     * Result of the config version lookup. When the server's terminalSettingVersion is present and
     * differs from the reader's, the config update is started. When the two match or the server
     * sent none, a "no need to update" warning is shown. A null table, or no progress dialog, only
     * logs the event.
     */
    @Override
    public void onReturnTargetVersionResult(BBDeviceOTAController.OTAResult otaResult, Hashtable<String, String> hashtable) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnTargetVersionResult");
        if (firmwareOrConfigUpdateProgressDialog != null) {
            if (hashtable != null) {
                String newTerminalSettingVersion = hashtable.get("terminalSettingVersion");
                if (newTerminalSettingVersion != null && !Objects.equals(EmvSwipeReader.terminalSettingVersion, newTerminalSettingVersion)) {
                    // update new config online
                    remoteConfigUpdate(newTerminalSettingVersion);
                } else {
                    try {
                        firmwareOrConfigUpdateProgressDialog.dismiss();
                        showFirmwareOrConfigResultDialog(firmwareOrConfigUpdateProgressDialog.getContext().getString(R.string.config_no_need_to_update), true);
                    } catch (Exception e) {
                        Log.d(TAG, "Dialog dismiss error");
                        Map<String, Object> err_data = new HashMap<>();
                        err_data.put("func", "onReturnTargetVersionResult");
                        logEvent("dialog_dismiss_error", err_data);
                    }
                }
            }
        }
        Map<String, Object> data = new HashMap<>();
        data.put("otaResult", otaResult != null ? otaResult.toString() : "");
        data.put("hashtable", hashtable != null ? hashtable.toString() : "");
        logEvent("EmvSwipeReader_onReturnTargetVersionResult", data);
    }

    @Override
    public void onReturnTargetVersionListResult(BBDeviceOTAController.OTAResult otaResult, List<Hashtable<String, String>> list, String s) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnTargetVersionListResult");
        Map<String, Object> data = new HashMap<>();
        data.put("otaResult", otaResult != null ? otaResult.toString() : "");
        data.put("list", list != null ? list.toString() : "");
        logEvent("EmvSwipeReader_onReturnTargetVersionListResult", data);
    }

    /**
     * Result of setting a config target version. Only SERVER_COMM_ERROR stops the update; for
     * example "Resource not found" with updateVersion "v2" becomes "Config version v2 not found"
     * after the error text. Every other result, including a null one, goes on to
     * remoteConfigUpdate.
     */
    @Override
    public void onReturnSetTargetVersionResult(BBDeviceOTAController.OTAResult otaResult, String s) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnSetTargetVersionResult");
        if (firmwareOrConfigUpdateProgressDialog != null) {
            if (otaResult != null && otaResult.toString().equals("SERVER_COMM_ERROR")) {
                try {
                    firmwareOrConfigUpdateProgressDialog.dismiss();
                    String errorMsg = firmwareOrConfigUpdateProgressDialog.getContext().getString(R.string.set_config_exception);
                    String detail = s.contains("Resource not found") && updateVersion != null
                            ? "Config version " + updateVersion + " not found" : s;
                    showFirmwareOrConfigResultDialog(errorMsg + detail, true);
                } catch (Exception e) {
                    Log.d(TAG, "Dialog dismiss error");
                    Map<String, Object> err_data = new HashMap<>();
                    err_data.put("func", "onReturnSetTargetVersionResult");
                    logEvent("dialog_dismiss_error", err_data);
                }
            } else {
                remoteConfigUpdate(null);
            }
        }
        Map<String, Object> data = new HashMap<>();
        data.put("otaResult", otaResult != null ? otaResult.toString() : "");
        data.put("s", s);
        logEvent("EmvSwipeReader_onReturnSetTargetVersionResult", data);
    }

    @Override
    public void onReturnOTADebugLog(Hashtable<String, Object> hashtable) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnOTADebugLog: " + hashtable);
    }

    /**
     * Set per instance; NFC callbacks and observableStopNFCDetection call it only when it is
     * non-null.
     */
    public void setReaderStatusListener(ReaderStatusListener readerStatusListener) {
        this.readerStatusListener = readerStatusListener;
    }

    public void clearReaderStatusListener() {
        readerStatusListener = null;
    }

    /**
     * Read together with resetRfidTappedCount to count NFC detections since the last reset.
     */
    public static Integer getRfidTappedCount() {
        return rfidTappedCount;
    }

    public static void resetRfidTappedCount() {
        rfidTappedCount = 0;
    }

    /**
     * Receives every event with its field map; set through setLogger and shared with
     * EmvReaderStateMachine.
     */
    public interface LogConsumer {
        void logEvent(String eventName, Map<String, Object> data);
    }

    /**
     * Returns the SDK's connection mode name followed by its numeric value in parentheses, or the
     * string "null" when there is no controller or no mode.
     */
    public static String getConnectionMode() {
        if (bbDeviceController == null) return "null";
        BBDeviceController.ConnectionMode mode = bbDeviceController.getConnectionMode();
        if (mode == null) return "null";
        return mode + "(" + mode.getValue() + ")";
    }

    /**
     * A fresh table is built on each call, because updateFirmwareOrConfig adds request-specific
     * keys to it and the logged copy removes the credential keys.
     */
    private Hashtable<String, Object> getInputLoginData() {
        Hashtable<String, Object> inputLogin = new Hashtable<>();
        inputLogin.put("vendorID", FIRMWARE_VENDOR_ID);
        inputLogin.put("appID", FIRMWARE_APP_ID);
        inputLogin.put("vendorSecret", FIRMWARE_VENDOR_SECRET);
        inputLogin.put("appSecret", FIRMWARE_APP_SECRET);
        return inputLogin;
    }
}
