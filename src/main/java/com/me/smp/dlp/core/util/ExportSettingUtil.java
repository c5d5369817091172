/*
 * For DLP products only, moves the redact type of both the export settings and the
 * scheduled-export settings from 0 to 1, leaving any other current value as it is. A lazily
 * created shared instance runs the update, and any exception is logged at SEVERE and swallowed, so
 * callers never see a failure.
 */
package com.me.smp.dlp.core.util;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.webclient.export.ExportSettingsUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ExportSettingUtil {

    private static ExportSettingUtil exportSettingUtil;
    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
    private static final String SOURCE_CLASS = ExportSettingUtil.class.getName();

    public static ExportSettingUtil getInstance() {
        if (exportSettingUtil == null) {
            exportSettingUtil = new ExportSettingUtil();
        }
        return exportSettingUtil;
    }

    public void updateExportSettings() {
        final String sourceMethod = "updateExportSetting";
        try {
            if (CustomerInfoUtil.isDLPProduct()) {
                if (ExportSettingsUtil.getRedactTypeOfExportSettings() == 0) {
                    // A setter result other than 3001 is treated as an unsuccessful file write and
                    // only logged; the method still goes on to the scheduled-export check.
                    if (ExportSettingsUtil.setRedactTypeOfExportSettings(1) != 3001) {
                        LOGGER.log(Level.INFO, "{0} {1} File write not successful while updating Redact Type in Export Setting", new Object[]{SOURCE_CLASS, sourceMethod});
                    }
                }
                if (ExportSettingsUtil.getScheduleExportRedactType() == 0) {
                    if (ExportSettingsUtil.setScheduleReportRedactType(1) != 3001) {
                        LOGGER.log(Level.INFO, "{0} {1} File write not successful while updating Redact Type in Schedule Export Setting", new Object[]{SOURCE_CLASS, sourceMethod});
                    }
                }
            }
            // Logged whenever no exception occurs, including for non-DLP products and after a
            // write was reported unsuccessful.
            LOGGER.log(Level.INFO, "{0} {1} Export Setting Updated", new Object[]{SOURCE_CLASS, sourceMethod});
        } catch (final Exception e) {
            LOGGER.log(Level.SEVERE, " {0} {1} Exception :: {2}", new Object[]{SOURCE_CLASS, sourceMethod, e});
        }

    }

}
