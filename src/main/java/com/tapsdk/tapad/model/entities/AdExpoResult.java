/*
 * Wraps the per-ad exposure statuses that ExpoChecker parses from one reply.
 */
package com.tapsdk.tapad.model.entities;

import java.util.List;

public class AdExpoResult {

    public final List<AdExpoInfo> expoInfoList;

    public AdExpoResult(List<AdExpoInfo> expoInfoList) {
        this.expoInfoList = expoInfoList;
    }
}
