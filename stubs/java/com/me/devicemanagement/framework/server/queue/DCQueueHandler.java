// Stand-in of the host server framework: the queues, bound to processor classes by the classpath resource dlp-queues.properties.
package com.me.devicemanagement.framework.server.queue;

import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DCQueueHandler {

    private static final Logger LOGGER = Logger.getLogger(DCQueueHandler.class.getName());
    private static final String BINDINGS = "dlp-queues.properties";

    private static Properties bindings = null;

    private DCQueueHandler() {
    }

    public static DCQueue getQueue(String queueName) {
        return new DCQueue(queueName, bindings().getProperty(queueName));
    }

    // The raw request text is already in qData.queueData.
    public static void addToQueue(String queueName, DCQueueData qData, String rawData) {
        getQueue(queueName).addToQueue(qData);
    }

    // Binds (or rebinds) a queue to a processor class, e.g. from a test.
    public static synchronized void register(String queueName, String processorClassName) {
        bindings().setProperty(queueName, processorClassName);
    }

    private static synchronized Properties bindings() {
        if (bindings == null) {
            bindings = new Properties();
            try (InputStream in = DCQueueHandler.class.getClassLoader().getResourceAsStream(BINDINGS)) {
                if (in != null) {
                    bindings.load(in);
                } else {
                    LOGGER.log(Level.WARNING, "Queue bindings {0} not found on the classpath", BINDINGS);
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Could not load queue bindings " + BINDINGS, e);
            }
        }
        return bindings;
    }
}
