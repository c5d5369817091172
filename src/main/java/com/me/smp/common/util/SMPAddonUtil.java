/*
 * Tells a customer's distribution servers that add-on states changed by rewriting that customer's
 * meta data through the DC meta data API, reached via a lazily created shared instance.
 */
package com.me.smp.common.util;

import com.adventnet.sym.server.util.DCMetaDataUtil;
import com.me.dc.server.factory.SoMApiFactoryProvider;
import com.me.devicemanagement.framework.addons.AddOnConstants;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SMPAddonUtil {

    private static SMPAddonUtil smpAddonUtil;
    private static final Logger LOGGER = Logger.getLogger(SMPAddonUtil.class.getName());

    private SMPAddonUtil() {
    }

    public static SMPAddonUtil getInstance() {
        if (smpAddonUtil == null) {
            smpAddonUtil = new SMPAddonUtil();
        }
        return smpAddonUtil;
    }

    /**
     * Marks the add-on state as changed in the customer's distribution-server meta data and
     * regenerates it, so the agents pick up the new state. False when a step fails.
     */
    public boolean updatedDSMetaDataFiles(Long customerId) {
        try {
            // The parameter's value is the current time in milliseconds as a string, so each call
            // writes a new value.
            SoMApiFactoryProvider.getDcMetaDataAPI().addOrUpdateMasterMetaDataParam("addon-status-change", System.currentTimeMillis() + "", customerId);
            SoMApiFactoryProvider.getDcMetaDataAPI().addOrUpdateMasterRepository("AddOnStatusChange",
                    SoMApiFactoryProvider.getDcMetaDataAPI().getClientDataDirRelative(customerId),
                    AddOnConstants.meta_FILE, DCMetaDataUtil.DS_CUSTOMER_WISE_DATA, customerId);
            // Generation runs last, after the parameter and the repository entry are written.
            SoMApiFactoryProvider.getDcMetaDataAPI().generateMasterMetaData(customerId);
            return true;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Could not update the add-on meta data of customer " + customerId, ex);
            return false;
        }
    }
}
