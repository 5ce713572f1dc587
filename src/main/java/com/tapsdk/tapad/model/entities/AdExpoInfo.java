package com.tapsdk.tapad.model.entities;

/**
 * The ad server's word on one ad: expoStatus 1 means it may still be shown.
 */
public class AdExpoInfo {

    public final String trackId;
    public final int expoStatus;

    public AdExpoInfo(String trackId, int expoStatus) {
        this.trackId = trackId;
        this.expoStatus = expoStatus;
    }
}
