package com.me.smp.common.dataprovider;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.common.api.v1.service.SMPResourceService;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Role-based scoping of the caller's query: computers (RBCA) or custom groups (RBCG) outside the
 * login's custom-group scope are dropped. A login with scope over all computers gets the query
 * unchanged. Only criteria are added; the select columns stay the caller's.
 */
public class RBCAQueryProvider {

    private static RBCAQueryProvider rbcaQueryProvider;
    private static final Logger LOGGER = Logger.getLogger(RBCAQueryProvider.class.getName());

    // Columns that hold a custom-group id, in the order they are looked for in the caller's query.
    private static final String[][] GROUP_COLUMNS = {
        {"CustomGroup", "RESOURCE_ID"},
        {"FilterToCustomGroupRel", "GROUP_RESOURCE_ID"},
        {"CustomGroupMemberRel", "GROUP_RESOURCE_ID"},
        {"Resource", "RESOURCE_ID"}
    };

    private RBCAQueryProvider() {
    }

    public static RBCAQueryProvider getInstance() {
        if (rbcaQueryProvider == null) {
            rbcaQueryProvider = new RBCAQueryProvider();
        }
        return rbcaQueryProvider;
    }

    /**
     * Keeps only computers that are members of a custom group in the login's scope.
     */
    public SelectQuery getRBCAQueryUsingCG(SelectQuery selectQuery, Long loginId) {
        SMPResourceService resourceService = SMPResourceService.getInstance();
        if (resourceService.isAllScope(loginId)) {
            return selectQuery;
        }
        // Uses the same table order as SecurityComputerQueryProvider, so both classes scope the
        // same column of a given query.
        String[] column = SecurityComputerQueryProvider.findComputerColumn(selectQuery.getTableList());
        // A query without one of the listed tables is returned with no scope at all. A caller on
        // another table has to join one of them to be restricted.
        if (column == null) {
            LOGGER.log(Level.WARNING, "getRBCAQueryUsingCG: no computer column in the query, nothing restricted");
            return selectQuery;
        }
        // Scope groups are expanded to their member computers. For example, groups holding
        // computers {1,2} and {2,3} give 1, 2 and 3 once each.
        List<Long> computers = getMembers(resourceService.getLoginIdBasedCGList(loginId, "", false));
        return addCriteria(selectQuery, column, computers);
    }

    /**
     * Scopes by custom group without admitting groups the current user created.
     */
    public SelectQuery getRBCGQueryUsingCG(SelectQuery selectQuery, Long loginId) {
        return getRBCGQueryUsingCG(selectQuery, loginId, false);
    }

    /**
     * Keeps only custom groups in the login's scope; includeTechCgShare also admits groups the
     * current user created.
     */
    public SelectQuery getRBCGQueryUsingCG(SelectQuery selectQuery, Long loginId, boolean includeTechCgShare) {
        SMPResourceService resourceService = SMPResourceService.getInstance();
        if (resourceService.isAllScope(loginId)) {
            return selectQuery;
        }
        String[] column = null;
        List<Table> tableList = selectQuery.getTableList();
        // The first listed table present wins, so a query joining both CustomGroup and Resource is
        // scoped on CustomGroup.RESOURCE_ID.
        for (String[] groupColumn : GROUP_COLUMNS) {
            if (tableList.contains(new Table(groupColumn[0]))) {
                column = groupColumn;
                break;
            }
        }
        if (column == null) {
            LOGGER.log(Level.WARNING, "getRBCGQueryUsingCG: no custom group column in the query, nothing restricted");
            return selectQuery;
        }
        // Here the group ids themselves form the scope; they are not expanded to members.
        return addCriteria(selectQuery, column, resourceService.getLoginIdBasedCGList(loginId, "", includeTechCgShare));
    }

    // An empty scope matches no row (ids are positive).
    private SelectQuery addCriteria(SelectQuery selectQuery, String[] column, List<Long> ids) {
        Criteria scopeCriteria = ids.isEmpty()
            ? new Criteria(Column.getColumn(column[0], column[1]), -1L, 0)
            : new Criteria(Column.getColumn(column[0], column[1]), ids.toArray(), 8);
        Criteria criteria = selectQuery.getCriteria();
        // The scope is ANDed onto the caller's criteria, so it only narrows the result. The
        // caller's query object is changed in place and also returned.
        selectQuery.setCriteria(criteria != null ? criteria.and(scopeCriteria) : scopeCriteria);
        return selectQuery;
    }

    private List<Long> getMembers(List<Long> cgIds) {
        List<Long> members = new ArrayList<Long>();
        // With no scope groups there are no members, so the lookup is skipped and the caller's
        // empty-scope branch matches no rows.
        if (cgIds.isEmpty()) {
            return members;
        }
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomGroupMemberRel"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), cgIds.toArray(), 8));
            selectQuery.addSelectColumn(Column.getColumn("CustomGroupMemberRel", "*"));
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            for (Object member : DBUtil.getColumnValuesAsList(dataObject.getRows("CustomGroupMemberRel"), "MEMBER_RESOURCE_ID")) {
                Long memberId = ((Number) member).longValue();
                // A computer that is in several scope groups is listed once.
                if (!members.contains(memberId)) {
                    members.add(memberId);
                }
            }
        } catch (Exception ex) {
            // On a read failure the list holds only what was collected before it, usually nothing.
            // The scope then narrows rather than opens up.
            LOGGER.log(Level.SEVERE, "getMembers: could not read the members of the scope groups", ex);
        }
        return members;
    }
}
