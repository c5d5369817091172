// Stand-in of the host server framework: the licence state; by default no licence and no purchased add-on (tests may flip it).
package com.me.devicemanagement.framework.server.license;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class LicenseProvider {

    private static final Logger LOGGER = Logger.getLogger(LicenseProvider.class.getName());

    private static final Set<String> PURCHASED_ADDONS = new HashSet<String>();
    private static final List<ServiceHandler> SERVICE_HANDLERS = new ArrayList<ServiceHandler>();
    private static String productType = "Free";
    private static boolean serverPropertyPresent = false;
    private static String noOfServersLicense = "0";

    private static LicenseProvider instance = null;

    // Public: callers also create it directly.
    public LicenseProvider() {
    }

    public static synchronized LicenseProvider getInstance() {
        if (instance == null) {
            instance = new LicenseProvider();
        }
        return instance;
    }

    public static synchronized boolean isAddOnPurchased(String addOnName) {
        return PURCHASED_ADDONS.contains(addOnName);
    }

    // Test only.
    public static synchronized void setAddOnPurchased(String addOnName, boolean purchased) {
        if (purchased) {
            PURCHASED_ADDONS.add(addOnName);
        } else {
            PURCHASED_ADDONS.remove(addOnName);
        }
    }

    // Test only: "Professional" / "Enterprise" are the licensed editions.
    public static synchronized void setProductType(String type) {
        productType = type;
    }

    public String getProductType() {
        return productType;
    }

    public boolean isServerPropertyPresent() {
        return serverPropertyPresent;
    }

    String getNoOfServersLicense() {
        return noOfServersLicense;
    }

    public DCLicenseAPI getDCLicenseAPI() {
        return DCLicenseAPI.getInstance();
    }

    public boolean isLicensed() {
        return "Professional".equals(productType) || "Enterprise".equals(productType);
    }

    // The licence service keeps the module's handler and runs its start-up hook at server start,
    // only for a licensed server (the free default skips it).
    public void registerServiceHandler(ServiceHandler handler) {
        synchronized (SERVICE_HANDLERS) {
            SERVICE_HANDLERS.add(handler);
        }
        LOGGER.log(Level.INFO, "Licence service handler registered: {0}", handler.getClass().getName());
        if (isLicensed()) {
            handler.StartUp();
        }
    }

    // A new licence is applied: each handler migrates to a licensed edition or is reset from one.
    public void changeLicense(License newLicense, JSONObject metaData) {
        License oldLicense = new License(productType, PURCHASED_ADDONS);
        setProductType(newLicense.getProductType());
        List<ServiceHandler> handlers;
        synchronized (SERVICE_HANDLERS) {
            handlers = new ArrayList<ServiceHandler>(SERVICE_HANDLERS);
        }
        for (ServiceHandler handler : handlers) {
            if (isLicensed()) {
                handler.migrate(metaData, oldLicense, newLicense);
            } else {
                handler.reset(metaData, oldLicense, newLicense);
            }
        }
    }
}
