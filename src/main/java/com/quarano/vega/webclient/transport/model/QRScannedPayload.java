package com.quarano.vega.webclient.transport.model;

import java.io.Serializable;

/**
 * Sent to the web client once its QR code is scanned: the TURN servers both peers should use.
 */
public class QRScannedPayload implements Serializable {
    private TurnConfig[] turnConfigs;

    public TurnConfig[] getTurnConfigs() {
        return turnConfigs;
    }

    public void setTurnConfigs(TurnConfig[] turnConfigs) {
        this.turnConfigs = turnConfigs;
    }

    /**
     * One ICE server entry: its uri with the user name and credential for it.
     */
    public static class TurnConfig implements Serializable {
        private String url;
        private String user;
        private String credential;

        public TurnConfig(String url, String user, String credential) {
            this.url = url;
            this.user = user;
            this.credential = credential;
        }
    }
}
