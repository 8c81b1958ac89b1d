/*
 * Fills the server detail dialog with one row per monitored server, showing the last probe result
 * recorded for that server, looked up by the server's host-and-port text.
 */
package com.garbevia.bestring.dialogs;

import android.content.Context;
import android.widget.LinearLayout;

import com.garbevia.bestring.R;
import com.garbevia.bestring.activities.BaseActivity;
import com.garbevia.bestring.utils.NetworkMonitoredHosts;
import com.garbevia.bestring.utils.NetworkProbe;

public class ServersDetailDialog extends IndicatorDetailDialog {
  @Override protected void populate(LinearLayout container) {
    Context ctx = getActivity();
    // Rows are labelled from 1 in the order the servers are returned; for example, the third
    // server becomes "POS Cloud 3".
    int idx = 1;
    for (NetworkMonitoredHosts.HostAndPort hp : NetworkMonitoredHosts.getMonitoredServers(ctx)) {
      NetworkProbe.ProbeResult r = BaseActivity.getLastServerProbeResult(hp.toString());
      // With no recorded result the row shows the no-data string; otherwise it shows the ok or
      // fail string followed by the latency in milliseconds in parentheses.
      String status = r == null
          ? getString(R.string.str_age_no_data)
          : (getString(r.success ? R.string.str_probe_ok : R.string.str_probe_fail)
              + " (" + r.latencyMs + "ms)");
      addRow(container, "POS Cloud " + idx, status);
      idx++;
    }
  }

  @Override protected int getTitleResId() {
    return R.string.str_servers_detail_title;
  }
}
