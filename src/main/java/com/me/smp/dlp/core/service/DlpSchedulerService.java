/*
 * Registers the recurring DLP scheduler jobs, each under its own fixed name: policy status updates
 * every 300 seconds, event report cleanup every 24 hours, a weekly cleanup of unassociated files,
 * an event collection interval update every 6 hours and a data classification repository sync
 * every 24 hours. Each public method first asks the scheduler API whether a schedule of that name
 * exists and returns if so. Otherwise it builds a property map naming the task class, creates the
 * schedule, then enables or disables it according to the add-on flags. getDate and getNumber build
 * the MM/dd/yyyy start date that the weekly job uses.
 */
package com.me.smp.dlp.core.service;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerConstants;
import com.me.ems.framework.featureflags.SecurityAddOnFlags;
import com.me.smp.dataclassengine.core.task.DataClassificationEngineSyncTask;
import com.me.smp.dlp.core.constants.DlpConstants;
import com.me.smp.dlp.core.tasks.CleanUntrackedDlpFilesTask;
import com.me.smp.dlp.core.tasks.DlpEventCollectionIntervalUpdaterTask;
import com.me.smp.dlp.core.tasks.DlpEventReportCleanUpTask;
import com.me.smp.dlp.core.tasks.DlpPolicyStatusUpdator;

import java.util.Calendar;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DlpSchedulerService {
    /**
     * Lazily created shared instance; the class holds no other state, so every method acts only
     * through the scheduler API.
     */
    private static DlpSchedulerService dlpSchedulerService = null;
    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
    
    public static DlpSchedulerService getInstance() {
        if ( dlpSchedulerService == null) {
            dlpSchedulerService = new DlpSchedulerService();
        }
        return dlpSchedulerService;
    }

    /**
     * Zero-pads a value to two digits for the date string: 7 gives "07" and 12 gives "12"; the
     * initial "00" is overwritten on every path.
     */
    private static String getNumber(int num){
        String number = "00";
        if(num < 10){
            number = "0"+num;
        }
        else{
            number = String.valueOf(num);
        }
        return number;
    }
    
    //this scheduler updates the status of the deployed dlp policies every 300 seconds
    public void policyStatusUpdateTask() {

        // The early return makes repeated calls harmless: an existing schedule is neither
        // recreated nor has its enabled state re-evaluated here.
        if (ApiFactoryProvider.getSchedulerAPI().isScheduleCreated("DLPPolicyStatusUpdateTask")) {
            return;
        }
        String workEngineId = "DLPPolicyStatusUpdateTask";
		// Each task uses its own operationType, which is put into the map as a string.
		int operationType = 10011;
		HashMap schedulerProps = new HashMap();
		// One identifier serves as work engine, workflow and scheduler name, and it is the same
		// name later passed to isScheduleCreated and setSchedulerState.
		schedulerProps.put("workEngineId", workEngineId);
		schedulerProps.put("workflowName", workEngineId);
		schedulerProps.put("schedulerName", workEngineId);
		schedulerProps.put("operationType", String.valueOf(operationType));
		schedulerProps.put("taskName", "DLPPolicyStatusUpdateTask");
		schedulerProps.put("className", DlpPolicyStatusUpdator.class.getCanonicalName());
		schedulerProps.put("description", "scheduled to execute every 300 seconds to update the dlp deployed policy status");
		// With schType Hourly the interval comes from timePeriod and unitOfTime, here 300 seconds,
		// and skip_missed_schedule is set to true.
		schedulerProps.put("schType", "Hourly");
		schedulerProps.put("timePeriod", "300");
		schedulerProps.put("unitOfTime", "seconds");
		schedulerProps.put("skip_missed_schedule", "true");
		// The schedule must exist before setSchedulerState, which addresses it only by name.
		ApiFactoryProvider.getSchedulerAPI().createScheduler(schedulerProps);
        Boolean isAddOnApplicable = SecurityAddOnFlags.getInstance().isAddonApplicable("EndpointDLP");
        // Enabled only when the EndpointDLP add-on is applicable and CustomerInfoUtil reports the
        // DLP add-on as enabled; otherwise the schedule is still created but left disabled.
        Boolean state = (isAddOnApplicable && CustomerInfoUtil.isDLPAddonEnabled()) ? SchedulerConstants.ENABLE : SchedulerConstants.DISABLE;
        ApiFactoryProvider.getSchedulerAPI().setSchedulerState(state, "DLPPolicyStatusUpdateTask");
    }
    
    //This scheduler cleans up cumulated event report data every 24 hours
    public void eventReportCleanUpTask() {

        // Same create-once guard as the status task; this job's interval is 24 hours, expressed
        // through timePeriod and unitOfTime.
        if (ApiFactoryProvider.getSchedulerAPI().isScheduleCreated("DLPEventReportCleanUp")) {
            return;
        }
        String workEngineId = "DLPEventReportCleanUp";
		int operationType = 10013;
        HashMap schedulerProps = new HashMap();
		schedulerProps.put("workEngineId", workEngineId);
		schedulerProps.put("workflowName", workEngineId);
		schedulerProps.put("schedulerName", workEngineId);
		schedulerProps.put("operationType", String.valueOf(operationType));
		schedulerProps.put("taskName", "DLPEventReportCleanUp");
		schedulerProps.put("className", DlpEventReportCleanUpTask.class.getCanonicalName());
		schedulerProps.put("description", "scheduled to clean up cumulated event report data");
		schedulerProps.put("schType", "Hourly");
		schedulerProps.put("timePeriod", String.valueOf(24));
		schedulerProps.put("unitOfTime", "hours");
		schedulerProps.put("skip_missed_schedule", "true");
		ApiFactoryProvider.getSchedulerAPI().createScheduler(schedulerProps);
        Boolean isAddOnApplicable = SecurityAddOnFlags.getInstance().isAddonApplicable("EndpointDLP");
        Boolean state = (isAddOnApplicable && CustomerInfoUtil.isDLPAddonEnabled()) ? SchedulerConstants.ENABLE : SchedulerConstants.DISABLE;
        ApiFactoryProvider.getSchedulerAPI().setSchedulerState(state, "DLPEventReportCleanUp");
    }
    
    //this scheduler cleans up unassociated Dlp files once a week
    public void unAssociatedFileCleanUpTask(){

        if (ApiFactoryProvider.getSchedulerAPI().isScheduleCreated("CleanUntrackedDLPFiles")) {
            return;
        }
        // A weekly schedule takes a start date instead of an interval: today's date in MM/dd/yyyy
        // is used, together with a daysOfWeek value of 5 and a fire time of 18:00:00.
        String date = getDate();
        String workEngineId = "CleanUntrackedDLPFiles";
		int operationType = 10014;
		HashMap schedulerProps = new HashMap();
		schedulerProps.put("workEngineId", workEngineId);
		schedulerProps.put("workflowName", workEngineId);
		schedulerProps.put("schedulerName", workEngineId);
		schedulerProps.put("operationType", String.valueOf(operationType));		
		schedulerProps.put("taskName", "CleanUntrackedDLPFiles");
		schedulerProps.put("className", CleanUntrackedDlpFilesTask.class.getCanonicalName());
		schedulerProps.put("description", "scheduled to clean up unassociated DLP files");
		schedulerProps.put("schType", "Weekly");
		schedulerProps.put("daysOfWeek", String.valueOf(5));
		schedulerProps.put("time", "18:00:00");
        schedulerProps.put("date", date);
		// Unlike the hourly jobs, this weekly schedule sets no skip_missed_schedule entry.
		ApiFactoryProvider.getSchedulerAPI().createScheduler(schedulerProps);
        Boolean isAddOnApplicable = SecurityAddOnFlags.getInstance().isAddonApplicable("EndpointDLP");
        Boolean state = (isAddOnApplicable && CustomerInfoUtil.isDLPAddonEnabled()) ? SchedulerConstants.ENABLE : SchedulerConstants.DISABLE;
        ApiFactoryProvider.getSchedulerAPI().setSchedulerState(state, "CleanUntrackedDLPFiles");

    }
    
    //this scheduler adaptively updates the audit data collection intervals every 6 hours
    public void eventCollectionIntervalUpdateTask(){

        if (ApiFactoryProvider.getSchedulerAPI().isScheduleCreated("DLPEventCollectionIntervalUpdate")) {
            return;
        }
        getDate();
        String workEngineId = "DLPEventCollectionIntervalUpdate";
		int operationType = 10015;
		HashMap schedulerProps = new HashMap();
		schedulerProps.put("workEngineId", workEngineId);
		schedulerProps.put("workflowName", workEngineId);
		schedulerProps.put("schedulerName", workEngineId);
		schedulerProps.put("operationType", String.valueOf(operationType));
		schedulerProps.put("taskName", "DLPEventCollectionIntervalUpdate");
		schedulerProps.put("className", DlpEventCollectionIntervalUpdaterTask.class.getCanonicalName());
		schedulerProps.put("description", "scheduled to adaptively update audit data collection intervals");
		schedulerProps.put("schType", "Hourly");
		// Runs every 6 hours, with missed runs skipped as for the other hourly jobs.
		schedulerProps.put("timePeriod", "6");
		schedulerProps.put("unitOfTime", "hours");
		schedulerProps.put("skip_missed_schedule", "true");
		ApiFactoryProvider.getSchedulerAPI().createScheduler(schedulerProps);
		Boolean isAddOnApplicable = SecurityAddOnFlags.getInstance().isAddonApplicable("EndpointDLP");
        Boolean state = (isAddOnApplicable && CustomerInfoUtil.isDLPAddonEnabled()) ? SchedulerConstants.ENABLE : SchedulerConstants.DISABLE;
        ApiFactoryProvider.getSchedulerAPI().setSchedulerState(state, "DLPEventCollectionIntervalUpdate");
    }
    
    //this scheduler syncs the data classification repository every 24 hours
    public void dataClassificationRepoSyncTask(){

        // The DLP_CRAWLER_SYNC_TASK constant supplies every name here, so the existence check,
        // creation and state change all refer to the same schedule.
        if (ApiFactoryProvider.getSchedulerAPI().isScheduleCreated(DlpConstants.DLP_CRAWLER_SYNC_TASK)) {
            return;
        }
        // Unlike the other tasks, this property map gets no operationType entry.
        HashMap schedulerProps = new HashMap();
        schedulerProps.put("workEngineId", DlpConstants.DLP_CRAWLER_SYNC_TASK);
        schedulerProps.put("workflowName", DlpConstants.DLP_CRAWLER_SYNC_TASK);
        schedulerProps.put("schedulerName", DlpConstants.DLP_CRAWLER_SYNC_TASK);
        schedulerProps.put("taskName", DlpConstants.DLP_CRAWLER_SYNC_TASK);
        schedulerProps.put("className", DataClassificationEngineSyncTask.class.getCanonicalName());
        schedulerProps.put("description", "scheduled to sync the data classification repository every 24 hours");
        schedulerProps.put("schType", "Hourly");
        schedulerProps.put("timePeriod", "24");
        schedulerProps.put("unitOfTime", "hours");
        schedulerProps.put("skip_missed_schedule", "true");
        ApiFactoryProvider.getSchedulerAPI().createScheduler(schedulerProps);
        Boolean isAddOnApplicable = SecurityAddOnFlags.getInstance().isAddonApplicable("EndpointDLP");
        Boolean state = (isAddOnApplicable && CustomerInfoUtil.isDLPAddonEnabled()) ? SchedulerConstants.ENABLE : SchedulerConstants.DISABLE;
        ApiFactoryProvider.getSchedulerAPI().setSchedulerState(state, DlpConstants.DLP_CRAWLER_SYNC_TASK);
    }
    
    //Get the current system date as MM/dd/yyyy for the schedule
    private String getDate(){
        Calendar c   =   null;
        c = Calendar.getInstance();
        String dd    =  getNumber(c.get(Calendar.DAY_OF_MONTH));
        String mn    =   getNumber((c.get(Calendar.MONTH))+1);
        int yyyy     =   (c.get(Calendar.YEAR));
        String date  =   mn+"/"+dd+"/"+yyyy;
        LOGGER.log(Level.FINE, "Date for task {0}", date);
        return date;
    }
}
