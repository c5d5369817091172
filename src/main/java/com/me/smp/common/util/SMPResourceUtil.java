/*
 * Reads resource data used for policy targeting: the managed computers in a custom group, a
 * group's name, and the single resource type shared by a set of targets. Each method runs one
 * select through the shared persistence layer and turns the rows into plain values. The class is
 * reached through a lazily created singleton.
 */
package com.me.smp.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SMPResourceUtil {

    private static SMPResourceUtil smpResourceUtil;
    private static final Logger LOGGER = Logger.getLogger(SMPResourceUtil.class.getName());

    private SMPResourceUtil() {
    }

    public static SMPResourceUtil getInstance() {
        if (smpResourceUtil == null) {
            smpResourceUtil = new SMPResourceUtil();
        }
        return smpResourceUtil;
    }

    /**
     * Managed computers (MANAGED_STATUS 61) of the customer that are members of the custom group,
     * on the given platforms (all platforms when none is given). Never null.
     */
    public List<Long> getComputersForCG(Long cgId, int cgCategoryId, List<Integer> platforms, Long customerId) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomGroupMemberRel"));
        selectQuery.addJoin(new Join("CustomGroupMemberRel", "Resource", new String[]{"MEMBER_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
        selectQuery.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
        // The group and managed-status filters always apply. The customer and platform filters are
        // added only when given.
        Criteria criteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), cgId, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, 0));
        // A null customerId drops the customer filter, so group members under any customer are
        // returned.
        if (customerId != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, 0));
        }
        if (platforms != null && !platforms.isEmpty()) {
            // Computer is joined only when a platform filter is needed. The platform list goes in
            // as an array, so any listed OS_PLATFORM matches.
            selectQuery.addJoin(new Join("Resource", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            criteria = criteria.and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), platforms.toArray(), 8));
        }
        selectQuery.setCriteria(criteria);
        selectQuery.addSelectColumn(Column.getColumn("CustomGroupMemberRel", "*"));
        DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
        // Joined rows can repeat a member, so duplicate ids are dropped while keeping row order.
        // With no match, the list is empty.
        List<Long> computers = new ArrayList<Long>();
        Iterator rows = dataObject.getRows("CustomGroupMemberRel");
        while (rows.hasNext()) {
            Long memberId = ((Number) ((Row) rows.next()).get("MEMBER_RESOURCE_ID")).longValue();
            if (!computers.contains(memberId)) {
                computers.add(memberId);
            }
        }
        LOGGER.log(Level.FINE, "Custom group {0} (category {1}) has {2} computers", new Object[]{cgId, cgCategoryId, computers.size()});
        return computers;
    }

    /**
     * Name of the custom group, or null when it is unknown.
     */
    public String getGroupName(Long cgId) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), cgId, 0));
        selectQuery.addSelectColumn(Column.getColumn("Resource", "*"));
        DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
        // Takes NAME from the first matching row. The cast expects NAME to hold a string.
        return dataObject.isEmpty() ? null : (String) dataObject.getFirstRow("Resource").get("NAME");
    }

    /**
     * The RESOURCE_TYPE all the resources share (101 = custom group). Throws DCAPIException when
     * the list is empty, a resource is unknown or the types differ.
     */
    public int getTargetResourceType(List<Long> resourceIds) throws DCAPIException {
        // A null or empty list is rejected before any database access.
        if (resourceIds == null || resourceIds.isEmpty()) {
            throw new DCAPIException(DCAPIErrorCodes.INVALID_DATA, "No resources given");
        }
        Integer resourceType = null;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceIds.toArray(), 8));
            selectQuery.addSelectColumn(Column.getColumn("Resource", "*"));
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            int found = 0;
            Iterator rows = dataObject.getRows("Resource");
            while (rows.hasNext()) {
                Object type = ((Row) rows.next()).get("RESOURCE_TYPE");
                // A null RESOURCE_TYPE is read as -1. If every row has a null type, the method
                // returns -1.
                int rowType = type == null ? -1 : ((Number) type).intValue();
                // The first row sets resourceType, and any later row with a different type clears
                // it and stops the scan. Example: types 101, 101, 2 leave null after the third
                // row, so the method throws.
                if (resourceType != null && resourceType != rowType) {
                    resourceType = null;
                    break;
                }
                resourceType = rowType;
                found++;
            }
            // Rows are counted against the distinct requested ids, so a repeated id is not taken
            // as missing. Example: ids [7, 7, 9], both known, give found 2 against a set size of
            // 2. If 9 is unknown, found is 1 and the result becomes null.
            if (found != new HashSet<Long>(resourceIds).size()) {
                resourceType = null;
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "getTargetResourceType: resources " + resourceIds, ex);
            resourceType = null;
        }
        if (resourceType == null) {
            throw new DCAPIException(DCAPIErrorCodes.INVALID_DATA, "Resources Does Not belong to a Type");
        }
        return resourceType;
    }
}
