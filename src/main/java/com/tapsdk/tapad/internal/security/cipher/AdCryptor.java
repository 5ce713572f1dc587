/*
 * Turns bytes into storable, sendable text and back, for ApiService.postEncrypted and for the ad
 * cache; encryptString just feeds UTF-8 bytes into encrypt. Both directions take their Cipher from
 * cipher, so a change to the key derivation or transformation there affects every value already
 * stored or sent. decrypt inverts encrypt only when given the same key text.
 */
package com.tapsdk.tapad.internal.security.cipher;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 in CBC mode, keyed by the MD5 of the key text, so any key length works. The text form is
 * Base64 of a random 16-byte IV followed by the cipher text.
 */
public class AdCryptor {

    private static final int IV_LENGTH = 16;

    public static String encrypt(byte[] data, String key) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        // A fresh random IV per call means that encrypting the same bytes twice gives different
        // text, so equal data can't be detected by comparing outputs.
        new SecureRandom().nextBytes(iv);
        byte[] sealed = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(data);

        // copyOf zero-pads to the full length, then arraycopy fills the tail. For example, 5 data
        // bytes pad to one 16-byte block, giving 32 bytes and 44 Base64 characters, while 16 data
        // bytes gain a whole padding block, giving 48 bytes and 64 characters.
        byte[] out = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
        System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
        return Base64.getEncoder().encodeToString(out);
    }

    public static String encryptString(String text, String key) throws GeneralSecurityException {
        return encrypt(text.getBytes(StandardCharsets.UTF_8), key);
    }

    public static byte[] decrypt(String text, String key) throws GeneralSecurityException {
        byte[] in = Base64.getDecoder().decode(text);
        // Input shorter than 16 bytes can't hold an IV. Malformed Base64 already threw
        // IllegalArgumentException from the decoder, not GeneralSecurityException.
        if (in.length < IV_LENGTH) {
            throw new GeneralSecurityException("too short");
        }
        // The leading 16 bytes serve as the IV, and only the bytes after them are decrypted. A
        // wrong key usually surfaces as BadPaddingException from doFinal.
        return cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(in, IV_LENGTH)).doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
    }

    private static Cipher cipher(int mode, String key, byte[] iv) throws GeneralSecurityException {
        // MD5 always gives 16 bytes, which fixes AES-128 for any key text: a 10-character key and
        // a 100-character key both yield a 16-byte key.
        byte[] aesKey = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(iv));
        return cipher;
    }
}
