/*
 * Sends diagnostic event records from the point-of-sale app to Firebase Realtime Database, but
 * only while a remote switch or this device's opt-in flag is true. A lazily created singleton
 * attaches three value listeners at construction: the global switch, the per-device opt-in flag
 * and a list of shard database URLs. Every logEvent overload ends in the Context-taking variant,
 * which wraps the caller's payload with device, clerk, page and card-reader state and writes it to
 * a shard picked from a random three-digit suffix. The shopping-cart overload and logResponse only
 * build payloads before delegating. setDeviceId must run before the first getInstance, because the
 * opt-in path is fixed in the constructor.
 */
package com.garbevia.bestring.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.format.Formatter;
import android.util.Log;

import com.bbpos.bbdevice.BBDeviceController;
import com.garbevia.bestring.BestRingApp;
import com.garbevia.bestring.activities.MenuActivity;
import com.garbevia.bestring.enums.TenderType;
import com.garbevia.bestring.models.Order;
import com.garbevia.bestring.models.OrderPayment;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.webservices.VolleyHelper;
import com.garbevia.tools.devices.FCSDeviceManager;
import com.garbevia.tools.devices.impl.EmvSwipeReader;
import com.garbevia.tools.devices.impl.RFIDPeripheral;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseLogUtils {

    private static final String TAG = MenuActivity.class.getName();

    private static FirebaseLogUtils sInstance;

    /**
     * Both flags start false and are only set by the listeners, so events logged before the first
     * snapshot arrives are dropped.
     */
    private boolean enableFirebaseLog = false;
    private boolean optInFirebaseLog = false;

    private DatabaseReference logSwitchRef;
    private DatabaseReference optInRef;
    private DatabaseReference shardingListRef;

    /**
     * Static cache of the "logs" reference per database URL, so each shard's FirebaseDatabase
     * instance is looked up once and reused by getLogRef.
     */
    private static Map<String, DatabaseReference> logRefs = new HashMap<>();

    /**
     * Replaced as a whole by the sharding listener rather than edited in place, so getLogRef reads
     * either the old list or the new one in full.
     */
    private ArrayList<String> shardingList = new ArrayList<>();

    private static String deviceId = "";
    /**
     * Only affects the opt-in path if called before getInstance first creates the singleton; later
     * calls change nothing already listened to.
     */
    public static void setDeviceId(String id){
        deviceId = id;
    }
    private String ip = "";

    /**
     * Synchronized so two threads calling at once cannot create two instances, each attaching its
     * own set of listeners.
     */
    public static synchronized FirebaseLogUtils getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseLogUtils();
        }
        return sInstance;
    }

    private FirebaseLogUtils() {
        logSwitchRef = FirebaseDatabase.getInstance().getReference("logs-switch/production");
        // With deviceId still at its initial value this resolves to the shared parent path rather
        // than a device-specific child.
        optInRef = FirebaseDatabase.getInstance().getReference("logs-optin/production/" + deviceId);
        shardingListRef = FirebaseDatabase.getInstance().getReference("sharding-list");

        // Listeners are attached immediately, so the flags and shard list track the database for
        // the life of the process.
        startListening();
    }

    private void startListening() {

        // listen firebase log switch
        logSwitchRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Only a present, non-null value changes the flag; a deleted node leaves the last
                // known value in place rather than resetting it.
                if (snapshot.exists() && snapshot.getValue() != null) {
                    enableFirebaseLog = (Boolean) snapshot.getValue();
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Log.e(TAG, "logSwitchRef listening error", error.toException());
            }
        });

        // listen firebase opt in
        optInRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.exists() && snapshot.getValue() != null) {
                    optInFirebaseLog = (Boolean) snapshot.getValue();
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Log.e(TAG, "optInRef listening error", error.toException());
            }
        });

        // listen firebase push id sharding list
        shardingListRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Non-string or null children are skipped, so the list holds only usable URLs in
                // the order the snapshot returns them.
                if (snapshot.exists() && snapshot.getValue() != null) {
                    ArrayList<String> tmpShardingList = new ArrayList<>();
                    for(DataSnapshot shardingSnapshot : snapshot.getChildren()) {
                        String shardingUrl = shardingSnapshot.getValue(String.class);
                        if(shardingUrl != null) {
                            tmpShardingList.add(shardingUrl);
                        }
                    }
                    shardingList = tmpShardingList;
                } else {
                    // A missing node empties the list, which sends every later write to the
                    // default database.
                    shardingList.clear();
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Log.e(TAG, "shardingListRef listening error", error.toException());
            }
        });
    }


    /**
     * Uses the application-wide context from VolleyHelper, so callers without a Context can still
     * log.
     */
    public void logEvent(String action, Map<String, Object> payload) {
        logEvent(VolleyHelper.getContext(), action, payload);
    }

    public void logEvent(String action) {
        logEvent(action, new HashMap<>());
    }

    public void logEvent(Context context, String action) {
        logEvent(context, action, new HashMap<>());
    }

    /**
     * Adds cart, temporary order, temporary payment, first current payment and attached USB device
     * details to the caller's map, which is modified in place, then logs it with the action
     * prefixed by "ShoppingCartActivity_".
     */
    public void logEvent(String action, TenderType currentFlow, Order tempOrder, OrderPayment tempPayment, boolean clearCreditCardViews, ArrayList<OrderPayment> currentPayments, boolean processing, Map<String, Object> payload) {

        try {
            payload.put("currentFlow", currentFlow);
            payload.put("processing", processing);
            payload.put("clearCreditCardViews", clearCreditCardViews);
            payload.put("RFIDPeripheral", RFIDPeripheral.isConnected());
            // Amounts are truncated with intValue, so a value such as 12.75 is logged as 12.
            payload.put("balance", ShoppingCart.getInstance().getGrandTotalWithTipAndCustomFees().intValue());


            // Each order field is guarded separately so a null tempOrder yields null entries
            // instead of an exception; the keys are still present.
            payload.put("tempOrder_grandTotal", tempOrder != null ? tempOrder.getGrandTotal().intValue() : null );
            payload.put("tempOrder_itemSize", tempOrder != null ? tempOrder.getItems().size() : null);
            payload.put("tempOrder_itemsCounter", tempOrder != null ? tempOrder.getItemsCounter() : null);
            payload.put("tempOrder_orderId", tempOrder != null ? tempOrder.getOrderId() : null);
            payload.put("tempOrder_orderTotal", tempOrder != null ? tempOrder.getOrderTotal().intValue() : null);
            payload.put("tempOrder_paymentsSize", tempOrder != null && tempOrder.getPayments() != null ? tempOrder.getPayments().size() : null);
            payload.put("tempOrder_sendType", tempOrder != null ? tempOrder.getSendType() : null);
            payload.put("tempOrder_serviceFee", tempOrder != null ? tempOrder.getServiceFee().intValue() : null);
            payload.put("tempOrder_source", tempOrder != null ? tempOrder.getSource() : null);
            payload.put("tempOrder_subtotal", tempOrder != null ? tempOrder.getSubtotal().intValue() : null);
            payload.put("tempOrder_tip", tempOrder != null ? tempOrder.getTip().intValue() : null);
            payload.put("tempOrder_customFee", tempOrder != null && tempOrder.getCustomFees() != null ? tempOrder.getCustomFees().size() : null);
            payload.put("tempOrder_customFeeTotal", tempOrder != null ? tempOrder.getCustomFeeTotal().intValue() : null);

            payload.put("tempPayment_amount", tempPayment != null ? tempPayment.getAmount().intValue() : null);
            payload.put("tempPayment_amountBeforeTip", tempPayment != null ? tempPayment.getAmountBeforeTip().intValue() : null);
            payload.put("tempPayment_signature", tempPayment != null ? tempPayment.getSignature() : null);
            payload.put("tempPayment_tip", tempPayment != null ? tempPayment.getTip().intValue() : null);
            payload.put("tempPayment_type", tempPayment != null ? tempPayment.getType() : null);
            payload.put("tempPayment_surchargeAmount", tempPayment != null ? tempPayment.getSurchargeAmount().intValue() : null);

            // Only the first payment is recorded; an empty or null list adds no currentPayments0
            // keys at all.
            if (currentPayments != null && currentPayments.size() > 0) {
                OrderPayment paymentZero = currentPayments.get(0);
                payload.put("currentPayments0_amount", paymentZero != null ? paymentZero.getAmount().intValue() : null);
                payload.put("currentPayments0_amountBeforeTip", paymentZero != null ? paymentZero.getAmountBeforeTip().intValue() : null);
                payload.put("currentPayments0_signature", paymentZero != null ? paymentZero.getSignature() : null);
                payload.put("currentPayments0_tip", paymentZero != null ? paymentZero.getTip().intValue() : null);
                payload.put("currentPayments0_type", paymentZero != null ? paymentZero.getType() : null);
                payload.put("currentPayments0_surchargeAmount", paymentZero != null ? paymentZero.getSurchargeAmount().intValue() : null);
            }

            List<Map<String,Object>> usbDevices = new ArrayList<>();
            UsbManager usbManager = (UsbManager) VolleyHelper.getContext().getSystemService(Context.USB_SERVICE);
            if(usbManager != null) {
                for (UsbDevice device : usbManager.getDeviceList().values()){
                    Map<String, Object> usbInfo = new HashMap<>();
                    usbInfo.put("vendor_id", device.getVendorId());
                    usbInfo.put("device_name", device.getDeviceName());
                    usbInfo.put("device_id", device.getDeviceId());
                    usbInfo.put("product_id", device.getProductId());
                    // getProductName exists only from API 21, so older devices log the device
                    // entry without a product name.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        usbInfo.put("product_name", device.getProductName());
                    }
                    // FCS USB device check
                    usbInfo.put("mEmvSwipeReader_isUsbDevice", FCSDeviceManager.getEmvSwipeReader().isUsbDevice(device));
                    usbInfo.put("mRFIDReader_isUsbDevice", FCSDeviceManager.getRFIDReader().isUsbDevice(device));
                    // permission flag
                    usbInfo.put("hasPermission", usbManager.hasPermission(device));
                    usbDevices.add(usbInfo);
                }
                payload.put("USBDevices", usbDevices);
            }
        } catch (Exception e) {
            // Any failure while gathering fields is swallowed, so the entries added before it are
            // still sent by the call below.
            e.printStackTrace();
        }

        // Sits outside the try block, so the event is logged even when building the payload failed
        // partway.
        logEvent("ShoppingCartActivity_" + action, payload);
    }

    /**
     * Masks the string value of one JSON key. For field "logo", the text "logo" : "abc" becomes
     * "logo":"HIDDEN_IN_LOG"; a number, object or array value is left unchanged because the
     * pattern needs a quoted value.
     */
    private String replaceLargeField(String responseBody, String field) {
        String target = "\"" + field + "\"\\s*:\\s*\"[^\"]*\"";
        String replacement = "\"" + field + "\":\"HIDDEN_IN_LOG\"";
        return responseBody.replaceAll(target, replacement);
    }

    /**
     * Logs one HTTP exchange as an "api_call" event, passing the status, headers and bodies
     * through unchanged except for the masked response fields.
     */
    public void logResponse(String url, String request_header, String request_body, int response_status, String response_header, String response_body, String error) {

        Map<String, Object> payload = new HashMap<>();
        payload.put("url", url);
        payload.put("request_header", request_header);
        payload.put("request_body", request_body);
        payload.put("response_status", response_status);
        payload.put("response_header", response_header);

        // hide large fields
        if (response_body != null) {
            // logo, cashlessScreenBrand, tipScreenBrand, thankYouScreenBrand
            String[] fieldList = new String[]{"logo", "cashlessScreenBrand", "tipScreenBrand", "thankYouScreenBrand"};
            for (String field : fieldList) {
                // This substring test is only a cheap pre-check; the replacement itself matches
                // the key only when quoted and followed by a colon.
                if (response_body.contains(field)) {
                    response_body = replaceLargeField(response_body, field);
                }
            }
        }

        payload.put("response_body", response_body);
        payload.put("error", error);

        logEvent(VolleyHelper.getContext(), "api_call", payload);
    }

    /**
     * Central writer used by every other overload; it returns without doing anything unless the
     * switch or the opt-in flag is true.
     */
    public void logEvent(Context c, String action, Map<String, Object> payload) {

        if (!enableFirebaseLog && !optInFirebaseLog) {
            return;
        }

        try {

            // push id suffix 3 digits
            String pushIdSuffix = String.valueOf((int)(Math.random() * 900 + 100));

            // The suffix's last digit picks the shard, so the suffix must be created before the
            // reference is chosen.
            DatabaseReference logRef = getLogRef(pushIdSuffix);

            String androidId = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
            BestRingApp bApp = (BestRingApp) c.getApplicationContext();

            SharedPreferences prefs = c.getSharedPreferences(
                    "com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);

            String companyName = prefs.getString("com.garbevia.bestring.pref.COMPANY_NAME", null);
            long userId = prefs.getLong("com.garbevia.bestring.cashless.pref.USER_ID", 0);
            String userName = prefs.getString("com.garbevia.bestring.pref.USER_NAME", null);
            String assetId = prefs.getString("com.garbevia.bestring.pref.ASSET_ID", null);
            String locationName = prefs.getString("com.garbevia.bestring.pref.LOCATION_NAME", null);

            List<String> activityNames = bApp.getActivityNames();

            Map<String, Object> firebaseLog = new HashMap<>();
            firebaseLog.put("time", System.currentTimeMillis()); // timestamp

            String fullVersion = "6.1.59";
            // Keeps only the part before the first hyphen; a version with no hyphen is logged
            // unchanged.
            firebaseLog.put("version", fullVersion.split("-")[0]); // short version
            firebaseLog.put("build", 539); // version code
            firebaseLog.put("device_id", androidId); // android id

            // ip
            if (ip == null) {
                WifiManager wm = (WifiManager) c.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                ip = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
            }
            firebaseLog.put("ip", ip != null ? ip : "");
        
            firebaseLog.put("env", "production");
            // The caller can set the level by putting "log_level" in the payload; otherwise it is
            // "DEBUG".
            firebaseLog.put("log_level", payload.get("log_level") == null ? "DEBUG" : payload.get("log_level"));
            firebaseLog.put("company_name", companyName != null ? companyName : "");
            firebaseLog.put("clerk_name", userName != null ? userName : "");
            firebaseLog.put("cashless_user_id", userId);
            // The last name in the app's activity list is logged as the current page; an empty
            // list gives an empty string.
            firebaseLog.put("page", activityNames.isEmpty() ? "" : activityNames.get(activityNames.size()-1));
            firebaseLog.put("action", action);
            firebaseLog.put("location_name", locationName);
            firebaseLog.put("asset_id", assetId);
            firebaseLog.put("walker_ksn", EmvSwipeReader.getFirstFourKSN() != null ? EmvSwipeReader.getFirstFourKSN() : "");
            firebaseLog.put("walker_connected", EmvSwipeReader.isConnected());
            firebaseLog.put("emvSwipeReader_isOpen", EmvSwipeReader.isOpen());
            firebaseLog.put("emvSwipeReader_isConnected", EmvSwipeReader.isConnected());
            firebaseLog.put("emvSwipeReader_isConnecting", EmvSwipeReader.isConnecting());
            firebaseLog.put("emvSwipeReader_isRebooting", EmvSwipeReader.isRebooting());
            firebaseLog.put("emvSwipeReader_isResetting", EmvSwipeReader.isResetting());
            firebaseLog.put("rfidPeripheral_isConnected", RFIDPeripheral.isConnected());
            firebaseLog.put("rfidTappedCount", EmvSwipeReader.getRfidTappedCount());
            firebaseLog.put("rfidStarted", FCSDeviceManager.getRFIDStarted());
            firebaseLog.put("firmware_version", EmvSwipeReader.getFirmwareVersion());
            firebaseLog.put("terminal_setting_version", EmvSwipeReader.getTerminalSettingVersion());

            firebaseLog.put("reader_connection_mode", EmvSwipeReader.getConnectionMode());
            firebaseLog.put("reader_serial_number", EmvSwipeReader.getSerialNumber());
            // C2X is checked first, so a reader reporting both types is logged as "C2X".
            firebaseLog.put("reader_type", EmvSwipeReader.isC2XDevice() ? "C2X" : EmvSwipeReader.is3XDevice() ? "3X" : "UNKNOWN");
            firebaseLog.put("reader_is_wisepose", EmvSwipeReader.isWisePOSE());
            firebaseLog.put("sdk_version", BBDeviceController.getApiVersion());
            firebaseLog.put("reader_tamper_status", EmvSwipeReader.getTamperStatus());
            firebaseLog.put("reader_valid_key", EmvSwipeReader.isValidKey());
            firebaseLog.put("state_machine_state", EmvSwipeReader.getState() != null ? EmvSwipeReader.getState().toString() : "null");

            // The caller's map is nested whole under "extra_data" rather than merged, so its keys
            // cannot overwrite the fields above.
            firebaseLog.put("extra_data", payload);
            // The key is the millisecond time followed by the suffix as text, for example time
            // 1000 and suffix "457" give child "1000457", which lowers the chance of two events in
            // the same millisecond sharing a key.
            logRef.child(firebaseLog.get("time") + pushIdSuffix).setValue(firebaseLog); // timestamp with push id suffix

        } catch (Exception e) {
            Log.e(TAG, "logEvent error: ", e);
            e.printStackTrace();
        }
    }

    /**
     * Chooses which database receives a log record, then returns a cached reference to its "logs"
     * node, creating and caching it on first use.
     */
    private DatabaseReference getLogRef(String pushIdSuffix) {

        String targetEndPoint = "";
        // last digit of pushIdSuffix modulo (sharding list size + 1) = RN
        // if RN = 0 or beyond the sharding list, use default db
        // otherwise use sharding list [RN - 1]

        if (pushIdSuffix != null && !pushIdSuffix.isEmpty() ) {
            // Example with three shard URLs: suffix "457" gives 7 % 4 = 3, choosing the third URL;
            // suffix "450" gives 0, choosing the default. Since the digit is at most 9, at most
            // the first nine URLs can ever be chosen.
            int reminder = Character.getNumericValue(pushIdSuffix.charAt(pushIdSuffix.length() - 1)) % (shardingList.size() + 1);
            // A remainder of 0 means the default database, so with an empty shard list every
            // record goes there.
            if (reminder > 0 && shardingList.size() >= reminder) {
                targetEndPoint = shardingList.get(reminder - 1);
            } else {
                targetEndPoint = "https://pos-logs.example/";
            }
        } else {
            targetEndPoint = "https://pos-logs.example/";
        }

        DatabaseReference logRef;
        if (logRefs.containsKey(targetEndPoint)) {
            logRef = logRefs.get(targetEndPoint);
        } else {
            // FirebaseDatabase.getInstance with a URL returns the database at that URL, so each
            // shard writes under its own "logs" root.
            logRef = FirebaseDatabase.getInstance(targetEndPoint).getReference("logs");
            logRefs.put(targetEndPoint, logRef);
        }

        return logRef;
    }
}
