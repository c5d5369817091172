/*
 * Narrows a resource query to security-managed computers of one OS platform, but only when the
 * query already includes ManagedComputer. It inner-joins SecurityManagedResource on RESOURCE_ID if
 * that table is not yet present. It then adds the platform filter, either as part of a new inner
 * join to Computer or, when Computer is already in the query, ANDed into the existing where
 * criteria. Queries without ManagedComputer are returned unchanged, and the same SelectQuery
 * object is both modified and returned.
 */
package com.me.smp.dlp.core.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.smp.common.util.AddonSpecificQueryProvider;

import java.util.List;

public class EndpointDlpSpecificQueryProvider implements AddonSpecificQueryProvider {
    @Override
    public SelectQuery getResourceQuery(SelectQuery selectQuery, Integer platformId) throws DCAPIException {
            List<Table> tableList = selectQuery.getTableList();
            boolean managedResourceTableCheck = tableList.contains(new Table("ManagedComputer"));
            boolean securityManagedResourceTableCheck = tableList.contains(new Table("SecurityManagedResource"));
            boolean computerTableCheck = tableList.contains(new Table("Computer"));
            if (managedResourceTableCheck) {
                if (!securityManagedResourceTableCheck) {
                    selectQuery.addJoin(new Join("ManagedComputer", "SecurityManagedResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
                }
                // A null platform or -1 falls back to platform 1, so the query is always filtered
                // by exactly one platform.
                platformId = (platformId != null && platformId != -1) ? platformId : 1;
                Criteria criteria = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), platformId, QueryConstants.EQUAL);
                if (!computerTableCheck) {
                    // The platform filter becomes part of the join condition, ANDed with the
                    // resource ID match, so the inner join drops computers of other platforms.
                    criteria = criteria.and(new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), Column.getColumn("Computer", "RESOURCE_ID"), QueryConstants.EQUAL));
                    selectQuery.addJoin(new Join("ManagedComputer", "Computer", criteria, Join.INNER_JOIN));
                } else {
                    // Computer is already joined, so the filter goes into the where clause, ANDed
                    // with any existing criteria or used alone when there are none.
                    selectQuery.setCriteria(selectQuery.getCriteria() != null ? selectQuery.getCriteria().and(criteria) : criteria);
                }
            }
            return selectQuery;
    }
}
