/*
 * Serves agent-facing code in two ways. validateQueueResourceID decides whether a queued agent
 * item may be processed, by comparing ids inside its data with the posting resource and then
 * checking that resource exists for the item's customer. invokeAgentOnDemandRequest records
 * requests in a static synchronized list; getOnDemandRequests copies that list and
 * clearOnDemandRequests empties it. Because the list is static, all callers in the JVM share it,
 * whichever instance they use.
 */
package com.me.smp.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SMPUtil {

    private static SMPUtil smpUtil;
    private static final Logger LOGGER = Logger.getLogger(SMPUtil.class.getName());

    // Agents can't be reached here: every on-demand request is kept, {Integer requestType, List<Long> resourceIds}.
    private static final List<Object[]> ON_DEMAND_REQUESTS = Collections.synchronizedList(new ArrayList<Object[]>());

    private SMPUtil() {
    }

    public static SMPUtil getInstance() {
        if (smpUtil == null) {
            smpUtil = new SMPUtil();
        }
        return smpUtil;
    }

    /**
     * Security check of an agent's queue item: the resource the agent posted as must be a known
     * resource of the item's customer, and a resource id inside the data (key, or "ResourceId")
     * must be that same resource.
     */
    public boolean validateQueueResourceID(DCQueueData qData, String key) {
        try {
            Long resourceId = qData.resourceId;
            // A missing or non-positive id fails at once, before the data is parsed or the
            // database is read.
            if (resourceId == null || resourceId <= 0) {
                LOGGER.log(Level.WARNING, "Queue item {0} carries no resource id", qData.fileName);
                return false;
            }
            Object queueData = qData.queueData;
            if (queueData != null) {
                String data = queueData.toString().trim();
                // Only data that starts like a JSON object is checked for embedded ids. Any other
                // text goes straight to the database check.
                if (data.startsWith("{")) {
                    JSONObject jsonObject = new JSONObject(data);
                    // Both "ResourceId" and the caller's key are checked, and a null key is
                    // skipped. Example: posting resource 42 with data {"ResourceId": 42,
                    // "targetId": 17} and key "targetId" fails on the second key. A non-numeric
                    // value makes getLong throw, which ends in false.
                    for (String dataKey : new String[]{"ResourceId", key}) {
                        if (dataKey != null && jsonObject.has(dataKey) && jsonObject.getLong(dataKey) != resourceId) {
                            LOGGER.log(Level.WARNING, "Queue item {0}: resource {1} in the data is not the posting resource {2}",
                                new Object[]{qData.fileName, jsonObject.get(dataKey), resourceId});
                            return false;
                        }
                    }
                }
            }
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
            Criteria criteria = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceId, 0);
            Long customerId = qData.customerID;
            // Without a customer id, only the resource's existence is checked.
            if (customerId != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, 0));
            }
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn("Resource", "*"));
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if (dataObject.isEmpty()) {
                LOGGER.log(Level.WARNING, "Queue item {0}: resource {1} is not a resource of customer {2}",
                    new Object[]{qData.fileName, resourceId, qData.customerID});
                return false;
            }
            return true;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "validateQueueResourceID: queue item could not be checked", ex);
            return false;
        }
    }

    /**
     * Asks the agents of the resources to act now (e.g. 561: fetch the policy). Agents can't be
     * reached here, so the request is logged and kept for getOnDemandRequests().
     */
    public void invokeAgentOnDemandRequest(int requestType, List<Long> resourceIds) {
        // The ids are copied, so later changes to the caller's list do not alter the stored
        // request. A null list is stored as an empty one.
        List<Long> resources = resourceIds != null ? new ArrayList<Long>(resourceIds) : new ArrayList<Long>();
        ON_DEMAND_REQUESTS.add(new Object[]{requestType, resources});
        LOGGER.log(Level.INFO, "Agent on-demand request {0} for resources {1}", new Object[]{requestType, resources});
    }

    public static List<Object[]> getOnDemandRequests() {
        // The copy is taken under the list's lock, so callers get a consistent snapshot they can
        // read without locking. The Object[] entries inside are the stored arrays themselves.
        synchronized (ON_DEMAND_REQUESTS) {
            return new ArrayList<Object[]>(ON_DEMAND_REQUESTS);
        }
    }

    public static void clearOnDemandRequests() {
        ON_DEMAND_REQUESTS.clear();
    }
}
