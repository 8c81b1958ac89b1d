/*
 * Shows the stations this tablet may pick, lets the user choose one, and then opens the ready
 * screen for it. buildScreen fills the list from the local station store at once. Each resume then
 * syncs with the server and refills that same list in place, so the adapter built once keeps
 * showing it. Tapping a row either first associates the station with this tablet over the network
 * or goes straight on. In both cases the choice is saved to shared preferences, which
 * StationReadyActivity reads in its own buildScreen.
 */
package com.garbevia.bestring.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.volley.VolleyError;
import com.garbevia.bestring.R;
import com.garbevia.bestring.daos.EXOStationDao;
import com.garbevia.bestring.listeners.StationUpdatedListener;
import com.garbevia.bestring.models.EXOStation;
import com.garbevia.bestring.utils.DialogHelper;
import com.garbevia.bestring.utils.DownloadUtils;
import com.garbevia.bestring.utils.FirebaseLogUtils;
import com.garbevia.bestring.utils.NetworkUtils;
import com.garbevia.bestring.webservices.responses.FCSResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the EXO stations this tablet can be associated with.
 */
public class StationListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private final static String TAG = StationListActivity.class.getName();

    /**
     * Request code passed when goToReadyPage opens StationReadyActivity.
     */
    private static final int REQUEST_CODE_STATION_LIST = 233;

    @BindView(R.id.list_view)
    ListView stationListView;

    @BindView(R.id.message)
    TextView messageView;

    /**
     * Backing list shared with the adapter; downloads clear and refill this same list, so
     * notifyDataSetChanged is enough to show the new rows.
     */
    private List<EXOStation> exoStations;
    private ArrayAdapter<EXOStation> exoStationsAdapter;

    /**
     * Tablet id read in buildScreen, 0 when none is stored; downloadEXOStations and onItemClick
     * read their own copy from preferences instead.
     */
    private long tabletId;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_list_view_and_message;
    }

    @Override
    protected int getActionBarMenuId() {
        return R.menu.app_bar_stations;
    }

    @Override
    protected void buildScreen() {
        ButterKnife.bind(this);

        SharedPreferences preferences = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);
        long companyId = preferences.getLong("com.garbevia.bestring.pref.COMPANY_ID", 0);
        String companyName = preferences.getString("com.garbevia.bestring.pref.COMPANY_NAME", "");
        // The message shows the stored company name, or an empty name when none is saved.
        messageView.setText(getString(R.string.activity_station_message, companyName));


        tabletId = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE).getLong("com.garbevia.bestring.pref.TABLET_ID", 0);

        exoStations = new ArrayList<>();
        EXOStationDao stationDao = new EXOStationDao(this);

        //Fill the adapter array
        exoStations.addAll(stationDao.findUnassociatedStations());
        // Sorting happens before the tablet's own station is inserted, so that station stays at
        // index 0 whatever its name.
        Collections.sort(exoStations);

        EXOStation exoStation = stationDao.findByTabletId(tabletId);
        if (exoStation != null) {
            // The check mark prefix flags the station already tied to this tablet; onItemClick
            // strips it again before the name is saved or sent.
            exoStation.setName("\u2713" + exoStation.getName());
            exoStations.add(0, exoStation);
        }

        // ArrayAdapter takes each row's text from the station's toString.
        exoStationsAdapter = new ArrayAdapter<>(this, R.layout.item_list_view, exoStations);

        stationListView.setAdapter(exoStationsAdapter);
        stationListView.setOnItemClickListener(this);

        screenTitle.setText(R.string.title_stations);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the return from the ready screen, so the list is
        // refreshed from the server each time the screen comes back.
        downloadEXOStations();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // Exit and logout both clear the location and station choice, then restart at login
            // with a cleared task, so no station screen stays on the back stack.
            case R.id.action_exit_exo_mode:
            case R.id.action_logout:
                SharedPreferences.Editor editor = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE).edit();
                editor.remove("com.garbevia.bestring.pref.LOCATION_ID");
                editor.remove("com.garbevia.bestring.pref.STATION_PERMANENT_ID");
                editor.apply();

                Intent intent = new Intent(StationListActivity.this, UserLoginActivity.class);
                intent.putExtra("com.garbevia.bestring.extra.RUN_REFRESH", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
                userBlockedWalkerUpdate = false;
                break;
            case R.id.action_refresh:
                downloadEXOStations();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        // Going back drops the signed-in user from preferences, reports RESULT_OK to the caller
        // and closes the screen.
        SharedPreferences.Editor editor = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE).edit();
        editor.remove("com.garbevia.bestring.pref.USER_ID");
        editor.remove("com.garbevia.bestring.pref.USER_NAME");
        editor.apply();
        userBlockedWalkerUpdate = false;
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Each download overwrites this field, and each of the three callbacks dismisses whatever
     * dialog it holds when it runs.
     */
    private ProgressDialog progressDialog;

    private void downloadEXOStations() {
        // Skips the download when the activity is closing, since a dialog cannot be shown on it
        // then.
        if (!isFinishing() && !isDestroyed()) {
            progressDialog = DialogHelper.showProgressDialog(this, getString(R.string.dlg_progress_downloading_stations));
            SharedPreferences preferences = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);
            // Company and tablet ids default to 0 when unset; they are final so the listener below
            // can use them.
            final long companyId = preferences.getLong("com.garbevia.bestring.pref.COMPANY_ID", 0);
            final long tabletId = preferences.getLong("com.garbevia.bestring.pref.TABLET_ID", 0);

            DownloadUtils.syncAvailableEXOStations(this, companyId, tabletId, new DownloadUtils.DownloadListener() {

                @Override
                public void onDownloadSuccessful(FCSResponse response) {

                    // Rebuilds the list the same way buildScreen does: unassociated stations
                    // sorted, then this tablet's station with a check mark at the top.
                    exoStations.clear();
                    EXOStationDao stationDao = new EXOStationDao(StationListActivity.this);

                    //Fill the adapter array
                    exoStations.addAll(stationDao.findUnassociatedStations());
                    Collections.sort(exoStations);

                    EXOStation exoStation = stationDao.findByTabletId(tabletId);
                    if (exoStation != null) {
                        exoStation.setName("✓" + exoStation.getName());
                        exoStations.add(0, exoStation);
                    }

                    Map<String, Object> params = new HashMap<>();
                    params.put("companyId", companyId);
                    // The count includes the checked station, e.g. three unassociated stations
                    // plus this tablet's own give a stationsSize of 4.
                    params.put("stationsSize", exoStations.size());
                    FirebaseLogUtils.getInstance().logEvent("StationListActivity_downloadEXOStations", params);

                    exoStationsAdapter.notifyDataSetChanged();
                    // Dismiss is wrapped because the dialog or its window may already be gone when
                    // the callback arrives; a failure is only printed.
                    try {
                        progressDialog.dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onDownloadError(FCSResponse response) {
                    // A server-side error logs the server's message and then shows a fixed alert.
                    Log.e(TAG, "Server message: " + response.message);
                    try {
                        progressDialog.dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    DialogHelper.showOKAlert(StationListActivity.this, R.string.dialog_msg_fetch_stations_error, R.string.dialog_title_fetch_stations_error);
                }

                @Override
                public void onDownloadError(VolleyError error) {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    DialogHelper.showVolleyError(StationListActivity.this, error);
                }
            });
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SharedPreferences preferences = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);
        // position indexes exoStations directly, so row 0 is this tablet's own station when one
        // exists.
        final EXOStation exoStation = exoStations.get(position);
        long tabletId = preferences.getLong("com.garbevia.bestring.pref.TABLET_ID", 0);
        long companyId = preferences.getLong("com.garbevia.bestring.pref.COMPANY_ID", 0);
        long menuId = preferences.getLong("com.garbevia.bestring.pref.MENU_ID", 0);
        // Strips a leading check mark so the stored and sent name is plain; a name without it is
        // left as is.
        exoStation.setName(exoStation.getName().startsWith("✓") ? exoStation.getName().substring(1) : exoStation.getName());

        // Association is requested when the station has no tablet (id 0), or when it is this
        // tablet's but its company or menu differ from the stored ones. Example: station with
        // tablet 5 and company 2, on tablet 5 with company 3, is re-associated; a station on
        // tablet 7 goes straight on without a call.
        if (exoStation.getTabletId() == 0
                || (exoStation.getTabletId() == tabletId && exoStation.getCompanyId() != companyId)
                || (exoStation.getTabletId() == tabletId && exoStation.getMenuId() != menuId)) {

            // Copies this tablet's company, location group, location, menu, user and tablet ids
            // onto the station before sending it; each is 0 when not stored.
            exoStation.setCompanyId(companyId);
            exoStation.setLocationGroupId(preferences.getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0));
            exoStation.setLocationId(preferences.getLong("com.garbevia.bestring.pref.LOCATION_ID", 0));
            exoStation.setMenuId(menuId);
            exoStation.setUserId(preferences.getLong("com.garbevia.bestring.pref.USER_ID", 0));
            exoStation.setTabletId(tabletId);
            // On this branch the ready screen opens only once the listener reports the station
            // updated.
            NetworkUtils.associateStationAndTablet(this, exoStation, false, new StationUpdatedListener() {
                @Override
                public void onStationUpdated() {
                    goToReadyPage(exoStation);
                }
            });
        } else {
            goToReadyPage(exoStation);
        }
    }

    /**
     * Saves permanent id, name and id under the keys StationReadyActivity reads in buildScreen;
     * apply updates the in-memory preferences at once, so the next screen sees them.
     */
    private void goToReadyPage(EXOStation exoStation) {
        SharedPreferences.Editor editor = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE).edit();
        editor.putString("com.garbevia.bestring.pref.STATION_PERMANENT_ID", exoStation.getPermanentId());
        editor.putString("com.garbevia.bestring.pref.STATION_NAME", exoStation.getName());
        editor.putLong("com.garbevia.bestring.pref.STATION_ID", exoStation.getId());
        editor.apply();

        Map<String, Object> params = new HashMap<>();
        params.put("exoStation_name", exoStation.getName());
        FirebaseLogUtils.getInstance().logEvent(this, "chooseEXOStation", params);

        Intent readyIntent = new Intent(StationListActivity.this, StationReadyActivity.class);
        startActivityForResult(readyIntent, REQUEST_CODE_STATION_LIST);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // The base call must have filled the menu with action_exit_exo_mode, or findItem returns
        // null and this line throws.
        MenuItem exitExoMenuItem = menu.findItem(R.id.action_exit_exo_mode);
        exitExoMenuItem.setVisible(true);
        return true;
    }
}
