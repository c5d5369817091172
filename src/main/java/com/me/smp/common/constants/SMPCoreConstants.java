package com.me.smp.common.constants;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class SMPCoreConstants {

    // Module name to the role that makes a login an admin of that module.
    public static final Map<String, String> SMP_MODULE_ADMINS;

    static {
        // Iteration follows insertion order. Once wrapped, the map is read-only, and a put on it
        // throws.
        Map<String, String> admins = new LinkedHashMap<String, String>();
        admins.put("EndpointDLP", "DLP_Admin");
        SMP_MODULE_ADMINS = Collections.unmodifiableMap(admins);
    }

    private SMPCoreConstants() {
    }
}
