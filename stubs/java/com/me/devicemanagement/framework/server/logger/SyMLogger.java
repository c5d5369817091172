// Stand-in of the host server framework: logging helpers that prefix class and method.
package com.me.devicemanagement.framework.server.logger;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SyMLogger {

    private SyMLogger() {
    }

    public static void error(Logger logger, String sourceClass, String sourceMethod, String message, Throwable thrown) {
        logger.logp(Level.SEVERE, sourceClass, sourceMethod, message, thrown);
    }

    public static void warning(Logger logger, String sourceClass, String sourceMethod, String message) {
        logger.logp(Level.WARNING, sourceClass, sourceMethod, message);
    }
}
