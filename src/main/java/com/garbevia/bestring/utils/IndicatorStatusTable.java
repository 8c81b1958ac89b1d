package com.garbevia.bestring.utils;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Centralized registry of per-layer network/services status indicator state.
 *
 * Each update carries an {@link IndicatorSource} recording where the state came from.
 *
 * Thread safety: backed by {@link ConcurrentHashMap} so updates from different threads
 * don't require explicit synchronization. Rows are immutable.
 */
public final class IndicatorStatusTable {

    public enum Indicator {
        WIFI,
        LOCAL_NETWORK,
        INTERNET,
        SERVERS
    }

    public enum IndicatorState {
        GREEN,
        YELLOW,
        RED,
        UNKNOWN,
        STALE
    }

    public enum IndicatorSource {
        HEARTBEAT_PROBE,
        VOLLEY_OBSERVATION,
        WIFI_BROADCAST,
        NS_PEER
    }

    /**
     * A layer whose last update is older than this is displayed as STALE.
     */
    public static final long STALE_THRESHOLD_MS = 3L * 60L * 1000L;

    public static final class IndicatorRow {
        public final IndicatorState color;
        public final long lastUpdateMs;
        public final IndicatorSource source;
        public final String reason;
        public final Object rawPayload;

        public IndicatorRow(IndicatorState color, long lastUpdateMs, IndicatorSource source, String reason, Object rawPayload) {
            this.color = color;
            this.lastUpdateMs = lastUpdateMs;
            this.source = source;
            this.reason = reason;
            this.rawPayload = rawPayload;
        }
    }

    private IndicatorStatusTable() {
    }

    /**
     * Holds at most one row per indicator. update() replaces the whole row, so a reader sees
     * either the old row or the new one, never a mix.
     */
    private static final Map<Indicator, IndicatorRow> ROWS = new ConcurrentHashMap<>();

    public static void update(Indicator indicator, IndicatorState color, IndicatorSource source, String reason, Object rawPayload) {
        // Stamped with wall-clock time at the moment of the update. If the clock moves back, the
        // age goes negative and the row will not show as stale until the clock catches up.
        ROWS.put(indicator, new IndicatorRow(color, System.currentTimeMillis(), source, reason, rawPayload));
    }

    public static IndicatorRow get(Indicator indicator) {
        return ROWS.get(indicator);
    }

    /**
     * Returns the state as it should be rendered: STALE if the last update is older
     * than {@link #STALE_THRESHOLD_MS}, otherwise the raw stored color (or UNKNOWN
     * if the layer has never been updated).
     */
    public static IndicatorState getDisplayState(Indicator indicator) {
        IndicatorRow row = ROWS.get(indicator);
        if (row == null) {
            return IndicatorState.UNKNOWN;
        }
        long now = System.currentTimeMillis();
        // Strictly greater than: a row exactly 180,000 ms (3 min) old still shows its stored
        // color.
        if (now - row.lastUpdateMs > STALE_THRESHOLD_MS) {
            return IndicatorState.STALE;
        }
        return row.color;
    }

    /**
     * Picks the most severe state across all layers: RED if any layer is red, else
     * YELLOW if any is yellow, else GREEN if any is green, otherwise STALE.
     */
    public static IndicatorState worstState() {
        // UNKNOWN and STALE are ignored here, and any RED returns at once. If every layer is
        // UNKNOWN or STALE the result is STALE, never UNKNOWN.
        boolean anyYellow = false;
        boolean anyGreen = false;
        for (Indicator ind : Indicator.values()) {
            IndicatorState s = getDisplayState(ind);
            switch (s) {
                case RED:
                    return IndicatorState.RED;
                case YELLOW:
                    anyYellow = true;
                    break;
                case GREEN:
                    anyGreen = true;
                    break;
                default:
                    break;
            }
        }
        if (anyYellow) {
            return IndicatorState.YELLOW;
        }
        if (anyGreen) {
            return IndicatorState.GREEN;
        }
        return IndicatorState.STALE;
    }

    /**
     * Returns a copy of all layer rows.
     */
    public static Map<Indicator, IndicatorRow> snapshot() {
        // The EnumMap iterates in Indicator declaration order. Only the map is copied; the rows
        // are the same immutable instances.
        EnumMap<Indicator, IndicatorRow> copy = new EnumMap<>(Indicator.class);
        copy.putAll(ROWS);
        return copy;
    }
}
