/*
 * Turns each policy event into a queue item. The three listener methods differ only in the type
 * code and file-name prefix they pass to postToQueue. postToQueue builds a JSON payload with
 * fillPolicyJSON and adds it to the named queue, stamped with the post time and the customer ID.
 * The payload holds the policy ID, the custom group ID and the property map. Failures never reach
 * the caller, because each listener method catches and logs them.
 */
package com.me.smp.dlp.core.service.listernerImpl;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.queue.DCQueue;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.smp.dlp.core.constants.DlpListenerConstants;
import com.me.smp.dlp.core.listener.policy.DlpPolicyEvent;
import com.me.smp.dlp.core.listener.policy.DlpPolicyListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Posts policy associate, modify and de-associate events to the "dlp-policy-listener-data" queue as
 * types 0, 1 and 2, for DlpPolicyListenerDataProcessor.
 */
public class DlpPolicyListenerImpl implements DlpPolicyListener {

    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
    private static final String SOURCE_CLASS = DlpPolicyListenerImpl.class.getName();
    private static final String QUEUE_NAME = "dlp-policy-listener-data";

    @Override
    public void associateDlpPolicy(DlpPolicyEvent dlpPolicyEvent) {
        try {
            postToQueue(dlpPolicyEvent, DlpListenerConstants.DLP_POLICY_ASSOCIATE, "policy-associated-");
        } catch (Exception e) {
            // The exception goes in as a message parameter, so only its toString is logged, not
            // its stack trace.
            LOGGER.log(Level.SEVERE, "class : {0} , method : associateDlpPolicy :: {1}", new Object[]{SOURCE_CLASS, e});
        }
    }

    @Override
    public void modifyDlpPolicy(DlpPolicyEvent dlpPolicyEvent) {
        try {
            postToQueue(dlpPolicyEvent, DlpListenerConstants.DLP_POLICY_MODIFY, "policy-modified-");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "class : {0} , method : modifyDlpPolicy :: {1}", new Object[]{SOURCE_CLASS, e});
        }
    }

    @Override
    public void deAssociateDlpPolicy(DlpPolicyEvent dlpPolicyEvent) {
        try {
            postToQueue(dlpPolicyEvent, DlpListenerConstants.DLP_POLICY_DEASSOCIATE, "policy-deassociated-");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "class : {0} , method : deAssociateDlpPolicy :: {1}", new Object[]{SOURCE_CLASS, e});
        }
    }

    /**
     * A null event posts nothing. The event carries no customer, so the item goes out under the
     * current thread's customer.
     */
    private void postToQueue(DlpPolicyEvent dlpPolicyEvent, int queueDataType, String filePrefix) throws Exception {
        JSONObject queueData = fillPolicyJSON(dlpPolicyEvent);
        // Taken once so that the item's postTime and its file name carry the same value.
        Long postTime = System.currentTimeMillis();
        if (queueData != null) {
            DCQueue queue = DCQueueHandler.getQueue(QUEUE_NAME);
            DCQueueData qData = new DCQueueData();
            qData.postTime = postTime;
            qData.queueDataType = queueDataType;
            qData.queueData = queueData;
            // For example, a modify posted at time 1234 gives
            // dlp-policy-listener-data-policy-modified-1234.txt.
            qData.fileName = QUEUE_NAME + "-" + filePrefix + postTime + ".txt";
            qData.customerID = CustomerInfoUtil.getInstance().getCustomerId();
            queue.addToQueue(qData);
        }
    }

    /**
     * The properties go in as a JSONObject built from the map. It keeps Long, Integer, Boolean and
     * String values as they are, which the processor casts back after jsonToProp.
     */
    private JSONObject fillPolicyJSON(DlpPolicyEvent dlpPolicyEvent) {
        // Returns null for a null event or a failed put, and postToQueue then posts nothing.
        JSONObject jsonObject = null;
        try {
            if (dlpPolicyEvent != null) {
                jsonObject = new JSONObject();
                jsonObject.put("policyID", dlpPolicyEvent.getPolicyID());
                jsonObject.put("cgID", dlpPolicyEvent.getCustomGroupID());
                jsonObject.put("properties", dlpPolicyEvent.getDlpPolicyProps());
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "DlpPolicyListenerImpl :: fillPolicyJSON :: Exception", ex);
            // Reset so a half-filled object is never posted.
            jsonObject = null;
        }
        return jsonObject;
    }
}
