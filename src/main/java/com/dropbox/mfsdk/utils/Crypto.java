/*
 * Signs request parameters for the server calls with the app key held in MFContext.
 */
package com.dropbox.mfsdk.utils;

import com.dropbox.mfsdk.base.MFContext;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

public class Crypto {
    /**
     * MD5 of "k1=v1&k2=v2&...&key=appkey", the keys sorted; a null value signs as "null", as it
     * reads in a query string.
     */
    public static String MakeSignature(Map<String, String> data) {
        StringBuilder text = new StringBuilder();
        // Copying into a TreeMap orders the keys, so the signature does not depend on the caller's
        // map order. Each pair ends with '&', so the key part follows on directly.
        for (Map.Entry<String, String> entry : new TreeMap<>(data).entrySet()) {
            text.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
        }
        text.append("key=").append(MFContext.appkey);
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8));
            // The digest is read as a positive number and zero-padded to 32 hex digits, so leading
            // zero bytes are kept.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
