/*
 * Answers two single-row lookups: the category of a custom group, optionally checked against a
 * customer, and the customer that owns a resource. Each method builds a select query, fetches it
 * through SyMUtil's persistence and reads the first row. A missing row yields -1 or null rather
 * than an exception, while query failures still propagate as DataAccessException.
 */
package com.me.smp.common.dataprovider;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Resource facts the SMP modules need: a custom group's category and a resource's customer.
 */
public class ResourceDataProvider {

    private static ResourceDataProvider resourceDataProvider;
    private static final Logger LOGGER = Logger.getLogger(ResourceDataProvider.class.getName());

    private ResourceDataProvider() {
    }

    public static ResourceDataProvider getInstance() {
        if (resourceDataProvider == null) {
            resourceDataProvider = new ResourceDataProvider();
        }
        return resourceDataProvider;
    }

    /**
     * GROUP_CATEGORY of the custom group, limited to the customer when one is given; -1 when the
     * group is unknown.
     */
    public int getCGCategoryID(Long cgId, Long customerId) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomGroup"));
        // Resource is joined only so the customer filter below can test Resource.CUSTOMER_ID; the
        // selected columns are CustomGroup's alone.
        selectQuery.addJoin(new Join("CustomGroup", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
        Criteria criteria = new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), cgId, 0);
        // With a null customerId the group is looked up across every customer.
        if (customerId != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, 0));
        }
        selectQuery.setCriteria(criteria);
        selectQuery.addSelectColumn(Column.getColumn("CustomGroup", "*"));
        DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
        // getFirstRow is only reached when the result has rows.
        Row row = dataObject.isEmpty() ? null : dataObject.getFirstRow("CustomGroup");
        // A group whose GROUP_CATEGORY is null is treated like a missing group, so callers see -1
        // in both cases.
        if (row == null || row.get("GROUP_CATEGORY") == null) {
            LOGGER.log(Level.WARNING, "getCGCategoryID: no custom group {0} for customer {1}", new Object[]{cgId, customerId});
            return -1;
        }
        // Read through Number, so whatever numeric type the column comes back as converts to int.
        return ((Number) row.get("GROUP_CATEGORY")).intValue();
    }

    /**
     * CUSTOMER_ID of the resource, or null when the resource is unknown.
     */
    public Long getCustomerIdForResource(Long resourceId) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceId, 0));
        selectQuery.addSelectColumn(Column.getColumn("Resource", "*"));
        DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
        // Null is returned both for an unknown resource and for one whose CUSTOMER_ID is null;
        // callers can't tell these apart.
        if (dataObject.isEmpty()) {
            return null;
        }
        Object customerId = dataObject.getFirstRow("Resource").get("CUSTOMER_ID");
        return customerId != null ? ((Number) customerId).longValue() : null;
    }
}
