/*
 * Lists the locations of the stored company and location group, optionally narrowed to the stored
 * user, and passes the chosen location to the menu screen. Company, group and user ids come from a
 * shared preference file, and the chosen location is written back into it. When opened with the
 * stay-open extra, or when the menu screen returns without asking it to close, it runs a chain of
 * downloads: location groups, then menus, then locations, then users, each started from the
 * previous step's success callback. One progress dialog held in a field spans the whole chain;
 * each step changes its message, and any failure or the final step dismisses it.
 */
package com.garbevia.bestring.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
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
import com.garbevia.bestring.daos.LocationDao;
import com.garbevia.bestring.daos.LocationGroupDao;
import com.garbevia.bestring.daos.UserDao;
import com.garbevia.bestring.enums.LocationGroupType;
import com.garbevia.bestring.models.Location;
import com.garbevia.bestring.models.LocationGroup;
import com.garbevia.bestring.models.User;
import com.garbevia.bestring.utils.DialogHelper;
import com.garbevia.bestring.utils.DownloadUtils;
import com.garbevia.bestring.utils.FirebaseLogUtils;
import com.garbevia.bestring.webservices.responses.FCSResponse;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationListActivity extends BaseActivity
    implements AdapterView.OnItemClickListener {

  private static final String TAG = "com.garbevia.bestring.activities.LocationListActivity";
  /**
   * Request code for the menu screen; only a result carrying this code, plus the close extra,
   * makes this screen finish.
   */
  private static final int REQUEST_CODE_MENU_LIST = 2727;

  private ArrayAdapter<Location> locationsAdapter;
  /**
   * Backing list shared with locationsAdapter; it is refilled in place after a download, so
   * adapter positions and the index used in onItemClick stay aligned.
   */
  private List<Location> locations;
  /**
   * Set in buildScreen when the stay-open extra is present, and consumed once by onResume to start
   * the download chain.
   */
  private boolean runRefresh;
  /**
   * Created by downloadLocationGroups; downloadMenus, downloadLocations and downloadUsers only
   * change its message, so they must run after it, as the success callbacks ensure.
   */
  private ProgressDialog progressDialog;

  @BindView(R.id.list_view) ListView locationListView;
  @BindView(R.id.message) TextView messageView;

  @Override
  protected int getLayoutId() {
    return R.layout.activity_list_view_and_message;
  }

  @Override
  protected void buildScreen() {
    ButterKnife.bind(this);

    SharedPreferences preferences =
        getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY",
            MODE_PRIVATE);

    // Ids default to 0 when absent; a user id of 0 or less selects the query that ignores the
    // user.
    final long companyId = preferences.getLong("com.garbevia.bestring.pref.COMPANY_ID", 0L);
    final long locationGroupId = preferences.getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0L);
    final long userId = preferences.getLong("com.garbevia.bestring.pref.USER_ID", 0L);
    final String locationGroupName = preferences.getString("com.garbevia.bestring.pref.LOCATION_GROUP_NAME", "");
    messageView.setText(getString(R.string.activity_location_message, locationGroupName));
    final LocationDao locationDao = new LocationDao(this);
    if (userId > 0L) {
      locations =
          locationDao.findByCompanyByLocationGroupByUserId(companyId, locationGroupId, userId);
    } else {
      locations = locationDao.findByCompanyByLocationGroup(companyId, locationGroupId);
    }

    final boolean stayOpen = getIntent().getBooleanExtra("com.garbevia.bestring.extra.STAY_OPEN", false);
    // With exactly one location and no stay-open extra, e.g. a group holding a single location,
    // that location is stored and the menu screen opened at once; zero or several locations fall
    // through to the list.
    if (!stayOpen && locations.size() == 1) {
      //open the only location automatically

      SharedPreferences.Editor editor = preferences.edit();
      editor.putLong("com.garbevia.bestring.pref.LOCATION_ID", locations.get(0).getId());
      editor.putString("com.garbevia.bestring.pref.LOCATION_NAME", locations.get(0).getName());
      editor.apply();

      // Started with startActivity, not for a result, and this screen finishes, so
      // onActivityResult is never reached on this path.
      Intent startIntent = new Intent(this, MenuListActivity.class);
      startIntent.putExtra("com.garbevia.bestring.extra.LOCATION_NAME", locations.get(0).getName());
      startActivity(startIntent);
      finish();
      // Returning here skips the adapter setup on a screen that is already finishing.
      return;
    } else if (stayOpen) {
      runRefresh = true;
    }

    // Sorting in place before the adapter wraps the list keeps the shown order and the index used
    // in onItemClick the same.
    Collections.sort(locations);
    locationsAdapter = new ArrayAdapter<>(this, R.layout.item_list_view, locations);
    locationListView.setAdapter(locationsAdapter);
    locationListView.setOnItemClickListener(this);
    screenTitle.setText(R.string.title_locations);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Cleared before the download starts, so later resumes, e.g. after a dialog or after another
    // screen, do not repeat it.
    if (runRefresh) {
      runRefresh = false;
      downloadLocationGroups();
    }
  }

  @Override protected int getActionBarMenuId() {
    return R.menu.app_bar_locations;
  }

  /**
   * Logout goes through onBackPressed, so both paths forget the stored user the same way.
   */
  @Override public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.action_logout:
        onBackPressed();
        return true;
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * Forgets the stored user id and name and returns RESULT_OK to the caller; the stored company,
   * group and location are kept.
   */
  @Override public void onBackPressed() {
    SharedPreferences.Editor editor =
        getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE).edit();
    editor.remove("com.garbevia.bestring.pref.USER_ID");
    editor.remove("com.garbevia.bestring.pref.USER_NAME");
    editor.apply();

    userBlockedWalkerUpdate = false;
    super.setResult(RESULT_OK);
    finish();
  }

  /**
   * The menu screen can close this one by returning RESULT_OK with the close-location-list extra
   * set to true; any other result, including a cancelled one or a null intent, reloads data
   * through the download chain.
   */
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_CODE_MENU_LIST && resultCode == RESULT_OK && data != null && data
        .getBooleanExtra("com.garbevia.bestring.extra.CLOSE_LOCATION_LIST", false)) {
      super.setResult(RESULT_OK);
      finish();
    } else {
      downloadLocationGroups();
    }
  }

  @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // The position indexes locations directly because the adapter shows the same sorted list.
    final Location location = locations.get(position);

    SharedPreferences.Editor editor =
        getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE).edit();
    // The chosen location is stored before the menu screen starts, so that screen can read it from
    // the preference file.
    editor.putLong("com.garbevia.bestring.pref.LOCATION_ID", location.getId());
    editor.putString("com.garbevia.bestring.pref.LOCATION_NAME", location.getName());
    editor.apply();

    final Map<String, Object> params = new HashMap<>();
    params.put("location_name", location.getName());
    FirebaseLogUtils.getInstance()
        .logEvent(this, "chooseLocation", params);

    Intent startIntent = new Intent(LocationListActivity.this, MenuListActivity.class);
    startIntent.putExtra("com.garbevia.bestring.extra.LOCATION_NAME", location.getName());
    // Started for a result so onActivityResult can decide between closing and refreshing.
    startActivityForResult(startIntent, REQUEST_CODE_MENU_LIST);
  }

  /**
   * First step of the chain: opens the progress dialog and syncs location groups for the stored
   * company, whose id is 0 when none is stored.
   */
  private void downloadLocationGroups() {
    progressDialog =
        DialogHelper.showProgressDialog(this,
            getString(R.string.dlg_progress_downloading_location_groups));

    final SharedPreferences sharedPref = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);

    DownloadUtils.syncLocationGroups(this, sharedPref.getLong("com.garbevia.bestring.pref.COMPANY_ID", 0L), new DownloadUtils.DownloadListener() {
      @Override
      public void onDownloadSuccessful(FCSResponse response) {
        final LocationGroupDao dao = new LocationGroupDao(LocationListActivity.this);
        final long locationGroupId = sharedPref.getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0L);
        final LocationGroup criteria = new LocationGroup();
        criteria.setId(locationGroupId);
        // The group is read back from the local store by its stored id after the sync, so isActive
        // reflects the downloaded state.
        LocationGroup locationGroup = dao.findOneByExample(criteria);
        if (!locationGroup.isActive()) {
          try {
            // Dismiss is wrapped so any exception from it is only printed and the alert below is
            // still shown; every callback here does the same.
            progressDialog.dismiss();
          } catch (Exception e) {
            e.printStackTrace();
          }
          // Only EVENT maps to "event"; every other type, null included, is shown as "venue" in
          // the message.
          final String locationGroupType = locationGroup.getType() == LocationGroupType.EVENT ?
              "event" : "venue";
          DialogHelper.showOKAlert(LocationListActivity.this,
              getString(R.string.dlg_msg_inactive_location_group, locationGroupType),
              R.string.dialog_error_title, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                  // Confirming clears the chosen group and location, then restarts the group list
                  // as the root of a new, cleared task with stay-open set.
                  final SharedPreferences.Editor editor =
                      getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE).edit();
                  editor.remove("com.garbevia.bestring.pref.LOCATION_GROUP_CHOSEN");
                  editor.remove("com.garbevia.bestring.pref.LOCATION_GROUP_ID");
                  editor.remove("com.garbevia.bestring.pref.LOCATION_GROUP_NAME");
                  editor.remove("com.garbevia.bestring.pref.LOCATION_ID");
                  editor.apply();

                  final Intent startIntent = new Intent(LocationListActivity.this, LocationGroupListActivity.class);
                  startIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                  startIntent.putExtra("com.garbevia.bestring.extra.STAY_OPEN", true);
                  startActivity(startIntent);
                  finish();
                }
              });
        } else {
          // Active group: the chain continues with menus and the progress dialog stays open.
          downloadMenus();
        }
      }

      @Override
      public void onDownloadError(FCSResponse response) {
        Log.e(TAG, "Server message: " + response.message);

        try {
          progressDialog.dismiss();
        } catch (Exception e) {
          e.printStackTrace();
        }

        // Server-side failure: the chain stops here and no later step runs.
        DialogHelper.showOKAlert(LocationListActivity.this, R.string.dialog_msg_fetch_location_groups_error,
            R.string.dialog_title_fetch_location_groups_error);
      }

      @Override
      public void onDownloadError(VolleyError error) {
        try {
          progressDialog.dismiss();
        } catch (Exception e) {
          e.printStackTrace();
        }
        DialogHelper.showVolleyError(LocationListActivity.this, error);
      }
    });
  }

  /**
   * Second step; it needs progressDialog already set by downloadLocationGroups and only changes
   * its message.
   */
  private void downloadMenus() {
    progressDialog.setMessage(DialogHelper.getSpannableForDialog(this, R.string.dlg_progress_downloading_menus));

    final SharedPreferences preferences =
        getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY",
            MODE_PRIVATE);

    // Ids are read once here, captured by the callback, and passed on to downloadLocations.
    final long companyId = preferences.getLong("com.garbevia.bestring.pref.COMPANY_ID", 0L);
    final long locationGroupId = preferences.getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0L);

    DownloadUtils.syncMenus(this, companyId, locationGroupId, new DownloadUtils.DownloadListener() {
      @Override
      public void onDownloadSuccessful(FCSResponse response) {
        downloadLocations(companyId, locationGroupId);
      }

      @Override
      public void onDownloadError(FCSResponse response) {
        Log.e(TAG, "Server message: " + response.message);

        try {
          progressDialog.dismiss();
        } catch (Exception e) {
          e.printStackTrace();
        }

        DialogHelper.showOKAlert(LocationListActivity.this, R.string.dialog_msg_menus_fetch_error, R.string.dialog_title_fetch_location_groups_error);
      }

      @Override
      public void onDownloadError(VolleyError error) {
        Log.e(TAG, error.toString());

        try {
          progressDialog.dismiss();
        } catch (Exception e) {
          e.printStackTrace();
        }

        DialogHelper.showVolleyError(LocationListActivity.this, error);
      }
    });
  }

  /**
   * Third step: syncs locations, then reloads the list on screen before moving on to users.
   */
  private void downloadLocations(final long companyId, final long locationGroupId) {
    progressDialog.setMessage(DialogHelper.getSpannableForDialog(this, R.string.dlg_progress_downloading_locations));

    DownloadUtils.syncLocations(this, companyId, locationGroupId, new DownloadUtils.DownloadListener() {
      @Override
      public void onDownloadSuccessful(FCSResponse response) {
        final SharedPreferences preferences =
            getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY",
                MODE_PRIVATE);
        // Success re-reads the ids from preferences, shadowing the parameters, and repeats
        // buildScreen's query choice: filtered by user only when the user id is above 0.
        final long companyId = preferences.getLong("com.garbevia.bestring.pref.COMPANY_ID", 0L);
        final long locationGroupId = preferences.getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0L);
        final long userId = preferences.getLong("com.garbevia.bestring.pref.USER_ID", 0L);
        String locationGroupName = preferences.getString("com.garbevia.bestring.pref.LOCATION_GROUP_NAME", "");
        messageView.setText(getString(R.string.activity_location_message, locationGroupName));
        final LocationDao locationDao = new LocationDao(LocationListActivity.this);
        // Clearing and refilling the same list, not assigning a new one, keeps the adapter
        // pointing at it; notifyDataSetChanged then redraws the sorted rows.
        locations.clear();
        if (userId > 0L) {
          locations.addAll(
              locationDao.findByCompanyByLocationGroupByUserId(companyId, locationGroupId,
                  userId));
        } else {
          locations.addAll(locationDao.findByCompanyByLocationGroup(companyId, locationGroupId));
        }
        Collections.sort(locations);
        locationsAdapter.notifyDataSetChanged();

        // Passes on the freshly read ids, not the parameters, to the last step.
        downloadUsers(companyId, locationGroupId);
      }

      @Override
      public void onDownloadError(FCSResponse response) {
        Log.e(TAG, "Server message: " + response.message);

        try {
          progressDialog.dismiss();
        } catch (Exception e) {
          e.printStackTrace();
        }

        DialogHelper.showOKAlert(LocationListActivity.this, R.string.dialog_msg_locations_fetch_error, R.string.dialog_title_fetch_location_groups_error);
      }

      @Override
      public void onDownloadError(VolleyError error) {
        Log.e(TAG, error.toString());

        try {
          progressDialog.dismiss();
        } catch (Exception e) {
          e.printStackTrace();
        }

        DialogHelper.showVolleyError(LocationListActivity.this, error);
      }
    });
  }

  /**
   * Last step: syncs users and checks that the stored user still exists for this company.
   */
  private void downloadUsers(final long companyId, long locationGroupId) {
    progressDialog.setMessage(DialogHelper.getSpannableForDialog(this, R.string.dlg_progress_downloading_users));

    DownloadUtils.syncUsers(this, companyId, locationGroupId, false, new DownloadUtils.DownloadListener() {
      @Override
      public void onDownloadSuccessful(FCSResponse response) {
        final SharedPreferences sharedPreferences = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY",
            MODE_PRIVATE);

        final UserDao userDao = new UserDao(LocationListActivity.this);
        final User example = new User();
        // The lookup uses the stored username, or an empty string when none is stored, together
        // with the company id.
        example.setUsername(sharedPreferences.getString("com.garbevia.bestring.pref.USER_NAME", ""));
        example.setCompanyId(companyId);
        final User user = userDao.findOneByExample(example);
        // No matching user after the sync: confirming the inactive-user alert opens login as the
        // root of a new, cleared task.
        if (user == null) {
          try {
            progressDialog.dismiss();
          } catch (Exception e) {
            e.printStackTrace();
          }
          DialogHelper.showOKAlert(LocationListActivity.this, R.string.dlg_msg_inactive_user,
              R.string.dialog_error_title, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                  final Intent startIntent = new Intent(LocationListActivity.this, UserLoginActivity.class);
                  startIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                  startActivity(startIntent);
                  finish();
                }
              });
        } else {
          // A found user ends the chain; only the dialog is dismissed, and the list already shows
          // the refreshed locations.
          try {
            progressDialog.dismiss();
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }

      @Override
      public void onDownloadError(FCSResponse response) {
        Log.e(TAG, "Server message: " + response.message);

        try {
          progressDialog.dismiss();
        } catch (Exception e) {
          e.printStackTrace();
        }

        DialogHelper.showOKAlert(LocationListActivity.this, R.string.dialog_msg_users_fetch_error, R.string.dialog_title_fetch_location_groups_error);
      }

      @Override
      public void onDownloadError(VolleyError error) {
        Log.e(TAG, error.toString());

        try {
          progressDialog.dismiss();
        } catch (Exception e) {
          e.printStackTrace();
        }

        DialogHelper.showVolleyError(LocationListActivity.this, error);
      }
    });
  }
}
