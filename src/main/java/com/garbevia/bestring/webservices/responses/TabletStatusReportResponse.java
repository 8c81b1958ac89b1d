/*
 * Gson target for the status report reply, built from three nested types. StatusReportContent
 * holds two ReaderSettings, a config version string and a MenuLocationSync. Any nested object left
 * out of the reply is null. Each step down, such as content to walker settings to firmware
 * version, therefore needs its own null check.
 */
package com.garbevia.bestring.webservices.responses;

/**
 * Reply to a tablet status report: the card reader versions the tablet should run and the menu's
 * update checkpoint.
 */
public class TabletStatusReportResponse extends FCSResponse<TabletStatusReportResponse.StatusReportContent> {

    public static class StatusReportContent {

        /**
         * Settings for tablets that are themselves the handheld reader.
         */
        private ReaderSettings wisePOSESettings;

        /**
         * Settings for an attached walker reader.
         */
        private ReaderSettings walkerC2XSettings;

        /**
         * Kept beside the walker settings rather than inside ReaderSettings, so it is read from
         * the content directly.
         */
        private String walkerC2XConfigVersion;

        private MenuLocationSync menuLocationSync;

        public ReaderSettings getWisePOSESettings() {
            return wisePOSESettings;
        }

        public ReaderSettings getWalkerC2XSettings() {
            return walkerC2XSettings;
        }

        public String getWalkerC2XConfigVersion() {
            return walkerC2XConfigVersion;
        }

        public MenuLocationSync getMenuLocationSync() {
            return menuLocationSync;
        }
    }

    public static class ReaderSettings {

        private String firmwareVersion;

        public String getFirmwareVersion() {
            return firmwareVersion;
        }
    }

    /**
     * The latest update checkpoint of a menu at a location. forceUpdateCheckpoint asks for the
     * menu to be synced at once.
     */
    public static class MenuLocationSync {

        private long menuId;

        private long locationId;

        /**
         * Reads 0 when the reply leaves it out, just as a missing forceUpdateCheckpoint reads
         * false.
         */
        private int updateCheckpoint;

        private boolean forceUpdateCheckpoint;

        public long getMenuId() {
            return menuId;
        }

        public long getLocationId() {
            return locationId;
        }

        public int getUpdateCheckpoint() {
            return updateCheckpoint;
        }

        public boolean isForceUpdateCheckpoint() {
            return forceUpdateCheckpoint;
        }
    }
}
