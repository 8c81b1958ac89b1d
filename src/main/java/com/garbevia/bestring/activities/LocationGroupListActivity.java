/*
 * On creation the list is filled from the local database; then either a single group is chosen at
 * once or onResume downloads the groups, reloads and applies the same single-group rule. Choosing
 * writes the group to preferences and runs LocationGroupDownload, whose finish callback marks it
 * chosen and opens user login. The refresh item repeats the download and logout goes through back.
 * One ProgressDialog is created lazily and reused.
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
import com.garbevia.bestring.daos.LocationGroupDao;
import com.garbevia.bestring.models.LocationGroup;
import com.garbevia.bestring.utils.DialogHelper;
import com.garbevia.bestring.utils.DownloadUtils;
import com.garbevia.bestring.utils.FirebaseLogUtils;
import com.garbevia.bestring.utils.LocationGroupDownload;
import com.garbevia.bestring.webservices.responses.FCSResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the active location groups (events and venues) of the logged-in company. Choosing one
 * downloads its users, menus and locations, stores it as the chosen group and opens user login.
 * Back logs the company out.
 */
public class LocationGroupListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private static final String TAG = LocationGroupListActivity.class.getName();

    @BindView(R.id.list_view)
    ListView locationGroupListView;

    @BindView(R.id.message)
    TextView messageView;

    /**
     * Backing list of the adapter: it is cleared and refilled in place, then notifyDataSetChanged
     * is called.
     */
    private List<LocationGroup> locationGroups;
    private ArrayAdapter<LocationGroup> locationGroupsAdapter;
    private ProgressDialog progressDialog;
    /**
     * From STAY_OPEN; disables the single-group shortcut for the screen's whole life.
     */
    private boolean stayOpen;
    /**
     * Set in buildScreen, consumed by the next onResume.
     */
    private boolean runRefresh;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_list_view_and_message;
    }

    @Override
    protected int getActionBarMenuId() {
        return R.menu.app_bar_location_groups;
    }

    @Override
    protected void buildScreen() {
        ButterKnife.bind(this);

        SharedPreferences preferences = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);
        messageView.setText(getString(R.string.activity_location_group_message,
                preferences.getString("com.garbevia.bestring.pref.COMPANY_NAME", "")));

        // The adapter holds this list, so a refresh refills it in place.
        locationGroups = new ArrayList<>();
        locationGroupsAdapter = new ArrayAdapter<LocationGroup>(this, R.layout.item_list_view, locationGroups) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                // Shows the group name rather than the adapter's default toString text.
                view.setText(getItem(position).getName());
                return view;
            }
        };
        locationGroupListView.setAdapter(locationGroupsAdapter);
        locationGroupListView.setOnItemClickListener(this);
        screenTitle.setText(R.string.title_location_groups);

        // Local data first, so the list appears before any download.
        loadLocationGroups();

        // STAY_OPEN keeps the list on screen even with a single group and refreshes it from the
        // server; RUN_REFRESH (app start) refreshes it first and may then skip it.
        stayOpen = getIntent().getBooleanExtra("com.garbevia.bestring.extra.STAY_OPEN", false);
        // e.g. no extras: runRefresh is false and the single stored group opens now; RUN_REFRESH
        // only: the choice waits until the download in onResume has reloaded the list.
        runRefresh = stayOpen || getIntent().getBooleanExtra("com.garbevia.bestring.extra.RUN_REFRESH", false);
        if (!runRefresh) {
            openSingleLocationGroup();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared before the download starts, so a later resume does not start a second one.
        if (runRefresh) {
            runRefresh = false;
            refreshLocationGroups();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_refresh) {
            // A manual refresh ends with openSingleLocationGroup too, so with one group and no
            // STAY_OPEN it moves on to user login.
            refreshLocationGroups();
            return true;
        } else if (item.getItemId() == R.id.action_logout) {
            // Logout takes the same path as back.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back logs the company out: the login state and the chosen group are cleared and company
     * login opens as the new root. The stored company credentials stay for the next offline login.
     */
    @Override
    public void onBackPressed() {
        SharedPreferences.Editor editor = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE).edit();
        editor.remove("com.garbevia.bestring.pref.LOGGED_IN");
        editor.remove("com.garbevia.bestring.pref.LOCATION_GROUP_CHOSEN");
        editor.remove("com.garbevia.bestring.pref.USER_ID");
        editor.remove("com.garbevia.bestring.pref.USER_NAME");
        editor.apply();

        // Resets the userBlockedWalkerUpdate flag inherited from BaseActivity before leaving.
        userBlockedWalkerUpdate = false;
        Intent intent = new Intent(this, CompanyLoginActivity.class);
        // CLEAR_TASK with NEW_TASK empties the task first, so back from company login cannot
        // return to this list.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes locationGroups directly because the adapter shows that list in the same
        // order.
        chooseLocationGroup(locationGroups.get(position));
    }

    /**
     * Fills the list with the company's active groups, sorted by name.
     */
    private void loadLocationGroups() {
        long companyId = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE)
                .getLong("com.garbevia.bestring.pref.COMPANY_ID", 0L);
        List<LocationGroup> activeGroups = new LocationGroupDao(this).findActiveByCompanyId(companyId);

        locationGroups.clear();
        // A null DAO result leaves the list empty.
        if (activeGroups != null) {
            locationGroups.addAll(activeGroups);
        }
        // Case-insensitive by name; String.valueOf turns a null name into the text null instead of
        // throwing.
        Collections.sort(locationGroups, (a, b) -> String.valueOf(a.getName()).compareToIgnoreCase(String.valueOf(b.getName())));
        locationGroupsAdapter.notifyDataSetChanged();
        // With no groups the list is hidden and the message replaced; otherwise the message is
        // left as it is.
        locationGroupListView.setVisibility(locationGroups.isEmpty() ? View.GONE : View.VISIBLE);
        if (locationGroups.isEmpty()) {
            messageView.setText(R.string.activity_location_group_empty);
        }
    }

    /**
     * With exactly one group and no STAY_OPEN extra the choice is made for the user.
     */
    private void openSingleLocationGroup() {
        if (!stayOpen && locationGroups.size() == 1) {
            chooseLocationGroup(locationGroups.get(0));
        }
    }

    private void refreshLocationGroups() {
        // A download started while the activity is going away would have no window for its dialog
        // or alerts.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        showProgressDialog(getString(R.string.dlg_progress_downloading_location_groups));
        long companyId = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE)
                .getLong("com.garbevia.bestring.pref.COMPANY_ID", 0L);

        DownloadUtils.syncLocationGroups(this, companyId, new DownloadUtils.DownloadListener() {
            @Override
            public void onDownloadSuccessful(FCSResponse response) {
                dismissProgressDialog();
                // Rebuilt from the local database, then the single-group rule applies, so a
                // refresh can move straight on to user login.
                loadLocationGroups();
                openSingleLocationGroup();
            }

            @Override
            public void onDownloadError(FCSResponse response) {
                // Both error handlers keep the current list and only log and report the failure.
                Log.e(TAG, "Server message: " + response.message);
                dismissProgressDialog();
                DialogHelper.showOKAlert(LocationGroupListActivity.this, R.string.dialog_msg_fetch_location_groups_error,
                        R.string.dialog_title_fetch_location_groups_error);
            }

            @Override
            public void onDownloadError(VolleyError error) {
                Log.e(TAG, error.toString());
                dismissProgressDialog();
                DialogHelper.showVolleyError(LocationGroupListActivity.this, error);
            }
        });
    }

    /**
     * Stores the group and downloads its users, then its menus, then its locations. Only when all
     * three succeed is the group marked as chosen and user login opened.
     */
    private void chooseLocationGroup(LocationGroup locationGroup) {
        SharedPreferences preferences = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", locationGroup.getId());
        editor.putString("com.garbevia.bestring.pref.LOCATION_GROUP_NAME", locationGroup.getName());
        editor.putBoolean("com.garbevia.bestring.pref.REVERSE_UID_ENABLED", locationGroup.isReverseUIDEnabled());
        // Cleared here and set again only in onDownloadFinished, so a download that never finishes
        // leaves no group marked chosen.
        editor.remove("com.garbevia.bestring.pref.LOCATION_GROUP_CHOSEN");
        editor.apply();

        Map<String, Object> params = new HashMap<>();
        params.put("location_group_name", locationGroup.getName());
        FirebaseLogUtils.getInstance().logEvent(this, "chooseLocationGroup", params);

        // Final copy for the listener, which runs after this method returns.
        final long locationGroupId = locationGroup.getId();
        // The company id is read from preferences, 0 if none is stored.
        LocationGroupDownload.start(this, preferences.getLong("com.garbevia.bestring.pref.COMPANY_ID", 0L), locationGroupId,
                new LocationGroupDownload.Listener() {
                    @Override
                    public void onUsersDownloaded() {
                    }

                    @Override
                    public void onDownloadFinished(boolean updateRequired) {
                        // Written before the updateRequired check, so the group counts as chosen
                        // even when user login is not opened.
                        preferences.edit()
                                .putLong("com.garbevia.bestring.pref.PREVIOUS_LOCATION_GROUP_ID", locationGroupId)
                                .putBoolean("com.garbevia.bestring.pref.LOCATION_GROUP_CHOSEN", true)
                                .apply();

                        if (updateRequired || isFinishing() || isDestroyed()) {
                            return;
                        }
                        // This list is not finished, so back from user login returns here.
                        startActivity(new Intent(LocationGroupListActivity.this, UserLoginActivity.class));
                    }
                });
    }

    private void showProgressDialog(CharSequence message) {
        if (!isFinishing() && !isDestroyed()) {
            // Created once and reused, so repeated refreshes update one dialog instead of stacking
            // new ones.
            if (progressDialog == null) {
                progressDialog = DialogHelper.getProgressDialog(this, "");
            }
            progressDialog.setMessage(message);
            progressDialog.show();
        }
    }

    private void dismissProgressDialog() {
        // dismiss can throw once the window is gone; the exception is only printed so the download
        // callback carries on.
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
