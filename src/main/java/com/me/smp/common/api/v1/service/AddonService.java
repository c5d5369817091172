package com.me.smp.common.api.v1.service;

import com.me.dc.server.addons.listener.handler.SecurityAddonListenerHandler;
import com.me.devicemanagement.framework.addons.AddOnsApplicationHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.license.LicenseProvider;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Enables or disables an add-on through its handler: pre-handling, post-handling (both reverted
 * when either fails), then the status-updated notice. An add-on is enabled only when it is
 * purchased.
 */
public class AddonService {

    private static final Logger LOGGER = Logger.getLogger(AddonService.class.getName());

    public AddonService() {
    }

    /**
     * status 1 enables, 2 enables for specific resources, 0 disables. Throws when the add-on is
     * not purchased (enable only) or a handler step fails.
     */
    public void enableOrDisableAddon(String addonName, int status, AddOnsApplicationHandler handler) throws Exception {
        // A null handler is checked before anything else, so it is reported even when the status
        // is also invalid.
        if (handler == null) {
            throw new Exception("No handler for the " + addonName + " Addon");
        }
        if (status != 0 && status != 1 && status != 2) {
            throw new Exception("Invalid Status");
        }
        // Status 0 skips the purchase check, so an add-on that is not purchased can still be
        // disabled.
        if (status != 0 && !LicenseProvider.isAddOnPurchased(addonName)) {
            LOGGER.log(Level.WARNING, "{0} Addon is not purchased, it is not enabled", addonName);
            throw new Exception(addonName + " Addon is not purchased");
        }
        // Both handler steps and the status notice get this same object, so a change one step
        // makes to it is seen by the later calls.
        JSONObject properties = new JSONObject();
        properties.put("customer_id", CustomerInfoUtil.getInstance().getCustomerId());
        properties.put("addon_name", addonName);

        // When pre-handling fails, only pre-handling is reverted, because post-handling has not
        // run.
        if (!handler.addOnPreHandling(status, properties)) {
            handler.addOnPreHandlingRevert(status, properties);
            throw new Exception(addonName + " Addon pre-handling failed");
        }
        // Reverts run in reverse order: post-handling is undone first, then pre-handling.
        if (!handler.addOnPostHandling(status, properties)) {
            handler.addOnPostHandlingRevert(status, properties);
            handler.addOnPreHandlingRevert(status, properties);
            throw new Exception(addonName + " Addon post-handling failed");
        }
        // This is reached only when both steps succeed. An exception thrown by any handler call
        // skips every revert and propagates to the caller.
        handler.addOnStatusUpdated(status, properties);
        LOGGER.log(Level.INFO, "{0} Addon state changed to {1}", new Object[]{addonName, status});
    }

    /**
     * Disables the add-on through every handler registered under its name. Answers exactly
     * addonName + " Addon Disabled Successfully." on success, otherwise the error text.
     */
    public String disableAddon(String addonName) {
        try {
            if (addonName == null) {
                throw new Exception("Addon name is null");
            }
            boolean addonMatchFound = false;
            // Every handler registered under the name is disabled, in list order. The first
            // failure ends the loop, so earlier handlers stay disabled and later ones are not
            // called.
            for (HashMap<String, Object> addonHandlerMap : SecurityAddonListenerHandler.getHandlerClassMapList()) {
                if (addonName.equals(addonHandlerMap.get("ADD_ON_NAME"))) {
                    addonMatchFound = true;
                    // A map entry that holds something other than an AddOnsApplicationHandler
                    // fails this cast, which is caught below like any other error.
                    enableOrDisableAddon(addonName, 0, (AddOnsApplicationHandler) addonHandlerMap.get("ADDON_HANDLER_INSTANCE"));
                }
            }
            if (!addonMatchFound) {
                throw new Exception("Invalid Addon Name Provided");
            }
            return addonName + " Addon Disabled Successfully.";
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while disabling the " + addonName + " Addon", ex);
            // The error text is returned in place of the success text, so callers can tell the two
            // apart only by comparing strings. An exception thrown without a message returns null.
            return ex.getMessage();
        }
    }
}
