/*
 * Takes queued data-group change messages and, by the message's type code, regenerates or deletes
 * each listed data group's collection JSON. For each group it records a success or failure event
 * and a one-line log entry, then notifies policy listeners for the affected policies. Every
 * handler reads the same payload: a customerID, a "properties" object converted to Properties, and
 * a "dataGroups" array whose entries carry dataGroupID and dataGroupName. A failure inside one
 * group's processing is caught so the loop moves on to the next group. Any other exception ends
 * the handler and is only logged.
 */
package com.me.smp.dlp.core.service.listernerDataProcessor;

import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;
import com.me.smp.common.collections.SMPPolicyDataProvider;
import com.me.smp.dlp.core.filehandling.DlpCollnFileHandling;
import com.me.smp.dlp.core.listener.policy.DlpPolicyEvent;
import com.me.smp.dlp.core.listener.policy.DlpPolicyHandler;
import com.me.smp.dlp.core.service.DlpFileSyncService;
import com.me.smp.dlp.core.util.DlpCGResourceUtil;
import com.me.smp.dlp.core.util.DlpCommonUtil;
import com.me.smp.dlp.core.util.DlpOneLineLogUtil;
import com.me.smp.dlp.core.util.DlpPolicyUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Queue consumer whose processData is called with each queued item; the item's queueDataType
 * selects the handler.
 */
public class DlpDGListenerDataProcessor extends DCQueueDataProcessor {

    private static Logger logger = Logger.getLogger("DataLossPreventionLogger");

    @Override
    public void processData(DCQueueData qData) {
        try {
            // Type codes map as 0 to added, 1 to modified and 2 to deleted; any other code is
            // logged and then ignored. The cast below throws ClassCastException if the payload is
            // not a JSONObject, and the catch at the end of this method handles it.
            int dataType = qData.queueDataType;
            logger.log(Level.INFO, "DlpDGListenerDataProcessor: {0},{1}", new Object[]{dataType, qData.queueData});
            switch (dataType) {
                case 0:
                    JSONObject jsonArray = (JSONObject) qData.queueData;
                    this.dgAdded(jsonArray);
                    break;
                case 1:
                    JSONObject jsonArray1 = (JSONObject) qData.queueData;
                    this.dgModified(jsonArray1);
                    break;
                case 2:
                    JSONObject jsonArray2 = (JSONObject) qData.queueData;
                    this.dgDeleted(jsonArray2);
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            // Exceptions are logged at WARNING and not rethrown, so a malformed message never
            // reaches the queue framework's caller.
            DlpDGListenerDataProcessor.logger.log(Level.WARNING, "DlpDGListenerDataProcessor processData Exception", ex);
        }
    }

    /**
     * This method will be called when Data group is added
     *
     * @param jsonObject
     */
    public void dgAdded(JSONObject jsonObject) {
        try {
            // getLong and getJSONArray throw when their key is missing, which sends control to the
            // outer catch before any group is processed.
            Long customerID = jsonObject.getLong("customerID");
            Properties props = DlpCommonUtil.getInstance().jsonToProp((JSONObject) jsonObject.get("properties"));

            JSONArray dataGroupJOArray = jsonObject.getJSONArray("dataGroups");
            for (int i = 0; i < dataGroupJOArray.length(); i++) {
                Long dataGroupID = dataGroupJOArray.getJSONObject(i).getLong("dataGroupID");
                String dataGroupName = dataGroupJOArray.getJSONObject(i).getString("dataGroupName");

                try {
                    DlpCollnFileHandling.getInstance().generateDataGroupJSON(dataGroupID, customerID);
                    // The properties must contain userName. If it is missing, toString throws here
                    // and again in the failure branch below, and that second throw leaves the loop
                    // through the outer catch, so the remaining groups are skipped.
                    DCEventLogUtil.getInstance().addEvent(40006, props.get("userName").toString(), null, "smp.dlp.eventlog.dg_creation_success", dataGroupName, true);
                    DlpOneLineLogUtil.getInstance().dataGroupLog(dataGroupID, "DATA_GROUP_CREATION_SUCCESS");

                } catch (Exception exception) {
                    // Reached when generation, the success event or the success log throws; the
                    // group is not retried, and the loop continues with the next entry.
                    DCEventLogUtil.getInstance().addEvent(40007, props.get("userName").toString(), null, "smp.dlp.eventlog.dg_creation_fail", dataGroupName, true);
                    DlpOneLineLogUtil.getInstance().dataGroupLog(dataGroupID, "DATA_GROUP_CREATION_FAILED");
                }
            }

        } catch (Exception exception) {
            DlpDGListenerDataProcessor.logger.log(Level.SEVERE, "class : DlpDGListenerDataProcessor :: method : dgAdded ::", exception);
        }
    }

    /**
     * This method will be called when Data group is modified
     *
     * @param jsonObject
     */
    public void dgModified(JSONObject jsonObject) {
        try {
            Long customerID = jsonObject.getLong("customerID");

            Properties props = DlpCommonUtil.getInstance().jsonToProp((JSONObject) jsonObject.get("properties"));
            JSONArray dataGroupJOArray = jsonObject.getJSONArray("dataGroups");
            // Reset for each group, so one group's failure does not mark the groups after it.
            boolean hasException;
            List<Long> dataGroupIdList = new ArrayList<Long>();
            Boolean isSyncUpdate = Boolean.FALSE;
            StringBuilder dataGroupCSV = new StringBuilder();
            StringBuilder erroredDataGroupCSV = new StringBuilder();
            // The prefix starts empty and becomes "," after the first successful group, so names
            // are only separated, as in "A,B". The failed-name builder instead appends "," after
            // every name, giving "C," for one failure.
            String prefix = "";
            // With no userID in the properties the update is treated as sync-driven. Per-group
            // user events are then suppressed, and one summary event without a user name is
            // written after the loop.
            if (props.get("userID") == null) {
                isSyncUpdate = Boolean.TRUE;
            }

            for (int i = 0; i < dataGroupJOArray.length(); i++) {
                hasException = false;
                Long dataGroupID = dataGroupJOArray.getJSONObject(i).getLong("dataGroupID");
                String dataGroupName = dataGroupJOArray.getJSONObject(i).getString("dataGroupName");
                // The ID is collected before generation is attempted, so policies linked to a
                // group that failed still receive listener events below.
                dataGroupIdList.add(dataGroupID);
                try {
                    DlpCollnFileHandling.getInstance().generateDataGroupJSON(dataGroupID, customerID);
                } catch (Exception exception) {
                    hasException = true;
                }
                // Only this branch reads userName, so a sync-driven message does not need it.
                if (!isSyncUpdate) {
                    if (!hasException) {
                        DCEventLogUtil.getInstance().addEvent(40008, props.get("userName").toString(), null, "smp.dlp.eventlog.dg_update_success", dataGroupName, true);
                        DlpOneLineLogUtil.getInstance().dataGroupLog(dataGroupID, "DATA_GROUP_MODIFICATION_SUCCESS");
                    } else {
                        DCEventLogUtil.getInstance().addEvent(40009, props.get("userName").toString(), null, "smp.dlp.eventlog.dg_update_fail", dataGroupName, true);
                        DlpOneLineLogUtil.getInstance().dataGroupLog(dataGroupID, "DATA_GROUP_MODIFICATION_FAILED");
                    }
                } else {
                    if (!hasException) {
                        dataGroupCSV.append(prefix);
                        prefix = ",";
                        dataGroupCSV.append(dataGroupName);
                        DlpOneLineLogUtil.getInstance().dataGroupLog(dataGroupID, "DATA_GROUP_MODIFICATION_SUCCESS");
                    } else {
                        erroredDataGroupCSV.append(dataGroupName);
                        erroredDataGroupCSV.append(",");
                        DlpOneLineLogUtil.getInstance().dataGroupLog(dataGroupID, "DATA_GROUP_MODIFICATION_FAILED");
                    }
                }
                // Requested for every group, whether or not its JSON generation succeeded.
                DlpFileSyncService.getInstance().invokeDGCollnFileUpdationAsync(dataGroupID, customerID);
            }
            if (isSyncUpdate) {
                // Example: A and B succeed and C fails, so dataGroupCSV is "A,B" and the error
                // text is "C,". That gives the partial-success remark "updated dataGroupNames:
                // A,B| failed dataGroupNames: C,".
                if (erroredDataGroupCSV.length() == 0) {
                    DCEventLogUtil.getInstance().addEvent(40008, null, null, "smp.dlp.eventlog.dg_sync_update_success", dataGroupCSV.toString(), true);
                } else {
                    StringBuilder remarkArgs = new StringBuilder();
                    remarkArgs.append("updated dataGroupNames: ");
                    remarkArgs.append(dataGroupCSV);
                    remarkArgs.append("| failed dataGroupNames: ");
                    remarkArgs.append(erroredDataGroupCSV);
                    DCEventLogUtil.getInstance().addEvent(40009, null, null, "smp.dlp.eventlog.dg_sync_update_partial_success", remarkArgs, true);
                }

            }
            //invoke policyListeners after completing updation of datagroup file.
            props.setProperty("remarks", I18N.getMsg("smp.dlp.policystatus.datagroupmodified", new Object[0]));
            // Looks up the policies linked to any of the modified groups; these policies drive the
            // listener calls that follow.
            List<Long> policyIDs = DlpPolicyUtil.getInstance().getPolicyIDsAssociated(dataGroupIdList, 1);
            HashMap<Long, List> policyCGMap = DlpCGResourceUtil.getInstance().getCGIDsAssociatedToPolicies(policyIDs);
            for (Map.Entry<Long, List> entry : policyCGMap.entrySet()) {
                // Only the first custom-group ID in each policy's list goes into the event. Every
                // event shares the same props object, including the remarks set above.
                DlpPolicyEvent policyEvent = new DlpPolicyEvent(entry.getKey(), (Long) entry.getValue().get(0), props);
                DlpPolicyHandler.getInstance().invokeDlpPolicyListeners(policyEvent, 1);
            }
        } catch (Exception exception) {
            DlpDGListenerDataProcessor.logger.log(Level.SEVERE, "class : DlpDGListenerDataProcessor :: method : dgModified ::", exception);
        }
    }

    /**
     * This method will be called when Data group is deleted
     *
     * @param jsonObject
     */
    public void dgDeleted(JSONObject jsonObject) {
        try {
            Long customerID = jsonObject.getLong("customerID");
            Properties props = DlpCommonUtil.getInstance().jsonToProp((JSONObject) jsonObject.get("properties"));
            JSONArray dataGroupJOArray = jsonObject.getJSONArray("dataGroups");
            // The affected policy IDs come from the properties as a JSONArray. If the key is
            // absent the value is null and length() throws, which ends the handler through the
            // outer catch.
            JSONArray policyIDJsonArray = (JSONArray) props.get("policyIDs");
            List<Long> policyIDs = new ArrayList<Long>();
            if (policyIDJsonArray.length() != 0) {
                for (int i = 0; i < policyIDJsonArray.length(); i++) {
                    Long policyID = policyIDJsonArray.getLong(i);
                    policyIDs.add(policyID);
                }
            }
            List<Long> dataGroupIdList = new ArrayList<Long>();
            // Each group's deletion succeeds or fails on its own. The file update after it runs in
            // every iteration, even when the deletion failed.
            for (int i = 0; i < dataGroupJOArray.length(); i++) {
                Long dataGroupID = dataGroupJOArray.getJSONObject(i).getLong("dataGroupID");
                String dataGroupName = dataGroupJOArray.getJSONObject(i).getString("dataGroupName");
                dataGroupIdList.add(dataGroupID);
                try {
                    DlpCollnFileHandling.getInstance().deleteDataGroupJSON(dataGroupID, customerID);
                    DCEventLogUtil.getInstance().addEvent(40010, props.get("userName").toString(), null, "smp.dlp.eventlog.dg_delete_success", dataGroupName, true);
                    DlpOneLineLogUtil.getInstance().dataGroupLog(dataGroupID, "DATA_GROUP_DELETION_SUCCESS");
                } catch (Exception ex) {
                    DCEventLogUtil.getInstance().addEvent(40011, props.get("userName").toString(), null, "smp.dlp.eventlog.dg_delete_fail", dataGroupName, true);
                    DlpOneLineLogUtil.getInstance().dataGroupLog(dataGroupID, "DATA_GROUP_DELETION_FAILED");
                }
                // The collection lookup depends only on policyIDs, not on the current group, so
                // each iteration requests the same asynchronous update for the same policies and
                // collections.
                List<Long> collectionIDs = new ArrayList<Long>(SMPPolicyDataProvider.getInstance().getCollectionAssociatedToPolicy(policyIDs, true).keySet());
                DlpFileSyncService.getInstance().invokeDGCollnFileUpdationAsync(customerID, policyIDs, collectionIDs);
            }
            // With an empty policy list no listeners are invoked and the remarks property is not
            // set.
            if (!policyIDs.isEmpty()) {
                props.setProperty("remarks", I18N.getMsg("smp.dlp.policystatus.datagroupdeleted", new Object[0]));
                HashMap<Long, List> policyCGMap = DlpCGResourceUtil.getInstance().getCGIDsAssociatedToPolicies(policyIDs);
                for (Map.Entry<Long, List> entry : policyCGMap.entrySet()) {
                    // As in dgModified, the event carries the policy's first custom-group ID and
                    // the shared props with the deletion remarks.
                    DlpPolicyEvent policyEvent = new DlpPolicyEvent(entry.getKey(), (Long) entry.getValue().get(0), props);
                    DlpPolicyHandler.getInstance().invokeDlpPolicyListeners(policyEvent, 1);
                }
            }
        } catch (Exception exception) {
            DlpDGListenerDataProcessor.logger.log(Level.SEVERE, "class : DlpDGListenerDataProcessor :: method : dgDeleted ::", exception);
        }
    }
}
