/*
 * Queue processor limited to policy traffic. After the same resourceID check as DlpDataProcessor,
 * it sends type 562 items to processDLPResourcePolicyData and type 563 items to
 * deleteDLPResourcePolicyData on the shared DlpAgentDataHandler. JSONException from either
 * handler, and any other exception, is caught and logged as a warning.
 */
package com.me.smp.dlp.core.agent;

import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;
import com.me.smp.common.util.SMPUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DlpPolicyDataProcessor extends DCQueueDataProcessor {
    private static final Logger LOGGER = Logger.getLogger("DlpQueueLogger");

    public void processData(final DCQueueData qData) {
        try {
            if(!SMPUtil.getInstance().validateQueueResourceID(qData,"resourceID")){
                return;
            }
            int dataType = qData.queueDataType;

            LOGGER.log(Level.INFO,"Entering to DlpPolicyDataProcessor :: {0}",dataType);

            // Any other data type passes through with only the entry log.
            switch (dataType) {
                case 562:
                    DlpAgentDataHandler.getInstance().processDLPResourcePolicyData(qData);
                    break;

                case 563:
                    DlpAgentDataHandler.getInstance().deleteDLPResourcePolicyData(qData);
                    break;

            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Class : DlpPolicyDataProcessor : Exception",ex);
        }
    }
}
