/*
 * Starts data classification repository syncs and reports their state, using the task's in-memory
 * running flag to refuse overlapping starts. The asynchronous path hands the task to the
 * scheduler's "syncPool", while the synchronous path runs it on the calling thread. Results that
 * the task stores as crawler params are read back and mapped to API status strings.
 */
package com.me.smp.dataclassengine.api.v1.service;

import com.adventnet.sym.server.crawler.DBCrawlerSyncUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.dataclassengine.core.task.DataClassificationEngineSyncTask;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DataClassificationEngineService {

    private static final Logger LOGGER = Logger.getLogger("DlpCrsLogger");

    public static HashMap updateDataClassificationRepo() throws DCAPIException {

        HashMap status = new HashMap();
        try {
            boolean isUpdating = DataClassificationEngineSyncTask.isUpdateRunning();
            if (!isUpdating) {
                HashMap taskInfoMap = new HashMap();
                taskInfoMap.put("taskName", "DataClassificationEngineCRSSync");
                // The run is scheduled one second after the current time.
                taskInfoMap.put("schedulerTime", System.currentTimeMillis() + 1000L);
                ApiFactoryProvider.getSchedulerAPI().executeAsynchronously(DataClassificationEngineSyncTask.class.getCanonicalName(), taskInfoMap, new Properties(), "syncPool");
                // The flag is set here as well as in executeTask, so a status query or second
                // request made before the scheduler starts the task already sees the sync as
                // running.
                DataClassificationEngineSyncTask.setUpdateRunning();
                status.put("status", "started");
            } else {
                status.put("status", "alreadyInProgress");
            }
            return status;

        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "exception while trying to sync DataClassificationEngine repository", ex);
        }
        // This line is reached only after an exception has been logged, because the success paths
        // return inside the try.
        throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Data Classification Engine Sync ");

    }
    
    /**
     * executeTask stores DLP_DB_UPDATE_RUNNING as "true" and its finally block deletes it, so a
     * remaining "true" means a run started without reaching that cleanup. That run is repeated
     * synchronously here, and any DCAPIException is logged rather than thrown.
     */
    public static void ifInterruptDLPDBUpdate(){
    	try {
    		String runningInterrupt = DBCrawlerSyncUtil.getStaticCrawlerParam(DataClassificationEngineSyncTask.DLP_DB_UPDATE_RUNNING);
    		if(runningInterrupt != null && runningInterrupt.equalsIgnoreCase("true")){
    			updateDataClassificationRepoSynchronous();
    		}
    	} catch (DCAPIException ex) {
    		LOGGER.log(Level.SEVERE, "exception while trying to sync interrupted DLP DB update", ex);
    	}
    }

    /**
     * While a run is active the status is "progress". Otherwise the stored status is used: a
     * missing value becomes "failure", "uptoDate" becomes "success", and stored "success" or
     * "failure" pass through unchanged.
     */
    public HashMap getUpdatedTime() {
        HashMap hashMap = new HashMap();
        String syncTime = DBCrawlerSyncUtil.getCrawlerParam(DataClassificationEngineSyncTask.LAST_DLP_SYNC_TIME);
        boolean isUpdating = DataClassificationEngineSyncTask.isUpdateRunning();
        String status;
        if(isUpdating) {
        	status = "progress";
        } else {
        	status = DBCrawlerSyncUtil.getCrawlerParam(DataClassificationEngineSyncTask.LAST_DLP_SYNC_STATUS);
        	if(status == null) {
                status = "failure";
            } else if(status.equals(DataClassificationEngineSyncTask.UPTODATE)) {
                status = "success";
            }
        }
        hashMap.put("LastDlpSyncTime", syncTime);
        hashMap.put("syncStatus", status);
        return hashMap;
    }
    
	/**
	 * This call blocks until the task ends and returns "started" afterwards whatever the outcome,
	 * since executeNow catches its own exceptions.
	 */
	public static HashMap updateDataClassificationRepoSynchronous()	throws DCAPIException {

		HashMap status = new HashMap();
		try {
			boolean isUpdating = DataClassificationEngineSyncTask.isUpdateRunning();
			if (!isUpdating) {
				DataClassificationEngineSyncTask dlpSyncTask = new DataClassificationEngineSyncTask();
				// executeTask sets and clears the running flag itself
				dlpSyncTask.executeTask(new Properties());
				status.put("status", "started");
			} else {
				status.put("status", "alreadyInProgress");
			}
			return status;

		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "exception while trying to sync DataClassificationEngine repository", ex);
		}
		throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,"Data Classification Engine Sync ");

	}
}
