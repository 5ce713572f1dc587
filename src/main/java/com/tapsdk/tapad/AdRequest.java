/*
 * Names the ad space a request is for by its numeric id.
 */
package com.tapsdk.tapad;

public class AdRequest {

    public final int spaceId;

    public AdRequest(int spaceId) {
        this.spaceId = spaceId;
    }
}
