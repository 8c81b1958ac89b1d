/*
 * Opens the past orders screen, first asking for the manager code when the menu in the
 * ShoppingCart singleton requires it. A single Runnable holds the open step, so both paths end the
 * same way: the ACS light flag is set, then the activity is started with the caller's request
 * code.
 */
package com.garbevia.bestring.utils;

import android.app.Activity;
import android.content.Intent;

import com.garbevia.bestring.R;
import com.garbevia.bestring.activities.PastOrdersActivity;
import com.garbevia.bestring.dialogs.AdminCodeEntryDialog;
import com.garbevia.bestring.models.Menu;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.tools.devices.FCSDeviceManager;

/**
 * Opens screens that the loaded menu may protect with a code.
 */
public class SecurityUtils {

    /**
     * Opens the past orders screen for a result. When the loaded menu requires the manager code
     * for past orders, the screen opens only after AdminCodeEntryDialog accepts that code. The ACS
     * lights stay on while the screen is open; the caller turns them off when the result comes
     * back.
     */
    public static void openPastOrdersScreen(final Activity activity, final int requestCode) {
        Menu menu = ShoppingCart.getInstance().getMenu();
        Runnable open = () -> {
            FCSDeviceManager.setKeepACSLightsOn(true);
            activity.startActivityForResult(new Intent(activity, PastOrdersActivity.class), requestCode);
        };

        // With no menu loaded the check is false, so the screen opens without asking for a code.
        if (menu != null && menu.isPastOrdersManagerCodeRequired()) {
            AdminCodeEntryDialog.newInstance(menu.getManagerCode(), R.string.dlg_title_manager_code,
                    activity.getString(R.string.manager_code), dialog -> open.run())
                    .show(activity.getFragmentManager(), "AdminCodeEntryDialog");
        } else {
            open.run();
        }
    }
}
