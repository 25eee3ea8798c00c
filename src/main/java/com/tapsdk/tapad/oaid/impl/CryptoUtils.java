/*
 * encrypt and decrypt are inverses over one Base64 string. encrypt draws a fresh random IV on each
 * call and prepends it; decrypt splits it off again and lets the GCM tag reject altered or wrongly
 * keyed input. Both catch every Throwable and return null, so callers test for null instead of
 * handling exceptions.
 */
package com.tapsdk.tapad.oaid.impl;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM for identifiers kept at rest. Stored form: Base64 of a 12-byte IV followed by the
 * ciphertext and tag.
 */
public final class CryptoUtils {
    private static final int IV_BYTES = 12;
    private static final int TAG_BITS = 128;

    private CryptoUtils() {
    }

    /** A 256-bit key from the SHA-256 of the seed (the package name); null for a null seed. */
    public static byte[] deriveKey(String seed) {
        if (seed == null) {
            return null;
        }
        try {
            // SHA-256 always gives 32 bytes, the AES-256 key length.
            return MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Null on any failure, including a null key. */
    public static String encrypt(String plain, byte[] key) {
        if (plain == null || key == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_BYTES];
            // A fresh IV per call means the same plaintext encrypts to a different string each
            // time.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
            byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // Bytes 0 to 11 are the IV, and the rest is ciphertext with the 16-byte tag at its
            // end. For example, a 5-byte plaintext gives 12 + 5 + 16 = 33 bytes, which is 44
            // Base64 characters.
            byte[] out = new byte[IV_BYTES + sealed.length];
            System.arraycopy(iv, 0, out, 0, IV_BYTES);
            System.arraycopy(sealed, 0, out, IV_BYTES, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Null on any failure: a null key, bad Base64, or a tag that does not match. */
    public static String decrypt(String encoded, byte[] key) {
        if (encoded == null || key == null) {
            return null;
        }
        try {
            byte[] in = Base64.decode(encoded, Base64.NO_WRAP);
            // Twelve bytes or fewer leave no room for ciphertext or tag, so the input is rejected
            // before the cipher sees it.
            if (in.length <= IV_BYTES) {
                return null;
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new GCMParameterSpec(TAG_BITS, in, 0, IV_BYTES));
            byte[] plain = cipher.doFinal(in, IV_BYTES, in.length - IV_BYTES);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
