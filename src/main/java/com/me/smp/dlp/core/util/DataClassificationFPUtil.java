/*
 * Updates and reports data-classification false positives for one customer. Every query starts at
 * ResFPDataClassification, or reaches it, through EventRules, EventFiles, ResFileAudit and
 * Resource, and limits rows by customer and by FalsePositiveUtil's false-positive criteria. It can
 * also limit rows to members of given custom groups. The tuning methods write the same three
 * columns (OVERRIDE_TYPE, LAST_UPDATED_TIME, HANDLED_BY), through a bulk update or a loaded
 * DataObject. The reporting methods add select columns and grouping to the shared base query and
 * return counts. The only shared state is one lazily created instance, the logger and the class
 * name used in log lines.
 */
package com.me.smp.dlp.core.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.alerts.DCEMailAlertsHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.dlp.core.constants.DlpEventReportConstants;
import com.me.smp.dlp.core.constants.DlpFalsePositiveConstants;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DataClassificationFPUtil {

    private static Logger logger = Logger.getLogger("DataLossPreventionLogger");
    /**
     * Shared instance, created on the first getInstance call and returned by every later call.
     */
    private static DataClassificationFPUtil dataClassificationFPUtil = null;
    /**
     * Class name put into each SEVERE log message so the failing method can be traced.
     */
    private String sourceClass = this.getClass().getName();

    public static DataClassificationFPUtil getInstance() {

        if (dataClassificationFPUtil == null) {
            dataClassificationFPUtil = new DataClassificationFPUtil();
        }
        return dataClassificationFPUtil;
    }

    /*
     * To update the FP DC report if the content class is modified.
     */
    public void tuneModifiedContentRules(List<Long> falsePositiveCriteria, Long modifiedBy,
            Map<Long, Long> dataRules, Long dataruleContentClassfied, Long falsePositiveId, Long customerID) throws Exception {

        // The base query keeps only this customer's flagged rows, and joins group membership only
        // when falsePositiveCriteria is non-empty.
        SelectQuery selectQuery = getDataClassFalsePositiveSQ(customerID, falsePositiveCriteria);
        selectQuery.addSelectColumn(Column.getColumn("ResFPDataClassification", "*"));
        selectQuery.addSelectColumn(Column.getColumn("EventRules", "*"));
        Criteria criteria = selectQuery.getCriteria();
        // The map keys are the rule ids to tune. Each value is an optional occurrence count that
        // narrows the in-memory filter below.
        criteria = criteria.and(new Criteria(Column.getColumn("EventRules", "DATARULE_ID"), dataRules.keySet().toArray(), QueryConstants.IN));
        criteria = criteria.and(new Criteria(Column.getColumn("EventRules", "CLASSIFICATION_TYPE"), 1, QueryConstants.EQUAL));
        selectQuery.setCriteria(criteria);
        // Rows from both tables are loaded into one DataObject, so that each rule's rows can be
        // picked out in memory and all changes written in a single update.
        DataObject dataObject = DataAccess.get(selectQuery);
        // getRows uses this join to filter ResFPDataClassification rows by EventRules columns held
        // in the same DataObject.
        Join join = new Join("EventRules", "ResFPDataClassification", new String[]{"EVENT_RULE_ID"}, new String[]{"EVENT_RULE_ID"}, Join.INNER_JOIN);
        // When the query matched nothing, no write is issued at all.
        if (!dataObject.isEmpty()) {
            for (Map.Entry<Long, Long> entry : dataRules.entrySet()) {
                Criteria dataRulecriteria = new Criteria(Column.getColumn("EventRules", "DATARULE_ID"), entry.getKey(), QueryConstants.EQUAL);
                Long occurrenceCount = entry.getValue();
                // A null count tunes every matched row of the rule. A non-null count adds an
                // occurrence comparison, using the same numeric operator code that
                // tuneFalsePositiveRule uses.
                if (occurrenceCount != null) {
                    dataRulecriteria = dataRulecriteria.and(new Criteria(Column.getColumn("EventRules", "NO_OF_OCCURRENCES"), occurrenceCount, 6));
                }
                // Only rows of this one rule, and of the occurrence bound if given, come back. Map
                // keys are unique, so each rule is handled once.
                Iterator dataObjectIterator = dataObject.getRows("ResFPDataClassification", dataRulecriteria, join);
                while (dataObjectIterator.hasNext()) {
                    Row dataResFPRow = (Row) dataObjectIterator.next();
                    dataResFPRow.set("OVERRIDE_TYPE", dataruleContentClassfied);
                    dataResFPRow.set("LAST_UPDATED_TIME", falsePositiveId);
                    dataResFPRow.set("HANDLED_BY", modifiedBy);
                    // updateRow only marks the row as changed inside the DataObject. Nothing is
                    // persisted until DataAccess.update runs after the loop.
                    dataObject.updateRow(dataResFPRow);
                }
            }
            // A single write covers every row changed for all entries of dataRules.
            DataAccess.update(dataObject);
        }
    }

    /*
     * To tune the removed content class rules.
     */
    public void tuneRemovedRules(List<Long> falsePositiveCriteria, Long modifiedBy, Set<Long> policyRuleIds,
            Long dataruleremoved, Long falsePostiveId, Long customerID) throws Exception {
        // The query below returns one row per flagged event rule. Rules seen with a policy go to
        // associatedRuleDetail, and rules seen without one go to deletedRuleList.
        RelationalAPI relapi = RelationalAPI.getInstance();
        List<Long> associatedRuleDetail = new ArrayList<>();
        List<Long> deletedRuleList = new ArrayList<>();

        Criteria criteria;
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ResFPDataClassification"));
        // The NOT_IN on policyRuleIds and the null SOURCE_VALUE check sit in the join condition,
        // so with the INNER JOIN they filter rows exactly as a WHERE clause would.
        Criteria joinResourceToGroup = new Criteria(Column.getColumn("ResFPDataClassification", "EVENT_RULE_ID"), Column.getColumn("EventRules", "EVENT_RULE_ID"), QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("EventRules", "DATARULE_ID"), policyRuleIds.toArray(), QueryConstants.NOT_IN))
                .and(new Criteria(Column.getColumn("EventRules", "SOURCE_VALUE"), null, QueryConstants.EQUAL))
                .and(FalsePositiveUtil.getInstance().getFalsePositiveCriteria("ResFPDataClassification"));
        selectQuery.addJoin(new Join("ResFPDataClassification", "EventRules", joinResourceToGroup, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("EventRules", "EventFiles", new String[]{"FILE_ID"}, new String[]{"FILE_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("EventFiles", "ResFileAudit", new String[]{"FILE_AUDIT_ID"}, new String[]{"FILE_AUDIT_ID"}, Join.INNER_JOIN));

        // The same variable is reused for a second join condition. It ties the audited resource to
        // membership in one of the given custom groups, so rows outside those groups drop out.
        joinResourceToGroup = new Criteria(Column.getColumn("ResFileAudit", "RESOURCE_ID"), Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"), QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), falsePositiveCriteria.toArray(), QueryConstants.IN));
        selectQuery.addJoin(new Join("ResFileAudit", "CustomGroupMemberRel", joinResourceToGroup, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ResFileAudit", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));

        // LEFT joins keep rules that belong to no data group or policy, and DLP_POLICY_ID then
        // comes back null for them.
        selectQuery.addJoin(new Join("EventRules", "DataGroupToRuleRel", new String[]{"DATARULE_ID"}, new String[]{"DATARULE_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("DataGroupToRuleRel", "DataGroup", new String[]{"DATAGROUP_ID"}, new String[]{"DATAGROUP_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("DataGroup", "DLPPolicyToClassificationRel", new String[]{"DATAGROUP_ID"}, new String[]{"DATAGROUP_ID"}, Join.LEFT_JOIN));
        // The customer filter sits on Resource, which is inner-joined above, so other customers'
        // rows are excluded.
        criteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
        selectQuery.setCriteria(criteria);
        selectQuery.addSelectColumn(Column.getColumn("EventRules", "DATARULE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("DLPPolicyToClassificationRel", "DLP_POLICY_ID"));

        // Column 1 is DATARULE_ID and column 2 is DLP_POLICY_ID, matching the order of the select
        // columns added above. Try-with-resources closes both the DataSet and the connection.
        try (Connection conn = relapi.getConnection(); DataSet dataSet = relapi.executeQuery(selectQuery, conn)) {
            while (dataSet.next()) {
                if (dataSet.getValue(2) == null) { //Rule is not mapped to any policy.
                    deletedRuleList.add((Long) dataSet.getValue(1));
                } else {
                    associatedRuleDetail.add((Long) dataSet.getValue(1));
                }
            }
        } catch (QueryConstructionException | SQLException ex) {
            logger.log(Level.SEVERE, "class : " + sourceClass + " , method : tuneRemovedRules :: ", ex);
            // The exception is logged with this method's name, then rethrown, so the caller sees
            // the failure and no update runs.
            throw ex;
        }
        // A rule that shows up with and without a policy stays tuned. For example, rows (7, null)
        // and (7, 12) put 7 in both lists and removeAll drops it, while a rule 9 seen only as (9,
        // null) remains.
        deletedRuleList.removeAll(associatedRuleDetail);

        // When every rule is still mapped to a policy, nothing is updated.
        if (!deletedRuleList.isEmpty()) {
            // These criteria name CustomGroupMemberRel and EventRules columns, which works only
            // because updateReportedRules joins both tables.
            criteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), falsePositiveCriteria.toArray(), QueryConstants.IN);
            criteria = criteria.and(new Criteria(Column.getColumn("EventRules", "DATARULE_ID"), deletedRuleList.toArray(), QueryConstants.IN));
            updateReportedRules(criteria, dataruleremoved, falsePostiveId, modifiedBy, customerID);
        }
    }

    /*
     * To tune the removed Rule.
     */
    public void tuneFalsePositiveRule(List<Long> falsePositiveCriteria, Long modifiedBy, Long dataRuleID,
            Long dataRule, Long falsePostiveId, Long noOfOccurrance, List<Long> dataTypeList, Long customerID) throws DataAccessException {

        // Every path is scoped to the given custom groups. Which of the two branches below applies
        // depends on whether a rule id was supplied.
        Criteria criteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), falsePositiveCriteria.toArray(), QueryConstants.IN);
        if (dataRuleID != null) {
            //If FP rule tuning is triggered by removing rule. 
            criteria = criteria.and(new Criteria(Column.getColumn("EventRules", "DATARULE_ID"), dataRuleID, QueryConstants.EQUAL));
            // if rule tuned the occurrence - remaining occurrence count update.
            if (dataRule.equals(DlpFalsePositiveConstants.RULE_TUNED) && noOfOccurrance != null) {

                criteria = criteria.and(new Criteria(Column.getColumn("EventRules", "NO_OF_OCCURRENCES"), noOfOccurrance, 6));
            }
        } else {
            //If FP rule tuning is triggered by Removing data type.
            criteria = criteria.and(new Criteria(Column.getColumn("EventRules", "SOURCE_TYPE"), dataTypeList.toArray(), QueryConstants.IN));
        }
        // The caller's dataRule value becomes the stored OVERRIDE_TYPE. Customer and
        // false-positive criteria are added inside updateReportedRules.
        updateReportedRules(criteria, dataRule, falsePostiveId, modifiedBy, customerID);
    }

    /*
     * To ignore the false positive , If the false positive custom group or resource is removed from policy.
     */
    public void ignoreFPRulesOnPolicyCGDelete(Long customGroupID, Long[] resourceID, Long userID) throws DataAccessException {
        // A custom group id takes precedence over resource ids. The resource list is used only
        // when no group id is given and the list is non-empty.
        Criteria joinCriteria = null;
        if (customGroupID != null) {
            joinCriteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), customGroupID, QueryConstants.EQUAL);
        } else if (resourceID != null && resourceID.length > 0) {
            joinCriteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"), resourceID, QueryConstants.IN);
        }
        // Unlike the other tuning methods, this one takes the customer from CustomerInfoUtil and
        // stamps the current time instead of using caller values.
        updateReportedRules(joinCriteria, DlpFalsePositiveConstants.POLICY_OR_RESOURCE_REMOVED, System.currentTimeMillis(), userID, CustomerInfoUtil.getInstance().getCustomerId());
    }

    /*
     * To update the false positive rule
     */
    public void updateReportedRules(Criteria criteria, Long actionType, Long lastUpdatedTime, Long modifiedBy, Long customerID) throws DataAccessException {
        // A single UPDATE runs in the database and no rows are loaded. The joins exist so that
        // caller criteria on EventRules, CustomGroupMemberRel or Resource columns can be
        // evaluated.
        UpdateQuery updateQuery = new UpdateQueryImpl("ResFPDataClassification");
        updateQuery.addJoin(new Join("ResFPDataClassification", "EventRules", new String[]{"EVENT_RULE_ID"}, new String[]{"EVENT_RULE_ID"}, Join.INNER_JOIN));
        updateQuery.addJoin(new Join("EventRules", "EventFiles", new String[]{"FILE_ID"}, new String[]{"FILE_ID"}, Join.INNER_JOIN));
        updateQuery.addJoin(new Join("EventFiles", "ResFileAudit", new String[]{"FILE_AUDIT_ID"}, new String[]{"FILE_AUDIT_ID"}, Join.INNER_JOIN));
        updateQuery.addJoin(new Join("ResFileAudit", "CustomGroupMemberRel", new String[]{"RESOURCE_ID"}, new String[]{"MEMBER_RESOURCE_ID"}, Join.INNER_JOIN));
        updateQuery.addJoin(new Join("ResFileAudit", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        // Customer scope and FalsePositiveUtil's criteria are always ANDed onto the caller's
        // criteria, so no caller can update rows outside them.
        criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
        criteria = criteria.and(FalsePositiveUtil.getInstance().getFalsePositiveCriteria("ResFPDataClassification"));
        updateQuery.setCriteria(criteria);
        // Every matched row receives the same three values.
        updateQuery.setUpdateColumn("OVERRIDE_TYPE", actionType);
        updateQuery.setUpdateColumn("LAST_UPDATED_TIME", lastUpdatedTime);
        updateQuery.setUpdateColumn("HANDLED_BY", modifiedBy);
        SyMUtil.getPersistence().update(updateQuery);
    }

    /*
     * Base query for data classification false positives of a customer, optionally limited to custom groups.
     */
    public SelectQuery getDataClassFalsePositiveSQ(Long customerID, List<Long> falsePositiveCriteria) {

        // The returned query has joins and criteria but no select columns. Callers add columns and
        // extend it through getCriteria and setCriteria.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ResFPDataClassification"));
        selectQuery.addJoin(new Join("ResFPDataClassification", "EventRules", new String[]{"EVENT_RULE_ID"}, new String[]{"EVENT_RULE_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("EventRules", "EventFiles", new String[]{"FILE_ID"}, new String[]{"FILE_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("EventFiles", "ResFileAudit", new String[]{"FILE_AUDIT_ID"}, new String[]{"FILE_AUDIT_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ResFileAudit", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        // The base condition comes from FalsePositiveUtil for ResFPDataClassification, and the
        // customer filter is ANDed onto it.
        Criteria criteria = FalsePositiveUtil.getInstance().getFalsePositiveCriteria("ResFPDataClassification");
        criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));

        // With a null or empty list, rows from all of the customer's resources qualify. With a
        // list, a resource that belongs to two listed groups produces one row per group.
        if (falsePositiveCriteria != null && falsePositiveCriteria.size() > 0) {
            selectQuery.addJoin(new Join("ResFileAudit", "CustomGroupMemberRel", new String[]{"RESOURCE_ID"}, new String[]{"MEMBER_RESOURCE_ID"}, Join.INNER_JOIN));
            criteria = criteria.and(new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), falsePositiveCriteria.toArray(), QueryConstants.IN));
        }
        selectQuery.setCriteria(criteria);
        return selectQuery;
    }

    /*
     * To get false positive rule for specific custom Group, Rule and Datatype
     */
    public SelectQuery getFPReportedResourcesDO(Long cgId, Long dataRuleId, List<Long> dataTypeList, Long customerID) throws Exception {

        // The list always has one element, so the group-membership join is always added here.
        SelectQuery selectQuery = getDataClassFalsePositiveSQ(customerID, Collections.singletonList(cgId));
        // LEFT joins keep events that have no email details or no data rule, with nulls in those
        // select columns.
        selectQuery.addJoin(new Join("EventFiles", "EmailDLP", new String[]{"EMAIL_DETAIL_ID"}, new String[]{"EMAIL_DETAIL_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("EventRules", "DataRules", new String[]{"DATARULE_ID"}, new String[]{"DATARULE_ID"}, Join.LEFT_JOIN));
        Criteria criteria = selectQuery.getCriteria();
        // Only rows whose override type is in FALSE_POSITIVE_CRITERIA are reported.
        criteria = criteria.and(new Criteria(Column.getColumn("ResFPDataClassification", "OVERRIDE_TYPE"), DlpFalsePositiveConstants.FALSE_POSITIVE_CRITERIA, QueryConstants.IN));
        if (dataRuleId != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("EventRules", "DATARULE_ID"), dataRuleId, QueryConstants.EQUAL));
        }
        if (dataTypeList != null && !dataTypeList.isEmpty()) {
            criteria = criteria.and(new Criteria(Column.getColumn("EventRules", "SOURCE_TYPE"), dataTypeList.toArray(), QueryConstants.IN));
        }
        selectQuery.setCriteria(criteria);
        selectQuery.addSelectColumn(Column.getColumn("Resource", "NAME"));
        selectQuery.addSelectColumn(Column.getColumn("ResFileAudit", "EVENT_TIME"));
        selectQuery.addSelectColumn(Column.getColumn("ResFileAudit", "BOUNDARY_TYPE"));
        selectQuery.addSelectColumn(Column.getColumn("EventFiles", "FILE_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("EventRules", "NO_OF_OCCURRENCES"));
        selectQuery.addSelectColumn(Column.getColumn("EventRules", "SOURCE_VALUE"));
        selectQuery.addSelectColumn(Column.getColumn("ResFPDataClassification", "OVERRIDE_TYPE"));
        selectQuery.addSelectColumn(Column.getColumn("DataRules", "DATARULE_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("EmailDLP", "EMAIL_FROM"));
        selectQuery.addSelectColumn(Column.getColumn("EmailDLP", "EMAIL_TO"));
        selectQuery.addSelectColumn(Column.getColumn("EmailDLP", "EMAIL_CC"));
        selectQuery.addSelectColumn(Column.getColumn("EmailDLP", "EMAIL_BCC"));
        selectQuery.addSelectColumn(Column.getColumn("EmailDLP", "EMAIL_SUBJECT"));
        // Sorted on EVENT_TIME with the ascending flag set to false, so the newest events come
        // first.
        selectQuery.addSortColumn(new SortColumn("ResFileAudit", "EVENT_TIME", false));

        // The query is returned without being executed, and the caller runs it.
        return selectQuery;
    }

    /*
     * To get the Content Class rules false positive details.
     */
    public List<Map<String, Object>> getContentRulesFalsePositives(Long falsePositiveId, Long customerID) throws Exception {
        List<Map<String, Object>> contentRuleDetails = new ArrayList<>();
        // The inner query counts flagged content-class event rules per DATARULE_ID for one custom
        // group.
        SelectQuery dataRuleSelectQ1 = getDataClassFalsePositiveSQ(customerID, Collections.singletonList(falsePositiveId));

        Criteria dataRuleCriteria = dataRuleSelectQ1.getCriteria();
        dataRuleCriteria = dataRuleCriteria.and(new Criteria(Column.getColumn("EventRules", "CLASSIFICATION_TYPE"), DlpFalsePositiveConstants.CONTENT_CLASS, QueryConstants.EQUAL));
        dataRuleSelectQ1.setCriteria(dataRuleCriteria);

        // The alias COUNT is the key that the reading loop uses to pick up each rule's total.
        Column columnCount = Column.getColumn("EventRules", "EVENT_RULE_ID").count();
        columnCount.setColumnAlias("COUNT");

        Column columnSource = Column.getColumn("EventRules", "DATARULE_ID");
        dataRuleSelectQ1.addSelectColumn(columnCount);
        dataRuleSelectQ1.addSelectColumn(columnSource);

        List groupByType = new ArrayList();
        groupByType.add(columnSource);
        GroupByClause groupByClause = new GroupByClause(groupByType);
        dataRuleSelectQ1.setGroupByClause(groupByClause);

        // The grouped query is wrapped as a derived table so that each per-rule count can be
        // joined to the rule's name and types in DataRules.
        DerivedTable dataTable = new DerivedTable("falsePositiveTable", dataRuleSelectQ1);
        SelectQuery sq = new SelectQueryImpl(dataTable);
        sq.addJoin(new Join(dataTable, Table.getTable("DataRules"), new String[]{"DATARULE_ID"}, new String[]{"DATARULE_ID"}, Join.LEFT_JOIN));
        sq.addSelectColumn(Column.getColumn("falsePositiveTable", "*"));
        sq.addSelectColumn(Column.getColumn("DataRules", "DATARULE_ID"));
        sq.addSelectColumn(Column.getColumn("DataRules", "DATARULE_NAME"));
        sq.addSelectColumn(Column.getColumn("DataRules", "RULE_TYPE"));
        sq.addSelectColumn(Column.getColumn("DataRules", "DATASUB_RULE_TYPEID"));
        // Only rules deployed to this group's policies are reported, even when flagged rows exist
        // for other rules.
        List rulesList = DlpDeploymentSummaryUtil.getInstance().getRulesForCustomGroups(Collections.singletonList(falsePositiveId));
        Criteria criteria1 = new Criteria(Column.getColumn("DataRules", "DATARULE_ID"), rulesList.toArray(), QueryConstants.IN);
        // One sub-rule type is left out of the result.
        criteria1 = criteria1.and(new Criteria(Column.getColumn("DataRules", "DATASUB_RULE_TYPEID"), 4, QueryConstants.NOT_EQUAL));
        sq.setCriteria(criteria1);
        RelationalAPI relapi = RelationalAPI.getInstance();
        try (Connection conn = relapi.getConnection(); DataSet dataSet = relapi.executeQuery(sq, conn)) {
            while (dataSet.next()) {
                Map<String, Object> rulesCountDetail = new HashMap<>();
                // Each result row becomes one map. For example, rule 10 with three flagged rows
                // gives ruleId 10, its name and types, and count 3.
                rulesCountDetail.put("ruleId", dataSet.getValue("DATARULE_ID"));
                rulesCountDetail.put("name", dataSet.getValue("DATARULE_NAME"));
                rulesCountDetail.put("type", dataSet.getValue("RULE_TYPE"));
                rulesCountDetail.put("subRuleType", dataSet.getValue("DATASUB_RULE_TYPEID"));
                rulesCountDetail.put("count", dataSet.getValue("COUNT")); // No I18N
                contentRuleDetails.add(rulesCountDetail);
            }
        } catch (QueryConstructionException | SQLException ex) {
            logger.log(Level.SEVERE, "class : " + sourceClass + " , method : getContentRulesFalsePositives ::", ex);
            throw ex;
        }

        return contentRuleDetails;
    }

    /*
     * To get the Context Class rules false positive counts per category.
     */
    public Map<String, Object> getContextRulesFalsePositives(Long falsePositiveCriteria, Long customerID) throws Exception {

        // Although the parameter is named like a list, it is a single custom group id wrapped into
        // a one-element list.
        SelectQuery selectQuery = getDataClassFalsePositiveSQ(customerID, Collections.singletonList(falsePositiveCriteria));
        Map<String, Object> dataTypeCount = new HashMap();
        //Rules without a data rule id (eg:- EXTENSION_MATCH, PASSWORD_FILE_SOURCE ) are included as well
        List rulesList = DlpDeploymentSummaryUtil.getInstance().getRulesForCustomGroups(Collections.singletonList(falsePositiveCriteria));
        Criteria dataRuleCriteria = new Criteria(Column.getColumn("EventRules", "DATARULE_ID"), null, QueryConstants.EQUAL)
                .or(new Criteria(Column.getColumn("EventRules", "DATARULE_ID"), rulesList.toArray(), QueryConstants.IN));
        Criteria criteria = selectQuery.getCriteria();
        criteria = criteria.and(new Criteria(Column.getColumn("EventRules", "CLASSIFICATION_TYPE"), DlpFalsePositiveConstants.CONTEXT_CLASS, QueryConstants.EQUAL));
        criteria = criteria.and(dataRuleCriteria);
        selectQuery.setCriteria(criteria);

        // Grouping by SOURCE_TYPE gives one count per source type, and the loop below folds these
        // into five display labels.
        Column columnSource = Column.getColumn("EventRules", "SOURCE_TYPE");
        Column columnCount = Column.getColumn("EventRules", "SOURCE_TYPE").count();
        columnCount.setColumnAlias("COUNT");
        selectQuery.addSelectColumn(columnSource);
        selectQuery.addSelectColumn(columnCount);
        List groupByType = new ArrayList();
        groupByType.add(columnSource);
        GroupByClause groupByClause = new GroupByClause(groupByType);
        selectQuery.setGroupByClause(groupByClause);
        RelationalAPI relapi = RelationalAPI.getInstance();
        try (Connection conn = relapi.getConnection(); DataSet dataSet = relapi.executeQuery(selectQuery, conn)) {
            while (dataSet.next()) {
                Long sourceType = (Long) dataSet.getValue("SOURCE_TYPE");
                // Two Outlook sources share the label Email Domains, so their counts add up. For
                // example, counts of 4 and 2 give 6. Source types not listed here are skipped.
                if (sourceType.equals(DlpEventReportConstants.OUTLOOK_APPLICATION_SOURCE) || sourceType.equals(DlpEventReportConstants.OUTLOOK_CLIPBOARD_SOURCE)) {
                    // The COUNT value is cast to int, and a running total is kept in case the
                    // label was already set by a sibling source type.
                    dataTypeCount.put("Email Domains", (dataTypeCount.containsKey("Email Domains") ? (int) dataTypeCount.get("Email Domains") : 0) + (int) dataSet.getValue("COUNT"));
                } else if (sourceType.equals(DlpEventReportConstants.WORK_APPLICATION_SOURCE)) {
                    dataTypeCount.put("Enterprise Apps", (dataTypeCount.containsKey("Enterprise Apps") ? (int) dataTypeCount.get("Enterprise Apps") : 0) + (int) dataSet.getValue("COUNT"));
                } else if (sourceType.equals(DlpEventReportConstants.WORK_DOMAIN_SOURCE) || sourceType.equals(DlpEventReportConstants.WORK_DOMAIN_CLIPBOARD_SOURCE)) {
                    dataTypeCount.put("Work Domains", (dataTypeCount.containsKey("Work Domains") ? (int) dataTypeCount.get("Work Domains") : 0) + (int) dataSet.getValue("COUNT"));
                } else if (sourceType.equals(DlpEventReportConstants.EXTENSION_MATCH)) {

                    dataTypeCount.put("File Extension Rules", (dataTypeCount.containsKey("File Extension Rules") ? (int) dataTypeCount.get("File Extension Rules") : 0) + (int) dataSet.getValue("COUNT"));
                } else if (sourceType.equals(DlpEventReportConstants.PASSWORD_FILE_SOURCE)) {
                    dataTypeCount.put("Password-Protected File", (dataTypeCount.containsKey("Password-Protected File") ? (int) dataTypeCount.get("Password-Protected File") : 0) + (int) dataSet.getValue("COUNT"));

                }
            }
        } catch (QueryConstructionException | SQLException ex) {
            logger.log(Level.SEVERE, "class : " + sourceClass + " , method : getContextRulesFalsePositives ::", ex);
            throw ex;
        }
        // A label is present only when at least one row mapped to it, so callers must treat a
        // missing key as zero.
        return dataTypeCount;
    }

    /**
     * Sends the false-positive report alert through DCEMailAlertsHandler to a fixed recipient,
     * passing collectionId under the ruleID key.
     */
    public void triggerMailToME(Long collectionId) throws Exception {

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("collectionID", "");
        jsonObject.put("Email", "fp-reports@vendor.example");
        jsonObject.put("ruleID", collectionId);
        DCEMailAlertsHandler.getInstance().sendEMailAlerts("dlp-false-positive-report", "dlp", jsonObject);
    }

    public Integer getDataClassFPCount(Long cgId) throws Exception {
        RelationalAPI relapi = RelationalAPI.getInstance();
        // Stays 0 if the query returns no rows.
        Integer fPDCcount = 0;
        List rulesList = DlpDeploymentSummaryUtil.getInstance().getRulesForCustomGroups(Collections.singletonList(cgId));
        // Adding null to the rule list keeps the IN list non-empty; events without a data rule are
        // matched by the separate null test in the join condition below.
        rulesList.add(null);
        // The query starts from group membership and puts each filter in an inner-join condition,
        // so rows failing any condition are dropped.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomGroupMemberRel"));
        Criteria joinResourceToGroup = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), cgId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"), Column.getColumn("ResFileAudit", "RESOURCE_ID"), QueryConstants.EQUAL));
        selectQuery.addJoin(new Join("CustomGroupMemberRel", "ResFileAudit", joinResourceToGroup, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ResFileAudit", "EventFiles", new String[]{"FILE_AUDIT_ID"}, new String[]{"FILE_AUDIT_ID"}, Join.INNER_JOIN));

        // The join condition combines the rule filter (no rule, or one of the group's rules) with
        // the file link between EventFiles and EventRules.
        joinResourceToGroup = new Criteria(Column.getColumn("EventRules", "DATARULE_ID"), null, QueryConstants.EQUAL)
                .or(new Criteria(Column.getColumn("EventRules", "DATARULE_ID"), rulesList.toArray(), QueryConstants.IN))
                .and(new Criteria(Column.getColumn("EventFiles", "FILE_ID"), Column.getColumn("EventRules", "FILE_ID"), QueryConstants.EQUAL));
        selectQuery.addJoin(new Join("EventFiles", "EventRules", joinResourceToGroup, Join.INNER_JOIN));

        joinResourceToGroup = new Criteria(Column.getColumn("ResFPDataClassification", "OVERRIDE_TYPE"), DlpFalsePositiveConstants.FALSE_POSITIVE_CRITERIA, QueryConstants.IN)
                .and(new Criteria(Column.getColumn("EventRules", "EVENT_RULE_ID"), Column.getColumn("ResFPDataClassification", "EVENT_RULE_ID"), QueryConstants.EQUAL));
        // Only event rules whose stored override type counts as a false positive survive this
        // join.
        selectQuery.addJoin(new Join("EventRules", "ResFPDataClassification", joinResourceToGroup, Join.INNER_JOIN));
        // COUNT over RESOURCE_ID counts joined rows rather than distinct resources, so one
        // resource with three flagged rules adds three.
        Column resourceCount = new Column("ResFileAudit", "RESOURCE_ID").count();
        selectQuery.addSelectColumn(resourceCount);

        try (Connection conn = relapi.getConnection(); DataSet dataSet = relapi.executeQuery(selectQuery, conn)) {

            while (dataSet.next()) {
                // An aggregate without GROUP BY yields one row, so the loop reads that single
                // count.
                fPDCcount = (Integer) dataSet.getValue(1);
            }
        } catch (QueryConstructionException | SQLException ex) {
            logger.log(Level.SEVERE, "class : " + sourceClass + " , method : getDataClassFPCount :: ", ex);
            throw ex;
        }
        // A count that is not positive comes back as 0.
        return fPDCcount > 0 ? fPDCcount : 0;
    }
}
