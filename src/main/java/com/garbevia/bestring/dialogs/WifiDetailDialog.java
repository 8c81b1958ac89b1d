/*
 * Fills the Wi-Fi detail dialog with one labelled row per field of the latest WifiSnapshot, which
 * it reads from BaseActivity. It supplies the title resource and implements the populate hook, and
 * each row is added through addRow.
 */
package com.garbevia.bestring.dialogs;

import android.widget.LinearLayout;

import com.garbevia.bestring.R;
import com.garbevia.bestring.activities.BaseActivity;
import com.garbevia.bestring.utils.WifiSnapshot;

public class WifiDetailDialog extends IndicatorDetailDialog {

    @Override
    protected int getTitleResId() {
        return R.string.str_wifi_detail_title;
    }

    @Override
    protected void populate(LinearLayout container) {
        WifiSnapshot s = BaseActivity.getWifiSnapshot();
        // When there is no snapshot, the dialog shows a single status row with the no-data text
        // and nothing else.
        if (s == null) {
            addRow(container, getString(R.string.str_detail_status), getString(R.string.str_age_no_data));
            return;
        }
        addRow(container, getString(R.string.str_detail_ssid), s.ssid);
        addRow(container, getString(R.string.str_detail_bssid), s.bssid);
        // Integer.MIN_VALUE marks an unknown RSSI and is passed to addRow as null; a reading of
        // -67 becomes "-67 dBm".
        addRow(container, getString(R.string.str_detail_rssi),
            s.rssi == Integer.MIN_VALUE ? null : s.rssi + " dBm");
        // The channel and the lease time are boxed values, so null means absent and is passed
        // through unchanged.
        addRow(container, getString(R.string.str_detail_channel),
            s.channel == null ? null : s.channel.toString());
        addRow(container, getString(R.string.str_detail_ip), s.ip);
        addRow(container, getString(R.string.str_detail_gateway), s.gatewayIp);
        addRow(container, getString(R.string.str_detail_dns1), s.dns1);
        addRow(container, getString(R.string.str_detail_dns2), s.dns2);
        // The remaining lease is shown in whole seconds with an "s" suffix, for example 3600
        // becomes "3600s".
        addRow(container, getString(R.string.str_detail_dhcp_lease),
            s.dhcpLeaseRemainingSeconds == null ? null
                : s.dhcpLeaseRemainingSeconds + "s");
    }
}
