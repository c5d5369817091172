// Stand-in of the host server framework: agent identification settings.
package com.me.devicemanagement.framework.server.util;

public class SoMADUtil {

    private static SoMADUtil instance = null;

    private SoMADUtil() {
    }

    public static SoMADUtil getInstance() {
        if (instance == null) {
            instance = new SoMADUtil();
        }
        return instance;
    }

    // Whether agents of the customer must send a unique id besides computer and domain name;
    // the host's default setting is off.
    public boolean getUniqueIDStatus(Long customerId) {
        return false;
    }
}
