/*
 * A stand-in for the ad server, which can't be had here. It serves the three paths that the
 * library posts to, on 127.0.0.1 at a free port, and computes every answer from the request.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.tapsdk.tapad.core.ExpoChecker;
import com.tapsdk.tapad.internal.security.cipher.AdCryptor;
import com.tapsdk.tapad.model.entities.TapAdReq;
import com.tapsdk.tapad.model.entities.TapAdResp;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdServerStub {

    private final HttpServer server;
    private final String cryptKey;
    private final Set<String> issuedTrackIds = ConcurrentHashMap.newKeySet();
    private final AtomicInteger counter = new AtomicInteger();
    /** The body of the last request received, as sent (encrypted bodies stay encrypted). */
    public volatile byte[] lastBody;

    private interface Answer {
        byte[] answer(HttpExchange exchange, byte[] body) throws Exception;
    }

    /** Starts serving; cryptKey is the key that the library's ApiService shares with it. */
    public AdServerStub(String cryptKey) throws IOException {
        this.cryptKey = cryptKey;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        serve("/bid/adn_sdk/api_v2", this::bid);
        serve("/tap_iem_ad/api_v4", this::iem);
        serve(ExpoChecker.EXPO_API_PATH, this::expo);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(String path, Answer answer) {
        server.createContext(path, exchange -> {
            byte[] reply;
            int code = 200;
            try {
                lastBody = exchange.getRequestBody().readAllBytes();
                reply = answer.answer(exchange, lastBody);
            } catch (Exception e) {
                code = 400;
                reply = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(code, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
    }

    /** The protobuf bid: two ads for each ad space, expiring an hour from now. */
    private byte[] bid(HttpExchange exchange, byte[] body) throws Exception {
        if ("tap_cryptor".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            body = AdCryptor.decrypt(new String(body, StandardCharsets.UTF_8), cryptKey);
        }
        TapAdReq.BidRequest request = TapAdReq.BidRequest.parseFrom(body);
        long expireTime = System.currentTimeMillis() / 1000 + 3600;
        TapAdResp.BidResponse.Builder response = TapAdResp.BidResponse.newBuilder();
        for (TapAdReq.AdSpace space : request.getAdSpaceList()) {
            for (int i = 0; i < 2; i++) {
                response.addAds(ad(request.getRequestId(), space.getSpaceId()).setExpireTime(expireTime));
            }
        }
        return response.build().toByteArray();
    }

    /** The JSON sync: ads made like bid's but with no expire time, so that the reply stays ASCII. */
    private byte[] iem(HttpExchange exchange, byte[] body) throws Exception {
        JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
        JSONArray spaces = request.getJSONArray("ad_space");
        TapAdResp.BidResponse.Builder response = TapAdResp.BidResponse.newBuilder();
        for (int s = 0; s < spaces.length(); s++) {
            for (int i = 0; i < 2; i++) {
                response.addAds(ad(request.getString("request_id"), spaces.getJSONObject(s).getInt("space_id")));
            }
        }
        return response.build().toByteArray();
    }

    /** The exposure check: status 1 for the track ids that this server issued, 0 for others. */
    private byte[] expo(HttpExchange exchange, byte[] body) throws Exception {
        JSONArray trackIds = new JSONObject(new String(body, StandardCharsets.UTF_8)).getJSONArray("track_ids");
        JSONArray infos = new JSONArray();
        for (int i = 0; i < trackIds.length(); i++) {
            String trackId = trackIds.getString(i);
            infos.put(new JSONObject().put("track_id", trackId).put("expo_status", issuedTrackIds.contains(trackId) ? 1 : 0));
        }
        return new JSONObject().put("expo_info_list", infos).toString().getBytes(StandardCharsets.UTF_8);
    }

    private TapAdResp.Ad.Builder ad(String requestId, int spaceId) {
        String trackId = requestId + "-" + spaceId + "-" + counter.incrementAndGet();
        issuedTrackIds.add(trackId);
        return TapAdResp.Ad.newBuilder().setTrackId(trackId);
    }
}
