/*
 * Builds and runs database queries that feed a data loss prevention dashboard.
 * getDlpDashBoardEventSQ is the shared base. It selects ResFileAudit rows joined to Resource and
 * ManagedComputer and passes the query through the security-managed-computer and RBAC query
 * providers. It then ANDs on customer and managed-status criteria. getHTMLFeedDO and
 * getSensitiveEventsCountSQ each extend that base with an EVENT_TYPE criterion against ALLOWED and
 * a time cutoff from the dashboarddaylimit parameter, while getSensitiveContentDistributionData
 * separately sums file counts per data class from DataCategoryReport.
 */
package com.me.smp.dlp.core.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.common.dataprovider.RBCAQueryProvider;
import com.me.smp.common.dataprovider.SecurityComputerQueryProvider;
import com.me.smp.dlp.core.constants.DlpConstants;
import com.me.smp.dlp.core.constants.DlpFalsePositiveConstants;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds no state of its own apart from the cached instance; every method reads the customer ID and
 * login ID from the framework again on each call.
 */
public class DlpDashboardDataUtil {
    /**
     * getInstance fills this on its first call.
     */
    public static DlpDashboardDataUtil dlpDashboardDataUtil;
    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
    private static final String SOURCE_CLASS = DlpDashboardDataUtil.class.getName();

    /**
     * Creates the instance when the field is null and returns that same object on later calls.
     */
    public static DlpDashboardDataUtil getInstance() {
        if (dlpDashboardDataUtil == null) {
            dlpDashboardDataUtil = new DlpDashboardDataUtil();
        }
        return dlpDashboardDataUtil;
    }

    /**
     * Returns a map from data class name to the summed CATEGORY_FILE_COUNT. It returns null if the
     * customer or login lookup throws, because the map is created only after both succeed. A
     * failure while running the query is logged and leaves the map empty or partly filled. For
     * example, two reports whose categories map to class X, with counts 3 and 5, give X -> 8.
     */
    public HashMap<String, Long> getSensitiveContentDistributionData() {
        HashMap<String, Long> classificationDetails = null;
        try {
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            Long userId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            classificationDetails = new HashMap<>();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DataCategoryReport"));
            // Grouping by DATACLASS_ID as well as by name keeps classes that share a name in
            // separate groups. The map is keyed by name only, though, so the later row's sum
            // replaces the earlier one.
            Column distinctValue = Column.getColumn("DataCategoryToClassRel","DATACLASS_ID");
            List<Column> grpList = new ArrayList<>();
            Column classId = Column.getColumn("DataClass", "DATACLASS_NAME");
            selectQuery.addSelectColumn(classId);
            grpList.add(distinctValue);
            grpList.add(Column.getColumn("DataClass", "DATACLASS_NAME"));

            // summation() turns this select column into a sum per group; the alias is set on the
            // same Column object after it was added to the query.
            Column countColumn = Column.getColumn("DataCategoryReport", "CATEGORY_FILE_COUNT").summation();
            selectQuery.addSelectColumn(countColumn);
            countColumn.setColumnAlias("COUNT");

            GroupByClause groupByClause = new GroupByClause(grpList);
            selectQuery.setGroupByClause(groupByClause);

            Join dataCategoryReportJoin = new Join(Table.getTable(
                    "DataCategoryReport"),
                    Table.getTable("DataCategoryToClassRel"),
                    new String[]{"CATEGORY_ID"},
                    new String[]{"DATACATEGORY_ID"}, 2);

            Join dataCategorytoClassRelJoin = new Join(Table.getTable(
                    "DataCategoryToClassRel"),
                    Table.getTable("DataClass"),
                    new String[]{"DATACLASS_ID"},
                    new String[]{"DATACLASS_ID"}, 2);

            // The Resource join is what makes the CUSTOMER_ID criterion below resolvable.
            Join resourceJoin = new Join(
                    Table.getTable("DataCategoryReport"),
                    Table.getTable("Resource"),
                    new String[]{"RESOURCE_ID"},
                    new String[]{"RESOURCE_ID"}, 2);
            selectQuery.addJoin(dataCategoryReportJoin);
            selectQuery.addJoin(dataCategorytoClassRelJoin);
            selectQuery.addJoin(resourceJoin);
            selectQuery = SecurityComputerQueryProvider.getInstance().getSecurityManagedComputerQuery(selectQuery,
                    DlpConstants.DLP_SUPPORTED_PLATFORM);
            selectQuery = RBCAQueryProvider.getInstance().getRBCAQueryUsingCG(selectQuery, userId);
            // This runs after the security and RBAC wrappers, so it is ANDed onto the criteria they set.
            Criteria customerCriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0);
            // If the wrappers left no criteria, the customer criterion is used on its own, so
            // and() is never called on null.
            selectQuery.setCriteria(selectQuery.getCriteria() != null ? selectQuery.getCriteria().and(customerCriteria) : customerCriteria);

            RelationalAPI relapi = RelationalAPI.getInstance();
            try (Connection conn = relapi.getConnection()) {
                try (DataSet dataSet = relapi.executeQuery(selectQuery, conn)) {
                    while (dataSet.next()) {
                        // Column 1 is DATACLASS_NAME and column 2 is the summed count, matching
                        // the order in which the select columns were added.
                        classificationDetails.put((String) dataSet.getValue(1),(Long) dataSet.getValue(2));
                    }
                }
            } catch (QueryConstructionException | SQLException ex) {
                LOGGER.log(Level.SEVERE, "class : {0} , method : getContentIdsCount :: {1}",
                        new Object[]{SOURCE_CLASS, ex});
            }

        } catch (Exception e) {
            // Failures before the map is created end here, and the method then returns null.
            LOGGER.log(Level.SEVERE, " Exception in getting sensitive data distribution data", e);
        }
        return classificationDetails;
    }

    /**
     * Fetches dashboard feed rows from ResFileAudit together with their files, overrides,
     * justifications, rules and corporate-boundary rows. A null actionType adds no BOUNDARY_TYPE
     * filter. A value of 2 swaps the single-value match for one against CB_PRINTER_IDS with
     * comparator code 8. Any other value is matched with comparator code 0.
     */
    public DataObject getHTMLFeedDO(Long actionType) throws Exception {
        SelectQuery resFileAuditQuery = getDlpDashBoardEventSQ();
        // This builds on the criteria set by getDlpDashBoardEventSQ. If that method fails, it throws
        // and its exception leaves this method.
        Criteria actionTypeCriteria = resFileAuditQuery.getCriteria();
        if(actionType != null) {
            if(actionType != 2) {
                actionTypeCriteria = actionTypeCriteria.and(new Criteria(Column.getColumn("ResFileAudit", "BOUNDARY_TYPE"), actionType, 0));
            } else {
                actionTypeCriteria = actionTypeCriteria.and(new Criteria(Column.getColumn("ResFileAudit", "BOUNDARY_TYPE"), DlpFalsePositiveConstants.CB_PRINTER_IDS, 8));
            }
        }
        actionTypeCriteria = actionTypeCriteria.and(new Criteria(Column.getColumn("ResFileAudit", "EVENT_TYPE"), DlpFalsePositiveConstants.ALLOWED, 1));
        // The cutoff is the current time minus ONE_DAY_MILLI_SECONDS times the parsed
        // dashboarddaylimit, so a limit of 7 puts it seven day-lengths back. A missing or
        // non-numeric parameter makes Long.parseLong throw NumberFormatException out of this
        // method.
        actionTypeCriteria = actionTypeCriteria.and(new Criteria(Column.getColumn("ResFileAudit", "EVENT_TIME"), System.currentTimeMillis()-DlpConstants.ONE_DAY_MILLI_SECONDS*Long.parseLong(DlpParamUtil.getDlpParameter("dashboarddaylimit")), 4));
        resFileAuditQuery.setCriteria(actionTypeCriteria);
        // The EventFiles join uses type code 2, while every table hanging off EventFiles or
        // ResBusinessOverride is joined with type code 1.
        Join joinEvntFile = new Join("ResFileAudit", "EventFiles", new String[] {"FILE_AUDIT_ID"}, new String[] {"FILE_AUDIT_ID"}, 2);
        Join joinResFile = new Join("EventFiles", "ResBusinessOverride", new String[] {"FILE_ID"}, new String[] {"FILE_ID"}, 1);
        // JUSTICATION_ID is used exactly as spelled here in both ResBusinessOverride and
        // DLPJustification.
        Join joinJustification = new Join("ResBusinessOverride", "DLPJustification", new String[] {"JUSTICATION_ID"}, new String[] {"JUSTICATION_ID"}, 1);
        Join joinEvntRules = new Join("EventFiles", "EventRules", new String[] { "FILE_ID"}, new String[] { "FILE_ID" }, 1);
        Join joinCorpBndry = new Join("EventFiles", "ResFPCorporateBoundary", new String[] { "FILE_ID"}, new String[] { "FILE_ID" }, 1);
        resFileAuditQuery.addJoin(joinEvntFile);
        resFileAuditQuery.addJoin(joinResFile);
        resFileAuditQuery.addJoin(joinJustification);
        resFileAuditQuery.addJoin(joinEvntRules);
        resFileAuditQuery.addJoin(joinCorpBndry);
        Join joinDtRules = new Join("EventRules", "DataRules", new String[] {"DATARULE_ID"}, new String[] {"DATARULE_ID"}, 1);
        resFileAuditQuery.addJoin(joinDtRules);
        resFileAuditQuery.addSelectColumn(Column.getColumn("ResFileAudit", "*"));
        // Several joined tables share FILE_AUDIT_ID and FILE_ID, so each copy gets its own alias
        // to keep them apart in the result.
        Column col1 = new Column("EventFiles", "FILE_AUDIT_ID");
        col1.setColumnAlias("EVENT_FILE_AUDIT_ID");
        resFileAuditQuery.addSelectColumn(col1);
        Column col2 = new Column("EventFiles", "FILE_ID");
        col2.setColumnAlias("EVENT_FILE_ID");
        resFileAuditQuery.addSelectColumn(col2);
        resFileAuditQuery.addSelectColumn(Column.getColumn("EventFiles", "FILE_NAME"));
        Column col3 = new Column("ResBusinessOverride", "FILE_ID");
        col3.setColumnAlias("RES_FILE_ID");
        resFileAuditQuery.addSelectColumn(col3);
        Column col4 = new Column("ResBusinessOverride", "JUSTICATION_ID");
        col4.setColumnAlias("RES_JUSTIFICATION_ID");
        resFileAuditQuery.addSelectColumn(col4);
        // col5 reads the same ResBusinessOverride.FILE_ID as col3, under a second alias.
        Column col5 = new Column("ResBusinessOverride", "FILE_ID");
        col5.setColumnAlias("RES_BUSINESS_FILE_ID");
        resFileAuditQuery.addSelectColumn(Column.getColumn("ResBusinessOverride", "OVERRIDE_COMMENT"));
        resFileAuditQuery.addSelectColumn(col5);
        resFileAuditQuery.addSelectColumn(Column.getColumn("DLPJustification", "*"));
        resFileAuditQuery.addSelectColumn(Column.getColumn("ResFPCorporateBoundary", "*"));
        Column col6 = new Column("EventRules", "FILE_ID");
        col6.setColumnAlias("EVENT_RULE_FILE_ID");
        resFileAuditQuery.addSelectColumn(col6);
        Column col7 = new Column("EventRules", "DATARULE_ID");
        col7.setColumnAlias("EVENT_RULES_ID");
        resFileAuditQuery.addSelectColumn(col7);
        resFileAuditQuery.addSelectColumn(Column.getColumn("EventRules", "SOURCE_VALUE"));
        resFileAuditQuery.addSelectColumn(Column.getColumn("EventRules", "CLASSIFICATION_TYPE"));
        resFileAuditQuery.addSelectColumn(Column.getColumn("EventRules", "EVENT_RULE_ID"));
        Column col8 = new Column("EventRules", "NO_OF_OCCURRENCES");
        col8.setColumnAlias("EVENT_NO_OF_OCCURRENCES");
        resFileAuditQuery.addSelectColumn(col8);
        resFileAuditQuery.addSelectColumn(Column.getColumn("EventRules", "SOURCE_TYPE"));
        resFileAuditQuery.addSelectColumn(Column.getColumn("DataRules", "*"));
        // EVENT_TIME is sorted with the ascending flag set to false, and the 0-to-100 range below
        // is applied to rows in that order.
        SortColumn sortColmnEventTime = new SortColumn("ResFileAudit", "EVENT_TIME", false);
        resFileAuditQuery.addSortColumn(sortColmnEventTime);
        resFileAuditQuery.setRange(new Range(0, Integer.valueOf(100)));
        // Runs the query through the persistence layer and returns a DataObject instead of a raw
        // DataSet.
        DataObject drillDownDOFilter = SyMUtil.getPersistence().get(resFileAuditQuery);
        return drillDownDOFilter;
    }

    /**
     * Base query shared by both event methods. Any failure is logged and rethrown as
     * IllegalStateException, so a caller never receives a query without its customer filter. On
     * success the criteria is always set, which is why callers call and() directly on
     * getCriteria().
     */
    public SelectQuery getDlpDashBoardEventSQ(){
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ResFileAudit"));
        try {
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            Long userId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();

            Join resourceJoin = new Join("ResFileAudit", "Resource",
                    new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2);

            selectQuery.addJoin(resourceJoin);

            Join managedComputer = new Join("Resource", "ManagedComputer",
                    new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2);

            selectQuery.addJoin(managedComputer);

            // The security-managed and RBAC wrappers run before setCriteria. The customer criteria
            // is then ANDed onto whatever criteria is on the query at that point.
            selectQuery = SecurityComputerQueryProvider.getInstance().getSecurityManagedComputerQuery(selectQuery, DlpConstants.DLP_SUPPORTED_PLATFORM);
            selectQuery = RBCAQueryProvider.getInstance().getRBCAQueryUsingCG(selectQuery, userId);
            // This criterion and the MANAGED_STATUS comparison with 61 depend on the Resource and
            // ManagedComputer joins added above.
            Criteria cri = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0);
            cri = cri.and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"),
                    Integer.valueOf(61), 0));
            selectQuery.setCriteria(selectQuery.getCriteria() != null ? selectQuery.getCriteria().and(cri) : cri);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, " Exception while getting even select Query",e);
            throw new IllegalStateException(e);
        }
        return selectQuery;
    }

    /**
     * Builds, but does not run, a count query with the same EVENT_TYPE and day-limit filters as
     * getHTMLFeedDO. It has no BOUNDARY_TYPE filter and no file joins, and it is grouped by
     * BOUNDARY_TYPE. Each row gives a boundary type and its EVENT_COUNT. For example, three audits
     * with boundary 1 and two with boundary 3 give rows (1, 3) and (3, 2).
     */
    public SelectQuery getSensitiveEventsCountSQ(){
        SelectQuery sensitiveFileAuditQuery = getDlpDashBoardEventSQ();
        Criteria actionTypeCriteria = sensitiveFileAuditQuery.getCriteria();
        actionTypeCriteria = actionTypeCriteria.and(new Criteria(Column.getColumn("ResFileAudit", "EVENT_TYPE"), DlpFalsePositiveConstants.ALLOWED, 1));
        // A bad dashboarddaylimit value throws an unchecked NumberFormatException to the caller.
        actionTypeCriteria = actionTypeCriteria.and(new Criteria(Column.getColumn("ResFileAudit", "EVENT_TIME"), System.currentTimeMillis()-DlpConstants.ONE_DAY_MILLI_SECONDS*Long.parseLong(DlpParamUtil.getDlpParameter("dashboarddaylimit")), 4));
        sensitiveFileAuditQuery.setCriteria(actionTypeCriteria);
        Column boundaryType = Column.getColumn("ResFileAudit", "BOUNDARY_TYPE");
        // Counting FILE_AUDIT_ID per group gives the number of audit rows for each boundary type.
        Column count = Column.getColumn("ResFileAudit", "FILE_AUDIT_ID").count();
        count.setColumnAlias("EVENT_COUNT");
        sensitiveFileAuditQuery.addSelectColumn(boundaryType);
        sensitiveFileAuditQuery.addSelectColumn(count);
        // Rows are ordered by boundary type with the ascending flag set to true.
        sensitiveFileAuditQuery.addSortColumn(new SortColumn(boundaryType,true));
        List grpList = new ArrayList();
        grpList.add(boundaryType);
        GroupByClause groupByClause = new GroupByClause(grpList);
        sensitiveFileAuditQuery.setGroupByClause(groupByClause);
        return sensitiveFileAuditQuery;
    }
}
