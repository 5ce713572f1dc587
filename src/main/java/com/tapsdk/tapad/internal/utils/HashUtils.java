/*
 * Static helper that renders an MD5 digest as lowercase hex.
 */
package com.tapsdk.tapad.internal.utils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {

    /**
     * Returns the hex MD5 of the text's UTF-8 bytes.
     */
    public static String digest(String text) throws NoSuchAlgorithmException {
        byte[] md5 = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        // BigInteger drops leading zero bytes, so %032x pads back to 32 digits; a digest starting
        // with byte 0x0a would otherwise print 31.
        return String.format("%032x", new BigInteger(1, md5));
    }
}
