/*
 * Handles the DLP add-on lifecycle for the add-on framework and reacts to computer changes as a
 * free add-ons listener. When the add-on state changes, addOnPreHandling regenerates the global
 * and consent settings JSON for states 1 and 2 and stores the enabled flag per customer.
 * addOnPostHandling then starts or stops the tasks in DlpConstants.SCHEDULE_TASKS, updates the
 * add-ons cache and refreshes the master meta data. One lazily created instance is shared, and
 * other classes call it to toggle schedulers and to trash DLP policies. Many interface callbacks
 * are empty or return fixed values.
 */
package com.me.smp.dlp.core.integration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.util.DCMetaDataUtil;
import com.me.dc.server.addons.listener.FreeAddOnsComputerListener;
import com.me.dc.server.addons.utils.AddOnsCacheUtil;
import com.me.dc.server.factory.SoMApiFactoryProvider;
import com.me.devicemanagement.framework.addons.AddOnConstants;
import com.me.devicemanagement.framework.addons.AddOnsApplicationHandler;
import com.me.devicemanagement.framework.server.csv.CustomerParamsHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.schedulereport.ScheduleReportUtil;
import com.me.ems.framework.featureflags.SecurityAddOnFlags;
import com.me.smp.common.util.SMPAddonUtil;
import com.me.smp.common.util.SMPPolicyUtil;
import com.me.smp.dlp.api.v1.service.DlpPolicyDeployService;
import com.me.smp.dlp.core.constants.DlpConstants;
import com.me.smp.dlp.core.filehandling.DlpSettingFileHandling;
import com.me.smp.dlp.core.util.DlpLicenseUtill;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DlpAddonHandler implements AddOnsApplicationHandler, FreeAddOnsComputerListener {
    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
    private static String sourceClass = DlpAddonHandler.class.getName();

    /**
     * Created on the first getInstance call and returned on every later call.
     */
    private static DlpAddonHandler dlpAddonHandler = null;

    public static DlpAddonHandler getInstance() {
        if (dlpAddonHandler == null) {
            dlpAddonHandler = new DlpAddonHandler();
        }
        return dlpAddonHandler;
    }

    @Override
    public boolean addOnStatusUpdated(int addOnState, JSONObject customPropertiesValue) {
        return true;
    }

    @Override
    public boolean addOnPreHandling(int addOnState, JSONObject customPropertiesValue) {
        try {
            LOGGER.log(Level.INFO, "Invoked addOnPreHandling :: DlpAddonHandler ");

            Boolean val = Boolean.FALSE;

            // States 1 and 2 set the flag to TRUE and regenerate the settings files; any other
            // state stores FALSE and regenerates nothing.
            if (addOnState == 1 || addOnState == 2) {
                val = Boolean.TRUE;
                regenerateDLPSettingsJSON();
            }

            LOGGER.log(Level.INFO, "Regenerated DLP meta Json");


            // The flag is stored as the string "true" or "false" for the current customer and
            // mirrored into the process-wide property. If settings generation threw above, neither
            // is written and the method returns false.
            CustomerParamsHandler.getInstance().addOrUpdateParameter("DLP_ADDON_ENABLED", val + "", CustomerInfoUtil.getInstance().getCustomerId());
            CustomerInfoUtil.setIsDLPAddonEnabledProperty(val + "");

            return true;
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception occurred while enabling addon", e);
            return false;
        }
    }

    @Override
    public boolean addOnPostHandling(int addOnState, JSONObject customPropertiesValue) {
        LOGGER.log(Level.INFO, "Invoked addOnPostHandling :: DlpAddonHandler ");
        // Uses customer_id from the properties when present, otherwise the current customer.
        Long customerId = customPropertiesValue.optLong("customer_id", CustomerInfoUtil.getInstance().getCustomerId());
        // Enable states start the scheduled tasks and add "EndpointDLP" to the cache, and DISABLE
        // reverses both. Any other state leaves tasks and cache untouched, but the meta data below
        // is still refreshed.
        if (addOnState == DlpConstants.ENABLE || addOnState == DlpConstants.ENABLED_FOR_SPECIFIC_RESOURCE) {
            changeDLPSchedulerState(DlpConstants.SCHEDULE_TASKS, true);
            AddOnsCacheUtil.addOrUpdateAddOnsParamsCache("EndpointDLP");
        } else if (addOnState == DlpConstants.DISABLE) {
            changeDLPSchedulerState(DlpConstants.SCHEDULE_TASKS, false);
            AddOnsCacheUtil.removeAddOnInCache("EndpointDLP");
        }

        // The handler's result is the meta-data outcome. A failed refresh reports post handling as
        // failed even though the scheduler and cache changes above are already applied.
        boolean dsMetaUpdateStatus = SMPAddonUtil.getInstance().updatedDSMetaDataFiles(customerId);
        LOGGER.log(Level.INFO, "Updated DS meta Data Status for Dlp :: {0}", new Object[]{dsMetaUpdateStatus});
        return dsMetaUpdateStatus;
    }

    @Override
    public void addOnPreHandlingRevert(int addOnState, JSONObject customPropertiesValue) {

    }

    @Override
    public void addOnPostHandlingRevert(int addOnState, JSONObject customPropertiesValue) {

    }

    @Override
    public void addOrModifyAddonsForBulkResources(JSONObject propertiesToUpdate) {

    }

    @Override
    public boolean isResourceApplicableForAddon(Long resourceID) {
        return false;
    }

    @Override
    public boolean isGroupApplicableForAddon(Long groupID) {
        return false;
    }

    @Override
    public void addAddonForResource(Long resourceID) {

    }

    @Override
    public void removeAddonForResource(Long resourceID) {

    }

    @Override
    public int getLicensedResourceCountForAddon() {
        return 0;
    }

    @Override
    public void addOnResourceLimitExceedHandling() {

    }

    @Override
    public String getAddonApplicationName() {
        return "DLP";
    }

    @Override
    public String[] getListOfApplicationRolesToBeHandled() {
        List<String> DlpRoles = DlpLicenseUtill.getInstance().getDlpRoles();
        return DlpRoles.toArray(new String[DlpRoles.size()]);
    }

    @Override
    public void generateAddonMetaFile() {
        String sourceMethod = "generateAddonMetaFile";

    }

    @Override
    public void rolesUpdated() {

    }

    /**
     * A new list is built on each call, so callers get their own copy.
     */
    @Override
    public List<String> getDependentModules() {
        List<String> dependentModules = new ArrayList<>();
        dependentModules.add("ApplicationControl");
        dependentModules.add("DeviceControl");
        return dependentModules;
    }

    @Override
    public Set<Long> getViewIdListToBeHandled() {
        return ScheduleReportUtil.getViewIdsUnderCategory(18000);
    }

    @Override
    public void computersModified(Long[] resourceIDs) {
        try {
            // Acts only when the add-on is applicable and the license type is "F", compared
            // case-insensitively.
            boolean addonState = SecurityAddOnFlags.getInstance().isAddonApplicable("EndpointDLP");
            if (addonState) {
                LOGGER.log(Level.INFO, "DLP Addon is in Active State");
                if (SecurityAddOnFlags.getInstance().getLicenseType().equalsIgnoreCase("F")) {
                    LOGGER.log(Level.INFO, "DLP Addon license state in free edition");
                    // The customer is taken from the first resource ID alone. An empty array
                    // throws here, and the exception is caught and logged below like any other.
                    Long customerId = CustomerInfoUtil.getInstance().getCustomerIDForResID(resourceIDs[0]);
                    SMPPolicyUtil.getInstance().clearAllCollectionWithoutFreeEditionCGTarget(2030, customerId);
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, " *** Exception in computerModified Method of DlpAddonHandler *** ", ex);
        }
    }

    @Override
    public boolean updateDSMetaDataFiles() {
        // If the put fails, the empty object still works, because the delegate falls back to the
        // current customer.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("customer_id", CustomerInfoUtil.getInstance().getCustomerId());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, " *** Json exception ", e);
        }
        return updatedDSMetaDataFiles(jsonObject);
    }

    @Override
    public boolean updatedDSMetaDataFiles(JSONObject propertiesToUpdate) {
        Long customerId = propertiesToUpdate.optLong("customer_id", CustomerInfoUtil.getInstance().getCustomerId());

        try {
            String addOnJSONFile = AddOnConstants.meta_FILE;

            // Stamps the shared add-on parameter with the current time and registers the generic
            // add-on meta file under the customer's data directory as customer-wise data.
            SoMApiFactoryProvider.getDcMetaDataAPI().addOrUpdateMasterMetaDataParam("addon-status-change", System.currentTimeMillis() + "", customerId);
            SoMApiFactoryProvider.getDcMetaDataAPI().addOrUpdateMasterRepository("AddOnStatusChange",
                    SoMApiFactoryProvider.getDcMetaDataAPI().getClientDataDirRelative(customerId),
                    addOnJSONFile, DCMetaDataUtil.DS_CUSTOMER_WISE_DATA, customerId);

            //Unique meta file for Dlp
            SoMApiFactoryProvider.getDcMetaDataAPI().addOrUpdateMasterMetaDataParam("dlp-addon-status-change", System.currentTimeMillis() + "", customerId);
            // The DLP file is registered as global data, and its directory comes from the call
            // without a customer ID. Each timestamp comes from its own currentTimeMillis call, so
            // the two values can differ.
            SoMApiFactoryProvider.getDcMetaDataAPI().addOrUpdateMasterRepository("DLPAddOnStatusChange", SoMApiFactoryProvider.getDcMetaDataAPI().getClientDataDirRelative(), "dlp-meta.json", DCMetaDataUtil.DS_GLOBAL_DATA, customerId);
            // Runs after both registrations so the generated master meta data includes them. Only
            // SyMException is caught here; other exceptions reach the caller.
            SoMApiFactoryProvider.getDcMetaDataAPI().generateMasterMetaData(customerId);
            return true;
        } catch (SyMException e) {
            LOGGER.log(Level.SEVERE, " *** Exception while updating meta - SyMException *** ", e);
            return false;
        }
    }

    /**
     * Applies the same state to each task name in array order; an empty array changes nothing.
     */
    public void changeDLPSchedulerState(String[] taskList, Boolean state) {
        for (String task : taskList) {
            ApiFactoryProvider.getSchedulerAPI().setSchedulerState(state, task);
        }
    }

    public void trashDLPPolicies(Long customerID) {
        try {
            List policyIDs = new ArrayList();

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Policy"));
            selectQuery.addSelectColumn(Column.getColumn("Policy", "POLICY_ID"));
            // The query filters on POLICY_TYPE only, with no customer condition; customerID is
            // used only by the delete call.
            selectQuery.setCriteria(new Criteria(Column.getColumn("Policy", "POLICY_TYPE"), "DataLossPrevention", 0));
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);

            if (dataObject != null && !dataObject.isEmpty()) {
                policyIDs = DBUtil.getColumnValuesAsList(dataObject.getRows("Policy"), "POLICY_ID");
            }

            // Delete runs only when at least one policy ID was found. Any exception is logged and
            // not rethrown.
            if (policyIDs != null && !policyIDs.isEmpty()) {
                DlpPolicyDeployService.getInstance().deletePolicy(policyIDs, customerID);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, " *** Exception in trashDLPPolicies Method of DlpAddonHandler *** ", ex);
        }
    }

    /**
     * Global settings are generated before consent settings. An exception here propagates to
     * addOnPreHandling, which returns false without storing the flag.
     */
    private void regenerateDLPSettingsJSON() {
        String sourceMethod = "regenerateDLPSettingsJSON";
        //Generate Global and Consent Settings JSON.
        DlpSettingFileHandling.getInstance().generateGlobalSettingJSON();
        DlpSettingFileHandling.getInstance().generateConsentSettingJSON();
        LOGGER.log(Level.INFO, "{0} : {1} ::Settings JSON's generated.", new Object[]{sourceClass, sourceMethod});
    }
}
