// Stand-in for the card reader SDK's over-the-air update controller (com.bbpos.bbdevice.ota, not
// served by any registry here). It never reaches the update server whose URL it is given: the
// versions that server offers are settings, and an update is installed into the stand-in reader
// (BBDeviceController) it is given. Answers go to the listener on the main looper.
//
// Settings (Java system properties):
//  - "bestring.bbpos.ota.firmwareVersion": the firmware version the update server offers; unset or
//    empty means none (a firmware update answers NO_UPDATE_REQUIRED).
//  - "bestring.bbpos.ota.configVersions": the config (terminal setting) versions it holds,
//    comma-separated; the first one is this reader's target until setTargetVersionWithData
//    picks another.
//
// Every request needs the server URL set, the login data (vendorID, appID, vendorSecret,
// appSecret, all non-empty; else SETUP_ERROR) and a connected reader (else DEVICE_COMM_ERROR).
//  - getTargetVersionWithData -> onReturnTargetVersionResult(SUCCESS, terminalSettingVersion and
//    firmwareVersion the server would install, the reader's own when it offers none).
//  - setTargetVersionWithData (listType CONFIG, terminalSettingVersion) ->
//    onReturnSetTargetVersionResult(SUCCESS) when the server holds that version, else
//    (SERVER_COMM_ERROR, "Resource not found: ...").
//  - startRemoteConfigUpdate / startRemoteFirmwareUpdate -> onReturnOTAProgress 0, 25, 50, 75, 100
//    then onReturnRemoteConfigUpdateResult / onReturnRemoteFirmwareUpdateResult: SUCCESS once
//    installed (new firmware restarts the reader), NO_UPDATE_REQUIRED when there is nothing newer
//    (firmware with forceUpdate true is installed even when it is the same version),
//    BATTERY_LOW_ERROR below 20 % battery.
package com.bbpos.bbdevice.ota;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bbpos.bbdevice.BBDeviceController;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class BBDeviceOTAController {

    public interface BBDeviceOTAControllerListener {
        void onReturnRemoteKeyInjectionResult(OTAResult otaResult, String message);

        void onReturnRemoteFirmwareUpdateResult(OTAResult otaResult, String message);

        void onReturnRemoteConfigUpdateResult(OTAResult otaResult, String message);

        void onReturnLocalFirmwareUpdateResult(OTAResult otaResult, String message);

        void onReturnLocalConfigUpdateResult(OTAResult otaResult, String message);

        void onReturnOTAProgress(double percentage);

        void onReturnTargetVersionResult(OTAResult otaResult, Hashtable<String, String> data);

        void onReturnTargetVersionListResult(OTAResult otaResult, List<Hashtable<String, String>> list, String message);

        void onReturnSetTargetVersionResult(OTAResult otaResult, String message);

        void onReturnOTADebugLog(Hashtable<String, Object> data);
    }

    public enum OTAResult {
        SUCCESS,
        STOPPED,
        SERVER_COMM_ERROR,
        FAILED,
        DEVICE_COMM_ERROR,
        SETUP_ERROR,
        NO_UPDATE_REQUIRED,
        BATTERY_LOW_ERROR
    }

    public enum TargetVersionType {
        CONFIG
    }

    static final String FIRMWARE_PROPERTY = "bestring.bbpos.ota.firmwareVersion";
    static final String CONFIG_PROPERTY = "bestring.bbpos.ota.configVersions";

    private static final String TAG = "BBDeviceOTAController";
    private static final String API_VERSION = "stand-in 1.0";
    private static final long PROGRESS_STEP_MS = 100;
    private static final int LOW_BATTERY_PERCENT = 20;
    private static final String[] LOGIN_KEYS = {"vendorID", "appID", "vendorSecret", "appSecret"};

    private interface Call {
        void on(BBDeviceOTAControllerListener listener);
    }

    private static BBDeviceOTAController instance;
    private static volatile boolean debugLog;

    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile BBDeviceOTAControllerListener listener;
    private BBDeviceController deviceController;
    private String serverUrl;
    /** The config version picked with setTargetVersionWithData, null until then. */
    private String targetConfigVersion;

    private BBDeviceOTAController() {
    }

    public static synchronized BBDeviceOTAController getInstance(Context context, BBDeviceOTAControllerListener listener) {
        if (instance == null) {
            instance = new BBDeviceOTAController();
        }
        instance.listener = listener;
        return instance;
    }

    public static void setDebugLogEnabled(boolean enabled) {
        debugLog = enabled;
    }

    public static String getApiVersion() {
        return API_VERSION;
    }

    public synchronized void setBBDeviceController(BBDeviceController controller) {
        deviceController = controller;
    }

    public synchronized void setOTAServerURL(String url) {
        serverUrl = url;
    }

    public synchronized void getTargetVersionWithData(Hashtable<String, String> data) {
        log("getTargetVersionWithData");
        final Hashtable<String, String> versions = new Hashtable<>();
        Hashtable<String, String> info = deviceInfo();
        final OTAResult problem = problem(data, info);
        if (problem == null) {
            String config = targetConfig();
            String firmware = offeredFirmware();
            versions.put("terminalSettingVersion", config != null ? config : info.get("terminalSettingVersion"));
            versions.put("firmwareVersion", firmware != null ? firmware : info.get("firmwareVersion"));
        }
        deliver(l -> l.onReturnTargetVersionResult(problem != null ? problem : OTAResult.SUCCESS, versions));
    }

    public synchronized void setTargetVersionWithData(Hashtable<String, Object> data) {
        log("setTargetVersionWithData");
        OTAResult problem = problem(data, deviceInfo());
        if (problem != null) {
            answerSetTarget(problem, "The target version was not set");
            return;
        }
        if (data.get("listType") != TargetVersionType.CONFIG) {
            answerSetTarget(OTAResult.FAILED, "Only a config target version can be set");
            return;
        }
        Object version = data.get("terminalSettingVersion");
        if (version == null) {
            version = data.get("deviceSettingVersion");
        }
        if (version == null || !offeredConfigs().contains(version.toString())) {
            answerSetTarget(OTAResult.SERVER_COMM_ERROR, "Resource not found: config version " + version);
            return;
        }
        targetConfigVersion = version.toString();
        answerSetTarget(OTAResult.SUCCESS, "Target config version set to " + targetConfigVersion);
    }

    public synchronized void startRemoteConfigUpdate(Hashtable<String, Object> data) {
        log("startRemoteConfigUpdate");
        update(data, "terminalSettingVersion", targetConfig(), false);
    }

    public synchronized void startRemoteFirmwareUpdate(Hashtable<String, Object> data) {
        log("startRemoteFirmwareUpdate");
        Object force = data != null ? data.get("forceUpdate") : null;
        update(data, "firmwareVersion", offeredFirmware(), Boolean.TRUE.equals(force) || "true".equals(String.valueOf(force)));
    }

    private void update(Map<String, ?> data, final String key, final String target, boolean force) {
        final boolean firmware = key.equals("firmwareVersion");
        Hashtable<String, String> info = deviceInfo();
        OTAResult problem = problem(data, info);
        if (problem == null && (target == null || (!force && target.equals(info.get(key))))) {
            problem = OTAResult.NO_UPDATE_REQUIRED;
        }
        if (problem != null) {
            answerUpdate(firmware, problem, firmware ? "Firmware not updated" : "Config not updated");
            return;
        }
        final BBDeviceController device = deviceController;
        for (int i = 0; i <= 4; i++) {
            final double percentage = i * 25.0;
            main.postDelayed(() -> {
                BBDeviceOTAControllerListener l = listener;
                if (l != null) {
                    l.onReturnOTAProgress(percentage);
                }
            }, i * PROGRESS_STEP_MS);
        }
        main.postDelayed(() -> {
            synchronized (BBDeviceOTAController.this) {
                if (device.currentDeviceInfo() == null) {
                    answerUpdate(firmware, OTAResult.DEVICE_COMM_ERROR, "The reader went away during the update");
                    return;
                }
                answerUpdate(firmware, OTAResult.SUCCESS, (firmware ? "Firmware" : "Config") + " updated to " + target);
                device.install(key, target);
            }
        }, 5 * PROGRESS_STEP_MS);
    }

    /** Why a request cannot go ahead, or null when it can. */
    private OTAResult problem(Map<String, ?> login, Hashtable<String, String> info) {
        if (serverUrl == null || serverUrl.trim().isEmpty() || login == null) {
            return OTAResult.SETUP_ERROR;
        }
        for (String key : LOGIN_KEYS) {
            Object value = login.get(key);
            if (value == null || value.toString().trim().isEmpty()) {
                return OTAResult.SETUP_ERROR;
            }
        }
        if (info == null) {
            return OTAResult.DEVICE_COMM_ERROR;
        }
        try {
            if (Integer.parseInt(info.get("batteryPercentage").trim()) < LOW_BATTERY_PERCENT) {
                return OTAResult.BATTERY_LOW_ERROR;
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "The reader reports no battery percentage: " + info.get("batteryPercentage"));
        }
        return null;
    }

    private Hashtable<String, String> deviceInfo() {
        return deviceController != null ? deviceController.currentDeviceInfo() : null;
    }

    private String targetConfig() {
        if (targetConfigVersion != null) {
            return targetConfigVersion;
        }
        List<String> configs = offeredConfigs();
        return configs.isEmpty() ? null : configs.get(0);
    }

    private static String offeredFirmware() {
        String version = System.getProperty(FIRMWARE_PROPERTY);
        return version == null || version.trim().isEmpty() ? null : version.trim();
    }

    private static List<String> offeredConfigs() {
        List<String> configs = new ArrayList<>();
        String setting = System.getProperty(CONFIG_PROPERTY);
        if (setting != null) {
            for (String version : setting.split(",")) {
                if (!version.trim().isEmpty()) {
                    configs.add(version.trim());
                }
            }
        }
        return configs;
    }

    private void answerSetTarget(final OTAResult result, final String message) {
        deliver(l -> l.onReturnSetTargetVersionResult(result, message));
    }

    private void answerUpdate(final boolean firmware, final OTAResult result, final String message) {
        deliver(l -> {
            if (firmware) {
                l.onReturnRemoteFirmwareUpdateResult(result, message);
            } else {
                l.onReturnRemoteConfigUpdateResult(result, message);
            }
        });
    }

    private void deliver(final Call call) {
        main.post(() -> {
            BBDeviceOTAControllerListener l = listener;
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
}
