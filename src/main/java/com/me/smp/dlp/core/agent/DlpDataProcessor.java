/*
 * Main DLP queue processor. It checks the payload's resourceID through SMPUtil, then dispatches
 * each queue data type to the matching DlpAgentDataHandler method. It also logs payloads that fail
 * the queue's security validation. Exceptions from any handler, including JSONException from the
 * policy paths, are caught here and logged as warnings.
 */
package com.me.smp.dlp.core.agent;

import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.common.util.SMPUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DlpDataProcessor extends DCQueueDataProcessor {
    private static final Logger LOGGER = Logger.getLogger("DlpQueueLogger");

    public void processData(final DCQueueData qData) {
        try {
            // Items that fail the check are dropped without the entry or exit log.
            if(!SMPUtil.getInstance().validateQueueResourceID(qData,"resourceID")){
                return;
            }
            int dataType = qData.queueDataType;

            LOGGER.log(Level.INFO,"Entering to DlpDataProcessor :: {0}",dataType);

            // Types 560, 565 and 566 share the event path, and 567 uses the separate
            // processDLPEventData. Other types do nothing but still write the exit log.
            switch (dataType) {
                case 560:
                case 565:
                case 566:
                    DlpAgentDataHandler.getInstance().processDlpEventData(qData);
                    break;

                case 561:
                    DlpAgentDataHandler.getInstance().processContentDistribution(qData);
                    break;

                case 562:
                    DlpAgentDataHandler.getInstance().processDLPResourcePolicyData(qData);
                    break;

                case 563:
                    DlpAgentDataHandler.getInstance().deleteDLPResourcePolicyData(qData);
                    break;
                case 567 :
                    DlpAgentDataHandler.getInstance().processDLPEventData(qData);
            }
            LOGGER.log(Level.INFO,"Exiting from DlpDataProcessor :: {0}",dataType);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Class : DlpDataProcessor : Exception",ex);
        }
    }

    @Override
    public void processSecurityValidationFailure(final DCQueueData qData) {
        final String queueData = (String) qData.queueData;
        if (queueData != null) {
            final JSONObject jsonObject = SyMUtil.convertStringToJSONObject(queueData);
            // Either key spelling is accepted, and ResourceId wins when both are present.
            if (jsonObject.has("ResourceId") || jsonObject.has("resourceID")) {
                final Long resourceID = jsonObject.has("ResourceId") ? jsonObject.getLong("ResourceId") : jsonObject.getLong("resourceID");
                logger.log(Level.SEVERE, "Error response from DLP Queue ProcessData: {0}", resourceID);
            }
        }
        // The raw payload is logged in every case, including when it is null or carries no
        // resource ID.
        logger.log(Level.SEVERE, "Error response from DLP Queue ProcessData: {0}", qData.queueData);

    }
}
