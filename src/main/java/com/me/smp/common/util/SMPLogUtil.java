/*
 * A lazily created singleton that builds a LogRecord by hand, so that a caller can pass a message,
 * its parameters and a throwable in one call. When the logger or level is null, it falls back to
 * this class's own logger and to INFO.
 */
package com.me.smp.common.util;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class SMPLogUtil {

    private static SMPLogUtil smpLogUtil;

    private SMPLogUtil() {
    }

    public static SMPLogUtil getInstance() {
        if (smpLogUtil == null) {
            smpLogUtil = new SMPLogUtil();
        }
        return smpLogUtil;
    }

    /**
     * Logs the message with its parameters and the throwable (either may be null) to the given
     * logger. Never throws.
     */
    public void addLog(Logger logger, Level level, String msg, Object[] params, Throwable t) {
        try {
            Logger target = logger != null ? logger : Logger.getLogger(SMPLogUtil.class.getName());
            Level logLevel = level != null ? level : Level.INFO;
            // Returns before building the record when the level is disabled on the target logger.
            if (!target.isLoggable(logLevel)) {
                return;
            }
            LogRecord record = new LogRecord(logLevel, msg);
            // The LogRecord constructor does not take a logger name, so the name is set here for
            // handlers and formatters to see.
            record.setLoggerName(target.getName());
            record.setParameters(params);
            record.setThrown(t);
            target.log(record);
        } catch (Exception ex) {
            // A failure while logging ends here as a WARNING on this class's logger and does not
            // reach the caller.
            Logger.getLogger(SMPLogUtil.class.getName()).log(Level.WARNING, "Could not write log message " + msg, ex);
        }
    }
}
