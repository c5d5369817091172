/*
 * Scheduled job that refreshes the adaptive event-data collection interval through
 * EventReportUtil. It does nothing when the server is in demo mode.
 */
package com.me.smp.dlp.core.tasks;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.smp.dlp.core.util.EventReportUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DlpEventCollectionIntervalUpdaterTask implements SchedulerExecutionInterface {
    private static final String SOURCECLASS = DlpEventCollectionIntervalUpdaterTask.class.getName();
    private static final Logger LOGGER = Logger.getLogger("DlpEventsLogger");
    public void executeTask(final Properties properties) {
        String sourceMethod = "executeTask";
        // Checked before anything else, so in demo mode neither the start nor the completion
        // message is logged.
        if (ApiFactoryProvider.getDemoUtilAPI().isDemoMode()) {
            LOGGER.log(Level.INFO, "Source class : : {0} , Source method : : {1} :Suspending the daily task as the demo mode is enabled", new Object[]{SOURCECLASS, sourceMethod});
            return;
        }
        LOGGER.log(Level.INFO, "Source class : : {0} , Source method : : {1} : ********** Executing Scheduled, event collection interval update task **************", new Object[]{SOURCECLASS, sourceMethod});
        try{
            // Called with a null argument.
            EventReportUtil.getInstance().upateAdaptiveEventDataCollectionInterval(null);
        }catch(Exception exception){
            // The exception is swallowed and its details are not logged. The completion message
            // below is still written.
            LOGGER.log(Level.INFO, "Source class : : {0} , Source method : : {1} : ********** Caught Exception in Scheduled, event collection interval update task **************", new Object[]{SOURCECLASS, sourceMethod});
        }
        LOGGER.log(Level.INFO, "Source class : : {0} , Source method : : {1} : ********** Completed Scheduled, event collection interval update task **************", new Object[]{SOURCECLASS, sourceMethod});
    }
}
