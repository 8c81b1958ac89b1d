package com.garbevia.bestring.utils;

import android.content.Context;
import android.util.Log;

import com.garbevia.bestring.R;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Single source of truth for which servers the app's three target URL resources point
 * at, parsed off the existing resource strings.
 */
public final class NetworkMonitoredHosts {

    private static final String TAG = NetworkMonitoredHosts.class.getSimpleName();

    private NetworkMonitoredHosts() {
    }

    public static final class HostAndPort {
        public final String host;
        public final int port;

        public HostAndPort(String host, int port) {
            this.host = host;
            this.port = port;
        }

        @Override
        public String toString() {
            return host + ":" + port;
        }
    }

    /**
     * Returns the list of (host, port) pairs derived from the app's monitored URL
     * resources, in a stable order.
     */
    public static List<HostAndPort> getMonitoredServers(Context context) {
        // The order is fixed: POS services, order handler, cashless. Unparseable URLs are skipped,
        // so the list may hold fewer than three entries or none. Duplicates are kept.
        List<HostAndPort> out = new ArrayList<>();
        addIfParsed(out, context.getString(R.string.server_pos_services_url));
        addIfParsed(out, context.getString(R.string.server_order_handler_url));
        addIfParsed(out, context.getString(R.string.server_cashless_url));
        return Collections.unmodifiableList(out);
    }

    /**
     * Returns the set of hostnames (deduped, without ports) of the monitored servers.
     */
    public static Set<String> getMonitoredHostnames(Context context) {
        // Keeps first-seen order and collapses one host listed on several ports.
        Set<String> hosts = new LinkedHashSet<>();
        for (HostAndPort hp : getMonitoredServers(context)) {
            hosts.add(hp.host);
        }
        return Collections.unmodifiableSet(hosts);
    }

    private static void addIfParsed(List<HostAndPort> out, String url) {
        if (url == null) {
            return;
        }
        try {
            // Surrounding whitespace is trimmed. A malformed URL throws, and is logged and skipped
            // below.
            URL parsed = new URL(url.trim());
            String host = parsed.getHost();
            if (host == null || host.isEmpty()) {
                return;
            }
            int port = parsed.getPort();
            // With no explicit port, https maps to 443 and every other protocol maps to 80.
            if (port == -1) {
                String protocol = parsed.getProtocol();
                port = "https".equalsIgnoreCase(protocol) ? 443 : 80;
            }
            out.add(new HostAndPort(host, port));
        } catch (Exception e) {
            Log.e(TAG, "Failed to parse monitored URL: " + url, e);
        }
    }
}
