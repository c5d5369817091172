/*
 * Lets other modules delete DLP policies, change agent settings and switch the DLP scheduler
 * through the DLPAPIFACTORY interface, passing each call straight to a DLP utility singleton.
 */
package com.me.smp.dlp.api.v1.controller;

import com.me.dc.server.factory.smp.DLPAPIFACTORY;
import com.me.smp.dlp.core.constants.DlpConstants;
import com.me.smp.dlp.core.integration.DlpAddonHandler;
import com.me.smp.dlp.core.util.DlpLicenseUtill;
import com.me.smp.dlp.core.util.DlpPolicyUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DlpInternalController implements DLPAPIFACTORY {

    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
    private String sourceClass = DlpInternalController.class.getName();

    @Override
    public Boolean deleteDLPPolicy(List<Long> policyIDs, Long customerID) {
        String sourceMethod = "deleteDLPPolicy";
        Boolean status = Boolean.FALSE;
        try {
            // Any exception is logged and reported as false, so callers see a failed delete rather
            // than an exception.
            status = DlpPolicyUtil.getInstance().deleteDlpPolicy(policyIDs, customerID);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "{0} {1} Exception while deleteDLPPolicy of DLP config : {2}", new Object[]{sourceClass, sourceMethod, ex});
        }
        return status;
    }

    @Override
    public void modifyAgentSettings(String migrate) {
        DlpLicenseUtill.getInstance().modifyAgentSettings(migrate);
    }

    @Override
    public void changeDlpSchedulerState(boolean status) {
        // The requested state is applied to the task set named by DlpConstants.SCHEDULE_TASKS.
        DlpAddonHandler.getInstance().changeDLPSchedulerState(DlpConstants.SCHEDULE_TASKS, status);
    }
}
