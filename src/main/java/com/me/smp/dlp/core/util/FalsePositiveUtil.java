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
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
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
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds the business override and false positive queries used for DLP reports and counts.
 */
public class FalsePositiveUtil {

    public static final String SOURCE_CLASS = FalsePositiveUtil.class.getName();
    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
    private static FalsePositiveUtil falsePositiveUtil;

    /**
     * Creates the shared instance lazily on first call and returns that same instance afterwards.
     */
    public static FalsePositiveUtil getInstance() {
        if (falsePositiveUtil == null) {
            falsePositiveUtil = new FalsePositiveUtil();
        }
        return falsePositiveUtil;
    }

    /**
     * Creates a Criteria object to match the OVERRIDE_TYPE column in a table.
     * <p>
     * This method constructs a `Criteria` object based on the provided table name 
     * and the `FALSE_POSITIVE_CRITERIA` constant, which defines the override types 
     * to be matched. The criteria is constructed for the 'OVERRIDE_TYPE' column 
     * within the specified table.
     *
     * @param tableName The name of the table where the 'OVERRIDE_TYPE' column is located.
     * @return The constructed `Criteria` object.
     */
    public Criteria getFalsePositiveCriteria(String tableName) {
        // Matches OVERRIDE_TYPE against every value in FALSE_POSITIVE_CRITERIA with an IN
        // condition. The column is qualified by the table name given, so the same criteria works
        // on any table that has this column.
        return new Criteria(Column.getColumn(tableName, "OVERRIDE_TYPE"), DlpFalsePositiveConstants.FALSE_POSITIVE_CRITERIA, QueryConstants.IN);
    }
    
    /**
     * Constructs a SelectQuery object to retrieve business override records based on the provided parameters.
     *
     * This method creates a `SelectQueryImpl` object that retrieves records from the `ResBusinessOverride` table.
     * It performs inner joins with the `EventFiles`, `ResFileAudit`, `Resource` and `ManagedComputer` tables, 
     * filters based on the managed status of computers, and applies optional criteria based on the customer ID 
     * and custom group ID.
     *
     * @param customGroupID the ID of the custom group to filter by. This can be null if no filtering is needed.
     * @param customerID the ID of the customer to filter by. This can be null if no filtering is needed.
     * @return A SelectQuery object that retrieves business override records based on the specified criteria.
     */
    public SelectQuery getOverrideSQ(Long customGroupID, Long customerID) {
        // Callers add their own select columns; this method only sets joins and criteria. Because
        // every join is inner, an override with no file, audit, resource or computer row is
        // dropped.
        SelectQuery query = new SelectQueryImpl(Table.getTable("ResBusinessOverride"));
        query.addJoin(new Join("ResBusinessOverride", "EventFiles", new String[]{"FILE_ID"}, new String[]{"FILE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("EventFiles", "ResFileAudit", new String[]{"FILE_AUDIT_ID"}, new String[]{"FILE_AUDIT_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ResFileAudit", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        // Always limited to computers whose MANAGED_STATUS equals 61, whatever the optional
        // filters are.
        Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, QueryConstants.EQUAL);
        if (customerID != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
        }
        if (customGroupID != null) {
            // The group membership join is added only when a group is given. Adding it always
            // would remove computers that belong to no group, and would repeat an override for
            // each group its computer belongs to.
            query.addJoin(new Join("ResFileAudit", "CustomGroupMemberRel", new String[]{"RESOURCE_ID"}, new String[]{"MEMBER_RESOURCE_ID"}, Join.INNER_JOIN));

            criteria = criteria.and(new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), customGroupID, QueryConstants.EQUAL));
        }
        query.setCriteria(criteria);
        return query;
    }

    /**
     * Retrieves override audit data grouped by justification ID and the count of override files.
     *
     * This method queries the `ResBusinessOverride` table to find business override records 
     * based on the specified custom group ID and customer ID, groups the results by justification 
     * ID, and counts the number of files for each justification ID. The results are then joined 
     * with the `DLPJustification` table to retrieve additional information.
     *
     * @param customGroupID the ID of the custom group to filter by. This can be null if no filtering is needed.
     * @param customerID the ID of the customer to filter by. This can be null if no filtering is needed.
     * @return A list of maps, each containing the file count and justification data.
     * @throws QueryConstructionException declared only; query and database errors are logged, not thrown.
     * @throws SQLException declared only; query and database errors are logged, not thrown.
     */
    public List<Map<String, Object>> getOverrideAudits(Long customGroupID, Long customerID) throws QueryConstructionException, SQLException {
        final String sourceMethod = "getOverrideAudits";
        List<Map<String, Object>> list = null;
        try {
            // The caller's login ID scopes the results to the computers that login may see through
            // the RBCA group filter below.
            Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            SelectQuery query = getOverrideSQ(customGroupID, customerID);
            // The platform filter is applied before the RBCA filter, and both wrap the query built
            // from the override filters.
            query = SecurityComputerQueryProvider.getInstance().getSecurityManagedComputerQuery(query, DlpConstants.DLP_SUPPORTED_PLATFORM);
            query = RBCAQueryProvider.getInstance().getRBCAQueryUsingCG(query, loginId);
            Column distinctValue = Column.getColumn("ResBusinessOverride", "JUSTICATION_ID");
            List<Column> groupBy = new ArrayList<>();
            query.addSelectColumn(distinctValue);
            groupBy.add(distinctValue);
            // Counts override files for each justification. For example, three overrides under one
            // justification and one under another give two rows, with counts 3 and 1.
            Column column = Column.getColumn("ResBusinessOverride", "FILE_ID").count();
            query.addSelectColumn(column);
            // The alias is needed so the outer query can read the inner count as countTable.COUNT.
            column.setColumnAlias("COUNT");
            GroupByClause groupByClause = new GroupByClause(groupBy);
            query.setGroupByClause(groupByClause);

            // The grouped counts become a derived table and are joined back to DLPJustification,
            // so only justifications that have at least one override appear.
            DerivedTable overrideCountTable = new DerivedTable("countTable", query);
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DLPJustification"));
            selectQuery.addJoin(new Join(Table.getTable("DLPJustification"), overrideCountTable, new String[]{"JUSTICATION_ID"}, new String[]{"JUSTICATION_ID"}, Join.INNER_JOIN));

            Column totalVulnHardCol = Column.getColumn("countTable", "COUNT", "COUNT");
            selectQuery.addSelectColumn(totalVulnHardCol);
            selectQuery.addSelectColumn(Column.getColumn("DLPJustification","*"));
            RelationalAPI relapi = RelationalAPI.getInstance();

            list = new ArrayList<>();
            Map<String, Object> map;
            // The connection and data set are closed by try-with-resources, even when reading a
            // row fails.
            try (Connection conn = relapi.getConnection()) {
                try (DataSet dataSet = relapi.executeQuery(selectQuery, conn)) {
                    while (dataSet.next()) {
                        map = new HashMap<>();
                        // Keys are positional. element1 is the count, element2 and element3 are
                        // the first two DLPJustification columns, in the order the select columns
                        // were added.
                        map.put("element1", dataSet.getValue(1));
                        map.put("element2", dataSet.getValue(2));
                        map.put("element3", dataSet.getValue(3));
                        list.add(map);
                    }
                }
            } catch (QueryConstructionException | SQLException exception) {
                LOGGER.log(Level.SEVERE, " {0} {1} Exception :: {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
                // The rethrown exception is caught by the outer handler, so callers receive null
                // rather than an exception. An empty list means the query ran but found no rows.
                throw exception;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, " {0} {1} Exception in getting override distribution data :: {2}", new Object[]{SOURCE_CLASS, sourceMethod, e});
        }

        return list;
    }

    /**
     * retrieves the count of override business by customer and customgroup.
     *
     * @param customGroupID the ID of the custom group to filter by. This can be null if no filtering is needed.
     * @param customerID the ID of the customer to filter by. This can be null if no filtering is needed.
     * @return the number of business override records matching the filters.
     */
    public Integer getOverRideCount(Long customGroupID, Long customerID) {
        // Uses the same joins and filters as getOverrideSQ, but without the platform and RBCA
        // filters applied in getOverrideAudits.
        SelectQuery query = getOverrideSQ(customGroupID, customerID);
        query.addSelectColumn(Column.getColumn("ResBusinessOverride", "*"));
        return DBUtil.executeCountQuery(query).size();
    }
    
    /**
     * Returns the email DLP record for one detail ID together with the ID and name of its
     * resource. A record whose resource row is missing is not returned, because the join is inner.
     */
    public DataObject getEmailDlPDetails(Long detailID) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EmailDLP"));
        Criteria criteria = new Criteria(Column.getColumn("EmailDLP", "EMAIL_DETAIL_ID"), detailID, QueryConstants.EQUAL);
        Join resourceJoin = new Join("EmailDLP", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
        selectQuery.addJoin(resourceJoin);
        selectQuery.setCriteria(criteria);
        selectQuery.addSelectColumn(Column.getColumn("EmailDLP", "*"));
        selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Resource", "NAME"));
        return SyMUtil.getPersistence().get(selectQuery);
    }
}
