/*
 * Sets up process-wide services when the application starts, and reacts to system broadcasts for
 * USB card readers, power and the screen. onCreate initializes networking and the device manager,
 * registers four receivers, tags Crashlytics with the Android ID and any stored asset id, and
 * requests the messaging token, which two background threads later log and store. A lifecycle
 * callback maintains activityStack, keeping at most one activity per class with the most recently
 * resumed on top; getActivityNames and getLastActivity read it. lockedMenuId, set from outside,
 * decides where the screen-on handler sends the user. onTerminate releases the readers and stops
 * the upload and heartbeat services.
 */
package com.garbevia.bestring;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.multidex.MultiDexApplication;

import com.bbpos.bbdevice.BBDeviceController;
import com.garbevia.bestring.activities.AppInitializationActivity;
import com.garbevia.bestring.activities.MenuActivity;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.services.BatchedLogUploadService;
import com.garbevia.bestring.services.BatchedOrderUploadService;
import com.garbevia.bestring.services.HeartbeatService;
import com.garbevia.bestring.services.VoidedOrderUploadService;
import com.garbevia.bestring.utils.FirebaseLogUtils;
import com.garbevia.bestring.utils.NetworkStateMonitor;
import com.garbevia.bestring.utils.NetworkUtils;
import com.garbevia.bestring.webservices.VolleyHelper;
import com.garbevia.tools.devices.FCSDeviceManager;
import com.garbevia.tools.devices.impl.EmvSwipeReader;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class BestRingApp extends MultiDexApplication {
    private static final String TAG = BestRingApp.class.getName();

    public static boolean isAppInitialized;
    private static String ip;
    public static boolean isSuggestionWifiRequested = false;

    /**
     * Ordered from oldest resumed at the bottom to most recently resumed on top. It changes only
     * through pushActivity and popActivity, which the lifecycle callbacks call on the main thread.
     */
    private Stack<Activity> activityStack = new Stack<>();
    /**
     * Zero means no menu is locked. The screen-on handler treats only values greater than zero as
     * a lock.
     */
    private long lockedMenuId = 0;
    /**
     * Every detach is passed to the device manager. EmvSwipeReader is notified only when the
     * detached device is the reader's own USB device.
     */
    private BroadcastReceiver usbDetachedReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            final UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

            Log.d(TAG, "@@@@@@@@@@@@@@@@ usbDetachedReceiver.onReceive: device=" + (device != null ? device.getDeviceName() : "null"));

            FirebaseLogUtils.getInstance().logEvent("usbDetachedReceiver");

            // This is called even when the intent carries no device, so disconnectDevice receives
            // null in that case.
            FCSDeviceManager.disconnectDevice(device);

            // The null check comes first, so isUsbDevice is never asked about a null device.
            if (device != null && FCSDeviceManager.getEmvSwipeReader() != null && FCSDeviceManager.getEmvSwipeReader().isUsbDevice(device)) {
                EmvSwipeReader.notifyUsbDetached();
            }
        }
    };
    private BroadcastReceiver usbAttachedReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            final UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            boolean rebooting = EmvSwipeReader.isRebooting();
            boolean resetting = EmvSwipeReader.isResetting();
            boolean connected = EmvSwipeReader.isConnected();
            Log.d(TAG, "@@@@@@@@@@@@@@@@ usbAttachedReceiver.onReceive: device=" + (device != null ? device.getDeviceName() : "null") + ", state=" + EmvSwipeReader.getState());
            // A refresh is skipped while the reader is rebooting or its reset cooldown is active.
            // During a reset, it proceeds only if the reader is not connected. For example,
            // resetting=true with connected=true gives (false || false) and skips; resetting=true
            // with connected=false proceeds; resetting=false proceeds whatever connected is.
            if (!rebooting && !EmvSwipeReader.isResetCooldownActive() && (!resetting || !connected)) {
                FCSDeviceManager.refresh("usbAttachedReceiver", true);
            }
        }
    };
    private BroadcastReceiver powerConnectionReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Log.d(TAG, "@@@@@@@@@@@@@@@@ powerConnectionReceiver.onReceive: action=" + action);

            // The action is appended to the source label, so a plug-in gives
            // "powerConnectionReceiver_android.intent.action.ACTION_POWER_CONNECTED". Unlike the
            // USB attach path, it passes false as the second argument.
            FCSDeviceManager.refresh("powerConnectionReceiver_" + action, false);
        }
    };
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // The outer catch records and logs any exception, so it does not escape onReceive.
            try {
                String action = intent.getAction();
                boolean isWisePOSE = EmvSwipeReader.isWisePOSE();

                Log.d(TAG, "@@@@@@@@@@@@@@@@ screenReceiver.onReceive: action=" + action + ", isWisePOSE=" + isWisePOSE);

                FirebaseCrashlytics.getInstance().log("screenReceiver: " + action);

                // On an isWisePOSE device, both screen events are logged to Crashlytics and then
                // ignored.
                if (isWisePOSE) {
                    return;
                }

                if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                    // The cart is cleared on every screen-on, before any navigation, so items left
                    // before the screen went off are discarded.
                    ShoppingCart.getInstance().clear();

                    // A positive lockedMenuId reopens MenuActivity with that menu id. Otherwise
                    // the user is sent back through AppInitializationActivity, tagged with the
                    // source "ACTION_SCREEN_ON".
                    if (lockedMenuId > 0) {
                        Intent screenLockIntent = new Intent(context, MenuActivity.class);
                        // NEW_TASK is needed because the start comes from a receiver context, not
                        // from an activity. CLEAR_TOP with SINGLE_TOP reuses an existing instance
                        // and drops the activities above it.
                        screenLockIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        screenLockIntent.putExtra("com.garbevia.bestring.extra.MENU_ID", lockedMenuId);

                        context.startActivity(screenLockIntent);
                    }
                    else {
                        Intent appInitintent = new Intent(context, AppInitializationActivity.class);
                        appInitintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        appInitintent.putExtra("source", "ACTION_SCREEN_ON");

                        context.startActivity(appInitintent);
                    }
                }
                else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    try {
                        // Screen-off work happens only while the reader is connected. The EMV
                        // listener is detached first, then USB is stopped on API 28 and above.
                        if (!EmvSwipeReader.isConnected()) {
                            return;
                        }

                        EmvSwipeReader emvSwipeReader = FCSDeviceManager.getEmvSwipeReader();
                        if (emvSwipeReader != null) {
                            emvSwipeReader.setEMVListener(null);
                        }

                        if (Build.VERSION.SDK_INT >= 28) {
                            // This has its own catch, so a stopUsb failure is recorded with its
                            // own message instead of the general screen-off one.
                            try {
                                BBDeviceController bbDeviceController = EmvSwipeReader.getBbDeviceController();
                                if (bbDeviceController != null) {
                                    bbDeviceController.stopUsb();
                                }
                            }
                            catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                                Log.e("BestRingApp", "Error stopping USB", e);
                            }
                        }
                    }
                    catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        Log.e("BestRingApp", "Error handling screen off event", e);
                    }
                }
            }
            catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Log.e("BestRingApp", "Error in screen receiver", e);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(TAG, "@@@@@@@@@@@@@@@@ BestRingApp.onCreate() called");

        // These run before any receiver is registered, so FCSDeviceManager already has the context
        // when the first USB or power broadcast arrives.
        VolleyHelper.init(this);
        FCSDeviceManager.init(getApplicationContext());
        NetworkStateMonitor.start(getApplicationContext());

        registerReceiver(usbDetachedReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
        registerReceiver(usbAttachedReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED));

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        intentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        registerReceiver(powerConnectionReceiver, intentFilter);

        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenReceiver, screenFilter);

        // The same Android ID becomes the Crashlytics user id, a custom key and the device id for
        // FirebaseLogUtils.
        String androidID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        FirebaseCrashlytics.getInstance().log("DeviceID: " + androidID);
        FirebaseLogUtils.setDeviceId(androidID);

        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setUserId(androidID);
        crashlytics.setCustomKey("device_id", androidID);
        crashlytics.setCustomKey("env", "production");
        crashlytics.setCustomKey("build", 539);

        SharedPreferences sharedPreferences = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        String assetId = sharedPreferences.getString("com.garbevia.bestring.pref.ASSET_ID", null);
        // The asset_id key is set only when an asset id has already been stored in preferences.
        // Before that, it is absent from crash reports.
        if (assetId != null) {
            crashlytics.setCustomKey("asset_id", assetId);
        }

        FirebaseLogUtils logUtils = FirebaseLogUtils.getInstance();
        // Method references route the logging of both the reader and the device manager into
        // FirebaseLogUtils.logEvent.
        EmvSwipeReader.setLogger(logUtils::logEvent);
        FCSDeviceManager.setLogger(logUtils::logEvent);

        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                final Map<String, Object> extraData = new HashMap<>();

                extraData.put("source", "BestRingApp");

                try {
                    // getResult throws when the task failed. The catch keeps that from stopping
                    // the handler, so extraData still carries source and successful, but no
                    // result.
                    extraData.put("result", task.getResult());
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                extraData.put("successful", task.isSuccessful());

                // The token event is logged on its own thread after a 60-second sleep, whether or
                // not the task succeeded.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try { Thread.sleep(60000); } catch (InterruptedException e) { e.printStackTrace(); }
                        FirebaseLogUtils.getInstance().logEvent("firebase_token", extraData);
                    }
                }).start();

                // Only a successful task goes on to store the token and update the tablet.
                if (!task.isSuccessful()) {
                    return;
                }

                final String token = task.getResult();
                Log.i(BestRingApp.class.getName(), "Firebase token received");

                // After a 10-second sleep, this saves the token and sends it with the stored
                // TABLET_ID. When no id has been saved yet, the id sent is 0.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Save new FCM token to preferences
                        try { Thread.sleep(10 * 1000); } catch (InterruptedException e) { e.printStackTrace(); }

                        SharedPreferences sharedPreferences = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("com.garbevia.bestring.pref.FIREBASE_TOKEN", token);
                        editor.apply();

                        long tabletId = sharedPreferences.getLong("com.garbevia.bestring.pref.TABLET_ID", 0);
                        NetworkUtils.updateTablet(tabletId, token);
                    }
                }).start();
            }
        });

        // Only resume and destroy are handled. Pausing or stopping leaves an activity on the
        // stack, so the stack holds each resumed activity until it is destroyed or replaced by a
        // newer instance of its class.
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                pushActivity(activity);
            }

            @Override public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) { }
            @Override public void onActivityStarted(@NonNull Activity activity) { }
            @Override public void onActivityPaused(@NonNull Activity activity) { }
            @Override public void onActivityStopped(@NonNull Activity activity) { }
            @Override public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) { }
            @Override public void onActivityDestroyed(@NonNull Activity activity) {
                popActivity(activity);
            }
        });
    }

    /**
     * This replaces any instance of the same class and then pushes the new one on top. For
     * example, with [A1, B1], resuming A2 of A1's class gives [B1, A2], and resuming B1 again
     * gives [A2, B1].
     */
    public void pushActivity(Activity activity) {
        // Activities can be pushed multiple times
        // We will only keep one activity per class
        Activity existingActivity = null;
        for (Activity pushedActivity : activityStack) {
            if (pushedActivity.getClass().equals(activity.getClass())) {
                existingActivity = pushedActivity;
                break;
            }
        }

        if (existingActivity != null) {
            activityStack.remove(existingActivity);
        }

        activityStack.push(activity);
    }

    /**
     * Only this exact instance is removed. If a newer instance of the same class already replaced
     * it, the older one is no longer on the stack, so the newer one stays and nothing changes.
     */
    public void popActivity(Activity activity) {
        activityStack.remove(activity);
    }

    /**
     * Names are listed from the bottom of the stack to the top, oldest resumed first.
     */
    public List<String> getActivityNames() {
        List<String> activityNames = new ArrayList<>();

        for (Activity activity : activityStack) {
            String fullName = activity.getClass().getName();
            // Keeps only the simple class name, so "com.garbevia.bestring.activities.MenuActivity"
            // gives "MenuActivity". A name with no dot gives lastIndexOf -1, and the whole name is
            // kept.
            activityNames.add(fullName.substring(fullName.lastIndexOf('.') + 1));
        }

        return activityNames;
    }

    /**
     * The scan walks from the top down and skips AppInitializationActivity. It returns null when
     * the stack is empty or holds only that class.
     */
    public Activity getLastActivity() {
        for (int i = activityStack.size() - 1; i >= 0; --i) {
            Activity activity = activityStack.get(i);
            if (!(activity instanceof AppInitializationActivity)) {
                return activity;
            }
        }

        return null;
    }

    /**
     * Any value of zero or below means no lock to the screen-on handler, which then restarts
     * initialization instead.
     */
    public void setLockedMenuId(long menuId) {
        lockedMenuId = menuId;
    }

    public long getLockedMenuId() {
        return lockedMenuId;
    }

    @Override
    public void onTerminate() {
        unregisterReceiver(usbDetachedReceiver);
        unregisterReceiver(powerConnectionReceiver);

        // The RFID reader is closed and the EMV reader disconnected before the upload and
        // heartbeat services are stopped.
        FCSDeviceManager.closeRfidReader();
        FCSDeviceManager.disconnectEMVReader();

        stopService(new Intent(this, BatchedOrderUploadService.class));
        stopService(new Intent(this, VoidedOrderUploadService.class));
        stopService(new Intent(this, HeartbeatService.class));
        stopService(new Intent(this, BatchedLogUploadService.class));

        super.onTerminate();
    }
}
