/*
 * Shows the chosen station as waiting and opens the cart screen when a remote order for this
 * station arrives. buildScreen reads the station saved by StationListActivity, loads the stored
 * menu and its tender options, and may start the cashless tag service. If no menu is found, it
 * stops early and the screen closes after an alert. While resumed, a broadcast receiver matches
 * incoming carts by permanent id. The menu items can switch station or log out after admin code
 * entry, or ask the server to reset this station's cart.
 */
package com.garbevia.bestring.activities;

import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.garbevia.bestring.R;
import com.garbevia.bestring.daos.MenuDao;
import com.garbevia.bestring.daos.TenderTypeOptionsDao;
import com.garbevia.bestring.dialogs.AdminCodeEntryDialog;
import com.garbevia.bestring.enums.FetchType;
import com.garbevia.bestring.models.EXOCart;
import com.garbevia.bestring.models.Menu;
import com.garbevia.bestring.models.TenderTypeOptions;
import com.garbevia.bestring.services.CashlessTagListService;
import com.garbevia.bestring.utils.DialogHelper;
import com.garbevia.bestring.webservices.VolleyManager;
import com.garbevia.bestring.webservices.responses.FCSResponse;
import com.garbevia.bestring.webservices.responses.GenericResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * Activity for EXO station view in EXO mode.
 */
public class StationReadyActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private final static String TAG = StationReadyActivity.class.getName();

    /**
     * Request code used when opening the cart screen for a matching remote order.
     */
    private static final int REQUEST_CODE_STATION_READY = 234;

    @BindView(R.id.ready_title)
    TextView readyTitle;

    /**
     * Read from preferences in buildScreen; stationPermanentId is null when none is saved, and the
     * receiver's case-insensitive compare never matches null.
     */
    protected String stationPermanentId;
    protected String stationName;
    protected long stationId;

    protected long locationId;

    /**
     * Static, so it is shared by every instance and outlives this activity; buildScreen always
     * reassigns it, and the menu items read its admin code.
     */
    private static Menu menu;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_station_ready;
    }

    @Override
    protected int getActionBarMenuId() {
        return R.menu.app_bar_station;
    }

    @Override
    protected void buildScreen() {
        ButterKnife.bind(this);

        // White fill, a 2 px black border and a 4 px corner radius frame the ready title.
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(Color.WHITE);
        gd.setStroke(2, Color.BLACK);
        gd.setCornerRadius(4);

        readyTitle.setBackground(gd);

        SharedPreferences preferences = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);
        stationPermanentId = preferences.getString("com.garbevia.bestring.pref.STATION_PERMANENT_ID", null);
        stationName = preferences.getString("com.garbevia.bestring.pref.STATION_NAME", "");
        stationId = preferences.getLong("com.garbevia.bestring.pref.STATION_ID", 0);
        locationId = preferences.getLong("com.garbevia.bestring.pref.LOCATION_ID", 0);

        screenTitle.setText(stationName);

        long menuId = preferences.getLong("com.garbevia.bestring.pref.MENU_ID", 0);

        MenuDao menuDao = new MenuDao(this, FetchType.EAGER);
        // The lookup is by example, with only the id set to the stored MENU_ID (0 when none is
        // stored).
        Menu menuExample = new Menu();
        menuExample.setId(menuId);
        // Without a menu with the stored MENU_ID the screen is not built; the error dialog
        // finishes the activity when dismissed.
        menu = menuDao.findOneByExample(menuExample);
        if (menu == null) {
            DialogHelper.showOKAlert(this, R.string.dialog_error_database_menu, R.string.dialog_error_title,
                    (dialog, which) -> finish());
            return;
        }
        // The location id from preferences is set on the loaded menu.
        menu.setLocationId(locationId);

        TenderTypeOptionsDao tenderTypeOptionsDao = new TenderTypeOptionsDao(this, FetchType.EAGER);
        TenderTypeOptions tenderTypeOptions = new TenderTypeOptions();
        tenderTypeOptions.setLocationId(locationId);
        tenderTypeOptions.setMenuId(menu.getId());
        // Tender options must match both this location and the menu id; with no match the menu
        // gets no tender types here and no service starts.
        tenderTypeOptions = tenderTypeOptionsDao.findOneByExample(tenderTypeOptions);

        if (tenderTypeOptions != null) {
            menu.setTenderTypes(tenderTypeOptions);
            // The cashless tag service starts only when the matched options enable cashless.
            if (tenderTypeOptions.isCashlessEnabled()) {
                Intent serviceIntent = new Intent(this, CashlessTagListService.class);
                startService(serviceIntent);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on resume and removed on pause, so remote orders open the cart only while
        // this screen is in front; on API 33 and up it is also marked not exported, so other apps
        // cannot deliver to it.
        IntentFilter remoteOrderFilter = new IntentFilter("com.garbevia.bestring.broadcast.BROADCAST_REMOTE_ORDER");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(pushNotificationReceiver, remoteOrderFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(pushNotificationReceiver, remoteOrderFilter);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering throws IllegalArgumentException when the receiver is not registered; the
        // error is only printed.
        try {
            unregisterReceiver(pushNotificationReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private BroadcastReceiver pushNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            EXOCart cart = intent.getParcelableExtra("com.garbevia.bestring.extra.EXTRA_NOTIFICATION_DATA");

            // The cart's permanent id must equal this station's, ignoring case: a cart for abc
            // opens on a station saved as ABC, while a null on either side opens nothing.
            if (cart != null && cart.getPermanentId() != null && cart.getPermanentId().equalsIgnoreCase(stationPermanentId)) {
                Intent activityIntent = new Intent(StationReadyActivity.this, StationCartActivity.class);
                activityIntent.putExtra("com.garbevia.bestring.extra.EXTRA_NOTIFICATION_DATA", cart);
                // The cart is passed on under the same extra key it arrived with.
                startActivityForResult(activityIntent, REQUEST_CODE_STATION_READY);
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The editor is created up front but written only inside the logout callback.
        final SharedPreferences.Editor editor = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE).edit();

        switch (id) {
            case R.id.action_back:
            case R.id.action_switch_station:
                // Back and switch station both give the menu's admin code to the dialog; the
                // lambda reopens the station list and closes this screen.
                AdminCodeEntryDialog backDialog = AdminCodeEntryDialog.newInstance(menu.getAdminCode(), R.string.dlg_title_admin_code, getString(R.string.admin_code), (DialogFragment dialog) -> {
                    Intent intent = new Intent(StationReadyActivity.this, StationListActivity.class);
                    startActivity(intent);
                    finish();
                });

                backDialog.show(getFragmentManager(), "AdminCodeEntryDialog");
                break;
            case R.id.action_exit_exo_mode:
            case R.id.action_logout:
                AdminCodeEntryDialog logoutDialog = AdminCodeEntryDialog.newInstance(menu.getAdminCode(), R.string.dlg_title_admin_code, getString(R.string.admin_code), (DialogFragment dialog) -> {
                    // Logout clears the station and location choice, then restarts at login with a
                    // cleared task.
                    editor.remove("com.garbevia.bestring.pref.STATION_PERMANENT_ID");
                    editor.remove("com.garbevia.bestring.pref.LOCATION_ID");
                    editor.apply();

                    Intent intent = new Intent(StationReadyActivity.this, UserLoginActivity.class);
                    intent.putExtra("com.garbevia.bestring.extra.RUN_REFRESH", true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                });

                logoutDialog.show(getFragmentManager(), "AdminCodeEntryDialog");
                break;
            case R.id.action_reset_cart:
                Map<String, Object> stationParams = new HashMap<>();
                // The station id is sent as a string under the key exoStationId.
                stationParams.put("exoStationId", String.valueOf(stationId));

                // POSTs to the reset endpoint; every outcome ends in an alert titled with the
                // reset-cart string.
                VolleyManager.executeOrderServerRequest(Request.Method.POST, "/api/v2/exo/reset", GenericResponse.class, stationParams, new Response.Listener<GenericResponse>() {
                    @Override
                    public void onResponse(GenericResponse response) {
                        // Only an ERROR code counts as failure. Any other
                        // response shows the success dialog.
                        if (response.code == FCSResponse.Code.ERROR) {
                            Log.i(TAG, "$$$$$$$$Reset station failed: " + response.message);
                            DialogHelper.showOKAlert(StationReadyActivity.this, R.string.dlg_msg_cart_reset_failed, R.string.action_reset_cart);
                        } else {
                            Log.i(TAG, "$$$$$$$$Reset station succeed");
                            DialogHelper.showOKAlert(StationReadyActivity.this, R.string.dlg_msg_cart_reset_successfully, R.string.action_reset_cart);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network or transport failures show the same failure alert as a server
                        // ERROR code.
                        Log.e(TAG, "$$$$$$$$Reset station failed", error);
                        DialogHelper.showOKAlert(StationReadyActivity.this, R.string.dlg_msg_cart_reset_failed, R.string.action_reset_cart);
                    }
                });
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuItem exitExoMenuItem = menu.findItem(R.id.action_exit_exo_mode);
        exitExoMenuItem.setVisible(true);

        // Both items must exist in the inflated menu, or findItem returns null and the setVisible
        // call throws.
        MenuItem resetCartMenuItem = menu.findItem(R.id.action_reset_cart);
        resetCartMenuItem.setVisible(true);

        return true;
    }
}
