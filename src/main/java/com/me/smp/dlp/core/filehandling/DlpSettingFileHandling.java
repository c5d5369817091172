/*
 * Writes each customer's DLP global settings and consent settings JSON files into that customer's
 * global settings directory. After each write, it updates the customer's metadata entry and
 * regenerates the customer metadata. The bulk methods loop over customers and, by default, write
 * only files that do not yet exist. The per-customer overloads always overwrite and let exceptions
 * reach the caller. A stored regenerateGlobalMeta parameter of true forces one full rewrite of the
 * global settings files.
 */
package com.me.smp.dlp.core.filehandling;

import com.me.dc.server.factory.SoMApiFactoryProvider;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.common.util.SMPDataProviderUtil;
import com.me.smp.dlp.api.v1.service.AgentJsonService;
import com.me.smp.dlp.core.util.DlpParamUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DlpSettingFileHandling {

    private static DlpSettingFileHandling dlpSettingFileHandling;
    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
    private static final String SOURCE_CLASS = DlpSettingFileHandling.class.getName();

    /**
     * Creates the instance on first use and returns it on every later call.
     */
    public static DlpSettingFileHandling getInstance() {
        if (dlpSettingFileHandling == null) {
            dlpSettingFileHandling = new DlpSettingFileHandling();
        }
        return dlpSettingFileHandling;
    }

    /**
     * When regenerateGlobalMeta equals true, every customer's file is rewritten and the parameter
     * is deleted, so later calls only fill in missing files. Any other value, or none, takes the
     * fill-only path. The boolean overload logs its own failures, so the parameter is deleted even
     * if writing stopped partway.
     */
    public void generateGlobalSettingJSON() {
        String regenrateGlobalJson = DlpParamUtil.getDlpParameter("regenerateGlobalMeta");
        if (regenrateGlobalJson != null && "true".equals(regenrateGlobalJson)) {
            generateGlobalSettingJSON(true);
            DlpParamUtil.deleteDlpParameter("regenerateGlobalMeta");
        } else {
            generateGlobalSettingJSON(false);
        }
    }

    /**
     * The try wraps the whole loop, so the first failure stops all remaining customers. With
     * regenerate false, a customer whose file already exists is skipped and its metadata entry is
     * not touched.
     */
    public void generateGlobalSettingJSON(boolean regenerate) {
        try {
            List customers = CustomerInfoUtil.getInstance().getCustomerInfoList();
            for (Object customer : customers) {
                Properties customerProp = (Properties) customer;
                Long customerID = (Long)customerProp.get("CUSTOMER_ID");
                String corpBoundaryFile = DLPMetaDataUtil.getInstance().getJsonPathForGlobalSettings(customerID) + File.separator + "dlp-globalsetting.json";
                if (!regenerate && ApiFactoryProvider.getFileAccessAPI().isFileExists(corpBoundaryFile)) {
                } else {
                    JSONObject jsonObject = AgentJsonService.getInstance().getGlobalJson(customerID);
                    ApiFactoryProvider.getFileAccessAPI().writeFile(corpBoundaryFile, jsonObject.toString().getBytes());
                    updateCustomerMetaDataVersionAndGenerateJSON("dlp-global-settings", customerID);
                }
            }
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "{0}: Exception while creating Global Settings JSON File : {1}", new Object[]{SOURCE_CLASS, exception});
        }
    }

    /**
     * Always rewrites the file with content from AgentJsonService and throws any failure to the
     * caller.
     */
    public void generateGlobalSettingJSON(Long customerID) throws Exception {
        String corpBoundaryFile = DLPMetaDataUtil.getInstance().getJsonPathForGlobalSettings(customerID) + File.separator + "dlp-globalsetting.json";
        JSONObject jsonObject = AgentJsonService.getInstance().getGlobalJson(customerID);
        ApiFactoryProvider.getFileAccessAPI().writeFile(corpBoundaryFile, jsonObject.toString().getBytes());
        updateCustomerMetaDataVersionAndGenerateJSON("dlp-global-settings", customerID);
    }

    /**
     * Loads both consent parameters for all customers in two calls, then creates a file only for
     * customers who lack one. The content comes from those values rather than from
     * AgentJsonService. A customer missing from either map makes parseInt receive null and throw,
     * which ends the loop for the rest.
     */
    public void generateConsentSettingJSON() {
        try {
            List<Long> customers = SMPDataProviderUtil.getCustomerList();
            HashMap<Long, String> installBrowserMap = DlpParamUtil.getDlpAllCustomerParamFromDB("installBrowserExt", customers, false);
            HashMap<Long, String> emailAuditMap = DlpParamUtil.getDlpAllCustomerParamFromDB("emailAuditConsent", customers, false);
            String consentSettingFile;
            for (Long customerID : customers) {
                consentSettingFile = DLPMetaDataUtil.getInstance().getJsonPathForGlobalSettings(customerID) + File.separator + "dlp-consentsetting.json";
                if (!ApiFactoryProvider.getFileAccessAPI().isFileExists(consentSettingFile)) {
                    JSONObject consentSettingJSON = new JSONObject();
                    // A stored value of 1 becomes the number 1 in the JSON, not the text 1.
                    consentSettingJSON.put("installBrowserExt", Integer.parseInt(installBrowserMap.get(customerID)));
                    consentSettingJSON.put("emailAuditConsent", Integer.parseInt(emailAuditMap.get(customerID)));
                    ApiFactoryProvider.getFileAccessAPI().writeFile(consentSettingFile, consentSettingJSON.toString().getBytes());
                    updateCustomerMetaDataVersionAndGenerateJSON("dlp-consent-settings",customerID);
                }
            }
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "{0}: Exception while creating Browser Extension Setting JSON File {1}", new Object[]{SOURCE_CLASS, exception});
        }
    }

    /**
     * Always overwrites with content from AgentJsonService and propagates failures.
     */
    public void generateConsentSettingJSON(Long customerID) throws Exception {
        String consentSettingFile = DLPMetaDataUtil.getInstance().getJsonPathForGlobalSettings(customerID) + File.separator + "dlp-consentsetting.json";
        JSONObject jsonObject = AgentJsonService.getInstance().getConsentSettingJSON(customerID);
        ApiFactoryProvider.getFileAccessAPI().writeFile(consentSettingFile, jsonObject.toString().getBytes());
        updateCustomerMetaDataVersionAndGenerateJSON("dlp-consent-settings", customerID);
    }

    /**
     * Updates the customer metadata entry for the key before regenerating that customer's
     * metadata. The keys passed within this class are dlp-global-settings and
     * dlp-consent-settings.
     */
    public void updateCustomerMetaDataVersionAndGenerateJSON(String metaDataKey, Long customerID) throws Exception {
        LOGGER.log(Level.INFO, "updateCustomerMetaDataVersionAndGenerateJSON method invoked");
        SoMApiFactoryProvider.getDcMetaDataAPI().addOrUpdateCustomerMeta(metaDataKey, customerID);
        SoMApiFactoryProvider.getDcMetaDataAPI().generateCustomerMetaData(customerID);
    }
}
