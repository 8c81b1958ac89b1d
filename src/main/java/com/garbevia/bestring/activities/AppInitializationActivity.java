package com.garbevia.bestring.activities;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.garbevia.bestring.BestRingApp;
import com.garbevia.bestring.R;
import com.garbevia.bestring.dialogs.EnterTokenForAssetIdResetDialog;
import com.garbevia.bestring.dialogs.LocateAssetIdDialog;
import com.garbevia.bestring.dialogs.UpdateRequiredDialog;
import com.garbevia.bestring.dialogs.VerifyAssetIdDialog;
import com.garbevia.bestring.listeners.CheckAppStatusDismissListener;
import com.garbevia.bestring.listeners.RefreshNetworkSSIDsListener;
import com.garbevia.bestring.utils.AndroidKeyczarReader;
import com.garbevia.bestring.utils.AssetIdUtils;
import com.garbevia.bestring.utils.DialogHelper;
import com.garbevia.bestring.utils.FirebaseLogUtils;
import com.garbevia.bestring.utils.NetworkUtils;
import com.garbevia.bestring.webservices.VolleyManager;
import com.garbevia.bestring.webservices.responses.FCSResponse;
import com.garbevia.bestring.webservices.responses.TabletResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.keyczar.Crypter;
import org.keyczar.exceptions.KeyczarException;

/**
 * Step through the android app initialization steps
 * <br>
 * <b>Stages</b>
 * <ol>
 * <li>Check for the asset id file</li>
 * <li>If no file exist
 * <ol>
 * <li>get the mac address and check for internet connection</li>
 * <li>if no internet, allow entering manually</li>
 * <li>use mac address to get tabletId from server</li>
 * <li>store asset id file</li>
 * </ol>
 * </li>
 * <li>if the asset id file exists
 * <ol>
 * <li>Decrypt asset id file</li>
 * <li>compare it with the asset id and tablet id in shared preferences</li>
 * <li>if data is missing, get tabletId from server</li>
 * </ol>
 * </li>
 * <li>Refresh the network SSIDs list, check the required apk version and open the next activity</li>
 * </ol>
 *
 */
public class AppInitializationActivity extends AppCompatActivity implements VerifyAssetIdDialog.VerifyAssetIdDialogListener, CheckAppStatusDismissListener {
    private static final String TAG = AppInitializationActivity.class.getName();

    @BindView(R.id.progress_bar)
    ProgressBar progressBar;

    @BindView(R.id.buttons_holder)
    LinearLayout buttonsLayout;

    @BindView(R.id.progress_text)
    TextView progressTextView;

    @BindView(R.id.btn_input_asset_id)
    Button btnInputAssetId;

    // after network ready actions
    private String assetId;
    /**
     * Shared by every wait timer. It is set true by the first tick that sees a connection, or by
     * onFinish, and after that later ticks and onFinish do nothing. Only onResume and the retry
     * button reset it to false.
     */
    private boolean stopWaitingForInternet;
    private boolean stopWaitingToOpenCompanyLogin;
    private boolean openCompanyLogin;
    private boolean skipOnResume;
    private boolean skipFirebaseOnResume = false;
    private Integer requestCode = 0;    // Used to increment on requestPermission calls
    private boolean skipRequestPermissions = false; // Set after repeated storage permission requests on Android 13+ (API 33)

    // Register the permissions callback, which handles the user's response to the
    // system permissions dialog.
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted) {
                    Log.i(TAG, "PUSH Notification permission is granted");
                } else {
                    Log.i(TAG, "PUSH Notification permission is not granted");
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before the early finish below, so it is true even when this instance closes at once.
        BestRingApp.isAppInitialized = true;
        super.onCreate(savedInstanceState);

        if(getResources().getBoolean(R.bool.portrait_only)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // start working activity and finish current activity
        Intent callingIntent = getIntent();
        String action = callingIntent.getAction();

        // A launcher tap or USB attach on an existing task would otherwise put a second copy of
        // this activity on top of it and start initialization again. Finishing here leaves the
        // existing task as it was.
        if(!isTaskRoot()
                && callingIntent.hasCategory(Intent.CATEGORY_LAUNCHER)
                && action != null
                && action.equals(Intent.ACTION_MAIN)) {

            // Marks this instance so that, if onResume still runs, it stops at the skipOnResume
            // check instead of asking for permissions or starting validation.
            skipOnResume = true;

            Log.d(TAG, "Main Activity is not the root.  Finishing Main Activity instead of launching.");
            finish();
            return;
        } else if(!isTaskRoot()
                && action != null
                && action.equals("android.hardware.usb.action.USB_DEVICE_ATTACHED")) {

            skipOnResume = true;

            Log.d(TAG, "Main Activity is not the root.  Finishing Main Activity instead of launching.");
            finish();
            return;
        }

        setContentView(R.layout.activity_app_initialization);
        ButterKnife.bind(this);
    }

    /**
     * The launcher used here is registered in a field initializer, because the activity result API
     * requires registration before the activity is started.
     */
    private void askNotificationPermission() {
        // This is only necessary for API level >= 33 (TIRAMISU)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                Log.i(TAG, "PUSH Notification permission is not granted");
            } else {
                // Directly ask for the permission
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Intent callingIntent = getIntent();
        String action = callingIntent.getAction();
        String source = callingIntent.getStringExtra("source");
        Map<String, Object> logData = new HashMap<String, Object>();
        logData.put("intent_source", source);
        logData.put("intent_action", action);
        logData.put("activity", getClass().getSimpleName());
        BestRingApp mApp = (BestRingApp)getApplicationContext();

        // On USB attach, only the task of this package with the highest id is kept and every other
        // one is removed. The last activity recorded by the application is then brought to the
        // front. When no last activity is recorded, normal initialization continues.
        if("android.hardware.usb.action.USB_DEVICE_ATTACHED".equals(action)){
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                ActivityManager mngr = (ActivityManager) getSystemService( ACTIVITY_SERVICE );
                List<ActivityManager.AppTask> taskList = mngr.getAppTasks();
                String packageName = getPackageName();
                ActivityManager.AppTask foundTask = null;
                // Keep only the newest task of this app, remove the others
                for (ActivityManager.AppTask aTask : taskList) {
                    ComponentName compName = aTask.getTaskInfo().baseIntent.getComponent();
                    // requireNonNull throws NullPointerException if a task's base intent has no
                    // component.
                    if(Objects.requireNonNull(compName).getPackageName().equals(packageName)){
                        if(foundTask == null){
                            foundTask = aTask;
                        }else{
                            // A higher task id is taken as the newer task; the lower one of each
                            // pair is removed.
                            if(aTask.getTaskInfo().id > foundTask.getTaskInfo().id){
                                foundTask.finishAndRemoveTask();
                                foundTask = aTask;
                            }else{
                                aTask.finishAndRemoveTask();
                            }
                        }
                    }
                }
            }
            // finish() does not end this method, so it returns right after, before the logging and
            // permission checks below.
            Activity lastActivity = mApp.getLastActivity();
            if(lastActivity != null){
                logData.put("lastActivity", lastActivity.getClass().getSimpleName());

                Intent broughtBackActivity = new Intent(this, lastActivity.getClass());
                broughtBackActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(broughtBackActivity);

                finish();
                return;
            }
        }

        // Logged once per activity instance; later resumes skip the Firebase event.
        if(!skipFirebaseOnResume) {
            skipFirebaseOnResume = true;
            FirebaseLogUtils.getInstance().logEvent(this, "onResume", logData);
        }
        Log.i(TAG, "onResume");

        // Asked on every resume until granted. When the system says a rationale should be shown,
        // only a log line is written and the user is not asked.
        askNotificationPermission();

        // Set once validation has started, so coming back to this activity after a dialog or from
        // the background neither repeats the permission checks nor restarts validation. The only
        // way past it is openCompanyLogin, set by onAppInstallShown, which opens the next screen
        // on the next resume.
        if(skipOnResume){
            if(openCompanyLogin){
                Log.d(TAG, "Skip the onResume and open company login");
                openCompanyLogin();
            }
            return;
        }

        // Check location permissions
        boolean needFineLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED;
        // Storage permission is asked for while WRITE_EXTERNAL_STORAGE is missing, unless
        // skipRequestPermissions was set. Each request returns without starting validation. The
        // permission dialog pauses the activity, and validation only begins on a later onResume,
        // once no request is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !skipRequestPermissions
                && (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)) {
            Log.i(TAG, "Check permissions");
            /**
             * The request code used in ActivityCompat.requestPermissions()
             * and returned in the Activity's onRequestPermissionsResult()
             */
            boolean manageDocsNotGranted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager();
            String[] additionalPermissions;

            if(needFineLocation && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && manageDocsNotGranted) {
                //permission not granted, request it.
                additionalPermissions = new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.MANAGE_DOCUMENTS,
                        Manifest.permission.MANAGE_EXTERNAL_STORAGE,
                        Manifest.permission.ACCESS_FINE_LOCATION
                };
            } else if(needFineLocation){
                //permission not granted, request it.
                additionalPermissions = new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.MANAGE_DOCUMENTS,
                        Manifest.permission.ACCESS_FINE_LOCATION
                };
            }else {
                additionalPermissions = new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                };
            }
            // Post-increment, so the first request uses code 0, the next 1, and so on.
            // onRequestPermissionsResult relies on this growing code to stop asking on API 33 and
            // later.
            ActivityCompat.requestPermissions(this, additionalPermissions, requestCode++);
            return;
        } else if (needFineLocation) {
            // Location-only requests always use code 1, so they never count toward the threshold
            // in onRequestPermissionsResult.
            Log.i(TAG, "Check permissions");
            /**
             * The request code used in ActivityCompat.requestPermissions()
             * and returned in the Activity's onRequestPermissionsResult()
             */
            int REQUEST_ACCESS_FINE_LOCATION = 1;

            //permission not granted, request it.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_ACCESS_FINE_LOCATION);
            return;
        }else{
            // Set before validation starts, so dialogs opened during validation do not restart it
            // when the activity resumes.
            skipOnResume = true;
            // Show progressBar and hide buttons
            buttonsLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);

            // first time checking for internet connection, don't stop, because we want to complete loading
            stopWaitingForInternet = false;
            startAssetIdValidation();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The code reaches 5 on the sixth storage request (codes 0 to 5). From then on, on API 33
        // and later, a result that lists both storage permissions sets skipRequestPermissions
        // whatever the grant results are. onResume then moves on to the location check and
        // validation.
        if(requestCode >= 5 && Build.VERSION.SDK_INT >= 33) {
            Set<String> s1 = new HashSet<>(Arrays.asList(permissions));
            if(s1.containsAll(Arrays.asList(new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            }))) {
                skipRequestPermissions = true;
            }
        }
    }

    @OnClick(R.id.btn_retry)
    void onRetryClick(){
        // Show progressBar and hide buttons
        buttonsLayout.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);

        stopWaitingForInternet = false;
        startAssetIdValidation();
    }

    @OnClick(R.id.btn_input_asset_id)
    void onInputAssetIdClick(){
        // A blank asset id counts as none. When one is already set, changing it first needs a
        // confirmation and then a token.
        if(assetId == null || assetId.trim().isEmpty()) {
            // Show dialog to allow entering assetId
            LocateAssetIdDialog dialog = LocateAssetIdDialog.newInstance();
            dialog.show(getFragmentManager(), "LocateAssetIdDialog");
        }else{
            DialogHelper.showOKCancelAlert(this,
                    R.string.dlg_msg_change_asset_id_confirmation,
                    R.string.dlg_title_asset_id,
                    (dialogInterface, i) -> {
                        // Show dialog to allow entering token to update assetId
                        EnterTokenForAssetIdResetDialog dialog = EnterTokenForAssetIdResetDialog.newInstance();
                        dialog.show(getFragmentManager(), "EnterTokenForAssetIdResetDialog");
                    });
        }
    }

    @Override
    public void onCheckAppStatusDismiss() {
        openCompanyLogin();
    }

    @Override
    public void onAppInstallShown() {
        // Read by onResume while skipOnResume is set, so the next resume opens the next screen.
        openCompanyLogin = true;
    }

    /**
     * A manually entered asset ID was verified and accepted
     */
    @Override
    public void onManualAssetIdVerified(String assetId) {
        // The asset id is stored before the field changes. If the write fails, the field and
        // button text stay as they were and the buttons come back.
        try {
            // Store assetId
            AssetIdUtils.storeAssetId(this, assetId);

            this.assetId = assetId;
            // Update button text
            btnInputAssetId.setText(getString(R.string.btn_change_asset_id, assetId));

            // Get the tablet ID
            getTabletIdFromAssetId(assetId);

            // Show progressBar and hide buttons
            progressBar.setVisibility(View.VISIBLE);
            buttonsLayout.setVisibility(View.INVISIBLE);
        } catch (KeyczarException | IOException e) {
            Log.e(TAG, "Unable to store asset id", e);

            // Reset the UI so the user can continue
            progressTextView.setText("Unable to store the asset id, please try again");
            progressBar.setVisibility(View.GONE);
            buttonsLayout.setVisibility(View.VISIBLE);
        }
    }

    ////////////////////////////////////////// ASSET ID FILE //////////////////////////////////////
    /**
     * Start looking for the asset id file
     * Look up the file in:
     * <ul>
     * <li>External storage</li>
     * </ul>
     * If not found, look for internet connection
     */
    private void startAssetIdValidation(){
        // Cleared so that, unless the file supplies one, checkForInternetConnection looks the
        // tablet up by MAC address rather than by an earlier asset id.
        assetId = null;
        btnInputAssetId.setText(R.string.btn_input_asset_id);

        // Below Android 11 the asset id comes from an encrypted file in external storage. From
        // Android 11 on, the cached values in shared preferences are used instead, and only when
        // they were saved under the same ANDROID_ID as the current one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            // Look for asset id from file in external storage
            File extDir = Environment.getExternalStorageDirectory();
            File assetIdFile = new File(extDir.getPath() + "/" + getString(R.string.asset_id_file));

            // Check for asset id file
            if(assetIdFile.exists()){
                // Validate the asset id file
                validateAssetIdFile(assetIdFile);
            }else{
                // Check for internet connection
                checkForInternetConnection();
            }
        } else {
            // Get values from Shared Preferences
            SharedPreferences sp = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
            String androidId = sp.getString("com.garbevia.bestring.pref.ANDROID_ID", null);
            if(androidId != null
                    && androidId.equals(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID))) {
                long tabletId = sp.getLong("com.garbevia.bestring.pref.TABLET_ID", 0L);
                String storedAssetId = sp.getString("com.garbevia.bestring.pref.ASSET_ID", null);
                // Skipping the server lookup needs both a tablet id above 0 and a stored asset id;
                // 0 is the default when none is stored.
                if (tabletId > 0L && storedAssetId != null) {
                    updateSSIDListAndOpenCompanyLogin();
                    return;
                }
            }

            // Check for internet connection
            checkForInternetConnection();
        }
    }

    /**
     * Listen for device connected to the internet
     * <br>
     * After internet connection verified, validate the tablet using the mac address
     */
    private void checkForInternetConnection(){
        // With no asset id, the server is asked by MAC address below Android 11, or with an empty
        // value from Android 11 on. With an asset id, the tablet is looked up by that asset id.
        if(NetworkUtils.hasNetworkConnection(this)){
            if(assetId == null){
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    // Verify that the wifi is connected by obtaining the mac address
                    String macAddress = NetworkUtils.getMacAddress(this);
                    if (macAddress != null) {
                        getAssetIdFromServer(macAddress);
                    } else {
                        progressTextView.setText("Unable to retrieve mac address, please verify the WiFi is on and retry. Or enter asset id manually.");

                        // Enable buttons and hide progressbar
                        progressBar.setVisibility(View.GONE);
                        buttonsLayout.setVisibility(View.VISIBLE);
                    }
                }else{
                    // From Android 11 on the MAC address is not read; an empty value is sent
                    // instead.
                    getAssetIdFromServer("");
                }
            }else{
                // Get the tablet ID
                getTabletIdFromAssetId(assetId);
            }
        } else {
            // Do a count down of 30 seconds to wait for connection to be established
            progressTextView.setText("Waiting for internet connection...");
            // Waits up to 30 s and checks once a second. onFinish goes on to the same lookup even
            // if no connection was seen, and that lookup's error handler then shows the buttons.
            new CountDownTimer(30000, 1000) {

                public void onTick(long millisUntilFinished) {
                    Log.i(TAG, "onTick");
                    if(stopWaitingForInternet) return;

                    // Whole seconds left, rounded down: 29500 ms shows 29.
                    progressTextView.setText(getString(R.string.dlg_msg_waiting_for_internet, ((int)millisUntilFinished)/1000));

                    // Verify that internet is connected
                    ConnectivityManager connMgr = (ConnectivityManager)
                            getSystemService(Context.CONNECTIVITY_SERVICE);
                    if(connMgr != null){
                        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                        boolean networkConnected;
                        networkConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();
                        // Both the system's active network and BaseActivity.isInternetConnected()
                        // must report a connection.
                        if(networkConnected && BaseActivity.isInternetConnected()){
                            // Set before the lookup, so a tick delivered later cannot start a
                            // second request.
                            stopWaitingForInternet = true;

                            // Abort the operation if the activity is already finished
                            if(isFinishing()) return;

                            if(assetId == null){
                                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                                    // Verify that the wifi is connected by obtaining the mac address
                                    String macAddress = NetworkUtils.getMacAddress(AppInitializationActivity.this);
                                    if (macAddress != null) {
                                        getAssetIdFromServer(macAddress);
                                    } else {
                                        progressTextView.setText("Unable to retrieve mac address, please verify the WiFi is on and retry. Or enter asset id manually.");

                                        // Enable buttons and hide progressbar
                                        progressBar.setVisibility(View.GONE);
                                        buttonsLayout.setVisibility(View.VISIBLE);
                                    }
                                }else{
                                    getAssetIdFromServer("");
                                }
                            }else{
                                // Get the tablet ID
                                getTabletIdFromAssetId(assetId);
                            }
                        }
                    }

                }

                public void onFinish() {
                    Log.i(TAG, "onFinish");
                    // A tick already found a connection and started the lookup, so the timeout has
                    // nothing left to do.
                    if(stopWaitingForInternet) return;
                    stopWaitingForInternet = true;

                    // Abort the operation if the activity is already finished
                    if(isFinishing()) return;

                    if(assetId == null){
                        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                            // Verify that the wifi is connected by obtaining the mac address
                            String macAddress = NetworkUtils.getMacAddress(AppInitializationActivity.this);
                            if (macAddress != null) {
                                getAssetIdFromServer(macAddress);
                            } else {
                                progressTextView.setText("Unable to retrieve mac address, please verify the WiFi is on and retry. Or enter asset id manually.");

                                // Enable buttons and hide progressbar
                                progressBar.setVisibility(View.GONE);
                                buttonsLayout.setVisibility(View.VISIBLE);
                            }
                        }else{
                            getAssetIdFromServer("");
                        }
                    }else{
                        // Get the tablet ID
                        getTabletIdFromAssetId(assetId);
                    }
                }
            }.start();
        }
    }

    /**
     * Obtain asset id from server
     * <br>
     * If Android version &lt; 11 the mac address is used
     * <br>
     * If Android version &gt;= 11 an empty value is sent
     *
     * @param macAddress is the mac address
     */
    private void getAssetIdFromServer(String macAddress){
        progressTextView.setText("Validating hardware...");

        // The MAC address goes in the first slot and the asset id slot is left empty. A reply is
        // accepted only with code OK, a non-blank asset id and a tablet id above 0.
        VolleyManager.executeNewGsonRequest(Request.Method.GET, NetworkUtils.getGetTabletApiPath(this, macAddress, ""),
                TabletResponse.class, response -> {
                    // check the content
                    if(response.code == FCSResponse.Code.OK
                            && response.content != null
                            && response.content.getAssetId() != null
                            && !response.content.getAssetId().trim().isEmpty()
                            && response.content.getId() > 0){

                        // Store tabletId and assetId in shared preferences
                        SharedPreferences sp = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sp.edit();
                        assetId = response.content.getAssetId();
                        btnInputAssetId.setText(getString(R.string.btn_change_asset_id, assetId));
                        editor.putLong("com.garbevia.bestring.pref.TABLET_ID", response.content.getId());
                        editor.putString("com.garbevia.bestring.pref.ASSET_ID", response.content.getAssetId());
                        // ANDROID_ID is stored only on Android 11 and later, which is the only
                        // case where startAssetIdValidation reads it back.
                        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R){
                            editor.putString("com.garbevia.bestring.pref.ANDROID_ID", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
                        }
                        editor.apply();

                        // Runs before the Firebase update below. The preferences were already
                        // applied, so the next screen sees the new tablet id and asset id.
                        storeAssetIdAndOpenCompanyLogin(response.content.getAssetId());

                        Map<String, Object> logData = new HashMap<String, Object>();
                        logData.put("source", "AppInitializationActivity.getAssetIdFromServer");
                        logData.put("macAddress", macAddress);
                        logData.put("tabletId", response.content.getId());
                        FirebaseLogUtils.getInstance().logEvent("firebase_token", logData);
                        // I have the tabletId here, so update the firebase token on the server
                        updateFirebaseToken(response.content.getId());

                    }else{
                        progressTextView.setText("Unable to get asset id. Server message: " + response.message);

                        // Enable buttons and hide progressbar
                        progressBar.setVisibility(View.GONE);
                        buttonsLayout.setVisibility(View.VISIBLE);
                    }
                }, error -> {
                    progressTextView.setText("Unable to get asset id, please retry or enter the value manually");

                    // Enable buttons and hide progressbar
                    progressBar.setVisibility(View.GONE);
                    buttonsLayout.setVisibility(View.VISIBLE);
                });
    }

    /**
     * Write the asset id to the working file in external storage for Android versions &lt; 11
     * @param assetId is the asset id for this tablet
     */
    public void storeAssetIdAndOpenCompanyLogin(String assetId) {
        // Below Android 11 the file must be written first. If that throws, the error is logged,
        // initialization does not continue and the buttons come back.
        try {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                // Store assetId
                AssetIdUtils.storeAssetId(this, assetId);
            }

            // Update button text
            this.assetId = assetId;
            btnInputAssetId.setText(getString(R.string.btn_change_asset_id, assetId));

            // Continue with app initialization
            updateSSIDListAndOpenCompanyLogin();
        } catch (KeyczarException | IOException e) {
            Log.e(TAG, "Error trying to create the file", e);

            // Reset the UI so the user can continue
            progressTextView.setText("Unable to store the asset id, please try again");
            progressBar.setVisibility(View.GONE);
            buttonsLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The token may be null if none was stored. Any exception is logged and swallowed, so a token
     * update failure never stops initialization.
     */
    public void updateFirebaseToken(Long tabletId){
        try {
            SharedPreferences sp = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
            String firebaseToken = sp.getString("com.garbevia.bestring.pref.FIREBASE_TOKEN", null);

            NetworkUtils.updateTablet(tabletId, firebaseToken);
        }catch (Exception e){
            Log.e(TAG, "updateFirebaseToken error", e);
        }
    }

    /**
     * Validate asset id file
     * <br>
     * Compare the asset id in the asset id file with the one in the shared preferences
     * <br>
     * If they differ or no tablet id is stored, continue to load the tablet data from server
     * @param assetIdFile is the asset id file
     */
    private void validateAssetIdFile(File assetIdFile) {
        // Below Android 11 the file is accepted only if it matches the asset id in preferences and
        // a tablet id above 0 is stored; ANDROID_ID is not compared on this path.
        try {
            progressTextView.setText("Validating asset id...");
            String assetId = readAssetIdFile(assetIdFile);
            Log.i(TAG, "Tablet Asset ID from File: " + assetId);

            SharedPreferences sp = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
            String sessionAssetId = sp.getString("com.garbevia.bestring.pref.ASSET_ID", null);
            Log.i(TAG, "Tablet Asset ID from pref: " + sessionAssetId);
            long tabletId = sp.getLong("com.garbevia.bestring.pref.TABLET_ID", 0);
            Log.i(TAG, "Tablet ID from pref: " + tabletId);

            // Check if this is the same file as before
            if(sessionAssetId != null
                    && sessionAssetId.equals(assetId)
                    && tabletId > 0){
                // OK to continue, open nextApp
                updateSSIDListAndOpenCompanyLogin();
            }else {
                // The asset id from the file is kept so that checkForInternetConnection looks the
                // tablet up by asset id instead of by MAC address.
                this.assetId = assetId;
                // Update button text
                btnInputAssetId.setText(getString(R.string.btn_change_asset_id, assetId));
                // Instead of getting the tablet Id from server, get it using the asset Id
                checkForInternetConnection();
            }
        } catch (IOException e) {
            Log.e(TAG, "Could not open asset id file", e);
            progressTextView.setText("Unable to read asset id, try again or enter a new asset id manually.");

            // Enable buttons and hide progressbar
            progressBar.setVisibility(View.GONE);
            buttonsLayout.setVisibility(View.VISIBLE);
        } catch (KeyczarException e) {
            Log.e(TAG, "Could not decrypt file", e);
            progressTextView.setText("Unable to decrypt asset id, try again or enter a new asset id manually.");

            // Enable buttons and hide progressbar
            progressBar.setVisibility(View.GONE);
            buttonsLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Read the asset id from the encrypted asset id file
     *
     * @param assetIdFile is the file that contains the asset id
     * @return the asset id
     * @throws IOException      could not read the file
     * @throws KeyczarException could not use the keyczar to decrypt
     */
    private String readAssetIdFile(File assetIdFile) throws IOException, KeyczarException {
        // Only the first line is read, so an empty file passes null to decrypt. The decryption
        // keys are read from the app resources under "keys".
        FileInputStream fis = new FileInputStream(assetIdFile);
        BufferedReader reader = new BufferedReader(new InputStreamReader(fis));

        // Only the asset id is in the file, so this is the first and only line
        String line = reader.readLine();

        reader.close();

        // Simple decrypting
        Crypter crypter = new Crypter(new AndroidKeyczarReader(getResources(), "keys"));
        return crypter.decrypt(line);
    }

    /**
     * Request via getTabletByAssetId to see if the assetId is valid
     * @param assetId is the entered value from LocateAssetIdDialog
     */
    private void getTabletIdFromAssetId(String assetId){
        progressTextView.setText("Downloading hardware information...");

        // Lookup by asset id, with the MAC slot left empty. Only a tablet id above 0 is checked,
        // and the asset id saved to preferences is the one passed in, not one from the reply.
        VolleyManager.executeNewGsonRequest(Request.Method.GET,
                NetworkUtils.getGetTabletApiPath(this,"", assetId),
                TabletResponse.class, response -> {
                    // check the content
                    if(response.code == FCSResponse.Code.OK
                            && response.content != null
                            && response.content.getId() > 0){

                        // Store tabletId and assetId in shared preferences
                        SharedPreferences sp = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putLong("com.garbevia.bestring.pref.TABLET_ID", response.content.getId());
                        editor.putString("com.garbevia.bestring.pref.ASSET_ID", assetId);
                        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R){
                            editor.putString("com.garbevia.bestring.pref.ANDROID_ID", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
                        }
                        editor.apply();

                        // Continue loading station data
                        updateSSIDListAndOpenCompanyLogin();

                        Map<String, Object> logData = new HashMap<String, Object>();
                        logData.put("source", "AppInitializationActivity.getTabletIdFromAssetId");
                        logData.put("assetId", assetId);
                        logData.put("tabletId", response.content.getId());
                        FirebaseLogUtils.getInstance().logEvent("firebase_token", logData);
                        // I have the tabletId here, let's update the firebase token
                        updateFirebaseToken(response.content.getId());

                    }else{
                        progressTextView.setText("Unable to retrieve tablet id, server message: " + response.message);

                        // Enable buttons and hide progressbar
                        progressBar.setVisibility(View.GONE);
                        buttonsLayout.setVisibility(View.VISIBLE);
                    }
                }, error -> {
                    progressTextView.setText("Unable to retrieve tablet id, verify Wi-Fi is on and retry or change the asset id");

                    // Enable buttons and hide progressbar
                    progressBar.setVisibility(View.GONE);
                    buttonsLayout.setVisibility(View.VISIBLE);

                    Log.e(TAG, "", error);
                });
    }

    /**
     * Obtain the tablet data from server and update local SSID file
     */
    private void updateSSIDListAndOpenCompanyLogin(){
        progressTextView.setText("Fetching list of SSIDs");

        // Success and both error callbacks go on to the version check, so a failed SSID refresh
        // never stops startup.
        NetworkUtils.refreshNetworkSSIDs(this, new RefreshNetworkSSIDsListener() {
            @Override
            public void onRefreshNetworkSSIDsSuccess() {
                progressTextView.setText("Done");
                progressBar.setVisibility(View.GONE);
                verifyAppUpdateAndOpenCompanyLogin();
            }

            @Override
            public void onRefreshNetworkSSIDsProgress(String message) {
                progressTextView.setText(message);
            }

            @Override
            public void onRefreshNetworkSSIDsError(VolleyError volleyError) {
                progressTextView.setText("Done");
                progressBar.setVisibility(View.GONE);
                verifyAppUpdateAndOpenCompanyLogin();
            }

            @Override
            public void onRefreshNetworkSSIDsError(String errorMessage) {
                progressTextView.setText("Done");
                progressBar.setVisibility(View.GONE);
                verifyAppUpdateAndOpenCompanyLogin();
            }

        });
    }

    // Open CompanyLoginActivity if the installed apk version is greater or equal to minVersion
    // Otherwise show the update apk required
    private void verifyAppUpdateAndOpenCompanyLogin() {
        SharedPreferences sp_perm = getSharedPreferences("com.garbevia.bestring.pref.PERMANENT_PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        // 0 means no minimum was stored. The installed version code is fixed at 539 here: a stored
        // minimum of 540 shows the update dialog, while 539 or lower continues.
        int minVersionCode = sp_perm.getInt("com.garbevia.bestring.pref.MIN_APK_VERSION", 0);
        // 539 is the installed version code
        if(minVersionCode > 539) {
            UpdateRequiredDialog dialog = UpdateRequiredDialog.newInstance();
            dialog.show(getFragmentManager(), "UpdateRequiredDialog");
        }else {
            openCompanyLogin();
        }
    }

    /**
     * Chooses the next screen from the login state in preferences. Not logged in goes to company
     * login. Logged in without a location group goes to the group list with a refresh. With a
     * group and a station id it goes to StationReadyActivity, and with a group but no station id
     * to user login.
     */
    private void openCompanyLogin(){
        SharedPreferences sp = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);

        // Is the user already logged in?
        boolean userLoggedIn = sp.getBoolean("com.garbevia.bestring.pref.LOGGED_IN", false);
        if(userLoggedIn){
            // Has the user already chosen a location group?
            boolean locationGroupChosen = sp.getBoolean("com.garbevia.bestring.pref.LOCATION_GROUP_CHOSEN", false);
            if(locationGroupChosen){
            	String stationId = sp.getString("com.garbevia.bestring.pref.STATION_PERMANENT_ID", null);
            	if( stationId != null ){
            		// Started without flags, unlike the other branches, so the task is not
            		// cleared.
            		Intent intent = new Intent(this, StationReadyActivity.class);
                    startActivity(intent);
                    finish();
            	}else{
		            Intent intent = new Intent(this, UserLoginActivity.class);
		        
		            // Start this activity with CLEAR_TOP and CLEAR_TASK flags to make sure this is the
		            // new root activity
		            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			        intent.putExtra("com.garbevia.bestring.extra.APP_STARTING", true);
		            startActivity(intent);
		            finish();
            	}
            }else{
	            Intent intent = new Intent(this, LocationGroupListActivity.class);
	        
	            // Start this activity with CLEAR_TOP and CLEAR_TASK flags to make sure this is the
	            // new root activity
	            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		        intent.putExtra("com.garbevia.bestring.extra.APP_STARTING", true);
		        intent.putExtra("com.garbevia.bestring.extra.RUN_REFRESH", true);
	            startActivity(intent);
	            finish();
            }
        }else {
            Intent intent = new Intent(this, CompanyLoginActivity.class);

            // Start this activity with CLEAR_TOP and NEW_TASK flags to make sure this is the
            // new root activity
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
    }
}
