/*
 * Provides the abstract base for the app's screens. Subclasses supply a layout, a menu resource
 * and buildScreen(), and this class sets up the toolbar, window flags, orientation and an action
 * bar of status icons. The icons are fed by broadcast receivers registered in onResume and
 * unregistered in onPause, an EMV reader state listener, a five-second wifi refresh loop and fused
 * location updates. Static fields hold shared device state (battery, location, wifi, server and
 * network probe results), which this class and other code read and write through static accessors,
 * so every instance sees one copy. onCreateOptionsMenu assigns the menu item fields, and most
 * receivers and refresh helpers return early while those are still null. An app-version broadcast
 * can open an update-required dialog or start a reader firmware or config update, guarded by flags
 * that the update listener callbacks reset.
 */
package com.garbevia.bestring.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.android.volley.Request;
import com.garbevia.bestring.R;
import com.garbevia.bestring.daos.BatchedOrderDao;
import com.garbevia.bestring.daos.utils.Accelerometer;
import com.garbevia.bestring.dialogs.BatchesInfoDialog;
import com.garbevia.bestring.dialogs.DeviceIdInformationDialog;
import com.garbevia.bestring.dialogs.EnterTokenForAssetIdResetDialog;
import com.garbevia.bestring.dialogs.HeartbeatInfoDialog;
import com.garbevia.bestring.dialogs.LoginInformationDialog;
import com.garbevia.bestring.dialogs.RFIDStatusDialog;
import com.garbevia.bestring.dialogs.UpdateRequiredDialog;
import com.garbevia.bestring.dialogs.VerifyAssetIdDialog;
import com.garbevia.bestring.dialogs.WalkerStatusDialog;
import com.garbevia.bestring.enums.ServerStatus;
import com.garbevia.bestring.services.BatchedLogUploadService;
import com.garbevia.bestring.services.BatchedOrderUploadService;
import com.garbevia.bestring.services.CashlessTagListService;
import com.garbevia.bestring.services.CreditCardInfoService;
import com.garbevia.bestring.services.HeartbeatService;
import com.garbevia.bestring.services.TabletStatusReportService;
import com.garbevia.bestring.services.VoidedOrderUploadService;
import com.garbevia.bestring.utils.AssetIdUtils;
import com.garbevia.bestring.utils.DialogHelper;
import com.garbevia.bestring.utils.DownloadUtils;
import com.garbevia.bestring.utils.FirebaseLogUtils;
import com.garbevia.bestring.utils.IndicatorStatusTable;
import com.garbevia.bestring.utils.NetworkProbe.ProbeResult;
import com.garbevia.bestring.utils.NetworkUtils;
import com.garbevia.bestring.utils.WifiSnapshot;
import com.garbevia.bestring.webservices.VolleyManager;
import com.garbevia.bestring.webservices.responses.FCSResponse;
import com.garbevia.bestring.webservices.responses.TabletResponse;
import com.garbevia.tools.devices.FCSDeviceManager;
import com.garbevia.tools.devices.impl.EmvReaderStateMachine;
import com.garbevia.tools.devices.impl.EmvSwipeReader;
import com.garbevia.tools.devices.impl.RFIDPeripheral;
import com.garbevia.tools.listeners.FirmwareOrConfigUpdateListener;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.keyczar.exceptions.KeyczarException;

/**
 * Implements the asset id verification callback, answered by onManualAssetIdVerified, and the
 * firmware/config update callbacks that the reader update code calls when this activity is passed
 * to updateFirmware or updateConfig.
 */
public abstract class BaseActivity
        extends AppCompatActivity
        implements VerifyAssetIdDialog.VerifyAssetIdDialogListener, FirmwareOrConfigUpdateListener {
    private static final String TAG = BaseActivity.class.getName();

    /**
     * Battery percentage at or below which the keep-screen-on flag is left off in onCreate and
     * cleared by the battery receiver. For example, a level of 10 lets the screen sleep and 11
     * keeps it on.
     */
    private static final int   MINIMUM_BATTERY_LVL_FOR_WAKE_LOCK = 10;
    /**
     * Delay between wifi icon redraws. The runnable reposts itself with this delay, so it redraws
     * every 5,000 ms while the activity is resumed.
     */
    private static final long  FAN_REFRESH_INTERVAL_MS           = 5_000L;
    /**
     * A concurrent map, so puts and gets through the static accessors need no outside locking.
     * getServerProbeResults hands out a HashMap copy, so callers never iterate this live map.
     */
    private static final Map<String, ProbeResult> serverProbeResults = new ConcurrentHashMap<>();

    /**
     * Static, so every instance and any other caller share one value. These start null, and
     * callers of the getters must handle null until something sets them.
     */
    private static ServerStatus orderHandlerStatus;
    private static ServerStatus posServicesStatus;
    private static ServerStatus cashlessServerStatus;
    /**
     * Written only by the battery receiver. onCreate reads it to choose the window flags, so a
     * screen created before any battery broadcast keeps the screen on.
     */
    private static Integer       batteryLevel;
    private static Boolean       powerConnected;
    /**
     * Written by the location callback from getBestLocation's pick. Both stay null until the first
     * fix and keep the last fix when a batch yields nothing.
     */
    private static Double        longitude;
    private static Double        latitude;
    private static String        wifiSSID;
    private static Integer       wifiChannel;
    /**
     * When true, the RFID reader icon is hidden in onResume and onCreateOptionsMenu, whatever the
     * reader's connection state.
     */
    private static boolean       rfidReaderDisabled = false;
    private static WifiSnapshot  wifiSnapshot;
    private static ProbeResult   gatewayProbeResult;
    private static ProbeResult   dnsProbeResult;
    private static ProbeResult   internetProbeResult;
    private static String        internetAnchorHost;
    private static boolean       internetConnected;
    /**
     * Public and static: once the user cancels a reader update, later app-version broadcasts skip
     * both the firmware and the config update branches on every screen. This class never resets
     * it.
     */
    public static boolean       userBlockedWalkerUpdate = false;

    /** Periodically refreshes the wifi indicator icon. */
    private final Handler  fanRefreshHandler = new Handler(Looper.getMainLooper());
    /**
     * Redraws the wifi icon and posts itself again, forming a loop that stops only when onPause
     * removes it. onResume removes any pending copy before posting, so a single loop runs.
     */
    private final Runnable fanRefreshRunnable = new Runnable() {
        @Override public void run() {
            updateWifiIcon();
            fanRefreshHandler.postDelayed(this, FAN_REFRESH_INTERVAL_MS);
        }
    };

    /**
     * Toolbar text views are looked up in onCreate before buildScreen runs, so subclasses can set
     * titles from buildScreen.
     */
    protected TextView      screenTitle;
    protected TextView      screenSubtitle;
    protected TextView      screenCenterTitle;
    /**
     * The menu item fields stay null until onCreateOptionsMenu runs. Receivers and helpers that
     * touch them check for null first.
     */
    private MenuItem      appUpdateMenuItem;
    private MenuItem      wifiMenuItem;
    private MenuItem      savingToDBMenuItem;
    private MenuItem      walkerMenuItem;
    private MenuItem      assetIdMenu;
    protected MenuItem      rfidReaderMenuItem;
    private TextView      batchedOrdersTextView;
    /**
     * The sticky ACTION_BATTERY_CHANGED intent returned by registerReceiver in onResume.
     * onCreateOptionsMenu reads it to draw the battery before the first broadcast arrives.
     */
    private Intent        batteryStatusIntent;
    private TextView      batteryPercentageTextView;
    private BroadcastReceiver batteryStatusReceiver;
    private ImageView     batteryImageView;
    /**
     * Created only when the portrait_only resource is false and the API level is 30 or higher.
     * Otherwise it stays null, and onResume and onPause skip it.
     */
    private Accelerometer accelerometer;
    private FusedLocationProviderClient fusedLocationClient;
    private LocationCallback            locationCallback;

    //appUpdateListener variable part
    protected boolean blockAPKUpdate             = false;
    /**
     * Set when a reader update starts, so that broadcasts arriving during the update fall through
     * without starting a second one. Both update callbacks clear it.
     */
    protected boolean blockFirmwareOrConfigUpdate = false;
    /**
     * Latest firmware version taken from the app-version broadcast. It is kept for other code;
     * this class only writes it.
     */
    protected String  walkerFirmwareVersionToHave;

    // Keeps the walker icon in sync with the EMV reader state while resumed.
    private EmvReaderStateMachine.StateChangeListener stateMachineListener;
    /**
     * A new receiver is created in each onResume and nulled in onPause, so onPause unregisters
     * only one that was registered.
     */
    private BroadcastReceiver rfidReaderReceiver;

    /**
     * Keeps the batched orders badge in step with count broadcasts. A count of 0, which is also
     * the default when the extra is missing, hides the badge with INVISIBLE, so its space in the
     * action bar is kept.
     */
    private final BroadcastReceiver batchCountListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
			if (batchedOrdersTextView == null) {
				return;
			}
			long batchedOrdersCount = intent.getLongExtra("com.garbevia.bestring.extra.BATCHED_ORDERS_COUNT", 0);

            if (batchedOrdersCount == 0) {
                batchedOrdersTextView.setVisibility(View.INVISIBLE);
            } else {
                batchedOrdersTextView.setText(String.valueOf(batchedOrdersCount));
                batchedOrdersTextView.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Handles the app-version broadcast. It saves the available and minimum version codes to the
     * permanent preferences so onCreateOptionsMenu can restore the update item later, then takes
     * at most one action.
     */
    final protected BroadcastReceiver appUpdateListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int availableVersion = intent.getIntExtra("com.garbevia.bestring.extra.APP_VERSION_CODE", 0);
            int minVersionRequired = intent.getIntExtra("com.garbevia.bestring.extra.MIN_APP_VERSION_CODE", 0);
            String firmwareVersionToHave = intent.getStringExtra("com.garbevia.bestring.extra.BBPOS_DEVICE_FIRMWARE_VERSION");
            String configVersionToHave = intent.getStringExtra("com.garbevia.bestring.extra.BBPOS_DEVICE_CONFIG_VERSION");
            walkerFirmwareVersionToHave = firmwareVersionToHave;
            SharedPreferences permanentSharedPreferences =
                    getSharedPreferences("com.garbevia.bestring.pref.PERMANENT_PREFERENCE_FILE_KEY",
                                         MODE_PRIVATE);
            SharedPreferences.Editor editor = permanentSharedPreferences.edit();
            editor.putInt("com.garbevia.bestring.pref.VERSION_CODE_AVAILABLE", availableVersion);
            editor.putInt("com.garbevia.bestring.pref.MIN_APK_VERSION", minVersionRequired);
            editor.apply();

            if (appUpdateMenuItem != null) {
                // The update item shows only when the available version is greater than 539. For
                // example, 540 shows it and 539 or a missing extra (0) hides it.
                appUpdateMenuItem.setVisible(availableVersion > 539);
            }

            // The branches are exclusive and tested in order. A required-update dialog wins over
            // reader updates, and firmware is checked before config, so when both differ only the
            // firmware update starts on this broadcast.
            if (minVersionRequired > 539 && !isFinishing() && !blockAPKUpdate) {
                UpdateRequiredDialog.newInstance()
                                    .show(getFragmentManager(), "UpdateRequiredDialog");
            } else if(!userBlockedWalkerUpdate && !blockAPKUpdate && !blockFirmwareOrConfigUpdate && EmvSwipeReader.isConnected()
                    && EmvSwipeReader.getFirmwareVersion() != null
                    && firmwareVersionToHave != null && !firmwareVersionToHave.equals(EmvSwipeReader.getFirmwareVersion())){
                // The flag is set before the reader call so that a broadcast arriving mid-update
                // cannot start another one. onFirmwareOrConfigUpdateSuccess or
                // onFirmwareOrConfigUpdateCancel clears it.
                blockFirmwareOrConfigUpdate = true;
                FCSDeviceManager.getEmvSwipeReader().updateFirmware(BaseActivity.this, BaseActivity.this);
            } else if(!userBlockedWalkerUpdate && !blockAPKUpdate && !blockFirmwareOrConfigUpdate && EmvSwipeReader.isConnected()
                    && EmvSwipeReader.getTerminalSettingVersion() != null
                    && configVersionToHave != null && !configVersionToHave.equals(EmvSwipeReader.getTerminalSettingVersion())){
                // Reached only when the firmware matches or is unknown. It passes the wanted
                // config version on to the reader.
                blockFirmwareOrConfigUpdate = true;
                FCSDeviceManager.getEmvSwipeReader().updateConfig(BaseActivity.this, BaseActivity.this, configVersionToHave);
            }
        }
    };

    /**
     * Connectivity and heartbeat listener: refreshes the wifi icon and,
     * on connectivity changes, fires an immediate heartbeat.
     */
    private final BroadcastReceiver wiFiStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("WiFiBroadcast", "ACTION: " + intent.getAction());

            final String action = intent.getAction();
            // Runs for every action, including the heartbeat broadcast, so a fresh heartbeat
            // result redraws the icon without starting another heartbeat.
            updateWifiIcon();

            // Fire an immediate heartbeat on connectivity changes. Skip the
            // heartbeat broadcast itself to avoid pinging ourselves into a loop.
			if (action != null && !action.equals("com.garbevia.bestring.broadcast.BROADCAST_HEARTBEAT")) {
                // startService may throw. The exception is recorded to Crashlytics so that the
                // receiver does not crash the activity.
                try {
                    context.startService(new Intent(context, HeartbeatService.class));
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
    };

    /**
     * Shows the database-in-use icon while either service reports that it is saving to the
     * database, and hides it otherwise.
     */
    private final BroadcastReceiver dbInUseReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (savingToDBMenuItem != null) {
                savingToDBMenuItem.setVisible(CashlessTagListService.isSavingToDB() || CreditCardInfoService.isSavingToDB());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must contain R.id.toolbar and its title views, because the toolbar is used
        // below without a null check.
        setContentView(getLayoutId());

        // Uses the last battery level seen by any instance. At 10% or lower only fullscreen is
        // set; above that, or with no reading yet (null), the screen is also kept on.
        if (batteryLevel != null
                && batteryLevel <= MINIMUM_BATTERY_LVL_FOR_WAKE_LOCK) {
            getWindow()
                    .addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow()
                    .addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                                      | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Portrait-only builds lock the orientation and set blockAPKUpdate. That stops the version
        // broadcast from opening the update dialog or starting reader updates.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            blockAPKUpdate = true;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            accelerometer = new Accelerometer(this);
            // The sign of the accelerometer's x reading picks the landscape side. Readings from
            // -2.0 to 0.0 leave the orientation unchanged, forming a dead band. For example, x =
            // 1.5 gives landscape, x = -3 gives reverse landscape and x = -1 changes nothing.
            accelerometer.setListener((x, y, z) -> {
                if (x > 0.0f) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else if (x < -2.0f) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }
            });
        } else {
            // Below API 30 the system picks either landscape side from the sensor itself.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Wires the app icon click before buildScreen. Subclasses may override setOnClickListener
        // to change this.
        this.setOnClickListener(toolbar);

        screenTitle = toolbar.findViewById(R.id.toolbar_title);
        screenSubtitle = toolbar.findViewById(R.id.toolbar_subtitle);
        screenCenterTitle = toolbar.findViewById(R.id.toolbar_center_title);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);
        }

        // Runs after the toolbar and its title views exist, so subclasses can use them.
        buildScreen();
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        // The callback only records a fix. Updates are requested in onResume and removed in
        // onPause, and an empty batch leaves the last coordinates in place.
        locationCallback = new LocationCallback() {
            @Override public void onLocationResult(LocationResult locationResult) {
                if (locationResult == null) return;
                Location l = locationResult.getLocations() != null && !locationResult.getLocations().isEmpty()
                        ? getBestLocation(locationResult.getLocations())
                        : null;
                if (l != null) {
                    BaseActivity.longitude = l.getLongitude();
                    BaseActivity.latitude  = l.getLatitude();
                }
            }
        };
    }

    /**
     * Subclass hooks: getLayoutId is used in onCreate, getActionBarMenuId in onCreateOptionsMenu
     * and buildScreen once the toolbar is ready.
     */
    protected abstract void buildScreen();
    protected abstract int getLayoutId();
	protected abstract int getActionBarMenuId();

    /**
     * When the portrait flag is set on resources, clicking the app icon on the
     * listed screens shows the login information dialog. On the company login
     * screen it shows the device id information dialog.
     *
     * @param toolbar toolbar holding the app icon
     */
    protected void setOnClickListener(Toolbar toolbar) {
        ImageView appIcon = toolbar.findViewById(R.id.toolbar_app_icon);
        if (getResources().getBoolean(R.bool.portrait_only)) {
            if (this instanceof LocationGroupListActivity ||
                    this instanceof UserLoginActivity ||
                    this instanceof LocationListActivity ||
                    this instanceof StationListActivity  ||
                    this instanceof MenuListActivity ||
                    this instanceof MenuActivity ||
                    this instanceof ShoppingCartActivity ||
                    this instanceof TabsHomeActivity ||
                    this instanceof CashlessTagLookupActivity ||
                    this instanceof SettingsActivity ||
                    this instanceof PrinterSetupActivity) {
                appIcon.setOnClickListener((View.OnClickListener) v -> LoginInformationDialog.newInstance()
                                                                                            .show(getFragmentManager(),
                                                                                                    LoginInformationDialog.class.getSimpleName()));
            }
        }

        // Checked whatever the portrait_only value, so the company login screen gets the device id
        // dialog in every build.
        if (this instanceof CompanyLoginActivity) {
            appIcon.setOnClickListener((View.OnClickListener) v ->
                    DeviceIdInformationDialog.newInstance().show(getFragmentManager(), DeviceIdInformationDialog.class.getSimpleName())
             );
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Logs an event named after the class. For example, MenuActivity logs
        // MenuActivity_onResume with activity=MenuActivity.
        Map<String, Object> bundle = new HashMap<>();
        bundle.put("activity", this.getClass()
                                   .getSimpleName());
        FirebaseLogUtils.getInstance()
                        .logEvent(this, this.getClass()
                                            .getSimpleName() + "_onResume", bundle);

        // Reloads the badge from the database, because the count receiver is registered only
        // between onResume and onPause and misses broadcasts sent while paused.
        if (batchedOrdersTextView != null) {
            long batchedOrdersCount = new BatchedOrderDao(this).getBatchedOrdersCount();

            if (batchedOrdersCount == 0) {
                batchedOrdersTextView.setVisibility(View.INVISIBLE);
            } else {
                batchedOrdersTextView.setText(String.valueOf(batchedOrdersCount));
                batchedOrdersTextView.setVisibility(View.VISIBLE);
            }
        }

        // Each registration here is paired with an unregisterReceiver in onPause, so the two
        // methods must change together.
        registerReceiver(batchCountListener,
                new IntentFilter("com.garbevia.bestring.broadcast.BATCHED_COUNT_CHANGED"),
                Context.RECEIVER_NOT_EXPORTED);
        // When EmvSwipeReader.isWisePOSE() is true, the app-version broadcast is not listened to
        // at all. No update dialog or reader update starts from it, and the update item is not
        // restored.
        if(!EmvSwipeReader.isWisePOSE()) {
			registerReceiver(appUpdateListener,
					new IntentFilter("com.garbevia.bestring.broadcast.APP_VERSION_CODE_RECEIVED"),
					Context.RECEIVER_NOT_EXPORTED);
        }

        if (savingToDBMenuItem != null) {
            savingToDBMenuItem.setVisible(CreditCardInfoService.isSavingToDB() || CashlessTagListService.isSavingToDB());
        }
        registerReceiver(dbInUseReceiver,
                new IntentFilter("com.garbevia.bestring.broadcast.BD_USAGE_CHANGE"),
                Context.RECEIVER_NOT_EXPORTED);
        // One receiver handles both system connectivity changes and the app's heartbeat broadcast.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction("com.garbevia.bestring.broadcast.BROADCAST_HEARTBEAT");
        registerReceiver(wiFiStatusReceiver, intentFilter,
                Context.RECEIVER_NOT_EXPORTED);
        updateWifiIcon();
        // Removing first means repeated resumes never leave two refresh loops running.
        fanRefreshHandler.removeCallbacks(fanRefreshRunnable);
        fanRefreshHandler.postDelayed(fanRefreshRunnable, FAN_REFRESH_INTERVAL_MS);

        batteryStatusReceiver = getBatteryStatusReceiver();
        final IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // registerReceiver returns the last sticky battery intent, which is kept for
        // onCreateOptionsMenu.
        batteryStatusIntent = registerReceiver(batteryStatusReceiver, filter);

        // Subscribe to EMV state changes so the walker icon updates as soon as
        // the reader connects or disconnects. UI updates run on the main thread.
        stateMachineListener = new EmvReaderStateMachine.StateChangeListener() {
            @Override public void onStateChanged(EmvReaderStateMachine.State prev,
                                                 EmvReaderStateMachine.State next,
                                                 EmvReaderStateMachine.Event cause) {
                runOnUiThread(() -> {
                    // Skip UI updates once the activity is finishing or destroyed.
					if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    updateWalkerStatusIcon();
                });
            }
            @Override public void onTransactionComplete(Object result) { /* not our concern here */ }
            // Errors redraw the icon the same way as state changes, reading
            // EmvSwipeReader.isConnected() again.
            @Override public void onError(Object error) {
                runOnUiThread(() -> {
					if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    updateWalkerStatusIcon();
                });
            }
        };
        // Paired with removeListener in onPause and, as a fallback, in onDestroy.
        EmvReaderStateMachine.addListener(stateMachineListener);
        // Sync the icon to whatever the current state is, in case we
        // missed an update while paused.
        updateWalkerStatusIcon();

        // Hidden on portrait-only builds or when disabled. Otherwise the icon shows
        // RFIDPeripheral.isConnected() at resume time, and later changes come through
        // rfidReaderReceiver.
        if (rfidReaderMenuItem != null) {
			if (getResources().getBoolean(R.bool.portrait_only) || isRfidReaderDisabled()) {
                rfidReaderMenuItem.setVisible(false);
            } else {
                rfidReaderMenuItem.setVisible(true);
                boolean isConnected = RFIDPeripheral.isConnected();
                if (isConnected) {
                    rfidReaderMenuItem.setIcon(R.drawable.ic_rfid_reader_connected);
                } else {
                    rfidReaderMenuItem.setIcon(R.drawable.ic_rfid_reader_disconnected);
                }
            }
        }
        rfidReaderReceiver = getRFIDReaderReceiver();
        registerReceiver(rfidReaderReceiver,
                new IntentFilter(FCSDeviceManager.BROADCAST_RFID_READER_CHANGED_STATUS),
                Context.RECEIVER_NOT_EXPORTED);

        // These services are started on every resume. All five share one try, so an exception from
        // any start skips the ones after it.
        try {
            startService(new Intent(this, BatchedOrderUploadService.class));
            startService(new Intent(this, VoidedOrderUploadService.class));
            startService(new Intent(this, HeartbeatService.class));
            startService(new Intent(this, TabletStatusReportService.class));
            startService(new Intent(this, BatchedLogUploadService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (accelerometer != null) {
            accelerometer.register();
        }

        // Does nothing when neither location permission is granted.
        startLocationUpdates();
    }

    /**
     * Reads the connection directly from EmvSwipeReader rather than from a state machine event, so
     * it can be called at any time to resync the icon.
     */
    private void updateWalkerStatusIcon() {
		if (walkerMenuItem == null) {
			return;
		}

        boolean isConnected = EmvSwipeReader.isConnected();
        if (isConnected) {
            walkerMenuItem.setIcon(R.drawable.ic_cc_reader_connected);
        } else {
            walkerMenuItem.setIcon(R.drawable.ic_cc_reader_disconnected);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Unregistering a receiver that was never registered throws IllegalArgumentException. That
        // is why appUpdateListener repeats the same isWisePOSE check used when it was registered.
        unregisterReceiver(batchCountListener);
        if(!EmvSwipeReader.isWisePOSE()) {
            unregisterReceiver(appUpdateListener);
        }
        unregisterReceiver(wiFiStatusReceiver);
        fanRefreshHandler.removeCallbacks(fanRefreshRunnable);
        unregisterReceiver(dbInUseReceiver);
        // Nulling the field after unregistering pairs with the fresh receiver made in onResume and
        // prevents a second unregister.
        if (batteryStatusReceiver != null) {
            unregisterReceiver(batteryStatusReceiver);
            batteryStatusReceiver = null;
        }

        if (stateMachineListener != null) {
            EmvReaderStateMachine.removeListener(stateMachineListener);
            stateMachineListener = null;
        }

        if(rfidReaderReceiver != null){
            unregisterReceiver(rfidReaderReceiver);
            rfidReaderReceiver = null;
        }
        if (accelerometer != null)
        {
            accelerometer.unregister();
        }
        stopLocationUpdates();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Backup cleanup in case the activity is destroyed without pausing
        // cleanly: drop the listener so the static state machine does not
        // keep a reference to this activity.
        if (stateMachineListener != null) {
            EmvReaderStateMachine.removeListener(stateMachineListener);
            stateMachineListener = null;
        }
    }

    /**
     * The menu resource must contain the batched orders, asset id, battery and RFID items, and the
     * update item unless isWisePOSE() is true, because they are used without null checks. The
     * wifi, walker and database items are null-checked.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(getActionBarMenuId(), menu);

        // Update flag as early as possible
        appUpdateMenuItem = menu.findItem(R.id.action_update_app);

        // Assigned before updateWifiIcon, which returns early while this field is null.
        wifiMenuItem = menu.findItem(R.id.action_wifi);
        updateWifiIcon();
        MenuItem batchedOrdersImageItem = menu.findItem(R.id.action_batched_orders);
        View actionView = batchedOrdersImageItem.getActionView();
        batchedOrdersTextView = actionView.findViewById(R.id.batched_orders_count);
        // Fills the badge from the database at once, because a count broadcast may never come.
        long batchedOrdersCount = new BatchedOrderDao(this).getBatchedOrdersCount();
        if (batchedOrdersCount == 0) {
            batchedOrdersTextView.setVisibility(View.INVISIBLE);
        } else {
            batchedOrdersTextView.setText(String.valueOf(batchedOrdersCount));
            batchedOrdersTextView.setVisibility(View.VISIBLE);
        }
        actionView.setOnClickListener((View.OnClickListener) v ->
            BatchesInfoDialog.newInstance().show(getFragmentManager(), BatchesInfoDialog.class.getSimpleName())
        );
        if(!EmvSwipeReader.isWisePOSE()) {
            SharedPreferences permanentSharedPreferences =
                    getSharedPreferences("com.garbevia.bestring.pref.PERMANENT_PREFERENCE_FILE_KEY",
                                         MODE_PRIVATE);
			// Update flag as early as possible
			int availableVersion = permanentSharedPreferences.getInt("com.garbevia.bestring.pref.VERSION_CODE_AVAILABLE", 0);
            // Restores the update item's visibility from the value appUpdateListener saved, using
            // the same threshold of 539.
            appUpdateMenuItem.setVisible(availableVersion > 539);
        }

        SharedPreferences preferences =
                getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY",
                                     Context.MODE_PRIVATE);

        assetIdMenu = menu.findItem(R.id.action_asset_id);
        // Shows the stored asset id, or N/A when none has been saved.
        assetIdMenu.setTitle(preferences.getString("com.garbevia.bestring.pref.ASSET_ID", "N/A"));

        savingToDBMenuItem = menu.findItem(R.id.action_database_in_use);
        if (savingToDBMenuItem != null) {
            savingToDBMenuItem.setVisible(CashlessTagListService.isSavingToDB() || CreditCardInfoService.isSavingToDB());
        }

        MenuItem mainBatteryItem = menu.findItem(R.id.action_battery);
        View batteryActionView = mainBatteryItem.getActionView();
        batteryPercentageTextView = batteryActionView.findViewById(R.id.battery_percentage);
        batteryImageView = batteryActionView.findViewById(R.id.battery);
        // Uses the sticky intent from onResume. Level is scaled to a percentage with integer
        // arithmetic: level 90 on scale 200 gives 45, and level 1 on scale 3 gives 33. Unlike the
        // receiver, this does not update the static batteryLevel.
        if (batteryStatusIntent != null) {
            final int status = batteryStatusIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            final boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
            if (isCharging) {
                batteryImageView.setBackgroundResource(R.drawable.ic_battery_charging);
            } else {
                batteryImageView.setBackgroundResource(R.drawable.ic_battery);
            }
            int rawlevel = batteryStatusIntent.getIntExtra("level", -1);
            int scale = batteryStatusIntent.getIntExtra("scale", -1);

            int level = (rawlevel * 100) / scale;
            batteryPercentageTextView.setText(getString(R.string.percentage_amount, level));
        }

        // The walker icon is drawn as soon as its item exists; later changes come from the state
        // machine listener.
        walkerMenuItem = menu.findItem(R.id.action_walker_status);
        updateWalkerStatusIcon();

        this.rfidReaderMenuItem = menu.findItem(R.id.action_rfid_reader_status);
		// Same RFID icon gating as in onResume.
		if (getResources().getBoolean(R.bool.portrait_only)) {
            rfidReaderMenuItem.setVisible(false);
		} else if (rfidReaderDisabled) {
            rfidReaderMenuItem.setVisible(false);
        } else {
            rfidReaderMenuItem.setVisible(true);
            boolean isConnected = RFIDPeripheral.isConnected();
            if (isConnected) {
                rfidReaderMenuItem.setIcon(R.drawable.ic_rfid_reader_connected);
        } else {
                rfidReaderMenuItem.setIcon(R.drawable.ic_rfid_reader_disconnected);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Logs every selection with the item title before dispatching on its id.
        HashMap<String, Object> paramMap = new HashMap<>();
        CharSequence       title     = item.getTitle();
        paramMap.put("item", title);
        FirebaseLogUtils.getInstance().logEvent("onOptionsItemSelected", paramMap);

        // On API 23 and above, when write-storage permission is missing, this asks for both
        // storage permissions with request code 1 and leaves the rest to
        // onRequestPermissionsResult. Otherwise it checks the app status at once.
        if (item.getItemId() == R.id.action_update_app) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
					ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
							!= PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                                                  new String[] {Manifest.permission.READ_EXTERNAL_STORAGE,
                                                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  1);
            } else {
                DownloadUtils.checkAppStatus(this);
            }

            // Returns true, so the superclass never sees the update item.
            return true;
        }

        // The remaining ids are tested one after another without returning, so each of them also
        // falls through to super.onOptionsItemSelected.
        if (item.getItemId() == R.id.action_wifi) {
            HeartbeatInfoDialog.newInstance().show(getFragmentManager(), HeartbeatInfoDialog.class.getSimpleName());
        }

        // Asks for confirmation first; only the OK button opens the token dialog for resetting the
        // asset id.
        if (item.getItemId() == R.id.action_asset_id) {
            DialogHelper.showOKCancelAlert(this,
                                           R.string.dlg_msg_change_asset_id_confirmation,
                                           R.string.dlg_title_asset_id,
                                           (dialog, which) ->
                    EnterTokenForAssetIdResetDialog.newInstance().show(getFragmentManager(), EnterTokenForAssetIdResetDialog.class.getSimpleName()));
        }

        if (item.getItemId() == R.id.action_walker_status) {
            WalkerStatusDialog.newInstance().show(getFragmentManager(), WalkerStatusDialog.class.getSimpleName());
        }

        if (item.getItemId() == R.id.action_rfid_reader_status) {
            RFIDStatusDialog.newInstance().show(getFragmentManager(), RFIDStatusDialog.class.getSimpleName());
        }

        if (item.getItemId() == R.id.action_back) {
            onBackPressed();
        }

        if (item.getItemId() == R.id.action_help) {
            startActivity(new Intent(this, HelpActivity.class));
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Ignores requestCode, so it reacts to any permission result of this activity. If the first
     * permission still calls for a rationale, it explains and asks again. If the first grant was
     * refused without one, it offers the settings screen. Otherwise, including empty result
     * arrays, it proceeds to the app status check.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissions.length > 0 && ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
            DialogHelper.showAlertDialog(this,
                                         getString(R.string.dlg_msg_storage_permission_needed),
                                         R.string.dlg_title_storage_permission_needed,
                                         (dialog, id) -> ActivityCompat.requestPermissions(BaseActivity.this,
                                                                                   new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                                   1),
                                         R.string.btn_update_permissions,
                                         null,
                                         0);
        } else if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            DialogHelper.showAlertDialog(this,
                                         getString(R.string.dlg_msg_storage_permission_denied),
                                         R.string.dlg_title_storage_permission_denied,
                                         (dialog, id) -> {
                                                 final Intent i = new Intent();
                                                 i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                 // Opens this app's details page in system settings
                                                 // so that the permission can be granted by hand.
                                                 i.setData(Uri.fromParts("package", getPackageName(), null));
                                                 startActivity(i);
                                         },
                                         R.string.btn_open_settings,
                                         null,
                                         0);
        } else {
            DownloadUtils.checkAppStatus(this);
        }
    }

    @Override
    public void onManualAssetIdVerified(String assetId) {
        getTabletIdFromAssetId(assetId);
    }

    /**
     * The static getters expose shared device state to other code. Each may return null before the
     * first update.
     */
    public static Double getLongitude() {
        return longitude;
    }

    public static Double getLatitude() {
        return latitude;
    }

    public static Integer getBatteryLevel() {
        return batteryLevel;
    }

    public static String getWifiSSID() {
        return wifiSSID;
    }

    /**
     * The setters only store values; the wifi icon is redrawn by the refresh loop and the
     * receivers, not here.
     */
    public static void setWifiSSID(String newWifiSSID) {
        wifiSSID = newWifiSSID;
    }

    public static Integer getWifiChannel() {
        return wifiChannel;
    }

    public static void setWifiChannel(Integer newWifiChannel) {
        wifiChannel = newWifiChannel;
    }

    /**
     * Renders the indicator status table as a single wifi icon, tinted by
     * the worst state.
     */
    private void updateWifiIcon() {
		if (wifiMenuItem == null) {
			return;
		}

        // GREEN uses the plain drawable. Any other state tints a copy: RED and YELLOW get their
        // own colours, and every remaining state falls through to stale grey.
        IndicatorStatusTable.IndicatorState worst = IndicatorStatusTable.worstState();
        if (worst == IndicatorStatusTable.IndicatorState.GREEN) {
            wifiMenuItem.setIcon(R.drawable.ic_action_wifi_on);
            return;
        }

        int colorRes;
        switch (worst) {
            case RED:
                colorRes = R.color.indicator_red;
                break;
            case YELLOW:
                colorRes = R.color.indicator_yellow;
                break;
            default:
                colorRes = R.color.indicator_stale_grey;
                break;
        }

        Drawable base = ContextCompat.getDrawable(this, R.drawable.ic_action_wifi_on);
        if (base != null) {
            // mutate() gives this drawable its own state. Tinting it therefore does not change the
            // shared ic_action_wifi_on drawable used in the GREEN case.
            Drawable tinted = DrawableCompat.wrap(base.mutate());
            DrawableCompat.setTint(tinted, ContextCompat.getColor(this, colorRes));
            wifiMenuItem.setIcon(tinted);
        } else {
            // If the drawable cannot be loaded, the untinted resource is shown.
            wifiMenuItem.setIcon(R.drawable.ic_action_wifi_on);
        }
    }


    //Asset Id methods related
    private void getTabletIdFromAssetId(String assetId) {
        // Shows a progress dialog and asks the server for the tablet matching assetId. The dialog
        // is dismissed on every path: success, storage failure, a non-OK response and a network
        // error.
        ProgressDialog progressDialog = DialogHelper.showProgressDialog(this, "");

        VolleyManager.executeNewGsonRequest(Request.Method.GET,
                                            NetworkUtils.getGetTabletApiPath(this, "", assetId),
                                            TabletResponse.class,
                                            response -> {
            // Accepts only an OK code with content and a positive id. For example, an id of 0
            // counts as failure and shows the server's message.
            if (response.code == FCSResponse.Code.OK && response.content != null && response.content.getId() > 0) {
                try {
                    // storeAssetId runs first. If it throws, the preferences are not written and
                    // the menu keeps its old title.
                    AssetIdUtils.storeAssetId(BaseActivity.this, assetId);
                    SharedPreferences.Editor editor = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY",
                                                                         MODE_PRIVATE).edit();
                    editor.putLong("com.garbevia.bestring.pref.TABLET_ID", response.content.getId());
                    editor.putString("com.garbevia.bestring.pref.ASSET_ID", assetId);
                    // apply() writes in the background, and the menu title is updated straight
                    // after without waiting.
                    editor.apply();

                    assetIdMenu.setTitle(assetId);
                    Map<String, Object> bundle = new HashMap<>();
                    bundle.put("source", "BestActivity.getTabletIdFromAssetId");
                    bundle.put("assetId", assetId);
                    bundle.put("tabletId", response.content.getId());
                    FirebaseLogUtils.getInstance().logEvent("firebase_token", bundle);

                    // Sends the stored token to the server under the new tablet id.
                    updateFirebaseToken(response.content.getId());
                    progressDialog.dismiss();
                } catch (KeyczarException | IOException e) {
                    Log.e(TAG, "Unable to store the new asset id", e);
                    progressDialog.dismiss();
                    DialogHelper.showOKAlert(BaseActivity.this,
                                             R.string.dlg_msg_unable_to_store_asset_id,
                                             R.string.dlg_title_asset_id);
                }
            } else {
                progressDialog.dismiss();
                DialogHelper.showOKAlert(BaseActivity.this,
                                         getString(R.string.dlg_msg_asset_id_server_error, response.message),
                                         R.string.dlg_title_asset_id);
            }
                                            },
                                            error -> {
            Log.e(TAG, "Unable to retrieve the tablet id", error);
            progressDialog.dismiss();
            DialogHelper.showVolleyError(BaseActivity.this, error);
                                            });
    }

    /**
     * Reads the stored token, which is null when none was saved, and passes it with tabletId to
     * NetworkUtils.updateTablet. Any exception is only logged, so callers are not told of a
     * failure.
     */
    public void updateFirebaseToken(Long tabletId) {
        try {
            SharedPreferences preferences = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY",
                                                                 MODE_PRIVATE);
            String token = preferences.getString("com.garbevia.bestring.pref.FIREBASE_TOKEN", null);
            NetworkUtils.updateTablet(tabletId, token);
        } catch (Exception e) {
            Log.e(TAG, "updateFirebaseToken error", e);
        }
    }

    // Asset Id methods related

    /**
     * Builds the receiver that tracks battery status and level.
     */
    private BroadcastReceiver getBatteryStatusReceiver() {
        // Writes the static powerConnected and batteryLevel as well as the icon. FULL counts as
        // charging, so a full battery on the charger shows the charging icon.
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
				if (batteryImageView == null) {
					return;
				}

                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
                powerConnected = isCharging;
                if (isCharging) {
                    batteryImageView.setBackgroundResource(R.drawable.ic_battery_charging);
                } else {
                    batteryImageView.setBackgroundResource(R.drawable.ic_battery);
                }
                int rawlevel = intent.getIntExtra("level", -1);
                int scale = intent.getIntExtra("scale", -1);

                // For example, level 9 on scale 100 gives 9, which is at or below 10, so
                // keep-screen-on is cleared. The flag is not set again here when the level rises.
                batteryLevel = (rawlevel * 100) / scale;
                batteryPercentageTextView.setText(getString(R.string.percentage_amount, batteryLevel));
                if (batteryLevel <= MINIMUM_BATTERY_LVL_FOR_WAKE_LOCK) {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        };
    }

    /**
     * Redraws the RFID icon from RFIDPeripheral.isConnected() on each status broadcast; the
     * intent's contents are not read.
     */
    private BroadcastReceiver getRFIDReaderReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
				if (rfidReaderMenuItem == null) {
					return;
				}

                boolean isConnected = RFIDPeripheral.isConnected();
                if (isConnected) {
                    rfidReaderMenuItem.setIcon(R.drawable.ic_rfid_reader_connected);
                } else {
                    rfidReaderMenuItem.setIcon(R.drawable.ic_rfid_reader_disconnected);
                }
            }
        };
    }
    /**
     * The server statuses are plain static holders that start null and are read only through these
     * getters.
     */
    public static ServerStatus getOrderHandlerStatus() {
        return orderHandlerStatus;
    }

    public static void setOrderHandlerStatus(ServerStatus orderHandlerStatus) {
        BaseActivity.orderHandlerStatus = orderHandlerStatus;
    }

    public static ServerStatus getPosServicesStatus() {
        return posServicesStatus;
    }

    public static void setPosServicesStatus(ServerStatus posServicesStatus) {
        BaseActivity.posServicesStatus = posServicesStatus;
    }

    public static ServerStatus getCashlessServerStatus() {
        return cashlessServerStatus;
    }

    public static void setCashlessServerStatus(ServerStatus cashlessServerStatus) {
        BaseActivity.cashlessServerStatus = cashlessServerStatus;
    }

    /**
     * Defaults to false until something sets it.
     */
    public static boolean isInternetConnected() {
        return internetConnected;
    }

    public static void setInternetConnected(boolean internetConnected) {
        BaseActivity.internetConnected = internetConnected;
    }

    public static Boolean getPowerConnected() {
        return powerConnected;
    }

    public static boolean isRfidReaderDisabled() {
        return rfidReaderDisabled;
    }

    public static void setRfidReaderDisabled(boolean rfidReaderDisabled) {
        BaseActivity.rfidReaderDisabled = rfidReaderDisabled;
    }

    public static WifiSnapshot getWifiSnapshot() {
        return wifiSnapshot;
    }

    public static void setWifiSnapshot(WifiSnapshot snapshot) {
        wifiSnapshot = snapshot;
    }

    public static ProbeResult getGatewayProbeResult() {
        return gatewayProbeResult;
    }

    public static void setGatewayProbeResult(ProbeResult r) {
        gatewayProbeResult = r;
    }

    public static ProbeResult getDnsProbeResult() {
        return dnsProbeResult;
    }

    public static void setDnsProbeResult(ProbeResult r) {
        dnsProbeResult = r;
    }

    public static ProbeResult getInternetProbeResult() {
        return internetProbeResult;
    }

    public static String getInternetAnchorHost() {
        return internetAnchorHost;
    }

    /**
     * Stores the result together with the host it was measured against, so the two values stay
     * paired.
     */
    public static void setInternetProbeResult(ProbeResult r, String anchorHost) {
        internetProbeResult = r;
        internetAnchorHost  = anchorHost;
    }

    /** Most recent per-server probe outcome, or null. */
    public static ProbeResult getLastServerProbeResult(String server) {
        return serverProbeResults.get(server);
    }

    /** Stores the latest probe outcome for a server. */
    public static void setLastServerProbeResult(String server, ProbeResult r) {
        serverProbeResults.put(server, r);
    }

    /** Returns a copy of the per-server probe results. */
    public static Map<String, ProbeResult> getServerProbeResults() {
        return new HashMap<>(serverProbeResults);
    }

    /**
     * Clears the in-progress flag, so the next version broadcast can start another update if the
     * versions still differ.
     */
    @Override
    public void onFirmwareOrConfigUpdateSuccess() {
        blockFirmwareOrConfigUpdate = false;
    }

    @Override
    public void onFirmwareOrConfigUpdateCancel() {
        // Also sets the shared flag, so no further reader updates start from any screen.
        blockFirmwareOrConfigUpdate = false;
        userBlockedWalkerUpdate = true;
    }

    /**
     * Needs either the fine or the coarse permission and returns quietly with neither. It requests
     * high-accuracy updates about every 10,000 ms, skipping moves under 10 m, delivered on the
     * main looper to the callback built in onCreate. Exceptions from the request are ignored.
     */
    private void startLocationUpdates() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationRequest request = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 10000)
                .setMinUpdateDistanceMeters(10)
                .build();
        try {
            fusedLocationClient.requestLocationUpdates(request,
                    locationCallback,
                    getMainLooper());
        } catch (Exception e) {}
    }

    private void stopLocationUpdates() {
		if (fusedLocationClient != null && locationCallback != null) {
            // Removes the same callback object that startLocationUpdates registered.
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }
    }

    /**
     * Keeps the first non-null location. A later entry replaces it when it is strictly more
     * accurate, or when its accuracy is within 5 m of the best and it is newer. For example, with
     * a best of 20 m at t=100, a 23 m fix at t=200 wins; a following 30 m fix at t=300 then loses,
     * being 7 m worse.
     */
    private Location getBestLocation(List<Location> locations) {

		if (locations == null || locations.isEmpty()) {
			return null;
		}

        Location best = null;
        // These start values are used only after the first entry overwrites them.
        float  bestAcc = Float.MAX_VALUE;
        long   bestTime = 0L;

        for (Location l : locations) {

			if (l == null) {
				continue;
			}

            boolean hasAcc = l.hasAccuracy();
            // A location without accuracy counts as Float.MAX_VALUE. It can only win by coming
            // first, and once best has no accuracy, any fix that has accuracy is more accurate.
            float acc = hasAcc ? l.getAccuracy() : Float.MAX_VALUE;
            long time = l.getTime();

            if (best == null) {
                best = l;
                bestAcc = acc;
                bestTime = time;
                continue;
            }

            boolean moreAccurate =
                    hasAcc && acc < bestAcc;

            boolean similarAcc =
                    hasAcc &&
                            Math.abs(acc - bestAcc) <= 5;

            boolean newer =
                    time > bestTime;

            if (moreAccurate ||
                    (similarAcc && newer)) {

                best = l;
                bestAcc = acc;
                bestTime = time;
            }
        }

        return best;
    }
}
