/*
 * Computes a request signature as the lowercase hex MD5 of name=value pairs sorted by name,
 * followed by a secret.
 */
package com.soldadex.sso.client.api.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

public class SignUtil {

    /**
     * 请求签名: 参数按名称排序(略去null值与sign), 以name=value&拼接, 末尾加secret, 取MD5小写十六进制
     */
    public static String sign(Map<String, Object> fields, String secret) {
        StringBuilder text = new StringBuilder();
        // Copying into a TreeMap sorts keys in natural String order, so the signature does not
        // depend on the caller's map order.
        for (Map.Entry<String, Object> entry : new TreeMap<String, Object>(fields).entrySet()) {
            // Skipping the sign entry lets a map that already carries its signature be signed
            // again with the same result.
            if (null == entry.getValue() || "sign".equals(entry.getKey())) {
                continue;
            }
            if (text.length() > 0) {
                text.append('&');
            }
            text.append(entry.getKey()).append('=').append(entry.getValue());
        }
        // The secret is appended with no separator, so {b=2, a=1} with secret s hashes the text
        // a=1&b=2s.
        text.append(secret);
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8))) {
                // %02x pads each byte to two digits, giving 32 characters for the 16-byte digest.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
}
