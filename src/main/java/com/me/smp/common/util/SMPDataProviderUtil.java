/*
 * Reads customer ids and pages through the member computers of a custom group. getNonDSResources
 * builds its member query, hands it to RBCAQueryProvider to add the login's group scope, then
 * applies paging and collects MEMBER_RESOURCE_ID values in ascending order. getCustomerList is
 * static and turns failures into an empty list, while getNonDSResources lets query errors reach
 * its caller.
 */
package com.me.smp.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.common.dataprovider.RBCAQueryProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SMPDataProviderUtil {

    private static SMPDataProviderUtil smpDataProviderUtil;
    private static final Logger LOGGER = Logger.getLogger(SMPDataProviderUtil.class.getName());

    private SMPDataProviderUtil() {
    }

    public static SMPDataProviderUtil getInstance() {
        if (smpDataProviderUtil == null) {
            smpDataProviderUtil = new SMPDataProviderUtil();
        }
        return smpDataProviderUtil;
    }

    /**
     * Ids of all customers; empty when they can't be read.
     */
    public static List<Long> getCustomerList() {
        // A new list is filled and returned, so callers can change it without touching the list
        // CustomerInfoUtil hands back.
        List<Long> customers = new ArrayList<Long>();
        try {
            List<Long> customerIds = CustomerInfoUtil.getInstance().getCustomerIdList();
            // A null list from CustomerInfoUtil gives an empty result, as a failure does.
            if (customerIds != null) {
                customers.addAll(customerIds);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Could not read the customer list", ex);
        }
        return customers;
    }

    /**
     * One page (start, limit) of the managed computers (RESOURCE_TYPE 1; no distribution servers
     * are among them) that are members of the custom group, within the login's scope, by id.
     * resourceType names the kind of member asked for; computers are the one kind kept here.
     */
    public List<Long> getNonDSResources(Long cgId, Integer cgCategory, int resourceType, Long customerId, Long loginId, int start, int limit) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomGroupMemberRel"));
        // The joins bring in Resource for type and customer and ManagedComputer for managed
        // status, both keyed by the member id.
        selectQuery.addJoin(new Join("CustomGroupMemberRel", "Resource", new String[]{"MEMBER_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
        selectQuery.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
        Criteria criteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), cgId, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), 1, 0));
        criteria = criteria.and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, 0));
        if (customerId != null) {
            // With a null customerId, members of every customer are included.
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, 0));
        }
        selectQuery.setCriteria(criteria);
        selectQuery.addSelectColumn(Column.getColumn("CustomGroupMemberRel", "*"));
        // Sorting by member id keeps successive start/limit pages in one fixed order.
        selectQuery.addSortColumn(new SortColumn(Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"), true));
        // With a null loginId no scope is applied. Otherwise the query already holds
        // ManagedComputer, so findComputerColumn picks ManagedComputer.RESOURCE_ID as the column
        // to scope, and a login with scope over all computers gets the query back unchanged.
        if (loginId != null) {
            selectQuery = RBCAQueryProvider.getInstance().getRBCAQueryUsingCG(selectQuery, loginId);
        }
        // A limit of zero or less sets no range, so every matching member comes back.
        if (limit > 0) {
            selectQuery.setRange(new Range(start, limit));
        }
        DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
        List<Long> resources = new ArrayList<Long>();
        Iterator rows = dataObject.getRows("CustomGroupMemberRel");
        while (rows.hasNext()) {
            // Ids are read through Number, so any numeric column type converts to Long.
            resources.add(((Number) ((Row) rows.next()).get("MEMBER_RESOURCE_ID")).longValue());
        }
        // The count logged is that of the returned page, not of all matching members.
        LOGGER.log(Level.FINE, "Group {0} (category {1}, type {2}): {3} computers", new Object[]{cgId, cgCategory, resourceType, resources.size()});
        return resources;
    }
}
