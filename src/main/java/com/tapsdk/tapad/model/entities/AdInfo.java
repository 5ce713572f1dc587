package com.tapsdk.tapad.model.entities;

/**
 * An ad as callers get it.
 */
public class AdInfo {

    public final String trackId;
    /**
     * Seconds since the epoch.
     */
    public final long expireTime;

    public AdInfo(TapAdResp.Ad ad) {
        trackId = ad.getTrackId();
        expireTime = ad.getExpireTime();
    }
}
