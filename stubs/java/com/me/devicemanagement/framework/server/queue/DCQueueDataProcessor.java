// Stand-in of the host server framework: base of the class that processes the items of one queue.
package com.me.devicemanagement.framework.server.queue;

import java.util.logging.Logger;

public abstract class DCQueueDataProcessor {

    protected Logger logger = Logger.getLogger(getClass().getName());

    public abstract void processData(DCQueueData qData);

    // Called instead of processData when an agent item fails the host's request validation.
    public void processSecurityValidationFailure(DCQueueData qData) {
        logger.warning("Security validation failed for " + qData);
    }
}
