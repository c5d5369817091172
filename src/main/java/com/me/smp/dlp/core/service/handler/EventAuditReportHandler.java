/*
 * Archives and purges old DLP audit records for one customer, covering file audits in ResFileAudit
 * and email audits in EmailDLP. The two archive entry points first count the matching rows and
 * turn that count into a number of batches. Each batch reads one page of rows older than the
 * cutoff, renders them as CSV lines, writes a file named after the customer, the latest event date
 * and the batch index, and then deletes the written audits by ID. The cleanup entry point deletes
 * old rows of both kinds without writing any file, and deleteArchivedEventFiles removes CSV
 * archives older than a retention period. Every method catches and logs its own exceptions, so a
 * failed step does not stop the steps after it.
 */
package com.me.smp.dlp.core.service.handler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.common.constants.AuditSettingConstants;
import com.me.smp.dlp.core.constants.DlpConstants;
import com.me.smp.dlp.core.constants.DlpFalsePositiveConstants;

import java.io.File;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps no state between calls apart from the shared instance. Each database helper opens its own
 * connection and closes it in a finally block.
 */
public class EventAuditReportHandler {

    /**
     * Shared instance, created lazily by getInstance on its first call.
     */
    public static EventAuditReportHandler eventAuditReportHandler = null;
    private static Logger logger = Logger.getLogger("DlpAddonLogger");

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static EventAuditReportHandler getInstance() {
        if (eventAuditReportHandler == null) {
            eventAuditReportHandler = new EventAuditReportHandler();
        }
        return eventAuditReportHandler;
    }

    /**
     * Deletes CSV archives of one customer that are older than archiveMap's "daysToRetain" days,
     * counted back from currentTime. It looks in the EventAuditData or EmailAuditData subfolder of
     * archiveMap's "path". Nothing is deleted if either key is missing or if the retention is zero
     * or null. A non-numeric retention value throws, and the catch logs it.
     */
    public void deleteArchivedEventFiles(Long customerId, Long currentTime, HashMap<String, Object> archiveMap, Boolean isEmail) {
        try {
            // The prefix matches the file names built in generateEventAuditArchiveFile and
            // generateEmailAuditArchiveFile. It ends with the customer ID and the underscore after
            // it, so only that customer's archives are matched.
            String filePrefix = isEmail ? "EmailAudit_" + customerId + "_" : "EventAudit_" + customerId + "_";
            // Both settings must be present as keys. A key that is present but mapped to null
            // falls back to the defaults on the next lines.
            if (archiveMap != null && archiveMap.containsKey("path") && archiveMap.containsKey("daysToRetain")) {
                String path = archiveMap.get("path") != null ? archiveMap.get("path").toString() : "";
                // Appends the same subfolder names that the archive writers add when they are
                // given a non-blank path.
                path = path + File.separator + (isEmail ? "EmailAuditData" : "EventAuditData");
                // A null retention becomes 0, which turns the deletion off at the check below.
                Integer daysToRetain = archiveMap.get("daysToRetain") != null ? Integer.parseInt(archiveMap.get("daysToRetain").toString()) : 0;
                if (!path.isEmpty() && daysToRetain > 0) {
                    // The cutoff is in epoch milliseconds. For example, a retention of 7 days
                    // gives currentTime minus 7 × 86,400,000 = 604,800,000 ms. Files older than
                    // that are candidates for deletion.
                    long beforeNDays = currentTime - (daysToRetain * 24 * 60 * 60 * 1000L);
                    if (ApiFactoryProvider.getFileAccessAPI().isFileExists(path)) {
                        // Asks the file API for the "csv" files in the folder that are older than
                        // the cutoff. Each returned name is passed unchanged to deleteFile.
                        ArrayList<String> fileNames = ApiFactoryProvider.getFileAccessAPI().getAllOldFilesList(path, null, beforeNDays, "csv");
                        for (String fileName : fileNames) {
                            if (fileName.contains(filePrefix)) {
                                ApiFactoryProvider.getFileAccessAPI().deleteFile(fileName);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while deleting archive file : ", ex);
        }
    }

    /**
     * Archives the customer's allowed and self-overridden file audits that are older than the
     * cutoff, then removes them from the database. The cutoff is currentTime minus (days − 1)
     * days. With days = 1 the cutoff is currentTime itself. With days = 30 it is 29 × 86,400,000
     * ms earlier. The method returns false only for exceptions thrown here, such as during the
     * count. Failures inside a batch are logged by the batch helper and leave the result true.
     */
    public boolean archiveEventAuditReportAndDBCleanup(long customerID, long days, long currentTime, String filePath) {
        boolean status = true;
        try {
            // Page size. Each batch reads at most 20 joined rows before the re-read that completes
            // the picked audits.
            Integer batchCount = 20;
            // Stays 0 for every batch. Each batch deletes what it archived, so the next unarchived
            // rows move to the front of the result.
            Integer start = 0;
            long beforeNDays = currentTime - ((days - 1L) * 24L * 60L * 60L * 1000L);
            // The count is of joined audit and file rows, not of distinct audits. It can therefore
            // call for more batches than the audits need. A batch that finds no rows writes
            // nothing and deletes nothing.
            Integer datavolume = eventDataVolumeToBeArchived(beforeNDays, customerID);
            // Integer division plus one. For example, 45 rows give 45 / 20 + 1 = 3 batches, and 0
            // rows still give 1 batch.
            Integer batches = (datavolume / batchCount) + 1;
            for (int i = 0; i < batches; i++) {
                // The batch index only appears in the file name. It keeps files written for the
                // same customer and the same date from overwriting each other.
                generateEventAuditArchiveFile(i, start, batchCount, beforeNDays, customerID, filePath);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while archiving up EventAuditReport : ", ex);
            status = false;
        }
        return status;
    }

    /**
     * Email counterpart of the file-audit archiver. It uses the same cutoff arithmetic and
     * batching, filters on EMAIL_SENT_TIME, and writes into EmailAuditData.
     */
    public boolean archiveEmailAuditReportAndDBCleanup(long customerID, long days, long currentTime, String filePath) {
        boolean status = true;
        try {
            Integer batchCount = 20;
            Integer start = 0;
            long beforeNDays = currentTime - ((days - 1L) * 24L * 60L * 60L * 1000L);
            // Counts EmailDLP rows joined to their EventFiles rows, so an email with three
            // attachment rows adds three to the count.
            Integer datavolume = emailDataVolumeToBeArchived(beforeNDays, customerID);
            Integer batches = (datavolume / batchCount) + 1;
            for (int i = 0; i < batches; i++) {
                generateEmailAuditArchiveFile(i, start, batchCount, beforeNDays, customerID, filePath);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while archiving up EmailAuditReport : ", ex);
            status = false;
        }
        return status;
    }

    /**
     * Deletes old file audits and then old email audits of the customer without archiving them.
     * Both use the same cutoff, currentTime minus (days − 1) days. Unlike the archive path, this
     * path applies no event-type filter and no EventFiles join, so every audit before the cutoff
     * is removed.
     */
    public boolean eventAuditReportDBCleanup(long customerID, long days, long currentTime) {
        boolean status = true;
        try {
            Integer batchCount = 20;
            Integer start = 0;
            long beforeNDays = currentTime - ((days - 1L) * 24L * 60L * 60L * 1000L);
            // Counts every ResFileAudit row of the customer before the cutoff. This is the same
            // selection getEventAuditData pages through, so the batch count fits the rows being
            // deleted. For example, 41 rows give 3 batches.
            Integer dataVolume = eventDataVolumeToBeCleaned(beforeNDays, customerID);
            Integer batches = (dataVolume / batchCount) + 1;
            for (int i = 0; i < batches; i++) {
                // Each call fetches up to 20 IDs from offset 0 and deletes them, so the following
                // call sees the next rows.
                deleteEventAudit(i, start, batchCount, beforeNDays, customerID);
            }
            // The email count is taken only after the file-audit loop has finished. Both loops
            // share the batch size and the offset.
            dataVolume = emailDataVolumeToBeCleaned(beforeNDays, customerID);
            batches = (dataVolume / batchCount) + 1;
            for (int i = 0; i < batches; i++) {
                deleteEmailAudit(i, start, batchCount, beforeNDays, customerID);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while cleaning up AuditReport : ", ex);
            status = false;
        }
        return status;
    }

    /**
     * Writes one batch of file audits to CSV and then deletes those audits. A null or blank path
     * uses the default archive path constant as it is, without adding the EventAuditData
     * subfolder. When the page is empty, no file is written and nothing is deleted.
     */
    private void generateEventAuditArchiveFile(int batch, int start, int limit, Long beforeNDays, Long customerID, String path) {
        try {
            String filePath = ((path != null) && (!path.trim().isEmpty())) ? path + File.separator + "EventAuditData" : AuditSettingConstants.DLP_EVENT_ARCHIVE_DEFAULT_PATH;
            Map dataMap = getArchiveEventAuditData(start, limit, beforeNDays, customerID);
            String fileContent = dataMap.get("content") != null ? dataMap.get("content").toString() : null;
            // The name has the form EventAudit_<customer>_<dd_MM_yyyy of the latest
            // EVENT_TIME>_<batch>.csv. If the read failed and returned an empty map, the missing
            // "maximumEventTime" makes toString throw. The catch then logs the error and skips the
            // batch.
            String fileName = "EventAudit_" + customerID + "_" + getMaxEventDate(Long.parseLong(dataMap.get("maximumEventTime").toString())) + "_" + batch + ".csv";
            if (fileContent != null && !fileContent.isEmpty()) {
                // The text is encoded with the platform default charset. The deletion below runs
                // only if this write returns without throwing.
                ApiFactoryProvider.getFileAccessAPI().writeFile(filePath + File.separator + fileName, fileContent.getBytes());
                Set<Long> processedAuditIds = dataMap.get("processedAuditIds") != null ? (HashSet) dataMap.get("processedAuditIds") : new HashSet();
                // Deletes the audits whose rows were just written, using the IDs gathered while
                // the CSV was built.
                deleteArchievedAuditData(processedAuditIds, false);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while generating archive file for EventAuditReport : ", ex);
        }
    }

    /**
     * Email counterpart of the file-audit batch writer. It writes
     * EmailAudit_<customer>_<date>_<batch>.csv into EmailAuditData, or into the default email
     * archive path when the path is blank.
     */
    private void generateEmailAuditArchiveFile(int batch, int start, int limit, Long beforeNDays, Long customerID, String path) {
        try {
            String filePath = ((path != null) && (!path.trim().isEmpty())) ? path + File.separator + "EmailAuditData" : AuditSettingConstants.DLP_EMAIL_ARCHIVE_DEFAULT_PATH;
            Map dataMap = getArchiveEmailAuditData(start, limit, beforeNDays, customerID);
            String fileContent = dataMap.get("content") != null ? dataMap.get("content").toString() : null;
            String fileName = "EmailAudit_" + customerID + "_" + getMaxEventDate(Long.parseLong(dataMap.get("maximumEventTime").toString())) + "_" + batch + ".csv";
            if (fileContent != null && !fileContent.isEmpty()) {
                ApiFactoryProvider.getFileAccessAPI().writeFile(filePath + File.separator + fileName, fileContent.getBytes());
                // The ID set comes from the email converter and holds the distinct EMAIL_DETAIL_ID
                // values in this file.
                Set<Long> processedAuditIds = dataMap.get("processedAuditIds") != null ? (HashSet) dataMap.get("processedAuditIds") : new HashSet();
                deleteArchievedAuditData(processedAuditIds, true);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while generating archive file for EmailAuditReport : ", ex);
        }
    }

    /**
     * One cleanup batch for file audits. It reads a page of IDs and deletes them with no archive
     * step. If the read fails, it gets back whatever IDs were collected before the failure, which
     * may be none.
     */
    private void deleteEventAudit(int batch, int start, int limit, Long beforeNDays, Long customerID) {
        try {
            Set<Long> processedAuditIds = getEventAuditData(start, limit, beforeNDays, customerID);
            deleteArchievedAuditData(processedAuditIds, false);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while generating archive file for EventAuditReport : ", ex);
        }
    }

    /**
     * One cleanup batch for email audits. It pages EMAIL_DETAIL_ID values and deletes them the
     * same way as the file-audit batch.
     */
    private void deleteEmailAudit(int batch, int start, int limit, Long beforeNDays, Long customerID) {
        try {
            Set<Long> processedAuditIds = getEmailAuditData(start, limit, beforeNDays, customerID);
            deleteArchievedAuditData(processedAuditIds, true);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while generating archive file for EmailAuditReport : ", ex);
        }
    }

    /**
     * Deletes rows by primary ID through the persistence layer. isEmail selects
     * EmailDLP.EMAIL_DETAIL_ID; otherwise ResFileAudit.FILE_AUDIT_ID is used. All IDs go into one
     * IN criterion, so one call removes the whole batch.
     */
    private void deleteArchievedAuditData(Set<Long> auditIds, Boolean isEmail) {
        try {
            Criteria criteria = isEmail ? new Criteria(Column.getColumn("EmailDLP", "EMAIL_DETAIL_ID"), auditIds.toArray(), QueryConstants.IN) : new Criteria(Column.getColumn("ResFileAudit", "FILE_AUDIT_ID"), auditIds.toArray(), QueryConstants.IN);
            SyMUtil.getPersistence().delete(criteria);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while deleting the AuditReport data (deleteArchievedAuditData) : ", ex);
        }
    }

    /**
     * Returns the IDs of one page of the customer's file audits older than the cutoff, starting at
     * offset start and holding at most limit rows. The join to Resource is needed only for the
     * CUSTOMER_ID filter.
     */
    private Set<Long> getEventAuditData(int start, int limit, Long beforeNDays, Long customerID) {
        Set<Long> auditIds = new HashSet();
        DataSet ds = null;
        Connection con = null;
        try {
            RelationalAPI relAPI = RelationalAPI.getInstance();
            con = relAPI.getConnection();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ResFileAudit"));
            selectQuery.addJoin(new Join("ResFileAudit", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            selectQuery.addSelectColumn(Column.getColumn("ResFileAudit", "FILE_AUDIT_ID"));
            // The comparison is strict, so an audit whose time equals the cutoff is kept.
            Criteria criteria = new Criteria(Column.getColumn("ResFileAudit", "EVENT_TIME"), beforeNDays, QueryConstants.LESS_THAN);
            criteria = criteria.and(new Criteria(new Column("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
            selectQuery.setCriteria(criteria);
            selectQuery.setRange(new Range(start, limit));
            ds = relAPI.executeQuery(selectQuery, con);
            if (ds != null) {
                while (ds.next()) {
                    // The value is cast to Long, which relies on the framework returning the ID
                    // column as a Long.
                    auditIds.add((Long) ds.getValue("FILE_AUDIT_ID"));
                }
            }
            ds.close();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while getting  EventAuditReport DO : ", ex);
        } finally {
            try {
                if (con != null) {
                    con.close();
                }

                if (ds != null) {
                    ds.close();
                }
            } catch (Exception e) {
            }
        }
        return auditIds;
    }

    /**
     * Email counterpart of the ID pager. It filters on EMAIL_SENT_TIME below the cutoff and on the
     * customer, and returns EMAIL_DETAIL_ID values.
     */
    private Set<Long> getEmailAuditData(int start, int limit, Long beforeNDays, Long customerID) {
        Set<Long> auditIds = new HashSet();
        DataSet ds = null;
        Connection con = null;
        try {
            RelationalAPI relAPI = RelationalAPI.getInstance();
            con = relAPI.getConnection();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EmailDLP"));
            selectQuery.addJoin(new Join("EmailDLP", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            selectQuery.addSelectColumn(Column.getColumn("EmailDLP", "EMAIL_DETAIL_ID"));
            Criteria criteria = new Criteria(Column.getColumn("EmailDLP", "EMAIL_SENT_TIME"), beforeNDays, QueryConstants.LESS_THAN);
            criteria = criteria.and(new Criteria(new Column("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
            selectQuery.setCriteria(criteria);
            selectQuery.setRange(new Range(start, limit));
            ds = relAPI.executeQuery(selectQuery, con);
            if (ds != null) {
                while (ds.next()) {
                    auditIds.add((Long) ds.getValue("EMAIL_DETAIL_ID"));
                }
            }
            ds.close();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while getting  EmailAuditReport DO : ", ex);
        } finally {
            try {
                if (con != null) {
                    con.close();
                }

                if (ds != null) {
                    ds.close();
                }
            } catch (Exception e) {
            }
        }
        return auditIds;
    }

    /**
     * Builds the CSV content for one archive batch of file audits. It returns a map with
     * "content", "processedAuditIds" and "maximumEventTime". Both queries run on the same
     * connection. If the first query fails, the map returned is empty.
     */
    private Map getArchiveEventAuditData(int start, int limit, Long beforeNDays, Long customerID) {
        Map archiveDataMap = new HashMap();
        DataSet ds = null;
        Connection con = null;
        try {
            RelationalAPI relAPI = RelationalAPI.getInstance();
            con = relAPI.getConnection();
            SelectQuery selectQuery = getEventAuditReportQuery();
            Criteria criteria = new Criteria(Column.getColumn("ResFileAudit", "EVENT_TIME"), beforeNDays, QueryConstants.LESS_THAN);
            criteria = criteria.and(new Criteria(new Column("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
            // Only allowed and self-override events are archived. The CSV writer labels exactly
            // these two types.
            criteria = criteria.and(new Criteria(new Column("ResFileAudit", "EVENT_TYPE"), new Long[]{DlpFalsePositiveConstants.ALLOWED, DlpFalsePositiveConstants.OVERRIDE_SELF}, QueryConstants.IN));
            // Restricts the result to file rows with a null EMAIL_DETAIL_ID. The archive count
            // query uses the same filter.
            criteria = criteria.and(new Criteria(new Column("EventFiles", "EMAIL_DETAIL_ID"), null, QueryConstants.EQUAL));
            selectQuery.setCriteria(criteria);
            // The range counts joined rows, not audits. The sort on FILE_AUDIT_ID keeps each
            // audit's rows together. For example, if audit A has 3 file rows and audit B has 25,
            // the page holds A's 3 rows and 17 of B's rows, and the re-read then returns all 28.
            selectQuery.setRange(new Range(start, limit));
            ds = relAPI.executeQuery(selectQuery, con);
            // This result is used only for its audit IDs. When the ID set is not empty, the map
            // built from the re-read replaces it.
            archiveDataMap = getArchiveEventAuditData(ds);
            ds.close();
            // The page only picks the audits. They are read again without the range, so every
            // file row of each picked audit is written before the audit is deleted.
            Set<Long> pageAuditIds = (Set<Long>) archiveDataMap.get("processedAuditIds");
            if (pageAuditIds != null && !pageAuditIds.isEmpty()) {
                SelectQuery auditQuery = getEventAuditReportQuery();
                // The ID filter is added to the page criteria, so the re-read keeps the time,
                // customer, event-type and email filters.
                auditQuery.setCriteria(criteria.and(new Criteria(Column.getColumn("ResFileAudit", "FILE_AUDIT_ID"), pageAuditIds.toArray(), QueryConstants.IN)));
                ds = relAPI.executeQuery(auditQuery, con);
                archiveDataMap = getArchiveEventAuditData(ds);
                ds.close();
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while getting  EventAuditReport DO : ", ex);
        } finally {
            try {
                if (con != null) {
                    con.close();
                }

                if (ds != null) {
                    ds.close();
                }
            } catch (Exception e) {
            }
        }
        return archiveDataMap;
    }

    /**
     * Email counterpart of the batch reader. It applies the same two-step page-then-re-read
     * approach to EmailDLP rows and their EventFiles rows.
     */
    private Map getArchiveEmailAuditData(int start, int limit, Long beforeNDays, Long customerID) {
        Map archiveDataMap = new HashMap();
        DataSet ds = null;
        Connection con = null;
        try {
            RelationalAPI relAPI = RelationalAPI.getInstance();
            con = relAPI.getConnection();
            SelectQuery selectQuery = getEmailAuditReportQuery();
            Criteria criteria = new Criteria(Column.getColumn("EmailDLP", "EMAIL_SENT_TIME"), beforeNDays, QueryConstants.LESS_THAN);
            criteria = criteria.and(new Criteria(new Column("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
            // No null EMAIL_DETAIL_ID filter is needed here, because the report query joins
            // EventFiles on EMAIL_DETAIL_ID.
            criteria = criteria.and(new Criteria(new Column("EmailDLP", "EVENT_TYPE"), new Long[]{DlpFalsePositiveConstants.ALLOWED, DlpFalsePositiveConstants.OVERRIDE_SELF}, QueryConstants.IN));
            selectQuery.setCriteria(criteria);
            selectQuery.setRange(new Range(start, limit));
            ds = relAPI.executeQuery(selectQuery, con);
            archiveDataMap = getArchiveEmailAuditData(ds);
            ds.close();
            // The page only picks the emails. They are read again without the range, so every
            // attachment row of each picked email is written before the email is deleted.
            Set<Long> pageEmailIds = (Set<Long>) archiveDataMap.get("processedAuditIds");
            if (pageEmailIds != null && !pageEmailIds.isEmpty()) {
                SelectQuery emailQuery = getEmailAuditReportQuery();
                // Adds the picked email IDs to the same criteria, so every attachment row of those
                // emails is read again.
                emailQuery.setCriteria(criteria.and(new Criteria(Column.getColumn("EmailDLP", "EMAIL_DETAIL_ID"), pageEmailIds.toArray(), QueryConstants.IN)));
                ds = relAPI.executeQuery(emailQuery, con);
                archiveDataMap = getArchiveEmailAuditData(ds);
                ds.close();
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while getting  EmailAuditReport DO : ", ex);
        } finally {
            try {
                if (con != null) {
                    con.close();
                }

                if (ds != null) {
                    ds.close();
                }
            } catch (Exception e) {
            }
        }
        return archiveDataMap;
    }

    /**
     * Turns the joined file-audit rows into CSV lines. The columns are audit ID, resource name,
     * user, boundary type label, boundary value, raw EVENT_TIME, action label, file name and
     * justification. It also collects the distinct audit IDs and the largest EVENT_TIME. If a row
     * fails to convert, the catch leaves the map empty.
     */
    private Map getArchiveEventAuditData(DataSet ds) {
        HashMap archiveDataMap = new HashMap();
        String data = null;
        // Starts at 0. An empty dataset keeps this value, but no file is written for empty
        // content, so that date is never used.
        Long maximumEventTime = 0L;
        Set<Long> auditIds = new HashSet();
        try {
            StringBuilder stringBuilder = new StringBuilder();
            if (ds != null) {
                while (ds.next()) {
                    stringBuilder = this.appendValueTrailingComma(stringBuilder, ds.getValue("FILE_AUDIT_ID"), false);
                    stringBuilder = this.appendValueTrailingComma(stringBuilder, ds.getValue("NAME"), false);
                    stringBuilder = this.appendValueTrailingComma(stringBuilder, ds.getValue("USER"), false);
                    // Replaces the numeric boundary code with the entry that
                    // DlpConstants.BOUNDARY_TYPE holds for it.
                    stringBuilder = this.appendValueTrailingComma(stringBuilder, DlpConstants.BOUNDARY_TYPE.get(Long.parseLong(ds.getValue("BOUNDARY_TYPE").toString())), false);
                    stringBuilder = this.appendValueTrailingComma(stringBuilder, ds.getValue("BOUNDARY_VALUE"), false);
                    stringBuilder = this.appendValueTrailingComma(stringBuilder, ds.getValue("EVENT_TIME"), false);
                    // Action label: ALLOWED gives "Allowed". OVERRIDE_SELF gives "Business
                    // Override" when a justification is joined, and "False Positive Override" when
                    // none is. Any other type would write no column, but the archive query admits
                    // only these two types.
                    if (Long.parseLong(ds.getValue("EVENT_TYPE").toString()) == DlpFalsePositiveConstants.ALLOWED) {
                        stringBuilder = this.appendValueTrailingComma(stringBuilder, "Allowed", false);
                    } else if (Long.parseLong(ds.getValue("EVENT_TYPE").toString()) == DlpFalsePositiveConstants.OVERRIDE_SELF) {
                        if (ds.getValue("JUSTICATION_VALUE") != null) {
                            stringBuilder = this.appendValueTrailingComma(stringBuilder, "Business Override", false);
                        } else {
                            stringBuilder = this.appendValueTrailingComma(stringBuilder, "False Positive Override", false);
                        }
                    }
                    stringBuilder = this.appendValueTrailingComma(stringBuilder, ds.getValue("FILE_NAME"), false);
                    // Last column, which ends the line. A justification of "Others" writes the
                    // free-text OVERRIDE_COMMENT instead. Any other justification writes its own
                    // value, and no justification writes "--".
                    if (ds.getValue("JUSTICATION_VALUE") != null) {
                        if (ds.getValue("JUSTICATION_VALUE").toString().equals("Others")) {
                            stringBuilder = this.appendValueTrailingComma(stringBuilder, ds.getValue("OVERRIDE_COMMENT"), true);
                        } else {
                            stringBuilder = this.appendValueTrailingComma(stringBuilder, ds.getValue("JUSTICATION_VALUE"), true);
                        }
                    } else {
                        stringBuilder = this.appendValueTrailingComma(stringBuilder, "--", true);
                    }
                    // The set removes duplicates, since an audit with several files produces one
                    // row per file.
                    auditIds.add((Long) ds.getValue("FILE_AUDIT_ID"));
                    // Keeps the latest EVENT_TIME of the batch. It gives the date in the archive
                    // file name.
                    if (Long.parseLong(ds.getValue("EVENT_TIME").toString()) > maximumEventTime) {
                        maximumEventTime = Long.parseLong(ds.getValue("EVENT_TIME").toString());
                    }
                }
            }
            // The map is filled only after every row has been converted. An exception in the loop
            // therefore returns an empty map rather than partial content.
            data = stringBuilder.toString();
            archiveDataMap.put("content", data);
            archiveDataMap.put("processedAuditIds", auditIds);
            archiveDataMap.put("maximumEventTime", maximumEventTime);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while converting  EventAuditReport DS to String : ", ex);
        }
        return archiveDataMap;
    }

    /**
     * Email counterpart of the CSV converter. The columns are email ID, resource name, subject,
     * user, attachments, raw EMAIL_SENT_TIME, body, from, to, action label, BCC, CC and
     * justification. It also collects the distinct email IDs and the latest sent time.
     */
    private Map getArchiveEmailAuditData(DataSet ds) {
        HashMap archiveDataMap = new HashMap();
        String data = null;
        Long maximumEventTime = 0L;
        Set<Long> auditIds = new HashSet();
        try {
            StringBuilder stringBuilder = new StringBuilder();
            if (ds != null) {
                while (ds.next()) {
                    stringBuilder = this.appendValueTrailingComma(stringBuilder, ds.getValue("EMAIL_DETAIL_ID"), false);
                    stringBuilder = this.appendValueTrailingComma(stringBuilder, ds.getValue("NAME"), false);
                    stringBuilder = this.appendValueTrailingComma(stringBuilder, ds.getValue("EMAIL_SUBJECT"), false);
                    stringBuilder = this.appendValueTrailingComma(stringBuilder, ds.getValue("USER"), false);
                    stringBuilder = this.appendValueTrailingComma(stringBuilder, ds.getValue("ATTACHMENTS"), false);
                    stringBuilder = this.appendValueTrailingComma(stringBuilder, ds.getValue("EMAIL_SENT_TIME"), false);
                    stringBuilder = this.appendValueTrailingComma(stringBuilder, ds.getValue("EMAIL_BODY"), false);
                    stringBuilder = this.appendValueTrailingComma(stringBuilder, ds.getValue("EMAIL_FROM"), false);
                    stringBuilder = this.appendValueTrailingComma(stringBuilder, ds.getValue("EMAIL_TO"), false);
                    // Uses the same labelling as the file-audit converter: "Allowed", "Business
                    // Override" when a justification is present, and "False Positive Override"
                    // otherwise.
                    if (Long.parseLong(ds.getValue("EVENT_TYPE").toString()) == DlpFalsePositiveConstants.ALLOWED) {
                        stringBuilder = this.appendValueTrailingComma(stringBuilder, "Allowed", false);
                    } else if (Long.parseLong(ds.getValue("EVENT_TYPE").toString()) == DlpFalsePositiveConstants.OVERRIDE_SELF) {
                        if (ds.getValue("JUSTICATION_VALUE") != null) {
                            stringBuilder = this.appendValueTrailingComma(stringBuilder, "Business Override", false);
                        } else {
                            stringBuilder = this.appendValueTrailingComma(stringBuilder, "False Positive Override", false);
                        }
                    }
                    stringBuilder = this.appendValueTrailingComma(stringBuilder, ds.getValue("EMAIL_BCC"), false);
                    stringBuilder = this.appendValueTrailingComma(stringBuilder, ds.getValue("EMAIL_CC"), false);
                    if (ds.getValue("JUSTICATION_VALUE") != null) {
                        if (ds.getValue("JUSTICATION_VALUE").toString().equals("Others")) {
                            stringBuilder = this.appendValueTrailingComma(stringBuilder, ds.getValue("OVERRIDE_COMMENT"), true);
                        } else {
                            stringBuilder = this.appendValueTrailingComma(stringBuilder, ds.getValue("JUSTICATION_VALUE"), true);
                        }
                    } else {
                        stringBuilder = this.appendValueTrailingComma(stringBuilder, "--", true);
                    }
                    // Each email with several attachment rows is added once.
                    auditIds.add((Long) ds.getValue("EMAIL_DETAIL_ID"));
                    if (Long.parseLong(ds.getValue("EMAIL_SENT_TIME").toString()) > maximumEventTime) {
                        maximumEventTime = Long.parseLong(ds.getValue("EMAIL_SENT_TIME").toString());
                    }
                }
            }
            data = stringBuilder.toString();
            archiveDataMap.put("content", data);
            archiveDataMap.put("processedAuditIds", auditIds);
            archiveDataMap.put("maximumEventTime", maximumEventTime);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while converting  EmailAuditReport DS to String : ", ex);
        }
        return archiveDataMap;
    }

    /**
     * Base report query for file audits. The Resource join gives the name and the customer. The
     * inner join to EventFiles produces one row per file, so audits with no file row are left out.
     */
    private SelectQuery getEventAuditReportQuery() {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ResFileAudit"));
        selectQuery.addJoin(new Join("ResFileAudit", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ResFileAudit", "EventFiles", new String[]{"FILE_AUDIT_ID"}, new String[]{"FILE_AUDIT_ID"}, Join.INNER_JOIN));
        // A left join, so files without an override are still included. Their OVERRIDE_COMMENT and
        // JUSTICATION_VALUE come back null, and the CSV writer turns that into "--".
        selectQuery.addJoin(new Join("EventFiles", "ResBusinessOverride", new String[]{"FILE_ID"}, new String[]{"FILE_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("ResBusinessOverride", "DLPJustification", new String[]{"JUSTICATION_ID"}, new String[]{"JUSTICATION_ID"}, Join.LEFT_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Resource", "NAME"));
        selectQuery.addSelectColumn(Column.getColumn("ResFileAudit", "FILE_AUDIT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ResFileAudit", "USER"));
        selectQuery.addSelectColumn(Column.getColumn("ResFileAudit", "BOUNDARY_TYPE"));
        selectQuery.addSelectColumn(Column.getColumn("ResFileAudit", "BOUNDARY_VALUE"));
        selectQuery.addSelectColumn(Column.getColumn("ResFileAudit", "EVENT_TIME"));
        selectQuery.addSelectColumn(Column.getColumn("ResFileAudit", "EVENT_TYPE"));
        selectQuery.addSelectColumn(Column.getColumn("EventFiles", "FILE_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("ResBusinessOverride", "OVERRIDE_COMMENT"));
        selectQuery.addSelectColumn(Column.getColumn("DLPJustification", "JUSTICATION_VALUE"));
        // Ascending FILE_AUDIT_ID order makes each page take the lowest remaining IDs first and
        // keeps each audit's rows next to each other.
        selectQuery.addSortColumn(new SortColumn(Column.getColumn("ResFileAudit", "FILE_AUDIT_ID"), true));
        return selectQuery;
    }

    /**
     * Base report query for email audits. The inner join to EventFiles on EMAIL_DETAIL_ID gives
     * one row per attachment file. The override joins and the ascending ID sort work as in the
     * file-audit query.
     */
    private SelectQuery getEmailAuditReportQuery() {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EmailDLP"));
        selectQuery.addJoin(new Join("EmailDLP", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        // The inner join leaves out emails that have no EventFiles row, in both the archive and
        // the count query.
        selectQuery.addJoin(new Join("EmailDLP", "EventFiles", new String[]{"EMAIL_DETAIL_ID"}, new String[]{"EMAIL_DETAIL_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("EventFiles", "ResBusinessOverride", new String[]{"FILE_ID"}, new String[]{"FILE_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("ResBusinessOverride", "DLPJustification", new String[]{"JUSTICATION_ID"}, new String[]{"JUSTICATION_ID"}, Join.LEFT_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Resource", "NAME"));
        selectQuery.addSelectColumn(Column.getColumn("EmailDLP", "EMAIL_DETAIL_ID"));
        selectQuery.addSelectColumn(Column.getColumn("EmailDLP", "EMAIL_SUBJECT"));
        selectQuery.addSelectColumn(Column.getColumn("EmailDLP", "USER"));
        selectQuery.addSelectColumn(Column.getColumn("EmailDLP", "ATTACHMENTS"));
        selectQuery.addSelectColumn(Column.getColumn("EmailDLP", "EMAIL_SENT_TIME"));
        selectQuery.addSelectColumn(Column.getColumn("EmailDLP", "EMAIL_BODY"));
        selectQuery.addSelectColumn(Column.getColumn("EmailDLP", "EMAIL_FROM"));
        selectQuery.addSelectColumn(Column.getColumn("EmailDLP", "EMAIL_TO"));
        selectQuery.addSelectColumn(Column.getColumn("EmailDLP", "EVENT_TYPE"));
        selectQuery.addSelectColumn(Column.getColumn("EmailDLP", "EMAIL_BCC"));
        selectQuery.addSelectColumn(Column.getColumn("EmailDLP", "EMAIL_CC"));
        selectQuery.addSelectColumn(Column.getColumn("ResBusinessOverride", "OVERRIDE_COMMENT"));
        selectQuery.addSelectColumn(Column.getColumn("DLPJustification", "JUSTICATION_VALUE"));
        selectQuery.addSortColumn(new SortColumn(Column.getColumn("EmailDLP", "EMAIL_DETAIL_ID"), true));
        return selectQuery;
    }

    /**
     * Counts the joined rows that the file-audit archive will cover, using the same time,
     * customer, event-type and null-email filters as the page query. It returns 0 on failure, and
     * the caller still runs one batch.
     */
    private Integer eventDataVolumeToBeArchived(Long beforeNDays, Long customerID) {
        Integer dataVolume = 0;
        DataSet ds = null;
        Connection con = null;
        try {
            RelationalAPI relAPI = RelationalAPI.getInstance();
            con = relAPI.getConnection();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ResFileAudit"));
            selectQuery.addJoin(new Join("ResFileAudit", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            Criteria eventFileJoinCriteria = new Criteria(new Column("ResFileAudit", "FILE_AUDIT_ID"), new Column("EventFiles", "FILE_AUDIT_ID"), QueryConstants.EQUAL);
            eventFileJoinCriteria = eventFileJoinCriteria.and(new Criteria(new Column("EventFiles", "EMAIL_DETAIL_ID"), null, QueryConstants.EQUAL));
            eventFileJoinCriteria = eventFileJoinCriteria.and(new Criteria(new Column("ResFileAudit", "EVENT_TYPE"), new Long[]{DlpFalsePositiveConstants.ALLOWED, DlpFalsePositiveConstants.OVERRIDE_SELF}, QueryConstants.IN));
            // Here the file and event-type filters sit in the inner join condition. For an inner
            // join this selects the same rows as putting them in the WHERE criteria.
            selectQuery.addJoin(new Join("ResFileAudit", "EventFiles", eventFileJoinCriteria, Join.INNER_JOIN));
            Criteria criteria = new Criteria(Column.getColumn("ResFileAudit", "EVENT_TIME"), beforeNDays, QueryConstants.LESS_THAN);
            criteria = criteria.and(new Criteria(new Column("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
            selectQuery.setCriteria(criteria);
            // Counts FILE_AUDIT_ID over the joined rows, so an audit with 3 files counts as 3.
            Column countColumn = Column.getColumn("ResFileAudit", "FILE_AUDIT_ID").count();
            selectQuery.addSelectColumn(countColumn);
            ds = relAPI.executeQuery(selectQuery, con);
            // Reads column index 1 of the single aggregate row. If the query yields no row, the
            // count stays 0.
            while (ds.next()) {
                dataVolume = Integer.parseInt(ds.getValue(1).toString());
            }
            ds.close();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while fetching amount of event audit data to be archived : ", ex);
        } finally {
            try {
                if (con != null) {
                    con.close();
                }

                if (ds != null) {
                    ds.close();
                }
            } catch (Exception e) {
            }
        }
        return dataVolume;
    }

    /**
     * Email counterpart of the archive count. It counts EmailDLP rows joined to EventFiles for
     * allowed and self-override events before the cutoff.
     */
    private Integer emailDataVolumeToBeArchived(Long beforeNDays, Long customerID) {
        Integer dataVolume = 0;
        DataSet ds = null;
        Connection con = null;
        try {
            RelationalAPI relAPI = RelationalAPI.getInstance();
            con = relAPI.getConnection();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EmailDLP"));
            selectQuery.addJoin(new Join("EmailDLP", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            Criteria eventFileJoinCriteria = new Criteria(new Column("EmailDLP", "EMAIL_DETAIL_ID"), new Column("EventFiles", "EMAIL_DETAIL_ID"), QueryConstants.EQUAL);
            // Event-type filter for the email count, matching the filter used by the email archive
            // page query.
            eventFileJoinCriteria = eventFileJoinCriteria.and(new Criteria(new Column("EmailDLP", "EVENT_TYPE"), new Long[]{DlpFalsePositiveConstants.ALLOWED, DlpFalsePositiveConstants.OVERRIDE_SELF}, QueryConstants.IN));
            selectQuery.addJoin(new Join("EmailDLP", "EventFiles", eventFileJoinCriteria, Join.INNER_JOIN));
            Criteria criteria = new Criteria(Column.getColumn("EmailDLP", "EMAIL_SENT_TIME"), beforeNDays, QueryConstants.LESS_THAN);
            criteria = criteria.and(new Criteria(new Column("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
            selectQuery.setCriteria(criteria);
            Column countColumn = Column.getColumn("EmailDLP", "EMAIL_DETAIL_ID").count();
            selectQuery.addSelectColumn(countColumn);
            ds = relAPI.executeQuery(selectQuery, con);
            while (ds.next()) {
                dataVolume = Integer.parseInt(ds.getValue(1).toString());
            }
            ds.close();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while fetching amount of email audit data to be archived : ", ex);
        } finally {
            try {
                if (con != null) {
                    con.close();
                }

                if (ds != null) {
                    ds.close();
                }
            } catch (Exception e) {
            }
        }
        return dataVolume;
    }

    /**
     * Counts the customer's ResFileAudit rows before the cutoff with no join to EventFiles and no
     * type filter, matching the rows getEventAuditData deletes.
     */
    private Integer eventDataVolumeToBeCleaned(Long beforeNDays, Long customerID) {
        Integer dataVolume = 0;
        DataSet ds = null;
        Connection con = null;
        try {
            RelationalAPI relAPI = RelationalAPI.getInstance();
            con = relAPI.getConnection();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ResFileAudit"));
            selectQuery.addJoin(new Join("ResFileAudit", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            Criteria criteria = new Criteria(Column.getColumn("ResFileAudit", "EVENT_TIME"), beforeNDays, QueryConstants.LESS_THAN);
            criteria = criteria.and(new Criteria(new Column("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
            selectQuery.setCriteria(criteria);
            Column countColumn = Column.getColumn("ResFileAudit", "FILE_AUDIT_ID").count();
            selectQuery.addSelectColumn(countColumn);
            ds = relAPI.executeQuery(selectQuery, con);
            while (ds.next()) {
                dataVolume = Integer.parseInt(ds.getValue(1).toString());
            }
            ds.close();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while fetching amount of event audit data to be deleted : ", ex);
        } finally {
            try {
                if (con != null) {
                    con.close();
                }

                if (ds != null) {
                    ds.close();
                }
            } catch (Exception e) {
            }
        }
        return dataVolume;
    }

    /**
     * Counts the customer's EmailDLP rows before the cutoff, matching the rows getEmailAuditData
     * deletes.
     */
    private Integer emailDataVolumeToBeCleaned(Long beforeNDays, Long customerID) {
        Integer dataVolume = 0;
        DataSet ds = null;
        Connection con = null;
        try {
            RelationalAPI relAPI = RelationalAPI.getInstance();
            con = relAPI.getConnection();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EmailDLP"));
            selectQuery.addJoin(new Join("EmailDLP", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            Criteria criteria = new Criteria(Column.getColumn("EmailDLP", "EMAIL_SENT_TIME"), beforeNDays, QueryConstants.LESS_THAN);
            criteria = criteria.and(new Criteria(new Column("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
            selectQuery.setCriteria(criteria);
            Column countColumn = Column.getColumn("EmailDLP", "EMAIL_DETAIL_ID").count();
            selectQuery.addSelectColumn(countColumn);
            ds = relAPI.executeQuery(selectQuery, con);
            while (ds.next()) {
                dataVolume = Integer.parseInt(ds.getValue(1).toString());
            }
            ds.close();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while fetching amount of email audit data to be deleted : ", ex);
        } finally {
            try {
                if (con != null) {
                    con.close();
                }

                if (ds != null) {
                    ds.close();
                }
            } catch (Exception e) {
            }
        }
        return dataVolume;
    }

    /**
     * Formats epoch milliseconds as day_month_year in the JVM's default time zone, for use in
     * archive file names.
     */
    private String getMaxEventDate(Long maxEventTime) {
        // A new formatter is created on each call, so no SimpleDateFormat instance is shared
        // between calls.
        SimpleDateFormat formatter = new SimpleDateFormat("dd_MM_yyyy");
        String strDate = formatter.format(new Date(maxEventTime));
        return strDate;
    }

    /**
     * Appends one CSV field and then a separator, a newline when isNewLine is true and a comma
     * otherwise. It returns the same builder it was given.
     */
    private StringBuilder appendValueTrailingComma(StringBuilder stringBuilder, Object value, Boolean isNewLine) {
        // Non-null values are trimmed. A null value stays null and is appended as the text "null",
        // because StringBuilder.append(Object) writes null that way.
        value = (value != null) ? value.toString().trim() : value;
        stringBuilder.append(value);
        stringBuilder.append(isNewLine ? "\n" : ",");
        return stringBuilder;
    }

}
