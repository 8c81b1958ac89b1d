// Stand-in for the EMV card reader SDK's controller (com.bbpos.bbdevice, not served by any registry
// here). It plays one card reader, with no real device and no network; every answer goes to the
// listener as a callback on the main looper, in the order the app's EmvSwipeReader expects.
//
// Settings (Java system properties):
//  - "bestring.bbpos.attached": "false" means no reader is attached (startUsb answers onError
//    USB_DEVICE_NOT_FOUND, startSerial FAIL_TO_START_SERIAL); anything else, or unset, means one is.
//  - "bestring.bbpos.device": "key=value;key=value" overriding the reader's information as
//    getDeviceInfo returns it. Keys and defaults: serialNumber=CHC2X0000000001,
//    firmwareVersion=1.0.0, terminalSettingVersion=1, emvKsn=88880000000000200001,
//    trackKsn=88880000000000200002, deviceTamperStatus=0x00000000, batteryPercentage=100,
//    batteryLevel=4.10. Versions installed through the stand-in BBDeviceOTAController win over both.
//  - "bestring.bbpos.card": the card presented, "key=value;key=value". The key "entry" says how:
//    swipe, bad_swipe, insert or tap; the card must be allowed by the check card mode asked for
//    (checkCard reads swipes only; chip and tap need startEmv). While the reader waits for a card it
//    looks at the setting every 100 ms, and it takes the card (clears the setting) when it reads it.
//      swipe: every other key is returned as the decoded swipe data (the keys of EmvSwipeData:
//        maskedPAN, expiryDate YYMM, serviceCode, cardholderName "LAST/FIRST", encTrack1,
//        encTrack2, ksn, formatID, ...); ksn defaults to the reader's trackKsn.
//      insert/tap: keys that are EMV tags in hex (e.g. 5A=4111111111111111, 5F24=281231,
//        82=1980, 9F26=...) are the card's data objects; expiryDate=YYMM gives 5F24 when it is not
//        set; maskedPAN defaults to 5A masked (first six and last four digits kept);
//        onlineMessageKsn defaults to the reader's emvKsn; encOnlineMessage defaults to all the
//        transaction's data objects, 5A and 57 included, enciphered with AES-128-CBC (key: the
//        first 16 bytes of SHA-256 of the KSN's hex text, IV zero, PKCS#7 padding).
//        "applications=Label A,Label B" on an inserted card with more than one label makes the
//        reader ask onRequestSelectApplication.
//  - "bestring.bbpos.nfcTag": the UID in hex (4, 7 or 10 bytes) of the tag held to the reader's
//    contactless antenna while NFC detection runs; unset or empty means none.
//
// Callback order it plays:
//  connect:     startUsb -> onUsbConnected (startSerial -> onSerialConnected); when already connected
//               onError INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE.
//  stop:        stopUsb -> onUsbDisconnected (stopSerial -> onSerialDisconnected).
//  info:        getDeviceInfo -> onReturnDeviceInfo; cancelCheckCard -> onReturnCancelCheckCardResult
//               (true unless the card is being processed online).
//  check card:  checkCard -> onWaitingForCard -> onReturnCheckCardResult(MSR | BAD_SWIPE, or NO_CARD
//               once checkCardTimeout seconds pass).
//  EMV:         startEmv -> onRequestSetAmount; setAmount -> onWaitingForCard,
//               onRequestDisplayText(PRESENT_CARD); then
//                 swipe: onReturnCheckCardResult(MSR | BAD_SWIPE), the end;
//                 insert: onRequestDisplayText(CARD_INSERTED), onRequestDisplayText(PROCESSING),
//                   [onRequestSelectApplication -> selectApplication], onRequestFinalConfirm ->
//                   sendFinalConfirmResult(true), then as tap from onRequestOnlineProcess
//                   (false: onRequestDisplayText(TRANSACTION_TERMINATED), onReturnTransactionResult
//                   TERMINATED);
//                 tap: onRequestDisplayText(PROCESSING), onRequestOnlineProcess(tlv) ->
//                   sendOnlineProcessResult(tlv) -> onReturnBatchData, onRequestDisplayText(APPROVED
//                   | DECLINED), onReturnTransactionResult(APPROVED when the answer's tag 8A is
//                   "3030", else DECLINED).
//               A wait that outlasts its timeout (setAmountTimeout, checkCardTimeout,
//               selectApplicationTimeout, finalConfirmTimeout, onlineProcessTimeout, in seconds)
//               ends with onRequestDisplayText(TIMEOUT), onReturnTransactionResult(TIMEOUT);
//               cancelSetAmount ends the wait for the amount with onReturnTransactionResult CANCELED.
//  NFC:         startNfcDetection -> onReturnNfcDetectCardResult(CARD_DETECTED, nfcCardUID) when a
//               tag not yet reported comes, then (CARD_REMOVED) when it goes, which ends detection;
//               stopNfcDetection -> onReturnNfcDataExchangeResult(true, ...), the session closed.
//  reset:       resetDevice -> onReturnDeviceInfo, onDeviceReset(true, RESET_COMMAND).
//  power down:  powerDown -> onPowerDown, onUsbDisconnected (or onSerialDisconnected).
//  A command while no reader is connected answers onError COMM_LINK_UNINITIALIZED; starting a
//  transaction during another, onError DEVICE_BUSY.
package com.bbpos.bbdevice;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class BBDeviceController {

    public interface BBDeviceControllerListener {
        void onUsbConnected();

        void onUsbDisconnected();

        void onSerialConnected();

        void onSerialDisconnected();

        void onReturnDeviceInfo(Hashtable<String, String> data);

        void onWaitingForCard(CheckCardMode checkCardMode);

        void onReturnCheckCardResult(CheckCardResult checkCardResult, Hashtable<String, String> decodeData);

        void onReturnCancelCheckCardResult(boolean isSuccess);

        void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> data);

        void onReturnCAPKList(List<CAPK> list);

        void onReturnCAPKDetail(CAPK capk);

        void onReturnCAPKLocation(String location);

        void onReturnUpdateCAPKResult(boolean isSuccess);

        void onReturnRemoveCAPKResult(boolean isSuccess);

        void onReturnEmvReportList(Hashtable<String, String> data);

        void onReturnEmvReport(String tlv);

        void onReturnTransactionResult(TransactionResult transactionResult);

        void onReturnBatchData(String tlv);

        void onReturnReversalData(String tlv);

        void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLength);

        void onReturnPowerOffIccResult(boolean isSuccess);

        void onReturnApduResult(boolean isSuccess, Hashtable<String, Object> data);

        void onReturnEmvCardDataResult(boolean isSuccess, String tlv);

        void onReturnEmvCardNumber(boolean isSuccess, String cardNumber);

        void onReturnUpdateTerminalSettingResult(TerminalSettingStatus terminalSettingStatus);

        void onReturnUpdateTerminalSettingsResult(Hashtable<String, TerminalSettingStatus> data);

        void onReturnReadTerminalSettingResult(Hashtable<String, Object> data);

        void onReturnReadAIDResult(Hashtable<String, Object> data);

        void onReturnUpdateAIDResult(Hashtable<String, Object> data);

        void onRequestSelectApplication(ArrayList<String> applications);

        void onRequestSetAmount();

        void onRequestOtherAmount(AmountInputType amountInputType);

        void onRequestOnlineProcess(String tlv);

        void onRequestTerminalTime();

        void onRequestDisplayText(DisplayText displayText, String text);

        void onRequestClearDisplay();

        void onRequestFinalConfirm();

        void onRequestAmountConfirm(Hashtable<String, String> data);

        void onReturnAmountConfirmResult(boolean isConfirmed);

        void onRequestPinEntry(PinEntrySource pinEntrySource);

        void onReturnPinEntryResult(PinEntryResult pinEntryResult, Hashtable<String, String> data);

        void onReturnSetPinPadButtonsResult(boolean isSuccess);

        void onReturnSetPinPadOrientationResult(boolean isSuccess);

        void onReturnAccessiblePINPadTouchEvent(PinPadTouchEvent pinPadTouchEvent);

        void onRequestDisplayAsterisk(String text, int count);

        void onRequestManualPanEntry(ManualPanEntryType manualPanEntryType);

        void onRequestSelectAccountType();

        void onReturnAccountSelectionResult(AccountSelectionResult accountSelectionResult, int selectedAccountType);

        void onReturnEnableAccountSelectionResult(boolean isSuccess);

        void onReturnDisableAccountSelectionResult(boolean isSuccess);

        void onReturnEnableInputAmountResult(boolean isSuccess);

        void onReturnDisableInputAmountResult(boolean isSuccess);

        void onReturnAmount(AmountInputResult amountInputResult, Hashtable<String, String> data);

        void onReturnEnableBluetoothResult(boolean isSuccess);

        void onReturnDisableBluetoothResult(boolean isSuccess);

        void onBTReturnScanResults(List<BluetoothDevice> devices);

        void onBTScanTimeout();

        void onBTScanStopped();

        void onBTConnected(BluetoothDevice bluetoothDevice);

        void onBTDisconnected();

        void onBTRequestPairing();

        void onReturnUpdateDisplaySettingsProgress(double percentage);

        void onReturnUpdateDisplaySettingsResult(boolean isSuccess, String message);

        void onReturnReadDisplaySettingsResult(boolean isSuccess, Hashtable<String, Object> data);

        void onReturnUpdateDisplayStringResult(boolean isSuccess, String message);

        void onReturnReadDisplayStringResult(boolean isSuccess, Hashtable<String, String> data);

        void onDeviceDisplayingPrompt();

        void onRequestKeypadResponse();

        void onReturnDisplayPromptResult(DisplayPromptResult displayPromptResult);

        void onReturnFunctionKey(FunctionKey functionKey);

        void onBatteryLow(BatteryStatus batteryStatus);

        void onDeviceHere(boolean isHere);

        void onError(Error error, String message);

        void onPowerDown();

        void onPowerButtonPressed();

        void onPowerConnected(PowerSource powerSource, BatteryStatus batteryStatus);

        void onPowerDisconnected(PowerSource powerSource);

        void onDeviceReset(boolean isSuccess, DeviceResetReason deviceResetReason);

        void onDeviceResetAlert(int seconds);

        void onEnterStandbyMode();

        void onReturnWatchdogTimerReset();

        void onReturnNfcDetectCardResult(NfcDetectCardResult nfcDetectCardResult, Hashtable<String, Object> data);

        void onReturnNfcDataExchangeResult(boolean isSuccess, Hashtable<String, String> data);

        void onReturnControlLEDResult(boolean isSuccess, String message);

        void onReturnVasResult(VASResult vasResult, Hashtable<String, Object> data);

        void onRequestStartEmv();

        void onWaitingReprintOrPrintNext();

        void onRequestPrintData(int index, boolean isReprint);

        void onPrintDataCancelled();

        void onPrintDataEnd();

        void onReturnPrintResult(PrintResult printResult);

        void onBarcodeReaderConnected();

        void onBarcodeReaderDisconnected();

        void onReturnBarcode(String barcode);

        void onRequestDisplayLEDIndicator(ContactlessStatus contactlessStatus);

        void onRequestProduceAudioTone(ContactlessStatusTone contactlessStatusTone);

        void onSessionInitialized();

        void onSessionError(SessionError sessionError, String message);

        void onReturnDebugLog(Hashtable<String, Object> data);

        void onHardwareFunctionalTestResult(int group, int test, String message);

        void onRequestVirtuCryptPEDIResponse(boolean isSuccess, Hashtable<String, String> data);

        void onReturnVirtuCryptPEDICommandResult(boolean isSuccess, Hashtable<String, String> data);

        void onRequestVirtuCryptPEDKResponse(boolean isSuccess, Hashtable<String, String> data);

        void onReturnVirtuCryptPEDKCommandResult(boolean isSuccess, Hashtable<String, String> data);
    }

    public enum CheckCardMode {
        SWIPE,
        INSERT,
        TAP,
        SWIPE_OR_INSERT,
        SWIPE_OR_TAP,
        INSERT_OR_TAP,
        SWIPE_OR_INSERT_OR_TAP
    }

    public enum CheckCardResult {
        NO_CARD,
        MSR,
        BAD_SWIPE
    }

    public enum TransactionResult {
        APPROVED,
        DECLINED,
        TERMINATED,
        CANCELED,
        TIMEOUT
    }

    public enum TransactionType {
        GOODS
    }

    public enum EmvOption {
        START
    }

    public enum CurrencyCharacter {
        DOLLAR,
        EURO,
        POUND
    }

    public enum DisplayText {
        APPROVED,
        CALL_YOUR_BANK,
        DECLINED,
        ENTER_AMOUNT,
        ENTER_PIN,
        INCORRECT_PIN,
        INSERT_CARD,
        NOT_ACCEPTED,
        PIN_OK,
        PLEASE_WAIT,
        REMOVE_CARD,
        USE_MAG_STRIPE,
        TRY_AGAIN,
        REFER_TO_YOUR_PAYMENT_DEVICE,
        TRANSACTION_TERMINATED,
        PROCESSING,
        LAST_PIN_TRY,
        SELECT_ACCOUNT,
        APPROVED_PLEASE_SIGN,
        AUTHORISING,
        INSERT_OR_SWIPE_CARD,
        MULTIPLE_CARDS_DETECTED,
        TIMEOUT,
        APPLICATION_EXPIRED,
        FINAL_CONFIRM,
        SHOW_THANK_YOU,
        PIN_TRY_LIMIT_EXCEEDED,
        PRESENT_CARD,
        PRESENT_CARD_AGAIN,
        INSERT_SWIPE_OR_TRY_ANOTHER_CARD,
        CARD_INSERTED,
        CARD_REMOVED,
        NOT_ICC_CARD,
        CARD_ERROR,
        CTL_APP_NOT_SUPPORTED,
        CTL_NO_EMV_APPS,
        CTL_TRANSACTION_LIMIT_EXCEEDED,
        NO_EMV_APPS,
        INVALID_INPUT,
        TOO_MANY_TAPS
    }

    public enum Error {
        BLUETOOTH_PERMISSION_DENIED,
        CASHBACK_NOT_SUPPORTED,
        CHANNEL_BUFFER_FULL,
        CMD_NOT_AVAILABLE,
        COMM_ERROR,
        COMM_LINK_UNINITIALIZED,
        DEVICE_BUSY,
        FAIL_TO_START_AUDIO,
        FAIL_TO_START_BT,
        FAIL_TO_START_SERIAL,
        FAIL_TO_START_USB,
        HARDWARE_NOT_SUPPORTED,
        INPUT_INVALID,
        INPUT_INVALID_FORMAT,
        INPUT_OUT_OF_RANGE,
        INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE,
        UNKNOWN,
        USB_DEVICE_NOT_FOUND,
        USB_DEVICE_PERMISSION_DENIED,
        USB_NOT_SUPPORTED,
        VOLUME_WARNING_NOT_ACCEPTED
    }

    public enum NfcDetectCardResult {
        CARD_DETECTED,
        CARD_REMOVED
    }

    public enum DeviceResetReason {
        RESET_COMMAND
    }

    public enum ConnectionMode {
        NONE(0),
        USB(1),
        SERIAL(2);

        private final int value;

        ConnectionMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    // Parameter types of listener callbacks that the stand-in reader never makes (no PIN pad,
    // printer, Bluetooth, battery alarm, display or key events): they carry no constants.

    public enum TerminalSettingStatus {
    }

    public enum AmountInputType {
    }

    public enum AmountInputResult {
    }

    public enum PinPadTouchEvent {
    }

    public enum PinEntrySource {
    }

    public enum PinEntryResult {
    }

    public enum PrintResult {
    }

    public enum AccountSelectionResult {
    }

    public enum ManualPanEntryType {
    }

    public enum BatteryStatus {
    }

    public enum PowerSource {
    }

    public enum ContactlessStatus {
    }

    public enum ContactlessStatusTone {
    }

    public enum SessionError {
    }

    public enum VASResult {
    }

    public enum DisplayPromptResult {
    }

    public enum FunctionKey {
    }

    static final String ATTACHED_PROPERTY = "bestring.bbpos.attached";
    static final String DEVICE_PROPERTY = "bestring.bbpos.device";
    static final String CARD_PROPERTY = "bestring.bbpos.card";
    static final String NFC_TAG_PROPERTY = "bestring.bbpos.nfcTag";

    private static final String TAG = "BBDeviceController";
    private static final String API_VERSION = "stand-in 1.0";
    private static final long POLL_MS = 100;
    private static final long RESTART_MS = 3000;

    private static final String TAG_MASKED_PAN = "DF8F01";
    private static final String TAG_ONLINE_MESSAGE_KSN = "DF8F02";
    private static final String TAG_ENC_ONLINE_MESSAGE = "DF8F03";

    private static final Map<String, String> DEFAULT_DEVICE_INFO = new LinkedHashMap<>();

    static {
        DEFAULT_DEVICE_INFO.put("serialNumber", "CHC2X0000000001");
        DEFAULT_DEVICE_INFO.put("firmwareVersion", "1.0.0");
        DEFAULT_DEVICE_INFO.put("terminalSettingVersion", "1");
        DEFAULT_DEVICE_INFO.put("emvKsn", "88880000000000200001");
        DEFAULT_DEVICE_INFO.put("trackKsn", "88880000000000200002");
        DEFAULT_DEVICE_INFO.put("deviceTamperStatus", "0x00000000");
        DEFAULT_DEVICE_INFO.put("batteryPercentage", "100");
        DEFAULT_DEVICE_INFO.put("batteryLevel", "4.10");
    }

    private enum Phase {
        IDLE,
        CHECK_CARD,
        EMV_SET_AMOUNT,
        EMV_WAIT_CARD,
        EMV_SELECT_APPLICATION,
        EMV_FINAL_CONFIRM,
        EMV_ONLINE
    }

    private interface Call {
        void on(BBDeviceControllerListener listener);
    }

    private static BBDeviceController instance;
    private static volatile boolean debugLog;
    private static String lastWarning;

    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile BBDeviceControllerListener listener;

    private ConnectionMode connection = ConnectionMode.NONE;
    /** The link to open once a restart is over (a USB session outlives the restart). */
    private ConnectionMode pending = ConnectionMode.NONE;
    private boolean restarting;
    private final Map<String, String> installed = new HashMap<>();

    private Phase phase = Phase.IDLE;
    /** Counts every change of phase, so waits and timeouts of an earlier phase lapse. */
    private int step;
    private CheckCardMode mode;
    private Hashtable<String, Object> emvInput;
    private String amount;
    private String currencyCode;
    private Map<String, String> card;
    private ArrayList<String> applications;
    private String selectedApplication;
    private String onlineClearTags;

    private int nfcSession;
    private boolean nfcDetecting;
    private String nfcReported;
    private int nfcReportedSession;

    private BBDeviceController() {
    }

    /**
     * The context is not used here; the SDK's controller needs it to reach Android's USB and
     * Bluetooth services.
     */
    public static synchronized BBDeviceController getInstance(Context context, BBDeviceControllerListener listener) {
        if (instance == null) {
            instance = new BBDeviceController();
        }
        instance.listener = listener;
        return instance;
    }

    public static void setDebugLogEnabled(boolean enabled) {
        debugLog = enabled;
    }

    /**
     * Always gives this fixed text; the SDK gives its own version.
     */
    public static String getApiVersion() {
        return API_VERSION;
    }

    public synchronized ConnectionMode getConnectionMode() {
        return connection;
    }

    public synchronized void startUsb() {
        start(ConnectionMode.USB);
    }

    public synchronized void startSerial() {
        start(ConnectionMode.SERIAL);
    }

    public synchronized void stopUsb() {
        stop(ConnectionMode.USB);
    }

    public synchronized void stopSerial() {
        stop(ConnectionMode.SERIAL);
    }

    public synchronized void getDeviceInfo() {
        if (!connected("getDeviceInfo")) {
            return;
        }
        final Hashtable<String, String> info = deviceInfo();
        deliver(l -> l.onReturnDeviceInfo(info));
    }

    public synchronized void checkCard(Hashtable<String, Object> data) {
        if (!connected("checkCard") || !idle("checkCard")) {
            return;
        }
        Object wanted = data != null ? data.get("checkCardMode") : null;
        final CheckCardMode checkCardMode = wanted instanceof CheckCardMode ? (CheckCardMode) wanted : CheckCardMode.SWIPE;
        int s = enter(Phase.CHECK_CARD);
        mode = checkCardMode;
        deliver(l -> l.onWaitingForCard(checkCardMode));
        watchCard(s);
        after(s, seconds(data, "checkCardTimeout"), () -> {
            leave();
            deliver(l -> l.onReturnCheckCardResult(CheckCardResult.NO_CARD, null));
        });
    }

    public synchronized void startEmv(Hashtable<String, Object> data) {
        if (!connected("startEmv") || !idle("startEmv")) {
            return;
        }
        Object wanted = data != null ? data.get("checkCardMode") : null;
        if (!(wanted instanceof CheckCardMode)) {
            error(Error.INPUT_INVALID, "startEmv needs a checkCardMode");
            return;
        }
        int s = enter(Phase.EMV_SET_AMOUNT);
        mode = (CheckCardMode) wanted;
        emvInput = new Hashtable<>(data);
        deliver(BBDeviceControllerListener::onRequestSetAmount);
        after(s, seconds(emvInput, "setAmountTimeout"), this::timedOut);
    }

    public synchronized boolean setAmount(Hashtable<String, Object> data) {
        if (connection == ConnectionMode.NONE || phase != Phase.EMV_SET_AMOUNT || data == null) {
            return false;
        }
        String value = text(data.get("amount"));
        String cashback = text(data.get("cashbackAmount"));
        String currency = text(data.get("currencyCode"));
        if (!isAmount(value) || (cashback != null && !isAmount(cashback))
                || (currency != null && !currency.matches("\\d{3}"))) {
            return false;
        }
        amount = value;
        currencyCode = currency;
        int s = enter(Phase.EMV_WAIT_CARD);
        final CheckCardMode checkCardMode = mode;
        deliver(l -> l.onWaitingForCard(checkCardMode));
        deliver(l -> l.onRequestDisplayText(DisplayText.PRESENT_CARD, ""));
        watchCard(s);
        after(s, seconds(emvInput, "checkCardTimeout"), this::timedOut);
        return true;
    }

    public synchronized void cancelSetAmount() {
        if (!connected("cancelSetAmount") || phase != Phase.EMV_SET_AMOUNT) {
            return;
        }
        leave();
        deliver(l -> l.onReturnTransactionResult(TransactionResult.CANCELED));
    }

    public synchronized void cancelCheckCard() {
        if (!connected("cancelCheckCard")) {
            return;
        }
        final boolean cancelled = phase != Phase.EMV_ONLINE;
        if (cancelled && phase != Phase.IDLE) {
            leave();
        }
        deliver(l -> l.onReturnCancelCheckCardResult(cancelled));
    }

    public synchronized void selectApplication(int index) {
        if (!connected("selectApplication")) {
            return;
        }
        if (phase != Phase.EMV_SELECT_APPLICATION) {
            error(Error.CMD_NOT_AVAILABLE, "selectApplication: no application selection was asked for");
            return;
        }
        if (index < 0 || index >= applications.size()) {
            error(Error.INPUT_OUT_OF_RANGE, "selectApplication: no application " + index);
            return;
        }
        selectedApplication = applications.get(index);
        askFinalConfirm();
    }

    public synchronized void cancelSelectApplication() {
        if (!connected("cancelSelectApplication") || phase != Phase.EMV_SELECT_APPLICATION) {
            return;
        }
        finish(TransactionResult.CANCELED, DisplayText.TRANSACTION_TERMINATED, null);
    }

    /** The stand-in reader never asks for a PIN, so there is never a PIN entry to cancel. */
    public synchronized void cancelPinEntry() {
        log("cancelPinEntry: no PIN entry is pending");
    }

    public synchronized void sendFinalConfirmResult(boolean isConfirmed) {
        if (!connected("sendFinalConfirmResult")) {
            return;
        }
        if (phase != Phase.EMV_FINAL_CONFIRM) {
            error(Error.CMD_NOT_AVAILABLE, "sendFinalConfirmResult: no final confirmation was asked for");
            return;
        }
        if (isConfirmed) {
            goOnline();
        } else {
            finish(TransactionResult.TERMINATED, DisplayText.TRANSACTION_TERMINATED, null);
        }
    }

    public synchronized void sendOnlineProcessResult(String tlv) {
        if (!connected("sendOnlineProcessResult")) {
            return;
        }
        if (phase != Phase.EMV_ONLINE) {
            error(Error.CMD_NOT_AVAILABLE, "sendOnlineProcessResult: no online process was asked for");
            return;
        }
        // Only tag 8A decides the outcome here. In an EMV transaction, the issuer's answer goes
        // back to the card, and the card's second GENERATE AC can still decline an issuer
        // approval.
        String responseCode = decodeTlv(tlv).get("8A");
        boolean approved = "3030".equals(responseCode);
        String batch = onlineClearTags + (responseCode != null ? tlv("8A", hexToBytes(responseCode)) : "");
        finish(approved ? TransactionResult.APPROVED : TransactionResult.DECLINED,
                approved ? DisplayText.APPROVED : DisplayText.DECLINED, batch);
    }

    public synchronized void startNfcDetection(Hashtable<String, Object> data) {
        if (!connected("startNfcDetection")) {
            return;
        }
        final int session = ++nfcSession;
        nfcDetecting = true;
        main.post(new Runnable() {
            @Override
            public void run() {
                synchronized (BBDeviceController.this) {
                    if (session != nfcSession || !nfcDetecting) {
                        return;
                    }
                    final String uid = tagUid(System.getProperty(NFC_TAG_PROPERTY));
                    if (nfcReported != null && !nfcReported.equals(uid)) {
                        final String gone = nfcReported;
                        boolean reportedHere = nfcReportedSession == session;
                        nfcReported = null;
                        if (reportedHere) {
                            nfcDetecting = false;
                            final Hashtable<String, Object> removed = new Hashtable<>();
                            removed.put("nfcCardUID", gone);
                            deliver(l -> l.onReturnNfcDetectCardResult(NfcDetectCardResult.CARD_REMOVED, removed));
                            return;
                        }
                    }
                    if (uid != null && nfcReported == null) {
                        nfcReported = uid;
                        nfcReportedSession = session;
                        final Hashtable<String, Object> detected = new Hashtable<>();
                        detected.put("nfcCardUID", uid);
                        deliver(l -> l.onReturnNfcDetectCardResult(NfcDetectCardResult.CARD_DETECTED, detected));
                    }
                    main.postDelayed(this, POLL_MS);
                }
            }
        });
    }

    /** Ends NFC detection at once; a removal timeout in the data is not waited for. */
    public synchronized void stopNfcDetection(Hashtable<String, Object> data) {
        if (!connected("stopNfcDetection")) {
            return;
        }
        nfcSession++;
        nfcDetecting = false;
        final Hashtable<String, String> result = new Hashtable<>();
        result.put("nfcDetection", "stopped");
        deliver(l -> l.onReturnNfcDataExchangeResult(true, result));
    }

    public synchronized void resetDevice() {
        if (!connected("resetDevice")) {
            return;
        }
        leave();
        nfcSession++;
        nfcDetecting = false;
        final Hashtable<String, String> info = deviceInfo();
        deliver(l -> l.onReturnDeviceInfo(info));
        deliver(l -> l.onDeviceReset(true, DeviceResetReason.RESET_COMMAND));
    }

    public synchronized void powerDown() {
        if (!connected("powerDown")) {
            return;
        }
        pending = ConnectionMode.NONE;
        deliver(BBDeviceControllerListener::onPowerDown);
        disconnect();
    }

    /**
     * Stand-in plumbing for ota.BBDeviceOTAController: the reader's information as it is now, or
     * null while no reader is connected.
     */
    public synchronized Hashtable<String, String> currentDeviceInfo() {
        return connection == ConnectionMode.NONE ? null : deviceInfo();
    }

    /**
     * Stand-in plumbing for ota.BBDeviceOTAController: writes an installed version
     * ("firmwareVersion" or "terminalSettingVersion") into the reader. New firmware restarts the
     * reader: the link drops, and a USB link comes back by itself once the reader is up again.
     */
    public synchronized void install(String key, String version) {
        installed.put(key, version);
        if ("firmwareVersion".equals(key) && connection != ConnectionMode.NONE) {
            restart();
        }
    }

    /**
     * Decodes BER-TLV data objects given in hex into a table keyed by tag in upper-case hex, with
     * the value in hex; the contents of constructed objects are decoded too. The stand-in's own
     * objects come back under their names: maskedPAN (text), onlineMessageKsn and
     * encOnlineMessage (hex). Decoding stops at the first malformed object.
     */
    public static Hashtable<String, String> decodeTlv(String tlv) {
        Hashtable<String, String> objects = new Hashtable<>();
        byte[] bytes = tlv != null ? hexToBytes(tlv.replaceAll("\\s", "")) : null;
        if (bytes != null) {
            decode(bytes, 0, bytes.length, objects);
        }
        return objects;
    }

    private void start(ConnectionMode wanted) {
        log("start " + wanted);
        if (connection != ConnectionMode.NONE) {
            error(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "The reader is already connected over " + connection);
            return;
        }
        if (restarting) {
            pending = wanted;
            return;
        }
        if (!attached()) {
            error(wanted == ConnectionMode.USB ? Error.USB_DEVICE_NOT_FOUND : Error.FAIL_TO_START_SERIAL,
                    "No card reader is attached");
            return;
        }
        connect(wanted);
    }

    private void stop(ConnectionMode link) {
        log("stop " + link);
        if (pending == link) {
            pending = ConnectionMode.NONE;
        }
        if (connection == link) {
            disconnect();
        }
    }

    private void connect(final ConnectionMode link) {
        connection = link;
        leave();
        deliver(l -> {
            if (link == ConnectionMode.USB) {
                l.onUsbConnected();
            } else {
                l.onSerialConnected();
            }
        });
    }

    private void disconnect() {
        final ConnectionMode link = connection;
        connection = ConnectionMode.NONE;
        leave();
        nfcSession++;
        nfcDetecting = false;
        deliver(l -> {
            if (link == ConnectionMode.USB) {
                l.onUsbDisconnected();
            } else {
                l.onSerialDisconnected();
            }
        });
    }

    private void restart() {
        restarting = true;
        pending = connection == ConnectionMode.USB ? ConnectionMode.USB : ConnectionMode.NONE;
        disconnect();
        main.postDelayed(() -> {
            synchronized (BBDeviceController.this) {
                restarting = false;
                ConnectionMode link = pending;
                pending = ConnectionMode.NONE;
                if (link != ConnectionMode.NONE && attached()) {
                    connect(link);
                }
            }
        }, RESTART_MS);
    }

    private boolean connected(String command) {
        log(command);
        if (connection == ConnectionMode.NONE) {
            error(Error.COMM_LINK_UNINITIALIZED, command + ": the card reader is not connected");
            return false;
        }
        return true;
    }

    private boolean idle(String command) {
        if (phase != Phase.IDLE) {
            error(Error.DEVICE_BUSY, command + ": a transaction is in progress (" + phase + ")");
            return false;
        }
        return true;
    }

    private int enter(Phase next) {
        phase = next;
        return ++step;
    }

    private void leave() {
        enter(Phase.IDLE);
        mode = null;
        emvInput = null;
        amount = null;
        currencyCode = null;
        card = null;
        applications = null;
        selectedApplication = null;
        onlineClearTags = null;
    }

    private void finish(final TransactionResult result, final DisplayText display, final String batch) {
        leave();
        if (batch != null) {
            deliver(l -> l.onReturnBatchData(batch));
        }
        deliver(l -> l.onRequestDisplayText(display, ""));
        deliver(l -> l.onReturnTransactionResult(result));
    }

    private void timedOut() {
        finish(TransactionResult.TIMEOUT, DisplayText.TIMEOUT, null);
    }

    /** Runs action on the main looper after the given seconds, unless the phase has moved on. */
    private void after(final int s, long seconds, final Runnable action) {
        if (seconds <= 0) {
            return;
        }
        main.postDelayed(() -> {
            synchronized (BBDeviceController.this) {
                if (step == s) {
                    action.run();
                }
            }
        }, seconds * 1000);
    }

    private void watchCard(final int s) {
        main.post(new Runnable() {
            @Override
            public void run() {
                synchronized (BBDeviceController.this) {
                    if (step == s && !readCard()) {
                        main.postDelayed(this, POLL_MS);
                    }
                }
            }
        });
    }

    /** Reads the card of the setting when one is there that the current mode accepts. */
    private boolean readCard() {
        String setting = System.getProperty(CARD_PROPERTY);
        Map<String, String> presented = parseSetting(setting);
        String entry = presented.remove("entry");
        if (entry == null) {
            if (!presented.isEmpty()) {
                warnOnce(CARD_PROPERTY + " has no entry (swipe, bad_swipe, insert or tap): " + setting);
            }
            return false;
        }
        entry = entry.toLowerCase(Locale.US);
        boolean swipe = entry.equals("swipe") || entry.equals("bad_swipe");
        boolean accepted;
        if (swipe) {
            accepted = mode.name().contains("SWIPE");
        } else if (entry.equals("insert")) {
            accepted = phase == Phase.EMV_WAIT_CARD && mode.name().contains("INSERT");
        } else if (entry.equals("tap")) {
            accepted = phase == Phase.EMV_WAIT_CARD && mode.name().contains("TAP");
        } else {
            warnOnce(CARD_PROPERTY + " has an unknown entry: " + entry);
            return false;
        }
        if (!accepted) {
            return false;
        }
        System.clearProperty(CARD_PROPERTY);
        log("card read: " + entry);
        if (entry.equals("bad_swipe")) {
            leave();
            deliver(l -> l.onReturnCheckCardResult(CheckCardResult.BAD_SWIPE, null));
        } else if (swipe) {
            final Hashtable<String, String> decodeData = new Hashtable<>(presented);
            if (!decodeData.containsKey("ksn")) {
                decodeData.put("ksn", deviceInfo().get("trackKsn"));
            }
            leave();
            deliver(l -> l.onReturnCheckCardResult(CheckCardResult.MSR, decodeData));
        } else if (entry.equals("insert")) {
            card = presented;
            deliver(l -> l.onRequestDisplayText(DisplayText.CARD_INSERTED, ""));
            deliver(l -> l.onRequestDisplayText(DisplayText.PROCESSING, ""));
            applications = new ArrayList<>();
            String labels = presented.get("applications");
            if (labels != null) {
                for (String label : labels.split(",")) {
                    if (!label.trim().isEmpty()) {
                        applications.add(label.trim());
                    }
                }
            }
            if (applications.size() > 1) {
                int s = enter(Phase.EMV_SELECT_APPLICATION);
                final ArrayList<String> offered = new ArrayList<>(applications);
                deliver(l -> l.onRequestSelectApplication(offered));
                after(s, seconds(emvInput, "selectApplicationTimeout"), this::timedOut);
            } else {
                selectedApplication = applications.isEmpty() ? null : applications.get(0);
                askFinalConfirm();
            }
        } else {
            card = presented;
            deliver(l -> l.onRequestDisplayText(DisplayText.PROCESSING, ""));
            goOnline();
        }
        return true;
    }

    private void askFinalConfirm() {
        int s = enter(Phase.EMV_FINAL_CONFIRM);
        deliver(BBDeviceControllerListener::onRequestFinalConfirm);
        after(s, seconds(emvInput, "finalConfirmTimeout"), this::timedOut);
    }

    private void goOnline() {
        int s = enter(Phase.EMV_ONLINE);
        final String tlv = onlineMessage();
        deliver(l -> l.onRequestOnlineProcess(tlv));
        after(s, seconds(emvInput, "onlineProcessTimeout"), this::timedOut);
    }

    /**
     * The online message of the card being read: its data objects in the clear (5A and 57
     * excepted), the transaction's amount, currency, date, time and type, then the stand-in's own
     * objects maskedPAN, onlineMessageKsn and encOnlineMessage.
     */
    private String onlineMessage() {
        // No cryptogram is computed here: 9F26 and the card's other data objects appear only when
        // the setting gives them, while a real EMV card generates its cryptogram anew for each
        // transaction.
        Map<String, String> objects = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : card.entrySet()) {
            String value = e.getValue().replaceAll("\\s", "");
            if (isTag(e.getKey()) && hexToBytes(value) != null) {
                objects.put(e.getKey().toUpperCase(Locale.US), value.toUpperCase(Locale.US));
            }
        }
        String expiry = card.get("expiryDate");
        if (!objects.containsKey("5F24") && expiry != null && expiry.matches("\\d{4}")) {
            objects.put("5F24", expiry + lastDayOfMonth(expiry));
        }
        if (selectedApplication != null) {
            objects.put("50", bytesToHex(selectedApplication.getBytes(StandardCharsets.US_ASCII)));
        }
        if (amount != null) {
            String minor = new BigDecimal(amount).movePointRight(2).setScale(0, RoundingMode.HALF_UP).toPlainString();
            objects.put("9F02", String.format(Locale.US, "%12s", minor).replace(' ', '0'));
        }
        if (currencyCode != null) {
            objects.put("5F2A", "0" + currencyCode);
        }
        String terminalTime = text(emvInput.get("terminalTime"));
        if (terminalTime == null || !terminalTime.matches("\\d{12}")) {
            terminalTime = new SimpleDateFormat("yyMMddHHmmss", Locale.US).format(new Date());
        }
        objects.put("9A", terminalTime.substring(0, 6));
        objects.put("9F21", terminalTime.substring(6));
        objects.put("9C", "00");

        StringBuilder clear = new StringBuilder();
        StringBuilder all = new StringBuilder();
        for (Map.Entry<String, String> e : objects.entrySet()) {
            String object = tlv(e.getKey(), hexToBytes(e.getValue()));
            all.append(object);
            if (!e.getKey().equals("5A") && !e.getKey().equals("57")) {
                clear.append(object);
            }
        }
        onlineClearTags = clear.toString();

        String maskedPAN = card.get("maskedPAN");
        if (maskedPAN == null && objects.containsKey("5A")) {
            maskedPAN = mask(objects.get("5A"));
        }
        String ksn = card.get("onlineMessageKsn");
        if (ksn == null) {
            ksn = deviceInfo().get("emvKsn");
        }
        String enc = card.get("encOnlineMessage");
        if (enc == null) {
            enc = encipher(all.toString(), ksn);
        }
        StringBuilder message = new StringBuilder(clear);
        if (maskedPAN != null) {
            message.append(tlv(TAG_MASKED_PAN, maskedPAN.getBytes(StandardCharsets.US_ASCII)));
        }
        byte[] ksnBytes = hexToBytes(ksn);
        if (ksnBytes != null) {
            message.append(tlv(TAG_ONLINE_MESSAGE_KSN, ksnBytes));
        }
        byte[] encBytes = hexToBytes(enc);
        if (encBytes != null) {
            message.append(tlv(TAG_ENC_ONLINE_MESSAGE, encBytes));
        }
        return message.toString();
    }

    private Hashtable<String, String> deviceInfo() {
        Hashtable<String, String> info = new Hashtable<>(DEFAULT_DEVICE_INFO);
        info.putAll(parseSetting(System.getProperty(DEVICE_PROPERTY)));
        info.putAll(installed);
        return info;
    }

    private static boolean attached() {
        return !"false".equalsIgnoreCase(String.valueOf(System.getProperty(ATTACHED_PROPERTY)).trim());
    }

    private void error(final Error error, final String message) {
        Log.w(TAG, error + ": " + message);
        deliver(l -> l.onError(error, message));
    }

    private void deliver(final Call call) {
        main.post(() -> {
            BBDeviceControllerListener l = listener;
            if (l != null) {
                call.on(l);
            }
        });
    }

    private static void log(String message) {
        if (debugLog) {
            Log.d(TAG, message);
        }
    }

    /** Settings are looked at every poll, so a bad one is reported once, not at every look. */
    private static synchronized void warnOnce(String message) {
        if (!message.equals(lastWarning)) {
            lastWarning = message;
            Log.w(TAG, message);
        }
    }

    private static long seconds(Map<String, Object> data, String key) {
        String value = data != null ? text(data.get(key)) : null;
        if (value == null) {
            return 0;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String text(Object value) {
        return value != null ? value.toString() : null;
    }

    private static boolean isAmount(String value) {
        if (value == null) {
            return false;
        }
        try {
            BigDecimal number = new BigDecimal(value);
            return number.signum() >= 0 && number.scale() <= 2;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** "key=value;key=value" into an ordered map; blanks around keys and values are dropped. */
    private static Map<String, String> parseSetting(String setting) {
        Map<String, String> values = new LinkedHashMap<>();
        if (setting == null) {
            return values;
        }
        for (String pair : setting.split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String key = pair.substring(0, eq).trim();
                String value = pair.substring(eq + 1).trim();
                if (!key.isEmpty()) {
                    values.put(key, value);
                }
            }
        }
        return values;
    }

    private static String tagUid(String setting) {
        if (setting == null) {
            return null;
        }
        String uid = setting.replaceAll("[\\s:]", "").toUpperCase(Locale.US);
        if (uid.isEmpty()) {
            return null;
        }
        if (!uid.matches("[0-9A-F]+") || (uid.length() != 8 && uid.length() != 14 && uid.length() != 20)) {
            warnOnce(NFC_TAG_PROPERTY + " is not a 4, 7 or 10 byte UID in hex, so no tag is there: " + setting);
            return null;
        }
        return uid;
    }

    private static boolean isTag(String key) {
        if (!key.matches("(?i)[0-9a-f]{2}([0-9a-f]{2}){0,2}")) {
            return false;
        }
        byte[] tag = hexToBytes(key);
        if ((tag[0] & 0x1F) != 0x1F) {
            return tag.length == 1;
        }
        for (int i = 1; i < tag.length - 1; i++) {
            if ((tag[i] & 0x80) == 0) {
                return false;
            }
        }
        return tag.length > 1 && (tag[tag.length - 1] & 0x80) == 0;
    }

    private static String lastDayOfMonth(String yymm) {
        SimpleDateFormat format = new SimpleDateFormat("yyMM", Locale.US);
        format.setLenient(false);
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(format.parse(yymm));
            return String.format(Locale.US, "%02d", calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        } catch (ParseException e) {
            return "31";
        }
    }

    private static String mask(String panHex) {
        String pan = panHex.toUpperCase(Locale.US).replaceAll("F+$", "");
        if (pan.length() < 10) {
            return pan;
        }
        StringBuilder masked = new StringBuilder(pan.substring(0, 6));
        for (int i = 6; i < pan.length() - 4; i++) {
            masked.append('X');
        }
        return masked.append(pan.substring(pan.length() - 4)).toString();
    }

    private static String encipher(String messageHex, String ksn) {
        try {
            // A real reader's KSN names a DUKPT key derived from a base key held in the device;
            // here the key comes from the KSN text alone, with no base key.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(String.valueOf(ksn).getBytes(StandardCharsets.US_ASCII));
            byte[] key = new byte[16];
            System.arraycopy(digest, 0, key, 0, key.length);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
            return bytesToHex(cipher.doFinal(hexToBytes(messageHex)));
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException("AES is not available", e);
        }
    }

    private static String tlv(String tagHex, byte[] value) {
        StringBuilder object = new StringBuilder(tagHex);
        int length = value.length;
        if (length < 0x80) {
            object.append(String.format(Locale.US, "%02X", length));
        } else if (length < 0x100) {
            object.append(String.format(Locale.US, "81%02X", length));
        } else {
            object.append(String.format(Locale.US, "82%04X", length));
        }
        return object.append(bytesToHex(value)).toString();
    }

    private static void decode(byte[] bytes, int from, int to, Hashtable<String, String> objects) {
        int i = from;
        while (i < to) {
            if (bytes[i] == 0x00 || bytes[i] == (byte) 0xFF) {
                i++;
                continue;
            }
            int tagStart = i;
            boolean constructed = (bytes[i] & 0x20) != 0;
            if ((bytes[i] & 0x1F) == 0x1F) {
                do {
                    i++;
                } while (i < to && (bytes[i] & 0x80) != 0);
            }
            i++;
            if (i >= to) {
                return;
            }
            String tag = bytesToHex(java.util.Arrays.copyOfRange(bytes, tagStart, i));
            int length = bytes[i++] & 0xFF;
            if (length == 0x80 || length > 0x83) {
                return;
            }
            if (length > 0x80) {
                int count = length & 0x7F;
                if (i + count > to) {
                    return;
                }
                length = 0;
                for (int k = 0; k < count; k++) {
                    length = (length << 8) | (bytes[i++] & 0xFF);
                }
            }
            if (i + length > to) {
                return;
            }
            byte[] value = java.util.Arrays.copyOfRange(bytes, i, i + length);
            if (tag.equals(TAG_MASKED_PAN)) {
                objects.put("maskedPAN", new String(value, StandardCharsets.US_ASCII));
            } else if (tag.equals(TAG_ONLINE_MESSAGE_KSN)) {
                objects.put("onlineMessageKsn", bytesToHex(value));
            } else if (tag.equals(TAG_ENC_ONLINE_MESSAGE)) {
                objects.put("encOnlineMessage", bytesToHex(value));
            } else {
                objects.put(tag, bytesToHex(value));
                if (constructed) {
                    decode(bytes, i, i + length, objects);
                }
            }
            i += length;
        }
    }

    private static byte[] hexToBytes(String hex) {
        if (hex == null || hex.length() % 2 != 0 || !hex.matches("[0-9A-Fa-f]*")) {
            return null;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(String.format(Locale.US, "%02X", b & 0xFF));
        }
        return hex.toString();
    }
}
