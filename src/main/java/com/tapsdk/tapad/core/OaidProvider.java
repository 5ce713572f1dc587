package com.tapsdk.tapad.core;

/**
 * Holds the OAID that the app hands in from the device's OAID service.
 */
public class OaidProvider {

    private static final OaidProvider INSTANCE = new OaidProvider();
    private volatile String oaid;

    public static OaidProvider getInstance() {
        return INSTANCE;
    }

    public void setOaid(String oaid) {
        this.oaid = oaid;
    }

    /**
     * Returns the OAID handed in, or null until then.
     */
    public String getOaid() {
        return oaid;
    }
}
