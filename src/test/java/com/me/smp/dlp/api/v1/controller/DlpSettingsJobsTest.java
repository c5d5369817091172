/*
 * Drives the settings endpoints for justification messages, consent, audit and archive, and
 * notification mail over HTTP. It then checks database rows and the global settings JSON files the
 * server writes under the client-data folder. row runs a query that must return exactly one row.
 * exec writes directly through RelationalAPI to seed the users, roles and archive settings the
 * endpoints read. archivePathRestriction calls DlpSettingService.validateSharePath directly;
 * there, true marks a path inside the server home or its parent, which the endpoints refuse with
 * 500.
 */
package com.me.smp.dlp.api.v1.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.me.smp.common.constants.AuditSettingConstants;
import com.me.smp.dlp.api.v1.service.DlpSettingService;
import com.me.smp.testsupport.TestServer;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The settings jobs through the started server's REST layer, and the rules they rest on. */
class DlpSettingsJobsTest {

    static final String S = "/api/dlp/settings/";
    static final String JSON = "application/json";
    /**
     * audit-settings PUTs use this media type; the other settings PUTs send plain JSON.
     */
    static final String AUDIT = "application/auditSettings.v1+json";

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    @Test
    void justificationEditNeedsBothRolesAndRewritesTheGlobalSettings() throws Exception {
        String edit = "{\"justificationSetting\":{\"justificationVal\":\"Manager approval\",\"isActive\":1,\"updateType\":0}}";
        // readonly is refused, and the count on the next line shows nothing was stored.
        assertEquals(401, TestServer.send("PUT", S + "justification-settings/2", "readonly", JSON, edit).statusCode());
        assertEquals(0, TestServer.query("SELECT * FROM DLPJustification WHERE JUSTICATION_VALUE = 'Manager approval'").size());

        // With updateType 0 the edit marks message 2 deleted and inserts the text as a new row,
        // whose id the response returns.
        HttpResponse<String> r = TestServer.send("PUT", S + "justification-settings/2", "admin", JSON, edit);
        assertEquals(200, r.statusCode(), r.body());
        long newId = new JSONObject(r.body()).getJSONObject("justificationSetting").getLong("justificationID");
        assertEquals(1, row("SELECT IS_DELETED FROM DLPJustification WHERE JUSTICATION_ID = 2").get("IS_DELETED"));
        // IS_ACTIVE comes back as a Long and IS_DELETED as an Integer, hence 1L here and 1 above.
        assertEquals(1L, row("SELECT IS_ACTIVE FROM DLPJustification WHERE JUSTICATION_ID = ?", newId).get("IS_ACTIVE"));
        // updateType 1 with isActive 0 deactivates message 3 in place.
        assertEquals(200, TestServer.send("PUT", S + "justification-settings/3", "admin", JSON,
                "{\"justificationSetting\":{\"justificationVal\":\"Requested by the recipient\",\"isActive\":0,\"updateType\":1}}").statusCode());
        // The global file lists only active messages: the new text and "Others", not the replaced
        // or deactivated texts.
        String info = globalSettings().getJSONArray("justificationInfo").toString();
        assertTrue(info.contains("Manager approval") && info.contains("Others"), info);
        assertFalse(info.contains("Business requirement") || info.contains("Requested by the recipient"), info);

        // the same text again, on another message
        r = TestServer.send("PUT", S + "justification-settings/1", "admin", JSON, edit);
        // The duplicate is refused with 400, and message 1 stays undeleted.
        assertEquals(400, r.statusCode());
        assertTrue(r.body().contains("Message already exists"), r.body());
        assertEquals(0, row("SELECT IS_DELETED FROM DLPJustification WHERE JUSTICATION_ID = 1").get("IS_DELETED"));
    }

    @Test
    void justificationEditIsRefusedWithoutEitherRole() throws Exception {
        // MERGE with KEY makes the seeding repeatable. Logins 50 and 51 each get a single role row
        // (7 and 2), and each is expected to be refused alone.
        exec("MERGE INTO AaaUser (USER_ID, LOGIN_ID, NAME, PASSWORD, CUSTOMER_ID) KEY (USER_ID) VALUES (50, 50, 'dlpadmin', 'dlpadmin', 1)");
        exec("MERGE INTO AaaUser (USER_ID, LOGIN_ID, NAME, PASSWORD, CUSTOMER_ID) KEY (USER_ID) VALUES (51, 51, 'allcomputers', 'allcomputers', 1)");
        exec("MERGE INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) KEY (ACCOUNT_ID, ROLE_ID) VALUES (50, 7)");
        exec("MERGE INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) KEY (ACCOUNT_ID, ROLE_ID) VALUES (51, 2)");
        String body = "{\"justificationSetting\":{\"justificationVal\":\"Others\",\"isActive\":0,\"updateType\":1}}";
        for (String user : new String[]{"dlpadmin", "allcomputers"}) {
            HttpResponse<String> r = TestServer.send("PUT", S + "justification-settings/1", user, JSON, body);
            assertEquals(401, r.statusCode(), user);
            // The refusal carries the UAC_UNAUTHORIZED code, and message 1 stays active despite
            // isActive 0 in the body.
            assertTrue(r.body().contains("UAC_UNAUTHORIZED"), r.body());
        }
        assertEquals(1L, row("SELECT IS_ACTIVE FROM DLPJustification WHERE JUSTICATION_ID = 1").get("IS_ACTIVE"));
    }

    @Test
    void consentSettingsRoundTripAndARestrictedArchivePathIsRefused() throws Exception {
        String defaultPath = AuditSettingConstants.DLP_ARCHIVE_DEFAULT_BASE_PATH;
        // Seeds module 3's archive row as disabled, with 60 days and the default path, which
        // validateSharePath treats as unrestricted.
        exec("MERGE INTO ArchiveSettings (CUSTOMER_ID, MODULE_ID, IS_ENABLED, DAYS_TO_RETAIN, ARCHIVE_PATH) KEY (CUSTOMER_ID, MODULE_ID) VALUES (1, 3, FALSE, 60, ?)", defaultPath);
        assertEquals(200, TestServer.send("PUT", S + "consent-settings/1", "admin", JSON,
                "{\"consentSetting\":{\"installBrowserExt\":1,\"emailAuditConsent\":1,\"archiveConsent\":1}}").statusCode());
        JSONObject consent = new JSONObject(TestServer.get(S + "consent-settings/1").body()).getJSONObject("consentSetting");
        // The four values are joined into one string so a single assertion compares them all; the
        // path is echoed from ArchiveSettings.
        assertEquals("1 1 1 " + defaultPath, consent.getInt("installBrowserExt") + " " + consent.getInt("emailAuditConsent") + " "
                + consent.getInt("archiveConsent") + " " + consent.getString("archivePath"));
        // The consent PUT leaves the retention days as seeded.
        assertEquals(60, row("SELECT DAYS_TO_RETAIN FROM ArchiveSettings WHERE MODULE_ID = 3").get("DAYS_TO_RETAIN"));
        JSONObject file = new JSONObject(Files.readString(settingsFile("dlp-consentsetting.json").toPath()));
        assertEquals(1, file.getInt("installBrowserExt"));
        assertEquals(1, file.getInt("emailAuditConsent"));
        // A GET as readonly answers 403, not the 401 the other refusals give.
        assertEquals(403, TestServer.send("GET", S + "consent-settings/1", "readonly", null, null).statusCode());

        // archiving turned on while the stored path is inside the server home
        String inHome = new File(TestServer.home(), "conf").getAbsolutePath();
        // A path under the server home, with archiving off, makes the enabling request fail.
        exec("UPDATE ArchiveSettings SET IS_ENABLED = FALSE, ARCHIVE_PATH = ? WHERE MODULE_ID = 3", inHome);
        HttpResponse<String> r = TestServer.send("PUT", S + "consent-settings/1", "admin", JSON,
                "{\"consentSetting\":{\"installBrowserExt\":0,\"emailAuditConsent\":0,\"archiveConsent\":1}}");
        assertEquals(500, r.statusCode());
        // The failed request leaves archiving disabled.
        assertEquals(Boolean.FALSE, row("SELECT IS_ENABLED FROM ArchiveSettings WHERE MODULE_ID = 3").get("IS_ENABLED"));
    }

    @Test
    void auditAndArchiveSettingsRoundTrip() throws Exception {
        // A fresh temp directory lies outside the server home, so the path is accepted.
        File archive = Files.createTempDirectory("dlp-archive").toFile();
        String body = "{\"auditsetting\":{\"isAuditReportEnabled\":true,\"daysToRetailAuditData\":45,\"isArchiveEnabled\":true,"
                + "\"daysToRetainArchivedFiles\":120,\"archivePath\":\"" + archive + "\",\"eventDataTimePeriod\":2,\"delayInterval\":300}}";
        assertEquals(200, TestServer.send("PUT", S + "audit-settings/1", "admin", AUDIT, body).statusCode());
        JSONObject audit = new JSONObject(TestServer.get(S + "audit-settings/1").body()).getJSONObject("auditsetting");
        // The read-back must equal the sent object plus customerID 1, with no extra or missing
        // keys.
        assertEquals(new JSONObject(body).getJSONObject("auditsetting").put("customerID", 1).toMap(), audit.toMap());
        Map<String, Object> stored = row("SELECT IS_ENABLED, DAYS_TO_RETAIN, ARCHIVE_PATH FROM ArchiveSettings WHERE CUSTOMER_ID = 1 AND MODULE_ID = 3");
        // Relies on the row map keeping the column order of the SELECT.
        assertEquals(List.of(true, 120, archive.getAbsolutePath()), List.copyOf(stored.values()));
        JSONObject global = globalSettings();
        // delayInterval and daysToRetailAuditData 45 reach the global file as delayInterval and
        // daysToRetain.
        assertEquals(300, global.getInt("delayInterval"));
        assertEquals(45, global.getInt("daysToRetain"));

        // an archive path the code treats as restricted (in the server home) that cannot be reached
        String unreachable = new File(TestServer.home(), "db-file.txt/archive").getAbsolutePath();
        Files.writeString(new File(TestServer.home(), "db-file.txt").toPath(), "x");
        HttpResponse<String> r = TestServer.send("PUT", S + "audit-settings/1", "admin", AUDIT, body.replace(archive.getAbsolutePath(), unreachable));
        assertEquals(500, r.statusCode());
        // The refused request leaves the earlier path stored.
        assertEquals(archive.getAbsolutePath(), row("SELECT ARCHIVE_PATH FROM ArchiveSettings WHERE MODULE_ID = 3").get("ARCHIVE_PATH"));
    }

    @Test
    void collectionIntervalIsKeptInHoursAndSentToAgentsInSeconds() throws Exception {
        // %s takes an optional ",\"eventDataTimePeriod\":n" fragment, or "".
        String body = "{\"auditsetting\":{\"isAuditReportEnabled\":true,\"daysToRetailAuditData\":30,\"isArchiveEnabled\":false%s}}";
        assertEquals(200, TestServer.send("PUT", S + "audit-settings/1", "admin", AUDIT, String.format(body, ",\"eventDataTimePeriod\":3")).statusCode());
        // The value is stored as given, with unit hours, and the file holds seconds: 3 × 3600 =
        // 10800.
        assertEquals(List.of(3, "hours"), List.copyOf(row("SELECT DATA_COLLECTION_INTERVAL, UNIT_OF_TIME FROM AuditSetting WHERE MODULE_ID = 1").values()));
        assertEquals(10800, globalSettings().getInt("data_collection_interval"));
        // no interval given: the adaptive interval (5400 s for no events) in whole hours
        assertEquals(200, TestServer.send("PUT", S + "audit-settings/1", "admin", AUDIT, String.format(body, "")).statusCode());
        // 5400 s is 1.5 hours, kept as 1 whole hour, which the file sends as 1 × 3600 = 3600.
        assertEquals(1, row("SELECT DATA_COLLECTION_INTERVAL FROM AuditSetting WHERE MODULE_ID = 1").get("DATA_COLLECTION_INTERVAL"));
        assertEquals(3600, globalSettings().getInt("data_collection_interval"));
    }

    @Test
    void archivePathRestriction() throws Exception {
        DlpSettingService service = DlpSettingService.getInstance();
        String home = TestServer.home().getAbsolutePath();
        // false means allowed: the default base path, a path outside the server home, "" and null
        // all pass.
        assertFalse(service.validateSharePath(AuditSettingConstants.DLP_ARCHIVE_DEFAULT_BASE_PATH));
        assertFalse(service.validateSharePath("/srv/dlp-archive"));
        assertFalse(service.validateSharePath(""));
        assertFalse(service.validateSharePath(null));
        assertTrue(service.validateSharePath(home + "/conf"));
        // The path is normalised before the check, so DLPArchive/../conf counts as conf inside the
        // home.
        assertTrue(service.validateSharePath(home + "/DLPArchive/../conf"));
        // The home's parent directory is restricted too.
        assertTrue(service.validateSharePath(TestServer.home().getParent()));
    }

    @Test
    void notificationMailIdsRoundTrip() throws Exception {
        assertEquals("", mailIds());
        // saved first without an address, the setting has no mail row until one is given
        assertEquals(200, TestServer.send("PUT", S + "notification-settings/1", "admin", JSON, "{\"notificationSetting\":{\"mailIds\":\"\"}}").statusCode());
        assertEquals("", mailIds());
        assertEquals(200, TestServer.send("PUT", S + "notification-settings/1", "admin", JSON,
                "{\"notificationSetting\":{\"mailIds\":\"sec@example.com,it@example.com\"}}").statusCode());
        assertEquals("sec@example.com,it@example.com", mailIds());
        assertEquals(200, TestServer.send("PUT", S + "notification-settings/1", "admin", JSON,
                "{\"notificationSetting\":{\"mailIds\":\"soc@example.com\"}}").statusCode());
        // A new list replaces the old one rather than adding to it.
        assertEquals("soc@example.com", mailIds());
        // Module 2 has exactly one mail row, on resource 103, holding the latest list.
        assertEquals(List.of(103L, "soc@example.com"), List.copyOf(row("SELECT e.RESOURCE_ID, e.EMAIL_IDS FROM AuditSetting s"
                + " JOIN AuditSettingEmail e ON e.AUDIT_SETTING_ID = s.AUDIT_SETTING_ID WHERE s.MODULE_ID = 2").values()));
        // An id other than 1 answers 500.
        assertEquals(500, TestServer.get(S + "notification-settings/7").statusCode());
    }

    static String mailIds() throws Exception {
        HttpResponse<String> r = TestServer.get(S + "notification-settings/1");
        assertEquals(200, r.statusCode());
        return new JSONObject(r.body()).getJSONObject("notificationSetting").getString("mailIds");
    }

    static File settingsFile(String name) {
        return new File(TestServer.home(), "webapps/DesktopCentral/client-data/1/dlp-resources/dlp-globalsettings/" + name);
    }

    static JSONObject globalSettings() throws Exception {
        return new JSONObject(Files.readString(settingsFile("dlp-globalsetting.json").toPath()));
    }

    /**
     * Fails with the SQL as the message unless exactly one row comes back, then returns that row.
     */
    static Map<String, Object> row(String sql, Object... params) throws Exception {
        List<Map<String, Object>> rows = TestServer.query(sql, params);
        assertEquals(1, rows.size(), sql);
        return rows.get(0);
    }

    static void exec(String sql, Object... params) throws Exception {
        // Parameters bind 1-based in the order given, and try-with-resources closes the statement
        // and the connection.
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.executeUpdate();
        }
    }
}
