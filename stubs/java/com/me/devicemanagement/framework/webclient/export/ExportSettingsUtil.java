// Stand-in of the host server framework: the redaction types of report exports, kept in a settings file under the server home.
package com.me.devicemanagement.framework.webclient.export;

import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ExportSettingsUtil {

    private static final Logger LOGGER = Logger.getLogger(ExportSettingsUtil.class.getName());
    /** Result of a successful settings write. */
    public static final int WRITE_SUCCESS = 3001;
    /** Result of a failed settings write. */
    public static final int WRITE_FAILED = 3002;
    private static final String REDACT_TYPE = "redact_type";
    private static final String SCHEDULE_REDACT_TYPE = "schedule_redact_type";

    private ExportSettingsUtil() {
    }

    /** Redaction type of manual exports; 0 (none) when never set. */
    public static int getRedactTypeOfExportSettings() {
        return readType(REDACT_TYPE);
    }

    public static int setRedactTypeOfExportSettings(int redactType) {
        return writeType(REDACT_TYPE, redactType);
    }

    /** Redaction type of scheduled report exports; 0 (none) when never set. */
    public static int getScheduleExportRedactType() {
        return readType(SCHEDULE_REDACT_TYPE);
    }

    public static int setScheduleReportRedactType(int redactType) {
        return writeType(SCHEDULE_REDACT_TYPE, redactType);
    }

    private static File getSettingsFile() throws Exception {
        return new File(SyMUtil.getInstallationDir() + File.separator + "conf" + File.separator + "export-settings.properties");
    }

    private static synchronized int readType(String key) {
        try {
            File file = getSettingsFile();
            if (!file.isFile()) {
                return 0;
            }
            Properties props = new Properties();
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            }
            return Integer.parseInt(props.getProperty(key, "0").trim());
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while reading export setting " + key, ex);
            return 0;
        }
    }

    private static synchronized int writeType(String key, int value) {
        try {
            File file = getSettingsFile();
            Properties props = new Properties();
            if (file.isFile()) {
                try (InputStream in = new FileInputStream(file)) {
                    props.load(in);
                }
            } else {
                file.getParentFile().mkdirs();
            }
            props.setProperty(key, String.valueOf(value));
            try (OutputStream out = new FileOutputStream(file)) {
                props.store(out, "Export settings");
            }
            return WRITE_SUCCESS;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while writing export setting " + key, ex);
            return WRITE_FAILED;
        }
    }
}
