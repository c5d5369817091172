/*
 * Keeps false-positive records in step when a policy's deployment to a custom group changes.
 * Boundary values and data rules that belong to the policy are marked as deployment tuned. When a
 * policy or some of its resources are removed from a group, boundary records are updated and rule
 * false positives are ignored. Each method logs a warning and rethrows, so the caller still sees
 * every failure.
 */
package com.me.smp.dlp.core.service.listernerDataProcessor;

import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.smp.dlp.api.v1.service.AgentJsonService;
import com.me.smp.dlp.core.constants.DlpFalsePositiveConstants;
import com.me.smp.dlp.core.util.CorpBoundaryFPUtil;
import com.me.smp.dlp.core.util.CorpBoundaryUtil;
import com.me.smp.dlp.core.util.DataClassificationFPUtil;
import com.me.smp.dlp.core.util.DataClassificationUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Shared helper reached through getInstance; it holds no state apart from the singleton reference
 * and the logger.
 */
public class DlpFPListenerDataProcessor {

    private static DlpFPListenerDataProcessor dlpFPListenerDataProcessor = null;
    private static Logger logger = Logger.getLogger("DataLossPreventionLogger");

    /**
     * The instance is created on the first call and the same object is returned afterwards.
     */
    public static DlpFPListenerDataProcessor getInstance() {
        if (dlpFPListenerDataProcessor == null) {
            dlpFPListenerDataProcessor = new DlpFPListenerDataProcessor();
        }
        return dlpFPListenerDataProcessor;
    }

    /**
     * This method is used to update Corp. Boundary false positive, for the
     * given custom group and policy.
     *
     * @param policyID
     * @param customGroupID
     * @throws Exception
     */
    public void updateFPBoundariesForCG(Long policyID, Long customGroupID, Long userID) throws Exception {
        try {
            // The policy's boundary values are passed with a null resource array, so the update is
            // scoped to the whole custom group under DEPLOYMENT_TUNED.
            List<String> boundaryValuesList = CorpBoundaryUtil.getInstance().getCGAssociatedFPBoundaries(policyID);
            CorpBoundaryFPUtil.getInstance().updateCorpBoundaryFP(customGroupID, null, userID, boundaryValuesList, DlpFalsePositiveConstants.DEPLOYMENT_TUNED);
        } catch (Exception exception) {
            logger.log(Level.WARNING, "DlpFPListenerDataProcessor :: updateFPBoundariesForCG :: Exception", exception);
            throw exception;
        }
    }

    /**
     * This method is used to mark the removed/modified fps as deployment tuned
     *
     * @param policyID
     * @param customGroupID
     * @param userID
     * @throws Exception
     */
    public void updateFPRulesForCG(Long customGroupID, Long userID, Long policyID) throws Exception {
        // Parameter order is customGroupID, userID, policyID, which differs from the order in the
        // javadoc above, so callers must match the signature.
        try {
            List<Long> dataGroupIDs = AgentJsonService.getInstance().getDataGroupIdListOfPolicy(policyID);
            // The map's key set is passed as the removed-rule input and the full map as the
            // modified-rule input. Each call takes its own currentTimeMillis, so their timestamps
            // can differ slightly.
            Map<Long, Long> dataRulesMap = DataClassificationUtil.getInstance().getDataRules(dataGroupIDs);
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            DataClassificationFPUtil.getInstance().tuneRemovedRules(Collections.singletonList(customGroupID), userID, dataRulesMap.keySet(), DlpFalsePositiveConstants.DEPLOYMENT_TUNED, System.currentTimeMillis(), customerID);
            DataClassificationFPUtil.getInstance().tuneModifiedContentRules(Collections.singletonList(customGroupID), userID, dataRulesMap, DlpFalsePositiveConstants.DEPLOYMENT_TUNED, System.currentTimeMillis(), customerID);
        } catch (Exception exception) {
            logger.log(Level.WARNING, "DlpFPListenerDataProcessor :: updateFPRulesForCG :: Exception", exception);
            throw exception;
        }
    }

    /**
     * update FP on removing CG /resources from Policy
     *
     * @param customGroupID
     * @param resourceIDs
     * @param userID
     * @throws Exception
     */
    public void updateFPonPolicyOrResourceDelete(Long customGroupID, Long[] resourceIDs, Long userID) throws Exception {
        try {
            // A null user is replaced with the ID of DC-SYSTEM-USER, so the records below always
            // carry a user.
            if (userID == null) {
                userID = DMUserHandler.getUserID("DC-SYSTEM-USER");
            }
            // No boundary list is given here; the resource IDs and the POLICY_OR_RESOURCE_REMOVED
            // reason select what is updated.
            CorpBoundaryFPUtil.getInstance().updateCorpBoundaryFP(customGroupID, resourceIDs, userID, null, DlpFalsePositiveConstants.POLICY_OR_RESOURCE_REMOVED);
            DataClassificationFPUtil.getInstance().ignoreFPRulesOnPolicyCGDelete(customGroupID, resourceIDs, userID);
        } catch (Exception exception) {
            logger.log(Level.WARNING, "DlpFPListenerDataProcessor :: updateFPonPolicyOrResourceDelete :: Exception", exception);
            throw exception;
        }
    }
}
