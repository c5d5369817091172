/*
 * Consumes queued DLP policy events and applies them. processData reads the integer type of each
 * DCQueueData entry, casts its payload to a JSONObject, and routes 0 to policyAssociate, 1 to
 * policyModify and 2 to policyDeAssociate; it ignores any other type. Each handler reads policyID,
 * cgID and a nested "properties" object converted to Properties. It then updates the
 * resource-to-policy mapping, writes an event-log entry and a one-line policy log, and refreshes
 * false-positive data through DlpFPListenerDataProcessor. Association and modification also
 * schedule an agent on-demand request through deployPolicyNsCall when isImmediate is true.
 */
package com.me.smp.dlp.core.service.listernerDataProcessor;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;
import com.me.devicemanagement.framework.server.resource.ResourceDataProvider;
import com.me.smp.common.collections.SMPPolicyDataProviderCore;
import com.me.smp.common.util.SMPDataProviderUtil;
import com.me.smp.common.util.SMPLogUtil;
import com.me.smp.common.util.SMPResourceUtil;
import com.me.smp.common.util.SMPUtil;
import com.me.smp.dlp.core.constants.DlpConstants;
import com.me.smp.dlp.core.util.DlpCommonUtil;
import com.me.smp.dlp.core.util.DlpOneLineLogUtil;
import com.me.smp.dlp.core.util.DlpResourcePolicyUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Handles one queue entry per processData call and keeps no state between calls apart from the
 * static logger and class name.
 */
public class DlpPolicyListenerDataProcessor extends DCQueueDataProcessor {

    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
    private static final String SOURCE_CLASS=DlpPolicyListenerDataProcessor.class.getName();

    @Override
    public void processData(DCQueueData qData) {
        try {
            // Only 0, 1 and 2 are acted on; any other type falls through to default and is dropped
            // without a log beyond the line below.
            int dataType = qData.queueDataType;
            LOGGER.log(Level.INFO, "DlpCBListenerDataProcessor: {0},{1}", new Object[]{dataType, qData.queueData});
            switch (dataType) {
                case 0:
                    // A payload that is not a JSONObject throws ClassCastException here, which the
                    // catch at the end of processData logs as a warning.
                    JSONObject jsonObject = (JSONObject) qData.queueData;
                    policyAssociate(jsonObject);
                    break;
                case 1:
                    // Switch cases share one scope, so this reuses the variable declared in case 0
                    // and must assign it again before use.
                    jsonObject = (JSONObject) qData.queueData;
                    policyModify(jsonObject);
                    break;

                case 2:
                    jsonObject = (JSONObject) qData.queueData;
                    policyDeAssociate(jsonObject);
                    break;

                default:
                    break;
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "DlpPolicyListenerDataProcessor processData Exception", ex);
        }
    }

    public void policyAssociate(JSONObject jsonObject) {
        // A null payload returns without any mapping change, event log or warning.
        if (jsonObject == null) {
            return;
        }

        try {
            // getLong throws when policyID or cgID is missing or not numeric; the catch below then
            // logs it and nothing is written.
            Long policyID = jsonObject.getLong("policyID");
            Long customGroupID = jsonObject.getLong("cgID");
            Properties dlpProps = DlpCommonUtil.getInstance().jsonToProp((JSONObject) jsonObject.get("properties"));
            // These casts require jsonToProp to have kept performedTime and userID as Long,
            // userName as String and isImmediate as Boolean; any other type throws
            // ClassCastException and ends the method in the catch.
            Long policyCreatedTime = (Long) dlpProps.get("performedTime");
            String loginName = (String) dlpProps.get("userName");
            Long handledBy = (Long) dlpProps.get("userID");
            String customGroupName = ResourceDataProvider.getResourceName(customGroupID);
            Boolean isImmediate = (Boolean) dlpProps.get("isImmediate");
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            // The group's category ID is needed both to list its computers and, for immediate
            // deployment, to select the resources to notify.
            int cgCategoryID = com.me.smp.common.dataprovider.ResourceDataProvider.getInstance().getCGCategoryID(customGroupID, customerID);
            // Only computers of the platforms in DLP_SUPPORTED_PLATFORM are returned, so other
            // members of the group never get a mapping row.
            List<Long> computerList = SMPResourceUtil.getInstance().getComputersForCG(customGroupID, cgCategoryID, Arrays.asList(DlpConstants.DLP_SUPPORTED_PLATFORM), customerID);

            //Associate resource policy mapping
            DlpResourcePolicyUtil.getInstance().addOrUpdateResourceAssociatedToPolicy(computerList, policyID, 3, policyCreatedTime, dlpProps.get("remarks").toString(), Boolean.FALSE);

            // The mapping call above gets the computer list and Boolean.FALSE. A missing remarks
            // property makes its toString throw NullPointerException, so the method stops before
            // logging or deployment.
            LOGGER.log(Level.INFO, "Going to affect false positives for resources {0}", new Object[]{computerList});
            // The null check lets a missing isImmediate mean "do not deploy now" instead of
            // failing on unboxing.
            if (isImmediate != null && isImmediate) {
                Long loginID = (Long) dlpProps.get("loginID");
                deployPolicyNsCall(customGroupName, loginID, customGroupID, cgCategoryID, customerID);
            }

            //Notification msg and log msg
            DCEventLogUtil.getInstance().addEvent(40000, loginName, null, "smp.dlp.eventlog.policy_creation_success", customGroupName, Boolean.TRUE);
            DlpOneLineLogUtil.getInstance().policyLog(customGroupID, customGroupName, policyID, "POLICY_CREATION_SUCCESS");
            // Runs after both logs; handledBy is null when the properties carry no userID.
            DlpFPListenerDataProcessor.getInstance().updateFPBoundariesForCG(policyID, customGroupID, handledBy);

        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "DlpPolicyListenerDataProcessor :: Method :: policyAssociate :: Exception", ex);
        }
    }

    public void policyModify(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }
        try {
            Long policyID = jsonObject.getLong("policyID");
            Long customGroupID = jsonObject.getLong("cgID");
            Properties dlpProps = DlpCommonUtil.getInstance().jsonToProp((JSONObject) jsonObject.get("properties"));
            // Unlike policyAssociate, no computer list is fetched here; the mapping update below
            // gets a null list.
            Long policyModifiedTime = (Long) dlpProps.get("performedTime");
            Long policyModifiedBy = (Long) dlpProps.get("userID");
            String loginName = (String) dlpProps.get("userName");
            String customGroupName = ResourceDataProvider.getResourceName(customGroupID);
            List<Long> resourceIDs;
            Boolean isImmediate = (Boolean) dlpProps.get("isImmediate");

            //Modifying policy modified on meta data
            if (policyModifiedBy != null) {
                // Policy metadata is stamped only when a modifying user is known, so an event
                // without userID leaves the stored modifier and time unchanged.
                SMPPolicyDataProviderCore.getInstance().updatePolicyMeta(policyID, policyModifiedTime, policyModifiedBy);
            }

            //Update resource policy mapping
            resourceIDs = null;
            // Passes a null resource list with Boolean.TRUE, the opposite flag to policyAssociate;
            // as there, a missing remarks property throws before any later step.
            DlpResourcePolicyUtil.getInstance().addOrUpdateResourceAssociatedToPolicy(resourceIDs, policyID, 3, policyModifiedTime, dlpProps.get("remarks").toString(), Boolean.TRUE);

            // Customer and category IDs are looked up only inside this branch because nothing else
            // in this method needs them.
            if (isImmediate != null && isImmediate) {
                Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
                int cgCategoryID = com.me.smp.common.dataprovider.ResourceDataProvider.getInstance().getCGCategoryID(customGroupID, customerID);
                Long loginID = (Long) dlpProps.get("loginID");
                deployPolicyNsCall(customGroupName, loginID, customGroupID, cgCategoryID, customerID);
            }

            //Evenlog msg
            DCEventLogUtil.getInstance().addEvent(40002, loginName, null, "smp.dlp.eventlog.policy_update_success", customGroupName, Boolean.TRUE);
            DlpOneLineLogUtil.getInstance().policyLog(customGroupID, customGroupName, policyID, "POLICY_MODIFICATION_SUCCESS");

            //Update false positive boundaries and rules unless invoked by 2
            if ((!dlpProps.containsKey("invokedBy"))
                    || ((dlpProps.containsKey("invokedBy")) && !dlpProps.get("invokedBy").equals(2))) {
                // Runs when invokedBy is absent or holds anything other than Integer 2. Because
                // equals also compares types, only an Integer 2 skips both updates.
                DlpFPListenerDataProcessor.getInstance().updateFPBoundariesForCG(policyID, customGroupID, policyModifiedBy);
                // Rules are refreshed after boundaries, both for the same group and policy.
                DlpFPListenerDataProcessor.getInstance().updateFPRulesForCG(customGroupID, policyModifiedBy, policyID);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "DlpPolicyListenerDataProcessor :: Method :: policyModify :: Exception", ex);
        }
    }

    public void policyDeAssociate(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }
        try {
            Long policyID = jsonObject.getLong("policyID");
            Long customGroupID = jsonObject.getLong("cgID");
            Properties dlpProps = DlpCommonUtil.getInstance().jsonToProp((JSONObject) jsonObject.get("properties"));
            String loginName = (String) dlpProps.get("userName");
            Long userID = (Long) dlpProps.get("userID");
            String customGroupName = ResourceDataProvider.getResourceName(customGroupID);
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            int cgCategoryID = com.me.smp.common.dataprovider.ResourceDataProvider.getInstance().getCGCategoryID(customGroupID, customerID);
            // The same platform-filtered computer list as in policyAssociate, so removal covers
            // exactly the computers association would have mapped.
            List<Long> computerList = SMPResourceUtil.getInstance().getComputersForCG(customGroupID, cgCategoryID, Arrays.asList(DlpConstants.DLP_SUPPORTED_PLATFORM), customerID);
            // deleteExistingResourcePolicies takes a list of policies, so the single ID is wrapped
            // in a one-element list.
            List<Long> policyIDs = new ArrayList<>();
            policyIDs.add(policyID);
            DlpResourcePolicyUtil.getInstance().deleteExistingResourcePolicies(computerList, policyIDs);

            //Eventlog and log msg
            DCEventLogUtil.getInstance().addEvent(40004, loginName, null, "smp.dlp.eventlog.policy_delete_success", customGroupName, Boolean.TRUE);
            // Deletion never triggers an immediate deployment. After logging, false-positive data
            // is refreshed for the whole group, with null as the resource argument.
            DlpOneLineLogUtil.getInstance().policyLog(customGroupID, customGroupName, policyID, "POLICY_DELETE_SUCCESS");

            //Updates false positive rules
            DlpFPListenerDataProcessor.getInstance().updateFPonPolicyOrResourceDelete(customGroupID, null, userID);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "DlpPolicyListenerDataProcessor :: Method :: policyDeAssociate :: Exception", ex);
        }
    }

    /**
     * Exceptions are logged at SEVERE and not rethrown, so the calling handler still goes on to
     * its event log and false-positive updates.
     */
    private void deployPolicyNsCall(String cgName, Long loginID, Long customGroupID, Integer cgCategory, Long customerID) {
        String sourceMethod = "deployPolicyNsCall";
        try {
            LOGGER.log(Level.INFO, "{0} :: {1} :: Scheduling NS call for customgroup {2}", new Object[]{SOURCE_CLASS, sourceMethod, cgName});
            // The constants 4, 0 and 2000 and the request code 561 on the next line are passed
            // through unchanged. The resulting list is what the on-demand request targets.
            List<Long> resourceList = SMPDataProviderUtil.getInstance().getNonDSResources(customGroupID, cgCategory, 4, customerID, loginID, 0, 2000);
            SMPUtil.getInstance().invokeAgentOnDemandRequest(561, resourceList);
            LOGGER.log(Level.INFO, "{0} :: {1} :: NS call for customgroup {2} scheduled", new Object[]{SOURCE_CLASS, sourceMethod, cgName});
        } catch (Exception e) {
            SMPLogUtil.getInstance().addLog(LOGGER, Level.SEVERE, "{0} :: {1} :: Exception occurred while deploying policy NS call", new Object[]{SOURCE_CLASS, sourceMethod}, e);
        }
    }
}
