// Stand-in of the host server framework: in-memory cache; a value put under a name is returned until removed.
package com.me.devicemanagement.framework.server.factory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheAccessAPI {

    private final Map<String, Object> cache = new ConcurrentHashMap<String, Object>();

    private static CacheAccessAPI instance = null;

    private CacheAccessAPI() {
    }

    public static synchronized CacheAccessAPI getInstance() {
        if (instance == null) {
            instance = new CacheAccessAPI();
        }
        return instance;
    }

    // cacheType selects the host's cache kind (2 = server-wide); the stand-in keeps one map for all kinds.
    public void putCache(String cacheName, Object value, int cacheType) {
        if (value == null) {
            cache.remove(cacheName);
        } else {
            cache.put(cacheName, value);
        }
    }

    public Object getCache(String cacheName, int cacheType) {
        return cache.get(cacheName);
    }
}
