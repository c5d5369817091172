/*
 * Queue processor that forwards content distribution items (type 561) and metrack items (type 564)
 * to the shared DlpAgentDataHandler. Unlike DlpDataProcessor, it does not validate the resourceID
 * before dispatching.
 */
package com.me.smp.dlp.core.agent;

import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DlpContentDistDataProcessor extends DCQueueDataProcessor {
    private static final Logger LOGGER = Logger.getLogger("DlpQueueLogger");

    public void processData(final DCQueueData qData) {
        try {
            int dataType = qData.queueDataType;

            LOGGER.log(Level.INFO,"Entering to DlpContentDistDataProcessor :: {0}",dataType);

            // Any other data type matches no case and is dropped after the entry log, with no
            // error.
            switch (dataType) {
                case 561:
                    DlpAgentDataHandler.getInstance().processContentDistribution(qData);
                    break;

                case 564:
                    DlpAgentDataHandler.getInstance().processDlpEventMetrack(qData);
                    break;

            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE,"Class : DlpContentDistDataProcessor : Exception", ex);
        }
    }
}
