/*
 * Answers, for a login, which custom groups it may use and whether it holds given roles.
 * getLoginIdBasedCGList builds the allowed list by asking isAllScope, then either reads every
 * custom group of the current customer or combines the groups in the login's scope with, on
 * request, those its user created; isCGAccessible checks a group against that list. Lookup
 * failures are logged and turn into false or into an empty or shorter list, so they deny access
 * rather than raise. One lazily created instance is shared through getInstance.
 */
package com.me.smp.common.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import javax.ws.rs.core.Response;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Role and custom-group scope of a login. A login whose scope is 0 (All_Managed_Computer) reaches
 * every custom group of its customer; any other login reaches the groups listed for it in
 * LoginCustomGroupScope.
 */
public class SMPResourceService {

    /**
     * The shared instance; the class keeps no other state between calls.
     */
    private static SMPResourceService smpResourceService;
    private static final Logger LOGGER = Logger.getLogger(SMPResourceService.class.getName());

    private SMPResourceService() {
    }

    /**
     * Creates the instance on the first call and returns the same one afterwards.
     */
    public static SMPResourceService getInstance() {
        if (smpResourceService == null) {
            smpResourceService = new SMPResourceService();
        }
        return smpResourceService;
    }

    /**
     * Throws DCAPIException (unauthorized) when the login may not use the custom group in the
     * module.
     */
    public void isCGAccessible(Long loginId, Long customGroupId, String module, boolean includeTechCgShare) throws DCAPIException {
        // The list is built before the null checks; a null login already gives an empty list, and
        // a null group never matches, so both cases end in UNAUTHORIZED. Example: login 12 scoped
        // to groups 5 and 7 asking for group 9 gets the list [5, 7], which lacks 9, so the
        // exception is thrown.
        List<Long> scopeCGs = getLoginIdBasedCGList(loginId, module, includeTechCgShare);
        // A failed lookup inside getLoginIdBasedCGList also leaves the list empty or short, so
        // access is denied rather than granted.
        if (customGroupId == null || loginId == null || !scopeCGs.contains(customGroupId)) {
            LOGGER.log(Level.WARNING, "Custom group {0} is not accessible for login {1} in {2}", new Object[]{customGroupId, loginId, module});
            throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized");
        }
    }

    /**
     * True when the login holds at least one of the roles.
     */
    public boolean isUserInRoleList(Long loginId, List<String> roles) {
        // Null arguments give false; an empty role list skips the loop and also gives false.
        if (loginId == null || roles == null) {
            return false;
        }
        for (String role : roles) {
            if (isUserInRole(loginId, role)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resource ids of the custom groups (GROUP_TYPE 1) the login may use in the module; never
     * null. includeTechCgShare also admits the groups the login's user created.
     */
    public List<Long> getLoginIdBasedCGList(Long loginId, String module, boolean includeTechCgShare) {
        // A new list is built on every call, so the caller may change it freely.
        ArrayList<Long> cgList = new ArrayList<Long>();
        if (loginId == null) {
            return cgList;
        }
        try {
            // If the scope cannot be read, isAllScope answers false and the narrower scope-table
            // path runs.
            if (isAllScope(loginId)) {
                // The customer comes from the current CustomerInfoUtil context, not from the
                // login; a null creator reads every GROUP_TYPE 1 group of that customer.
                addCGIds(cgList, getCustomerCGs(CustomerInfoUtil.getInstance().getCustomerId(), null));
            } else {
                // getScopeCGs returns null when the login lists no groups; addCGIds treats null as
                // no rows.
                addCGIds(cgList, getScopeCGs(loginId));
                Long userId = getUserId(loginId);
                // Groups the login's user created are added only when asked for and when an
                // AaaUser row exists. Example: scope groups [5, 7] plus created groups [7, 9] give
                // [5, 7, 9], since addCGIds drops the repeated 7.
                if (includeTechCgShare && userId != null) {
                    addCGIds(cgList, getCustomerCGs(CustomerInfoUtil.getInstance().getCustomerId(), userId));
                }
            }
        } catch (Exception ex) {
            // The exception is only logged; the list returned holds whatever was added before the
            // failure.
            LOGGER.log(Level.SEVERE, "getLoginIdBasedCGList: could not read the scope of login " + loginId + " for " + module, ex);
        }
        return cgList;
    }

    /**
     * True when the login's scope is every managed computer (scope 0).
     */
    public boolean isAllScope(Long loginId) {
        try {
            Long scope = DMUserHandler.getLoginScope(loginId);
            // scope is unboxed for the comparison with 0L, so the value is compared, not the
            // object; a null scope counts as not all-scope.
            return scope != null && scope == 0L;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "isAllScope: could not read the scope of login " + loginId, ex);
            return false;
        }
    }

    private boolean isUserInRole(Long loginId, String role) {
        try {
            Boolean inRole = DMUserHandler.isUserInRole(loginId, role);
            // A null answer from DMUserHandler is treated as not in the role.
            return inRole != null && inRole;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "isUserInRole: could not read the roles of login " + loginId, ex);
            return false;
        }
    }

    // Custom groups in the scope of a login that does not reach all computers.
    private Iterator getScopeCGs(Long loginId) throws Exception {
        // The first query collects CG_RESOURCE_ID values from LoginCustomGroupScope. The second
        // reads those ids back from Resource joined with CustomGroup, so the returned rows carry
        // the RESOURCE_ID column that addCGIds reads.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("LoginCustomGroupScope"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("LoginCustomGroupScope", "LOGIN_ID"), loginId, 0));
        selectQuery.addSelectColumn(Column.getColumn("LoginCustomGroupScope", "*"));
        DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
        List<Long> ids = new ArrayList<Long>();
        Iterator rows = dataObject.getRows("LoginCustomGroupScope");
        while (rows.hasNext()) {
            ids.add(((Number) ((Row) rows.next()).get("CG_RESOURCE_ID")).longValue());
        }
        // Returning null here avoids running the second query with an empty id array.
        if (ids.isEmpty()) {
            return null;
        }
        SelectQuery groupQuery = new SelectQueryImpl(Table.getTable("Resource"));
        groupQuery.addJoin(new Join("Resource", "CustomGroup", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
        groupQuery.setCriteria(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), ids.toArray(), 8));
        groupQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
        return SyMUtil.getPersistence().get(groupQuery).getRows("Resource");
    }

    // USER_ID of the login (AaaUser), or null.
    private Long getUserId(Long loginId) throws Exception {
        // Both USER_ID and LOGIN_ID are selected; no AaaUser row for the login gives null.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaUser"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("AaaUser", "LOGIN_ID"), loginId, 0));
        selectQuery.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        selectQuery.addSelectColumn(Column.getColumn("AaaUser", "LOGIN_ID"));
        DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
        if (dataObject.isEmpty()) {
            return null;
        }
        // When several rows match, the first row's USER_ID is used.
        return ((Number) dataObject.getFirstRow("AaaUser").get("USER_ID")).longValue();
    }

    // Custom groups of the customer; with a creator, only the groups that user created.
    private Iterator getCustomerCGs(Long customerId, Long createdBy) throws Exception {
        // The rows returned are Resource rows, with RESOURCE_ID selected for addCGIds.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
        selectQuery.addJoin(new Join("Resource", "CustomGroup", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
        Criteria criteria = new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), 1, 0);
        // With a null customer, no customer condition is added and groups of every customer
        // qualify.
        if (customerId != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, 0));
        }
        if (createdBy != null) {
            // CustomGroupExtn is joined only when filtering by creator, since it holds the
            // CREATED_BY column.
            selectQuery.addJoin(new Join("Resource", "CustomGroupExtn", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            criteria = criteria.and(new Criteria(Column.getColumn("CustomGroupExtn", "CREATED_BY"), createdBy, 0));
        }
        selectQuery.setCriteria(criteria);
        selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
        DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
        return dataObject.getRows("Resource");
    }

    /**
     * Skips a null iterator and null ids, and drops ids already present, so the list keeps
     * first-seen order without repeats; each add scans the list.
     */
    private void addCGIds(List<Long> cgList, Iterator rows) {
        while (rows != null && rows.hasNext()) {
            Object id = ((Row) rows.next()).get("RESOURCE_ID");
            if (id != null && !cgList.contains(((Number) id).longValue())) {
                cgList.add(((Number) id).longValue());
            }
        }
    }
}
