/*
 * Wires TapAdContext, a local AdServerStub and a "TapAdSDK" ApiService together, then calls each
 * public AdLoaderModel method once on one SplashAd request for space 7 and prints the result.
 * Order matters: requestAds fills the cache that loadCachedAds, getCachedIds and removeCachedId
 * read later. blockingFirst makes each Observable finish before the next line runs.
 */
package com.tapsdk.tapad.core;

import adserver.AdServerStub;
import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.ApiManager;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.TapAdContext;
import com.tapsdk.tapad.internal.AdType;
import com.tapsdk.tapad.internal.net.ApiService;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.TapAdResp;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library's start, as its caller runs it: each public call once, against the ad server's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AdLoaderExample {

    @Test
    public void runEveryPublicCall() throws Exception {
        TapAdContext.appContext = RuntimeEnvironment.getApplication();
        AdServerStub server = new AdServerStub("example-crypt-key");
        // Stub and service get the same key text, since AdCryptor derives the AES key from it on
        // each side.
        ApiManager.getInstance().addApiService("TapAdSDK", new ApiService("http://127.0.0.1:" + server.port(), "example-crypt-key"));

        TapAdConfig config = new TapAdConfig();
        config.mMediaId = 1001;
        // The key must be longer than 32 characters; AdLoaderModelTest shows that a 16-character
        // key makes requestAds and checkAndSync fail.
        config.mMediaKey = "0123456789abcdef0123456789abcdef-media-key";
        AdRequest request = new AdRequest(7);
        AdType type = AdType.SplashAd;
        AdLoaderModel model = new AdLoaderModel(TapAdContext.appContext);

        // With no earlier request to wait for, this first sync posts to the server.
        System.out.println("checkAndSync:       " + model.checkAndSync(request, config, type).blockingFirst());
        System.out.println("requestAds:         " + ids(model.requestAds(request, config, type).blockingFirst()));
        // Coming right after requestAds, this call falls inside the request interval, so
        // AdLoaderModelTest's rules say it prints false without contacting the server.
        System.out.println("checkAndSync again: " + model.checkAndSync(request, config, type).blockingFirst());
        System.out.println("loadCachedAds:      " + ids(model.loadCachedAds(request, config, type).blockingFirst()));
        System.out.println("requestBidAds:      " + ids(model.requestBidAds(request, config, type).blockingFirst()));
        TapAdResp.BidResponse response = model.requestBidResponse(request, config, type).blockingFirst();
        // getAds(0) needs the response to hold at least one ad.
        System.out.println("requestBidResponse: " + response.getAdsCount() + " ads, first " + response.getAds(0).getTrackId());
        List<String> cached = model.getCachedIds(request, config, type);
        System.out.println("getCachedIds:       " + cached);
        // cached.get(0) relies on the ids that requestAds stored earlier; requestBidAds adds none.
        model.removeCachedId(cached.get(0), request, config, type);
        System.out.println("removeCachedId:     " + model.getCachedIds(request, config, type));
        // The stub's port stays open until this call, so it comes after the last model call.
        server.stop();
    }

    private static String ids(List<AdInfo> ads) {
        StringBuilder ids = new StringBuilder();
        for (AdInfo ad : ads) {
            ids.append(ids.length() == 0 ? "" : ", ").append(ad.trackId);
        }
        return "[" + ids + "]";
    }
}
