/*
 * Turns DLP payloads taken off the queues into stored records. Each process method casts the queue
 * item's payload to a String and hands it to EventReportUtil (events, content distribution,
 * metrack data) or to DlpResourcePolicyUtil (per-resource policy detail). Failures inside each try
 * block are logged rather than rethrown. processDLPResourcePolicyData and
 * deleteDLPResourcePolicyData parse the payload as JSON before their try blocks, so malformed JSON
 * or a missing resourceID reaches the caller as JSONException. The queue processors reach these
 * methods through the single shared instance from getInstance.
 */
package com.me.smp.dlp.core.agent;

import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.eventlog.EventConstant;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.resource.ResourceDataProvider;
import com.me.smp.common.util.SMPLogUtil;
import com.me.smp.dlp.core.service.listernerDataProcessor.DlpFPListenerDataProcessor;
import com.me.smp.dlp.core.util.DlpResourcePolicyUtil;
import com.me.smp.dlp.core.util.EventReportUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DlpAgentDataHandler {
    private static final Logger LOGGER = Logger.getLogger("DlpQueueLogger");
    /**
     * Created lazily by getInstance and shared by the queue processors. The class keeps no
     * per-call state, so one instance serves every payload.
     */
    private static DlpAgentDataHandler dlpAgentDataHandler = null;
    private String sourceClass = DlpAgentDataHandler.class.getName();

    public static DlpAgentDataHandler getInstance() {
        // Created on the first call; later calls return the same object.
        if (dlpAgentDataHandler == null) {
            dlpAgentDataHandler = new DlpAgentDataHandler();
        }
        return dlpAgentDataHandler;
    }

    public void processDlpEventData(DCQueueData qData) {
        String sourceMethod = "processDlpEventData";
        LOGGER.log(Level.INFO, "Going to process dlp event data for resource");
        try {
            String fileName = qData.fileName;
            // A file name with no '.' gives -1 here, so substring throws. The catch below logs
            // that, and the payload is then not stored.
            int fileNameLength = fileName.lastIndexOf('.');
            String uuid = fileName.substring(0, fileNameLength);
            String strqData = (String) qData.queueData;
            LOGGER.log(Level.INFO, "{0} {1} Dlp false positive Details load : \n", new Object[]{sourceClass, sourceMethod, strqData});
            // The raw payload string goes to addNewEvents unchanged. The dispatchers route several
            // queue data types to this method.
            EventReportUtil.getInstance().addNewEvents(strqData);
            LOGGER.log(Level.INFO, "{0} {1} Dlp event data processing completed.", new Object[]{sourceClass, sourceMethod});
        }
        catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "{0} {1} Error while processing Dlp event details DlpAgentDataHandler :: processDlpEventData {2}", new Object[]{sourceClass, sourceMethod, ex});
        }
    }

    public void processDLPEventData(DCQueueData qData) {
        String sourceMethod = "processDLPEventData";
        try {
            LOGGER.log(Level.INFO, "Going to process DLP event data");
            // Unlike processDlpEventData, this path does not read the file name. Its failures are
            // logged through SMPLogUtil with the exception attached.
            String queueData = (String)qData.queueData;
            EventReportUtil.getInstance().addDLPEventData(queueData);
            LOGGER.log(Level.INFO, "DLP event data processing completed");
        } catch (Exception e) {
            SMPLogUtil.getInstance().addLog(LOGGER,Level.SEVERE, "{0} : {1} : Exception while processing DLP event data", new Object[]{sourceClass,sourceMethod}, e);
        }
    }

    public void processContentDistribution(DCQueueData qData) {
        String sourceMethod = "processContentDistribution";
        LOGGER.log(Level.INFO, "Going to process sensitive content distribution data for resource");
        try {
            String strqData = (String) qData.queueData;
            EventReportUtil.getInstance().addContentDistribution(strqData);
            LOGGER.log(Level.INFO, "{0} {1} Sensitive content distribution processing completed.", new Object[]{sourceClass, sourceMethod});
        }
        catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "{0} {1} Error while processing Sensitive content distribution, Class :: DlpAgentDataHandler :: processContentDistribution {2}", new Object[]{sourceClass, sourceMethod, ex});
        }

    }

    public void processDlpEventMetrack(DCQueueData qData) {
        String sourceMethod = "processDlpEventMetrack";
        LOGGER.log(Level.INFO, "Going to process dlp event metrack data for resource");
        try {
            String strqData = (String) qData.queueData;
            EventReportUtil.getInstance().addOrUpdateDlpMetrackEventData(strqData);
            LOGGER.log(Level.INFO, "{0} {1} Dlp event metrack data processing completed.", new Object[]{sourceClass, sourceMethod});
        }
        catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "{0} {1} Error while processing dlp event metrack data, Class :: DlpAgentDataHandler :: processDlpEventMetrack {2}", new Object[]{sourceClass, sourceMethod, ex});
        }

    }
    public void processDLPResourcePolicyData(DCQueueData qData) throws JSONException {
        String sourceMethod = "processDLPResourcePolicyData";
        LOGGER.log(Level.INFO,"{0} {1} Going to process DLP Resource Policy Detail Data.", new Object[]{sourceClass,sourceMethod});
        String resourceName = null;
        String strqData = (String)qData.queueData;
        // Collects the ID of every entry in policyLoadedInfo. If none are found, nothing below is
        // written or deleted for the resource.
        List<Long> policyIDs = new ArrayList<>();

        JSONObject policyDetailJO = new JSONObject(strqData);
        Long resourceID = policyDetailJO.getLong("resourceID");
        // get throws JSONException when the key is absent. That exception escapes to the caller
        // because this line sits outside any try.
        JSONArray policyLoadedInfo = (JSONArray) policyDetailJO.get("policyLoadedInfo");

        if (policyLoadedInfo!=null) {

            // For policyLoadedInfo [{policyID:5},{policyID:9}] the list becomes [5, 9]. Each entry
            // must carry policyID, or getLong throws.
            for (int i = 0; i < policyLoadedInfo.length(); i++) {
                JSONObject policyObject = (JSONObject) policyLoadedInfo.get(i);
                policyIDs.add(policyObject.getLong("policyID"));
            }
        }
        //Add Policy detail and status
        if (!policyIDs.isEmpty()) {
            try {
                resourceName = ResourceDataProvider.getResourceName(resourceID);

                // The status update has its own try, so a failure records the failure event and
                // still lets the detail tables below be rebuilt.
                try {
                    // Every listed policy is recorded with the same status code, the current
                    // timestamp and the localized success message.
                    DlpResourcePolicyUtil.getInstance().addOrUpdateResourceAssociatedToPolicy(resourceID, policyIDs, 6, System.currentTimeMillis(), I18N.getMsg("smp.dlp.policystatus.success"));
                    DCEventLogUtil.getInstance().addEvent(40100, EventConstant.DC_SYSTEM_USER, null, "smp.dlp.eventlog.policy_deploy_success", resourceName, true);
                } catch (Exception e) {
                    DCEventLogUtil.getInstance().addEvent(40101, EventConstant.DC_SYSTEM_USER, null, "smp.dlp.eventlog.policy_deploy_fail", resourceName, true);
                    LOGGER.log(Level.SEVERE, "Exception while updating policy status in  DlpAgentDataHandler:processDLPResourcePolicyData :: ", e);
                }

                // Existing detail for the resource is deleted first. Each part below (settings,
                // extensions, leak prevention, boundary, classification rules) is then re-added
                // from this payload in turn.
                DlpResourcePolicyUtil.getInstance().deleteDetailResPolicy(resourceID);

                JSONObject policySettingJO = policyDetailJO.getJSONObject("policySettings");
                DlpResourcePolicyUtil.getInstance().addOrUpdatePolicySetting(resourceID, policySettingJO);

                // The extension list is read from inside policySettings, not from the top level of
                // the payload.
                JSONArray policyToFileExtnRelJOArray = policySettingJO.getJSONArray("extensionsToPerformContentScan");
                DlpResourcePolicyUtil.getInstance().addOrUpdatePolicyToFileExtnRel(resourceID, policyToFileExtnRelJOArray);

                JSONObject dlpLeakPreventionJSON = policyDetailJO.getJSONObject("dlpLeakPreventRules");
                DlpResourcePolicyUtil.getInstance().addOrUpdateLeakPreventionOfResource(resourceID, dlpLeakPreventionJSON);

                DlpResourcePolicyUtil.getInstance().addOrUpdateResCorporateBoundary(resourceID, policyDetailJO);

                // Rule IDs come from
                // dataGroups.classificationGroups[].category[].categoryRules[].ruleID. For two
                // groups whose categories hold 3 and 2 rules, the list has 5 IDs, with duplicates
                // kept.
                ArrayList<Long> ruleIdList = new ArrayList<>();
                JSONObject dataGroupJO = policyDetailJO.getJSONObject("dataGroups");
                JSONArray classificationGroups = dataGroupJO.getJSONArray("classificationGroups");

                for (int i = 0; i < classificationGroups.length(); i++) {
                    JSONArray categoryArray = classificationGroups.getJSONObject(i).getJSONArray("category");

                    for(int j = 0; j < categoryArray.length(); j++) {
                        JSONArray categoryRulesArray = categoryArray.getJSONObject(j).getJSONArray("categoryRules");

                        for(int k = 0; k < categoryRulesArray.length(); k++){
                            JSONObject dataRuleJO = categoryRulesArray.getJSONObject(k);

                            ruleIdList.add(dataRuleJO.getLong("ruleID"));
                        }
                    }
                }

                DlpResourcePolicyUtil.getInstance().addOrUpdateResourceToClassificationRel(resourceID, ruleIdList);

                LOGGER.log(Level.INFO,"{0} {1} Processing DLP Policy Data Completed.", new Object[]{sourceClass,sourceMethod});
            }
            catch(Exception ex){
                LOGGER.log(Level.SEVERE,"Exception while updating policy details in  DlpAgentDataHandler :: processDLPResourcePolicyData :: ",ex);
            }
        }
    }

    public void deleteDLPResourcePolicyData(DCQueueData qData) throws JSONException {
        String sourceMethod = "deleteDLPResourcePolicyData";
        LOGGER.log(Level.INFO,"{0} {1} Going to delete DLP Resource Policy Detail Data.", new Object[]{sourceClass,sourceMethod});
        String strqData = (String)qData.queueData;
        JSONObject policyDetailJO = new JSONObject(strqData);
        Long resourceID = policyDetailJO.getLong("resourceID");

        try {
            // Policies for the resource are removed first, then its false-positive records are
            // updated for the deletion, then its detail rows are deleted. A failure at any step
            // skips the remaining steps and is only logged.
            DlpResourcePolicyUtil.getInstance().deleteExistingResourcePolicies(Collections.singletonList(resourceID), null);
            DlpFPListenerDataProcessor.getInstance().updateFPonPolicyOrResourceDelete(null, new Long[]{resourceID}, null);
            DlpResourcePolicyUtil.getInstance().deleteDetailResPolicy(resourceID);
            LOGGER.log(Level.INFO,"{0} {1} Deleting DLP Policy Status Data Completed.", new Object[]{sourceClass,sourceMethod});
        }
        catch(Exception ex){
            LOGGER.log(Level.SEVERE, "Exception while deleting policy details in  DlpAgentDataHandler :: deleteDLPResourcePolicyData :: ",ex);
        }
    }
}
