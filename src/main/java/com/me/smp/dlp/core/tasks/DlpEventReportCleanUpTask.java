/*
 * Daily scheduled job that applies event-audit retention for each customer that has event audit
 * settings. It runs only while the DLP add-on is enabled and demo mode is off. For customers with
 * archiving enabled, it archives event and email audit data, deletes archived files and cleans the
 * database; for the others it only cleans the database. It also records, once per customer, how
 * many days after the first policy the stored event count reached DlpConstants.MAX_EVENT_LIMIT.
 * Finally it calls EventReportUtil.cleanDlpEvents.
 */
package com.me.smp.dlp.core.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.me.dc.server.factory.DLPApiFactoryProvider;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.common.constants.AuditSettingConstants;
import com.me.smp.dlp.core.constants.DlpConstants;
import com.me.smp.dlp.core.dataprovider.dlp.EventAuditDataProvider;
import com.me.smp.dlp.core.service.handler.EventAuditReportHandler;
import com.me.smp.dlp.core.util.DlpParamUtil;
import com.me.smp.dlp.core.util.EventReportUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class DlpEventReportCleanUpTask implements SchedulerExecutionInterface {

    private static final String SOURCE_CLASS = DlpEventReportCleanUpTask.class.getName();
    private static final Logger LOGGER = Logger.getLogger("DlpEventsLogger");

    @Override
    public void executeTask(Properties props) {
        String sourceMethod = "executeTask";
        LOGGER.log(java.util.logging.Level.INFO, "{0} {1} **********Event Data Archive Daily Tasks**************", new Object[]{SOURCE_CLASS, sourceMethod});

        EventAuditDataProvider eventAuditDataProvider = EventAuditDataProvider.getInstance();
        EventAuditReportHandler eventAuditReportHandler = EventAuditReportHandler.getInstance();
        try {
            if (!CustomerInfoUtil.isDLPAddonEnabled()) {
                LOGGER.log(java.util.logging.Level.INFO, "{0} {1} Suspending the daily task as the DLP Addon is Disabled", new Object[]{SOURCE_CLASS, sourceMethod});
                // This return and the one below skip the completion log at the end of the method,
                // because that log sits after the try/catch.
                return;
            }
            if (ApiFactoryProvider.getDemoUtilAPI().isDemoMode()) {
                LOGGER.log(java.util.logging.Level.INFO, "{0} {1} Suspending the daily task as the demo mode is enabled", new Object[]{SOURCE_CLASS, sourceMethod});
                return;
            }
            // Taken once, so every customer in this run is cleaned against the same reference
            // time.
            long currentTime = System.currentTimeMillis();
            // Keys are customer IDs, and each value is parsed as a long and passed as the second
            // argument to the cleanup calls.
            Properties eventAuditSettingProps = eventAuditDataProvider.getEventAuditSettings();

            // Each customer's entry must hold a "path" value, which is read below as the archive
            // target.
            HashMap<Long, HashMap<String, Object>> archiveCustomerMap = DLPApiFactoryProvider.getDLPMetaDataApi().getArchiveSettings(AuditSettingConstants.DLP_EVENT_DATA_ARCHIVE_MODULE_ID);
            // Filled only for customers whose event count reached the limit in this run, then
            // saved in one batch.
            HashMap<Long, String> auditMetrackMap =  new HashMap<>();

            if (eventAuditSettingProps != null && eventAuditSettingProps.size() > 0) {

                // A key that is not a Long throws ClassCastException, which the catch logs. The
                // rest of the task, including cleanDlpEvents, is then skipped.
                List<Long> customerIds = eventAuditSettingProps.keySet().stream().map(cxId -> (Long) cxId).collect(Collectors.toList());
                HashMap<Long, String> firstPolicyMap = DlpParamUtil.getDlpAllCustomerParamFromDB("fistPolicyCreationTime", customerIds, true);
                HashMap<Long, String> limitReachedMap = DlpParamUtil.getDlpAllCustomerParamFromDB("limitReachedDayCount", customerIds, true);

                for (Long customerID : customerIds) {
                    // Order for archived customers: archive event data, delete archived event
                    // files (false), archive email data, delete archived email files (true), then
                    // database cleanup.
                    if (archiveCustomerMap.size() > 0 && DLPApiFactoryProvider.getDLPMetaDataApi().isArchiveEnabled(archiveCustomerMap, customerID)) {
                        HashMap<String, Object> archiveMap = archiveCustomerMap.get(customerID);

                        eventAuditReportHandler.archiveEventAuditReportAndDBCleanup(customerID, Long.parseLong(eventAuditSettingProps.get(customerID).toString()), currentTime, archiveMap.get("path").toString());
                        eventAuditReportHandler.deleteArchivedEventFiles(customerID, currentTime, archiveMap,false);
                        eventAuditReportHandler.archiveEmailAuditReportAndDBCleanup(customerID, Long.parseLong(eventAuditSettingProps.get(customerID).toString()), currentTime, archiveMap.get("path").toString());
                        eventAuditReportHandler.deleteArchivedEventFiles(customerID, currentTime, archiveMap,true);

                        eventAuditReportHandler.eventAuditReportDBCleanup(customerID, Long.parseLong(eventAuditSettingProps.get(customerID).toString()), currentTime);
                    }
                    // Evaluated again rather than by else. This also covers an empty archive map,
                    // where the check above is skipped by its size test.
                    if (!DLPApiFactoryProvider.getDLPMetaDataApi().isArchiveEnabled(archiveCustomerMap, customerID)) {
                            eventAuditReportHandler.eventAuditReportDBCleanup(customerID, Long.parseLong(eventAuditSettingProps.get(customerID).toString()), currentTime);
                    }
                    // Only customers with a first-policy time and no stored day count qualify, so
                    // the day count is recorded at most once per customer.
                    if (firstPolicyMap.get(customerID) != null && limitReachedMap.get(customerID)==null ) {

                        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ResFileAudit"));
                        query.addJoin(new Join("ResFileAudit", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
                        Criteria criteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0);
                        query.setCriteria(criteria);

                        // Counts this customer's ResFileAudit rows through the join to Resource on
                        // RESOURCE_ID.
                        if(DBUtil.getRecordCount(query, "ResFileAudit", "FILE_AUDIT_ID")>=DlpConstants.MAX_EVENT_LIMIT.intValue()){
                            // Whole days since the first policy, with integer division dropping
                            // partial days. For example, a policy created 10.9 days ago gives
                            // 941,760,000 / 86,400,000 = 10.
                            Long noOfDays=(SyMUtil.getCurrentTimeInMillis()-Long.parseLong(firstPolicyMap.get(customerID)))/(24*60*60*1000);
                            auditMetrackMap.put(customerID,Long.toString(noOfDays));
                        }
                    }
                }
                // Called even when the map is empty, once all customers have been processed.
                DlpParamUtil.updateDlpAllCustomerParam("limitReachedDayCount", auditMetrackMap);
            }
            // Runs even when no event audit settings exist, but not after an exception or an early
            // return.
            EventReportUtil.getInstance().cleanDlpEvents();
        } catch (Exception ex) {
            LOGGER.log(java.util.logging.Level.SEVERE, " {0} {1} Unable to perform daily file audit tasks :: {2}", new Object[]{SOURCE_CLASS, sourceMethod, ex.getMessage()});
        }
        // Logged after normal completion and after a caught exception.
        LOGGER.log(java.util.logging.Level.INFO, "{0} {1} **********File Audit Daily Task Completed**************", new Object[]{SOURCE_CLASS, sourceMethod});
    }
}
