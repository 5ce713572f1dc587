/*
 * Returns the reply in one of three shapes: JSON text, a BidResponse for an AES-encrypted body, or
 * a lazy RxJava Observable of a BidResponse for a plain protobuf body. Every public method funnels
 * into post, which builds the URL from baseUrl, path and query, sets the content type and headers,
 * writes the body and reads the whole reply. baseUrl and cryptKey are fixed per instance, and
 * ApiManager keeps instances by name.
 */
package com.tapsdk.tapad.internal.net;

import com.tapsdk.tapad.internal.security.cipher.AdCryptor;
import com.tapsdk.tapad.model.entities.TapAdReq;
import com.tapsdk.tapad.model.entities.TapAdResp;

import io.reactivex.Observable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Posts to the ad server at baseUrl. Encrypted bodies use the crypt key shared with the server.
 */
public class ApiService {

    private final String baseUrl;
    private final String cryptKey;

    public ApiService(String baseUrl, String cryptKey) {
        this.baseUrl = baseUrl;
        this.cryptKey = cryptKey;
    }

    /**
     * Returns the reply's UTF-8 text.
     */
    public String postJson(String path, Map<String, String> query, Map<String, String> header, JSONObject body) throws IOException {
        // The JSON goes out as UTF-8 text, and the reply is decoded as UTF-8 whatever charset the
        // server declares.
        byte[] reply = post(path, query, header, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
        return new String(reply, StandardCharsets.UTF_8);
    }

    /**
     * Sends the body encrypted with the crypt key, and returns the reply as a BidResponse.
     */
    public TapAdResp.BidResponse postEncrypted(String path, Map<String, String> query, Map<String, String> header, byte[] body) throws IOException, GeneralSecurityException {
        // AdCryptor.encrypt yields Base64 text, so the wire carries that text's ASCII bytes, not
        // raw cipher bytes, even though the content type says protobuf.
        byte[] encrypted = AdCryptor.encrypt(body, cryptKey).getBytes(StandardCharsets.UTF_8);
        // The reply is parsed as plain protobuf with no decryption, unlike the request.
        return TapAdResp.BidResponse.parseFrom(post(path, query, header, "application/x-protobuf", encrypted));
    }

    public Observable<TapAdResp.BidResponse> postProtobuf(final String path, final Map<String, String> query, final Map<String, String> header, final TapAdReq.BidRequest body) {
        // Nothing is sent when this method returns. The post runs on each subscription, on the
        // subscribing thread, and an IOException or parse failure reaches the subscriber as
        // onError.
        return Observable.fromCallable(new Callable<TapAdResp.BidResponse>() {
            @Override
            public TapAdResp.BidResponse call() throws Exception {
                return TapAdResp.BidResponse.parseFrom(post(path, query, header, "application/x-protobuf", body.toByteArray()));
            }
        });
    }

    /**
     * Posts the body to baseUrl + path, with the query as URL parameters and the header entries as
     * request headers, and returns the reply's bytes. A reply other than 2xx throws.
     */
    private byte[] post(String path, Map<String, String> query, Map<String, String> header, String contentType, byte[] body) throws IOException {
        StringBuilder url = new StringBuilder(baseUrl).append(path);
        // The first parameter gets '?' and later ones '&', so path must not already carry a query.
        // URLEncoder turns spaces into '+', so {q: "a b"} gives path?q=a+b, and an empty map adds
        // nothing.
        char separator = '?';
        for (Map.Entry<String, String> entry : query.entrySet()) {
            url.append(separator).append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                    .append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            separator = '&';
        }

        // openConnection does not connect yet. The connection opens when the body is written, so a
        // failing host throws inside the try and still reaches disconnect.
        HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // This is set before the header loop, so a Content-Type entry in header replaces it.
            connection.setRequestProperty("Content-Type", contentType);
            for (Map.Entry<String, String> entry : header.entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
            // Closing the stream ends the request body before the status is read.
            // try-with-resources closes it even when write throws.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }

            // A status such as 404 or 500 throws before any reply body is read, with a message
            // like "HTTP 404 from /tap_iem_ad/expo_check".
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " from " + path);
            }
            try (InputStream in = connection.getInputStream()) {
                return in.readAllBytes();
            }
        } finally {
            // Runs after success and after every throw once the connection exists, releasing it.
            connection.disconnect();
        }
    }
}
