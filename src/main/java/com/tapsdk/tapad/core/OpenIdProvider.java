package com.tapsdk.tapad.core;

/**
 * Holds the open id that the app hands in after its user signs in.
 */
public class OpenIdProvider {

    private static final OpenIdProvider INSTANCE = new OpenIdProvider();
    private volatile String openId;

    public static OpenIdProvider getInstance() {
        return INSTANCE;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    /**
     * Returns the open id handed in, or null until then.
     */
    public String getOpenId() {
        return openId;
    }
}
