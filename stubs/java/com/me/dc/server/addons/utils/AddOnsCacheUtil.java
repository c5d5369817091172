// Stand-in of the host server framework: the in-memory set of active add-ons.
package com.me.dc.server.addons.utils;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AddOnsCacheUtil {

    private static final Set<String> ACTIVE_ADDONS = ConcurrentHashMap.newKeySet();

    private AddOnsCacheUtil() {
    }

    public static void addOrUpdateAddOnsParamsCache(String addOnName) {
        ACTIVE_ADDONS.add(addOnName);
    }

    public static void removeAddOnInCache(String addOnName) {
        ACTIVE_ADDONS.remove(addOnName);
    }
}
