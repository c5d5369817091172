// Stand-in of the host server framework: a named queue; items go synchronously to its bound processor.
package com.me.devicemanagement.framework.server.queue;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DCQueue {

    private static final Logger LOGGER = Logger.getLogger(DCQueue.class.getName());

    private final String queueName;
    private final String processorClassName;

    DCQueue(String queueName, String processorClassName) {
        this.queueName = queueName;
        this.processorClassName = processorClassName;
    }

    public String getQueueName() {
        return queueName;
    }

    // Runs a new processor in the caller's thread with the item's customer set; failures are logged.
    public void addToQueue(DCQueueData qData) {
        if (processorClassName == null) {
            LOGGER.log(Level.SEVERE, "No processor bound to queue {0}; item {1} dropped", new Object[]{queueName, qData});
            return;
        }
        try {
            DCQueueDataProcessor processor = (DCQueueDataProcessor) Class.forName(processorClassName).getDeclaredConstructor().newInstance();
            Long previousCustomer = CustomerInfoUtil.getCurrentCustomer();
            CustomerInfoUtil.setCurrentCustomer(qData.customerID);
            try {
                processor.processData(qData);
            } finally {
                CustomerInfoUtil.setCurrentCustomer(previousCustomer);
            }
        } catch (Throwable e) {
            LOGGER.log(Level.SEVERE, "Queue " + queueName + " failed to process " + qData, e);
        }
    }
}
