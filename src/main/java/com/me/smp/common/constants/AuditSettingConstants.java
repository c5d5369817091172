package com.me.smp.common.constants;

import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;

/**
 * Defaults and module ids of the audit settings. The three module ids key the AuditSetting table
 * together with the customer id, so they are distinct.
 */
public class AuditSettingConstants {

    /**
     * These ids are stored as part of the AuditSetting key, so changing one leaves rows already
     * saved under the old id unmatched.
     */
    public static final int EVENT_AUDIT_SETTING_MODULE_ID = 1;
    public static final int SENSITIVE_EVENT_NOTIFICATION_MODULE_ID = 2;
    public static final int DLP_EVENT_DATA_ARCHIVE_MODULE_ID = 3;

    // Days the event data is kept in the database when nothing is configured.
    public static final int DEFAULT_DAYS_TO_RETAIN = 30;
    // Days the event data (and its archived files) is kept when nothing is configured.
    public static final int DEFAULT_FILE_DAYS_TO_RETAIN = 90;
    public static final boolean DEFAULT_REPORT_STATE = true;

    // Absolute default archive folder under the server home; the event and email CSVs go in
    // their own subfolders of it.
    public static final String DLP_ARCHIVE_DEFAULT_BASE_PATH = SyMUtil.getInstallationDir() + File.separator + "DLPArchive";
    /**
     * Resolved once when the class loads. For example, an installation dir of /srv/app on Unix
     * gives /srv/app/DLPArchive/EventAuditData.
     */
    public static final String DLP_EVENT_ARCHIVE_DEFAULT_PATH = DLP_ARCHIVE_DEFAULT_BASE_PATH + File.separator + "EventAuditData";
    public static final String DLP_EMAIL_ARCHIVE_DEFAULT_PATH = DLP_ARCHIVE_DEFAULT_BASE_PATH + File.separator + "EmailAuditData";

    private AuditSettingConstants() {
    }
}
