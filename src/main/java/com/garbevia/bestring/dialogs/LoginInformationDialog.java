/*
 * Shows a summary of the current login: company, location group labelled as event or venue, clerk,
 * location and menu. Values come from private SharedPreferences keys, lookups in LocationGroupDao
 * and LocationDao, and the ShoppingCart singleton. Each optional row is hidden when its value is
 * missing, while the company row always shows, falling back to a no-response text. The dismiss
 * button, bound by ButterKnife, closes the dialog.
 */
package com.garbevia.bestring.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garbevia.bestring.R;
import com.garbevia.bestring.daos.LocationDao;
import com.garbevia.bestring.daos.LocationGroupDao;
import com.garbevia.bestring.enums.LocationGroupType;
import com.garbevia.bestring.models.Location;
import com.garbevia.bestring.models.LocationGroup;
import com.garbevia.bestring.models.ShoppingCart;

public class LoginInformationDialog extends DialogFragment {

    /**
     * These views are filled by ButterKnife.bind in onCreateDialog and stay null until then.
     */
    @BindView(R.id.company) TextView companyView;
    @BindView(R.id.location_group) TextView locationGroupView;
    @BindView(R.id.label_location_group) TextView labelLocationGroup;
    @BindView(R.id.clerk) TextView clerkView;
    @BindView(R.id.location) TextView locationView;
    @BindView(R.id.menu) TextView menuView;
    @BindView(R.id.location_group_row) TableRow locationGroupRow;
    @BindView(R.id.clerk_row) TableRow clerkRow;
    @BindView(R.id.location_row) TableRow locationRow;
    @BindView(R.id.menu_row) TableRow menuRow;

    public static LoginInformationDialog newInstance() {
        LoginInformationDialog dialog = new LoginInformationDialog();
        dialog.setCancelable(true);
        return dialog;
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View rootView = getActivity().getLayoutInflater().inflate(R.layout.dialog_login_information, null);
        // Binding must happen before any of the view fields below are used.
        ButterKnife.bind(this, rootView);

        // The file name and key strings must match whatever code writes these preferences, or
        // every lookup falls back to its default.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);

        // Setup Company
        String companyName = sharedPreferences.getString("com.garbevia.bestring.pref.COMPANY_NAME", null);
        // The company row is never hidden; a missing name shows the no-response text instead.
        if(companyName != null) {
            companyView.setText(companyName);
        } else {
            companyView.setText(R.string.text_no_response);
        }

        // Setup LocationGroup
        long locationGroupId = sharedPreferences.getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0l);
        // A default of 0 stands for no stored id, so any id of 0 or less hides the row. So does a
        // stored id that matches no database record.
        if(locationGroupId > 0) {
            LocationGroupDao locationGroupDao = new LocationGroupDao(getActivity());
            LocationGroup locationGroupFilter = new LocationGroup();
            locationGroupFilter.setId(locationGroupId);
            LocationGroup locationGroup = locationGroupDao.findOneByExample(locationGroupFilter);
            if(locationGroup != null) {
                locationGroupView.setText(locationGroup.getName());
                // Only EVENT gets the event label; every other type, null included, gets the venue
                // label.
                if(locationGroup.getType() == LocationGroupType.EVENT) {
                    labelLocationGroup.setText(R.string.label_event);
                } else {
                    labelLocationGroup.setText(R.string.label_venue);
                }
            } else {
                locationGroupRow.setVisibility(View.GONE);
            }
        } else {
            locationGroupRow.setVisibility(View.GONE);
        }

        // Setup User
        String userName = sharedPreferences.getString("com.garbevia.bestring.pref.USER_NAME", null);
        // Without a stored user name the clerk row is hidden.
        if(userName != null) {
            clerkView.setText(userName);
        } else {
            clerkRow.setVisibility(View.GONE);
        }

        // Setup Location
        long locationId = sharedPreferences.getLong("com.garbevia.bestring.pref.LOCATION_ID", 0l);
        // Follows the same pattern as the location group: no positive id or no matching record
        // hides the row.
        if(locationId > 0) {
            LocationDao locationDao = new LocationDao(getActivity());
            Location locationFilter = new Location();
            locationFilter.setId(locationId);
            Location location = locationDao.findOneByExample(locationFilter);
            if(location != null) {
                locationView.setText(location.getName());
            } else {
                locationRow.setVisibility(View.GONE);
            }
        } else {
            locationRow.setVisibility(View.GONE);
        }

        // Setup Menu
        if(ShoppingCart.getInstance().getMenu() != null) {
            menuView.setText(ShoppingCart.getInstance().getMenu().getName());
        } else {
            menuRow.setVisibility(View.GONE);
        }

        // The title is set here on the framework AlertDialog builder.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder
                .setTitle(R.string.dlg_title_login_information)
                .setView(rootView);
        return builder.create();
    }

    /**
     * ButterKnife wires btn_dismiss to this method; dismiss closes the dialog fragment.
     */
    @OnClick(R.id.btn_dismiss) void onDismissClick() {
        dismiss();
    }
}
