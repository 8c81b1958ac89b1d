/*
 * Has no members besides the nested interface and its one no-argument callback.
 */
package com.garbevia.bestring.dialogs.standalone;

/**
 * Holds the listener MenuActivity implements for the standalone tablet id; nothing shows a dialog.
 */
public class CustomTabletIdDialog {

    public interface CustomTabletIdDialogListener {
        void onCustomTabletIdEntered();
    }
}
