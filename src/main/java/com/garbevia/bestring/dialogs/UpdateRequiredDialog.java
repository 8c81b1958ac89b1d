/*
 * Shows a non-cancelable alert telling the user an update is required, with a single button that
 * hands off to DownloadUtils.checkAppStatus. newInstance sets the cancel flag. onCreateDialog
 * inflates the shared alert layout, binds message and btnOk, and then fills in their text.
 */
package com.garbevia.bestring.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garbevia.bestring.R;
import com.garbevia.bestring.utils.DownloadUtils;

public class UpdateRequiredDialog extends DialogFragment {

    @BindView(R.id.message)
    TextView message;
    @BindView(R.id.btn_ok)
    Button btnOk;

    public static UpdateRequiredDialog newInstance() {
        UpdateRequiredDialog f = new UpdateRequiredDialog();
        // With cancel disabled, back presses and outside taps do not close the dialog, which
        // leaves the update button as the only action offered.
        f.setCancelable(false);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View customView = inflater.inflate(R.layout.alert_dialog, null);
        // Binding must come before the setText calls, since message and btnOk are unset until bind
        // fills them.
        ButterKnife.bind(this, customView);
        message.setText(R.string.dlg_message_update_required);
        btnOk.setText(R.string.btn_update);
        btnOk.setVisibility(View.VISIBLE);

        builder
            .setView(customView)
            .setTitle(R.string.dlg_title_update_required)
        ;

        return builder.create();
    }

    @OnClick(R.id.btn_ok)
    void onOKClick() {
        // The dialog is not dismissed here; it stays on screen while checkAppStatus runs.
        DownloadUtils.checkAppStatus(getActivity());
    }
}
