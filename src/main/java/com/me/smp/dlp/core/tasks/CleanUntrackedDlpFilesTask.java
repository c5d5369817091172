/*
 * Scheduled job that removes DLP keyword and fingerprint rule files that no data rule of a
 * customer still points to. One lookup loads dependency rows for every customer at once. For each
 * customer, the loop walks that customer's CustomRuleDetails rows and, for each rule ID, collects
 * file locations from the matching KeywordRules and FingerPrintDocumentRules rows. It then passes
 * each list to removeUnassociatedFiles with type 2 or 3. Any exception ends the whole run, so
 * later customers are not processed.
 */
package com.me.smp.dlp.core.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.smp.dlp.core.filehandling.DLPDataClassFileHandling;
import com.me.smp.dlp.core.util.DataClassificationUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Scheduled task for cleaning up un tracked files related to DLP.
 *
 */
public class CleanUntrackedDlpFilesTask implements SchedulerExecutionInterface {

    private static final String SOURCECLASS = CleanUntrackedDlpFilesTask.class.getName();
    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");

    /**
     * Execute task for DLP delete untracked files.
     *
     * @param props the task properties
     */
    @Override
    public void executeTask(final Properties props) {
        String sourceMethod = "executeTask";
        LOGGER.log(Level.INFO, " {0} : {1} : ********** DLP delete untracked file task **************",
                new Object[]{SOURCECLASS, sourceMethod});
        try {
            List<Long> customerIdList = CustomerInfoUtil.getInstance().getCustomerIdList();
            // Loaded once for all customers, so the loop below filters this one result in memory
            // instead of querying again for each customer.
            DataObject dataObject = DataClassificationUtil.getInstance().getDLPDependencyFileLocation(null, customerIdList);
            for (Long customerId : customerIdList) {
                // New lists for each customer, so locations used by one customer never protect
                // another customer's files.
                List<String> keywordDependencyFileLocations = new ArrayList<>();
                List<String> fingerprintDependencyFileLocations = new ArrayList<>();
                // When nothing was loaded, both lists stay empty, but removeUnassociatedFiles is
                // still called for this customer with those empty lists.
                if (dataObject != null && !dataObject.isEmpty()) {
                    Criteria custIDCriteria = new Criteria(new Column("CustomRuleDetails", "CUSTOMER_ID"), customerId, 0);
                    // Only this customer's rules are walked; their DATARULE_ID values link to the
                    // keyword and fingerprint rows.
                    Iterator itr = dataObject.getRows("CustomRuleDetails", custIDCriteria);
                    while (itr.hasNext()) {
                        Row row = (Row) itr.next();
                        Long ruleId = (Long) row.get("DATARULE_ID");
                        Criteria keywordCriteria = new Criteria(new Column("KeywordRules", "DATARULE_ID"), ruleId, 0);
                        Iterator keywordItr = dataObject.getRows("KeywordRules", keywordCriteria);
                        while (keywordItr.hasNext()) {
                            // A row with a null KEYWORD_FILE_LOCATION makes toString throw, and
                            // the catch below then stops the task for all remaining customers.
                            keywordDependencyFileLocations.add(((Row) keywordItr.next()).get("KEYWORD_FILE_LOCATION").toString());
                        }

                        Criteria fingerPrintCriteria = new Criteria(new Column("FingerPrintDocumentRules", "DATARULE_ID"), ruleId, 0);
                        Iterator fingerpirntItr = dataObject.getRows("FingerPrintDocumentRules", fingerPrintCriteria);
                        while (fingerpirntItr.hasNext()) {
                            fingerprintDependencyFileLocations.add(((Row) fingerpirntItr.next()).get("FINGERPRINT_FILE_LOCATION").toString());
                        }
                    }
                }
                // 2 = keyword rule files, 3 = fingerprint rule files
                DLPDataClassFileHandling.getInstance().removeUnassociatedFiles(customerId, 2, keywordDependencyFileLocations);
                // Runs only after the keyword call returns normally; an exception there skips this
                // call.
                DLPDataClassFileHandling.getInstance().removeUnassociatedFiles(customerId, 3, fingerprintDependencyFileLocations);
            }
        }catch(Exception ex) {
            // The exception itself is not logged, only the fact that the run failed.
            LOGGER.log(Level.INFO, "{0} : {1} : Unable to perform DLP delete untracked file task", new Object[] {SOURCECLASS, sourceMethod});
        }
        // Written after both success and failure, because the catch does not return.
        LOGGER.log(Level.INFO, "{0} : {1} : ********** DLP delete untracked file task **************", new Object[] {SOURCECLASS, sourceMethod});
    }
}
