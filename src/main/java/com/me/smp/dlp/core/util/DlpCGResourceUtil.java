/*
 * Looks up custom groups and their member resources for data loss prevention policies, and answers
 * per-user scope and count questions about them, through the persistence layer and direct SQL via
 * RelationalAPI. Custom group listing branches by login scope: unscoped or view requests go
 * through a paged, sorted database query that is then annotated with a computability flag, while
 * scoped logins get a tech-scope list that is filtered and paged in memory. Policy-to-group links
 * come from shared base queries in DlpCommonUtil and SMPPolicyDataProvider, which each method
 * extends with its own joins, criteria and columns. The class keeps no per-instance state, so the
 * single shared instance only gives callers one access point.
 */
package com.me.smp.dlp.core.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.customgroup.core.CustomGroupCoreUtil;
import com.me.dc.customgroup.core.SoMDynamicCustomGroupUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.csv.CustomerParamsHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.common.api.v1.service.SMPResourceService;
import com.me.smp.common.collections.SMPPolicyDataProvider;
import com.me.smp.common.constants.SMPCoreConstants;
import com.me.smp.common.dataprovider.RBCAQueryProvider;
import com.me.smp.dlp.core.constants.DlpConstants;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DlpCGResourceUtil {

    /**
     * Lazily created by getInstance and reused for later calls.
     */
    private static DlpCGResourceUtil dlpCGResourceUtil;
    /**
     * Shared by every method below to log failures under one named logger.
     */
    private static Logger logger = Logger.getLogger("DataLossPreventionLogger");

    /**
     * Creates the instance on the first call and returns the same object afterwards; as the class
     * has no instance fields, every instance would behave the same.
     */
    public static DlpCGResourceUtil getInstance() {
        if (dlpCGResourceUtil == null) {
            dlpCGResourceUtil = new DlpCGResourceUtil();
        }
        return dlpCGResourceUtil;
    }

    /**
     * Wraps the DLP policy-to-group filter query, narrowed to GROUP_RESOURCE_ID, as a subquery
     * named DerivedAssociateCGTable; getCustomGroupForUser refers to that alias and column by
     * name, so renaming either here requires the same change there.
     */
    private static DerivedTable getDerivedAssociateTable() {
        SelectQuery selectQuery = DlpCommonUtil.getInstance().getDlpPolicyToCGFilterQuery();
        Column resourseIDColumn = new Column("FilterToCustomGroupRel", "GROUP_RESOURCE_ID");
        selectQuery.addSelectColumn(resourseIDColumn);
        DerivedTable deviceDerivedTable = new DerivedTable("DerivedAssociateCGTable", selectQuery);
        return deviceDerivedTable;
    }

    /**
     * This method is used to get particular custom group for particular user login
     *
     * @return List
     * @throws java.lang.Exception
     */
    public List getCustomGroupForUser(String searchText, Long loginId, Integer start, Integer limit, Integer fetchCG, boolean includeTechCgShare, boolean isForView) throws Exception {
        // A scoped login is sent to the in-memory path unless the call is for view; that path
        // ignores includeTechCgShare and returns maps without the isTargetComputable key.
        if ((DMUserHandler.getLoginScope(loginId) != 0) && !isForView) {
            return getCustomGroupForScopedUser(searchText, loginId, start, limit, fetchCG);
        }
        List cgroGroupBeanList = new ArrayList();
        Criteria criteria;
        List<Long> customGroupIds = new ArrayList<Long>();
        SelectQuery selectQuery = new SelectQueryImpl(new Table("Resource"));
        criteria = new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), Integer.valueOf(1), 0);
        Join join = new Join("Resource", "CustomGroup", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2);
        selectQuery.addJoin(join);
        // Only group categories 1 and 5 are listed; the values are passed as an array to the
        // GROUP_CATEGORY criteria on the next line.
        List<Integer> supportedCGCategory = new ArrayList<Integer>() {
            {
                add(Integer.valueOf(1));
                add(Integer.valueOf(5));
            }
        };
        criteria = criteria.and(new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), supportedCGCategory.toArray(), 8));
        Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
        // The MEMBERSHIP_TYPE criteria over 5, 6 and 7 is added only when the customer has no
        // stored AD_CG_DEPLOYED parameter; any stored value, even an empty one, skips it, and no
        // customer ID skips the whole check.
        if (customerID != null && customerID > 0L) {
            String status = CustomerParamsHandler.getInstance().getParameterValue("AD_CG_DEPLOYED", customerID);
            if (status == null) {
                ArrayList<Integer> memTypes = new ArrayList<Integer>(Arrays.asList(Integer.valueOf(5), Integer.valueOf(6), Integer.valueOf(7)));
                Criteria adCgCriteria = new Criteria(Column.getColumn("CustomGroup", "MEMBERSHIP_TYPE"), memTypes.toArray(), 9);
                criteria = criteria != null ? criteria.and(adCgCriteria) : adCgCriteria;
            }
        }
        // Joins the derived table of policy-linked group IDs and adds a null test on its
        // GROUP_RESOURCE_ID, which is how this query-side path applies the same unassociated-group
        // filter that getCustomGroupForScopedUser applies with contains().
        if (fetchCG == DlpConstants.DLP_UNASSOCIATED_CG) {
            DerivedTable derivedTable = getDerivedAssociateTable();
            Join joinTable = new Join(Table.getTable("CustomGroup"), derivedTable, new String[]{"RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"}, 1);
            selectQuery.addJoin(joinTable);
            criteria = criteria.and(new Criteria(new Column("DerivedAssociateCGTable", "GROUP_RESOURCE_ID"), null, 0));
        }
        // An empty search string is treated the same as null, so no NAME criteria is added.
        if (searchText != null && !searchText.equalsIgnoreCase("")) {
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "NAME"), searchText, 12, false));
        }
        selectQuery.setCriteria(criteria);
        selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Resource", "NAME"));
        selectQuery.addSelectColumn(Column.getColumn("CustomGroup", "RESOURCE_ID", "CUSTOMGROUP.RESOURCE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("CustomGroup", "GROUP_CATEGORY"));
        SortColumn sortCol = new SortColumn(Column.getColumn("Resource", "NAME"), true);
        selectQuery.addSortColumn(sortCol);
        // Paging is done by the database here, after the criteria and name sort are set, unlike
        // the scoped path which pages in Java.
        Range range = new Range(start, limit);
        selectQuery.setRange(range);
        // The query is handed to RBCAQueryProvider with the login ID and the share flag only after
        // criteria, columns, sort and range are in place, and the query it returns is the one
        // executed.
        selectQuery = RBCAQueryProvider.getInstance().getRBCGQueryUsingCG(selectQuery, loginId, includeTechCgShare);
        DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
        if (!dataObject.isEmpty()) {
            // Only Resource rows are read; each becomes a map with customGroupID and
            // customGroupName, and its ID is also collected for the computability lookup.
            Iterator iterator = dataObject.getRows("Resource");
            while (iterator.hasNext()) {
                Row resourceRow = (Row) iterator.next();
                HashMap map = new HashMap();
                Long resourceId = (Long) resourceRow.get("RESOURCE_ID");
                map.put("customGroupID", (resourceId));
                map.put("customGroupName", resourceRow.get("NAME"));
                cgroGroupBeanList.add(map);
                customGroupIds.add(resourceId);
            }
        }
        // Attaches isTargetComputable to every map in place and returns the same list.
        return dynamicCgComputableCheck(customGroupIds, cgroGroupBeanList);
    }

    /**
     * This method is used to get particular custom group for user login id and it get executed only when the login is scoped
     *
     * @return List
     * @throws java.lang.Exception
     */
    public List getCustomGroupForScopedUser(String searchText, Long loginId, Integer start, Integer limit, Integer fetchCG) throws Exception {
        List cgroGroupBeanList = new ArrayList();
        List<Long> associatedCGIDs = null;
        // The associated ID list is loaded only when unassociated groups are requested, since it
        // is read only under that same condition in the loop.
        if (fetchCG == DlpConstants.DLP_UNASSOCIATED_CG) {
            associatedCGIDs = getAssociatedCGIDs();
        }
        // A null search text is passed as an empty string; both the given login ID and the
        // currently authenticated user ID are passed to the lookup.
        DataObject dataObject = CustomGroupCoreUtil.getInstance().getCustomGroupListDOWithinTechScopeForScopedUser((searchText != null) ? searchText : "", 1, loginId, ApiFactoryProvider.getAuthUtilAccessAPI().getUserID());
        if (dataObject != null && !dataObject.isEmpty()) {
            Iterator iterator = dataObject.getRows("Resource");
            while (iterator.hasNext()) {
                Row resourceRow = (Row) iterator.next();
                Long resourceId = (Long) resourceRow.get("RESOURCE_ID");
                // Groups linked to any DLP policy filter are skipped here, before paging, so a
                // page always holds up to limit unassociated groups.
                if ((fetchCG == DlpConstants.DLP_UNASSOCIATED_CG) && (associatedCGIDs.contains(resourceId))) {
                    continue;
                }
                HashMap map = new HashMap();
                map.put("customGroupID", (resourceId));
                map.put("customGroupName", resourceRow.get("NAME"));
                cgroGroupBeanList.add(map);
            }
            // start is treated as 1-based and both bounds are clamped to the list size; for 25
            // groups, start 21 and limit 10 give subList(20, 25), and start 0 is clamped to index
            // 0. A null or non-positive limit returns the whole filtered list.
            if (limit != null && limit > 0) {
                int startIndex = start - 1;
                startIndex = startIndex < 0 ? 0 : startIndex;
                int endIndex = startIndex + limit;
                int size = cgroGroupBeanList.size();
                startIndex = startIndex > size ? size : startIndex;
                endIndex = endIndex > size ? size : endIndex;
                // subList returns a view backed by the full list, not a separate copy.
                cgroGroupBeanList = cgroGroupBeanList.subList(startIndex, endIndex);
            }
        }
        return cgroGroupBeanList;
    }

    /**
     * Collects GROUP_RESOURCE_ID from every row of the DLP policy-to-group filter query; a group
     * linked through several filters can appear more than once, which is harmless for the
     * contains() check that uses it.
     */
    public List getAssociatedCGIDs() throws DataAccessException {
        List<Long> associatedCGIDs = new ArrayList<Long>();
        SelectQuery selectQuery = DlpCommonUtil.getInstance().getDlpPolicyToCGFilterQuery();
        selectQuery.addSelectColumn(Column.getColumn("FilterToCustomGroupRel", "FILTER_ID"));
        selectQuery.addSelectColumn(Column.getColumn("FilterToCustomGroupRel", "GROUP_RESOURCE_ID"));
        DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
        if (!dataObject.isEmpty()) {
            Iterator iterator = dataObject.getRows("FilterToCustomGroupRel");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                associatedCGIDs.add((Long) row.get("GROUP_RESOURCE_ID"));
            }
        }
        return associatedCGIDs;
    }

    /**
     * This method is used to add the cg computable status to existing customGroupModelBeanList
     *
     * @param customGroupIDs list of CG that need to be checked
     * @param cgGroupBeanList existing customGroupModelBeanList
     * @return new customGroupModelBeanList with cg computable boolean attached
     * @throws java.lang.Exception
     */
    public List<HashMap> dynamicCgComputableCheck(List<Long> customGroupIDs, List<HashMap> cgGroupBeanList) throws Exception {
        // The map returned for the given IDs is keyed by group ID; a group with no entry ends up
        // with a null isTargetComputable value.
        Map nonVisibleCgs = SoMDynamicCustomGroupUtil.checkDynamicCGContainsNonVisibleCriteria(customGroupIDs);

        // Modifies the caller's maps directly rather than building new ones.
        for (HashMap cgBeanMap : cgGroupBeanList) {
            cgBeanMap.put("isTargetComputable", nonVisibleCgs.get(cgBeanMap.get("customGroupID")));
        }
        return cgGroupBeanList;
    }

    /**
     * Walks from DLP policies to their linked groups and on to each group's member resources. Each
     * result entry is a single-entry map of resource ID to name, with duplicates removed by
     * DISTINCT.
     */
    public List<Map<Long, String>> getResourcesDetailsForCG(Long customGroupID) throws SQLException {
        List<Map<Long, String>> resourceList = new ArrayList<Map<Long, String>>();
        SelectQuery selectQuery = SMPPolicyDataProvider.getInstance().getPolicyCustomGroupAssociationQuery();
        selectQuery.addJoin(new Join("Policy", "DLPPolicyDetails", new String[]{"POLICY_ID"}, new String[]{"DLP_POLICY_ID"}, 2));
        selectQuery.addJoin(new Join("FilterToCustomGroupRel", "CustomGroupMemberRel", new String[]{"GROUP_RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"}, 2));
        selectQuery.addJoin(new Join("CustomGroupMemberRel", "Resource", new String[]{"MEMBER_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
        // With a null ID no criteria is set, so members of every group linked to a DLP policy are
        // returned.
        if (customGroupID != null) {
            selectQuery.setCriteria(new Criteria(new Column("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), customGroupID, 0));
        }
        Column name = new Column("Resource", "NAME");
        Column resourceID = new Column("Resource", "RESOURCE_ID");
        selectQuery.addSelectColumn(name);
        selectQuery.addSelectColumn(resourceID);
        selectQuery.setDistinct(true);
        RelationalAPI relapi = RelationalAPI.getInstance();
        // Connection and data set are closed by try-with-resources; a QueryConstructionException
        // is logged and yields whatever was collected so far, while an SQLException propagates to
        // the caller.
        try (Connection conn = relapi.getConnection(); DataSet dataSet = relapi.executeQuery(selectQuery, conn);) {
            if (dataSet != null) {
                while (dataSet.next()) {
                    Map<Long, String> map = new HashMap<Long, String>();
                    map.put((Long) dataSet.getValue("RESOURCE_ID"), (String) dataSet.getValue("NAME"));
                    resourceList.add(map);
                }
            }
        } catch (QueryConstructionException ex) {
            logger.log(Level.SEVERE, "Caught exception while getting resource details for given set of custom group", ex);
        }
        return resourceList;
    }

    /**
     * True when at least one filter-to-group row in the DLP policy filter query names this group.
     */
    public boolean isDlpManagedCG(Long customGroupID) throws DataAccessException {
        SelectQuery selectQuery = DlpCommonUtil.getInstance().getDlpPolicyToCGFilterQuery();
        selectQuery.setCriteria(new Criteria(new Column("FilterToCustomGroupRel", "GROUP_RESOURCE_ID"), customGroupID, 0));
        selectQuery.addSelectColumn(Column.getColumn("FilterToCustomGroupRel", "*"));
        DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
        Iterator iterator = dataObject.getRows("FilterToCustomGroupRel");
        return iterator.hasNext();
    }

    /**
     * Decides whether a non-admin login may act on the given data groups by checking that every
     * custom group targeted by their associated policies lies within the login's scope.
     */
    public boolean validateScopeForUser(Long loginID, List<Long> dataGroupIDs, Boolean isAdmin) throws SQLException, QueryConstructionException {
        // Unboxes isAdmin, so the caller must pass a non-null value.
        if (isAdmin) {
            return true;
        }
        ArrayList<String> smpAdminRoleList = new ArrayList<>(SMPCoreConstants.SMP_MODULE_ADMINS.values());
        boolean isScopedAdmin = SMPResourceService.getInstance().isUserInRoleList(loginID, smpAdminRoleList);
        boolean isAllScope = DMUserHandler.isUserInRole(loginID, "All_Managed_Computer");
        // A user holding any SMP module admin role who also has the All_Managed_Computer role is
        // treated like a full admin.
        if (isScopedAdmin && isAllScope) {
            return true;
        }
        // Groups from all associated policies are merged into one list; a group shared by two
        // policies appears twice.
        List<Long> policyIDs = DlpPolicyUtil.getInstance().getPolicyIDsAssociated(dataGroupIDs, 1);
        List<Long> customGroupIds = new ArrayList<>();
        HashMap<Long, List> policyCGMap = getInstance().getCGIDsAssociatedToPolicies(policyIDs);
        policyCGMap.values().forEach((item) -> {
            customGroupIds.addAll(item);
        });

        // Removes every group the login can see under EndpointDLP; for policy groups [10, 11] and
        // scope [10], 11 remains and the result is false. No associated groups at all also gives
        // true.
        if (!customGroupIds.isEmpty()) {
            ArrayList<Long> scopeResIdList = (ArrayList) SMPResourceService.getInstance().getLoginIdBasedCGList(loginID, "EndpointDLP", false);
            customGroupIds.removeAll(scopeResIdList);
            return customGroupIds.isEmpty();
        }
        return true;
    }

    /**
     * Counts the custom groups that contain the resource, limited by RBCAQueryProvider for the
     * currently authenticated user rather than a passed login ID.
     */
    public Long getCustomGroupCount(Long resourceId) throws Exception {
        Long cgCount = 0L;
        RelationalAPI relationalAPI = null;
        Connection conn = null;
        DataSet ds = null;
        Long userId = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
        SelectQuery query = new SelectQueryImpl(Table.getTable("CustomGroupMemberRel"));
        Criteria crit = new Criteria(Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"), resourceId, 0);
        query.addSelectColumn(new Column("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"));
        Column cgCountColumn = new Column("CustomGroupMemberRel", "GROUP_RESOURCE_ID").count();
        query.addSelectColumn(cgCountColumn);
        query.addJoin(new Join("CustomGroupMemberRel", "CustomGroup", new String[]{"GROUP_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
        // The member criteria is combined with the criteria on the query returned by the provider
        // and set afterwards, so both restrictions apply instead of one replacing the other.
        query = RBCAQueryProvider.getInstance().getRBCGQueryUsingCG(query, userId);
        crit = crit.and(query.getCriteria());
        query.setCriteria(crit);
        List list = new ArrayList();
        list.add(new Column("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"));
        // Grouping by the single member ID means at most one row, whose second column holds the
        // count; no row leaves the count at 0.
        GroupByClause groupBy = new GroupByClause(list);
        query.setGroupByClause(groupBy);
        try {
            relationalAPI = RelationalAPI.getInstance();
            conn = relationalAPI.getConnection();
            ds = relationalAPI.executeQuery(query, conn);
            if (ds.next()) {
                if (ds.getValue(2) != null) {
                    cgCount = Long.parseLong(ds.getValue(2).toString());
                }

            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "getCustomGroupCount : SQLException : ", e);
        } catch (QueryConstructionException e) {
            logger.log(Level.SEVERE, "getCustomGroupCount : QueryConstructionException : ", e);
        } finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                if (!conn.isClosed()) {
                    conn.close();
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "getCustomGroupCount : Exception when closing streams : ", e);
            }
        }
        return cgCount;
    }

    /**
     * Maps each active DLP policy ID to the list of custom group IDs linked to it. Only policies
     * of type DataLossPrevention that are not deleted and have STATUS 2 are included. Rows
     * (P1,10), (P1,11), (P2,10) give {P1=[10, 11], P2=[10]}; a policy with no linked group has no
     * key.
     */
    public HashMap<Long, List> getCGIDsAssociatedToPolicies(List<Long> policyIDs) throws SQLException, QueryConstructionException {
        HashMap<Long, List> policyCGMap = new HashMap<Long, List>();
        SelectQuery selectQuery = SMPPolicyDataProvider.getInstance().getPolicyCustomGroupAssociationQuery();
        Criteria criteria = new Criteria(new Column("Policy", "POLICY_ID"), policyIDs.toArray(), 8);
        criteria = criteria.and(new Criteria(new Column("Policy", "POLICY_TYPE"), "DataLossPrevention", 0));
        criteria = criteria.and(new Criteria(new Column("Policy", "IS_DELETED"), Boolean.FALSE, 0));
        criteria = criteria.and(new Criteria(new Column("Policy", "STATUS"), Integer.valueOf(2), 0));
        selectQuery.setCriteria(criteria);
        selectQuery.addSelectColumn(new Column("FilterToCustomGroupRel", "GROUP_RESOURCE_ID"));
        selectQuery.addSelectColumn(new Column("Policy", "POLICY_ID"));
        RelationalAPI relapi = RelationalAPI.getInstance();
        try (Connection conn = relapi.getConnection(); DataSet dataSet = relapi.executeQuery(selectQuery, conn);) {
            while (dataSet.next()) {
                Long policyID = (Long) dataSet.getValue("POLICY_ID");
                Long cgID = (Long) dataSet.getValue("GROUP_RESOURCE_ID");
                // An existing list is appended to in place, so the put that follows stores the
                // same list again.
                if (policyCGMap.containsKey(policyID)) {
                    List<Long> cgIDs = policyCGMap.get(policyID);
                    cgIDs.add(cgID);
                    policyCGMap.put(policyID, cgIDs);
                } else {
                    List<Long> cgIDs = new ArrayList<Long>();
                    cgIDs.add(cgID);
                    policyCGMap.put(policyID, cgIDs);
                }
            }
        } catch (QueryConstructionException | SQLException ex) {
            logger.log(Level.SEVERE, "class : DlpCGResourceUtil , method : getCGIDsAssociatedToPolicies ::", ex);
            throw ex;
        }
        return policyCGMap;
    }

    /**
     * Maps each found Resource ID to its NAME; IDs without a Resource row are missing from the
     * result, and nothing found gives an empty map.
     */
    public HashMap getCGDetails(List<Long> cgIDs) throws DataAccessException {
        HashMap cgMap = new HashMap();
        Column resIdCol = Column.getColumn("Resource", "RESOURCE_ID");
        Criteria cri = new Criteria(resIdCol, cgIDs.toArray(), 8);
        DataObject resultDO = SyMUtil.getPersistence().get("Resource", cri);
        if (resultDO != null && !resultDO.isEmpty()) {
            Iterator itr = resultDO.getRows("Resource");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                cgMap.put(row.get("RESOURCE_ID"), row.get("NAME"));
            }
        }
        return cgMap;
    }

    /**
     * Returns IDs of DLP policies whose linked groups contain the resource; a null resource ID
     * applies no criteria and returns policies for all members.
     */
    public List getPolicyIDsAssociatedToComputerID(Long resourceID) {
        List<Long> policyIDs = new ArrayList<Long>();
        SelectQuery selectQuery = getPolicyIDsAssociatedToResourceSQ();
        if (resourceID != null) {
            selectQuery.setCriteria(new Criteria(Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"), resourceID, 0));
        }
        DataObject dataObject = null;
        try {
            dataObject = SyMUtil.getPersistence().get(selectQuery);
            // An empty result is logged at INFO level and returns an empty list; a
            // DataAccessException is logged and returns the IDs gathered so far.
            if (!dataObject.isEmpty()) {
                Iterator iterator = dataObject.getRows("DLPPolicyDetails");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    // DLP_POLICY_ID goes through toString and parseLong, so the column's stored
                    // numeric type does not matter to the caller.
                    policyIDs.add(Long.parseLong(row.get("DLP_POLICY_ID").toString()));
                }
            } else {
                logger.log(Level.INFO, "Exception caught in DlpCGResourceUtil.getPolicyIDsAssociatedToComputerID : DataObject ie Empty");
            }
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "Exception caught in DlpCGResourceUtil.getPolicyIDsAssociatedToComputerID : ", e);
        }
        return policyIDs;
    }

    /**
     * This method is to get the associated DataGroup count for the particular CG.
     *
     * @param cgResourceID
     * @param loginID
     * @return dataGroupCount
     * @throws Exception
     */
    public int getDataGroupCountForCG(Long cgResourceID, Long loginID) throws Exception {
        int dataGroupCount = 0;
        HashMap<String, Object> result = null;
        SelectQuery selectQuery = DlpCommonUtil.getInstance().getDataGroupToCGFilterQuery();
        Connection conn = null;
        DataSet dataSet = null;
        try {
            Criteria criteria = new Criteria(Column.getColumn("FilterToCustomGroupRel", "GROUP_RESOURCE_ID"), cgResourceID, 0);
            selectQuery.setCriteria(criteria);
            Column column = Column.getColumn("DataGroup", "DATAGROUP_ID").count();
            // The alias COUNT is what the value is read back by below.
            column.setColumnAlias("COUNT");
            selectQuery.addSelectColumn(column);
            selectQuery = RBCAQueryProvider.getInstance().getRBCGQueryUsingCG(selectQuery, loginID);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            conn = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery, conn);
            if (dataSet.next()) {
                Object count = dataSet.getValue("COUNT");
                if (count != null) {
                    dataGroupCount = (int) count;
                }
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception caught in DlpCGResourceUtil.getDataGroupCountForCG : ", e);
            throw new Exception(e);
        } finally {
            // Closing runs in finally whether or not the query failed, and close errors are only
            // logged so they cannot mask the main result or exception.
            try {
                if (dataSet != null) {
                    dataSet.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, " Exception in closing connection :: {2}", new Object[]{ex});
            }
        }
        return dataGroupCount;
    }

    /**
     * Extends the shared policy-to-group query with DLP policy details and group membership,
     * selecting all three tables so getPolicyIDsAssociatedToComputerID can read DLPPolicyDetails
     * rows from the result and filter by member.
     */
    private SelectQuery getPolicyIDsAssociatedToResourceSQ() {
        SelectQuery selectQuery = SMPPolicyDataProvider.getInstance().getPolicyCustomGroupAssociationQuery();
        selectQuery.addJoin(new Join("Policy", "DLPPolicyDetails", new String[]{"POLICY_ID"}, new String[]{"DLP_POLICY_ID"}, 2));
        selectQuery.addJoin(new Join("FilterToCustomGroupRel", "CustomGroupMemberRel", new String[]{"GROUP_RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"}, 2));
        selectQuery.addSelectColumn(Column.getColumn("DLPPolicyDetails", "*"));
        selectQuery.addSelectColumn(Column.getColumn("FilterToCustomGroupRel", "*"));
        selectQuery.addSelectColumn(Column.getColumn("CustomGroupMemberRel", "*"));
        return selectQuery;
    }
}
