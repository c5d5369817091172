/*
 * Processes queued corporate-boundary events, choosing the handler by the queue data type. Added
 * and modified boundaries have their boundary JSON regenerated, and deleted ones have it removed,
 * each keyed by boundaryID and customerID. A modification marked with invokedBy 2 also records who
 * changed it and when, starts an asynchronous file sync and raises a policy event for each
 * associated policy. Errors are logged at every level and never reach the queue.
 */
package com.me.smp.dlp.core.service.listernerDataProcessor;

import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;
import com.me.smp.dlp.core.filehandling.DlpCollnFileHandling;
import com.me.smp.dlp.core.listener.policy.DlpPolicyEvent;
import com.me.smp.dlp.core.listener.policy.DlpPolicyHandler;
import com.me.smp.dlp.core.service.DlpFileSyncService;
import com.me.smp.dlp.core.util.CorpBoundaryUtil;
import com.me.smp.dlp.core.util.DlpCGResourceUtil;
import com.me.smp.dlp.core.util.DlpPolicyUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DlpCBListenerDataProcessor extends DCQueueDataProcessor {
    private static Logger logger = Logger.getLogger("DataLossPreventionLogger");

    public void processData (DCQueueData qData) {
        try {
            int dataType = qData.queueDataType;
            logger.log(Level.INFO, "DlpCBListenerDataProcessor: {0},{1}", new Object[]{dataType, qData.queueData});
            // 0 = boundary added, 1 = boundary modified, 2 = boundary deleted
            switch (dataType) {
                case 0:
                    // The payload is cast to JSONObject; any data type other than 0, 1 or 2 falls
                    // through the switch and is ignored.
                    JSONObject jsonObject = (JSONObject) qData.queueData;
                    cbAdded(jsonObject);
                    break;
                case 1:
                    jsonObject = (JSONObject) qData.queueData;
                    cbModified(jsonObject);
                    break;
                case 2:
                    jsonObject = (JSONObject) qData.queueData;
                    cbDeleted(jsonObject);
                    break;
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING,"DlpCBListenerDataProcessor processData Exception",ex);
        }
    }

    /**
     * Null input is ignored; a missing boundaryID or customerID makes getLong throw, which is
     * logged and ends the call.
     */
    public void cbAdded (JSONObject jsonObject) {
        if(jsonObject == null){
            return;
        }
        try {
            Long boundaryID = jsonObject.getLong("boundaryID");
            Long customerID = jsonObject.getLong("customerID");
            DlpCollnFileHandling.getInstance().generateCorpBoundaryJSON(boundaryID, customerID);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "DlpCBListenerDataProcessor :: Method :: cbAdded :: Exception", ex);
        }
    }

    public void cbModified(JSONObject jsonObject) {
        if(jsonObject == null){
            return;
        }
        try {
            Properties props ;
            Long boundaryID = jsonObject.getLong("boundaryID");
            Long customerID = jsonObject.getLong("customerID");
            // A missing "properties" key throws here, before the boundary JSON is regenerated, so
            // nothing is written for that event.
            props = fillCBProperties((JSONObject)jsonObject.get("properties"));
            DlpCollnFileHandling.getInstance().generateCorpBoundaryJSON(boundaryID, customerID);
            // Matches only when the stored value equals the Integer 2, because equals also
            // compares the boxed type; a Long 2 would not match.
            if(props != null && props.containsKey("invokedBy") && props.get("invokedBy").equals(2)){
                // Both casts expect Long values copied from the event's properties object.
                Long modifiedTime = (Long) props.get("performedTime");
                Long modifiedBy = (Long) props.get("userID");
                CorpBoundaryUtil.getInstance().updateBoundaryModifiedDetails(boundaryID, modifiedTime, modifiedBy);
                DlpFileSyncService.getInstance().invokeCBCollnFileUpdationAsync(boundaryID, customerID);
                List<Long> policyIDs = DlpPolicyUtil.getInstance().getPolicyIDsAssociated(boundaryID,Integer.valueOf(0));
                // Set once before the loop, so every policy event below shares the same
                // properties, remarks included.
                props.setProperty("remarks",I18N.getMsg("smp.dlp.policystatus.corpboundarymodified"));
                HashMap<Long,List> policyCGMap = DlpCGResourceUtil.getInstance().getCGIDsAssociatedToPolicies(policyIDs);
                for (Map.Entry<Long,List> entry : policyCGMap.entrySet()) {
                    // Only the first custom group id of each policy is used; an empty list throws,
                    // which is logged and skips the remaining policies.
                    DlpPolicyEvent policyEvent = new DlpPolicyEvent(entry.getKey(), (Long)entry.getValue().get(0), props);
                    DlpPolicyHandler.getInstance().invokeDlpPolicyListeners(policyEvent, 1);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING,"DlpCBListenerDataProcessor :: Method :: cbAdded :: Exception",ex);
        }
    }

    public void cbDeleted(JSONObject jsonObject) {
        if(jsonObject == null){
            return;
        }
        try {
            Long boundaryID = jsonObject.getLong("boundaryID");
            Long customerID = jsonObject.getLong("customerID");
            DlpCollnFileHandling.getInstance().deleteCorpBoundaryJSON(boundaryID, customerID);
        } catch (Exception ex) {
            logger.log(Level.WARNING,"DlpCBListenerDataProcessor :: Method :: cbDeleted :: Exception",ex);
        }
    }

    /**
     * Copies each top-level key and its raw value, so {"invokedBy":2,"userID":5} gives those two
     * entries with nested objects left unconverted; on any error, including null input, it returns
     * null.
     */
    public Properties fillCBProperties(JSONObject jsonObject){
        Properties properties = new Properties();
        try{
            Iterator iterator = jsonObject.keys();
            while(iterator.hasNext()){
                String key = iterator.next().toString();
                properties.put(key,jsonObject.get(key));
            }
        }catch(Exception ex){
            logger.log(Level.WARNING,"DLP fillDGProperties Exception",ex);
            properties = null;
        }
        return properties;
    }
}
