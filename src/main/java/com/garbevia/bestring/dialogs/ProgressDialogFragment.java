/*
 * Shows a spinner dialog with a message that the caller supplies. newInstance puts the message in
 * the fragment's arguments. onCreateDialog reads it back whenever the dialog is built or rebuilt
 * and hands it to DialogHelper.
 */
package com.garbevia.bestring.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.garbevia.bestring.utils.DialogHelper;

/**
 * A progress dialog kept by the fragment manager, so it survives the activity being recreated
 * while a long job (printing, for example) runs. The user cannot cancel it; the caller dismisses
 * it when the job ends.
 */
public class ProgressDialogFragment extends DialogFragment {

    private static final String ARG_MESSAGE = "message";

    public static ProgressDialogFragment newInstance(String message) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        fragment.setArguments(args);
        // Set on the fragment rather than on the Dialog, so the back key and taps outside do not
        // dismiss it.
        fragment.setCancelable(false);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A missing message, or one stored as null, falls back to the given default, so
        // DialogHelper never receives null.
        return DialogHelper.getProgressDialog(getActivity(), getArguments().getString(ARG_MESSAGE, ""));
    }
}
