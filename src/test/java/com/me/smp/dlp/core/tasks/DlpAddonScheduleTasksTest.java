/*
 * Starts the shared server with the add-on marked purchased and walks the add-on life cycle in a
 * fixed order. Enabling switches every schedule on, the scheduled tasks are run on demand against
 * seeded rows, and disabling switches them off again. The order annotations matter because
 * runScheduleNow refuses disabled schedules, so the task tests need the order-1 enable before them
 * and the order-6 disable after them. Run order differs from source order: the interval task is
 * order 3 and must run before the order-4 clean-up gives customer 1 its own audit setting and
 * events.
 */
package com.me.smp.dlp.core.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.factory.SchedulerAPI;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.smp.common.api.v1.service.AddonService;
import com.me.smp.dlp.api.v1.service.DlpAddonService;
import com.me.smp.dlp.core.constants.DlpConstants;
import com.me.smp.dlp.core.filehandling.DLPMetaDataUtil;
import com.me.smp.dlp.core.util.EventReportUtil;
import com.me.smp.testsupport.TestServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** With the add-on purchased: the add-on registry enables the schedules, which run their tasks. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DlpAddonScheduleTasksTest {

    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000. It is used to date audit events
     * 40 days and 1 day back.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private static SchedulerAPI scheduler;

    @BeforeAll
    static void start() throws Exception {
        // Marked purchased before the server starts, so start-up sees the add-on as bought. Its
        // schedules stay disabled until the order-1 test enables the add-on.
        LicenseProvider.setAddOnPurchased("EndpointDLP", true);
        TestServer.start();
        // Kept for the whole class, since every ordered test queries this one scheduler.
        scheduler = ApiFactoryProvider.getSchedulerAPI();
    }

    /**
     * Same helper as in the service handler test: each params[i] binds to placeholder i + 1, and
     * the statement and connection close on exit.
     */
    static void exec(String sql, Object... params) throws Exception {
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.executeUpdate();
        }
    }

    @Test
    @Order(1)
    void enablingTheAddonStartsEveryScheduleAndWritesSettings() throws Exception {
        // Purchased but not yet enabled: created disabled, nothing runs.
        assertFalse(scheduler.isScheduleEnabled(DlpConstants.DLP_POLICY_STATUS_UPDATOR));
        assertFalse(scheduler.runScheduleNow(DlpConstants.DLP_EVENT_REPORT_CLEANUP));
        // Status 3 is rejected with a message of its own; status 1 below is the one that enables
        // the add-on.
        assertEquals("Invalid Status", new DlpAddonService().enableAddon("EndpointDLP", 3));

        assertEquals("EndpointDLP Addon Enabled Successfully.", new DlpAddonService().enableAddon("EndpointDLP", 1));
        assertTrue(CustomerInfoUtil.isDLPAddonEnabled());
        // Every task in SCHEDULE_TASKS must be enabled, and the task name is the failure message.
        for (String task : DlpConstants.SCHEDULE_TASKS) {
            assertTrue(scheduler.isScheduleEnabled(task), task);
        }
        // Enabling also records DLP_ADDON_ENABLED=true for customer 1 and writes the global
        // settings JSON, which the order-3 test reads back.
        assertEquals("true", TestServer.query("SELECT PARAM_VALUE FROM CustomerParams WHERE CUSTOMER_ID = 1 AND PARAM_NAME = 'DLP_ADDON_ENABLED'").get(0).get("PARAM_VALUE"));
        assertTrue(new File(DLPMetaDataUtil.getInstance().getJsonPathForGlobalSettings(1L), "dlp-globalsetting.json").isFile());
    }

    @Test
    @Order(2)
    void policyStatusUpdatorTimesOutStuckDeployments() throws Exception {
        exec("MERGE INTO DLPPARAMS (PARAM_NAME, PARAM_VALUE) KEY (PARAM_NAME) VALUES ('ondemanddeployment', 'true')");
        exec("INSERT INTO Policy (POLICY_ID, POLICY_NAME, POLICY_TYPE, PLATFORM_ID) VALUES (900, 'p', 'DataLossPrevention', 1)");
        long now = System.currentTimeMillis();
        // Resources 11 and 13 were applied 2 * 5,400,000 ms = 3 hours ago and 12 one minute ago;
        // 11 and 12 have status 3 while 13 has status 6. The expected 11=7 12=3 13=6 shows that
        // only the old row with status 3 is changed. Age alone (13) or status alone (12) is not
        // enough.
        exec("INSERT INTO ResourcePolicy (RESOURCE_ID, POLICY_ID, STATUS_ID, APPLIED_TIME) VALUES (11, 900, 3, ?), (12, 900, 3, ?), (13, 900, 6, ?)",
                now - 2 * 5400000L, now - 60000L, now - 2 * 5400000L);
        assertTrue(scheduler.runScheduleNow(DlpConstants.DLP_POLICY_STATUS_UPDATOR));
        assertEquals("11=7 12=3 13=6", TestServer.query("SELECT RESOURCE_ID, STATUS_ID FROM ResourcePolicy WHERE POLICY_ID = 900 ORDER BY RESOURCE_ID")
                .stream().map(r -> r.get("RESOURCE_ID") + "=" + r.get("STATUS_ID")).reduce((a, b) -> a + " " + b).get());
    }

    @Test
    @Order(4)
    void cleanUpArchivesAllowedEventsToCsvAndPurgesByRetention() throws Exception {
        File archive = new File(TestServer.home(), "archive");
        // Customer 1 keeps audit data 30 days. The archive settings row made at start-up is
        // enabled with 30-day retention and pointed at a folder under the server home.
        exec("MERGE INTO AuditSetting (CUSTOMER_ID, MODULE_ID, IS_REPORT_ENABLED, DAYS_TO_MAINTAIN) KEY (CUSTOMER_ID, MODULE_ID) VALUES (1, 1, TRUE, 30)");
        // Also gives customer 1 a two-hour collection interval, which is why the interval test is
        // ordered before this one.
        exec("UPDATE AuditSetting SET DATA_COLLECTION_INTERVAL = 2, UNIT_OF_TIME = 'hours' WHERE CUSTOMER_ID = 1");
        exec("UPDATE ArchiveSettings SET IS_ENABLED = TRUE, DAYS_TO_RETAIN = 30, ARCHIVE_PATH = ? WHERE CUSTOMER_ID = 1 AND MODULE_ID = 3", archive.getAbsolutePath());
        long now = System.currentTimeMillis();
        // 101 allowed and old, 102 blocked and old, 103 allowed and recent
        exec("INSERT INTO ResFileAudit (FILE_AUDIT_ID, RESOURCE_ID, \"USER\", EVENT_TYPE, EVENT_TIME, BOUNDARY_TYPE, BOUNDARY_VALUE) VALUES (101, 11, 'alice', 0, ?, 1, 'E:'), (102, 12, 'bob', 1, ?, 1, 'E:'), (103, 11, 'alice', 0, ?, 1, 'E:')",
                now - 40 * DAY, now - 40 * DAY, now - DAY);
        exec("INSERT INTO EventFiles (FILE_AUDIT_ID, FILE_NAME) VALUES (101, 'plan.docx'), (102, 'salary.xlsx'), (103, 'new.txt')");
        // 104: one old allowed event with more files than a 20-row page
        exec("INSERT INTO ResFileAudit (FILE_AUDIT_ID, RESOURCE_ID, \"USER\", EVENT_TYPE, EVENT_TIME, BOUNDARY_TYPE, BOUNDARY_VALUE) VALUES (104, 12, 'carol', 0, ?, 1, 'E:')", now - 40 * DAY);
        // Event 104 gets 25 file rows, more than one 20-row page, so its archived record must take
        // in files from more than one page.
        for (int i = 0; i < 25; i++) {
            exec("INSERT INTO EventFiles (FILE_AUDIT_ID, FILE_NAME) VALUES (104, ?)", "part" + i + ".zip");
        }
        assertTrue(scheduler.runScheduleNow(DlpConstants.DLP_EVENT_REPORT_CLEANUP));

        // Every old event is purged whatever its type, and only the recent 103 remains.
        assertEquals("[{FILE_AUDIT_ID=103}]", TestServer.query("SELECT FILE_AUDIT_ID FROM ResFileAudit ORDER BY FILE_AUDIT_ID").toString());
        File[] csv = new File(archive, "EventAuditData").listFiles();
        // Exactly one CSV file is written, under EventAuditData in the configured archive path.
        assertEquals(1, csv.length);
        String content = new String(Files.readAllBytes(csv[0].toPath()), StandardCharsets.UTF_8);
        // Only the old allowed event's file is archived; the blocked event's file and the recent
        // event's file are absent from the CSV.
        assertTrue(content.contains("plan.docx") && !content.contains("salary.xlsx") && !content.contains("new.txt"), content);
        for (int i = 0; i < 25; i++) {
            assertTrue(content.contains("part" + i + ".zip"), content);
        }
    }

    @Test
    @Order(5)
    void untrackedKeywordFilesAreDeletedAndTrackedOnesKept() throws Exception {
        // The keyword file location for customer 1 is relative and is resolved under the web
        // application folder in the server home. The same relative path plus a file name is what
        // KeywordRules stores below.
        File dir = new File(TestServer.home(), "webapps/DesktopCentral/" + DLPMetaDataUtil.getInstance().getKeyWordFileLocation(1L));
        dir.mkdirs();
        File orphan = new File(dir, "orphan.txt");
        File tracked = new File(dir, "tracked.txt");
        Files.write(orphan.toPath(), "x".getBytes());
        Files.write(tracked.toPath(), "y".getBytes());
        // A custom data rule for customer 1 whose keyword rule points at tracked.txt. orphan.txt
        // has no such row, so the clean-up must delete it.
        exec("INSERT INTO DataRules (DATARULE_ID, DATARULE_NAME, RULE_TYPE, DATASUB_RULE_TYPEID) VALUES (1000500, 'kw', 2, 2)");
        exec("INSERT INTO CustomRuleDetails (DATARULE_ID, CUSTOMER_ID) VALUES (1000500, 1)");
        exec("INSERT INTO KeywordRules (DATARULE_ID, KEYWORD_FILE_LOCATION) VALUES (1000500, ?)",
                DLPMetaDataUtil.getInstance().getKeyWordFileLocation(1L) + File.separator + "tracked.txt");
        assertTrue(scheduler.runScheduleNow(DlpConstants.DLP_UNASSOCIATED_FILE_CLEANUP));
        assertFalse(orphan.exists());
        assertTrue(tracked.exists());
    }

    @Test
    @Order(3)
    void intervalTaskWritesTheAdaptiveIntervalToGlobalSettings() throws Exception {
        assertTrue(scheduler.runScheduleNow(DlpConstants.DLP_EVENT_COLLECTION_INTERVAL_UPDATE));
        // 4 computers, no events and no audit setting of its own: the first tier, 5400 seconds
        assertEquals("5400", TestServer.query("SELECT PARAM_VALUE FROM DLPCUSTOMERPARAMS WHERE CUSTOMER_ID = 1 AND PARAM_NAME = 'adaptiveDataCollectionInterval'").get(0).get("PARAM_VALUE"));
        // The same 5400 must appear in the settings JSON as data_collection_interval, written as a
        // number without quotes.
        String json = new String(Files.readAllBytes(new File(DLPMetaDataUtil.getInstance().getJsonPathForGlobalSettings(1L), "dlp-globalsetting.json").toPath()), StandardCharsets.UTF_8);
        assertTrue(json.contains("\"data_collection_interval\":5400"), json);
    }

    @Test
    void intervalTiers() {
        EventReportUtil util = EventReportUtil.getInstance();
        // Tier boundaries traced by these cases: 250 with 999,999 still gets 5400 seconds (1.5
        // hours), while 251 or 1,000,000 moves up to 10800 (3 hours). 5000 gives 43200 (12 hours)
        // and 5001 gives 86400 (24 hours). A null in either argument is accepted.
        assertEquals(5400, util.calculateAdaptiveEventDataCollectionInterval(250L, 999999L));
        assertEquals(10800, util.calculateAdaptiveEventDataCollectionInterval(251L, null));
        assertEquals(10800, util.calculateAdaptiveEventDataCollectionInterval(null, 1000000L));
        assertEquals(43200, util.calculateAdaptiveEventDataCollectionInterval(5000L, 0L));
        assertEquals(86400, util.calculateAdaptiveEventDataCollectionInterval(5001L, 9000000L));
    }

    @Test
    @Order(6)
    void disablingTheAddonStopsEverySchedule() throws Exception {
        // Disabling goes through the common AddonService rather than DlpAddonService, and it must
        // still switch every DLP schedule off.
        assertEquals("EndpointDLP Addon Disabled Successfully.", new AddonService().disableAddon("EndpointDLP"));
        assertFalse(CustomerInfoUtil.isDLPAddonEnabled());
        for (String task : DlpConstants.SCHEDULE_TASKS) {
            assertFalse(scheduler.isScheduleEnabled(task), task);
        }
        // Once disabled, the schedule is refused by runScheduleNow again, as it was before
        // enabling.
        assertFalse(scheduler.runScheduleNow(DlpConstants.DLP_CRAWLER_SYNC_TASK));
    }
}
