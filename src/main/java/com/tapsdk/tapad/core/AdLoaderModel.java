/*
 * Fetches ad bids from the server, caches each response encrypted in a LocalStore under a key
 * built from media id, space id and ad type, and serves ads from that cache while they are still
 * valid. Each key pair has two entries: a material entry holding the encrypted bid response and a
 * map entry holding its track ids as bracketed, comma-separated text. loadCachedAds decrypts the
 * material, drops expired or unexposable ads through ExpoChecker, and falls back to requestAds
 * when nothing is left; requestAds and checkAndSync refresh both entries after a network call.
 * Requests are built either as JSON by buildRequestJson or as a protobuf BidRequest by
 * buildBidRequest, each inside Observable.create, so device data is gathered when the stream is
 * subscribed. Every caching path derives its cipher key from the media key from index 32 onward,
 * so the media key must be at least 32 characters long.
 */
package com.tapsdk.tapad.core;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.google.protobuf.ByteString;
import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.ApiManager;
import com.tapsdk.tapad.CustomUser;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.TapAdContext;
import com.tapsdk.tapad.TapAdLocation;
import com.tapsdk.tapad.internal.AdType;
import com.tapsdk.tapad.internal.config.ConfigManager;
import com.tapsdk.tapad.internal.net.ApiService;
import com.tapsdk.tapad.internal.security.cipher.AdCryptor;
import com.tapsdk.tapad.internal.storage.LocalStore;
import com.tapsdk.tapad.internal.storage.LocalStoreImpl;
import com.tapsdk.tapad.internal.utils.DeviceUtils;
import com.tapsdk.tapad.internal.utils.GUIDHelper;
import com.tapsdk.tapad.internal.utils.HashUtils;
import com.tapsdk.tapad.internal.utils.NetworkUtils;
import com.tapsdk.tapad.model.entities.AdExpoInfo;
import com.tapsdk.tapad.model.entities.AdExpoResult;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.TapAdReq;
import com.tapsdk.tapad.model.entities.TapAdResp;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Apart from the store and checker, its only mutable state is one throttle timestamp, so a single
 * instance throttles across all ad types and spaces together.
 */
public class AdLoaderModel {

    private static final String TAG = "AdLoaderModel";
    /**
     * Minimum gap that checkAndSync needs since lastRequestTime; a gap of exactly 3000 ms still
     * counts as too soon because the comparison is <=.
     */
    public static final long REQUEST_INTERVAL_MS = 3000;

    /**
     * Server path shared by requestBidResponse and requestBidAds; requestIemAd posts to its own
     * path instead.
     */
    private final String API_PATH = "/bid/adn_sdk/api_v2";
    /**
     * Holds both the encrypted material and the track-id map; their keys come from materialKey and
     * mapKey.
     */
    private final LocalStore store;
    /**
     * Asked by filterExposedAds which cached track ids may still be shown.
     */
    private final ExpoChecker expoChecker = new ExpoChecker();
    /**
     * Shared instance returned whenever no ads are available; every such caller gets the same list
     * object, so callers must not add to it.
     */
    private final List<AdInfo> emptyAds = new ArrayList<>();

    // 上次请求广告时间，用于避免短时间内重复请求
    public volatile long lastRequestTime = -1;


    /**
     * All cache reads and writes in this class go through the store created here from the given
     * context.
     */
    public AdLoaderModel(Context context) {
        store = new LocalStoreImpl(context);
    }

    /**
     * Pre-fetches ads through the JSON endpoint and refreshes the cache, emitting FALSE when
     * throttled and TRUE once the response has been handled. Example: lastRequestTime 10000 and
     * now 12500 give a gap of 2500, which is <= 3000, so nothing is sent; at now 13001 the request
     * goes out. lastRequestTime is written by requestAds, not here.
     */
    public Observable<Boolean> checkAndSync(final AdRequest request, final TapAdConfig config, final AdType type) {
        long now = System.currentTimeMillis();

        // 如果lastRequestTime为-1，说明此次为启动应用后第一次请求广告，不需要处理请求间隔
        if (lastRequestTime != -1 && (now - lastRequestTime) <= REQUEST_INTERVAL_MS) {
            return Observable.just(Boolean.FALSE);
        }

        return requestIemAd(request, config, type).flatMap(new Function<String, ObservableSource<? extends Boolean>>() {
            @Override
            public ObservableSource<? extends Boolean> apply(String response) throws Exception {
                // An empty body leaves the cache untouched; a non-empty one is stored encrypted as
                // text before parsing, so the material is saved even if parsing then throws and
                // the stream ends in onError.
                if (response.length() > 0) {
                    store.put(materialKey(config.mMediaId, request.spaceId, type),
                            AdCryptor.encryptString(response, config.mMediaKey.substring(32)));
                    // The UTF-8 bytes of the response text are parsed as a BidResponse only to
                    // pull out the track ids.
                    TapAdResp.BidResponse respObj = TapAdResp.BidResponse.parseFrom(ByteString.copyFromUtf8(response));
                    if (respObj != null && respObj.getAdsCount() > 0) {
                        List<TapAdResp.Ad> ads = respObj.getAdsList();
                        List<String> trackIds = new ArrayList<>();
                        for (TapAdResp.Ad ad : ads) {
                            trackIds.add(ad.getTrackId());
                        }

                        // Replaces the previous track-id map with this response's ids, in response
                        // order.
                        saveMapping(trackIds, request, config, type);
                    }
                }

                // TRUE is emitted for every handled response, including an empty one.
                return Observable.just(Boolean.TRUE);
            }
        });
    }

    /**
     * Fetches a fresh bid over the encrypted protobuf endpoint, caches it and turns each returned
     * ad into an AdInfo. lastRequestTime is stamped on every response before its ads are checked,
     * which is what arms the checkAndSync throttle.
     */
    public Observable<List<AdInfo>> requestAds(final AdRequest request, final TapAdConfig config, final AdType type) {
        return requestBidResponse(request, config, type).flatMap(new Function<TapAdResp.BidResponse, ObservableSource<? extends List<AdInfo>>>() {
            @Override
            public ObservableSource<? extends List<AdInfo>> apply(TapAdResp.BidResponse respObj) throws Exception {
                lastRequestTime = System.currentTimeMillis();

                // Even a response with zero ads is cached, overwriting older material; a later
                // loadCachedAds then finds no ads and requests again.
                if (respObj != null) {
                    // Stored with encrypt over the raw protobuf bytes, which loadCachedAds
                    // reverses with decrypt before parseFrom.
                    store.put(materialKey(config.mMediaId, request.spaceId, type),
                            AdCryptor.encrypt(respObj.toByteArray(), config.mMediaKey.substring(32)));
                    if (respObj.getAdsCount() > 0) {
                        List<AdInfo> ads = new ArrayList<>();
                        List<String> trackIds = new ArrayList<>();
                        for (TapAdResp.Ad ad : respObj.getAdsList()) {
                            trackIds.add(ad.getTrackId());
                            ads.add(new AdInfo(ad));
                        }

                        saveMapping(trackIds, request, config, type);
                        return Observable.just(ads);
                    }
                }

                // A null response or one without ads yields the shared empty list and leaves the
                // stored map entry as it was.
                return Observable.just(emptyAds);
            }
        });
    }


    /**
     * Serves ads from the cached material when possible; a miss, a decrypt or parse failure, or a
     * fully filtered response ends in a live requestAds call instead.
     */
    public Observable<List<AdInfo>> loadCachedAds(final AdRequest request, final TapAdConfig config, final AdType type) {
        return Observable.create(new ObservableOnSubscribe<List<AdInfo>>() {
            @Override
            public void subscribe(ObservableEmitter<List<AdInfo>> emitter) {
                TapAdResp.BidResponse respObj = null;
                // Any failure to read, decrypt or parse leaves respObj null, which the next step
                // treats as a cache miss.
                try {
                    String adsStr = store.get(materialKey(config.mMediaId, request.spaceId, type));
                    // substring(32) throws for a media key shorter than 32 characters; here that
                    // also lands in the catch and becomes a miss.
                    respObj = TapAdResp.BidResponse.parseFrom(AdCryptor.decrypt(adsStr, config.mMediaKey.substring(32)));
                } catch (Exception ignored) {

                }

                List<AdInfo> cachedAds = emptyAds;
                if (respObj != null && respObj.getAdsCount() > 0) {
                    // filterExposedAds throws when everything is expired or filtered out, often
                    // after clearing the cache; the catch turns that into the empty list.
                    try {
                        cachedAds = filterExposedAds(respObj.getAdsList(), request, config, type);
                    } catch (Exception ignored) {
                    }
                }

                emitter.onNext(cachedAds);
                emitter.onComplete();
            }
        }).flatMap(new Function<List<AdInfo>, ObservableSource<? extends List<AdInfo>>>() {
            @Override
            public ObservableSource<? extends List<AdInfo>> apply(List<AdInfo> ads) throws Exception {
                // An empty result falls through to requestAds, which also refreshes the cache, the
                // map and the throttle time.
                if (ads.size() == 0) {
                    return requestAds(request, config, type);
                }
                return Observable.just(ads);
            }
        });
    }

    /**
     * Builds the protobuf request and posts it through postEncrypted with a custom
     * Content-Encoding header; the post runs synchronously inside flatMap, on the thread that
     * emitted the request, and its result is wrapped with Observable.just. Unlike requestAds,
     * nothing is cached here.
     */
    public Observable<TapAdResp.BidResponse> requestBidResponse(AdRequest request, TapAdConfig config, AdType type) {
        return buildBidRequest(config, request, type).flatMap(new Function<TapAdReq.BidRequest, Observable<TapAdResp.BidResponse>>() {
            @Override
            public Observable<TapAdResp.BidResponse> apply(TapAdReq.BidRequest bidReq) throws Exception {
                ApiService apiService = ApiManager.getInstance().getApiService("TapAdSDK");

                HashMap<String, String> query = new HashMap<>();
                Map<String, String> header = new HashMap<>();
                header.put("Content-Encoding", "tap_cryptor");
                header.put("Content-Type", "application/x-protobuf");
                return Observable.just(apiService.postEncrypted(API_PATH, query, header, bidReq.toByteArray()));
            }
        });
    }


    /**
     * Posts the BidRequest through postProtobuf without the encoding header and maps the reply
     * straight to AdInfo objects, leaving the cache and lastRequestTime untouched.
     */
    public Observable<List<AdInfo>> requestBidAds(AdRequest request, TapAdConfig config, AdType type) {
        return buildBidRequest(config, request, type).flatMap(new Function<TapAdReq.BidRequest, Observable<List<AdInfo>>>() {
            @Override
            public Observable<List<AdInfo>> apply(TapAdReq.BidRequest bidReq) throws Exception {
                ApiService apiService = ApiManager.getInstance().getApiService("TapAdSDK");

                HashMap<String, String> query = new HashMap<>();
                Map<String, String> header = new HashMap<>();
                header.put("Content-Type", "application/x-protobuf");
                return apiService.postProtobuf(API_PATH, query, header, bidReq).flatMap(new Function<TapAdResp.BidResponse, ObservableSource<? extends List<AdInfo>>>() {
                    @Override
                    public ObservableSource<? extends List<AdInfo>> apply(TapAdResp.BidResponse respObj) throws Exception {
                        List<AdInfo> ads = new ArrayList<>();
                        // Returns a fresh empty list rather than the shared emptyAds, so callers
                        // may change it.
                        if (respObj.getAdsCount() < 1) {
                            Log.d(TAG, "no ads");
                            return Observable.just(ads);
                        }

                        for (TapAdResp.Ad ad : respObj.getAdsList()) {
                            ads.add(new AdInfo(ad));
                        }

                        return Observable.just(ads);
                    }
                });
            }
        });
    }


    /**
     * Returns a mutable copy of the stored track ids, without duplicates and in HashSet order
     * rather than response order; a stored value of "[]" yields an empty list.
     */
    public List<String> getCachedIds(final AdRequest request, final TapAdConfig config, final AdType type) {
        return new ArrayList<>(Arrays.asList(loadCachedIds(request, config, type)));
    }


    /**
     * Drops one track id from the map entry and writes the rest back; an id not present rewrites
     * the same set, and removing the last one stores "[]". With no stored ids nothing is written.
     * The material entry is left as it is, so the ad remains in the cached response.
     */
    public void removeCachedId(String id, final AdRequest request, final TapAdConfig config, final AdType type) {
        String[] ids = loadCachedIds(request, config, type);
        if (ids.length > 0) {
            // Going through a HashSet removes every copy of the id at once, and the rewritten map
            // loses the original order.
            Set<String> trackIds = new HashSet<>(Arrays.asList(ids));
            trackIds.remove(id);
            saveMapping(new ArrayList<>(trackIds), request, config, type);
        }
    }


    /**
     * Writes the ids as Arrays.toString text, so ids a and b become "[a, b]", the form
     * loadCachedIds parses back; an empty list writes "[]".
     */
    private void saveMapping(List<String> trackIds, final AdRequest request, final TapAdConfig config, final AdType type) {
        String mapKey = mapKey(config.mMediaId, request.spaceId, type);
        clearMapping(request, config, type);

        String[] trackIdsStr = new String[trackIds.size()];
        trackIds.toArray(trackIdsStr);
        store.put(mapKey, Arrays.toString(trackIdsStr));
    }


    /**
     * Returns the cached ads that are unexpired and pass the exposure check, in response order. It
     * never returns an empty list: it throws instead, and in two of its three throwing cases it
     * first deletes the material and map entries.
     */
    private List<AdInfo> filterExposedAds(List<TapAdResp.Ad> ads, final AdRequest request, final TapAdConfig config, final AdType type) throws Exception {
        List<String> trackIds = new ArrayList<>();
        // expireTime is compared in seconds: at 5000500 ms now is 5000 s, so expireTime 4999 gives
        // 1 > 0 and counts as expired, while 5000 gives 0 and is kept. One expired ad discards the
        // whole cached response, not just that ad.
        for (int i = 0; i < ads.size(); i++) {
            TapAdResp.Ad ad = ads.get(i);
            // 先判断该广告组是否已经过期
            if ((System.currentTimeMillis() / 1000 - ad.getExpireTime()) > 0) {
                // 已经过期的广告，素材和映射全部删除
                clearMaterial(request, config, type);
                clearMapping(request, config, type);
                throw new RuntimeException("no ad");
            }
            trackIds.add(ad.getTrackId());
        }


        // All track ids of the response are checked in one call; only entries whose expoStatus
        // equals 1 pass, and a null result or an empty list lets none through.
        AdExpoResult expoResult = expoChecker.checkExpo(config, trackIds);
        Set<String> passedTrackIds = new HashSet<>();
        if (expoResult != null && expoResult.expoInfoList.size() > 0) {
            for (int i = 0; i < expoResult.expoInfoList.size(); i++) {
                AdExpoInfo info = expoResult.expoInfoList.get(i);
                if (info.expoStatus == 1) {
                    passedTrackIds.add(info.trackId);
                }
            }
        }

        // A null result from checkExpo lands here as well, so it also clears both entries.
        if (passedTrackIds.size() == 0) {
            // 如果过滤后一个广告都不剩，则所有广告都需要被删除
            clearMaterial(request, config, type);
            clearMapping(request, config, type);
            throw new RuntimeException("no ad");
        }

        // 剩余的广告全部转为内部使用的类型 AdInfo
        List<AdInfo> adInfos = new ArrayList<>();
        // Walks the original list rather than the set, so the output keeps response order and
        // ignores any passed id that is not in this response.
        for (int i = 0; i < ads.size(); i++) {
            TapAdResp.Ad ad = ads.get(i);
            if (passedTrackIds.contains(ad.getTrackId())) {
                adInfos.add(new AdInfo(ad));
            }
        }

        // 过滤后一个广告都不剩
        if (adInfos.size() == 0) {
            // Unlike the two throws above, this one leaves the stored entries in place.
            throw new RuntimeException("no ad");
        }

        return adInfos;
    }


    /**
     * Posts the JSON from buildRequestJson to its own path with no extra query or headers and
     * emits the raw response text, which checkAndSync then caches; the post runs synchronously
     * inside flatMap.
     */
    private Observable<String> requestIemAd(final AdRequest request, final TapAdConfig config, final AdType type) {
        return buildRequestJson(config, request, type).flatMap(new Function<JSONObject, ObservableSource<String>>() {
            @Override
            public ObservableSource<String> apply(JSONObject json) throws Exception {
                ApiService apiService = ApiManager.getInstance().getApiService("TapAdSDK");

                final String IEM_API_PATH = "/tap_iem_ad/api_v4";


                HashMap<String, String> query = new HashMap<>();
                HashMap<String, String> header = new HashMap<>();
                return Observable.just(apiService.postJson(IEM_API_PATH, query, header, json));
            }
        });
    }

    /**
     * Deletes only the map entry; the material entry stays unless clearMaterial is also called.
     */
    private void clearMapping(AdRequest request, TapAdConfig config, AdType type) {
        String mapKey = mapKey(config.mMediaId, request.spaceId, type);
        store.remove(mapKey);
    }

    private void clearMaterial(AdRequest request, TapAdConfig config, AdType type) {
        String materialKey = materialKey(config.mMediaId, request.spaceId, type);
        store.remove(materialKey);
    }

    /**
     * Concatenates media id and space id with no separator, then a type word and "map": mediaId
     * 12, spaceId 345 and Banner give "12345bannermap". Every type other than Banner and
     * RewardedAd, NativeFeedAd included, uses "splash".
     */
    private String mapKey(long mediaId, int spaceId, AdType type) {
        String mapKey = "" + mediaId + spaceId;
        switch (type) {
            case Banner:
                mapKey += "banner";
                break;

            case RewardedAd:
                mapKey += "reward";
                break;

            default:
                mapKey += "splash";
                break;
        }

        mapKey += "map";
        return mapKey;
    }

    /**
     * Same scheme as mapKey with "material" at the end, so the two keys for the same inputs differ
     * only in their last word, e.g. "12345rewardmaterial" for RewardedAd.
     */
    private String materialKey(long mediaId, int spaceId, AdType type) {
        String materialKey = "" + mediaId + spaceId;
        switch (type) {
            case Banner:
                materialKey += "banner";
                break;

            case RewardedAd:
                materialKey += "reward";
                break;

            default:
                materialKey += "splash";
                break;
        }

        materialKey += "material";
        return materialKey;
    }

    /**
     * Parses the text written by saveMapping: "[t1, t2, t1]" loses its brackets, splits on ", "
     * into t1, t2, t1, and returns the two distinct values. A value of "[]" has length 2 and
     * yields an empty array.
     */
    private String[] loadCachedIds(AdRequest request, TapAdConfig config, AdType type) {
        String adsStr = store.get(mapKey(config.mMediaId, request.spaceId, type));
        if (adsStr.length() > 2) {
            // 去除前后中括号
            adsStr = adsStr.substring(1, adsStr.length() - 1);

            String[] adsStrArr = adsStr.split(", ");
            Set<String> ads = new HashSet<>(Arrays.asList(adsStrArr));   // 去重

            String[] uniqueAds = new String[ads.size()];
            ads.toArray(uniqueAds);
            return uniqueAds;
        }

        return new String[0];
    }


    /**
     * Gathers app, SDK, network, device, user, ad-space and location data into the JSON body for
     * requestIemAd at subscription time. A JSONException from any put ends the stream with onError
     * and emits nothing; a failure in onNext or onComplete is also routed to onError.
     */
    private Observable<JSONObject> buildRequestJson(final TapAdConfig config, final AdRequest request, final AdType type) {
        return Observable.create(new ObservableOnSubscribe<JSONObject>() {
            @Override
            public void subscribe(ObservableEmitter<JSONObject> emitter) throws Exception {
                JSONObject json = new JSONObject();

                try {
                    json.put("api_version", config.mMediaVersion);

                    JSONObject media = new JSONObject();
                    media.put("media_id", config.mMediaId);
                    json.put("request_id", UUID.randomUUID());
                    JSONObject app = new JSONObject();
                    app.put("package_name", DeviceUtils.getPackageName(TapAdContext.appContext));
                    app.put("app_version", DeviceUtils.getAppVersion(TapAdContext.appContext));
                    if (config.gameChannel != null && config.gameChannel.length() > 0) {
                        app.put("channel", config.gameChannel);
                    }
                    if (config.aggregationChannel != null && config.aggregationChannel.length() > 0) {
                        app.put("aggregation_channel", config.aggregationChannel);
                    }
                    media.put("app", app);

                    JSONObject adnSdk = new JSONObject();
                    adnSdk.put("sdk_version_code", 31603015);
                    adnSdk.put("sdk_version_name", "3.16.3.15");
                    // An unset sdk_type setting comes back as -1 and is sent as 1.
                    int sdkType = ConfigManager.getInstance().get("sdk_type", Integer.class, -1);
                    if (sdkType == -1) {
                        sdkType = 1;
                    }
                    adnSdk.put("sdk_type", sdkType);
                    media.put("adn_sdk", adnSdk);
                    json.put("media", media);

                    JSONObject network = new JSONObject();
                    // If the network type text is not a number, connect_type is sent as 0.
                    int netType = 0;
                    try {
                        netType = Integer.parseInt(NetworkUtils.getNetworkType(TapAdContext.appContext));
                    } catch (Exception e) {
                    }
                    network.put("connect_type", netType);
                    network.put("carrier", DeviceUtils.getCarrier(TapAdContext.appContext));
                    json.put("network", network);

                    JSONObject device = new JSONObject();
                    device.put("os_type", 1);
                    device.put("os_version", DeviceUtils.getOsVersion());
                    device.put("model", DeviceUtils.getModel());
                    device.put("brand", DeviceUtils.getBrand());
                    int[] wh = DeviceUtils.getScreenSize(TapAdContext.appContext);
                    device.put("screen_width", wh[0]);
                    device.put("screen_height", wh[1]);

                    String imei;
                    // When phone-state access is allowed the device IMEI is sent as returned;
                    // otherwise only a non-empty IMEI supplied through the custom controller is
                    // sent.
                    if (config.mCustomController.isCanUsePhoneState()) {
                        imei = DeviceUtils.getImei(TapAdContext.appContext);
                        device.put("imei", imei);
                    } else {
                        imei = config.mCustomController.getDevImei();
                        if (imei != null && imei.length() > 0) {
                            device.put("imei", imei);
                        }
                    }

                    String oaid;
                    // A developer-supplied OAID takes precedence over the one from OaidProvider;
                    // the field is left out when the chosen value is empty.
                    if (!TextUtils.isEmpty(config.mCustomController.getDevOaid())) {
                        oaid = config.mCustomController.getDevOaid();
                    } else {
                        oaid = OaidProvider.getInstance().getOaid();
                    }

                    device.put("android_id", DeviceUtils.getAndroidId(TapAdContext.appContext, config));
                    if (!TextUtils.isEmpty(oaid)) {
                        device.put("oaid", oaid);
                    }
                    device.put("device_id", GUIDHelper.INSTANCE.getUID());
                    device.put("taptap_id", "");
                    device.put("language", DeviceUtils.getLanguage());
                    device.put("device_type", DeviceUtils.isPad(TapAdContext.appContext) ? 2 : 1);   // 手机还是平板
                    device.put("country", DeviceUtils.getCountry());
                    device.put("device_name", DeviceUtils.getDeviceName());
                    device.put("physical_memory_byte", DeviceUtils.getPhysicalMemory());
                    device.put("system_update_time", 0);
                    device.put("system_boot_time", 0);

                    String openId = OpenIdProvider.getInstance().getOpenId();
                    if (openId != null && openId.length() > 0) {
                        device.put("tap_open_id", openId);
                    }
                    if (config.mTapClientId != null && config.mTapClientId.length() > 0) {
                        device.put("tap_client_id", config.mTapClientId);
                    }
                    String[] packages = InstalledPackageProvider.getInstance().getInstalledPackages();
                    if (packages.length > 0) {
                        // Installed packages go out as one string in Arrays.toString form, not as
                        // a JSON array; an empty list leaves the field out.
                        device.put("installed_package", Arrays.toString(packages));
                    }
                    json.put("device", device);

                    CustomUser user = config.mCustomController.provideCustomUser();
                    if (user != null) {
                        JSONObject userJson = new JSONObject();
                        // Each attribute equal to -1 is left out, so a user whose values are all
                        // -1 is still sent as an empty object.
                        if (user.realAge != -1) {
                            userJson.put("real_age", user.realAge);
                        }
                        if (user.realSex != -1) {
                            userJson.put("real_sex", user.realSex);
                        }
                        if (user.avatarSex != -1) {
                            userJson.put("avatar_sex", user.avatarSex);
                        }
                        if (user.avatarLevel != -1) {
                            userJson.put("avatar_level", user.avatarLevel);
                        }
                        if (user.newUserStatus != -1) {
                            userJson.put("is_new_user", user.newUserStatus);
                        }
                        if (user.payedUserStatus != -1) {
                            userJson.put("is_payed_user", user.payedUserStatus);
                        }
                        if (user.beginMissionFinished != -1) {
                            userJson.put("is_begin_mission_finished", user.beginMissionFinished);
                        }
                        if (user.avatarPayedToolCnt != -1) {
                            userJson.put("avatar_payed_tool_cnt", user.avatarPayedToolCnt);
                        }

                        json.put("user", userJson);
                    }

                    JSONObject s = new JSONObject();
                    s.put("space_id", request.spaceId);
                    JSONArray offset = new JSONArray();
                    // Offsets are filled only for NativeFeedAd: a feed_size of 3 gives [1, 2, 3];
                    // any other type, an unset size of -1, or a size of 0 sends an empty array.
                    if (type.equals(AdType.NativeFeedAd)) {
                        int size = ConfigManager.getInstance().get("feed_size", Integer.class, -1);
                        if (size != -1) {
                            for (int i = 1; i <= size; i++) {
                                offset.put(i);
                            }
                        }
                    }


                    s.put("offsets", offset);
                    JSONArray adSpace = new JSONArray();
                    adSpace.put(s);
                    json.put("ad_space", adSpace);

                    JSONObject geo = new JSONObject();
                    Pair<TapAdLocation, Long> location = LocationProvider.getInstance().getLocation();
                    // Geo is added only when LocationProvider has a location; the Long paired with
                    // it is sent as coord_time.
                    if (location != null && location.first != null) {
                        geo.put("lat", location.first.latitude);
                        geo.put("lng", location.first.longitude);
                        geo.put("location_accuracy", location.first.accuracy);
                        geo.put("coord_time", location.second);
                        json.put("geo", geo);
                    }

                    json.put("support_https", 0);
                    json.put("ad_model", 0);
                    // A second random UUID, independent of request_id.
                    json.put("req_uuid", UUID.randomUUID().toString());
                } catch (JSONException e) {
                    // onError is skipped once the emitter is disposed and any throw from it is
                    // swallowed; the return keeps a half-built object from reaching onNext.
                    try {
                        if (!emitter.isDisposed()) {
                            emitter.onError(e);
                        }
                    } catch (Throwable ignored) {

                    }

                    return;
                }

                try {
                    emitter.onNext(json);
                    emitter.onComplete();
                } catch (Throwable error) {
                    try {
                        emitter.onError(error);
                    } catch (Throwable ignored) {
                    }
                }

            }
        });
    }

    /**
     * Maps the numeric network type to the protobuf enum: 2 becomes ConnectType_wifi, 6
     * ConnectType_4G, and anything outside 0 to 7, such as 9, becomes ConnectType_unknown, as does
     * the 0 used when parsing fails.
     */
    TapAdReq.ConnectType toConnectType(int type) {
        switch (type) {
            case 0:
                return TapAdReq.ConnectType.ConnectType_unknown;
            case 1:
                return TapAdReq.ConnectType.ConnectType_ethernet;
            case 2:
                return TapAdReq.ConnectType.ConnectType_wifi;
            case 3:
                return TapAdReq.ConnectType.ConnectType_mobile;
            case 4:
                return TapAdReq.ConnectType.ConnectType_2G;
            case 5:
                return TapAdReq.ConnectType.ConnectType_3G;
            case 6:
                return TapAdReq.ConnectType.ConnectType_4G;
            case 7:
                return TapAdReq.ConnectType.ConnectType_5G;
            default:
                return TapAdReq.ConnectType.ConnectType_unknown;
        }
    }

    /**
     * Builds the protobuf BidRequest for requestBidResponse and requestBidAds from the same
     * sources as buildRequestJson but with fewer fields: no user attributes, no carrier, geo
     * without accuracy or time, and one ad space without offsets. Any Throwable raised while
     * building goes to onError unless the emitter is disposed.
     */
    private Observable<TapAdReq.BidRequest> buildBidRequest(final TapAdConfig config, final AdRequest request, final AdType type) {
        return Observable.create(new ObservableOnSubscribe<TapAdReq.BidRequest>() {
            @Override
            public void subscribe(ObservableEmitter<TapAdReq.BidRequest> emitter) throws Exception {
                try {
                    TapAdReq.App app = TapAdReq.App.newBuilder()
                            .setAppVersion(DeviceUtils.getAppVersion(TapAdContext.appContext))
                            .setPackageName(DeviceUtils.getPackageName(TapAdContext.appContext))
                            .setChannel(config.gameChannel)
                            .setAggregationChannel(config.aggregationChannel)
                            .build();

                    TapAdReq.AdnSdk adnSdk =
                            TapAdReq.AdnSdk.newBuilder()
                                    .setSdkVersionName("3.16.3.15")
                                    .setSdkVersionCode(31603015L)
                                    .build();

                    TapAdReq.Media media =
                            TapAdReq.Media.newBuilder()
                                    .setMediaId(config.mMediaId)
                                    .setApp(app)
                                    .setAdnSdk(adnSdk)
                                    .build();

                    // The uid always comes from GUIDHelper; open id and client id are added only
                    // when non-empty.
                    TapAdReq.User.Builder userBuilder =
                            TapAdReq.User.newBuilder().setUid(GUIDHelper.INSTANCE.getUID());


                    String openId = OpenIdProvider.getInstance().getOpenId();
                    if (!TextUtils.isEmpty(openId)) {
                        userBuilder.setOpenId(openId);
                    }

                    String clientId = config.mTapClientId;
                    if (!TextUtils.isEmpty(clientId)) {
                        userBuilder.setClientId(clientId);
                    }

                    TapAdReq.DeviceId.Builder deviceBuilder =
                            TapAdReq.DeviceId.newBuilder()
                                    .setUser(userBuilder);

                    int[] wh = DeviceUtils.getScreenSize(TapAdContext.appContext);
                    // The developer IMEI is the default and is replaced by the device IMEI
                    // whenever phone-state access is allowed, even if that device value is empty.
                    String imei = config.mCustomController.getDevImei();
                    if (config.mCustomController.isCanUsePhoneState()) {
                        imei = DeviceUtils.getImei(TapAdContext.appContext);
                    }
                    if (!TextUtils.isEmpty(imei)) {
                        deviceBuilder.setImei(imei);
                        deviceBuilder.setImeiHash(HashUtils.digest(imei).toLowerCase());
                    }

                    // Each identifier is sent with a lowercase HashUtils digest of itself, and
                    // both are left out when the identifier is empty.
                    String androidId = DeviceUtils.getAndroidId(TapAdContext.appContext, config);
                    if (!TextUtils.isEmpty(androidId)) {
                        deviceBuilder.setAndroidId(androidId);
                        deviceBuilder.setAndroidIdHash(HashUtils.digest(androidId).toLowerCase());
                    }

                    String oaid;
                    if (!TextUtils.isEmpty(config.mCustomController.getDevOaid())) {
                        oaid = config.mCustomController.getDevOaid();
                    } else {
                        oaid = OaidProvider.getInstance().getOaid();
                    }

                    if (!TextUtils.isEmpty(oaid)) {
                        deviceBuilder.setOaid(oaid);
                        deviceBuilder.setOaidHash(HashUtils.digest(oaid).toLowerCase());
                    }

                    // As in the JSON path, an unparsable network type becomes 0 and so maps to
                    // ConnectType_unknown.
                    int netType = 0;
                    try {
                        netType = Integer.parseInt(NetworkUtils.getNetworkType(TapAdContext.appContext));
                    } catch (Exception e) {
                    }

                    TapAdReq.Network network = TapAdReq.Network.newBuilder()
                            .setConnectType(toConnectType(netType)).build();

                    TapAdReq.Device.Builder deviceRequestBuilder =
                            TapAdReq.Device.newBuilder();
                    deviceRequestBuilder.setOsType(TapAdReq.OsType.OsType_android)
                            .setOsVersion(DeviceUtils.getOsVersion())
                            .setModel(DeviceUtils.getModel())
                            .setBrand(DeviceUtils.getBrand())
                            .setScreenWidth(wh[0])
                            .setScreenHeight(wh[1])
                            .setNetwork(network)
                            .setDeviceId(deviceBuilder.build())
                            .setDeviceType(DeviceUtils.isPad(TapAdContext.appContext) ? TapAdReq.DeviceType.DeviceType_pad : TapAdReq.DeviceType.DeviceType_mobile);


                    Pair<TapAdLocation, Long> location = LocationProvider.getInstance().getLocation();
                    if (location != null && location.first != null) {
                        deviceRequestBuilder.setGeo(TapAdReq.Geo.newBuilder()
                                .setLatitude(location.first.latitude)
                                .setLongitude(location.first.longitude)
                                .build());
                    }

                    String[] packages = InstalledPackageProvider.getInstance().getInstalledPackages();
                    if (packages.length > 0) {
                        deviceRequestBuilder.addAllInstalledPackages(Arrays.asList(packages));
                    }

                    // When the http.agent system property is set, the SDK marker is appended after
                    // a space; otherwise the marker alone is sent.
                    String userAgent = System.getProperty("http.agent");
                    deviceRequestBuilder.setUserAgent(!TextUtils.isEmpty(userAgent) ? userAgent + " TapADNSdk/3.16.3.15" : "TapADNSdk/3.16.3.15");

                    TapAdReq.Device deviceRequest = deviceRequestBuilder.build();
                    TapAdReq.AdSpace adSpace =
                            TapAdReq.AdSpace.newBuilder()
                                    .setSpaceId(request.spaceId)
                                    .build();


                    // Each request gets a fresh random request id and exactly one ad space.
                    emitter.onNext(TapAdReq.BidRequest.newBuilder()
                            .setApiVersion("v2.0")
                            .setMedia(media)
                            .setRequestId(UUID.randomUUID().toString())
                            .setDevice(deviceRequest)
                            .addAdSpace(adSpace)
                            .build());
                    emitter.onComplete();
                } catch (Throwable e) {
                    try {
                        if (!emitter.isDisposed()) {
                            emitter.onError(e);
                        }
                    } catch (Throwable ignored) {
                    }
                    // The stack trace is printed whether or not onError could be delivered.
                    e.printStackTrace();
                }
            }
        });
    }
}
