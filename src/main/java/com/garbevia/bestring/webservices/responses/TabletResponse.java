/*
 * Envelope whose content Gson reads as a Tablet, holding one tablet's server id and asset id; the
 * id reads 0 and the asset id null when the reply leaves them out.
 */
package com.garbevia.bestring.webservices.responses;

/**
 * Reply to a tablet lookup by MAC address or asset id, and to a tablet update.
 */
public class TabletResponse extends FCSResponse<TabletResponse.Tablet> {

    /**
     * The tablet as the server registers it.
     */
    public static class Tablet {

        private long id;

        private String assetId;

        public long getId() {
            return id;
        }

        public String getAssetId() {
            return assetId;
        }
    }
}
