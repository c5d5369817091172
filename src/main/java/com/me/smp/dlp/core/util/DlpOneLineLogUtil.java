/*
 * Turns DLP audit events into small JSON records and hands each one to SecurityOneLineLogger under
 * the DataLossPrevention module at INFO level, tagged with the caller's method name. Each typed
 * method builds one object with its fields and calls addLog. Their catch blocks cover both
 * building and logging, so a failure only produces an info line on the DLP logger. The map-based
 * policyLog flattens policy-to-group lists into one record per pair through the single-record
 * overload.
 */
package com.me.smp.dlp.core.util;

import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONObject;

public class DlpOneLineLogUtil {

    private static DlpOneLineLogUtil dlpOneLineLogUtil;
    private static Logger dlpLogger = Logger.getLogger("DataLossPreventionLogger");

    public static DlpOneLineLogUtil getInstance() {
        if (dlpOneLineLogUtil == null) {
            dlpOneLineLogUtil = new DlpOneLineLogUtil();
        }
        return dlpOneLineLogUtil;
    }
    
    @SuppressWarnings("unchecked")
    public void dataGroupLog(Long dataGroupId,String oneLineMethodName){
        try{
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("dataGroupId", dataGroupId);
            addLog(jsonObject,oneLineMethodName);
        }catch (Exception ex) {
            dlpLogger.info("Json exception while Adding the data to OneLine Logger");
        }
    }
    
    public void policyLog(HashMap<Long, String> customGroupNameMap, HashMap<Long, List> policyCGMap,String oneLineMethodName){
        // Example: policyCGMap {10:[1,2]} gives two records, group 1 with policy 10 and group 2
        // with policy 10. A group id absent from customGroupNameMap logs a null name. This
        // overload has no try block, so a null list or a non-Long element throws to the caller.
        for (Map.Entry<Long,List> entry : policyCGMap.entrySet()){
            Long policyID = entry.getKey();
            List<Long> customGroupIDs = entry.getValue();
            for(Long customGroupID : customGroupIDs){
                policyLog(customGroupID, customGroupNameMap.get(customGroupID), policyID,oneLineMethodName);
            }
        }
    }
    
    @SuppressWarnings("unchecked")
    public void policyLog(Long customGroupID,String customGroupName,Long policyID,String oneLineMethodName){
        try{
            // Key names are emitted exactly as written, mixed case included (CustomGroupID,
            // policyId), so readers of the log must match them exactly.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("CustomGroupID", customGroupID);
            jsonObject.put("CustomGroupName", customGroupName);
            jsonObject.put("policyId", policyID);
            addLog(jsonObject,oneLineMethodName);
        }catch (Exception ex) {
            dlpLogger.info("Json exception while Adding the data to OneLine Logger");
        }
    }
    
//    Business Justification
    @SuppressWarnings("unchecked")
    public void businessJustificationLog(String bjValue,String oneLineMethodName){
        try{
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("BjValue", bjValue);
            addLog(jsonObject,oneLineMethodName);
        }catch (Exception ex) {
            dlpLogger.info("Json exception while Adding the data to OneLine Logger");
        }
    }
    
//    PolicyTuning Content Boundary
    @SuppressWarnings("unchecked")
    public void policyTuningCBLog(String boundaryTypeName,String oneLineMethodName){
        try{
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("boundaryTypeName", boundaryTypeName);
            addLog(jsonObject,oneLineMethodName);
        }catch (Exception ex) {
            dlpLogger.info("Json exception while Adding the data to OneLine Logger");
        }
    }
    
//    PolicyTuning Rule
    @SuppressWarnings("unchecked")
    public void policyTuningRuleLog(String ruleName,String oneLineMethodName){
        try{
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ruleName", ruleName);
            addLog(jsonObject,oneLineMethodName);
        }catch (Exception ex) {
            dlpLogger.info("Json exception while Adding the data to OneLine Logger");
        }
    }
    
    @SuppressWarnings("unchecked")
    public void eventLog(String eventName,String oneLineMethodName){
        try{
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("eventName", eventName);
            addLog(jsonObject,oneLineMethodName);
        }catch (Exception ex) {
            dlpLogger.info("Json exception while Adding the data to OneLine Logger");
        }
    }
    
    public void addLog(JSONObject objDetails,String oneLineMethodName)
    {
      // Passes the JSON unchanged. There is no catch here, so a direct caller receives any
      // exception the logger throws.
      SecurityOneLineLogger.log("DataLossPrevention",oneLineMethodName,objDetails,Level.INFO);
    }
}
