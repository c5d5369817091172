/*
 * Enables an add-on by name and reports the outcome as a message string instead of throwing. The
 * input is checked first, then the registered handler maps are scanned for a matching ADD_ON_NAME.
 * Each match's handler instance is passed to AddonService along with the status.
 */
package com.me.smp.dlp.api.v1.service;

import com.me.dc.server.addons.listener.handler.SecurityAddonListenerHandler;
import com.me.dc.server.addons.utils.SecurityAddonHandlerUtil;
import com.me.devicemanagement.framework.addons.AddOnsApplicationHandler;
import com.me.smp.common.api.v1.service.AddonService;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DlpAddonService
{
    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");

    public String enableAddon(String addonName, int status) {
        String message = "";
        try {
        	boolean addonMatchFound = false;
            // Only statuses 1 and 2 pass, and the Security add-on is rejected before any lookup,
            // so status 3 or the name Security returns the matching error text.
            if (status != 1 && status != 2) {
                throw new Exception("Invalid Status");
            }
            else if (addonName == null) {
                throw new Exception("Addon name is null");
            }
            else if (addonName.equals("Security")) {
                throw new Exception("Security Addon can't be enabled from here.");
            }
            else {
            	AddonService addonService=new AddonService();
				for (HashMap<String, Object> addonHandlerMap : SecurityAddonListenerHandler.getHandlerClassMapList()) {
					// The loop does not stop at the first match, so every entry with this name is
					// enabled and the success message is set again each time.
					if (addonHandlerMap.get("ADD_ON_NAME").equals(addonName)) {
						addonMatchFound=true;
                		AddOnsApplicationHandler addOnsApplicationHandler = (AddOnsApplicationHandler) addonHandlerMap.get("ADDON_HANDLER_INSTANCE");
                        addonService.enableOrDisableAddon(addonName, status, addOnsApplicationHandler);
                        message = addonName + " Addon Enabled Successfully.";
                        SecurityAddonHandlerUtil securityAddonHandlerUtil = new SecurityAddonHandlerUtil();
                        // Called with argument 1 after every matching enable, independent of the
                        // status argument.
                        securityAddonHandlerUtil.enableOrDisableSecurityManager(1);
                	}
                }
				if (!addonMatchFound) {
                	throw new Exception("Invalid Addon Name Provided");
				}
            }
        }
        catch (final Exception exp) {
            // Every failure ends here, including the validation exceptions thrown above, and the
            // exception message becomes the return value, so callers get either the success text
            // or an error text rather than an exception.
            DlpAddonService.LOGGER.log(Level.SEVERE, "exception occur during enable of addon {0}", exp);
            message = exp.getMessage();
        }
        return message;
    }
}
