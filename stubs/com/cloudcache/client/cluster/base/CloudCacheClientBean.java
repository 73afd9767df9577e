/*
 * STAND-IN for the CloudCache cluster client bean, an outside cache client that no registry serves.
 * Only what AnxlSsoApiImpl.checkToken uses: the public field cloudCacheClient with get and setex,
 * kept in memory in this JVM.
 */
package com.cloudcache.client.cluster.base;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CloudCacheClientBean {

    public final CloudCacheClient cloudCacheClient = new CloudCacheClient();

    public static class CloudCacheClient {
        private final Map<String, String> values = new ConcurrentHashMap<>();
        private final Map<String, Long> expiries = new ConcurrentHashMap<>();

        /** the stored value, or null when absent or expired */
        public String get(String key) {
            Long expiry = expiries.get(key);
            if (expiry == null || expiry <= System.currentTimeMillis()) {
                return null;
            }
            return values.get(key);
        }

        /** stores the value for that many seconds */
        public void setex(String key, String value, int seconds) {
            values.put(key, value);
            expiries.put(key, System.currentTimeMillis() + seconds * 1000L);
        }
    }
}
