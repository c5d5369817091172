// Stand-in of the host server framework: whether a security add-on applies, and the add-on licence type.
package com.me.ems.framework.featureflags;

import com.me.devicemanagement.framework.server.license.LicenseProvider;

public class SecurityAddOnFlags {

    private static SecurityAddOnFlags instance;
    // "R" is the default: the most restricted licence type the code distinguishes.
    private static volatile String licenseType = "R";

    private SecurityAddOnFlags() {
    }

    public static synchronized SecurityAddOnFlags getInstance() {
        if (instance == null) {
            instance = new SecurityAddOnFlags();
        }
        return instance;
    }

    /** An add-on applies only when it is purchased. */
    public boolean isAddonApplicable(String addOnName) {
        return LicenseProvider.isAddOnPurchased(addOnName);
    }

    public String getLicenseType() {
        return licenseType;
    }
}
