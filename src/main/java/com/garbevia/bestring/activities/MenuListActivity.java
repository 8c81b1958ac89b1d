/*
 * Menus for the list are found in the local database by reading the tender type options of the
 * stored location, collecting their menu ids and keeping each menu that exists and is not
 * archived. With STAY_OPEN the first onResume downloads the location group's menus and reloads;
 * otherwise a single menu opens at once. Opening writes MENU_ID and starts MenuActivity for a
 * result, which decides whether this list closes too or reloads. Back clears location and menu and
 * returns RESULT_CANCELED.
 */
package com.garbevia.bestring.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.volley.VolleyError;
import com.garbevia.bestring.R;
import com.garbevia.bestring.daos.MenuDao;
import com.garbevia.bestring.daos.TenderTypeOptionsDao;
import com.garbevia.bestring.enums.FetchType;
import com.garbevia.bestring.models.Menu;
import com.garbevia.bestring.models.TenderTypeOptions;
import com.garbevia.bestring.utils.DialogHelper;
import com.garbevia.bestring.utils.DownloadUtils;
import com.garbevia.bestring.utils.FirebaseLogUtils;
import com.garbevia.bestring.webservices.responses.FCSResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Lists the menus of the chosen location: the menus that have tender type options for it and are
 * not archived. Choosing one stores it as MENU_ID and opens it in MenuActivity. A single menu is
 * opened at once unless STAY_OPEN is given; this screen stays below the menu either way, so
 * "Change Menu" comes back here.
 */
public class MenuListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private static final String TAG = MenuListActivity.class.getName();
    /**
     * Marks the MenuActivity request so onActivityResult can recognize its result.
     */
    private static final int REQUEST_CODE_MENU = 2728;

    @BindView(R.id.list_view)
    ListView menuListView;

    @BindView(R.id.message)
    TextView messageView;

    private List<Menu> menus;
    private ArrayAdapter<Menu> menusAdapter;
    private ProgressDialog progressDialog;
    /**
     * Set only for STAY_OPEN and cleared by the first onResume, so the download runs once.
     */
    private boolean runRefresh;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_list_view_and_message;
    }

    @Override
    protected int getActionBarMenuId() {
        return R.menu.app_bar_menus;
    }

    @Override
    protected void buildScreen() {
        ButterKnife.bind(this);

        String locationName = getIntent().getStringExtra("com.garbevia.bestring.extra.LOCATION_NAME");
        // Falls back to the stored location name, then to an empty one.
        if (locationName == null) {
            locationName = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE)
                    .getString("com.garbevia.bestring.pref.LOCATION_NAME", "");
        }
        messageView.setText(getString(R.string.activity_menu_message, locationName));

        menus = new ArrayList<>();
        menusAdapter = new ArrayAdapter<Menu>(this, R.layout.item_list_view, menus) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                // Shows the menu name rather than the adapter's default toString text.
                view.setText(getItem(position).getName());
                return view;
            }
        };
        menuListView.setAdapter(menusAdapter);
        menuListView.setOnItemClickListener(this);
        screenTitle.setText(R.string.title_menus);

        // Local menus first, so the single-menu check below sees them.
        loadMenus();

        final boolean stayOpen = getIntent().getBooleanExtra("com.garbevia.bestring.extra.STAY_OPEN", false);
        // STAY_OPEN never auto-opens, not even when the refresh leaves one menu, since
        // downloadMenus only reloads.
        if (stayOpen) {
            runRefresh = true;
        } else if (menus.size() == 1) {
            openMenu(menus.get(0));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (runRefresh) {
            runRefresh = false;
            downloadMenus();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_refresh) {
            downloadMenus();
            return true;
        } else if (item.getItemId() == R.id.action_logout) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back leaves the location, like "Change Location" in the menu screen.
     */
    @Override
    public void onBackPressed() {
        SharedPreferences.Editor editor = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE).edit();
        // Location and menu are both removed so neither is reused after leaving.
        editor.remove("com.garbevia.bestring.pref.LOCATION_ID");
        editor.remove("com.garbevia.bestring.pref.MENU_ID");
        editor.apply();
        // RESULT_CANCELED separates a plain leave from the RESULT_OK passed on when a menu closes
        // the location list.
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * A menu that asks for the location list to close (CLOSE_LOCATION_LIST) closes this list too
     * and hands the same result on. Any other return reloads the menus, which a sync in the menu
     * screen may have changed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // All parts must hold; e.g. RESULT_OK from the menu without CLOSE_LOCATION_LIST, or with
        // null data, only reloads.
        if (requestCode == REQUEST_CODE_MENU && resultCode == RESULT_OK && data != null
                && data.getBooleanExtra("com.garbevia.bestring.extra.CLOSE_LOCATION_LIST", false)) {
            // data is handed on unchanged, so the caller sees the same extra.
            setResult(RESULT_OK, data);
            finish();
        } else {
            loadMenus();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes menus directly because the adapter shows that list in the same order.
        openMenu(menus.get(position));
    }

    private void openMenu(Menu menu) {
        // The menu id is stored here and also sent as an extra to MenuActivity.
        SharedPreferences.Editor editor = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE).edit();
        editor.putLong("com.garbevia.bestring.pref.MENU_ID", menu.getId());
        editor.apply();

        Map<String, Object> params = new HashMap<>();
        params.put("menu_name", menu.getName());
        FirebaseLogUtils.getInstance().logEvent(this, "chooseMenu", params);

        Intent intent = new Intent(this, MenuActivity.class);
        intent.putExtra("com.garbevia.bestring.extra.MENU_ID", menu.getId());
        // Its return lands in onActivityResult under REQUEST_CODE_MENU.
        startActivityForResult(intent, REQUEST_CODE_MENU);
    }

    /**
     * Refills the list, in place, with the stored location's menus sorted by name.
     */
    private void loadMenus() {
        // 0 when no location is stored.
        long locationId = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE)
                .getLong("com.garbevia.bestring.pref.LOCATION_ID", 0L);

        menus.clear();
        // Without a location every menu's options would match, so nothing is listed.
        if (locationId > 0) {
            TenderTypeOptions example = new TenderTypeOptions();
            example.setLocationId(locationId);
            // A set keeps each menu id once, even when several option rows share it, in the order
            // found.
            Set<Long> menuIds = new LinkedHashSet<>();
            // LAZY is enough, since only the menu id of each option row is read.
            for (TenderTypeOptions options : new TenderTypeOptionsDao(this, FetchType.LAZY).findByExample(example)) {
                menuIds.add(options.getMenuId());
            }

            MenuDao menuDao = new MenuDao(this);
            for (Long menuId : menuIds) {
                Menu criteria = new Menu();
                criteria.setId(menuId);
                Menu menu = menuDao.findOneByExample(criteria);
                // Missing or archived menus are left out.
                if (menu != null && !menu.isArchived()) {
                    menus.add(menu);
                }
            }
        }
        // Case-insensitive by name; a null name sorts as the text null.
        Collections.sort(menus, (a, b) -> String.valueOf(a.getName()).compareToIgnoreCase(String.valueOf(b.getName())));
        menusAdapter.notifyDataSetChanged();
        // Only the empty case rewrites the message; otherwise the message is left as it is.
        if (menus.isEmpty()) {
            messageView.setText(R.string.activity_menu_empty);
        }
    }

    private void downloadMenus() {
        // No dialog or download once the activity is going away.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // The field holds the dialog so the callbacks can dismiss it.
        progressDialog = DialogHelper.showProgressDialog(this, getString(R.string.dlg_progress_downloading_menus));
        SharedPreferences preferences = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);

        // The download covers the whole location group; loadMenus then narrows it to the stored
        // location.
        DownloadUtils.syncMenus(this,
                preferences.getLong("com.garbevia.bestring.pref.COMPANY_ID", 0L),
                preferences.getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0L),
                new DownloadUtils.DownloadListener() {
                    @Override
                    public void onDownloadSuccessful(FCSResponse response) {
                        dismissProgressDialog();
                        loadMenus();
                    }

                    @Override
                    public void onDownloadError(FCSResponse response) {
                        Log.e(TAG, "Server message: " + response.message);
                        dismissProgressDialog();
                        // The menus message is shown under the location group error title.
                        DialogHelper.showOKAlert(MenuListActivity.this, R.string.dialog_msg_menus_fetch_error,
                                R.string.dialog_title_fetch_location_groups_error);
                    }

                    @Override
                    public void onDownloadError(VolleyError error) {
                        Log.e(TAG, error.toString());
                        dismissProgressDialog();
                        DialogHelper.showVolleyError(MenuListActivity.this, error);
                    }
                });
    }

    private void dismissProgressDialog() {
        // dismiss can throw once the window is gone; the exception is only printed so the callback
        // carries on.
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
