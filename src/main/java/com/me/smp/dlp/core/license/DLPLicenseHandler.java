/*
 * Applies license transitions for the DLP edition through ServiceHandler callbacks. migrate and
 * the first StartUp mark DLP active and switch off DC, OSD, MDM and APPCTRL. They also refresh
 * module roles, start the DLP scheduler tasks and rewrite agent and export settings. reset, when
 * the product changed, turns DLP off, turns DC, OSD and MDM back on and stops the tasks. Each
 * method logs and swallows exceptions, so a failure part way leaves earlier steps applied.
 */
package com.me.smp.dlp.core.license;

import com.me.dc.customgroup.core.SoMCustomGroupCoreUtil;
import com.me.dc.server.factory.DLPApiFactoryProvider;
import com.me.dc.server.factory.smp.SMPAPIFactoryProvider;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.common.DMApplicationHandler;
import com.me.devicemanagement.framework.server.csv.CustomerParamsHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.License;
import com.me.devicemanagement.framework.server.license.ServiceHandler;
import com.me.devicemanagement.framework.server.roles.handler.RoleHandlerImpl;
import com.me.devicemanagement.framework.server.util.EMSProductUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.message.MessageProvider;
import com.me.smp.common.util.UESParamUtil;
import com.me.smp.dlp.core.constants.DlpConstants;
import com.me.smp.dlp.core.integration.DlpAddonHandler;
import com.me.smp.dlp.core.util.DlpLicenseUtill;
import com.me.smp.dlp.core.util.DlpWebClientUtil;
import com.me.smp.dlp.core.util.ExportSettingUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DLPLicenseHandler implements ServiceHandler {
    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
    private String sourceClass = DLPLicenseHandler.class.getName();

    public void migrate(JSONObject metaData, License oldlicense, License newLicense) {
        String sourceMethod = "migrate";
        // Read outside the try, so an exception from isMSP reaches the caller.
        boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
        try {

            // Only non-MSP setups disable user logon tracking, set dlp_ro_disabled and may delete
            // dynamic custom groups for the default customer.
            if (!isMSP) {
                Long customerID = CustomerInfoUtil.getInstance().getDefaultCustomer();
                DLPApiFactoryProvider.getDLPMetaDataApi().disableUserLogonTracking(customerID);

                SyMUtil.updateSyMParameter("dlp_ro_disabled", "true");
                // equals(true) boxes to Boolean.TRUE, so only a Boolean true matches; the string
                // "true" does not. A missing key makes get throw, which skips every remaining
                // step.
                if (metaData.get("isProductChanged").equals(true)) {
                    List<Long> dynamicCGIds = SoMCustomGroupCoreUtil.getDynamicCGs();
                    SoMCustomGroupCoreUtil.getInstance().deleteDynamicCustomGroup(dynamicCGIds, customerID);
                }
            }

            // setDCModulesInExtn and role handling run after these status writes, so they see DLP
            // enabled and the other modules disabled.
            DMApplicationHandler.updateDMApplicationStatus("DLP", true);
            // Updating Status of other modules.

            DMApplicationHandler.updateDMApplicationStatus("DC", false);
            DMApplicationHandler.updateDMApplicationStatus("OSD", false);
            DMApplicationHandler.updateDMApplicationStatus("MDM", false);
            DMApplicationHandler.updateDMApplicationStatus("APPCTRL", false);

            DMApplicationHandler.setDCModulesInExtn();
            RoleHandlerImpl.getInstance().handleUserModuleRoles();

            DlpAddonHandler.getInstance().changeDLPSchedulerState(DlpConstants.SCHEDULE_TASKS, true);

            DlpLicenseUtill.getInstance().modifyAgentSettings("migrate");
            SMPAPIFactoryProvider.getUESAPI().updateHelpUrlInServerInfoProps(DlpWebClientUtil.getInstance().getServerInfo());
            ExportSettingUtil.getInstance().updateExportSettings();

        } catch (Exception ee) {
            // The exception is passed as a format argument, so only its text is logged, with no
            // stack trace.
            LOGGER.log(Level.SEVERE, "Exception in :: {0} :: sourceMethod :: {1} : : {2}", new Object[]{sourceClass, sourceMethod, ee});
        }
    }

    public void StartUp() {
        String sourceMethod = "StartUp";
        try {
            // Runs on every startup, before the one-time check.
            ApiFactoryProvider.getSearchProductSpecificHandler().updateMainIndexFile(false, "DLP startup");
            String dlpStartup = SyMUtil.getSyMParameterFromDB("DLP_STARTUP");

            // A null parameter marks the first startup. DLP_STARTUP is written first, so later
            // startups skip this block even if a later step throws.
            if (dlpStartup == null) {
                SyMUtil.updateSyMParameter("DLP_STARTUP", "true");
                SyMUtil.updateSyMParameter("dlp_ro_disabled", "true");

                Boolean val = Boolean.TRUE;
                DMApplicationHandler.updateDMApplicationStatus("DLP", true);
                // Updating Status of other modules.

                DMApplicationHandler.updateDMApplicationStatus("DC", false);
                DMApplicationHandler.updateDMApplicationStatus("OSD", false);
                DMApplicationHandler.updateDMApplicationStatus("MDM", false);
                DMApplicationHandler.updateDMApplicationStatus("APPCTRL", false);
                DMApplicationHandler.setDCModulesInExtn();

                RoleHandlerImpl.getInstance().handleUserModuleRoles();
                //delete enterprise roles for existing users.
                DMUserHandler.deleteEnterpriseRoleForExistingUsers();

                // Stores the same enabled flag that addOnPreHandling writes for states 1 and 2.
                CustomerParamsHandler.getInstance().addOrUpdateParameter("DLP_ADDON_ENABLED", val + "", CustomerInfoUtil.getInstance().getCustomerId());
                CustomerInfoUtil.setIsDLPAddonEnabledProperty(val + "");
                DlpAddonHandler.getInstance().changeDLPSchedulerState(DlpConstants.SCHEDULE_TASKS, true);
                DlpLicenseUtill.getInstance().modifyAgentSettings("migrate");
                ExportSettingUtil.getInstance().updateExportSettings();
                String msgStatus = UESParamUtil.getUESParameter("ADSYNC_NOT_SCHEDULE");
                // A missing parameter counts as true. The message is hidden and "false" is stored,
                // so later checks skip it.
                boolean value = msgStatus == null || msgStatus.equalsIgnoreCase("true") ? true : false;
                if (value) {
                    MessageProvider.getInstance().hideMessage("ADSYNC_NOT_SCHEDULE", null);
                    UESParamUtil.addOrUpdateUESParameter("ADSYNC_NOT_SCHEDULE", "false");
                }

            }
            // This check runs on every startup. After "false" has been stored, it does nothing.
            String msgStatus = UESParamUtil.getUESParameter("ADSYNC_NOT_SCHEDULE");
            boolean value = (msgStatus == null || msgStatus.equalsIgnoreCase("true")) ? true : false;
            if (value) {
                MessageProvider.getInstance().hideMessage("ADSYNC_NOT_SCHEDULE", null);
                UESParamUtil.addOrUpdateUESParameter("ADSYNC_NOT_SCHEDULE", "false");
            }
        } catch (Exception ee) {
            LOGGER.log(Level.SEVERE, "Exception in ::{0}:: sourceMethod :: {1} : {2} ", new Object[]{sourceClass, sourceMethod, ee});
        }
    }

    public void reset(JSONObject metaData, License oldLicense, License newLicense) {
        String sourceMethod = "reset";

        try {
            // Does nothing unless isProductChanged is Boolean true, and a missing key throws and
            // is logged below.
            if (metaData.get("isProductChanged").equals(true)) {

                boolean isMSP = CustomerInfoUtil.getInstance().isMSP();

                if (!isMSP) {
                    Long customerID = CustomerInfoUtil.getInstance().getDefaultCustomer();
                    DLPApiFactoryProvider.getDLPMetaDataApi().enableUserLogonTracking(customerID);
                }
                // Only DC, OSD and MDM are set back on here; resetApplicationState then runs
                // before setDCModulesInExtn.
                DMApplicationHandler.updateDMApplicationStatus("DLP", false);

                // Updating Status of other modules.

                DMApplicationHandler.updateDMApplicationStatus("DC", true);
                DMApplicationHandler.updateDMApplicationStatus("OSD", true);
                DMApplicationHandler.updateDMApplicationStatus("MDM", true);
                DMApplicationHandler.resetApplicationState();
                DMApplicationHandler.setDCModulesInExtn();

                DlpAddonHandler.getInstance().changeDLPSchedulerState(DlpConstants.SCHEDULE_TASKS, false);
                DlpLicenseUtill.getInstance().modifyAgentSettings("reset");
                // Cleared for MSP and non-MSP alike, although migrate sets it only for non-MSP
                // setups.
                SyMUtil.updateSyMParameter("dlp_ro_disabled", "false");

                // Has its own catch, so a SyMException while writing ProductCodes is logged as a
                // warning rather than through the outer severe log.
                try {
                    String mdParamName = "ProductCodes";
                    String mdParamValue = EMSProductUtil.getEMSProductCode().toString();
                    DLPApiFactoryProvider.getDLPMetaDataApi().addOrUpdateMetaDataParam(mdParamName, mdParamValue);
                } catch (SyMException se) {
                    LOGGER.log(Level.WARNING, "Sym Exception while generating meta data when domains added for DLP", se);
                }

            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception in ::{0}:: sourceMethod :: {1} : {2} ", new Object[]{sourceClass, sourceMethod, ex});
        }

    }
}
