/*
 * Serves collection and policy lookups for modules by building queries on the shared persistence
 * layer, and removes the policy side of a deployment. The query-building helpers supply the join
 * chain that the group-to-policy and group-to-collection lookups filter on. The collection lookups
 * answer the interface, and getDomainNameResourceMap groups resources by domain, which
 * getDomainsFromCollection chains with a collection's groups. Private helpers convert numbers,
 * gather distinct ids and issue delete queries. Depending on the method, a failed read is either
 * logged and answered with an empty, -1 or null result, or raised as an internal-error
 * DCAPIException.
 */
package com.me.smp.common.collections;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads and writes the generic policy and collection tables. A policy reaches its custom groups
 * through Policy -> CFGDataToPolicy -> CfgDataToCollection -> FilterToCollection -> Filter ->
 * FilterToCustomGroupRel. The collection and its filter rows are created by the host when the
 * configuration is deployed; this class fills the Policy row, reads the chain and removes the
 * policy side of it.
 */
public class SMPPolicyDataProvider implements ISMPPolicyDataProvider {

    /**
     * The shared instance, created on the first getInstance call; the class keeps no other state.
     */
    private static SMPPolicyDataProvider smpPolicyDataProvider;
    private static final Logger LOGGER = Logger.getLogger(SMPPolicyDataProvider.class.getName());

    private SMPPolicyDataProvider() {
    }

    /**
     * Creates the instance on the first call and returns the same one afterwards.
     */
    public static SMPPolicyDataProvider getInstance() {
        if (smpPolicyDataProvider == null) {
            smpPolicyDataProvider = new SMPPolicyDataProvider();
        }
        return smpPolicyDataProvider;
    }

    /**
     * A new query on Policy joined through to FilterToCustomGroupRel; callers add their own
     * joins, columns and criteria.
     */
    public SelectQuery getPolicyCustomGroupAssociationQuery() {
        // A fresh query is built on each call, so one caller's criteria and columns never reach
        // another. Each join attaches the next table on the key it shares with the previous one.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Policy"));
        selectQuery.addJoin(new Join("Policy", "CFGDataToPolicy", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, 2));
        selectQuery.addJoin(new Join("CFGDataToPolicy", "CfgDataToCollection", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, 2));
        selectQuery.addJoin(new Join("CfgDataToCollection", "FilterToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2));
        selectQuery.addJoin(new Join("FilterToCollection", "Filter", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, 2));
        selectQuery.addJoin(new Join("Filter", "FilterToCustomGroupRel", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, 2));
        return selectQuery;
    }

    /**
     * Extends a query that already holds FilterToCustomGroupRel up to Policy. Only joins are
     * added.
     */
    public SelectQuery getPolicyCustomGroupAssociationQuery(SelectQuery selectQuery) {
        // The argument is changed in place and returned. The joins run in the reverse direction of
        // the no-argument version, and each one attaches a new table to one already present, so
        // their order matters: Filter must be in the query before FilterToCollection can join to
        // it.
        selectQuery.addJoin(new Join("FilterToCustomGroupRel", "Filter", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, 2));
        selectQuery.addJoin(new Join("Filter", "FilterToCollection", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, 2));
        selectQuery.addJoin(new Join("FilterToCollection", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2));
        selectQuery.addJoin(new Join("CfgDataToCollection", "CFGDataToPolicy", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, 2));
        selectQuery.addJoin(new Join("CFGDataToPolicy", "Policy", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, 2));
        return selectQuery;
    }

    /**
     * Ids of the live policies of the type deployed to the custom group, oldest first; empty when
     * there is none.
     */
    public List<Long> getPolicyIDAssociatedToGroup(Long cgId, String policyType) throws DCAPIException {
        List<Long> policyIds = new ArrayList<Long>();
        try {
            SelectQuery selectQuery = getPolicyCustomGroupAssociationQuery();
            // The group, the policy type and the not-deleted flag all have to match, so a deleted
            // policy or one of another type on the same group is left out.
            Criteria criteria = new Criteria(Column.getColumn("FilterToCustomGroupRel", "GROUP_RESOURCE_ID"), cgId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("Policy", "POLICY_TYPE"), policyType, 0));
            criteria = criteria.and(new Criteria(Column.getColumn("Policy", "IS_DELETED"), Boolean.FALSE, 0));
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn("Policy", "*"));
            // The query sorts by POLICY_ID ascending. addIds then keeps rows in iteration order
            // and drops repeats; a policy can appear more than once when it reaches the group
            // through several filters.
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("Policy", "POLICY_ID"), true));
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            addIds(policyIds, dataObject, "Policy", "POLICY_ID");
        } catch (DataAccessException ex) {
            LOGGER.log(Level.SEVERE, "getPolicyIDAssociatedToGroup: group " + cgId, ex);
            throw internalError("Exception while reading the policies of the custom group");
        }
        return policyIds;
    }

    /**
     * Collection of the type's policy deployed to the custom group; -1 (never null) when there
     * is none.
     */
    public Long getCollectionIDAssociatedToGroup(Long cgId, String policyType) throws DCAPIException {
        try {
            SelectQuery selectQuery = getPolicyCustomGroupAssociationQuery();
            Criteria criteria = new Criteria(Column.getColumn("FilterToCustomGroupRel", "GROUP_RESOURCE_ID"), cgId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("Policy", "POLICY_TYPE"), policyType, 0));
            criteria = criteria.and(new Criteria(Column.getColumn("Policy", "IS_DELETED"), Boolean.FALSE, 0));
            selectQuery.setCriteria(criteria);
            // Only the CfgDataToCollection columns are needed, since COLLECTION_ID is read from
            // them.
            selectQuery.addSelectColumn(Column.getColumn("CfgDataToCollection", "*"));
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"), true));
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            List<Long> collectionIds = new ArrayList<Long>();
            addIds(collectionIds, dataObject, "CfgDataToCollection", "COLLECTION_ID");
            // The ascending sort makes the first element the smallest collection id when the group
            // has several. Example: collections 40 and 35 give 35; none gives -1.
            return collectionIds.isEmpty() ? Long.valueOf(-1L) : collectionIds.get(0);
        } catch (DataAccessException ex) {
            LOGGER.log(Level.SEVERE, "getCollectionIDAssociatedToGroup: group " + cgId, ex);
            throw internalError("Exception while reading the collection of the custom group");
        }
    }

    /**
     * Collections the policies are deployed in. With checkOtherPolicies a collection maps to true
     * only when no policy outside the list is in it, i.e. it may be deleted with them.
     */
    public HashMap<Long, Boolean> getCollectionAssociatedToPolicy(List<Long> policyIds, boolean checkOtherPolicies) throws DCAPIException {
        HashMap<Long, Boolean> collectionMap = new HashMap<Long, Boolean>();
        // Null or empty input returns an empty map without querying.
        if (policyIds == null || policyIds.isEmpty()) {
            return collectionMap;
        }
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CFGDataToPolicy"));
            selectQuery.addJoin(new Join("CFGDataToPolicy", "CfgDataToCollection", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, 2));
            // The first query gathers every collection any of the policies is deployed in, and
            // each is marked TRUE before the check below can clear it.
            selectQuery.setCriteria(new Criteria(Column.getColumn("CFGDataToPolicy", "POLICY_ID"), policyIds.toArray(), 8));
            selectQuery.addSelectColumn(Column.getColumn("CfgDataToCollection", "*"));
            List<Long> collectionIds = new ArrayList<Long>();
            addIds(collectionIds, SyMUtil.getPersistence().get(selectQuery), "CfgDataToCollection", "COLLECTION_ID");
            for (Long collectionId : collectionIds) {
                collectionMap.put(collectionId, Boolean.TRUE);
            }
            // The second query runs only when the check is asked for and the first one found
            // collections.
            if (checkOtherPolicies && !collectionIds.isEmpty()) {
                // Rereads every config-data link of those collections together with the policies
                // attached to them, including policies not in the list.
                SelectQuery otherQuery = new SelectQueryImpl(Table.getTable("CfgDataToCollection"));
                otherQuery.addJoin(new Join("CfgDataToCollection", "CFGDataToPolicy", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, 2));
                otherQuery.setCriteria(new Criteria(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"), collectionIds.toArray(), 8));
                otherQuery.addSelectColumn(Column.getColumn("CfgDataToCollection", "*"));
                otherQuery.addSelectColumn(Column.getColumn("CFGDataToPolicy", "*"));
                DataObject otherDO = SyMUtil.getPersistence().get(otherQuery);
                // Maps CONFIG_DATA_ID to COLLECTION_ID from the CfgDataToCollection rows, so that
                // CFGDataToPolicy rows, which carry no collection id, can be traced back to their
                // collection.
                HashMap<Long, Long> configToCollection = new HashMap<Long, Long>();
                Iterator rows = otherDO.getRows("CfgDataToCollection");
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    configToCollection.put(toLong(row.get("CONFIG_DATA_ID")), toLong(row.get("COLLECTION_ID")));
                }
                rows = otherDO.getRows("CFGDataToPolicy");
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    Long collectionId = configToCollection.get(toLong(row.get("CONFIG_DATA_ID")));
                    // Any policy outside the list flips its collection to FALSE, and nothing sets
                    // it back. Example: collection 40 holds policies 9 and 11 and the list is [9],
                    // so policy 11 marks 40 FALSE.
                    if (collectionId != null && !policyIds.contains(toLong(row.get("POLICY_ID")))) {
                        collectionMap.put(collectionId, Boolean.FALSE);
                    }
                }
            }
        } catch (DataAccessException ex) {
            LOGGER.log(Level.SEVERE, "getCollectionAssociatedToPolicy: policies " + policyIds, ex);
            throw internalError("Exception while reading the collections of the policies");
        }
        return collectionMap;
    }

    /**
     * Deletes the customer's policies with their config-data and customer links; the module's own
     * rows keyed by POLICY_ID go with them (ON DELETE CASCADE). False when a policy is not the
     * customer's or the delete fails.
     */
    public boolean deletePolicy(List<Long> policyIds, Long customerId) {
        if (policyIds == null || policyIds.isEmpty()) {
            // Null or empty input returns false without touching the database.
            return false;
        }
        try {
            // Ownership check: reads the PolicyToCustomerRel rows of the requested ids that belong
            // to this customer.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PolicyToCustomerRel"));
            Criteria criteria = new Criteria(Column.getColumn("PolicyToCustomerRel", "POLICY_ID"), policyIds.toArray(), 8);
            criteria = criteria.and(new Criteria(Column.getColumn("PolicyToCustomerRel", "CUSTOMER_ID"), customerId, 0));
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn("PolicyToCustomerRel", "*"));
            List<Long> customerPolicies = new ArrayList<Long>();
            addIds(customerPolicies, SyMUtil.getPersistence().get(selectQuery), "PolicyToCustomerRel", "POLICY_ID");
            // Every requested id has to be found, or nothing is deleted. Example: a request for
            // [9, 11] when the customer owns only 9 gives [9], so containsAll fails and false is
            // returned; repeated ids in the request still pass.
            if (!customerPolicies.containsAll(policyIds)) {
                LOGGER.log(Level.WARNING, "deletePolicy: policies {0} are not all of customer {1}", new Object[]{policyIds, customerId});
                return false;
            }
            // The link rows that refer to POLICY_ID are deleted before the Policy rows they point
            // at.
            deleteRows("CFGDataToPolicy", "POLICY_ID", policyIds.toArray());
            deleteRows("PolicyToCustomerRel", "POLICY_ID", policyIds.toArray());
            deleteRows("Policy", "POLICY_ID", policyIds.toArray());
            LOGGER.log(Level.INFO, "Policies {0} of customer {1} deleted", new Object[]{policyIds, customerId});
            return true;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "deletePolicy: policies " + policyIds, ex);
            return false;
        }
    }

    /**
     * Fills the generic Policy row from the module's policy map. On modify the created columns
     * are kept. ACTION_TYPE holds the action type (2 = deploy now); a new policy is active
     * (STATUS 2).
     */
    public Row setPolicyRow(Row policyRow, HashMap<String, Object> policyMap, boolean isModify) {
        String policyType = (String) policyMap.get("policyType");
        Integer platformId = toInteger(policyMap.get("platformID"));
        policyRow.set("POLICY_NAME", policyMap.get("policyName"));
        policyRow.set("DESCRIPTION", policyMap.get("description"));
        // A null or blank type falls back to "DataLossPrevention". Example: a type of "  " trims
        // to empty and is replaced.
        policyRow.set("POLICY_TYPE", policyType == null || policyType.trim().isEmpty() ? "DataLossPrevention" : policyType);
        // A missing, zero or negative platform falls back to 1. Example: a platformID of 0 stores
        // 1.
        policyRow.set("PLATFORM_ID", platformId == null || platformId <= 0 ? Integer.valueOf(1) : platformId);
        // toInteger passes null through, so a missing actionType stores null.
        policyRow.set("ACTION_TYPE", toInteger(policyMap.get("actionType")));
        policyRow.set("MODIFIED_TIME", policyMap.get("modifiedTime"));
        policyRow.set("MODIFIED_BY", policyMap.get("modifiedUserID"));
        // The status, deleted flag and created columns are written only for a new row; on modify
        // they keep their stored values.
        if (!isModify) {
            policyRow.set("STATUS", Integer.valueOf(2));
            policyRow.set("IS_DELETED", Boolean.FALSE);
            policyRow.set("CREATED_TIME", policyMap.get("createdTime"));
            policyRow.set("CREATED_BY", policyMap.get("createdUserID"));
        }
        // The same Row object is filled in place and returned; the caller still has to add it or
        // update it.
        return policyRow;
    }

    /**
     * Custom groups the collection targets.
     */
    @Override
    public List<Long> getResourceIDsAssociatedToCollection(Long collectionId) {
        List<Long> resourceIds = new ArrayList<Long>();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FilterToCollection"));
            selectQuery.addJoin(new Join("FilterToCollection", "FilterToCustomGroupRel", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, 2));
            selectQuery.setCriteria(new Criteria(Column.getColumn("FilterToCollection", "COLLECTION_ID"), collectionId, 0));
            selectQuery.addSelectColumn(Column.getColumn("FilterToCustomGroupRel", "*"));
            // Returns distinct group ids; on failure the error is logged and the list is empty or
            // partial.
            addIds(resourceIds, SyMUtil.getPersistence().get(selectQuery), "FilterToCustomGroupRel", "GROUP_RESOURCE_ID");
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "getResourceIDsAssociatedToCollection: collection " + collectionId, ex);
        }
        return resourceIds;
    }

    /**
     * Customer owning the collection, from the first CollnToCustomerRel row. Null when there is no
     * link or the read fails.
     */
    @Override
    public Long getCustomerIDFromCollection(Long collectionId) {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CollnToCustomerRel"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("CollnToCustomerRel", "COLLECTION_ID"), collectionId, 0));
            selectQuery.addSelectColumn(Column.getColumn("CollnToCustomerRel", "*"));
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if (!dataObject.isEmpty()) {
                return toLong(dataObject.getFirstRow("CollnToCustomerRel").get("CUSTOMER_ID"));
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "getCustomerIDFromCollection: collection " + collectionId, ex);
        }
        return null;
    }

    /**
     * targetType, applyType, platFormID and configID of the collection, as stored when it was
     * created; null when the collection is unknown.
     */
    @Override
    public HashMap<String, Object> getCollectionMetaData(Long collectionId) {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Collection"));
            // These two joins use a different join type code from the rest of the class, and the
            // ConfigData row can be missing from the result, which the configRow null check below
            // handles.
            selectQuery.addJoin(new Join("Collection", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 1));
            selectQuery.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, 1));
            selectQuery.setCriteria(new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), collectionId, 0));
            selectQuery.addSelectColumn(Column.getColumn("Collection", "*"));
            selectQuery.addSelectColumn(Column.getColumn("CfgDataToCollection", "*"));
            selectQuery.addSelectColumn(Column.getColumn("ConfigData", "*"));
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if (dataObject.isEmpty() || dataObject.getFirstRow("Collection") == null) {
                return null;
            }
            Row collectionRow = dataObject.getFirstRow("Collection");
            Row configRow = dataObject.getFirstRow("ConfigData");
            // Any one of the four values missing gives null instead of a partial map, so callers
            // get either all four keys or nothing.
            if (collectionRow.get("TARGET_TYPE") == null || collectionRow.get("APPLY_TYPE") == null
                    || collectionRow.get("PLATFORM_ID") == null || configRow == null || configRow.get("CONFIG_ID") == null) {
                LOGGER.log(Level.WARNING, "getCollectionMetaData: collection {0} has incomplete meta data", collectionId);
                return null;
            }
            HashMap<String, Object> metaData = new HashMap<String, Object>();
            // The key names, including the platFormID spelling, must match what callers read.
            metaData.put("targetType", collectionRow.get("TARGET_TYPE"));
            metaData.put("applyType", collectionRow.get("APPLY_TYPE"));
            metaData.put("platFormID", collectionRow.get("PLATFORM_ID"));
            metaData.put("configID", configRow.get("CONFIG_ID"));
            return metaData;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "getCollectionMetaData: collection " + collectionId, ex);
            return null;
        }
    }

    /**
     * The collections of the customer's configuration that reach computers of the domain through
     * their target custom groups, with those groups and members (the domain's collection meta).
     * platformId, x and targetResourceType only describe the request; 101 (custom group targets)
     * is the one kind kept here.
     */
    public DataObject getCollectionMetaData(Long customerId, String nameSpace, Integer targetType, Integer applyType, Integer platformId, Integer configId, Long x, int targetResourceType) {
        try {
            // Joins the collection to its customer, config data, filters, target groups, group
            // members and member resources; the criteria then keep rows for the customer, the
            // config id and members in the given domain. The returned DataObject holds only the
            // Collection, FilterToCustomGroupRel and CustomGroupMemberRel rows. A failure returns
            // null, so callers have to check for it.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Collection"));
            selectQuery.addJoin(new Join("Collection", "CollnToCustomerRel", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2));
            selectQuery.addJoin(new Join("Collection", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2));
            selectQuery.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, 2));
            selectQuery.addJoin(new Join("Collection", "FilterToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2));
            selectQuery.addJoin(new Join("FilterToCollection", "FilterToCustomGroupRel", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, 2));
            selectQuery.addJoin(new Join("FilterToCustomGroupRel", "CustomGroupMemberRel", new String[]{"GROUP_RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"}, 2));
            selectQuery.addJoin(new Join("CustomGroupMemberRel", "Resource", new String[]{"MEMBER_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            Criteria criteria = new Criteria(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"), customerId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), configId, 0));
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), nameSpace, 0));
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn("Collection", "*"));
            selectQuery.addSelectColumn(Column.getColumn("FilterToCustomGroupRel", "*"));
            selectQuery.addSelectColumn(Column.getColumn("CustomGroupMemberRel", "*"));
            LOGGER.log(Level.FINE, "Collection meta of customer {0}, domain {1}, config {2}, target type {3}, apply type {4}, resource type {5}",
                new Object[]{customerId, nameSpace, configId, targetType, applyType, targetResourceType});
            return SyMUtil.getPersistence().get(selectQuery);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "getCollectionMetaData: customer " + customerId + " domain " + nameSpace, ex);
            return null;
        }
    }

    /**
     * Domain (namespace) of each computer of the given resources, mapped to the given resources
     * that reach it: a custom group through its members, a computer by itself.
     */
    public HashMap<String, List<Long>> getDomainNameResourceMap(List<Long> resourceIds) {
        // A LinkedHashMap keeps domains in first-seen order, which getDomainsFromCollection passes
        // on; null or empty input returns the empty map.
        HashMap<String, List<Long>> domainMap = new LinkedHashMap<String, List<Long>>();
        if (resourceIds == null || resourceIds.isEmpty()) {
            return domainMap;
        }
        try {
            // First pass: treats the given ids as groups and reads their membership rows together
            // with each member's Resource row.
            SelectQuery memberQuery = new SelectQueryImpl(Table.getTable("CustomGroupMemberRel"));
            memberQuery.addJoin(new Join("CustomGroupMemberRel", "Resource", new String[]{"MEMBER_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            memberQuery.setCriteria(new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), resourceIds.toArray(), 8));
            memberQuery.addSelectColumn(Column.getColumn("CustomGroupMemberRel", "*"));
            memberQuery.addSelectColumn(Column.getColumn("Resource", "*"));
            DataObject memberDO = SyMUtil.getPersistence().get(memberQuery);
            // Maps each member to its domain, then files each group id under the domain of every
            // member. Example: group 5 with member 100 in domain A and member 101 in domain B
            // gives A: [5] and B: [5].
            HashMap<Long, String> memberDomains = new HashMap<Long, String>();
            Iterator rows = memberDO.getRows("Resource");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                memberDomains.put(toLong(row.get("RESOURCE_ID")), (String) row.get("DOMAIN_NETBIOS_NAME"));
            }
            rows = memberDO.getRows("CustomGroupMemberRel");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                addToDomain(domainMap, memberDomains.get(toLong(row.get("MEMBER_RESOURCE_ID"))), toLong(row.get("GROUP_RESOURCE_ID")));
            }

            // Second pass: reads the given ids directly from Resource, with the RESOURCE_TYPE
            // condition against 101, and files each one under its own domain.
            SelectQuery computerQuery = new SelectQueryImpl(Table.getTable("Resource"));
            Criteria criteria = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceIds.toArray(), 8);
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), 101, 1));
            computerQuery.setCriteria(criteria);
            computerQuery.addSelectColumn(Column.getColumn("Resource", "*"));
            rows = SyMUtil.getPersistence().get(computerQuery).getRows("Resource");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                addToDomain(domainMap, (String) row.get("DOMAIN_NETBIOS_NAME"), toLong(row.get("RESOURCE_ID")));
            }
        } catch (Exception ex) {
            // The error is only logged; the map holds whatever both passes added before the
            // failure.
            LOGGER.log(Level.SEVERE, "getDomainNameResourceMap: resources " + resourceIds, ex);
        }
        return domainMap;
    }

    /**
     * Domains the collection's target groups reach.
     */
    public List<String> getDomainsFromCollection(Long collectionId) {
        // Both callees catch their own failures, so this gives an empty list rather than throwing
        // when nothing can be read.
        return new ArrayList<String>(getDomainNameResourceMap(getResourceIDsAssociatedToCollection(collectionId)).keySet());
    }

    /**
     * Unlinks the policies from the collection's config data, before the host deletes the
     * collection.
     */
    public void deleteConfigIDToPolicyMapping(Long collectionId) {
        // Reads the collection's config-data ids, then removes every CFGDataToPolicy row on them;
        // when there are none, no delete is issued.
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CfgDataToCollection"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"), collectionId, 0));
            selectQuery.addSelectColumn(Column.getColumn("CfgDataToCollection", "*"));
            List<Long> configDataIds = new ArrayList<Long>();
            addIds(configDataIds, SyMUtil.getPersistence().get(selectQuery), "CfgDataToCollection", "CONFIG_DATA_ID");
            if (!configDataIds.isEmpty()) {
                deleteRows("CFGDataToPolicy", "CONFIG_DATA_ID", configDataIds.toArray());
            }
        } catch (DataAccessException ex) {
            LOGGER.log(Level.SEVERE, "Exception while deleting config to policy mapping of collection " + collectionId, ex);
        }
    }

    /**
     * Deletes the rows whose column value is one of values; every caller makes sure the array is
     * not empty first.
     */
    private void deleteRows(String tableName, String columnName, Object[] values) throws DataAccessException {
        DeleteQuery deleteQuery = new DeleteQueryImpl(tableName);
        deleteQuery.setCriteria(new Criteria(Column.getColumn(tableName, columnName), values, 8));
        SyMUtil.getPersistence().delete(deleteQuery);
    }

    private void addToDomain(HashMap<String, List<Long>> domainMap, String domain, Long resourceId) {
        // A member without a domain, or a row without an id, is skipped, so it never shows up as a
        // domain key.
        if (domain == null || resourceId == null) {
            return;
        }
        List<Long> ids = domainMap.get(domain);
        if (ids == null) {
            ids = new ArrayList<Long>();
            domainMap.put(domain, ids);
        }
        // Keeps each resource once per domain, so a group with several members in the same domain
        // is listed once.
        if (!ids.contains(resourceId)) {
            ids.add(resourceId);
        }
    }

    /**
     * A null or empty DataObject adds nothing. Ids are appended in row order, skipping nulls and
     * ids already present, and each check scans the list.
     */
    private void addIds(List<Long> ids, DataObject dataObject, String tableName, String columnName) throws DataAccessException {
        if (dataObject == null || dataObject.isEmpty()) {
            return;
        }
        Iterator rows = dataObject.getRows(tableName);
        while (rows.hasNext()) {
            Long id = toLong(((Row) rows.next()).get(columnName));
            if (id != null && !ids.contains(id)) {
                ids.add(id);
            }
        }
    }

    /**
     * Null passes through; a value that is not a Number throws ClassCastException.
     */
    private static Long toLong(Object value) {
        return value == null ? null : ((Number) value).longValue();
    }

    /**
     * Narrows through Number.intValue, so a Long outside int range wraps; null passes through.
     */
    private static Integer toInteger(Object value) {
        return value == null ? null : ((Number) value).intValue();
    }

    /**
     * Builds the exception without throwing it, so call sites write throw internalError(...).
     */
    private static DCAPIException internalError(String message) {
        return new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, message);
    }
}
