/*
 * Narrows a caller's select query in place to managed computers linked to SecurityManagedResource,
 * and optionally to given OS platforms. It first finds an anchor table holding a computer id
 * through findComputerColumn, which RBCAQueryProvider also uses. Tables the query lacks are joined
 * in, with their filter folded into the join condition; for tables already present, the filter is
 * instead collected and ANDed onto the existing WHERE criteria.
 */
package com.me.smp.common.dataprovider;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;

import java.util.List;

/**
 * Restricts a caller's query to computers the security add-on manages (SecurityManagedResource,
 * ManagedComputer.MANAGED_STATUS 61), optionally on given platforms. Only joins and criteria are
 * added; the select columns stay the caller's.
 */
public class SecurityComputerQueryProvider {

    private static SecurityComputerQueryProvider securityComputerQueryProvider;

    // Columns that hold a computer id, in the order they are looked for in the caller's query.
    private static final String[][] COMPUTER_COLUMNS = {
        {"ManagedComputer", "RESOURCE_ID"},
        {"Resource", "RESOURCE_ID"},
        {"CustomGroupMemberRel", "MEMBER_RESOURCE_ID"},
        {"ResFileAudit", "RESOURCE_ID"},
        {"EmailDLP", "RESOURCE_ID"},
        {"ResourcePolicy", "RESOURCE_ID"}
    };

    private SecurityComputerQueryProvider() {
    }

    public static SecurityComputerQueryProvider getInstance() {
        if (securityComputerQueryProvider == null) {
            securityComputerQueryProvider = new SecurityComputerQueryProvider();
        }
        return securityComputerQueryProvider;
    }

    /**
     * Same as the two-argument form, with no platform filter.
     */
    public SelectQuery getSecurityManagedComputerQuery(SelectQuery selectQuery) {
        return getSecurityManagedComputerQuery(selectQuery, null);
    }

    /**
     * A null or empty platform array adds no platform filter. The returned query is the caller's
     * own, changed in place.
     */
    public SelectQuery getSecurityManagedComputerQuery(SelectQuery selectQuery, Integer[] platforms) {
        List<Table> tableList = selectQuery.getTableList();
        String[] anchor = findComputerColumn(tableList);
        // A query with none of the known computer tables comes back unchanged, with no
        // managed-status restriction added.
        if (anchor == null) {
            return selectQuery;
        }
        Criteria whereCriteria = null;
        Criteria managedCriteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, 0);
        // When ManagedComputer is not yet in the query, it is joined to the anchor column with the
        // managed-status test in the join condition; when it is already there, no join is added,
        // so the test goes to WHERE instead.
        if (!tableList.contains(new Table("ManagedComputer"))) {
            Criteria joinCriteria = new Criteria(Column.getColumn(anchor[0], anchor[1]), Column.getColumn("ManagedComputer", "RESOURCE_ID"), 0);
            selectQuery.addJoin(new Join(anchor[0], "ManagedComputer", joinCriteria.and(managedCriteria), 2));
        } else {
            whereCriteria = managedCriteria;
        }
        if (!tableList.contains(new Table("SecurityManagedResource"))) {
            // This join starts from ManagedComputer, which is in the query by now either way.
            selectQuery.addJoin(new Join("ManagedComputer", "SecurityManagedResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
        }
        if (platforms != null && platforms.length > 0) {
            Criteria platformCriteria = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), platforms, 8);
            // Same choice as for ManagedComputer: the platform test rides on a new join, or on
            // WHERE when Computer is already present. Example: a query holding both
            // ManagedComputer and Computer, given one platform id, ends with managed status and
            // platform both in WHERE.
            if (!tableList.contains(new Table("Computer"))) {
                Criteria joinCriteria = new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), Column.getColumn("Computer", "RESOURCE_ID"), 0);
                selectQuery.addJoin(new Join("ManagedComputer", "Computer", joinCriteria.and(platformCriteria), 2));
            } else {
                whereCriteria = whereCriteria != null ? whereCriteria.and(platformCriteria) : platformCriteria;
            }
        }
        // The caller's existing criteria are kept and ANDed with the collected filters, never
        // replaced.
        if (whereCriteria != null) {
            Criteria criteria = selectQuery.getCriteria();
            selectQuery.setCriteria(criteria != null ? criteria.and(whereCriteria) : whereCriteria);
        }
        return selectQuery;
    }

    /**
     * Package-private; RBCAQueryProvider in this package calls it too. It returns the first
     * COMPUTER_COLUMNS entry whose table is in the list, so ManagedComputer wins over Resource
     * when both are present, and null when none is.
     */
    static String[] findComputerColumn(List<Table> tableList) {
        for (String[] column : COMPUTER_COLUMNS) {
            if (tableList.contains(new Table(column[0]))) {
                return column;
            }
        }
        return null;
    }
}
