package com.garbevia.bestring.utils;

import android.content.Context;

import com.garbevia.bestring.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Helpers that turn setting indexes into readable strings before emitting a
 * "Setting_Change" event to {@link FirebaseLogUtils}. Nothing is logged when the
 * value did not change.
 */
public class SettingsChangeLogUtils {

    /**
     * Log a change in the EMV card-reader setup mode.
     *
     * @param context        Context used to resolve R.array.emv_setup_options.
     * @param oldVal         Previous setting value (index into the array).
     * @param newVal         New setting value (index into the array).
     */
    public static void logEmvSetupChange(Context context, int oldVal, int newVal) {
        // Unchanged values log nothing and skip the resource lookup.
        if (oldVal == newVal) {
            return;
        }
        String[] settingNames =
                context.getResources().getStringArray(R.array.emv_setup_options);

        Map<String, Object> params = new HashMap<>();
        // Both values are indexes into the array and must be in range, or this throws
        // ArrayIndexOutOfBoundsException.
        params.put("emvSetupNew", settingNames[newVal]);
        params.put("emvSetupOld", settingNames[oldVal]);
        // Both setting helpers use the event name "Setting_Change"; the parameter keys tell them
        // apart.
        FirebaseLogUtils.getInstance().logEvent("Setting_Change", params);
    }

    /**
     * Log a change in how new orders are being sent out from the POS.
     *
     * @param context    Context used to resolve R.array.order_sending_type_options.
     * @param oldVal     Previous setting value (index into the array).
     * @param newVal     New setting value (index into the array).
     */
    public static void logOrderSendingTypeChange(Context context, int oldVal, int newVal) {
        if (oldVal == newVal) {
            return;
        }
        String[] settingNames =
                context.getResources().getStringArray(R.array.order_sending_type_options);

        Map<String, Object> params = new HashMap<>();
        params.put("orderSendingTypeNew", settingNames[newVal]);
        params.put("orderSendingTypeOld", settingNames[oldVal]);
        FirebaseLogUtils.getInstance().logEvent("Setting_Change", params);
    }
}
