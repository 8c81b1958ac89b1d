/*
 * newInstance puts the message in the fragment's arguments, onCreateDialog shows it in the bound
 * text view under a fixed title, and the layout's OK button dismisses the dialog.
 */
package com.garbevia.bestring.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garbevia.bestring.R;

/**
 * Shows the warning behind the top bar's warning icon, e.g. an inactive location group, until the
 * user closes it.
 */
public class TopBarMessageDialog extends DialogFragment {

    private static final String ARG_MESSAGE = "message";

    @BindView(R.id.message)
    TextView messageView;

    public static TopBarMessageDialog newInstance(String message) {
        TopBarMessageDialog dialog = new TopBarMessageDialog();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        // The message is kept in the arguments rather than a field, so a dialog the system
        // recreates still has it.
        dialog.setArguments(args);
        return dialog;
    }

    public TopBarMessageDialog() {

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_top_bar_message, null);
        ButterKnife.bind(this, view);

        // A null message leaves the text empty.
        messageView.setText(getArguments().getString(ARG_MESSAGE));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dlg_title_top_bar_message)
                .setView(view);
        return builder.create();
    }

    @OnClick(R.id.btn_ok)
    void onOKClick() {
        // Back and outside taps close it too, since the dialog stays cancelable.
        dismiss();
    }
}
