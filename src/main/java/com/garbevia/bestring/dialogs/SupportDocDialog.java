/*
 * isAvailable lets a caller check that the guide's asset exists before showing the dialog, which
 * does not check again; onCreateDialog loads the asset into a WebView inside an alert with a
 * single OK button.
 */
package com.garbevia.bestring.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.garbevia.bestring.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the support guide shipped with the app (assets/support_doc.html): what staff can check
 * themselves for the usual problems before asking for help.
 */
public class SupportDocDialog extends DialogFragment {

    private static final String SUPPORT_DOC_ASSET = "support_doc.html";

    /**
     * The fragment needs a no-argument constructor so it can be recreated.
     */
    public SupportDocDialog() {
    }

    /**
     * Whether the app carries a support guide to show.
     */
    public static boolean isAvailable(Context context) {
        // The asset is opened only to prove it is there, and try-with-resources closes it again;
        // any IOException counts as absent.
        try (InputStream ignored = context.getAssets().open(SUPPORT_DOC_ASSET)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        webView.loadUrl("file:///android_asset/" + SUPPORT_DOC_ASSET);
        return new AlertDialog.Builder(getActivity(), R.style.AppDialogTheme)
                .setTitle(R.string.str_support_doc_title)
                .setView(webView)
                .setPositiveButton(R.string.btn_ok, null)
                .create();
    }
}
