/*
 * Builds query objects, mostly returned as named derived tables, that count DLP-related data per
 * key: managed computers per custom group, applied members per policy, data groups per policy,
 * custom groups per data group, boundary value or rule, and false positives per value, policy or
 * group. Most builders start from a fresh table or a base query from DlpCommonUtil, add joins and
 * a COUNT column with an alias, and group by the key column. User-scoped builders read the login
 * ID from the auth API and pass the query through RBCAQueryProvider. The derived tables are built
 * but not run here; each carries a table name and count aliases such as COUNT, CGCOUNT or FPCOUNT
 * that an outer query can refer to. getCBFPCount alone runs queries, one per DLP custom group, and
 * getPolicyRuleDerivedTable is shared by the two policy false-positive builders.
 */
package com.me.smp.dlp.core.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.smp.common.collections.SMPPolicyDataProvider;
import com.me.smp.common.dataprovider.RBCAQueryProvider;
import com.me.smp.common.dataprovider.SecurityComputerQueryProvider;
import com.me.smp.dlp.core.constants.DlpConstants;
import com.me.smp.dlp.core.constants.DlpFalsePositiveConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds no per-instance data; every method reads the login or customer from framework APIs at call
 * time, so the one shared instance can serve any caller.
 */
public class DlpWebClientUtil {

    /**
     * Class name prefixed to the SEVERE log messages written by getCBFPCount and
     * getWorkBoundaries.
     */
    private static final String SOURCE_CLASS    = DlpWebClientUtil.class.getName();

    private static DlpWebClientUtil dlpWebClientUtil = null;

    /**
     * Logger looked up by name rather than by class, so these messages share the handlers
     * configured for that name.
     */
    private static final Logger LOGGER      = Logger.getLogger("DataLossPreventionLogger");

    /**
     * Private so that instances come only from getInstance.
     */
    private DlpWebClientUtil() {
    }

    /**
     * Creates the instance on the first call and returns that same object on later calls.
     */
    public static DlpWebClientUtil getInstance() {
        if(dlpWebClientUtil == null) {
            dlpWebClientUtil = new DlpWebClientUtil();
        }
        return dlpWebClientUtil;
    }

    /**
     * DerivedTable with the count of managed DLP computers for each custom group.
     */
    public DerivedTable getCGMemberCountTable()  throws Exception {
        // Name under which an outer query refers to this derived table and its COUNT column.
        String derivedTableName = "cGMemberCount";
        // Login ID of the current user, handed to the role-based provider below to limit the
        // groups to those this user may see.
        Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        // Starts from the filter-to-group link so that each group is reached through its filter,
        // collection, configuration data and policy, down to the computers that policy is assigned
        // to.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FilterToCustomGroupRel"));
        //Join filter table
        selectQuery.addJoin(new Join("FilterToCustomGroupRel","Filter", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, 2));

        //Join filtercollection table.
        selectQuery.addJoin(new Join("Filter","FilterToCollection", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, 2));

        //Join CfgDataToCollection table
        selectQuery.addJoin(new Join("FilterToCollection","CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2));

        //Join CFGDataToPolicy table
        selectQuery.addJoin(new Join("CfgDataToCollection","CFGDataToPolicy", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, 2));

        //Join Policy table
        selectQuery.addJoin(new Join("CFGDataToPolicy","Policy", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, 2));

        //Join ResourcePolicy table
        selectQuery.addJoin(new Join("Policy","ResourcePolicy", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, 2));

        //Join ManagedComputer.
        selectQuery.addJoin(new Join("ResourcePolicy","ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"},2));

        //Join Computer.
        selectQuery.addJoin(new Join("ManagedComputer","Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"},2));

        //Set Criteria
        Criteria criteria = new Criteria(Column.getColumn("ManagedComputer","MANAGED_STATUS"),Integer.valueOf(61), 0);
        // All three conditions must hold: managed status equal to 61, OS platform compared with
        // the supported-platform constant using comparator 8, and a DataLossPrevention policy
        // type; a computer failing any of them drops out of every group's count.
        criteria = criteria.and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), DlpConstants.DLP_SUPPORTED_PLATFORM,8));
        criteria = criteria.and(new Criteria(Column.getColumn("Policy","POLICY_TYPE"),"DataLossPrevention",0));
        selectQuery.setCriteria(criteria);

        //SelectColumn count(distinct ResourcePolicy.RESOURCE_ID)
        Column countColumn = new Column("ResourcePolicy","RESOURCE_ID").distinct().count();
        // Group key. Because the count is distinct on RESOURCE_ID, a computer reached through
        // several filters, collections or policies of the same group counts once; e.g. one
        // computer reached via two collections gives COUNT 1, not 2.
        Column customgroupIdColumn = new Column("FilterToCustomGroupRel","GROUP_RESOURCE_ID");
        // COUNT is the alias an outer query uses to read this value.
        countColumn.setColumnAlias("COUNT");
        selectQuery.addSelectColumn(countColumn);
        selectQuery.addSelectColumn(customgroupIdColumn);

        //Groupby GROUP_RESOURCE_ID
        List grpByList = new ArrayList();
        grpByList.add(customgroupIdColumn);
        // One output row per custom group with at least one matching computer; groups whose
        // computers all fail the criteria produce no row.
        GroupByClause grpBY = new GroupByClause(grpByList);
        selectQuery.setGroupByClause(grpBY);

        //RBCG Query
        selectQuery = RBCAQueryProvider.getInstance().getRBCGQueryUsingCG(selectQuery, loginID);
        // Both providers receive the already grouped query and their returned queries replace it;
        // the second also gets the supported-platform constant used in the criteria above.
        selectQuery = SecurityComputerQueryProvider.getInstance().getSecurityManagedComputerQuery(selectQuery, DlpConstants.DLP_SUPPORTED_PLATFORM);

        //Derived table
        DerivedTable derivedTable = new DerivedTable(derivedTableName,selectQuery);
        return derivedTable;
    }

    /**
     * Counts, per policy, the ResourcePolicy rows of DataLossPrevention policies whose STATUS_ID
     * is 6. Unlike the other builders it applies no login-based restriction and declares no
     * checked exception.
     */
    public DerivedTable getPolicyAppliedMemberCountTable()   {

        String derivedTableName = "PolicyAppliedMemberCount";
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Policy"));

        // The POLICY_ID equality is written as a criteria so that the policy type and status
        // conditions can sit in the same join condition instead of a WHERE clause.
        Criteria joinCriteria =  new Criteria(Column.getColumn("Policy", "POLICY_ID"), Column.getColumn("ResourcePolicy", "POLICY_ID"), 0)
                .and(new Criteria(Column.getColumn("Policy","POLICY_TYPE"), "DataLossPrevention", 0)).and(new Criteria(Column.getColumn("ResourcePolicy","STATUS_ID"),Integer.valueOf(6), 0));

        //Join ResourcePolicy
        selectQuery.addJoin(new Join("Policy","ResourcePolicy", joinCriteria,  2));

        //SelectColumn count(ResourcePolicy.RESOURCE_ID)
        Column countColumn = new Column("ResourcePolicy","RESOURCE_ID").count();
        // Group key and second output column, giving an outer query a POLICY_ID to join on.
        Column joinColumn = new Column("Policy","POLICY_ID");
        countColumn.setColumnAlias("COUNT");
        // Plain count, not distinct: each matching ResourcePolicy row adds one, so a resource
        // appearing in two rows for the same policy counts twice.
        selectQuery.addSelectColumn(countColumn);
        selectQuery.addSelectColumn(joinColumn);

        //Groupby POLICY_ID
        List grpByList = new ArrayList();
        grpByList.add(joinColumn);
        GroupByClause grpBY = new GroupByClause(grpByList);
        selectQuery.setGroupByClause(grpBY);

        //Derived table
        DerivedTable derivedTable = new DerivedTable(derivedTableName,selectQuery);
        return derivedTable;
    }


    /**
     * DerivedTable of the distinct member resources of the custom groups visible to the logged in user.
     */
    public DerivedTable getCGAssociatedComputers() throws Exception {
        // Login ID used by getRBCGQueryUsingCG below to scope the groups.
        Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        // Every custom-group membership row is a candidate; only the join to CustomGroup and the
        // role-based step narrow it down.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomGroupMemberRel"));

        //SelectColumn
        Column memberResourceCol = new Column("CustomGroupMemberRel", "MEMBER_RESOURCE_ID");
        selectQuery.addSelectColumn(memberResourceCol);

        //Join CustomGroup Table
        selectQuery.addJoin(new Join("CustomGroupMemberRel", "CustomGroup",
                new String[]{"GROUP_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));

        // Applied here before the group-by is set, whereas getCGMemberCountTable applies it after;
        // in both places the returned query replaces the original.
        selectQuery = RBCAQueryProvider.getInstance().getRBCGQueryUsingCG(selectQuery, loginId);

        //Groupby MEMBER_RESOURCE_ID
        List grpByList = new ArrayList();
        // Grouping on the only selected column removes duplicates, so a computer that belongs to
        // two visible groups appears in one row.
        grpByList.add(memberResourceCol);
        GroupByClause grpBY = new GroupByClause(grpByList);
        selectQuery.setGroupByClause(grpBY);

        DerivedTable deviceDerivedTable = new DerivedTable("CgAssociatedResourceTable", selectQuery);

        return deviceDerivedTable;
    }

    /**
     * DerivedTable of the distinct member resources of custom groups associated to a DLP policy.
     */
    public DerivedTable getDlpManagedComputers() throws Exception {
        Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        // The base query must already contain FilterToCustomGroupRel, since the next join starts
        // from that table.
        SelectQuery selectQuery = DlpCommonUtil.getInstance().getDlpPolicyToCGFilterQuery();

        //Join CustomGroup Table
        selectQuery.addJoin(new Join("FilterToCustomGroupRel", "CustomGroup",
                new String[]{"GROUP_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));

        // Joined from the group side so that each DLP-linked group expands into one row per member
        // resource.
        selectQuery.addJoin(new Join("CustomGroup", "CustomGroupMemberRel",
                new String[]{"RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"}, 2));

        //SelectColumn
        Column memberResourceCol = new Column("CustomGroupMemberRel", "MEMBER_RESOURCE_ID");
        // The member ID is the only output column of this table.
        selectQuery.addSelectColumn(memberResourceCol);

        // Restricts the groups to those visible to the current login before duplicates are grouped
        // away.
        selectQuery = RBCAQueryProvider.getInstance().getRBCGQueryUsingCG(selectQuery, loginId);

        //Groupby MEMBER_RESOURCE_ID
        List grpByList = new ArrayList();
        // Grouping on the single selected column deduplicates members; e.g. a computer in two DLP
        // groups yields one row.
        grpByList.add(memberResourceCol);
        GroupByClause grpBY = new GroupByClause(grpByList);
        selectQuery.setGroupByClause(grpBY);

        //Derived table
        DerivedTable derivedTable = new DerivedTable("DlpManagedCompTable",selectQuery);
        return derivedTable;
    }

    /**
     * Method to get count of data groups associated to each DLP policy.
     */
    public DerivedTable getDerivedDataGroupCount() {
        // No login scoping: counts cover the data-group links of every policy.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DLPPolicyToClassificationRel"));

        //Selectcolumn:1
        Column countColumn = new Column("DLPPolicyToClassificationRel","DATAGROUP_ID").count();
        // Plain count, so each DLPPolicyToClassificationRel row of a policy adds one; a policy
        // with three such rows gets COUNT 3.
        countColumn.setColumnAlias("COUNT");

        //Selectcolumn:2
        Column policyIDColumn = new Column("DLPPolicyToClassificationRel","DLP_POLICY_ID");

        selectQuery.addSelectColumn(countColumn);
        selectQuery.addSelectColumn(policyIDColumn);

        //Groupby
        List grpByList = new ArrayList();
        grpByList.add(policyIDColumn);
        GroupByClause grpBY = new GroupByClause(grpByList);
        // Policies without any DLPPolicyToClassificationRel row produce no row in this table.
        selectQuery.setGroupByClause(grpBY);

        //Derived table
        DerivedTable deviceDerivedTable = new DerivedTable("DataGroupCountTable",selectQuery);
        return deviceDerivedTable;
    }

    /**
     * Method to get associated custom groups count for each data group.
     */
    public DerivedTable getDerivedDataGroupAssociatedCGCount() throws Exception {
        // Login ID used by the role-based provider after grouping.
        Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        // The base query must already include FilterToCustomGroupRel and DataGroup, since the
        // count and the group key below read from them.
        SelectQuery selectQuery = DlpCommonUtil.getInstance().getDataGroupToCGFilterQuery();
        //Selectcolumn - count
        Column countColumn = new Column("FilterToCustomGroupRel", "GROUP_RESOURCE_ID").count();
        // Counts the joined FilterToCustomGroupRel rows per data group rather than distinct
        // groups, unlike getGCcountForRules, which counts distinct groups.
        countColumn.setColumnAlias("COUNT");


        selectQuery.addSelectColumn(countColumn);


        List grpByList = new ArrayList();

        Column dataGroupIDColumn = new Column("DataGroup","DATAGROUP_ID");
        // An alias equal to the column name fixes the name an outer query joins on, independent of
        // how the provider rewrites the query.
        dataGroupIDColumn.setColumnAlias("DATAGROUP_ID");
        selectQuery.addSelectColumn(dataGroupIDColumn);
        grpByList.add(dataGroupIDColumn);
        GroupByClause grpBY = new GroupByClause(grpByList);
        selectQuery.setGroupByClause(grpBY);

        // Applied after the group-by, so the provider receives the fully grouped query and its
        // result replaces it.
        selectQuery = RBCAQueryProvider.getInstance().getRBCGQueryUsingCG(selectQuery,loginID);

        DerivedTable deviceDerivedTable = new DerivedTable("CustomGroupCountTable", selectQuery);
        return deviceDerivedTable;
    }

    /**
     * Method to get the count of Custom Groups associated to each value of the given Corp Boundary category.
     */
    public DerivedTable getGCcountForCorpBoundaryCategory(String category) throws Exception {
        Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        // Customer ID limits the count to CorporateBoundary rows of the current customer.
        Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
        SelectQuery selectQuery = DlpCommonUtil.getInstance().getCorpBoundToCGFilterQuery();
        // The customer condition is the only criteria set in this method before the role-based
        // provider runs.
        selectQuery.setCriteria(new Criteria(Column.getColumn("CorporateBoundary", "CUSTOMER_ID"), customerID, 0));

        //Selectcolumn - count
        Column countColumn = new Column("FilterToCustomGroupRel", "GROUP_RESOURCE_ID").distinct().count();
        // Distinct count, so a custom group linked to the same boundary value through several
        // filters counts once; e.g. one group on two filters gives CGCOUNT 1.
        countColumn.setColumnAlias("CGCOUNT");

        // Assigned by the branch that matches the category; it serves as both the group key and
        // the second output column.
        Column joinColumn = null;
        //Join Email domain.
        if(category.equals("emailDomains")){
            // category must be non-null, since equals is called on it; emailDomains joins the
            // email-domain link table and keys on EMAIL_DOMAIN_ID.
            selectQuery.addJoin(new Join("CorporateBoundary", "EmailDomainToBoundaryRel",
                    new String[]{"BOUNDARY_ID"}, new String[]{"BOUNDARY_ID"}, 2));
            joinColumn = new Column("EmailDomainToBoundaryRel", "EMAIL_DOMAIN_ID");
        }
        else if(category.equals("webDomains")){
            //Join WebDomainsToBoundaryRel table
            selectQuery.addJoin(new Join("CorporateBoundary", "WebDomainsToBoundaryRel",
                    new String[]{"BOUNDARY_ID"}, new String[]{"BOUNDARY_ID"}, 2));
            // Web domains key on DLP_WEB_DOMAIN_ID of the link table.
            joinColumn = new Column("WebDomainsToBoundaryRel", "DLP_WEB_DOMAIN_ID");
        }
        else if(category.equals("products")){
            // Join ProductsToBoundaryRel and product details tables
            selectQuery.addJoin(new Join("CorporateBoundary", "ProductsToBoundaryRel",
                    new String[]{"BOUNDARY_ID"}, new String[]{"BOUNDARY_ID"}, 2));
            // Products need two more hops to reach the details table, and grouping on
            // ACPProductDetails.PRODUCT_ID merges several product-vendor entries of one product
            // into one row.
            selectQuery.addJoin(new Join("ProductsToBoundaryRel","ACPProductVendorRel",
                    new String[]{"PRODUCT_VENDOR_ID"}, new String[]{"PRODUCT_VENDOR_ID"}, 2));
            selectQuery.addJoin(new Join("ACPProductVendorRel","ACPProductDetails",
                    new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, 2));
            joinColumn = new Column("ACPProductDetails", "PRODUCT_ID");
        }
        else if(category.equals("networkPrinters")){
            // Join PrinterToBoundaryRel table
            selectQuery.addJoin(new Join("CorporateBoundary", "PrinterToBoundaryRel",
                    new String[]{"BOUNDARY_ID"}, new String[]{"BOUNDARY_ID"}, 2));
            // Network printers key on PRINTER_ID of the link table.
            joinColumn = new Column("PrinterToBoundaryRel", "PRINTER_ID");
        }

        else if (category.equals("usbPrinters") || category.equals("devices")) {
            // Join DeviceToBoundaryRel table
            selectQuery.addJoin(new Join("CorporateBoundary", "DeviceToBoundaryRel",
                    new String[]{"BOUNDARY_ID"}, new String[]{"BOUNDARY_ID"}, 2));
            // usbPrinters and devices share DeviceToBoundaryRel and the DEVICE_INSTANCE_ID key, so
            // both categories build the same table.
            joinColumn = new Column("DeviceToBoundaryRel", "DEVICE_INSTANCE_ID");
        }

        selectQuery.addSelectColumn(countColumn);
        // The category ID column follows the count, giving an outer query the key to join on.
        selectQuery.addSelectColumn(joinColumn);

        //RBCG
        selectQuery = RBCAQueryProvider.getInstance().getRBCGQueryUsingCG(selectQuery, loginID);

        //Groupby
        List grpByList = new ArrayList();
        grpByList.add(joinColumn);
        // One row per category value, holding the number of visible custom groups linked to it.
        GroupByClause grpBY = new GroupByClause(grpByList);
        selectQuery.setGroupByClause(grpBY);

        //Derived table
        DerivedTable derivedTable = new DerivedTable("cgCountTable",selectQuery);
        return derivedTable;
    }

    /**
     * Method to get the count of Custom Groups associated to each Rule.
     */
    public DerivedTable getGCcountForRules() throws Exception {
        Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        // Same data-group base query as getDerivedDataGroupAssociatedCGCount, extended here from
        // DataGroup to its rules.
        SelectQuery selectQuery = DlpCommonUtil.getInstance().getDataGroupToCGFilterQuery();

        //Join DataGroupToRuleRel table
        selectQuery.addJoin(new Join("DataGroup", "DataGroupToRuleRel",
                new String[]{"DATAGROUP_ID"}, new String[]{"DATAGROUP_ID"}, 2));

        //Selectcolumn - count
        Column countColumn = new Column("FilterToCustomGroupRel", "GROUP_RESOURCE_ID").distinct().count();
        // Distinct count, so a group reaching one rule through several data groups counts once;
        // e.g. groups 5 and 7 reaching a rule via three data groups give CGCOUNT 2.
        countColumn.setColumnAlias("CGCOUNT");

        //Selectcolumn- dataruleID
        Column ruleIDColumn = new Column("DataGroupToRuleRel", "DATARULE_ID");

        selectQuery.addSelectColumn(countColumn);
        // The rule ID is the key an outer query joins on.
        selectQuery.addSelectColumn(ruleIDColumn);

        //RBCG
        selectQuery = RBCAQueryProvider.getInstance().getRBCGQueryUsingCG(selectQuery, loginID);

        //Groupby
        List grpByList = new ArrayList();
        // One row per rule that is reachable from at least one visible custom group.
        grpByList.add(ruleIDColumn);
        GroupByClause grpBY = new GroupByClause(grpByList);
        selectQuery.setGroupByClause(grpBY);

        //Derived table
        DerivedTable derivedTable = new DerivedTable("ruleCgCountTable",selectQuery);
        return derivedTable;
    }

    /**
     * Method to get the count of resources associated to each false positive value (corp boundary values for module 0, data rules for module 1).
     *
     * @param module
     */
    public DerivedTable getResourceCountForFPValue(int module) throws Exception {
        // Set by the module branch that runs; the join criteria carries both the override-type
        // check and the link to the event table.
        Criteria joinCriteria = null;
        // Grouping key and second output column, chosen per module.
        Column joinColumn = null;
        SelectQuery selectQuery = null;
        // Login ID for the role-based provider applied after the module branch.
        Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();

        // Module 0 counts per boundary value, using the file audits of corporate-boundary false
        // positives.
        if (module == 0) {
            selectQuery = new SelectQueryImpl(Table.getTable("ResFPCorporateBoundary"));

            //OnConditionJoin - false positive override type and ResFPCorporateBoundary.FILE_ID Equals EventFiles.FILE_ID
            joinCriteria = new Criteria(Column.getColumn("ResFPCorporateBoundary", "OVERRIDE_TYPE"), DlpFalsePositiveConstants.FALSE_POSITIVE_CRITERIA, 8)
                    .and(new Criteria(Column.getColumn("ResFPCorporateBoundary", "FILE_ID"),Column.getColumn("EventFiles","FILE_ID"), 0));

            //Join - EventFiles on OnCondition
            selectQuery.addJoin(new Join("ResFPCorporateBoundary","EventFiles",joinCriteria, 2));

            //Join - ResFileAudit
            selectQuery.addJoin(new Join("EventFiles","ResFileAudit",new String[]{"FILE_AUDIT_ID"},new String[]{"FILE_AUDIT_ID"}, 2));

            //Select column boundary value & groups by boundary values.
            joinColumn = new Column("ResFileAudit","BOUNDARY_VALUE");

        }

        else if (module == 1) {
            // Module 1 starts from data-classification overrides and must go through EventRules
            // first, since the override points to a rule event rather than to a file.
            selectQuery = new SelectQueryImpl(Table.getTable("ResFPDataClassification"));

            //OnConditionJoin - false positive override type and ResFPDataClassification.EVENT_RULE_ID Equals EventRules.EVENT_RULE_ID
            joinCriteria = new Criteria(Column.getColumn("ResFPDataClassification", "OVERRIDE_TYPE"), DlpFalsePositiveConstants.FALSE_POSITIVE_CRITERIA, 8)
                    .and(new Criteria(Column.getColumn("ResFPDataClassification","EVENT_RULE_ID"),Column.getColumn("EventRules","EVENT_RULE_ID"), 0));

            //Join - EventRules
            selectQuery.addJoin(new Join("ResFPDataClassification","EventRules",joinCriteria,2));

            //Join - EventFiles
            selectQuery.addJoin(new Join("EventRules","EventFiles",new String[]{"FILE_ID"},new String[]{"FILE_ID"},2));

            //Join - ResFileAudit
            selectQuery.addJoin(new Join("EventFiles","ResFileAudit",new String[]{"FILE_AUDIT_ID"},new String[]{"FILE_AUDIT_ID"}, 2));


            //Select column Data Rule and group by Data Rule
            joinColumn = new Column("EventRules","DATARULE_ID");
        }

        //RBCA
        selectQuery = RBCAQueryProvider.getInstance().getRBCAQueryUsingCG(selectQuery, loginID);
        // This builder uses getRBCAQueryUsingCG rather than the getRBCGQueryUsingCG of the others,
        // then the security-managed filter with the supported platform.
        selectQuery = SecurityComputerQueryProvider.getInstance().getSecurityManagedComputerQuery(selectQuery, DlpConstants.DLP_SUPPORTED_PLATFORM);


        // Distinct RESOURCE_ID, so several flagged files from one computer count once per value;
        // e.g. four files from two computers give RESOURCECOUNT 2.
        Column countColumn = new Column("ResFileAudit", "RESOURCE_ID").distinct().count();
        countColumn.setColumnAlias("RESOURCECOUNT");
        selectQuery.addSelectColumn(countColumn);
        selectQuery.addSelectColumn(joinColumn);

        //Groupby
        List grpByList = new ArrayList();
        // One row per boundary value or per data rule, depending on the module.
        grpByList.add(joinColumn);
        GroupByClause grpBY = new GroupByClause(grpByList);
        selectQuery.setGroupByClause(grpBY);

        //Derived table
        DerivedTable derivedTable = new DerivedTable("fpValueResourceCountTable",selectQuery);

        return derivedTable;
    }

    /**
     * Method to get count of false positives associated to each policy.
     */
    public DerivedTable getFPCountForCG() {

        // Built first because the criteria below refer to its columns by the name policyRuleTable.
        DerivedTable policyRuleTable = getPolicyRuleDerivedTable();

        // Counts are per DLP policy, reached through policy assignment to the resources whose file
        // audits contain flagged files.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DLPPolicyDetails"));

        //Join ResourcePolicy
        selectQuery.addJoin(new Join("DLPPolicyDetails","ResourcePolicy",new String[]{"DLP_POLICY_ID"},new String[]{"POLICY_ID"}, 2));

        //Join ResFileAudit
        selectQuery.addJoin(new Join("ResourcePolicy","ResFileAudit",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"}, 2));

        //Join EventFiles
        selectQuery.addJoin(new Join("ResFileAudit","EventFiles",new String[]{"FILE_AUDIT_ID"},new String[]{"FILE_AUDIT_ID"}, 2));

        //Join ResFPCorporateBoundary.
        selectQuery.addJoin(new Join("EventFiles","ResFPCorporateBoundary",new String[]{"FILE_ID"},new String[]{"FILE_ID"}, 1));

        //Join EventRules
        selectQuery.addJoin(new Join("EventFiles","EventRules",new String[]{"FILE_ID"},new String[]{"FILE_ID"}, 1));

        //Join ResFPDataClassification.
        selectQuery.addJoin(new Join("EventRules","ResFPDataClassification",new String[]{"EVENT_RULE_ID"},new String[]{"EVENT_RULE_ID"}, 1));

        //Join policy to data rule derived table
        selectQuery.addJoin(new Join(Table.getTable("EventRules"), policyRuleTable ,new String[]{"DATARULE_ID"},new String[]{"DATARULE_ID"}, 1));

        // Criteria
        Criteria criteria = new Criteria(Column.getColumn("ResFPCorporateBoundary", "OVERRIDE_TYPE"),DlpFalsePositiveConstants.FALSE_POSITIVE_CRITERIA, 8)
                .or(new Criteria(Column.getColumn("ResFPDataClassification", "OVERRIDE_TYPE"),DlpFalsePositiveConstants.FALSE_POSITIVE_CRITERIA, 8));

        // Keeps a row when its DATARULE_ID is null, or when policyRuleTable links its rule to the
        // row's own policy; a rule belonging only to another policy drops the row.
        Criteria criteria1 = new Criteria(Column.getColumn("EventRules","DATARULE_ID"),null,0)
                .or(new Criteria(Column.getColumn("policyRuleTable","DLP_POLICY_ID"),Column.getColumn("DLPPolicyDetails","DLP_POLICY_ID"),0));

        // Both parts must hold: at least one of the two override tables matches the false-positive
        // criteria, and the rule-to-policy check above passes.
        criteria = criteria .and(criteria1);

        selectQuery.setCriteria(criteria);

        //Select coulmn
        Column countColumn = new Column("DLPPolicyDetails", "DLP_POLICY_ID").count();
        // Plain count of joined rows, so a file with several rule events, or with both kinds of
        // override, can add more than one to FPCOUNT.
        countColumn.setColumnAlias("FPCOUNT");
        // Group key and second output column, named DLP_POLICY_ID in the derived table.
        Column joinColumn = Column.getColumn("DLPPolicyDetails", "DLP_POLICY_ID");

        selectQuery.addSelectColumn(countColumn);
        selectQuery.addSelectColumn(joinColumn);

        //Group by
        List<Column> groupBy = new ArrayList<>();
        groupBy.add(joinColumn);
        selectQuery.setGroupByClause(new GroupByClause(groupBy));

        return new DerivedTable("FPCountTable",selectQuery);
    }

    /**
     * DerivedTable "policyRuleTable" mapping each data rule to the DLP policies it belongs to.
     */
    private DerivedTable getPolicyRuleDerivedTable() {
        // Each data rule reaches its policies through its data group: policy-to-classification
        // link, then DataGroup, then DataGroupToRuleRel.
        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("DLPPolicyToClassificationRel"));

        //Join DataGroup
        subQuery.addJoin(new Join("DLPPolicyToClassificationRel","DataGroup",new String[]{"DATAGROUP_ID"},new String[]{"DATAGROUP_ID"}, 2));

        //Join DataGroupToRuleRel
        subQuery.addJoin(new Join("DataGroup","DataGroupToRuleRel",new String[]{"DATAGROUP_ID"},new String[]{"DATAGROUP_ID"}, 2));

        //Select coulmn
        Column ruleIDColumn = new Column("DataGroupToRuleRel","DATARULE_ID");
        Column policyIDColumn = new Column("DLPPolicyToClassificationRel","DLP_POLICY_ID");

        subQuery.addSelectColumn(ruleIDColumn);
        subQuery.addSelectColumn(policyIDColumn);

        //Group by
        List grpByList = new ArrayList();
        grpByList.add(ruleIDColumn);
        // Grouping on both columns yields unique rule and policy pairs, so a rule reached through
        // two data groups of one policy appears once and does not duplicate rows in the queries
        // that join it.
        grpByList.add(policyIDColumn);
        GroupByClause grpBY = new GroupByClause(grpByList);
        subQuery.setGroupByClause(grpBY);

        // getFPCountForCG and getDCFPCountTable refer to its columns by this name, so the name
        // must stay in step with their criteria.
        return new DerivedTable("policyRuleTable",subQuery);
    }

    //Count of corp boundary false positives for each custom group
    public DerivedTable getCBFPCountTable() {
        // Same false-positive join chain as getCBFPCount, but counted in one grouped query per
        // membership group instead of per DLP group with its mapped groups.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ResFPCorporateBoundary"));
        Criteria joinCriteria =  new Criteria(Column.getColumn("ResFPCorporateBoundary", "FILE_ID"), Column.getColumn("EventFiles", "FILE_ID"), 0)
                .and(new Criteria(Column.getColumn("ResFPCorporateBoundary","OVERRIDE_TYPE"),DlpFalsePositiveConstants.FALSE_POSITIVE_CRITERIA, 8));
        //Join EventFiles
        selectQuery.addJoin(new Join("ResFPCorporateBoundary","EventFiles",joinCriteria, 2));

        //Join ResFileAudit
        selectQuery.addJoin(new Join("EventFiles","ResFileAudit",new String[]{"FILE_AUDIT_ID"},new String[]{"FILE_AUDIT_ID"}, 2));

        //Join CustomGroupMemberRel.
        selectQuery.addJoin(new Join("ResFileAudit","CustomGroupMemberRel", new String[]{"RESOURCE_ID"},new String[]{"MEMBER_RESOURCE_ID"}, 2));

        //Set criteria for boundary
        selectQuery.setCriteria(FalsePositiveUtil.getInstance().getFalsePositiveCriteria("ResFPCorporateBoundary"));

        //Select column
        Column countColumn = Column.getColumn("ResFPCorporateBoundary", "FILE_ID").count();
        // Counts FILE_ID rows per group; a resource in two groups adds its false positives to
        // both.
        countColumn.setColumnAlias("FPCB");
        selectQuery.addSelectColumn(countColumn);

        //Groupby
        Column customGroupColumn = Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID");
        List<Column> groupBy = new ArrayList<>();
        groupBy.add(customGroupColumn);
        GroupByClause groupByClause = new GroupByClause(groupBy);
        selectQuery.setGroupByClause(groupByClause);
        // The group column is added after the count, so it is the second select column, like the
        // key columns of the other builders.
        selectQuery.addSelectColumn(customGroupColumn);
        return new DerivedTable("corpBoundaryFPCountTable",selectQuery);
    }

    //Map of DLP custom group ID to the number of corp boundary false positives among its members (including mapped groups)
    public HashMap<Long, Integer> getCBFPCount() {
        // Holds one entry per DLP custom group; it stays empty if the first query fails, or is
        // partly filled if a later iteration fails.
        HashMap<Long, Integer> customgroupDetailsMap = new HashMap<Long, Integer>();
        try {
            // Set before any query runs and cleared both after the loop and in the catch block, so
            // it does not stay set after this method returns.
            CustomGroupUtil.setSkipCustomGroupMemberTree(Boolean.TRUE);

            // The first query finds the custom groups linked through a filter to a
            // DataLossPrevention policy.
            SelectQuery cgSelectQuery = new SelectQueryImpl(Table.getTable("Resource"));
            cgSelectQuery.addJoin(new Join("Resource", "CustomGroup",new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            cgSelectQuery.addJoin(new Join("CustomGroup", "FilterToCustomGroupRel",new String[]{"RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"}, 2));
            // The returned query must contain the Policy table, since the criteria below reads
            // Policy.POLICY_TYPE.
            cgSelectQuery = SMPPolicyDataProvider.getInstance().getPolicyCustomGroupAssociationQuery(cgSelectQuery);
            cgSelectQuery.setCriteria(new Criteria(Column.getColumn("Policy","POLICY_TYPE"),"DataLossPrevention",0));
            // Selecting CustomGroup.* makes CustomGroup rows available in the DataObject for
            // reading their RESOURCE_ID values.
            cgSelectQuery.addSelectColumn(new Column("CustomGroup", "*"));
            DataObject cgDO = DataAccess.get(cgSelectQuery);
            List<Long> customgroupIds = DBUtil.getColumnValuesAsList(cgDO.getRows("CustomGroup"), "RESOURCE_ID");

            // The second query lists the corporate-boundary false-positive files of group members;
            // one query object is reused for every group.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ResFPCorporateBoundary"));
            Criteria joinCriteria =  new Criteria(Column.getColumn("ResFPCorporateBoundary", "FILE_ID"), Column.getColumn("EventFiles", "FILE_ID"), 0)
                    .and(new Criteria(Column.getColumn("ResFPCorporateBoundary","OVERRIDE_TYPE"),DlpFalsePositiveConstants.FALSE_POSITIVE_CRITERIA, 8));
            //Join EventFiles
            selectQuery.addJoin(new Join("ResFPCorporateBoundary","EventFiles",joinCriteria, 2));

            //Join ResFileAudit
            selectQuery.addJoin(new Join("EventFiles","ResFileAudit",new String[]{"FILE_AUDIT_ID"},new String[]{"FILE_AUDIT_ID"}, 2));

            //Join CustomGroupMemberRel.
            selectQuery.addJoin(new Join("ResFileAudit","CustomGroupMemberRel", new String[]{"RESOURCE_ID"},new String[]{"MEMBER_RESOURCE_ID"}, 2));

            //Set criteria for boundary
            selectQuery.setCriteria(FalsePositiveUtil.getInstance().getFalsePositiveCriteria("ResFPCorporateBoundary"));

            //Select column
            Column countColumn = Column.getColumn("ResFPCorporateBoundary", "FILE_ID");
            selectQuery.addSelectColumn(countColumn);

            //Select custom group column
            Column customGroupColumn = Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID");
            selectQuery.addSelectColumn(customGroupColumn);

            // Saved once so that each iteration combines the base criteria with its own group
            // condition only, instead of stacking conditions from earlier groups.
            Criteria mainCriteria = selectQuery.getCriteria();
            for ( Long customgroupId : customgroupIds ) {


                // Matches members of the group and of the groups returned by getAllMappedCGIds,
                // compared with comparator 8 as with the other value lists in this class.
                selectQuery.setCriteria(mainCriteria.and(new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), CustomGroupUtil.getAllMappedCGIds(customgroupId), 8)));
                DataObject subCGMemberCountDO = DataAccess.get(selectQuery);
                Iterator itr1 = subCGMemberCountDO.getRows("ResFPCorporateBoundary");
                List<Long> countFPCB = DBUtil.getColumnValuesAsList(itr1, "FILE_ID");
                // The map value is the number of FILE_ID values read from the returned
                // ResFPCorporateBoundary rows; e.g. three rows for group 10 store 10 -> 3.
                customgroupDetailsMap.put(customgroupId, countFPCB.size());
            }
            CustomGroupUtil.setSkipCustomGroupMemberTree(Boolean.FALSE);
        }
        catch (Exception e){
            // Cleared on the failure path as well, matching the reset after the loop.
            CustomGroupUtil.setSkipCustomGroupMemberTree(Boolean.FALSE);
            // The exception is logged and swallowed, so callers get whatever the map holds at that
            // point.
            LOGGER.log(Level.SEVERE, SOURCE_CLASS + " :: getCBFPCount :: Exception", e);
        }
        return customgroupDetailsMap;
    }
    
    /**
     * Method to get count of data classification false positives associated to each policy.
     */
    public DerivedTable getDCFPCountTable() {
        
        // Needed before the joins because both the join condition and the WHERE criteria refer to
        // policyRuleTable.
        DerivedTable policyRuleTable = getPolicyRuleDerivedTable();

        // Same rule-to-policy check as in getFPCountForCG, used both inside the join to
        // policyRuleTable and as the WHERE criteria.
        Criteria dcPolicyCriteria = new Criteria(Column.getColumn("EventRules","DATARULE_ID"),null,0)
                .or(new Criteria(Column.getColumn("policyRuleTable", "DLP_POLICY_ID"), Column.getColumn("DLPPolicyDetails", "DLP_POLICY_ID"), 0));

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ResFPDataClassification"));
        // The override type and the event-rule link together form the join condition, so only
        // overridden rule events feed the rest of the chain.
        Criteria joinCriteria =  new Criteria(Column.getColumn("ResFPDataClassification", "OVERRIDE_TYPE"), DlpFalsePositiveConstants.FALSE_POSITIVE_CRITERIA, 8)
                .and(new Criteria(Column.getColumn("ResFPDataClassification", "EVENT_RULE_ID"), Column.getColumn("EventRules", "EVENT_RULE_ID"), 0));
        //Join EventRules table
        selectQuery.addJoin(new Join("ResFPDataClassification","EventRules", joinCriteria, 2));

        selectQuery.addJoin(new Join("EventRules","EventFiles",new String[]{"FILE_ID"},new String[]{"FILE_ID"}, 2));

        selectQuery.addJoin(new Join("EventFiles","ResFileAudit", new String[]{"FILE_AUDIT_ID"},new String[]{"FILE_AUDIT_ID"}, 2));

        // From the audited resource to its assigned DLP policies; a resource with two DLP policies
        // doubles its rows before the policy check removes mismatches.
        selectQuery.addJoin(new Join("ResFileAudit","ResourcePolicy", new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"}, 2));

        selectQuery.addJoin(new Join("ResourcePolicy","DLPPolicyDetails", new String[]{"POLICY_ID"},new String[]{"DLP_POLICY_ID"}, 2));

        // The join matches the event's rule to policyRuleTable and carries the policy check as
        // well.
        joinCriteria = new Criteria(Column.getColumn("EventRules", "DATARULE_ID"), Column.getColumn("policyRuleTable", "DATARULE_ID"), 0).and(dcPolicyCriteria);

        //Join DerivedTable to get Policy - Data group association details.
        selectQuery.addJoin(new Join(Table.getTable("EventRules"), policyRuleTable,joinCriteria, 1));

        //Set criteria
        selectQuery.setCriteria(dcPolicyCriteria);

        //Select column
        Column countColumn = new Column("DLPPolicyDetails", "DLP_POLICY_ID").count();
        // Count of surviving rows per policy, exposed as FPDC.
        countColumn.setColumnAlias("FPDC");
        Column joinColumn = Column.getColumn("DLPPolicyDetails","DLP_POLICY_ID");
        selectQuery.addSelectColumn(countColumn);
        selectQuery.addSelectColumn(joinColumn);

        //Groupby
        List<Column> groupBy = new ArrayList<>();
        groupBy.add(joinColumn);
        selectQuery.setGroupByClause(new GroupByClause(groupBy));

        // One row per DLP policy with at least one matching data-classification false positive.
        return  new DerivedTable("dataClassFPCountTable",selectQuery);
    }
    /**
     * Method to fetch the file audit IDs whose boundary value is among the boundaries configured for the policy of the given custom group.
     */
    public DerivedTable getWorkBoundaries(Long cgID, Criteria subCriteria) {
        // Used only as text in the log message.
        String sourceMethod = "getWorkBoundaries";
        // Stays null when cgID is null and is then passed as is to getCGAssociatedBoundaries.
        Long policyID = null;

        // Only FILE_AUDIT_ID is selected, so the table acts as a list of audit IDs to match or
        // join against.
        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("ResFileAudit"));

        //Select column
        Column fileAuditID = new Column("ResFileAudit","FILE_AUDIT_ID");
        subQuery.addSelectColumn(fileAuditID);

        try {
            //Fetch only those boundary values configured for that particular policy
            if(cgID != null){
                // Takes the first policy ID of the returned list; an empty list throws, and the
                // catch block then applies the fallback criteria.
                policyID = (Long)SMPPolicyDataProvider.getInstance().getPolicyIDAssociatedToGroup(cgID,"DataLossPrevention").get(0);
            }
            List<String> boundaryValuesList = CorpBoundaryUtil.getInstance().getCGAssociatedBoundaries(policyID);

            // BOUNDARY_VALUE is compared with the array of configured boundaries using comparator
            // 8, and the caller's subCriteria must hold as well.
            Criteria criteria = new Criteria(Column.getColumn("ResFileAudit", "BOUNDARY_VALUE"), boundaryValuesList.toArray(), 8)
                    .and(subCriteria);
            //Set criteria
            subQuery.setCriteria(criteria);
        }
        catch(Exception exception){
            // Logs the class name, method name and exception as message parameters before the
            // fallback is set.
            LOGGER.log(Level.SEVERE," {0} {1} Exception :: {2}", new Object[]{
                    SOURCE_CLASS , sourceMethod, exception
            });
            subQuery.setCriteria(new Criteria(Column.getColumn("ResFileAudit", "FILE_AUDIT_ID"), null, 0));
        }
        // If any lookup fails, the table is returned with a criteria that matches no
        // ResFileAudit FILE_AUDIT_ID.
        return new DerivedTable("workBoundaryTable",subQuery);
    }

    /**
     * Returns a new Properties on every call holding only help.url with a relative help path, so a
     * caller may change it without affecting later calls.
     */
    public Properties getServerInfo() {
        Properties properties = new Properties();
        properties.put("help.url", "endpoint-dlp/help");
        return properties;
    }
}
