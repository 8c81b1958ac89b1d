/*
 * Network and Wi-Fi helpers for the tablet: they check connectivity, read the Wi-Fi MAC address,
 * BSSID, SSID and channel, and call the backend through VolleyManager. refreshNetworkSSIDs fetches
 * the tablet's saved network list and hands a non-empty result to saveSSIDs, which rewrites the
 * device's Wi-Fi setup and reports progress, success or error to the same listener. updateTablet
 * and associateStationAndTablet send PATCH and PUT requests whose replies are logged or passed to
 * a listener; the station call can repeat itself with force set after the user confirms.
 * generateTabletStatusReport gathers app, battery, GPS, card reader, menu and Wi-Fi state into one
 * TabletStatusReport. Tablet ID, user ID and setup choices come from one shared preference file
 * that several methods read.
 */
package com.garbevia.bestring.utils;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Build;
import android.provider.Settings;
import android.text.format.Formatter;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.bbpos.bbdevice.BBDeviceController;
import com.garbevia.bestring.BestRingApp;
import com.garbevia.bestring.R;
import com.garbevia.bestring.activities.BaseActivity;
import com.garbevia.bestring.daos.BatchedOrderDao;
import com.garbevia.bestring.daos.CashlessTagDao;
import com.garbevia.bestring.enums.LogType;
import com.garbevia.bestring.enums.NetworkEventAction;
import com.garbevia.bestring.enums.OrderSendingType;
import com.garbevia.bestring.listeners.RefreshNetworkSSIDsListener;
import com.garbevia.bestring.listeners.StationUpdatedListener;
import com.garbevia.bestring.models.EXOStation;
import com.garbevia.bestring.models.Menu;
import com.garbevia.bestring.models.SavedNetwork;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.models.TabletStatusReport;
import com.garbevia.bestring.webservices.VolleyManager;
import com.garbevia.bestring.webservices.responses.EXOStationResponse;
import com.garbevia.bestring.webservices.responses.FCSResponse;
import com.garbevia.bestring.webservices.responses.SavedNetworksResponse;
import com.garbevia.bestring.webservices.responses.TabletResponse;
import com.garbevia.tools.devices.impl.EmvSwipeReader;

import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class NetworkUtils {
    private static final String TAG = NetworkUtils.class.getCanonicalName();
    /**
     * Millisecond-precision pattern that generateTabletStatusReport pairs with UTC to build the
     * report timestamp.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    /**
     * Returns true only when an active network exists and reports itself both available and
     * connected; with no active network the info is null and the result is false.
     */
    public static boolean hasNetworkConnection(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isAvailable() &&
                activeNetwork.isConnected();
        return isConnected;
    }

    public static String getMacAddress(Context context){
        String macAddress = null;

        // Below API 23 the MAC comes from the connection info, upper-cased, with the interface
        // lookup as the fallback when that yields null; from API 23 on, only the interface lookup
        // is used.
        if (Build.VERSION.SDK_INT < 23) {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            try {
                if (wifiManager != null && wifiManager.getConnectionInfo() != null
                        && wifiManager.getConnectionInfo().getMacAddress() != null) {
                    macAddress = wifiManager.getConnectionInfo().getMacAddress().toUpperCase();
                }

                if (macAddress == null) {
                    macAddress = getMacAddressFromNetWorkInterface(context);
                }
            } catch (SecurityException ex) {
                MathUtils.increaseErrorCount(context);
                return null;
            }
        } else {
            macAddress = getMacAddressFromNetWorkInterface(context);
        }

        return macAddress;
    }

    /**
     * Returns the BSSID of the current Wi-Fi connection, or null when there is no WifiManager or
     * connection info.
     */
    public static String getWifiBSSID(Context context) {
        String bssid = null;

        WifiManager wifiManager = (WifiManager)  context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                bssid = wifiInfo.getBSSID();
            }
        }

        return bssid;
    }

    /**
     * Tries WifiManager first; when that gives null or the fixed 02:00:00:00:00:00 value, it scans
     * the network interfaces for one named wlan0 and formats its hardware address.
     */
    private static String getMacAddressFromNetWorkInterface(Context context){
        // Without fine-location permission this returns the literal text "Permission not granted"
        // instead of an address, and getMacAddress passes that text on unchanged.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            return "Permission not granted";
        }
        String macAddress = null;
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            macAddress = wifiManager.getConnectionInfo().getMacAddress();
        }

        if (macAddress==null || macAddress.equals("02:00:00:00:00:00")){
            try {
                List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
                for (NetworkInterface nif : interfaces) {
                    // Only the interface named wlan0 counts; if it has no hardware address the
                    // loop moves on, and if nothing matches, the WifiManager value is returned.
                    if (nif.getName().equalsIgnoreCase("wlan0")) {
                        byte[] macBytes = nif.getHardwareAddress();
                        if (macBytes == null) {
                            continue;
                        }

                        StringBuilder macStringBuilder = new StringBuilder();
                        for (byte b : macBytes) {
                            // Each byte becomes two upper-case hex digits plus a colon; for
                            // example, bytes 0x0A and 0x1B give "0A:1B:" before the trailing colon
                            // is removed below.
                            macStringBuilder.append(String.format("%02X:", b));
                        }

                        if (macStringBuilder.length() > 0) {
                            macStringBuilder.deleteCharAt(macStringBuilder.length() - 1);
                        }
                        return macStringBuilder.toString();
                    }
                }
            } catch (Exception e) {
                // Any failure while listing interfaces is printed, and the WifiManager value,
                // possibly null, is returned.
                e.printStackTrace();
            }
        }

        return macAddress;
    }

    /**
     * Reads the tablet ID (0 when none is stored) and asks the server for its SSID list. Only a
     * non-empty OK reply reaches saveSSIDs, which reports the outcome itself. An empty list, a
     * non-OK code or a transport error each end in onRefreshNetworkSSIDsError.
     */
    public static void refreshNetworkSSIDs(Context context, RefreshNetworkSSIDsListener listener) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        long tabletId = sharedPreferences.getLong("com.garbevia.bestring.pref.TABLET_ID", 0L);
        // With tablet ID 42 the path becomes /api/v1/network/ssids?tabletId=42; Locale.US keeps
        // the digits ASCII.
        String urlReq = String.format(Locale.US, "/api/v1/network/ssids?tabletId=%s", tabletId);

        Log.v(TAG, "$$$$$$$$Before making the request");

        VolleyManager.executeNewGsonRequest(
                Request.Method.GET,
                urlReq,
                SavedNetworksResponse.class,
                (response) -> {
                    if (response.code == FCSResponse.Code.OK) {
                        Log.v(TAG, "$$$$$$$$Response is OK");
                        if (response.content != null && response.content.size() > 0) {
                            Log.v(TAG, "$$$$$$$$Before calling the save networks method");
                            saveSSIDs(context, response.content, listener);
                        } else {
                            Log.v(TAG, "$$$$$$$$List came back empty");
                            listener.onRefreshNetworkSSIDsError(context.getString(R.string.error_ssid_list_is_empty));
                        }
                    } else {
                        Log.e(TAG, "$$$$$$$$Response is not OK:" + response.message);
                        // The server's message is inserted into the localized server-error string.
                        listener.onRefreshNetworkSSIDsError(context.getString(R.string.dlg_msg_server_error, response.message));
                    }
                },
                (error) -> {
                    Log.e(TAG, "$$$$$$$$Error getting the list of saved SSIDs", error);
                    // The Volley error object itself goes to the listener's error overload, not a
                    // string.
                    listener.onRefreshNetworkSSIDsError(error);
                });
    }

    /**
     * First records an analytics event, with null arguments logged as empty strings. It then sends
     * the Firebase token only when the tablet ID is non-null and non-zero.
     */
    public static void updateTablet(Long tabletId, String firebaseToken){
        Map<String,Object> params = new HashMap<>();
        params.put("tabletId", tabletId != null ? tabletId : "");
        params.put("firebaseToken", firebaseToken != null ? firebaseToken : "");
        FirebaseLogUtils.getInstance().logEvent("updateTablet", params);

        // A null or zero ID skips the request entirely, so nothing is sent and no callback runs.
        if (tabletId != null && tabletId != 0) {
            String url = String.format(Locale.US, "/api/v2/tablets/%d", tabletId);
            Map<String, String> requestData = new HashMap();
            requestData.put("firebaseToken", firebaseToken);

            VolleyManager.executeNewGsonRequest(
                    Request.Method.PATCH,
                    url,
                    TabletResponse.class,
                    requestData,
                    response -> {
                        if (response.code == FCSResponse.Code.OK) {
                            Log.v(TAG, "$$$$$$$$uploadFirebaseToken OK");
                        }
                    },
                    error -> {
                        // Transport failures are sent to analytics with the error message and also
                        // logged.
                        Map<String, Object> paramsError = new HashMap<>();
                        paramsError.put("error", error.getMessage());
                        FirebaseLogUtils.getInstance().logEvent("updateTablet_fail", paramsError);

                        Log.e(TAG, "$$$$$$$$uploadFirebaseToken failed", error);
                    }
            );
        }
    }

    /**
     * PUTs the station to its company's stations endpoint with force in the query, so force must
     * be non-null. On OK the listener is notified. When force is false and the server says the
     * station is already associated, a dialog asks whether to rebind; context must be able to host
     * a dialog. Other replies and errors are only logged or dropped, and the listener is not
     * called.
     */
    public static void associateStationAndTablet(Context context, EXOStation station, Boolean force, StationUpdatedListener stationUpdatedListener){
        VolleyManager.executeNewGsonRequest(
                Request.Method.PUT,
                String.format(Locale.US, "/api/v5/companies/%d/stations?force=%s", station.getCompanyId(), force.booleanValue() ? "true" : "false"),
                EXOStationResponse.class,
                station,
                response -> {
                    if (response.code == FCSResponse.Code.OK) {
                        Log.v(TAG, "$$$$$$$$associateStationAndTablet OK");
                        stationUpdatedListener.onStationUpdated();
                    } else {
                        // The check depends on the exact server wording; if the text differs, no
                        // dialog appears.
                        if(!force && response.code == FCSResponse.Code.ERROR && response.message.contains("The given station has already been associated with one station")){
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle("Warning");
                            builder.setMessage("The station you entered is already bound to another tablet, do you want to bind it to the current tablet?");
                            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Calling again with force true cannot bring the dialog back,
                                    // because the prompt branch requires force to be false.
                                    associateStationAndTablet(context, station, true, stationUpdatedListener);
                                }
                            });
                            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.show();
                        }
                    }
                },
                error -> Log.e(TAG, "$$$$$$$$associateStationAndTablet failed", error)
        );
    }

    /**
     * Rewrites the device's Wi-Fi setup from the server list in order. It removes matching
     * configured networks except the current one, then adds the list as suggestions on API 29+
     * when requested, or as configurations otherwise. Above API 23 it then disconnects, enables
     * the added networks and reconnects, and finally reports success.
     */
    private static void saveSSIDs(Context context, List<SavedNetwork> savedNetworks, RefreshNetworkSSIDsListener listener) {
        listener.onRefreshNetworkSSIDsProgress(context.getString(R.string.dlg_msg_saving_ssids_list));
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        if (wifiManager != null) {
            // Get current SSID without the surrounding quotes
            String currentSsid = wifiManager.getConnectionInfo().getSSID();
            // getSSID returns the name wrapped in double quotes, so the first and last characters
            // are dropped; for example, "Cafe" with its quotes becomes Cafe.
            currentSsid = currentSsid.substring(1, currentSsid.length()-1);

            // Remove configured networks that are in the list, except the current one
            List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
            // One probe object is reused for every configured network, so the contains check below
            // matches through SavedNetwork's own equality.
            SavedNetwork compare = new SavedNetwork();

            if(configuredNetworks != null) {
                for (WifiConfiguration existingConfig : configuredNetworks) {
                    try {
                        Log.v(TAG, "$$$$$$$$ WifiConfiguration SSID: " + existingConfig.SSID);

                        compare.setSsid(existingConfig.SSID);
                        compare.setSsid(existingConfig.SSID.substring(1, existingConfig.SSID.length() - 1));

                        // The network the device is connected to now is never removed, so its live
                        // connection stays in place during the refresh.
                        if (!currentSsid.equals(compare.getSsid()) && savedNetworks.contains(compare)) {
                            wifiManager.removeNetwork(existingConfig.networkId);
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, "Unable to remove SSID", ex);
                        MathUtils.increaseErrorCount(context);
                    }
                }
            }

            Log.v(TAG, "$$$$$$$$ Before the loop to save networks");

            // Save networks from the list
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && BestRingApp.isSuggestionWifiRequested)  {
                List<WifiNetworkSuggestion> mSuggestionsList = new ArrayList<>();
                for (SavedNetwork network : savedNetworks) {
                    try {
                        WifiNetworkSuggestion suggestion = new WifiNetworkSuggestion.Builder()
                                .setSsid(network.getSsid())
                                .setWpa2Passphrase(network.getPassword())
                                .build();
                        mSuggestionsList.add(suggestion);
                    } catch (Exception ex) {
                        Log.e(TAG,"Unable to save SSID", ex);
                    }
                }

                int status = wifiManager.addNetworkSuggestions(mSuggestionsList);
                if (status != WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS) {
                    Log.e(TAG, "Unable to save suggestion network ssid, status is " + status);
                }
            } else {
                // The legacy path skips the current SSID and entries flagged as deleted.
                for (SavedNetwork network : savedNetworks) {
                    if (!currentSsid.equals(network.getSsid()) && !network.isDeleted()) {
                        WifiConfiguration wifiConfig = new WifiConfiguration();
                        // SSID and key are wrapped in double quotes, the quoted form
                        // WifiConfiguration uses for text values.
                        wifiConfig.SSID = "\"" + network.getSsid() + "\"";
                        wifiConfig.preSharedKey = "\"" + network.getPassword() + "\"";

                        try {
                            System.out.println(wifiManager.addNetwork(wifiConfig));
                            // The ID returned by addNetwork is stored on the entry so the enabling
                            // loop below can find it.
                            network.setNetworkId(wifiManager.addNetwork(wifiConfig));
                        } catch (Exception ex) {
                            Log.e(TAG, "Unable to save network ssid " + network.getSsid(), ex);
                            MathUtils.increaseErrorCount(context);
                        }
                    }
                }
            }

            Log.v(TAG, "$$$$$$$$ After the loop to save networks");

            // Enabling runs only above API 23; on older releases the networks are saved but the
            // connection is left alone.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                // Disconnect before enabling the saved networks
                wifiManager.disconnect();

                Log.v(TAG, "$$$$$$$$ After disconnect");

                // Enable all newly saved networks
                for (SavedNetwork network : savedNetworks) {
                    try {
                        // Only entries whose stored ID is zero or more are enabled; addNetwork
                        // reports failure as -1.
                        if(network.getNetworkId() > -1) {
                            wifiManager.enableNetwork(network.getNetworkId(), true);
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, "$$$$$Unable to save network ssid " + network.getSsid(), ex);
                        MathUtils.increaseErrorCount(context);
                    }
                }

                // Reconnection
                Log.v(TAG, "$$$$$$$$ Before reconnect");

                // After the earlier disconnect, reconnect lets the system choose among the
                // networks now enabled.
                wifiManager.reconnect();

                Log.v(TAG, "$$$$$$$$ After reconnect");
            }

            Log.v(TAG, "$$$$$$$$ Before calling listener success");

            // Success is reported even when single removals or additions failed; those only raise
            // the error count.
            listener.onRefreshNetworkSSIDsSuccess();
        } else {
            Log.e(TAG, "Can't get wifi manager");
            listener.onRefreshNetworkSSIDsError(context.getString(R.string.dlg_msg_wifi_manager_unavailable));
        }
    }

    /**
     * Same as the three-argument form, with Wi-Fi read failures still logged as network events.
     */
    public static TabletStatusReport generateTabletStatusReport(Context context, LogType
            tabletLogType) {
        return generateTabletStatusReport(context, tabletLogType, false);
    }

    /**
     * Fills the report in a fixed order. First come the app version string, pending batch count
     * and battery, then a UTC timestamp, then preference IDs and error count, card reader state,
     * menu-derived data, Wi-Fi details, and finally MAC and BSSID. A failed Wi-Fi read is caught,
     * so the report is still returned.
     */
    public static TabletStatusReport generateTabletStatusReport(Context context, LogType
            tabletLogType, boolean skipLoggingEventOnError) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY",
                Context.MODE_PRIVATE);
        TabletStatusReport tabletLog = new TabletStatusReport();
        tabletLog.setAppVersion("6.1.59");
        // The batched order count is narrowed to int for the report.
        tabletLog.setBatchQuantity((int)new BatchedOrderDao(context).getBatchedOrdersCount());
        tabletLog.setBatteryLevel(BaseActivity.getBatteryLevel());

        TimeZone tz = TimeZone.getTimeZone("UTC");
        SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        df.setTimeZone(tz);
        // Both the formatter and the calendar use UTC, so the timestamp does not depend on the
        // device's time zone.
        String nowAsISO = df.format(Calendar.getInstance(tz).getTime());
        tabletLog.setEventTabletTimestamp(nowAsISO);

        tabletLog.setEventType(tabletLogType);
        tabletLog.setGpsLongitude(BaseActivity.getLongitude());
        tabletLog.setGpsLatitude(BaseActivity.getLatitude());
        // Missing preference entries fall back to 0.
        tabletLog.setTabletId(sharedPreferences.getLong("com.garbevia.bestring.pref.TABLET_ID", 0));
        tabletLog.setUserId(sharedPreferences.getLong("com.garbevia.bestring.pref.USER_ID", 0));
        tabletLog.setErrorCount(sharedPreferences.getInt("com.garbevia.bestring.pref.ERROR_COUNT", 0));
        tabletLog.setWalkerTamperStatus(EmvSwipeReader.getTamperStatus());
        // C2X is checked before 3X, so a reader answering both is reported as C2X; one answering
        // neither gives UNKNOWN.
        tabletLog.setWalkerReaderType(EmvSwipeReader.isC2XDevice() ? "C2X" : EmvSwipeReader.is3XDevice() ? "3X" : "UNKNOWN");
        tabletLog.setWalkerIsWisePOSE(EmvSwipeReader.isWisePOSE());
        tabletLog.setWalkerSdkVersion(BBDeviceController.getApiVersion());
        tabletLog.setWalkerConnectionMode(EmvSwipeReader.getConnectionMode());
        tabletLog.setWalkerValidKey(EmvSwipeReader.isValidKey());
        tabletLog.setPowerConnected(BaseActivity.getPowerConnected());

        Menu menu = ShoppingCart.getInstance().getMenu();

        // Location, group and menu IDs are reported only while a menu is loaded; otherwise all
        // four fields are set to null.
        if (menu != null) {
            tabletLog.setLocationId(sharedPreferences.getLong("com.garbevia.bestring.pref.LOCATION_ID", 0));
            tabletLog.setLocationGroupId(sharedPreferences.getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0));
            tabletLog.setMenuId(menu.getId());
            OrderSendingType orderSendingType = menu.getOrderSendingType();
            tabletLog.setOrderSendingType(orderSendingType != null ? orderSendingType.toString() : null);
        } else {
            tabletLog.setLocationId(null);
            tabletLog.setLocationGroupId(null);
            tabletLog.setMenuId(null);
            tabletLog.setOrderSendingType(null);
        }

        Long locationGroupId = tabletLog.getLocationGroupId();
        // The tag count is looked up only for a positive group ID, so it stays unset when no menu
        // is loaded or the stored group is 0.
        if (locationGroupId != null && locationGroupId > 0) {
            tabletLog.setUidCount(new CashlessTagDao(context).getCashlessTagCountByLocationGroupId(locationGroupId));
        }

        int emvSetupSettings = sharedPreferences.getInt("com.garbevia.bestring.pref.EMV_SETUP", 0);
        // The stored choice is an index into the resource array, so it must lie within that array;
        // the default 0 reports the first option. The same rule holds for the order-sending setup
        // below.
        tabletLog.setEmvStatus(context.getResources().getStringArray(R.array.emv_setup_options)[emvSetupSettings]);

        int orderSendingStatus = sharedPreferences.getInt("com.garbevia.bestring.pref.ORDER_SENDING_SETUP", 0);
        tabletLog.setTabletOrderSendingType(context.getResources().getStringArray(R.array.order_sending_type_options)[orderSendingStatus]);

        // Any exception in this block skips the remaining Wi-Fi fields, for example when there is
        // no connection info or the SSID is too short to trim.
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifiManager.getConnectionInfo();
            tabletLog.setWifiIP(Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress()));
            tabletLog.setWifiRSSI(info.getRssi());

            String ssid = info.getSSID();
            // The surrounding quotes are stripped from the SSID, as in saveSSIDs.
            ssid = ssid.substring(1, ssid.length() - 1);
            tabletLog.setWifiSSID(ssid);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                int frequency = info.getFrequency();
                // A frequency of 2437 MHz, for example, maps to channel 6 here.
                int channel = getChannelFromFrequency(frequency);
                tabletLog.setWifiChannel(channel);
            }

        } catch (Exception ex) {
            Log.e(TAG,"Could not add SSID to log", ex);
            MathUtils.increaseErrorCount(context);

            // When skipLoggingEventOnError is true the failure is only logged and counted.
            // Otherwise a WIFI_READ_FAILURE event also records the exception class and message.
            if (!skipLoggingEventOnError) {
                Map<String, Object> params = new HashMap<>();
                params.put("exceptionClass", ex.getClass().getName());
                params.put("exceptionMessage", ex.getMessage());
                NetworkEventLogger.log(context, NetworkEventAction.WIFI_READ_FAILURE, params);
            }
        }

        // From API 31 on, the SSID and channel are overwritten with BaseActivity's values,
        // whatever the WifiManager read produced.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            tabletLog.setWifiSSID(BaseActivity.getWifiSSID());
            tabletLog.setWifiChannel(BaseActivity.getWifiChannel());
        }

        // MAC and BSSID are read outside the try block, through the helpers above, so their own
        // null handling applies.
        tabletLog.setMacAddress(NetworkUtils.getMacAddress(context));
        tabletLog.setWifiBSSID(NetworkUtils.getWifiBSSID(context));

        return tabletLog;
    }

    /**
     * Maps a frequency in MHz to a Wi-Fi channel in 5 MHz steps. The 2.4 GHz band starts at
     * channel 1 for 2412, and the 5 GHz band at 34 for 5170. For example, 2437 gives
     * (2437-2412)/5+1 = 6 and 5180 gives (5180-5170)/5+34 = 36. Anything outside both ranges,
     * including 0, yields -1.
     */
    public static int getChannelFromFrequency(int frequency) {
        if (frequency >= 2412 && frequency <= 2484) {
            return (frequency - 2412) / 5 + 1;
        } else if (frequency >= 5170 && frequency <= 5825) {
            return (frequency - 5170) / 5 + 34;
        }

        return -1;
    }

    /**
     * Builds the tablet lookup path from the MAC and asset ID. The Android ID is filled in only
     * from API 30; on older releases it stays empty. Values go in unencoded, and a null argument
     * is formatted as the text null.
     */
    public static String getGetTabletApiPath(Context context, String macAddress, String assetId){
        String androidId = "";

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            androidId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }
        return String.format("/api/v1/tablets?macAddress=%s&assetId=%s&androidId=%s", macAddress,assetId,androidId);
    }
}
