/*
 * Computes an HMAC-SHA256 over the UTF-8 bytes of key and data and renders the 32-byte result as
 * 64 hex characters.
 */
package com.melteno.common.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HmacUtil {
    /**
     * HMAC-SHA256 of data with key, as lowercase hex.
     */
    public static String hmacSha256Hex(String key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
                // %02x formats each byte as unsigned and zero-padded, so every byte becomes
                // exactly two characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            // Rethrown unchecked, so callers need no checked-exception handling.
            throw new IllegalStateException(e);
        }
    }
}
