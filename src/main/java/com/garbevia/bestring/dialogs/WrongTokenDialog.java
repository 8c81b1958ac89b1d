/*
 * Shows a dialog that cannot be cancelled, reporting an invalid token and displaying the device's
 * current date and time so the clock can be checked. It offers two ways out: open the system date
 * settings, or move on to EnterTokenForAssetIdResetDialog.
 */
package com.garbevia.bestring.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garbevia.bestring.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class WrongTokenDialog extends DialogFragment {

    @BindView(R.id.date_time) TextView dateTimeView;

    public static WrongTokenDialog newInstance() {
        WrongTokenDialog frag = new WrongTokenDialog();
        // Back presses and outside taps cannot close it, so only the two buttons dismiss it.
        frag.setCancelable(false);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_wrong_token, null);
        ButterKnife.bind(this, view);

        // Formats the current time as month/day/year with 24-hour hours and minutes, in the
        // default locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.getDefault());
        long timeInMillis = Calendar.getInstance().getTimeInMillis();
        String dateTimeString = dateFormat.format(timeInMillis);
        dateTimeView.setText(dateTimeString);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dlg_title_invalid_token)
                .setView(view);
        return builder.create();
    }

    @OnClick(R.id.btn_update_date_time)
    void onUpdateDateAndTimeClick() {
        // Dismisses after launching the settings screen, so the dialog is gone when the user
        // returns.
        startActivityForResult(new Intent(Settings.ACTION_DATE_SETTINGS), 0);
        dismiss();
    }

    @OnClick(R.id.btn_ok)
    void onOKClick() {
        // The follow-up dialog is shown through the same fragment manager before this one
        // dismisses itself.
        EnterTokenForAssetIdResetDialog assetIdResetDialog = EnterTokenForAssetIdResetDialog.newInstance();
        assetIdResetDialog.show(getFragmentManager(), "EnterTokenForAssetIdResetDialog");
        dismiss();
    }
}
