/*
 * Scheduled task that calls DlpResourcePolicyUtil.updatePolicyStatusFailedByTime to update policy
 * statuses. It runs only on the DLP product or when the "ondemanddeployment" parameter is true.
 */
package com.me.smp.dlp.core.tasks;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.smp.dlp.core.util.DlpParamUtil;
import com.me.smp.dlp.core.util.DlpResourcePolicyUtil;

import java.util.Properties;
import java.util.logging.Logger;

public class DlpPolicyStatusUpdator implements SchedulerExecutionInterface {

    private static final String SOURCE_CLASS = DlpPolicyStatusUpdator.class.getName();

    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");

    @Override
    public void executeTask(Properties props) {
        String sourceMethod = "executeTask";

        // Boolean.valueOf returns false for a null or non-"true" string, so a missing parameter
        // skips the task outside the DLP product.
        if (!CustomerInfoUtil.isDLPProduct() && !(Boolean.valueOf(DlpParamUtil.getDlpParameter("ondemanddeployment")))) {
            LOGGER.log(java.util.logging.Level.INFO, "DLP policy status updater task is skipped as on-demand deployment is disable");
            return;
        }

        LOGGER.log(java.util.logging.Level.INFO, "{0} : {1} : ********** DLP 5 min once Policy Updator Task **************", new Object[]{SOURCE_CLASS, sourceMethod});

        try {
            // A failure here is logged as WARNING together with the exception, and the completion
            // message is still written.
            DlpResourcePolicyUtil.getInstance().updatePolicyStatusFailedByTime();
        } catch (Exception ex) {
            LOGGER.log(java.util.logging.Level.WARNING, "{0} : {1} : Unable to perform 5 min once dlp policy updator task {2}", new Object[]{SOURCE_CLASS, sourceMethod, ex});
        }
        LOGGER.log(java.util.logging.Level.INFO, "{0} : {1} : ********** DLP 5 min once Policy Updator Task Completed **************", new Object[]{SOURCE_CLASS, sourceMethod});
    }
}
