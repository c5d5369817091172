/*
 * Runs one data classification sync in two stages. It first downloads the repository metadata file
 * and syncs the additional rules module from XML. Only if that stage succeeded or was already
 * current does it sync the data classifications module from SQL. Per-stage results are kept as
 * static crawler params, and the overall status and times as crawler params that the service
 * reads. executeTask sets both a static in-memory flag and the DLP_DB_UPDATE_RUNNING param, and
 * executeNow's finally block clears both; a failed diff sync can request and schedule a full sync.
 */
package com.me.smp.dataclassengine.core.task;

import com.adventnet.sym.server.crawler.DBCrawlerSyncUtil;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.dataclassengine.api.v1.service.DataClassificationEngineService;
import com.me.smp.dataclassengine.core.handler.DlpSyncHandler;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DataClassificationEngineSyncTask implements SchedulerExecutionInterface {

	public static final String TASK_NAME = "DataClassificationEngineCRSSync";
	public static final String ADDITIONAL_RULES_SYNC = "DLP_ADDITIONAL_RULES_SYNC";
	public static final String DATA_CLASS_SYNC = "DLP_DATA_CLASS_SYNC";
	public static final String SUCCESS = "success";
	public static final String FAILURE = "failure";
	public static final String UPTODATE = "uptoDate";
	public static final String DLP_FULL_SYNC_REQ = "DLP_FULL_SYNC_REQ";
	public static final String LAST_DLP_SYNC_STATUS = "LastDlpSyncStatus";
	public static final String LAST_DLP_SYNC_TIME = "LastDLPSyncTime";
	public static final String LAST_DLP_SUCCESS_TIME = "DlpDBUpdateSuccessTime";
	public static final String DLP_DB_UPDATE_RUNNING = "DLP_DB_UPDATE_RUNNING";
	/**
	 * This flag is shared by all instances and read by the service to refuse overlapping runs.
	 * DLP_DB_UPDATE_RUNNING is its stored counterpart, which the service checks to resume an
	 * unfinished run.
	 */
	private static boolean isUpdating = false;
	public String sourceClass = DataClassificationEngineSyncTask.class.getName();
	static final Logger LOGGER = Logger.getLogger("DlpCrsLogger");

	public static boolean isUpdateRunning() {
		return isUpdating;
	}

	public static void setUpdateRunning() {
		isUpdating = true;
	}

	@Override
	public void executeTask(Properties taskProps) {
		// The param is written before any sync work so that a run stopped partway leaves it set
		// for ifInterruptDLPDBUpdate.
		DBCrawlerSyncUtil.updateStaticCrawlerParam(DataClassificationEngineSyncTask.DLP_DB_UPDATE_RUNNING, "true");
		isUpdating = true;
		String sourceMethod = "executeTask";
		LOGGER.log(Level.INFO, "************************    DLP SYNC STARTS    ************************");
		boolean fullSync = false;
		// A request left by an earlier run makes this a full sync. The request is deleted only
		// when the data classification stage ends with success or up to date.
		String action = DBCrawlerSyncUtil.getStaticCrawlerParam("DLP_FULL_SYNC_REQ");
		if (action != null && action.equalsIgnoreCase("true")) {
			fullSync = true;
			LOGGER.log(Level.INFO, "Initiating fullSync for the module :: DataClassificationEngine");
		}
		executeNow(fullSync);
		LOGGER.log(Level.INFO, "************************    DLP SYNC ENDS    ************************");
	}

	private void executeNow(boolean fullSync) {
		// The value stays -1 if an exception comes before the download, so the finally block then
		// schedules no follow-up full sync.
		int crsDownloadStatus = -1;
		try {
			final Properties dlpProperties = new Properties();
			// The same properties object is reused for the second stage, which changes the module
			// name and file type and drops definitionName.
			dlpProperties.put("baseurl", ApiFactoryProvider.getUtilAccessAPI().getCrsBaseUrl());
			dlpProperties.put("crsFile", "dlp-crs/crs-meta-data.xml");
			dlpProperties.put("baseFolder", "dataclassrepo");
			dlpProperties.put("syncFileType", "xml");
			dlpProperties.put("moduleKeyName", "additional-rules");
			dlpProperties.put("definitionName", "additionalrulesgunzip");

			final DlpSyncHandler syncHandler = new DlpSyncHandler();
			syncHandler.addSyncProperties(dlpProperties);
			syncHandler.downloadDirectoryCleanUp();
			// The time is recorded before the download, so it marks the latest attempt even when
			// that attempt fails.
			DBCrawlerSyncUtil.updateCrawlerParam(LAST_DLP_SYNC_TIME, SyMUtil.getCurrentTimeWithDate());
			crsDownloadStatus = syncHandler.downloadCRSFile();
			// Any non-zero download result records failure and skips both stages.
			if (crsDownloadStatus == 0) {
				int syncStatus;
				boolean failedStatus = false;
				// Result codes are 0 for success, 1 for already up to date, and 102 for a result
				// that records nothing; any other value is a failure. For example, 1 stores
				// "uptoDate" and still runs the second stage. 102 skips the second stage without
				// marking failure, so LastDlpSyncStatus keeps its previous value.
				syncStatus = syncHandler.synchronizeModule(fullSync);
				if (syncStatus == 0) {
					DBCrawlerSyncUtil.updateStaticCrawlerParam(DataClassificationEngineSyncTask.ADDITIONAL_RULES_SYNC, "success");
				} else if (syncStatus == 1) {
					DBCrawlerSyncUtil.updateStaticCrawlerParam(DataClassificationEngineSyncTask.ADDITIONAL_RULES_SYNC, "uptoDate");
				} else if (syncStatus != 102) {
					failedStatus = true;
					DBCrawlerSyncUtil.updateStaticCrawlerParam(DataClassificationEngineSyncTask.ADDITIONAL_RULES_SYNC, "failure");
				}
				if (syncStatus == 0 || syncStatus == 1) {
					dlpProperties.remove("definitionName");
					dlpProperties.put("moduleKeyName", "data-classifications");
					dlpProperties.put("decryptionKey", "<DECRYPTION_KEY>");
					dlpProperties.put("syncFileType", "sql");
					syncHandler.addSyncProperties(dlpProperties);
					syncStatus = syncHandler.synchronizeModule(fullSync);

					if (syncStatus == 0) {
						DBCrawlerSyncUtil.updateStaticCrawlerParam(DataClassificationEngineSyncTask.DATA_CLASS_SYNC, "success");
						DBCrawlerSyncUtil.deleteStaticCrawlerParam(DataClassificationEngineSyncTask.DLP_FULL_SYNC_REQ);
						DBCrawlerSyncUtil.updateCrawlerParam(LAST_DLP_SYNC_STATUS, "success");
						DBCrawlerSyncUtil.updateCrawlerParam(LAST_DLP_SUCCESS_TIME, SyMUtil.getCurrentTimeWithDate());
					} else if (syncStatus == 1) {
						DBCrawlerSyncUtil.updateStaticCrawlerParam(DataClassificationEngineSyncTask.DATA_CLASS_SYNC, "uptoDate");
						DBCrawlerSyncUtil.deleteStaticCrawlerParam(DataClassificationEngineSyncTask.DLP_FULL_SYNC_REQ);
						DBCrawlerSyncUtil.updateCrawlerParam(LAST_DLP_SYNC_STATUS, "uptoDate");
					} else if (syncStatus != 102) {
						DBCrawlerSyncUtil.updateStaticCrawlerParam(DataClassificationEngineSyncTask.DATA_CLASS_SYNC, "failure");
						DBCrawlerSyncUtil.updateCrawlerParam(LAST_DLP_SYNC_STATUS, "failure");
						// request a full sync on the next run
						if (syncStatus == -3) {
							DBCrawlerSyncUtil.updateStaticCrawlerParam(DataClassificationEngineSyncTask.DLP_FULL_SYNC_REQ, "true");
						}
					}
				} else if (failedStatus) {
					DBCrawlerSyncUtil.updateStaticCrawlerParam(DataClassificationEngineSyncTask.DATA_CLASS_SYNC, "failure");
					DBCrawlerSyncUtil.updateCrawlerParam(LAST_DLP_SYNC_STATUS, "failure");
				}
			} else {
				DBCrawlerSyncUtil.updateCrawlerParam(LAST_DLP_SYNC_STATUS, "failure");
				LOGGER.log(Level.WARNING, "Failed to download crs-meta-data.xml");
			}
			// The download directory is cleared again here, but not when an exception skipped to
			// the catch block.
			syncHandler.downloadDirectoryCleanUp();
		} catch (Exception exception) {
			// An exception ends both stages, and only LastDlpSyncStatus is set to failure; the
			// per-stage params keep whatever was last written.
			LOGGER.log(Level.SEVERE, "Caught Exception while DLP crawler sync {0}", exception);
			try {
				DBCrawlerSyncUtil.updateCrawlerParam(LAST_DLP_SYNC_STATUS, "failure");
			} catch (Exception statusException) {
				LOGGER.log(Level.SEVERE, "Exception while updating DLP sync status {0}", statusException);
			}
		} finally {
			// The flag is cleared before the follow-up check so that updateDataClassificationRepo
			// does not answer "alreadyInProgress" to the run this block schedules.
			isUpdating = false;
			DBCrawlerSyncUtil.deleteStaticCrawlerParam(DLP_DB_UPDATE_RUNNING);
			// When fullSync is false, the request was not "true" at the start, so in this code a
			// "true" here comes from this run's -3 result. For example, a diff sync gets -3, the
			// request becomes "true", and a new run is scheduled whose executeTask reads the
			// request and does a full sync.
			String action = DBCrawlerSyncUtil.getStaticCrawlerParam("DLP_FULL_SYNC_REQ");
			// a failed diff sync that requested a full sync starts it right away
			if (!fullSync && crsDownloadStatus == 0 && action != null && action.equalsIgnoreCase("true")) {
				try {
					// The scheduled run is asynchronous, so this run returns without waiting. If
					// that full sync fails, it schedules no further run because its fullSync is
					// true.
					HashMap res = DataClassificationEngineService.updateDataClassificationRepo();
					if (res.get("status").equals("started")) {
						LOGGER.log(Level.INFO, "Diff Sync Failure Full sync Initiated");
					}
				} catch (DCAPIException e) {
					LOGGER.log(Level.SEVERE, "Exception while initiating full sync");
				}
			}
		}
	}
}
