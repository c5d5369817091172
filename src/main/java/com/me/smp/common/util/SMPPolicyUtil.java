/*
 * Enforces the free-edition limit for one configuration of one customer. The public method reads
 * the customer's free-edition group id. It then collects the distinct collections that deliver the
 * configuration to that customer. For each collection whose targets lack that group, it first
 * flags the collection's policies as deleted through markPoliciesDeleted. It then hands the
 * collection id and the logged-in user's name to the DLP meta-data API. Callers reach both methods
 * through the lazily created singleton from getInstance.
 */
package com.me.smp.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.server.factory.DLPApiFactoryProvider;
import com.me.devicemanagement.framework.server.csv.CustomerParamsHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.common.collections.SMPPolicyDataProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SMPPolicyUtil {

    // Customer parameter naming the one custom group a free edition may target.
    public static final String FREE_EDITION_CG_PARAM = "FREE_EDITION_CG_ID";

    private static SMPPolicyUtil smpPolicyUtil;
    private static final Logger LOGGER = Logger.getLogger(SMPPolicyUtil.class.getName());

    private SMPPolicyUtil() {
    }

    public static SMPPolicyUtil getInstance() {
        if (smpPolicyUtil == null) {
            smpPolicyUtil = new SMPPolicyUtil();
        }
        return smpPolicyUtil;
    }

    /**
     * Under the free edition only the free-edition custom group (customer parameter
     * FREE_EDITION_CG_ID) may be targeted: every collection of the configuration that does not
     * target it is deleted through the host, and its policies are marked deleted.
     */
    public void clearAllCollectionWithoutFreeEditionCGTarget(int configId, Long customerId) throws Exception {
        String freeCGValue = CustomerParamsHandler.getInstance().getParameterValue(FREE_EDITION_CG_PARAM, customerId);
        // A missing or blank parameter leaves freeCGId null, so the target check below never skips
        // and every collection is cleared. A non-numeric value makes Long.valueOf throw out of the
        // method. The value is trimmed first, so " 12 " parses as 12.
        Long freeCGId = freeCGValue != null && !freeCGValue.trim().isEmpty() ? Long.valueOf(freeCGValue.trim()) : null;

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CfgDataToCollection"));
        selectQuery.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, 2));
        selectQuery.addJoin(new Join("CfgDataToCollection", "CollnToCustomerRel", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2));
        // Limits the rows to the requested configuration and to collections linked to this
        // customer through CollnToCustomerRel.
        Criteria criteria = new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), configId, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"), customerId, 0));
        selectQuery.setCriteria(criteria);
        selectQuery.addSelectColumn(Column.getColumn("CfgDataToCollection", "*"));
        DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);

        // A collection can be linked through several rows, so ids are kept once each in the order
        // met. Without this, a collection would be handled more than once.
        List<Long> collectionIds = new ArrayList<Long>();
        Iterator rows = dataObject.getRows("CfgDataToCollection");
        while (rows.hasNext()) {
            Long collectionId = ((Number) ((Row) rows.next()).get("COLLECTION_ID")).longValue();
            if (!collectionIds.contains(collectionId)) {
                collectionIds.add(collectionId);
            }
        }
        SMPPolicyDataProvider policyDataProvider = SMPPolicyDataProvider.getInstance();
        for (Long collectionId : collectionIds) {
            List<Long> targets = policyDataProvider.getResourceIDsAssociatedToCollection(collectionId);
            // Example: with freeCGId 5, a collection targeting [5, 9] is kept, while one targeting
            // [9] or no targets at all is cleared.
            if (freeCGId != null && targets.contains(freeCGId)) {
                continue;
            }
            // Policies are flagged before the host request. If that request throws, this
            // collection's policies stay marked deleted and the remaining collections are not
            // processed.
            markPoliciesDeleted(collectionId);
            Properties props = new Properties();
            props.put("collectionId", collectionId);
            // String.valueOf turns a null login name into the text "null" instead of failing.
            props.put("userName", String.valueOf(ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName()));
            DLPApiFactoryProvider.getDLPMetaDataApi().handleRequest(6, props);
            LOGGER.log(Level.INFO, "Free edition: collection {0} (targets {1}) of configuration {2} cleared for customer {3}",
                new Object[]{collectionId, targets, configId, customerId});
        }
    }

    /**
     * Finds every policy reached from the collection's config data through CFGDataToPolicy and
     * flags IS_DELETED on all of them in one update. The rows are only flagged, not removed. When
     * no policy is found, no update is issued.
     */
    private void markPoliciesDeleted(Long collectionId) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CfgDataToCollection"));
        selectQuery.addJoin(new Join("CfgDataToCollection", "CFGDataToPolicy", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, 2));
        selectQuery.setCriteria(new Criteria(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"), collectionId, 0));
        selectQuery.addSelectColumn(Column.getColumn("CFGDataToPolicy", "*"));
        DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
        List<Object> policyIds = new ArrayList<Object>();
        Iterator rows = dataObject.getRows("CFGDataToPolicy");
        while (rows.hasNext()) {
            policyIds.add(((Row) rows.next()).get("POLICY_ID"));
        }
        if (!policyIds.isEmpty()) {
            UpdateQuery updateQuery = new UpdateQueryImpl("Policy");
            updateQuery.setUpdateColumn("IS_DELETED", Boolean.TRUE);
            // The ids are passed as an array, so this single criteria matches any of the collected
            // policies.
            updateQuery.setCriteria(new Criteria(Column.getColumn("Policy", "POLICY_ID"), policyIds.toArray(), 8));
            SyMUtil.getPersistence().update(updateQuery);
        }
    }
}
