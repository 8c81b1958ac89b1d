/*
 * Fills the local network detail dialog from BaseActivity's Wi-Fi snapshot and DNS probe result.
 * The rows come in order: DHCP lease status, gateway, then DNS probe with latency, plus an
 * exception line when the DNS probe failed.
 */
package com.garbevia.bestring.dialogs;

import android.widget.LinearLayout;

import com.garbevia.bestring.R;
import com.garbevia.bestring.activities.BaseActivity;
import com.garbevia.bestring.utils.NetworkProbe;
import com.garbevia.bestring.utils.WifiSnapshot;

public class LocalNetworkDetailDialog extends IndicatorDetailDialog {

    @Override
    protected int getTitleResId() {
        return R.string.str_local_network_detail_title;
    }

    @Override
    protected void populate(LinearLayout container) {
        WifiSnapshot snapshot = BaseActivity.getWifiSnapshot();

        // With no snapshot the gateway is null, and addRow shows it as "-".
        String gateway = (snapshot == null ? null : snapshot.gatewayIp);

        // The DHCP lease counts as valid only when the snapshot has an IP, a gateway and remaining lease time
        boolean dhcpLeaseValid = (snapshot != null
                && snapshot.ip != null
                && snapshot.gatewayIp != null
                && snapshot.dhcpLeaseRemainingSeconds != null
                && snapshot.dhcpLeaseRemainingSeconds > 0);

        String dhcpDesc;
        if (dhcpLeaseValid) {
            // For example, 3600 seconds remaining shows the OK text followed by " (3600s
            // remaining)".
            dhcpDesc = getString(R.string.str_probe_ok) + " ("
                    + snapshot.dhcpLeaseRemainingSeconds + "s remaining)";
        } else {
            dhcpDesc = getString(R.string.str_probe_fail);
        }
        addRow(container, getString(R.string.str_detail_dhcp_lease), dhcpDesc);

        addRow(container, getString(R.string.str_detail_gateway), gateway);

        NetworkProbe.ProbeResult dns = BaseActivity.getDnsProbeResult();
        // With no DNS result, a no-data row ends the list.
        if (dns == null) {
            addRow(container,
                    getString(R.string.str_detail_dns_probe),
                    getString(R.string.str_age_no_data));
            return;
        }
        // For example, a failed probe at 250 ms shows the fail text followed by " (250ms)".
        String dnsStatus = (dns.success ? getString(R.string.str_probe_ok) : getString(R.string.str_probe_fail))
                + " (" + dns.latencyMs + "ms)";
        addRow(container, getString(R.string.str_detail_dns_probe), dnsStatus);

        if (!dns.success && dns.exceptionClass != null) {
            // The empty label makes the exception class read as a continuation of the DNS row
            // above.
            addRow(container, "", dns.exceptionClass);
        }
    }
}
