/*
 * Builds and runs persistence queries that gather DLP policy deployment details: corporate
 * boundaries with their devices, printers, web and email domains; custom groups and their members;
 * data rules and categories per policy; and per-group rule details. Most methods build a
 * SelectQuery from joins, select only the columns callers read, and fetch a DataObject through
 * SyMUtil.getPersistence(). The two count methods run an aggregate query on a pooled connection
 * from RelationalAPI and return a plain Integer, using 0 when no count comes back. One shared
 * instance is handed out by getInstance, and the class holds no other mutable state.
 */
package com.me.smp.dlp.core.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.dc.server.factory.DCMApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.common.dataprovider.SecurityComputerQueryProvider;
import com.me.smp.dlp.core.constants.DlpConstants;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DlpDeploymentSummaryUtil {

    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
    private static final String SOURCE_CLASS = DlpDeploymentSummaryUtil.class.getName();

    /**
     * Lazily created shared instance; it stays null until the first getInstance call.
     */
    private static DlpDeploymentSummaryUtil dlpDeploymentSummaryUtil;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static DlpDeploymentSummaryUtil getInstance() {
        if (dlpDeploymentSummaryUtil == null) {
            dlpDeploymentSummaryUtil = new DlpDeploymentSummaryUtil();
        }
        return dlpDeploymentSummaryUtil;
    }

    /**
     * Returns an unexecuted query, so the caller can add criteria or columns before running it.
     * Every boundary row must join a DLPPolicyDetails row and a Policy row, so boundaries used by
     * no policy never appear. With a null policyID the policy filter is skipped and boundaries of
     * all policies are returned.
     */
    public SelectQuery getCGAssociatedBoundariesDO(Long policyID) throws Exception {
        Table table = Table.getTable("CorporateBoundary");
        SelectQuery selectQuery = new SelectQueryImpl(table);

        // The device table, its path column and its ID column come from DCM metadata at run time;
        // if any key is missing, get returns null and toString throws NullPointerException.
        HashMap dcmTableColumnDetails = DCMApiFactoryProvider.getDCMMetaDataApi().getDCMTableColumn();
        String deviceTable = dcmTableColumnDetails.get("deviceInstanceTable").toString();
        String deviceColumn = dcmTableColumnDetails.get("deviceInstancePath").toString();
        String deviceTableID = dcmTableColumnDetails.get("deviceInstanceID").toString();

        // The policy filter is placed in the join condition itself, which is equivalent to a WHERE
        // filter here because this is an inner join.
        Criteria boundaryJoinCri = new Criteria(new Column("CorporateBoundary", "BOUNDARY_ID"), new Column("DLPPolicyDetails", "BOUNDARY_ID"), 0);
        if (policyID != null) {
            boundaryJoinCri = boundaryJoinCri.and(new Criteria(new Column("DLPPolicyDetails", "DLP_POLICY_ID"), policyID, 0));
        }
        selectQuery.addJoin(new Join("CorporateBoundary", "DLPPolicyDetails", boundaryJoinCri, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("DLPPolicyDetails", "Policy", new String[]{"DLP_POLICY_ID"}, new String[]{"POLICY_ID"}, Join.INNER_JOIN));
        // The four left-joined relation chains are independent, so their rows multiply: a boundary
        // with 2 devices and 3 printers yields 2 × 3 = 6 rows. A boundary with none of an item
        // still appears, with nulls in those columns.
        selectQuery.addJoin(new Join("CorporateBoundary", "DeviceToBoundaryRel", new String[]{"BOUNDARY_ID"}, new String[]{"BOUNDARY_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("DeviceToBoundaryRel", deviceTable, new String[]{"DEVICE_INSTANCE_ID"}, new String[]{deviceTableID}, Join.LEFT_JOIN));
        selectQuery.addSelectColumn(Column.getColumn(deviceTable, deviceTableID));
        selectQuery.addSelectColumn(Column.getColumn(deviceTable, deviceColumn));

        selectQuery.addJoin(new Join("CorporateBoundary", "PrinterToBoundaryRel", new String[]{"BOUNDARY_ID"}, new String[]{"BOUNDARY_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("PrinterToBoundaryRel", "DLPNetworkPrinters", new String[]{"PRINTER_ID"}, new String[]{"PRINTER_ID"}, Join.LEFT_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("DLPNetworkPrinters", "PRINTER_ID"));
        selectQuery.addSelectColumn(Column.getColumn("DLPNetworkPrinters", "PRINTER_NAME"));

        selectQuery.addJoin(new Join("CorporateBoundary", "WebDomainsToBoundaryRel", new String[]{"BOUNDARY_ID"}, new String[]{"BOUNDARY_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("WebDomainsToBoundaryRel", "DLPWebDomains", new String[]{"DLP_WEB_DOMAIN_ID"}, new String[]{"WEB_DOMAIN_ID"}, Join.LEFT_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("DLPWebDomains", "WEB_DOMAIN_ID"));
        selectQuery.addSelectColumn(Column.getColumn("DLPWebDomains", "WEB_DOMAIN_VAL"));

        selectQuery.addJoin(new Join("CorporateBoundary", "EmailDomainToBoundaryRel", new String[]{"BOUNDARY_ID"}, new String[]{"BOUNDARY_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("EmailDomainToBoundaryRel", "DLPEmailDomains", new String[]{"EMAIL_DOMAIN_ID"}, new String[]{"EMAIL_DOMAIN_ID"}, Join.LEFT_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("DLPEmailDomains", "EMAIL_DOMAIN_ID"));
        selectQuery.addSelectColumn(Column.getColumn("DLPEmailDomains", "EMAIL_DOMAIN"));

        return selectQuery;
    }

    /**
     * Fetches the extension row and the Resource row of each listed custom group in a single
     * DataObject. A null list fails at toArray.
     */
    public DataObject getCustomGroupDetailDO(List<Long> customGroupIDs) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomGroupExtn"));
        Criteria customGroupResourceIDCri = new Criteria(new Column("CustomGroupExtn", "RESOURCE_ID"), new Column("Resource", "RESOURCE_ID"), 0);
        // Operator code 8 with an array matches RESOURCE_ID against every listed group ID, and it
        // sits in the join condition, so only listed groups reach the result.
        customGroupResourceIDCri = customGroupResourceIDCri.and(new Criteria(new Column("CustomGroupExtn", "RESOURCE_ID"), customGroupIDs.toArray(), 8));
        selectQuery.addJoin(new Join("CustomGroupExtn", "Resource", customGroupResourceIDCri, Join.INNER_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("CustomGroupExtn", "*"));
        selectQuery.addSelectColumn(Column.getColumn("Resource", "*"));
        DataObject customGroupDO = SyMUtil.getPersistence().get(selectQuery);
        return customGroupDO;
    }

    /**
     * Counts member computers of one custom group that pass the installation-status check and the
     * DLP platform filter. Returns 0 rather than null when no count comes back.
     */
    public Integer getCGMemberCount(Long cgID) throws SQLException, QueryConstructionException {
        final String sourceMethod = "getCGMemberCount";
        Integer count = 0;
        Table customGroupTable = Table.getTable("CustomGroupMemberRel");
        SelectQuery selectQuery = new SelectQueryImpl(customGroupTable);
        Criteria customGroupMemberCri = new Criteria(Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"), Column.getColumn("ManagedComputer", "RESOURCE_ID"), 0)
                .and(new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), cgID, 0))
                .and(Column.getColumn("ManagedComputer", "INSTALLATION_STATUS"), 23, 1);
        selectQuery.addJoin(new Join("CustomGroupMemberRel", "ManagedComputer", customGroupMemberCri, Join.INNER_JOIN));
        // The provider returns the query that is used from here on, so the COUNT column is added
        // only after this call, on the returned query.
        selectQuery = SecurityComputerQueryProvider.getInstance().getSecurityManagedComputerQuery(selectQuery, DlpConstants.DLP_SUPPORTED_PLATFORM);
        Column column = new Column("ManagedComputer", "RESOURCE_ID").count();
        column.setColumnAlias("COUNT");
        selectQuery.addSelectColumn(column);
        RelationalAPI relapi = RelationalAPI.getInstance();
        try{
            // Try-with-resources closes the DataSet and then the connection before the catch below
            // runs, so a failure in close is also logged and rethrown.
            try (Connection conn = relapi.getConnection(); DataSet dataSet = relapi.executeQuery(selectQuery, conn)) {
                if (dataSet != null) {
                    // A COUNT with no GROUP BY yields one row; the loop keeps the value of the
                    // last row read.
                    while (dataSet.next()) {
                        count = (Integer) dataSet.getValue("COUNT");
                    }
                }
            }
        } catch (QueryConstructionException | SQLException exception) {
            LOGGER.log(Level.SEVERE, " {0} {1} Exception :: {2}",
                    new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw exception;
        }
        // A missing DataSet or a null COUNT value leaves null or 0 here; both become 0 so callers
        // never receive null.
        if (count == null || count == 0) {
            count = 0;
        }
        return count;
    }

    /**
     * Counts ResourcePolicy rows for one policy whose STATUS_ID is 6. Duplicate RESOURCE_ID rows
     * are counted, since the count is not distinct. Connection handling, logging and the null-to-0
     * rule match getCGMemberCount.
     */
    public Integer getPolicyDeployedCompCount(Long policyID) throws QueryConstructionException, SQLException {
        final String sourceMethod = "getPolicyDeployedCompCount";
        Integer successCount = 0;
        Table table = Table.getTable("Policy");
        SelectQuery selectQuery = new SelectQueryImpl(table);
        // Policy and status filters sit in the inner-join condition, so only matching
        // ResourcePolicy rows are counted.
        Criteria criteria = new Criteria(Column.getColumn("Policy", "POLICY_ID"), Column.getColumn("ResourcePolicy", "POLICY_ID"), 0)
                .and(new Criteria(Column.getColumn("Policy", "POLICY_ID"), policyID, 0))
                .and(new Criteria(Column.getColumn("ResourcePolicy", "STATUS_ID"), 6, 0));
        selectQuery.addJoin(new Join("Policy", "ResourcePolicy", criteria, Join.INNER_JOIN));
        Column column = new Column("ResourcePolicy", "RESOURCE_ID").count();
        column.setColumnAlias("COUNT");
        selectQuery.addSelectColumn(column);
        RelationalAPI relapi = RelationalAPI.getInstance();
        try{
            try (Connection conn = relapi.getConnection(); DataSet dataSet = relapi.executeQuery(selectQuery, conn)) {
                if (dataSet != null) {
                    while (dataSet.next()) {
                        successCount = (Integer) dataSet.getValue("COUNT");
                    }
                }
            }
        } catch (QueryConstructionException | SQLException exception) {
            LOGGER.log(Level.SEVERE, " {0} {1} Exception :: {2}",
                    new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw exception;
        }
        if (successCount == null || successCount == 0) {
            successCount = 0;
        }
        return successCount;
    }

    /**
     * Loads policy settings with their data groups, rules and categories for the given policy IDs.
     * The chain from DLPPolicyDetails to DataCategory is all inner joins, so a policy lacking a
     * classification, a group with no rule, or a rule with no category drops out entirely.
     */
    public DataObject getDataRuleDetails(List<Long> policyIDs) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DLPPolicyDetails"));
        Join policyDetailPolicyToClassJoin = new Join("DLPPolicyDetails", "DLPPolicyToClassificationRel", new String[]{"DLP_POLICY_ID"}, new String[]{"DLP_POLICY_ID"}, Join.INNER_JOIN);
        selectQuery.addJoin(policyDetailPolicyToClassJoin);

        Join policyToClassToDataGroupJoin = new Join("DLPPolicyToClassificationRel", "DataGroup", new String[]{"DATAGROUP_ID"}, new String[]{"DATAGROUP_ID"}, Join.INNER_JOIN);
        selectQuery.addJoin(policyToClassToDataGroupJoin);

        Join dataGroupToDataGroupToRuleJoin = new Join("DataGroup", "DataGroupToRuleRel", new String[]{"DATAGROUP_ID"}, new String[]{"DATAGROUP_ID"}, Join.INNER_JOIN);
        selectQuery.addJoin(dataGroupToDataGroupToRuleJoin);

        Join dataGroupToRuleToRuleJoin = new Join("DataGroupToRuleRel", "DataRules", new String[]{"DATARULE_ID"}, new String[]{"DATARULE_ID"}, Join.INNER_JOIN);
        selectQuery.addJoin(dataGroupToRuleToRuleJoin);

        Join dataRuleToDataCatToRuleJoin = new Join("DataRules", "DataCategoryToRuleRel", new String[]{"DATARULE_ID"}, new String[]{"DATARULE_ID"}, Join.INNER_JOIN);
        selectQuery.addJoin(dataRuleToDataCatToRuleJoin);

        Join dataCatToRuleToDataCatJoin = new Join("DataCategoryToRuleRel", "DataCategory", new String[]{"DATACATEGORY_ID"}, new String[]{"DATACATEGORY_ID"}, Join.INNER_JOIN);
        selectQuery.addJoin(dataCatToRuleToDataCatJoin);

        // The file-extension chain is a left join, so policies with no extensions still return;
        // each extension multiplies the rule rows, e.g. 3 rules and 2 extensions give 6 rows.
        Join dataPolicyTOFileExtJoin = new Join("DLPPolicyDetails", "DLPPolicyToFileExtensionRel", new String[]{"DLP_POLICY_ID"}, new String[]{"DLP_POLICY_ID"}, Join.LEFT_JOIN);
        selectQuery.addJoin(dataPolicyTOFileExtJoin);

        Join fileExtJoin = new Join("DLPPolicyToFileExtensionRel", "DLPFileExtensions", new String[]{"EXTENSION_ID"}, new String[]{"EXTENSION_ID"}, Join.LEFT_JOIN);
        selectQuery.addJoin(fileExtJoin);

        selectQuery.addSelectColumn(Column.getColumn("DataGroupToRuleRel", "*"));
        selectQuery.addSelectColumn(Column.getColumn("DataCategory", "DATACATEGORY_ID"));
        selectQuery.addSelectColumn(Column.getColumn("DataCategory", "DATACATEGORY_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("DataRules", "DATARULE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("DataRules", "DATARULE_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("DataRules", "RULE_TYPE"));
        selectQuery.addSelectColumn(Column.getColumn("DataCategoryToRuleRel", "*"));

        // Selects the policy ID and each restriction and notification flag column of
        // DLPPolicyDetails by name; a new flag column must be added to this list to be returned.
        for (String columns : Arrays.asList("DLP_POLICY_ID", "AUTO_CLASSIFY", "AUTO_OVERRIDE", "MAIL_NOTIFY", "PREVIEW_PANE_RESTRICTION", "GUEST_BROWSER_RESTRICTION", "INCOGNITO_BROWSER_RESTRICTION", "CLIPBOARD_RESTRICTION", "PASSWORD_FILE_RESTRICTION")) {
            selectQuery.addSelectColumn(Column.getColumn("DLPPolicyDetails", columns));
        }
        for (String filecolumns : Arrays.asList("EXTENSION_ID", "EXTENSION_VALUE")) {
            selectQuery.addSelectColumn(Column.getColumn("DLPFileExtensions", filecolumns));
        }
        // Applied as the query's WHERE clause rather than in a join condition, so it limits the
        // base table of policy details.
        selectQuery.setCriteria(new Criteria(Column.getColumn("DLPPolicyDetails", "DLP_POLICY_ID"), policyIDs.toArray(), 8));
        return SyMUtil.getPersistence().get(selectQuery);
    }

    /**
     * Fetches each corporate boundary used by the listed policies, together with the policy's ID
     * and modified time and its leak-prevention settings.
     */
    public DataObject getCorpBoundaryLeakPreventionDO(List<Long> policyIDs) throws DataAccessException {
        Table boundaryTable = Table.getTable("CorporateBoundary");
        SelectQuery selectQuery = new SelectQueryImpl(boundaryTable);
        selectQuery.addJoin(new Join("CorporateBoundary", "DLPPolicyDetails", new Criteria(new Column("CorporateBoundary", "BOUNDARY_ID"), new Column("DLPPolicyDetails", "BOUNDARY_ID"), 0), Join.INNER_JOIN));
        Criteria classDefinitionCri = new Criteria(new Column("DLPPolicyDetails", "DLP_POLICY_ID"), new Column("Policy", "POLICY_ID"), 0);
        // The policy-ID list is part of the inner join to Policy, so boundaries tied to other
        // policies are dropped.
        classDefinitionCri = classDefinitionCri.and(new Criteria(new Column("DLPPolicyDetails", "DLP_POLICY_ID"), policyIDs.toArray(), 8));
        selectQuery.addJoin(new Join("DLPPolicyDetails", "Policy", classDefinitionCri, Join.INNER_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("Policy", "POLICY_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Policy", "MODIFIED_TIME"));
        selectQuery.addSelectColumn(Column.getColumn("CorporateBoundary", "*"));
        // Left join on PREVENTION_ID keeps the boundary row even when a policy has no
        // leak-prevention entry, leaving those columns null.
        selectQuery.addJoin(new Join("DLPPolicyDetails", "LeakPrevention", new Criteria(new Column("DLPPolicyDetails", "PREVENTION_ID"), new Column("LeakPrevention", "PREVENTION_ID"), 0), Join.LEFT_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("LeakPrevention", "*"));
        return SyMUtil.getPersistence().get(selectQuery);
    }

    /**
     * Extends the shared boundary-to-group filter query with the members of one custom group. The
     * join starts from FilterToCustomGroupRel, so the base query has to include that table.
     */
    public DataObject getDLPManagedResourcesDO(Long customGroupID) throws DataAccessException {
        SelectQuery selectQuery = DlpCommonUtil.getInstance().getCorpBoundToCGFilterQuery();
        selectQuery.addJoin(new Join("FilterToCustomGroupRel", "CustomGroupMemberRel", new String[]{"GROUP_RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"}, Join.INNER_JOIN));
        // Filters on the member relation's group ID, so rows come only from the single requested
        // group.
        selectQuery.setCriteria(new Criteria(new Column("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), customGroupID, 0));
        selectQuery.addSelectColumn(Column.getColumn("CustomGroupMemberRel", "*"));
        return SyMUtil.getPersistence().get(selectQuery);
    }

    /**
     * Returns the IDs of data rules reached through the data groups filtered for any of the given
     * custom groups. Only DATARULE_ID is selected, so the DataObject holds just that column of
     * DataRules.
     */
    public List<Long> getRulesForCustomGroups(List<Long> customGroups) throws DataAccessException {
        SelectQuery query = DlpCommonUtil.getInstance().getDataGroupToCGFilterQuery();
        query.addJoin(new Join("DataGroup", "DataGroupToRuleRel", new String[]{"DATAGROUP_ID"}, new String[]{"DATAGROUP_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("DataGroupToRuleRel", "DataRules", new String[]{"DATARULE_ID"}, new String[]{"DATARULE_ID"}, Join.INNER_JOIN));
        query.setCriteria(new Criteria(new Column("FilterToCustomGroupRel", "GROUP_RESOURCE_ID"), customGroups.toArray(), 8));
        query.addSelectColumn(Column.getColumn("DataRules", "DATARULE_ID"));
        // Reads the DataRules rows from the fetched DataObject and collects their DATARULE_ID
        // values into the returned list.
        Iterator iterator = SyMUtil.getPersistence().get(query).getRows("DataRules");
        List<Long> dataRuleIDList = DBUtil.getColumnValuesAsList(iterator, "DATARULE_ID");
        return dataRuleIDList;
    }

    /**
     * Loads one data rule with its data group and group-to-rule links, limited to the given custom
     * groups, plus its rows from the five rule-detail tables.
     */
    public DataObject getRulesInfo(List<Long> customGroupIds, Long dataRuleId) throws DataAccessException {
        SelectQuery query = DlpCommonUtil.getInstance().getDataGroupToCGFilterQuery();
        query.addJoin(new Join("DataGroup", "DataGroupToRuleRel", new String[]{"DATAGROUP_ID"}, new String[]{"DATAGROUP_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("DataGroupToRuleRel", "DataRules", new String[]{"DATARULE_ID"}, new String[]{"DATARULE_ID"}, Join.INNER_JOIN));
        Criteria criteria = new Criteria(new Column("DataRules", "DATARULE_ID"), dataRuleId, 0);
        query.addSelectColumn(Column.getColumn("DataRules", "*"));
        query.addSelectColumn(Column.getColumn("DataGroup", "*"));
        query.addSelectColumn(Column.getColumn("DataGroupToRuleRel", "*"));
        // Combines the rule-ID equality with the custom-group list, so a rule not reached through
        // any of those groups gives an empty result.
        query.setCriteria(criteria.and(new Criteria(new Column("FilterToCustomGroupRel", "GROUP_RESOURCE_ID"), customGroupIds.toArray(), 8)));
        // Each detail table below is left-joined on DATARULE_ID, so the rule is returned whatever
        // its type and only the matching tables fill in. Tables with several rows per rule
        // multiply the result rows.
        Criteria regexCriteria = new Criteria(new Column("DataRules", "DATARULE_ID"), new Column("RegexRules",
                "DATARULE_ID"), 0);
        Join regexJoin = new Join("DataRules", "RegexRules",
                regexCriteria, Join.LEFT_JOIN);
        query.addJoin(regexJoin);
        Column col = new Column("RegexRules", "*");
        query.addSelectColumn(col);
        Criteria keywordCriteria = new Criteria(new Column("DataRules", "DATARULE_ID"), new Column("KeywordRules",
                "DATARULE_ID"), 0);
        Join keywordJoin = new Join("DataRules", "KeywordRules",
                keywordCriteria, Join.LEFT_JOIN);
        query.addJoin(keywordJoin);
        col = new Column("KeywordRules", "*");
        query.addSelectColumn(col);
        Criteria fileFPCriteria = new Criteria(new Column("DataRules", "DATARULE_ID"), new Column("FingerPrintDocumentRules"
                , "DATARULE_ID"), 0);
        Join fileFpJoin = new Join("DataRules", "FingerPrintDocumentRules", fileFPCriteria, Join.LEFT_JOIN);
        query.addJoin(fileFpJoin);
        col = new Column("FingerPrintDocumentRules", "*");
        query.addSelectColumn(col);
        Criteria fileExtCriteria = new Criteria(new Column("DataRules", "DATARULE_ID"), new Column("FileExtensionRules"
                , "DATARULE_ID"), 0);
        Join fileExtjoin = new Join("DataRules", "FileExtensionRules", fileExtCriteria, Join.LEFT_JOIN);
        query.addJoin(fileExtjoin);
        col = new Column("FileExtensionRules", "*");
        query.addSelectColumn(col);
        Criteria dictionaryCriteria = new Criteria(new Column("DataRules", "DATARULE_ID"), new Column("DictionaryWords"
                , "DATARULE_ID"), 0);
        Join dicttionaryJoin = new Join("DataRules", "DictionaryWords", dictionaryCriteria, Join.LEFT_JOIN);
        query.addJoin(dicttionaryJoin);
        col = new Column("DictionaryWords", "*");
        query.addSelectColumn(col);
        return SyMUtil.getPersistence().get(query);
    }
}
