package com.me.smp.dlp.core.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.alerts.DCEMailAlertsHandler;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.common.constants.AuditSettingConstants;
import com.me.smp.common.dataprovider.RBCAQueryProvider;
import com.me.smp.dlp.core.constants.DlpFalsePositiveConstants;

import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Holds justification, notification and view-check helpers for DLP; obtain it through getInstance
 * rather than constructing it directly.
 */
public class DlpSettingsUtil {

    private static DlpSettingsUtil dlpSettingsUtil;
    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
    private static final String SOURCE_CLASS = DlpSettingsUtil.class.getName();

    /**
     * Creates the shared instance lazily on first call and returns that same instance on every
     * later call.
     */
    public static DlpSettingsUtil getInstance() {
        if (dlpSettingsUtil == null) {
            dlpSettingsUtil = new DlpSettingsUtil();
        }
        return dlpSettingsUtil;
    }

    /**
     * Adds or updates a justification entry in the database.
     *
     * This method is responsible for inserting a new justification record or updating 
     * an existing one in the `DLPJustification` table based on whether a justification 
     * value exists. It sets the justification value, active status, modification details, 
     * and constructs the data object for update.
     *
     * @param jusificationMap A map containing the justification details, such as:
     *                        - `justificationVal`: the justification message.
     *                        - `isActive`: indicates if the justification is active.
     *                        - `modifiedBy`: the user ID of the person modifying the record.
     *                        - `modifiedTime`: the time when the justification was modified.
     *                        - `createdBy`: the user ID of the person who created the justification.
     *                        - `createdTime`: the time when the justification was created.
     * @return              The ID of the inserted or updated justification.
     * 
     * @throws Exception    If there is an error during the database operation.
     */
    public Long addUpdateJustification(HashMap<String, Object> jusificationMap) throws Exception {
        // The lookup is by justification text, not by ID, so submitting text that already exists
        // reuses that row instead of inserting a duplicate.
        DataObject dataObject = DBUtil.getDataObjectFromDB("DLPJustification", "JUSTICATION_VALUE", jusificationMap.get("justificationVal"));
        // A null or empty result means the text is new, so a full row is built from the map. Any
        // key missing from the map is set as null.
        if (dataObject == null || dataObject.isEmpty()) {
            dataObject = SyMUtil.getPersistence().constructDataObject();
            Row row = new Row("DLPJustification");
            row.set("JUSTICATION_VALUE", jusificationMap.get("justificationVal"));
            row.set("IS_ACTIVE", jusificationMap.get("isActive"));
            row.set("CUSTOMER_ID", jusificationMap.get("customerID"));
            row.set("CREATED_USERID", jusificationMap.get("createdBy"));
            row.set("CREATED_TIME", jusificationMap.get("createdTime"));
            row.set("MODIFIED_USERID", jusificationMap.get("modifiedBy"));
            row.set("MODIFIED_TIME", jusificationMap.get("modifiedTime"));
            dataObject.addRow(row);
        } else {
            Row row = dataObject.getRow("DLPJustification");
            row.set("MODIFIED_USERID", jusificationMap.get("modifiedBy"));
            row.set("MODIFIED_TIME", jusificationMap.get("modifiedTime"));
            row.set("IS_ACTIVE", 1);
            row.set("IS_DELETED", 0);
            dataObject.updateRow(row);
        }

        // The persistence call returns the stored object, which carries the generated
        // JUSTICATION_ID for a new row. The ID is read from that result, not from the local object
        // built above.
        dataObject = SyMUtil.getPersistence().update(dataObject);
        return (Long) dataObject.getRow("DLPJustification").get("JUSTICATION_ID");
    }

    /**
     * deletes a justification entry in the database.
     *
     * This method is responsible for deleting records in the `DLPJustification` table 
     * using the passed justification id. It sets the Modification details, 
     * and set is deleted to 1(true)
     *
     * @param jusificationMap A map containing the justification details, such as:
     *                        - `justificationID`: the ID of the justification to be deleted.
     *                        - `modifiedBy`: the user ID of the person modifying the record.
     *                        - `modifiedTime`: the time when the justification was modified.
     * @throws DataAccessException If there is an error during the database operation.
     */
    public void deleteJustificatin(HashMap<String, Object> jusificationMap) throws DataAccessException {
        // Soft delete: the row stays in the table with IS_DELETED set to 1. A later add with the
        // same text finds it and clears the flag again.
        UpdateQuery query = new UpdateQueryImpl("DLPJustification");
        query.setUpdateColumn("MODIFIED_USERID", jusificationMap.get("modifiedBy"));
        query.setUpdateColumn("MODIFIED_TIME", jusificationMap.get("modifiedTime"));
        query.setUpdateColumn("IS_DELETED", 1);
        // Matches on a single ID. An ID with no matching row updates nothing and raises no error.
        query.setCriteria(new Criteria(Column.getColumn("DLPJustification", "JUSTICATION_ID"), jusificationMap.get("justificationID"), QueryConstants.EQUAL));
        SyMUtil.getPersistence().update(query);
    }

    /**
     * Updates the active status of a justification entry in the database.
     *
     * This method updates the `IS_ACTIVE` status of a record in the `DLPJustification` table 
     * based on the provided justification ID. It also updates the modification details such as 
     * the user who modified the record and the modification time.
     *
     * @param jusificationMap A map containing the justification details, including:
     *                        - `justificationID`: the ID of the justification to be updated.
     *                        - `modifiedBy`: the user ID of the person modifying the record.
     *                        - `modifiedTime`: the time when the modification occurred.
     *                        - `isActive`: the active status to set for the justification.
     * @throws DataAccessException If there is an error during the database operation.
     */
    public void updateJustificationActiveStatus(HashMap<String, Object> jusificationMap) throws DataAccessException {
        // Only IS_ACTIVE and the modification fields change. IS_DELETED is left alone, so a
        // deleted row stays excluded from getActiveJustification even if it is marked active here.
        UpdateQuery query = new UpdateQueryImpl("DLPJustification");
        query.setUpdateColumn("MODIFIED_USERID", jusificationMap.get("modifiedBy"));
        query.setUpdateColumn("MODIFIED_TIME", jusificationMap.get("modifiedTime"));
        query.setUpdateColumn("IS_ACTIVE", jusificationMap.get("isActive"));
        query.setCriteria(new Criteria(Column.getColumn("DLPJustification", "JUSTICATION_ID"), jusificationMap.get("justificationID"), QueryConstants.EQUAL));
        SyMUtil.getPersistence().update(query);
    }

    /**
     * Retrieves active justification records from the database.
     *
     * This method fetches records from the `DLPJustification` table where `IS_ACTIVE` 
     * is set to 1 and `IS_DELETED` is set to 0, indicating that the 
     * justification is active and not deleted.
     *
     * @return DataObject containing the active justification records.
     * @throws DataAccessException If there is an error during the database operation.
     */
    public DataObject getActiveJustification() throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("DLPJustification"));
        query.addSelectColumn(Column.getColumn("DLPJustification", "*"));
        // Both conditions are needed. A row that is active but soft-deleted, or not deleted but
        // inactive, is left out.
        Criteria criteria = new Criteria(Column.getColumn("DLPJustification", "IS_ACTIVE"), 1, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("DLPJustification", "IS_DELETED"), 0, QueryConstants.EQUAL));
        query.setCriteria(criteria);
        return SyMUtil.getPersistence().get(query);

    }
    
    /**
     * Retrieves audit setting details based on the provided customer ID.
     *
     * This method queries the `AuditSetting` and `AuditSettingEmail` tables with
     * the criteria for the sensitive event notification module ID and customer ID.
     * It returns the result of the query as a `DataObject`.
     *
     * @param customerID the ID of the customer for whom audit setting details are to be fetched.
     * @return The `DataObject` containing the audit setting details for the specified customer.
     */
    public DataObject getAuditSettingDO(Long customerID) {
        // Failures are logged and swallowed, so callers get null both when the query fails and
        // when nothing has been fetched.
        final String sourceMethod = "getAuditSettingDO";
        DataObject notificationSettingsDO = null;
        try {
            // Restricted to the sensitive-event notification module of one customer.
            Criteria moduleCriteria = new Criteria(Column.getColumn("AuditSetting", "MODULE_ID"), AuditSettingConstants.SENSITIVE_EVENT_NOTIFICATION_MODULE_ID, QueryConstants.EQUAL);
            Criteria criteria = moduleCriteria.and(new Criteria(new Column("AuditSetting", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AuditSetting"));
            // A left join keeps the audit setting row even when no email entry exists. In that
            // case the result has no AuditSettingEmail row.
            selectQuery.addJoin(new Join("AuditSetting", "AuditSettingEmail", new String[]{"AUDIT_SETTING_ID"}, new String[]{"AUDIT_SETTING_ID"}, Join.LEFT_JOIN));
            selectQuery.setCriteria(criteria);
            // A null table with "*" selects the columns of every table in the query, so both the
            // AuditSetting and AuditSettingEmail rows are returned.
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            notificationSettingsDO = SyMUtil.getPersistence().get(selectQuery);
        } catch (final Exception e) {
            LOGGER.log(Level.SEVERE, " {0} {1} Exception occurred while fetching Notification Setting :: {2}", new Object[]{SOURCE_CLASS, sourceMethod, e});
        }
        return notificationSettingsDO;
    }
    
    /**
     * Sends one mail for the given file audit IDs to the addresses stored in the customer's
     * sensitive-event notification settings. The template depends on isBusinessOverride; a null
     * flag throws when unboxed.
     */
    public void triggerEventNotificationMail(Long customerId, List<Object> fileAuditIds, Boolean isBusinessOverride) throws Exception {
        JSONObject jsonObj = new JSONObject();
        // The collection ID is sent as an empty string; only the mail addresses, customer and
        // audit IDs carry data.
        jsonObj.put("collectionID", "");
        // Takes EMAIL_IDS from the first AuditSettingEmail row of the result, as a single string
        // passed on unchanged.
        DataObject auditSettingDO = getInstance().getAuditSettingDO(customerId);
        Row emailRow = auditSettingDO != null ? auditSettingDO.getRow("AuditSettingEmail") : null;
        if (emailRow == null) {
            LOGGER.log(Level.WARNING, " {0} triggerEventNotificationMail No notification email configured for customer {1}", new Object[]{SOURCE_CLASS, customerId});
            return;
        }
        String mailIds = (String) emailRow.get("EMAIL_IDS");
        jsonObj.put("Email", mailIds);
        jsonObj.put("customerId", customerId);
        jsonObj.put("fileAuditIds", fileAuditIds);
        // True selects the business-override report template; false selects the false-positive
        // notification template. Both are sent under the "dlp" module.
        if (isBusinessOverride) {
            DCEMailAlertsHandler.getInstance().sendEMailAlerts("business-override-report", "dlp", jsonObj);
        } else {
            DCEMailAlertsHandler.getInstance().sendEMailAlerts("false-positive-notification", "dlp", jsonObj);
        }
    }

    /**
     * Reports whether the named view has at least one row to show. Only the policy views are
     * limited to the groups the given login can access.
     */
    public boolean checkTableViewData(String viewName, Long loginID) throws DataAccessException, DCAPIException {

        Boolean response = Boolean.FALSE;

        SelectQuery selectQuery = null;
        SortColumn sortColumn = null;

        // Each case builds the smallest query that can prove a row exists: one ID column sorted
        // ascending. Names not listed here are rejected.
        switch (viewName) {
            case "DLPDeployedPoliciesForCG":
            // Both policy view names share one query. The role-based group filter for loginID is
            // applied after the base query and its column are set up.
            case "DLPDeployedPolicies":
                selectQuery = DlpCommonUtil.getInstance().getDlpPolicyToCGFilterQuery();
                selectQuery.addSelectColumn(Column.getColumn("DLPPolicyDetails", "DLP_POLICY_ID"));
                sortColumn = new SortColumn("DLPPolicyDetails", "DLP_POLICY_ID", true);
                selectQuery = RBCAQueryProvider.getInstance().getRBCGQueryUsingCG(selectQuery, loginID);
                break;
            case "EmailDLP":
                selectQuery = new SelectQueryImpl(Table.getTable("EmailDLP"));
                selectQuery.addSelectColumn(Column.getColumn("EmailDLP", "EMAIL_DETAIL_ID"));
                sortColumn = new SortColumn("EmailDLP", "EMAIL_DETAIL_ID", true);
                break;
            case "OverrideAuditTemplate":
                selectQuery = new SelectQueryImpl(Table.getTable("ResBusinessOverride"));
                // The inner joins count an override only when its file and file audit rows also
                // exist.
                selectQuery.addJoin(new Join("ResBusinessOverride", "EventFiles", new String[]{"FILE_ID"}, new String[]{"FILE_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("EventFiles", "ResFileAudit", new String[]{"FILE_AUDIT_ID"}, new String[]{"FILE_AUDIT_ID"}, Join.INNER_JOIN));
                selectQuery.addSelectColumn(Column.getColumn("ResBusinessOverride", "FILE_ID"));
                sortColumn = new SortColumn("ResBusinessOverride", "FILE_ID", true);
                break;
            case "SensitiveFileAudit":
                selectQuery = new SelectQueryImpl(Table.getTable("ResFileAudit"));
                // Only audit events of the allowed and self-override types count toward this view.
                selectQuery.setCriteria(new Criteria(new Column("ResFileAudit", "EVENT_TYPE"), new Long[]{DlpFalsePositiveConstants.ALLOWED, DlpFalsePositiveConstants.OVERRIDE_SELF}, QueryConstants.IN));
                selectQuery.addSelectColumn(Column.getColumn("ResFileAudit", "FILE_AUDIT_ID"));
                sortColumn = new SortColumn("ResFileAudit", "FILE_AUDIT_ID", true);
                break;
            default:
                // Unknown view names fail as invalid data instead of silently returning false.
                throw new DCAPIException(DCAPIErrorCodes.INVALID_DATA, "Wrong viewName", new String[0]);
        }

        // Every accepted case sets a sort column, so this check only guards against a case that
        // leaves it unset.
        if (sortColumn != null) {
            selectQuery.addSortColumn(sortColumn);
        }

        // One row is enough to answer the yes/no question, so the fetch is capped at a single row.
        selectQuery.setRange(new Range(0, 1));
        DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);

        if (dataObject != null && !dataObject.isEmpty()) {
            response = Boolean.TRUE;
        }
        return response;
    }
}
