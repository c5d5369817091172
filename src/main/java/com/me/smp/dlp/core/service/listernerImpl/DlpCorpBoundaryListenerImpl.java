/*
 * Forwards corporate boundary create, modify and delete events to the "dlp-cb-listener-data"
 * queue. Each handler builds the same JSON through fillCBJSON, holding the boundary ID, customer
 * ID and the event's property object. The handlers differ only in queue data type (0, 1 or 2) and
 * file-name tag. Failures are logged at SEVERE with the exception passed as a message parameter,
 * so only its string form appears in the log.
 */
package com.me.smp.dlp.core.service.listernerImpl;

import com.me.devicemanagement.framework.server.queue.DCQueue;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.smp.dlp.core.listener.corpboundary.CorpBoundaryEvent;
import com.me.smp.dlp.core.listener.corpboundary.CorpBoundaryListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DlpCorpBoundaryListenerImpl implements CorpBoundaryListener {

    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
    private static final String SOURCE_CLASS=DlpCorpBoundaryListenerImpl.class.getName();
    
    @Override
    public void createCorporateBoundary(CorpBoundaryEvent corpBoundaryEvent) {
        try {
            // For a null event this returns null, so the branch below never calls getCustomerID on
            // it.
            JSONObject queueData = fillCBJSON(corpBoundaryEvent);
            // With postTime 12345 the file name becomes "dlp-cb-listener-data-cb-added-12345.txt".
            Long postTime = System.currentTimeMillis();
            if (queueData != null) {
                DCQueue queue = DCQueueHandler.getQueue("dlp-cb-listener-data");
                DCQueueData qData = new DCQueueData();
                qData.postTime = postTime;
                // Type 0 marks creation; modify and delete post 1 and 2.
                qData.queueDataType = 0;
                qData.queueData = queueData;
                qData.fileName = "dlp-cb-listener-data" + "-" + "cb-added-" + postTime + ".txt";
                // The customer ID is set both on the entry and inside the JSON payload.
                qData.customerID = corpBoundaryEvent.getCustomerID();
                queue.addToQueue(qData);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "class : {0} , method : createCorporateBoundary :: {1}", new Object[]{SOURCE_CLASS, e});
        }
    }

    @Override
    public void modifyCorporateBoundary(CorpBoundaryEvent corpBoundaryEvent) {
        try {
            JSONObject queueData = fillCBJSON(corpBoundaryEvent);
            Long postTime = System.currentTimeMillis();
            if (queueData != null) {
                DCQueue queue = DCQueueHandler.getQueue("dlp-cb-listener-data");
                DCQueueData qData = new DCQueueData();
                qData.postTime = postTime;
                // Type 1 marks modification.
                qData.queueDataType = 1;
                qData.queueData = queueData;
                qData.fileName = "dlp-cb-listener-data" + "-" + "cb-modified-" + postTime + ".txt";
                qData.customerID = corpBoundaryEvent.getCustomerID();
                queue.addToQueue(qData);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "class : {0} , method : modifyCorporateBoundary :: {1}", new Object[]{SOURCE_CLASS, e});
        }
    }

    @Override
    public void deleteCorporateBoundary(CorpBoundaryEvent corpBoundaryEvent) {
        try {
            JSONObject queueData = fillCBJSON(corpBoundaryEvent);
            Long postTime = System.currentTimeMillis();
            if (queueData != null) {
                DCQueue queue = DCQueueHandler.getQueue("dlp-cb-listener-data");
                DCQueueData qData = new DCQueueData();
                qData.postTime = postTime;
                // Type 2 marks deletion; the payload has the same shape as for create and modify.
                qData.queueDataType = 2;
                qData.queueData = queueData;
                qData.fileName = "dlp-cb-listener-data" + "-" + "cb-modified-" + postTime + ".txt";
                qData.customerID = corpBoundaryEvent.getCustomerID();
                queue.addToQueue(qData);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "class : {0} , method : deleteCorporateBoundary :: {1}", new Object[]{SOURCE_CLASS, e});
        }

    }

    /**
     * Returns null for a null event or when building fails; every caller queues only a non-null
     * result.
     */
    private JSONObject fillCBJSON(CorpBoundaryEvent corpBoundaryEvent) {
        JSONObject jsonObject = null;
        try {
            if (corpBoundaryEvent != null) {
                jsonObject = new JSONObject();
                jsonObject.put("boundaryID", corpBoundaryEvent.getBoundaryID());
                jsonObject.put("customerID", corpBoundaryEvent.getCustomerID());
                // The property object is stored as returned; a null value removes the key, because
                // org.json's put drops nulls.
                jsonObject.put("properties", corpBoundaryEvent.getCorpBoundaryProps());
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "createCorporateBoundary :: fillCBJSON :: Exception", ex);
            jsonObject = null;
        }
        return jsonObject;
    }

}
