/*
 * Forwards data group create, modify and delete events to the "dlp-dg-listener-data" queue. Each
 * handler builds the same JSON through fillDGJSON. That JSON flattens the event's group map into
 * an array of ID and name pairs, alongside the customer ID and the event's property object. The
 * handlers differ only in queue data type (0, 1 or 2) and file-name tag. Failures are logged at
 * SEVERE with the exception as a message parameter, and nothing is queued.
 */
package com.me.smp.dlp.core.service.listernerImpl;

import com.me.devicemanagement.framework.server.queue.DCQueue;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.smp.dlp.core.listener.dataGroup.DataGroupEvent;
import com.me.smp.dlp.core.listener.dataGroup.DataGroupListener;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DlpDataGroupListenerImpl implements DataGroupListener {

    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
    private static final String SOURCE_CLASS=DlpDataGroupListenerImpl.class.getName();
    
    @Override
    public void createDataGroup(DataGroupEvent dataGroupEvent) {
        try{
            // A null event yields null here, so the branch is skipped and getCustomerID is never
            // called on it.
            JSONObject queueData = fillDGJSON(dataGroupEvent);
            Long postTime = System.currentTimeMillis();
            if (queueData != null) {
                DCQueue queue = DCQueueHandler.getQueue("dlp-dg-listener-data");
                DCQueueData qData = new DCQueueData();
                qData.postTime = postTime;
                // Type 0 marks creation; modify and delete post 1 and 2 on the same queue.
                qData.queueDataType = 0;
                qData.queueData = queueData;
                // With postTime 12345 the name is "dlp-dg-listener-data-dg-created-12345.txt"; two
                // events in the same millisecond share a name.
                qData.fileName = "dlp-dg-listener-data"+"-"+"dg-created-"+postTime+".txt";
                qData.customerID = dataGroupEvent.getCustomerID();                
                queue.addToQueue(qData);
            }
            
        }catch(Exception exception){
            LOGGER.log(Level.SEVERE, "class : {0} , method : createDataGroup :: {1}", new Object[]{SOURCE_CLASS, exception});
        }        
    }

    @Override
    public void modifyDataGroup(DataGroupEvent dataGroupEvent) {
        try{
            JSONObject queueData = fillDGJSON(dataGroupEvent);
            Long postTime = System.currentTimeMillis();
            if (queueData != null) {
                DCQueue queue = DCQueueHandler.getQueue("dlp-dg-listener-data");
                DCQueueData qData = new DCQueueData();
                qData.postTime = postTime;
                // Type 1 marks modification, with the same payload shape as creation.
                qData.queueDataType = 1;
                qData.queueData = queueData;
                qData.fileName = "dlp-dg-listener-data"+"-"+"dg-modified-"+postTime+".txt";
                qData.customerID = dataGroupEvent.getCustomerID();                
                queue.addToQueue(qData);
            }
            
        }catch(Exception exception){
            LOGGER.log(Level.SEVERE, "class : {0} , method : modifyDataGroup :: {1}", new Object[]{SOURCE_CLASS, exception});
        }        
        
    }

    @Override
    public void deleteDataGroup(DataGroupEvent dataGroupEvent) {
         try{
            JSONObject queueData = fillDGJSON(dataGroupEvent);
            Long postTime = System.currentTimeMillis();
            if (queueData != null) {
                DCQueue queue = DCQueueHandler.getQueue("dlp-dg-listener-data");
                DCQueueData qData = new DCQueueData();
                qData.postTime = postTime;
                // Type 2 marks deletion; the full group map is still sent, not just the IDs.
                qData.queueDataType = 2;
                qData.queueData = queueData;
                qData.fileName = "dlp-dg-listener-data"+"-"+"dg-deleted-"+postTime+".txt";
                qData.customerID = dataGroupEvent.getCustomerID();                
                queue.addToQueue(qData);
            }
            
        }catch(Exception exception){
            LOGGER.log(Level.SEVERE, "class : {0} , method : deleteDataGroup :: {1}", new Object[]{SOURCE_CLASS, exception});
        }          
    }

    private JSONObject fillDGJSON(DataGroupEvent dataGroupEvent){
        JSONObject jsonObject=null;
        try{
            if(dataGroupEvent != null){
                jsonObject=new JSONObject();
                JSONArray dataGroupJOArray = new JSONArray();
                // Array order follows the map's iteration order. An empty map gives an empty
                // array, and a null map throws NullPointerException, which the catch turns into a
                // null result.
                for(Map.Entry dataGroup: dataGroupEvent.getDataGroupMap().entrySet()){
                    JSONObject dataGroupJO = new JSONObject();
                    // Each map entry becomes one object; for a map {7: "Finance"} the array is
                    // [{"dataGroupID":7,"dataGroupName":"Finance"}].
                    dataGroupJO.put("dataGroupID", dataGroup.getKey());
                    // A null map value makes put drop dataGroupName from that element, leaving
                    // only its ID.
                    dataGroupJO.put("dataGroupName", dataGroup.getValue());
                    dataGroupJOArray.put(dataGroupJO);
                }
                jsonObject.put("dataGroups",dataGroupJOArray);
                jsonObject.put("customerID", dataGroupEvent.getCustomerID());
                // The property object is stored as returned; if it is null the key is left out.
                jsonObject.put("properties", dataGroupEvent.getDataGroupProps());
            }
        }catch(Exception ex){
            LOGGER.log(Level.SEVERE, "DlpDataGroupListenerImpl :: fillCBJSON :: Exception", ex);
            // Any partly built object is discarded so callers queue nothing on failure.
            jsonObject = null;
        }
        return jsonObject;
    }
}
