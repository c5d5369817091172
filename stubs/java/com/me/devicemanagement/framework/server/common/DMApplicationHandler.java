// Stand-in of the host server framework: the host's module (application) states; kept in memory, nothing else reads them.
package com.me.devicemanagement.framework.server.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DMApplicationHandler {

    private static final Logger LOGGER = Logger.getLogger(DMApplicationHandler.class.getName());

    private static final Map<String, Boolean> APPLICATION_STATUS = new ConcurrentHashMap<String, Boolean>();

    private DMApplicationHandler() {
    }

    public static void updateDMApplicationStatus(String applicationName, boolean enabled) {
        APPLICATION_STATUS.put(applicationName, enabled);
        LOGGER.log(Level.INFO, "Application {0} enabled: {1}", new Object[]{applicationName, enabled});
    }

    public static void resetApplicationState() {
        APPLICATION_STATUS.clear();
    }

    // Host side effect only (rebuilds the host's module extension list from the states).
    public static void setDCModulesInExtn() {
        LOGGER.log(Level.FINE, "Module extension list: {0}", APPLICATION_STATUS);
    }
}
