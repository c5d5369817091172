// Stand-in of the host server framework: the one-line security log, one line per entry on a per-module logger.
package com.me.devicemanagement.framework.server.logger.seconelinelogger;

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SecurityOneLineLogger {

    private SecurityOneLineLogger() {
    }

    public static void log(String module, String operation, Object details, Level level) {
        Logger.getLogger("SecurityOneLineLogger." + module).log(level, "{0} | {1}", new Object[]{operation, details});
    }

    public static void log(String module, String operation, String pattern, Object[] args, Level level) {
        log(module, operation, MessageFormat.format(pattern, args), level);
    }
}
