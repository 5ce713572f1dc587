/*
 * Builds a JSON body from the media id and the track ids, posts it to EXPO_API_PATH through the
 * ApiService registered as "TapAdSDK", and maps each entry of the reply's expo_info_list to an
 * AdExpoInfo, keeping the reply's order.
 */
package com.tapsdk.tapad.core;

import com.tapsdk.tapad.ApiManager;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.model.entities.AdExpoInfo;
import com.tapsdk.tapad.model.entities.AdExpoResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asks the ad server which of the given ads may still be shown.
 */
public class ExpoChecker {

    public static final String EXPO_API_PATH = "/tap_iem_ad/expo_check";

    /**
     * Returns the server's status for each ad, or null when the call fails.
     */
    public AdExpoResult checkExpo(TapAdConfig config, List<String> trackIds) {
        try {
            JSONObject request = new JSONObject();
            request.put("media_id", config.mMediaId);
            request.put("track_ids", new JSONArray(trackIds));
            // A "TapAdSDK" service must be registered first. Otherwise getApiService gives null,
            // and the NullPointerException ends in the catch.
            String reply = ApiManager.getInstance().getApiService("TapAdSDK")
                    .postJson(EXPO_API_PATH, new HashMap<String, String>(), new HashMap<String, String>(), request);

            JSONArray infos = new JSONObject(reply).getJSONArray("expo_info_list");
            List<AdExpoInfo> expoInfoList = new ArrayList<>();
            for (int i = 0; i < infos.length(); i++) {
                JSONObject info = infos.getJSONObject(i);
                // A missing track_id or a non-integer expo_status aborts the whole result, not
                // just that entry.
                expoInfoList.add(new AdExpoInfo(info.getString("track_id"), info.getInt("expo_status")));
            }
            return new AdExpoResult(expoInfoList);
        } catch (Exception e) {
            return null;
        }
    }
}
