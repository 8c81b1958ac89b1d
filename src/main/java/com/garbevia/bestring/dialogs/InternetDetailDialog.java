/*
 * Fills the internet detail dialog with the anchor host and the latest internet probe result held
 * by BaseActivity. When a probe exists it shows pass or fail, latency and, for failures, the
 * exception class; when none exists it shows a no-data status.
 */
package com.garbevia.bestring.dialogs;

import android.widget.LinearLayout;

import com.garbevia.bestring.R;
import com.garbevia.bestring.activities.BaseActivity;
import com.garbevia.bestring.utils.NetworkProbe;

public class InternetDetailDialog extends IndicatorDetailDialog {

    @Override
    protected int getTitleResId() {
        return R.string.str_internet_detail_title;
    }

    @Override
    protected Integer getSubtitleResId() {
        return R.string.str_internet_detail_subtitle;
    }

    @Override
    protected void populate(LinearLayout container) {
        addRow(container,
                getString(R.string.str_detail_anchor_host),
                BaseActivity.getInternetAnchorHost());

        NetworkProbe.ProbeResult probe = BaseActivity.getInternetProbeResult();
        // With no probe yet, one no-data status row is added and the method stops.
        if (probe == null) {
            addRow(container,
                    getString(R.string.str_detail_status),
                    getString(R.string.str_age_no_data));
            return;
        }

        String status = probe.success ? getString(R.string.str_probe_ok) : getString(R.string.str_probe_fail);
        addRow(container, getString(R.string.str_detail_result), status);
        // Latency is shown with an "ms" suffix, so 120 becomes "120ms".
        addRow(container, getString(R.string.str_detail_latency), probe.latencyMs + "ms");

        // The exception row appears only for a failed probe that recorded an exception class name.
        if (!probe.success && probe.exceptionClass != null) {
            addRow(container, getString(R.string.str_detail_exception), probe.exceptionClass);
        }
    }
}
