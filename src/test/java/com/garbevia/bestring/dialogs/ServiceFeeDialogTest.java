/*
 * Drives ServiceFeeDialog inside a bare host activity and records what the dialog reports through
 * its listener. show builds the dialog with a starting percentage, then runs fragment transactions
 * and the main looper so the dialog's views exist. tap clicks and idles again, so each click is
 * handled before the next one. The host's call list keeps the reports in order, and the second
 * test compares that list as a whole.
 */
package com.garbevia.bestring.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.TextView;

import com.garbevia.bestring.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServiceFeeDialogTest {

    /** Stands where the shopping cart hosts the dialog. */
    public static class HostActivity extends Activity implements ServiceFeeDialog.ServiceFeeDialogListener {
        final List<String> calls = new ArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate so the activity already carries the app theme
            // when the dialog's views are built.
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onServiceFeeChosen(int percentage) {
            calls.add("chosen " + percentage);
        }

        @Override
        public void onServiceFeeCancelled() {
            calls.add("cancelled");
        }
    }

    private Dialog show(HostActivity host, int percentage) {
        ServiceFeeDialog dialog = ServiceFeeDialog.newInstance(percentage);
        dialog.show(host.getFragmentManager(), "ServiceFeeDialog");
        // Without executing pending transactions the dialog would not be created yet, and
        // getDialog would return null.
        host.getFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
        return dialog.getDialog();
    }

    /** A tap, then the main thread runs (the bindings ignore a second tap until it has). */
    private static void tap(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void pickedPercentageIsReportedOnOk() {
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        Dialog dialog = show(host, 15);

        TextView selected = dialog.findViewById(R.id.selected_percentage);
        assertEquals("15%", selected.getText().toString());

        tap(dialog, R.id.btn_20_percent);
        assertEquals("20%", selected.getText().toString());
        tap(dialog, R.id.btn_ok);

        assertEquals("chosen 20", host.calls.get(0));
    }

    @Test
    public void clearReportsZeroAndCancelIsToldApart() {
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        Dialog dialog = show(host, 25);
        // Clear followed by OK reports 0, not the starting 25.
        tap(dialog, R.id.btn_clear);
        tap(dialog, R.id.btn_ok);

        Dialog second = show(host, 0);
        // A dialog opened at 0 shows text starting with "No percentage" instead of "0%".
        assertTrue(((TextView) second.findViewById(R.id.selected_percentage)).getText().toString().startsWith("No percentage"));
        // Cancel goes through its own callback, so a chosen 0 and a cancel stay distinct in the
        // call list.
        tap(second, R.id.btn_cancel);

        assertEquals("[chosen 0, cancelled]", host.calls.toString());
    }
}
