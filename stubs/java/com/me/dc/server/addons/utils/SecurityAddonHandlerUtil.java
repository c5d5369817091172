// Stand-in of the host server framework: switches add-ons through their registered handlers and keeps the security manager state.
package com.me.dc.server.addons.utils;

import com.me.dc.server.addons.listener.handler.SecurityAddonListenerHandler;
import com.me.devicemanagement.framework.addons.AddOnsApplicationHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.license.LicenseProvider;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Status 1 enabled, 2 enabled for specific resources, anything else disabled. Enabling needs the
 * add-on purchased (LicenseProvider.isAddOnPurchased); disabling always goes through.
 */
public class SecurityAddonHandlerUtil {

    private static final Logger LOGGER = Logger.getLogger(SecurityAddonHandlerUtil.class.getName());
    private static final Map<String, Integer> ADDON_STATUS = new ConcurrentHashMap<>();
    private static volatile int securityManagerStatus = 0;

    public SecurityAddonHandlerUtil() {
    }

    public void enableOrDisableSecurityManager(int status) {
        securityManagerStatus = status;
        LOGGER.log(Level.INFO, "Security manager status set to {0}", status);
    }

    /** Runs each add-on's pre and post handling for the status, for the current customer. */
    public void updateAddOnStatus(int status, List<String> addOnNames) {
        boolean enable = status == 1 || status == 2;
        for (String addOnName : addOnNames) {
            if (enable && !LicenseProvider.isAddOnPurchased(addOnName)) {
                LOGGER.log(Level.WARNING, "Add-on {0} is not purchased; status {1} refused", new Object[]{addOnName, status});
                continue;
            }
            JSONObject customProps = new JSONObject();
            customProps.put("customer_id", CustomerInfoUtil.getInstance().getCustomerId());
            for (AddOnsApplicationHandler handler : SecurityAddonListenerHandler.getHandlers(addOnName)) {
                try {
                    if (handler.addOnPreHandling(status, customProps)) {
                        handler.addOnPostHandling(status, customProps);
                    } else {
                        handler.addOnPreHandlingRevert(status, customProps);
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Add-on " + addOnName + " handler failed", e);
                }
            }
            ADDON_STATUS.put(addOnName, status);
        }
    }
}
