/*
 * Drives AdLoaderModel against a fresh local AdServerStub per test. Each test checks both what the
 * model returns and what it sent, by reading server.lastBody and the tapad_store preferences.
 * setUp registers the stub under "TapAdSDK" and fills a config whose media key is over 32
 * characters. tearDown undoes the process-wide state a test may change: the feed_size setting, the
 * OAID and the http.agent property. The first group of tests checks one public call each; the
 * second checks the rules behind them: cache slot keys, throttling, refresh of empty, expired or
 * refused caches, and how device and user fields are filled.
 */
package com.tapsdk.tapad.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import adserver.AdServerStub;
import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.ApiManager;
import com.tapsdk.tapad.CustomUser;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.TapAdContext;
import com.tapsdk.tapad.TapAdCustomController;
import com.tapsdk.tapad.internal.AdType;
import com.tapsdk.tapad.internal.config.ConfigManager;
import com.tapsdk.tapad.internal.net.ApiService;
import com.tapsdk.tapad.internal.security.cipher.AdCryptor;
import com.tapsdk.tapad.internal.storage.LocalStoreImpl;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.TapAdReq;
import com.tapsdk.tapad.model.entities.TapAdResp;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdLoaderModelTest {

    /**
     * Shared by stub and service so that assertions can decrypt what was sent.
     */
    private static final String CRYPT_KEY = "test-crypt-key";

    /**
     * JUnit builds a new test object for each method, so edits such as mMediaKey in one test don't
     * reach the next.
     */
    private final TapAdConfig config = new TapAdConfig();
    private final AdRequest request = new AdRequest(7);
    private AdServerStub server;
    private AdLoaderModel model;

    @Before
    public void setUp() throws Exception {
        // Set first, since DeviceUtils, GUIDHelper and the providers read this static.
        TapAdContext.appContext = RuntimeEnvironment.getApplication();
        server = startServer();
        config.mMediaId = 1001;
        config.mMediaKey = "0123456789abcdef0123456789abcdef-media-key";
        model = new AdLoaderModel(TapAdContext.appContext);
    }

    @After
    public void tearDown() {
        server.stop();
        // ConfigManager and OaidProvider are singletons, so values one test puts would reach later
        // tests; here they are put back to -1 and null.
        ConfigManager.getInstance().put("feed_size", -1);
        OaidProvider.getInstance().setOaid(null);
        System.clearProperty("http.agent");
    }

    // Each public call

    @Test
    public void requestAdsPostsEncryptedAndCachesTheAdsIds() throws Exception {
        List<AdInfo> ads = model.requestAds(request, config, AdType.Banner).blockingFirst();

        assertEquals(2, ads.size());
        // Compared as sets, so the check does not depend on the order getCachedIds returns.
        assertEquals(new HashSet<>(ids(ads)), new HashSet<>(model.getCachedIds(request, config, AdType.Banner)));
        // lastBody holds the raw bytes, which postEncrypted made Base64 text; decrypting with the
        // shared key recovers the protobuf BidRequest.
        TapAdReq.BidRequest sent = TapAdReq.BidRequest.parseFrom(AdCryptor.decrypt(new String(server.lastBody, StandardCharsets.UTF_8), CRYPT_KEY));
        assertEquals(7, sent.getAdSpace(0).getSpaceId());
        assertEquals(1001, sent.getMedia().getMediaId());
    }

    @Test
    public void loadCachedAdsServesTheCachedAds() {
        List<AdInfo> fresh = model.requestAds(request, config, AdType.Banner).blockingFirst();

        // Compared as lists: the ids come back identical and in the same order, so they were
        // served from the cache, since a fresh request yields new track ids, as the refresh tests
        // below show.
        assertEquals(ids(fresh), ids(model.loadCachedAds(request, config, AdType.Banner).blockingFirst()));
    }

    @Test
    public void checkAndSyncPostsJsonAndCachesTheReplysIds() throws Exception {
        // The first sync has no earlier request to wait for, so it posts and answers true.
        assertTrue(model.checkAndSync(request, config, AdType.Banner).blockingFirst());

        // Unlike requestAds, the sync sends plain JSON text, with media and ad_space as nested
        // objects.
        JSONObject sent = new JSONObject(new String(server.lastBody, StandardCharsets.UTF_8));
        assertEquals(1001, sent.getJSONObject("media").getLong("media_id"));
        assertEquals(7, sent.getJSONArray("ad_space").getJSONObject(0).getInt("space_id"));
        assertEquals(2, model.getCachedIds(request, config, AdType.Banner).size());
    }

    @Test
    public void requestBidAdsPostsPlainProtobufAndCachesNothing() throws Exception {
        List<AdInfo> ads = model.requestBidAds(request, config, AdType.Banner).blockingFirst();

        assertEquals(2, ads.size());
        // Parsed straight from lastBody: this path sends protobuf bytes without encryption.
        assertEquals(7, TapAdReq.BidRequest.parseFrom(server.lastBody).getAdSpace(0).getSpaceId());
        assertTrue(model.getCachedIds(request, config, AdType.Banner).isEmpty());
    }

    @Test
    public void requestBidResponseAnswersTheServersResponse() {
        TapAdResp.BidResponse response = model.requestBidResponse(request, config, AdType.Banner).blockingFirst();

        assertEquals(2, response.getAdsCount());
        // Only the suffix is fixed by the stub's reply, so the check ignores the rest of the id.
        assertTrue(response.getAds(0).getTrackId().endsWith("-7-1"));
    }

    @Test
    public void getCachedIdsReadsTheSlotsMappingDeduplicated() {
        // Slot keys join media id, space id, a type word and a suffix, so 1001, 7, "banner" and
        // "map" give "10017bannermap". The value is written in List.toString form with a
        // duplicate.
        new LocalStoreImpl(TapAdContext.appContext).put("10017bannermap", "[t1, t2, t1]");

        List<String> ids = model.getCachedIds(request, config, AdType.Banner);

        // Three entries hold two distinct ids; the second t1 is dropped.
        assertEquals(2, ids.size());
        assertEquals(new HashSet<>(Arrays.asList("t1", "t2")), new HashSet<>(ids));
    }

    @Test
    public void removeCachedIdLeavesTheOtherIds() {
        List<String> ids = ids(model.requestAds(request, config, AdType.RewardedAd).blockingFirst());

        model.removeCachedId(ids.get(0), request, config, AdType.RewardedAd);

        // RewardedAd keeps its own slot, and removal drops only the given id, leaving the other in
        // place.
        assertEquals(Collections.singletonList(ids.get(1)), model.getCachedIds(request, config, AdType.RewardedAd));
    }

    // The rules these calls rest on

    @Test
    public void everyTypeButBannerAndRewardedAdSharesTheSplashSlot() {
        // A NativeFeedAd request fills the slot that SplashAd reads, while Banner, RewardedAd and
        // space 8 stay empty. The slot thus depends on the space id, and on the type only as far
        // as it is Banner, RewardedAd or another type.
        List<String> ids = ids(model.requestAds(request, config, AdType.NativeFeedAd).blockingFirst());

        assertEquals(new HashSet<>(ids), new HashSet<>(model.getCachedIds(request, config, AdType.SplashAd)));
        assertTrue(model.getCachedIds(request, config, AdType.Banner).isEmpty());
        assertTrue(model.getCachedIds(request, config, AdType.RewardedAd).isEmpty());
        assertTrue(model.getCachedIds(new AdRequest(8), config, AdType.SplashAd).isEmpty());
    }

    @Test
    public void checkAndSyncAnswersFalseWithoutARequestJustAfterARequest() throws Exception {
        model.requestAds(request, config, AdType.Banner).blockingFirst();
        // Kept so that an identity check below can show that no new body reached the server.
        byte[] lastBody = server.lastBody;

        assertFalse(model.checkAndSync(request, config, AdType.Banner).blockingFirst());
        // Same array reference: the throttled call sent nothing.
        assertTrue(lastBody == server.lastBody);

        // the interval counts from the last request, not from the last throttled call
        model.lastRequestTime = System.currentTimeMillis() - AdLoaderModel.REQUEST_INTERVAL_MS + 300;
        // With 300 ms of the interval left, the call is refused. Had that call restarted the
        // interval, the call after the 400 ms sleep would be refused too; instead it lands 100 ms
        // past the end and goes through.
        assertFalse(model.checkAndSync(request, config, AdType.Banner).blockingFirst());
        Thread.sleep(400);
        assertTrue(model.checkAndSync(request, config, AdType.Banner).blockingFirst());
    }

    @Test
    public void loadCachedAdsRequestsAfreshWhenTheCacheIsEmptyExpiredOrRefused() throws Exception {
        // expired: the sync reply's ads have no expiry time
        model.checkAndSync(request, config, AdType.SplashAd).blockingFirst();
        // Read before loadCachedAds, which replaces the slot's contents.
        List<String> synced = model.getCachedIds(request, config, AdType.SplashAd);
        List<String> afterSync = ids(model.loadCachedAds(request, config, AdType.SplashAd).blockingFirst());
        assertEquals(2, afterSync.size());
        // The synced id is missing, so loadCachedAds requested new ads rather than serving the
        // expired ones.
        assertFalse(afterSync.contains(synced.get(0)));

        // empty
        List<String> fresh = ids(model.loadCachedAds(request, config, AdType.Banner).blockingFirst());
        assertEquals(2, fresh.size());
        // The fresh ads were also written to the Banner slot.
        assertEquals(new HashSet<>(fresh), new HashSet<>(model.getCachedIds(request, config, AdType.Banner)));

        // refused: a new server issued none of the cached ads, so the exposure check gives them 0
        server.stop();
        // startServer re-registers "TapAdSDK" at the new stub's port, replacing the old service in
        // ApiManager.
        server = startServer();
        List<String> afterNewServer = ids(model.loadCachedAds(request, config, AdType.Banner).blockingFirst());
        assertEquals(2, afterNewServer.size());
        assertFalse(afterNewServer.contains(fresh.get(0)));
        // The refused ads are replaced in the cache, not kept beside the new ones.
        assertEquals(new HashSet<>(afterNewServer), new HashSet<>(model.getCachedIds(request, config, AdType.Banner)));
    }

    @Test
    public void loadCachedAdsLeavesOutTheAdsTheServerRefuses() throws Exception {
        // requestBidResponse caches nothing, so the slot holds only what this test writes next.
        TapAdResp.Ad issued = model.requestBidResponse(request, config, AdType.Banner).blockingFirst().getAds(0);
        TapAdResp.BidResponse cached = TapAdResp.BidResponse.newBuilder()
                .addAds(issued).addAds(issued.toBuilder().setTrackId("not-issued")).build();
        // The material entry is written directly, encrypted with the media key from index 32
        // onward, here "-media-key".
        new LocalStoreImpl(TapAdContext.appContext).put("10017bannermaterial", AdCryptor.encrypt(cached.toByteArray(), config.mMediaKey.substring(32)));

        // One id comes back, not the two a fresh request yields: the refused copy is dropped and
        // the issued ad is served from the cache.
        assertEquals(Collections.singletonList(issued.getTrackId()), ids(model.loadCachedAds(request, config, AdType.Banner).blockingFirst()));
    }

    @Test
    public void aMediaKeyOfNoMoreThan32CharactersEndsInAnError() {
        // 16 characters, so taking the part from index 32 throws.
        config.mMediaKey = "0123456789abcdef";

        // test() subscribes at once and records the failure as an onError event instead of
        // throwing it here.
        model.checkAndSync(request, config, AdType.Banner).test().assertError(StringIndexOutOfBoundsException.class);
        model.requestAds(request, config, AdType.Banner).test().assertError(StringIndexOutOfBoundsException.class);
    }

    @Test
    public void jsonRequestSendsFeedOffsetsOnlyForNativeFeedAds() throws Exception {
        // feed_size goes through the shared ConfigManager, which tearDown resets.
        ConfigManager.getInstance().put("feed_size", 3);

        model.checkAndSync(request, config, AdType.NativeFeedAd).blockingFirst();
        // With feed_size 3, the offsets run 1, 2, 3, counting from 1.
        assertEquals("[1,2,3]", sentAdSpace().getJSONArray("offsets").toString());

        model.checkAndSync(request, config, AdType.SplashAd).blockingFirst();
        // A splash request still carries the key, with an empty array, since getJSONArray would
        // throw if it were absent.
        assertEquals("[]", sentAdSpace().getJSONArray("offsets").toString());
    }

    @Test
    public void jsonRequestTakesTheDevelopersUserImeiAndOaid() throws Exception {
        // Set so the test can show that the developer's OAID wins over the provider's.
        OaidProvider.getInstance().setOaid("provider-oaid");
        config.mCustomController = new TapAdCustomController() {
            @Override
            public boolean isCanUsePhoneState() {
                // With phone state refused, the IMEI sent is the developer's.
                return false;
            }

            @Override
            public String getDevImei() {
                return "dev-imei";
            }

            @Override
            public String getDevOaid() {
                return "dev-oaid";
            }

            @Override
            public CustomUser provideCustomUser() {
                CustomUser user = new CustomUser();
                user.realAge = 20;
                user.payedUserStatus = 0;
                return user;
            }
        };

        model.checkAndSync(request, config, AdType.Banner).blockingFirst();

        JSONObject sent = new JSONObject(new String(server.lastBody, StandardCharsets.UTF_8));
        assertEquals("dev-imei", sent.getJSONObject("device").getString("imei"));
        assertEquals("dev-oaid", sent.getJSONObject("device").getString("oaid"));
        JSONObject user = sent.getJSONObject("user");
        // Exactly two fields: those left at -1 are omitted, while payedUserStatus 0 is sent rather
        // than treated as unset.
        assertEquals(2, user.length());
        assertEquals(20, user.getInt("real_age"));
        // Names differ from CustomUser's: payedUserStatus goes out as is_payed_user.
        assertEquals(0, user.getInt("is_payed_user"));
    }

    @Test
    public void protobufRequestSendsTheDeviceImeiTheDigestsAndTheUserAgent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // DeviceUtils.getImei needs this permission and would otherwise give "".
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setImei("350000000000001");
        OaidProvider.getInstance().setOaid("provider-oaid");
        // The user agent starts from this system property, which tearDown clears.
        System.setProperty("http.agent", "Agent/1");

        model.requestBidAds(request, config, AdType.Banner).blockingFirst();

        // Plain protobuf again, so the device block is read without decrypting.
        TapAdReq.Device device = TapAdReq.BidRequest.parseFrom(server.lastBody).getDevice();
        assertEquals("350000000000001", device.getDeviceId().getImei());
        // The hash fields are 32 hex digits, the form HashUtils.digest produces.
        assertEquals("2867feb686053baf96dfc8804637437c", device.getDeviceId().getImeiHash());
        // The default controller's empty developer OAID lets the provider's value through.
        assertEquals("provider-oaid", device.getDeviceId().getOaid());
        assertEquals("c9e888f4ea54d2b95ce767e73368dc0e", device.getDeviceId().getOaidHash());
        // The SDK appends its own product token after a space.
        assertEquals("Agent/1 TapADNSdk/3.16.3.15", device.getUserAgent());
    }

    @Test
    public void networkCodesZeroToSevenMapToTheirConnectTypes() {
        // 0 to 7 are exactly the codes NetworkUtils.getNetworkType can return, and each maps to
        // the ConnectType with the same number.
        for (int code = 0; code <= 7; code++) {
            assertEquals(code, model.toConnectType(code).getNumber());
        }
        // Any code past that range becomes ConnectType_unknown.
        assertEquals(TapAdReq.ConnectType.ConnectType_unknown, model.toConnectType(8));
    }

    private AdServerStub startServer() throws Exception {
        AdServerStub stub = new AdServerStub(CRYPT_KEY);
        // Registering under the same name replaces the previous service, so the model always talks
        // to the newest stub.
        ApiManager.getInstance().addApiService("TapAdSDK", new ApiService("http://127.0.0.1:" + stub.port(), CRYPT_KEY));
        return stub;
    }

    private JSONObject sentAdSpace() throws Exception {
        // Only the first ad_space entry is read, as each request here names a single space.
        return new JSONObject(new String(server.lastBody, StandardCharsets.UTF_8)).getJSONArray("ad_space").getJSONObject(0);
    }

    private static List<String> ids(List<AdInfo> ads) {
        // Keeps the model's order, so each caller chooses between list and set comparison.
        List<String> ids = new ArrayList<>();
        for (AdInfo ad : ads) {
            ids.add(ad.trackId);
        }
        return ids;
    }
}
