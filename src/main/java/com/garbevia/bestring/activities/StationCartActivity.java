/*
 * Mirrors one station's remote cart into the shared ShoppingCart singleton. buildScreen reads the
 * station, location, group and menu ids from shared preferences and loads the menu, its tender
 * types and the usable custom fees from local DAOs. It then rebuilds the cart from an EXOCart
 * taken from the launching intent, or from a broadcast that arrives while the screen is resumed.
 * Items with no product id are counted as unknown and announced. Items whose id is not in the menu
 * trigger one cloud menu sync and one rebuild. The cart is emptied on pause, on reset and before
 * going to the ready screen, and leaving station mode needs the menu's admin code.
 */
package com.garbevia.bestring.activities;

import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.garbevia.bestring.R;
import com.garbevia.bestring.daos.CustomFeeDao;
import com.garbevia.bestring.daos.CustomFeeSettingsDao;
import com.garbevia.bestring.daos.LocationGroupDao;
import com.garbevia.bestring.daos.MenuDao;
import com.garbevia.bestring.daos.TenderTypeOptionsDao;
import com.garbevia.bestring.dialogs.AdminCodeEntryDialog;
import com.garbevia.bestring.dialogs.CloudTabEMVDialog;
import com.garbevia.bestring.dialogs.ModifyCloudTabItemDialog;
import com.garbevia.bestring.enums.DiningPreference;
import com.garbevia.bestring.enums.FetchType;
import com.garbevia.bestring.models.CustomFee;
import com.garbevia.bestring.models.CustomFeeSettings;
import com.garbevia.bestring.models.DisplayProduct;
import com.garbevia.bestring.models.EXOCart;
import com.garbevia.bestring.models.EXOCartItem;
import com.garbevia.bestring.models.LocationGroup;
import com.garbevia.bestring.models.Menu;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.models.ShoppingCartItem;
import com.garbevia.bestring.models.TenderTypeOptions;
import com.garbevia.bestring.models.cloudtabs.CloudTabToPay;
import com.garbevia.bestring.utils.DialogHelper;
import com.garbevia.bestring.utils.DownloadUtils;
import com.garbevia.bestring.utils.FirebaseLogUtils;
import com.garbevia.bestring.webservices.VolleyManager;
import com.garbevia.bestring.webservices.responses.FCSResponse;
import com.garbevia.bestring.webservices.responses.GenericResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the parent cart screen in remote mode; the id fields below are filled from preferences at
 * the start of buildScreen and are read later by the receiver, the menu sync and the reset
 * request.
 */
public class StationCartActivity extends ShoppingCartActivity implements ModifyCloudTabItemDialog.ModifyCloudTabItemDialogListener, CloudTabEMVDialog.CloudTabEMVDialogListener {
    private static final String TAG = StationCartActivity.class.getCanonicalName();
    private static final int REQUEST_CODE_STATION_CART = 235;

    /**
     * Static, so it is shared by every instance; it is replaced by buildScreen and after a menu
     * sync, and the admin-code prompt reads its code.
     */
    private static Menu menu;

    protected String exoOrderId;
    protected String stationPermanentId;
    protected String stationName;
    protected long locationId;
    protected long companyId;
    protected long locationGroupId;
    protected long menuId;
    /**
     * Holds the unknown-item count last shown, so the alert appears only when the count changes;
     * starting at 0 means a cart with no unknown items shows nothing.
     */
    protected Integer currentUnknownItemCount = 0;

    @Override
    protected void buildScreen() {
        // Set before super.buildScreen runs so the parent screen is built in remote mode.
        isRemoteMode = true;

        // load settings from shared configuration
        SharedPreferences sharedPref = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        // A missing id stays null, and the broadcast filter then matches no cart, because
        // equalsIgnoreCase(null) returns false.
        stationPermanentId = sharedPref.getString("com.garbevia.bestring.pref.STATION_PERMANENT_ID", null);
        stationName = sharedPref.getString("com.garbevia.bestring.pref.STATION_NAME", "");
        // Missing numeric keys fall back to 0 and are used as-is in the lookups below.
        locationId = sharedPref.getLong("com.garbevia.bestring.pref.LOCATION_ID", 0);
        companyId = sharedPref.getLong("com.garbevia.bestring.pref.COMPANY_ID", 0);
        locationGroupId = sharedPref.getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0);
        menuId = sharedPref.getLong("com.garbevia.bestring.pref.MENU_ID", 0);

        // load the menu by its id and attach the location
        MenuDao menuDao = new MenuDao(this, FetchType.EAGER);
        Menu exampleMenu = new Menu();
        exampleMenu.setId(menuId);
        // If no menu has this id, the error dialog finishes the activity and buildScreen returns
        // before super.buildScreen, so no cart is set up.
        menu = menuDao.findOneByExample(exampleMenu);
        if (menu == null) {
            errorMessageLoadingMenu();
            return;
        }
        menu.setLocationId(locationId);
        // sets menu tender type options.
        TenderTypeOptionsDao tenderTypeOptionsDao = new TenderTypeOptionsDao(this, FetchType.EAGER);
        TenderTypeOptions exampleTTO = new TenderTypeOptions();
        exampleTTO.setLocationId(locationId);
        exampleTTO.setMenuId(menu.getId());
        // Looked up by both location and menu; if no match, it fails the same way as a missing
        // menu.
        TenderTypeOptions tenderTypeOptions = tenderTypeOptionsDao.findOneByExample(exampleTTO);
        if (tenderTypeOptions == null) {
            errorMessageLoadingMenu();
            return;
        }
        menu.setTenderTypes(tenderTypeOptions);

        // custom fees
        LocationGroupDao locationGroupDao = new LocationGroupDao(this, FetchType.EAGER);
        LocationGroup locationGroupExample = new LocationGroup();
        locationGroupExample.setId(locationGroupId);
        LocationGroup locationGroup = locationGroupDao.findOneByExample(locationGroupExample);
        CustomFeeDao customFeeDao = new CustomFeeDao(this);
        CustomFee exampleCustomFee = new CustomFee();
        exampleCustomFee.setLocationGroupId(locationGroup.getId());
        exampleCustomFee.setEnabled(true);
        exampleCustomFee.setDeleted(false);
        // Only enabled, not-deleted fees of this location group are fetched.
        List<CustomFee> customFees = customFeeDao.findByExample(exampleCustomFee);

        List<CustomFee> availableCustomFees = new ArrayList<>();
        if (customFees != null && customFees.size() > 0) {
            CustomFeeSettingsDao customFeeSettingsDao = new CustomFeeSettingsDao(this);
            // The map is keyed by custom fee id and holds settings for this location and menu
            // only.
            Map<Long, CustomFeeSettings> customFeeSettingsMap = customFeeSettingsDao.getCustomFeeSettingsByMenuLocationAsMap(locationId, menu.getId());
            for (CustomFee customFee : customFees) {
                CustomFeeSettings customFeeSettings = customFeeSettingsMap.get(customFee.getId());
                // A fee is kept when it has no setting here or its setting is enabled; for fees A,
                // B and C with only B set to disabled, A and C are kept.
                if (customFeeSettings == null || customFeeSettings.isEnabled()) {
                    availableCustomFees.add(customFee);
                }
            }
        }

        // initialize it with menu and location information
        ShoppingCart.getInstance().initialize(menu, availableCustomFees);
        ShoppingCart.getInstance().setFixedTipEnabled(locationGroup.isFixedTipEnabled());
        ShoppingCart.getInstance().setFixedTipPercentage(locationGroup.getFixedTipPercentage());

        // dining preference
        if(menu.isDiningPreferenceSelectionEnabled()){
            // Dine-in becomes the default only when selection is enabled and no real preference is
            // set; an existing choice is kept.
            if(ShoppingCart.getInstance().getDiningPreference() == null ||
                    ShoppingCart.getInstance().getDiningPreference() == DiningPreference.NOT_SPECIFIED){
                ShoppingCart.getInstance().setDiningPreference(DiningPreference.DINE_IN);
            }
        }

        super.buildScreen();

        exoTotalView.setVisibility(View.VISIBLE);
        // Removing the click listener makes the rows inert, so cart contents change only through
        // incoming remote carts.
        itemsListView.setOnItemClickListener(null);
        screenTitle.setText(stationName);

        btnApplyCoupon.setVisibility(View.GONE);

        Intent intent = getIntent();
        // The extra may be absent; onCartUpdated then only logs the event and leaves the cart as
        // it is.
        EXOCart exoCart = intent.getParcelableExtra("com.garbevia.bestring.extra.EXTRA_NOTIFICATION_DATA");
        onCartUpdated(exoCart, true);
    }

    @Override
    public void onModifyCloudTabItem(DialogFragment dialog, ArrayList<ShoppingCartItem> items) { }

    @Override
    protected void onResume() {
        super.onResume();

        // Register to receive remote order updates from the server
        IntentFilter remoteOrderFilter = new IntentFilter("com.garbevia.bestring.broadcast.BROADCAST_REMOTE_ORDER");
        // From Android 13, runtime-registered receivers must state whether they are exported;
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(pushNotificationReceiver, remoteOrderFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(pushNotificationReceiver, remoteOrderFilter);
        }
    }

    /**
     * Registered in onResume and unregistered in onPause, so carts are received only while the
     * screen is in the foreground.
     */
    private BroadcastReceiver pushNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            EXOCart data = intent.getParcelableExtra("com.garbevia.bestring.extra.EXTRA_NOTIFICATION_DATA");
            // Ignores carts for other stations; the permanent id is compared without regard to
            // case.
            if (data != null && data.getPermanentId() != null && data.getPermanentId().equalsIgnoreCase(stationPermanentId)) {
                // The cart is updated in place only when nothing is processing and, on Android 8
                // and later, at most one fragment is attached. Otherwise the activity relaunches
                // itself with the new cart in its intent and finishes, so buildScreen reloads from
                // that extra.
                if (!processing && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                        || getFragmentManager().getFragments().size() <= 1)) {
                    onCartUpdated(data, true);
                } else {
                    Intent intent2 = getIntent();
                    intent2.putExtra("com.garbevia.bestring.extra.EXTRA_NOTIFICATION_DATA", data);
                    startActivity(intent2);
                    finish();
                }
            }
        }
    };

    /**
     * Rebuilds the cart from the remote cart and refreshes the views. checkNewMenu is true on
     * first calls and false on the retry after a sync, which limits it to one sync per update.
     */
    private void onCartUpdated(EXOCart exoCart, Boolean checkNewMenu) {
        Map<String, Object> eventParams = new HashMap<>();
        eventParams.put("exoOrderId", exoCart != null ? exoCart.getLocalOrderId() : "");
        eventParams.put("menuId", menuId);
        FirebaseLogUtils.getInstance().logEvent("StationCartActivity_onCartUpdated", eventParams);
        Boolean missingItemFound = false;

        if (exoCart != null) {
            exoOrderId = exoCart.getLocalOrderId();

            // Cleared first so the cart holds exactly the remote items instead of adding to
            // earlier ones.
            ShoppingCart.getInstance().clear();
            ShoppingCart.getInstance().setExoOrderId(exoCart.getLocalOrderId());

            // empty cart, go back to the ready screen
            if (exoCart.getItems().isEmpty()) {
                ShoppingCart.getInstance().clear();
                adapter.notifyDataSetChanged();
                startActivity(new Intent(this, StationReadyActivity.class));
                finish();
            }

            Integer unknownItemCount = 0;
            for (EXOCartItem exoItem : exoCart.getItems()) {
                // A null or zero product id marks an unknown item, counted by quantity; items of
                // quantity 2 and 1 without ids give 3.
                if (exoItem.getProductId() != null && exoItem.getProductId() != 0) {
                    DisplayProduct product = ShoppingCart.getInstance().getMenu().getProductMap().get(exoItem.getProductId());

                    if (product != null) {
                        ShoppingCart.getInstance().addProductItem(product, exoItem.getQuantity().intValue());
                    } else {
                        // Log this error
                        Map<String, Object> params = new HashMap<>();
                        params.put("productId", exoItem.getProductId());
                        params.put("menuId", menuId);
                        params.put("locationGroupId", locationGroupId);
                        params.put("stationPermanentId", stationPermanentId);
                        FirebaseLogUtils.getInstance().logEvent("exoItemNotFound", params);
                        // The id exists but is not in the local menu, which sets the flag that
                        // starts the menu sync below.
                        missingItemFound = true;
                    }
                } else {
                    unknownItemCount += exoItem.getQuantity().intValue();
                }
            }

            // Compared with equals because both are boxed Integers. Going from 0 to 3 shows the
            // title and an alert, a second 3 shows nothing, and 3 to 0 only hides the title.
            if (!unknownItemCount.equals(currentUnknownItemCount)) {
                // unknown item count changed, show it and alert
                currentUnknownItemCount = unknownItemCount;
                if (currentUnknownItemCount > 0) {
                    screenCenterTitle.setVisibility(View.VISIBLE);
                    // The second format argument adds the plural "s" when the count is above 1.
                    screenCenterTitle.setText(getString(R.string.unknown_item_count, currentUnknownItemCount, currentUnknownItemCount > 1 ? "s" : ""));
                    DialogHelper.showAlertDialog(
                            this,
                            getString(R.string.unknown_item_count, currentUnknownItemCount, currentUnknownItemCount > 1 ? "s" : ""),
                            R.string.dlg_title_unknown_item_found,
                            (dialog, which) -> {}, R.string.btn_ok,
                            null, 0);
                } else {
                    screenCenterTitle.setVisibility(View.GONE);
                }
            }

            updateDisplayItems();
            updateCartTotalViews();
        }

        // Runs only on a first call that met at least one unmatched product id; the update above
        // has already been shown without those items.
        if (checkNewMenu && missingItemFound) {
            // missed some items because of the out of sync menu
            // try to sync the menu from the cloud
            DownloadUtils.syncMenus(this, companyId, locationGroupId, new DownloadUtils.DownloadListener() {
                @Override
                public void onDownloadSuccessful(FCSResponse fcsResponse) {
                    // refresh menu
                    MenuDao menuDao = new MenuDao(StationCartActivity.this, FetchType.EAGER);
                    Menu exampleMenu = new Menu();
                    exampleMenu.setId(menuId);
                    // Reloads the same menu id from the local store, now refreshed by the sync.
                    menu = menuDao.findOneByExample(exampleMenu);
                    // refresh cart with new menu, keeping the location, tender types and fees
                    // buildScreen gave the cart
                    menu.setLocationId(locationId);
                    menu.setTenderTypes(ShoppingCart.getInstance().getMenu().getTenderTypes());
                    ShoppingCart.getInstance().initialize(menu, ShoppingCart.getInstance().getEnabledCustomFees());
                    // Passing false stops a product still missing after the sync from starting
                    // another sync.
                    onCartUpdated(exoCart, false);
                }

                @Override
                public void onDownloadError(FCSResponse response) {
                    // Sync failures are only logged; the cart stays without the unmatched items.
                    Log.e(TAG, "Refresh menu error: " + response.message);
                }

                @Override
                public void onDownloadError(VolleyError error) {
                    Log.e(TAG, "Refresh menu error: " + error.toString());
                }
            });
        }
    }

    private void updateCartTotalViews() {
        updateTotalViews();
    }

    private void errorMessageLoadingMenu() {
        // Closing the dialog finishes the activity, because the screen cannot work without its
        // menu.
        DialogHelper.showOKAlert(this, R.string.dialog_error_database_menu, R.string.dialog_error_title,
                (dialog, which) -> finish());
    }

    @Override
    public void onPaymentCompleteDialogDismiss() {
        // After payment, the ready screen opens and this screen closes.
        Intent intent = new Intent(this, StationReadyActivity.class);
        startActivityForResult(intent, REQUEST_CODE_STATION_CART);

        this.finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // unregisterReceiver throws if the receiver is not registered, so the exception is
            // caught and printed.
            unregisterReceiver(pushNotificationReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The shared cart is emptied whenever the screen leaves the foreground, and the adapter is
        // told so the list matches.
        ShoppingCart.getInstance().clear();
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Both items need the admin code of the current menu before anything changes.
        if (id == R.id.action_exit_exo_mode || id == R.id.action_logout) {
            // prompt admin code
            AdminCodeEntryDialog adminCodeDialog = AdminCodeEntryDialog.newInstance(menu.getAdminCode(), R.string.dlg_title_admin_code, getString(R.string.admin_code), fragment -> {
                // when Admin Code is correct, go back to the login screen
                SharedPreferences sharedPref = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);

                SharedPreferences.Editor editor = sharedPref.edit();
                // Only the location and station ids are removed; the other station preferences
                // stay.
                editor.remove("com.garbevia.bestring.pref.LOCATION_ID");
                editor.remove("com.garbevia.bestring.pref.STATION_PERMANENT_ID");
                editor.apply();

                Intent intent = new Intent(StationCartActivity.this, UserLoginActivity.class);
                intent.putExtra("com.garbevia.bestring.extra.RUN_REFRESH", true);
                // Clearing the task keeps Back from returning to the station screens after logout.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();

                // at the end, reset flag
                userBlockedWalkerUpdate = false;
            });
            adminCodeDialog.show(getFragmentManager(),"AdminCodeEntryDialog");
        } else if (id == R.id.action_reset_cart) {
            Map<String, String> params = new HashMap<>();
            params.put("exoOrderId", exoOrderId);
            // The request is sent without waiting; the local cart is cleared and the ready screen
            // opened right away, whatever the server answers, and the reply is only logged.
            VolleyManager.executeOrderServerRequest(
                    Request.Method.POST,
                    "/api/v2/exo/reset",
                    GenericResponse.class,
                    params,
                    (response) -> {
                        // Only ERROR with a message counts as failure; ERROR with a null message
                        // is logged as success.
                        if (response.code == FCSResponse.Code.ERROR && response.message != null) {
                            Log.i(TAG, "$$$$$$$$Reset order failed: " + response.message);
                        } else {
                            Log.i(TAG, "$$$$$$$$Reset order succeed");
                        }
                    },
                    (error) -> Log.e(TAG, "$$$$$$$$Reset order failed", error)
            );

            ShoppingCart.getInstance().clear();
            adapter.notifyDataSetChanged();
            startActivity(new Intent(this, StationReadyActivity.class));
            finish();
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The reset action is shown, while back, logout and station switching are hidden on this
        // screen.
        menu.findItem(R.id.action_reset_cart).setVisible(true);
        menu.findItem(R.id.action_back).setVisible(false);
        menu.findItem(R.id.action_logout).setVisible(false);
        menu.findItem(R.id.action_switch_station).setVisible(false);
        return true;
    }

    @Override
    protected int getActionBarMenuId() {
        // Gives the parent screen the station action bar menu to inflate.
        return R.menu.app_bar_station;
    }

    @Override
    public void onEMVOrderApproved(CloudTabToPay cloudTabToPay) { }

    @Override
    public void onEMVTimedOut(CloudTabToPay cloudTabToPay) { }
}
