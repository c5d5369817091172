/*
 * Drives the DLP agent endpoint end to end against an embedded test server. The setup marks the
 * add-on purchased and enabled, each test builds JSON payloads in the old or the new event format
 * with the string helpers below, posts them to /dlp/agent with an actionToCall and a resource or
 * computer query, and then reads the stored rows back with SQL to assert on them. All tests write
 * into one shared database, so rows are selected by user names that differ between the tests, or
 * by resource ids 11, 12 and 13. Policies are seeded straight into the configuration tables, and
 * sent mail is read back as files in the server's outbox directory.
 */
package com.me.smp.dlp.core.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.smp.testsupport.TestServer;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The agent posts beyond the add-on check: the test itself marks the add-on purchased and enabled, then posts agent
 * payloads (shaped as EventReportUtil / DlpAgentDataHandler read them) to the started server's /dlp/agent.
 */
class DlpAgentPostJobsTest {

    /**
     * Runs once for the class: the server has to be up before the add-on flags are set, and both
     * flags must be set before any post, or the agent endpoint answers 403 as the servlet test
     * expects.
     */
    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        LicenseProvider.setAddOnPurchased("EndpointDLP", true);
        CustomerInfoUtil.setIsDLPAddonEnabledProperty("true");
    }

    /**
     * The query text is appended right after the action, so it must start with "&". The third
     * argument is null here, where the REST calls below pass "admin".
     */
    static HttpResponse<String> post(String action, String query, String body) throws Exception {
        return TestServer.send("POST", "/dlp/agent?actionToCall=" + action + query, null, "application/json", body);
    }

    /**
     * Binds each parameter by position with JDBC's 1-based index, so params[0] fills the first
     * "?". Try-with-resources closes the statement and the connection even when the update throws.
     * No result is read, so it only suits inserts and updates.
     */
    static void exec(String sql, Object... params) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.executeUpdate();
        }
    }

    /**
     * Takes the first column of the first row as a long, so it serves COUNT(*), SUM, MAX and the
     * single-id lookup in policyOnSalesGroup alike. An empty result throws on get(0), and SUM over
     * no rows gives SQL NULL, which fails the Number cast's longValue call. That is why the
     * zero-count check further down uses COUNT(*).
     */
    static long count(String sql, Object... params) throws Exception {
        return ((Number) TestServer.query(sql, params).get(0).values().iterator().next()).longValue();
    }

    // Old format (EventReportUtil.getEventJSON): one file, content match on the sensitive label.
    static String oldEvent(long eventType, String user, long actionTaken, String extra, String rulesJson) {
        // The user name fills both userLoggedIn and the file path, so oldEvent(16, "carol", ...)
        // reports C:/docs/carol.xlsx. The extra text is spliced into fileEventInfo right after the
        // timestamp, so it must be empty or start with a comma. rulesJson becomes the rules array
        // of the single triplet under label 1.
        return "{\"eventType\":" + eventType + ",\"userLoggedIn\":\"" + user + "\",\"fileEventInfo\":{\"actionTaken\":" + actionTaken
                + ",\"timestamp\":1700000000000" + extra + "},\"filesInfo\":[{\"aboutFile\":{\"filePath\":\"C:/docs/" + user
                + ".xlsx\",\"fileFormatHeader\":\"xls\",\"fileFormatMeta\":\"xlsx\"},\"matchReason\":2,\"fileContentInfo\":{\"labelId\":1,"
                + "\"allMatchedRules\":[{\"labelId\":1,\"triplets\":[{\"rules\":" + rulesJson + "}]}]}}]}";
    }

    // New format (EventReportUtil.processEventDataJSON): eventType + eventData.
    static String newEvent(long eventType, String user, long actionTaken, String extra, String classification) {
        // Builds a single file object at C:/docs/<user>.docx with extension docx and places the
        // given classification JSON under it.
        return newEventOf(eventType, user, actionTaken, extra, "{\"metaData\":{\"location\":\"C:/docs/" + user
                + ".docx\",\"fileExtensionInName\":\"docx\"},\"classification\":" + classification + "}");
    }

    static String newEventOf(long eventType, String user, long actionTaken, String extra, String files) {
        // The extra text lands inside eventData after the timestamp, so like oldEvent it must
        // start with a comma. The files text is the raw, comma-separated content of
        // sensitiveDataMatched, which lets the batch test put 2001 file objects into one event.
        return "{\"eventType\":" + eventType + ",\"eventData\":{\"userDetails\":{\"userName\":\"" + user + "\"},\"policyDetails\":{\"actionTaken\":"
                + actionTaken + "},\"timestamp\":1700000100000" + extra + ",\"sensitiveDataMatched\":[" + files + "]}}";
    }

    static String events(String... events) {
        // The body always names resource 11. Posts for other resources must rewrite that id, as
        // the policy test does for 13, or the mismatch is dropped like the post for resource 12 in
        // the refusal test.
        return "{\"resourceID\":11,\"eventList\":[" + String.join(",", events) + "]}";
    }

    /**
     * Starts with a comma so that it can be passed as the extra text of either format. Its
     * hostname is what the first test expects back as BOUNDARY_VALUE.
     */
    static final String WEB = ",\"hostname\":\"files.example.net\"";
    /**
     * One label with two regex rules matched 3 and 1 times. In the new format this yields two rule
     * rows, the first with 3 occurrences and priority 1, as the fred assertions check.
     */
    static final String CONTENT = "{\"contentMatch\":{\"matchedRules\":[{\"labelId\":1,\"regexMatches\":[{\"ruleId\":1,\"matchCount\":3},{\"ruleId\":2,\"matchCount\":1}]}]}}";

    static Map<String, Object> audit(String user) throws Exception {
        // Fails unless exactly one audit row exists for the user. A user name posted in more than
        // one event, such as liam below, therefore must not be read through this helper.
        List<Map<String, Object>> rows = TestServer.query("SELECT * FROM ResFileAudit WHERE \"USER\" = ?", user);
        assertEquals(1, rows.size(), "audit rows of " + user);
        return rows.get(0);
    }

    static List<Map<String, Object>> rules(String user) throws Exception {
        // Reaches rules through file and audit so they can be filtered by user. The LEFT JOIN
        // keeps rules that have no classification false positive, and those carry a null
        // FP_OVERRIDE. Ordering by EVENT_RULE_ID makes index 0 the first stored rule.
        return TestServer.query("SELECT r.*, fp.OVERRIDE_TYPE FP_OVERRIDE FROM EventRules r JOIN EventFiles f ON f.FILE_ID = r.FILE_ID"
                + " JOIN ResFileAudit a ON a.FILE_AUDIT_ID = f.FILE_AUDIT_ID LEFT JOIN ResFPDataClassification fp ON fp.EVENT_RULE_ID = r.EVENT_RULE_ID"
                + " WHERE a.\"USER\" = ? ORDER BY r.EVENT_RULE_ID", user);
    }

    @Test
    void everyEventActionReachesItsQueueAndTheEventTables() throws Exception {
        // Each action posts under its own user name, "old-" or "new-" plus the action, so that
        // audit finds exactly one row per post.
        String[] oldActions = {"dlp-scan-data", "dlp-immediate-scan-data", "dlp-file-access-scan-data"};
        String[] newActions = {"dlp-event-data", "dlp-immediate-event-data", "dlp-file-access-event-data"};
        for (String action : oldActions) {
            String body = events(oldEvent(8, "old-" + action, 0, WEB, "[{\"ruleId\":1,\"occurenceCount\":2},{\"ruleId\":3}]"));
            assertEquals(200, post(action, "&resourceid=11", body).statusCode());
            assertEquals(8L, audit("old-" + action).get("BOUNDARY_TYPE"));
        }
        for (String action : newActions) {
            assertEquals(200, post(action, "&resourceid=11", events(newEvent(8, "new-" + action, 1, WEB, CONTENT))).statusCode());
            assertEquals("files.example.net", audit("new-" + action).get("BOUNDARY_VALUE"));
        }
        // Old format: an e-mail event, a USB-printer event, a file-access event.
        String mail = ",\"nonWorkDomains\":[\"mail.example.org\"],\"from\":\"carol@example.com\",\"to\":[\"x@example.org\",\"y@example.org\"],"
                + "\"subject\":\"Q3\",\"body\":\"numbers\",\"attachmentsPath\":[\"C:/q3.xlsx\"]";
        // Three events in one post: eventType 16 with action 8 carries the mail fields, eventType
        // 4 with action 7 is a printer on a USB device, and eventType 64 with action 0 carries an
        // application path.
        String body = events(oldEvent(16, "carol", 8, mail, "[{\"ruleId\":1,\"occurenceCount\":4}]"),
                oldEvent(4, "dave", 7, ",\"printerType\":1,\"deviceInstanceId\":\"USB-PRN-2\"", "[{\"ruleId\":2,\"occurenceCount\":1}]"),
                oldEvent(64, "erin", 0, ",\"App\":\"C:\\\\Apps\\\\word.exe\"", "[{\"ruleId\":1,\"occurenceCount\":1}]"));
        // The computer is found by name and domain when the post names no resource.
        assertEquals(200, post("dlp-scan-data", "&computer=WIN-SALES-01&domain=EXAMPLE", body).statusCode());
        Map<String, Object> carol = audit("carol");
        assertEquals("mail.example.org", carol.get("BOUNDARY_VALUE"));
        List<Map<String, Object>> mails = TestServer.query("SELECT e.* FROM EmailDLP e JOIN EventFiles f ON f.EMAIL_DETAIL_ID = e.EMAIL_DETAIL_ID"
                + " WHERE f.FILE_AUDIT_ID = ?", carol.get("FILE_AUDIT_ID"));
        // The two "to" addresses are joined with ", " into one column, and the single
        // attachmentsPath entry is stored unchanged.
        assertEquals("x@example.org, y@example.org", mails.get(0).get("EMAIL_TO"));
        assertEquals("C:/q3.xlsx", mails.get(0).get("ATTACHMENTS"));
        // The stored extension is xlsx, the same as fileFormatMeta and not the header value xls.
        assertEquals("xlsx", TestServer.query("SELECT FILE_EXTENSION FROM EventFiles WHERE FILE_AUDIT_ID = ?", carol.get("FILE_AUDIT_ID")).get(0).get("FILE_EXTENSION"));
        // The occurenceCount of 4 in carol's only rule becomes NO_OF_OCCURRENCES.
        assertEquals(4L, rules("carol").get(0).get("NO_OF_OCCURRENCES"));
        // eventType 4 with printerType 1 gives boundary type 6, while hank's eventType 4 with
        // printerType 2 below gives 5.
        assertEquals(6L, audit("dave").get("BOUNDARY_TYPE"));
        assertEquals("USB-PRN-2", audit("dave").get("BOUNDARY_VALUE"));
        // The escaped Windows path of the application is reduced to its file name.
        assertEquals("word.exe", audit("erin").get("BOUNDARY_VALUE"));

        // New format: e-mail, a context match on an external storage copy, a network print.
        String newMail = ",\"nonWorkDomains\":[\"mail.example.org\"],\"from\":\"fred@example.com\",\"to\":[\"z@example.org\"],\"subject\":\"Plan\","
                + "\"body\":\"b\",\"attachments\":[{\"name\":\"plan.docx\"},{\"name\":\"cost.xlsx\"}]";
        // One label with an extension rule 4, a web download hostname and an attribute match. gina
        // ends up with three rule rows in that order: SOURCE_TYPE 16 for rule 4, the hostname, and
        // docx, which is the extension newEvent puts in the file's metaData.
        String context = "{\"contextMatch\":{\"matchedRules\":[{\"labelId\":1,\"extensionMatch\":{\"ruleIds\":[4]},"
                + "\"webDownload\":{\"hostname\":\"intranet.example.com\"},\"attributeMatch\":1}]}}";
        String print = ",\"printerType\":2,\"printerName\":\"HR-Printer\",\"documentName\":\"payroll.pdf\"";
        body = events(newEvent(16, "fred", 0, newMail, CONTENT), newEvent(1, "gina", 0, ",\"deviceInfo\":{\"deviceInstancePath\":\"USBSTOR/DISK1\"}", context),
                newEvent(4, "hank", 0, print, CONTENT));
        assertEquals(200, post("dlp-event-data", "&resourceid=11", body).statusCode());
        // In the new format the attachment objects' names are joined with ", ", unlike the path
        // list of the old format.
        assertEquals("plan.docx, cost.xlsx", TestServer.query("SELECT ATTACHMENTS FROM EmailDLP WHERE EMAIL_FROM = ?", "fred@example.com").get(0).get("ATTACHMENTS"));
        List<Map<String, Object>> fredRules = rules("fred");
        assertEquals(2, fredRules.size());
        // Only the first of the two CONTENT rules gets a priority; the second keeps null.
        assertEquals(1, fredRules.get(0).get("PRIORITY"));
        assertEquals(null, fredRules.get(1).get("PRIORITY"));
        assertEquals(3L, fredRules.get(0).get("NO_OF_OCCURRENCES"));
        assertEquals("USBSTOR/DISK1", audit("gina").get("BOUNDARY_VALUE"));
        List<Map<String, Object>> ginaRules = rules("gina");
        assertEquals(3, ginaRules.size());
        assertEquals(16L, ginaRules.get(0).get("SOURCE_TYPE"));
        assertEquals(4L, ginaRules.get(0).get("DATARULE_ID"));
        assertEquals("intranet.example.com", ginaRules.get(1).get("SOURCE_VALUE"));
        assertEquals("docx", ginaRules.get(2).get("SOURCE_VALUE"));
        Map<String, Object> hank = audit("hank");
        assertEquals(5L, hank.get("BOUNDARY_TYPE"));
        assertEquals("HR-Printer", hank.get("BOUNDARY_VALUE"));
        assertEquals("payroll.pdf", TestServer.query("SELECT FILE_NAME FROM EventFiles WHERE FILE_AUDIT_ID = ?", hank.get("FILE_AUDIT_ID")).get(0).get("FILE_NAME"));
    }

    // actionTaken -> {EVENT_TYPE, boundary FP state, classification FP state of each rule, justification id}
    static final long[][] ACTIONS = {{0, 1, -1, -1, -1}, {1, 0, -1, -1, -1}, {17, 0, -1, -1, -1}, {4, 3, 1, -1, -1}, {8, 3, -1, 1, -1},
            {7, 2, 0, -1, -1}, {11, 2, -1, 0, -1}, {3, 2, -1, -1, 2}};

    @Test
    void actionsMapToEventTypesFalsePositiveStatesAndOverridesInBothFormats() throws Exception {
        List<String> oldEvents = new ArrayList<>();
        List<String> newEvents = new ArrayList<>();
        // Each row produces two users, "o" and "n" plus the actionTaken, both carrying
        // justification 2 with the text "why". For example, {8, 3, -1, 1, -1} expects EVENT_TYPE
        // 3, no boundary false positive, override 1 on each rule and no business override. A value
        // of -1 means no row is expected.
        for (long[] a : ACTIONS) {
            oldEvents.add(oldEvent(8, "o" + a[0], a[0], WEB + ",\"justificationID\":2,\"customJustificationInfo\":\"why\"",
                    "[{\"ruleId\":1,\"occurenceCount\":4},{\"ruleId\":2,\"occurenceCount\":1}]"));
            // The new format takes the justification inside policyDetails and spells it
            // justificationId, so it is spliced in after the action value rather than passed as
            // extra text.
            newEvents.add(newEvent(8, "n" + a[0], a[0], WEB, CONTENT)
                    .replace("\"actionTaken\":" + a[0], "\"actionTaken\":" + a[0] + ",\"justificationId\":2,\"customJustificationInfo\":\"why\""));
        }
        assertEquals(200, post("dlp-scan-data", "&resourceid=11", events(oldEvents.toArray(new String[0]))).statusCode());
        assertEquals(200, post("dlp-event-data", "&resourceid=11", events(newEvents.toArray(new String[0]))).statusCode());
        for (long[] a : ACTIONS) {
            for (String user : new String[]{"o" + a[0], "n" + a[0]}) {
                Map<String, Object> event = audit(user);
                assertEquals(a[1], event.get("EVENT_TYPE"), user);
                List<Map<String, Object>> cb = TestServer.query("SELECT fp.OVERRIDE_TYPE FROM ResFPCorporateBoundary fp JOIN EventFiles f ON f.FILE_ID = fp.FILE_ID"
                        + " WHERE f.FILE_AUDIT_ID = ?", event.get("FILE_AUDIT_ID"));
                // Map.of holds a Long here because a[2] is a long, so the equality also checks
                // that the column comes back as Long.
                assertEquals(a[2] < 0 ? List.of() : List.of(Map.of("OVERRIDE_TYPE", a[2])), cb, user);
                for (Map<String, Object> rule : rules(user)) {
                    // With a[3] below zero, the LEFT JOIN in rules yields null for every rule.
                    assertEquals(a[3] < 0 ? null : a[3], rule.get("FP_OVERRIDE"), user);
                }
                List<Map<String, Object>> bo = TestServer.query("SELECT o.JUSTICATION_ID, o.OVERRIDE_COMMENT FROM ResBusinessOverride o"
                        + " JOIN EventFiles f ON f.FILE_ID = o.FILE_ID WHERE f.FILE_AUDIT_ID = ?", event.get("FILE_AUDIT_ID"));
                // Every event carries the justification, yet only the action-3 row expects a
                // business-override row, holding 2 and "why".
                assertEquals(a[4] < 0 ? List.of() : List.of(Map.of("JUSTICATION_ID", a[4], "OVERRIDE_COMMENT", "why")), bo, user);
            }
        }
    }

    // One event of 2001 files with a boundary FP each (4003 rows) passes the 4000-row batch: it is written on its
    // own, the next event with the final write, every child row still linked to its own parent.
    @Test
    void eventsAboveTheBatchSizeAreWrittenInBatchesWithTheirLinks() throws Exception {
        // The file matches no rule, so the bulk event writes no rule rows. Only the boundary false
        // positive from action 4 is added per file.
        String file = "{\"metaData\":{\"location\":\"C:/bulk.txt\"},\"classification\":{\"contentMatch\":{\"matchedRules\":[]}}}";
        // Joins 2001 copies of the file object into the one event's sensitiveDataMatched list.
        String big = newEventOf(8, "bulk", 4, WEB, String.join(",", Collections.nCopies(2001, file)));
        assertEquals(200, post("dlp-event-data", "&resourceid=11", events(big, newEvent(8, "after-bulk", 4, WEB, CONTENT))).statusCode());
        for (String user : new String[]{"bulk", "after-bulk"}) {
            Object auditId = audit(user).get("FILE_AUDIT_ID");
            // bulk must have all 2001 files and one boundary false positive per file; after-bulk
            // has its single file.
            long files = user.equals("bulk") ? 2001 : 1;
            assertEquals(files, count("SELECT COUNT(*) FROM EventFiles WHERE FILE_AUDIT_ID = ?", auditId));
            assertEquals(files, count("SELECT COUNT(*) FROM ResFPCorporateBoundary fp JOIN EventFiles f ON f.FILE_ID = fp.FILE_ID WHERE f.FILE_AUDIT_ID = ?", auditId));
        }
        // The event after the big one keeps both of its CONTENT rule rows, linked to its own file.
        assertEquals(2, rules("after-bulk").size());
    }

    // Refusals and drops as the servlet and the processors have them.
    @Test
    void unknownComputersUnsafeParametersAndForeignResourcesStoreNothing() throws Exception {
        // Every post below sends this same event. The final count shows that none of them stored
        // it, whether the servlet answered 403 or 200.
        String body = events(oldEvent(8, "mallory", 0, WEB, "[{\"ruleId\":1}]"));
        // A computer name that decodes to path characters is refused before any lookup.
        assertEquals(403, post("dlp-scan-data", "&computer=..%2Fetc&domain=EXAMPLE", body).statusCode());
        // A resource id carrying an encoded semicolon is refused.
        assertEquals(403, post("dlp-scan-data", "&resourceid=11%3B1", body).statusCode());
        // A domain without a computer name is also refused.
        assertEquals(403, post("dlp-scan-data", "&domain=EXAMPLE", body).statusCode());
        // From here on the post is accepted with 200 and then dropped: an unknown computer, a
        // resource id that differs from the body's 11, another customer id, and a failed status.
        assertEquals(200, post("dlp-scan-data", "&computer=NO-SUCH-PC&domain=EXAMPLE", body).statusCode());
        assertEquals(200, post("dlp-scan-data", "&resourceid=12", body).statusCode());
        assertEquals(200, post("dlp-scan-data", "&resourceid=11&customerId=2", body).statusCode());
        assertEquals(200, post("dlp-scan-data", "&resourceid=11&status=failed", body).statusCode());
        assertEquals(0L, count("SELECT COUNT(*) FROM ResFileAudit WHERE \"USER\" = 'mallory'"));
    }

    @Test
    void contentDistributionAndCountersReachTheirTables() throws Exception {
        // The two category counts, 4 + 3, add up to the labelled file count of 7.
        String dist = "{\"resourceID\":12,\"resourceLabelledFileCount\":7,\"labelIdDistribution\":[{\"labelID\":1,\"categoryIdDistribution\":"
                + "[{\"categoryID\":1,\"categoryFileCount\":4},{\"categoryID\":2,\"categoryFileCount\":3}]}]}";
        assertEquals(200, post("content-distribution-data", "&resourceid=12", dist).statusCode());
        assertEquals(7L, TestServer.query("SELECT LABELED_FILE_COUNT FROM ScannedDataReport WHERE RESOURCE_ID = 12").get(0).get("LABELED_FILE_COUNT"));
        assertEquals(7L, count("SELECT SUM(CATEGORY_FILE_COUNT) FROM DataCategoryReport WHERE RESOURCE_ID = 12"));
        // A new distribution replaces the old one; a zero count leaves no report.
        assertEquals(200, post("content-distribution-data", "&resourceid=12", dist.replace("4}", "1}").replace(":7", ":4")).statusCode());
        assertEquals(4L, count("SELECT SUM(CATEGORY_FILE_COUNT) FROM DataCategoryReport WHERE RESOURCE_ID = 12"));
        // A labelled count of 0 with no distribution removes both the scanned report and the
        // category rows for the resource.
        assertEquals(200, post("content-distribution-data", "&resourceid=12", "{\"resourceID\":12,\"resourceLabelledFileCount\":0}").statusCode());
        assertEquals(0L, count("SELECT COUNT(*) FROM ScannedDataReport WHERE RESOURCE_ID = 12") + count("SELECT COUNT(*) FROM DataCategoryReport WHERE RESOURCE_ID = 12"));

        String counters = "{\"ResourceId\":12,\"ImmediatePostCount\":5,\"FileAccessInsideBoundaryEvent\":9,\"EmailInsideBoundaryEvent\":2}";
        assertEquals(200, post("dlp-event-metrack-data", "&resourceid=12", counters).statusCode());
        // Resends the counters with ImmediatePostCount 6. The single row checked next shows that
        // the counters are updated in place and not appended.
        assertEquals(200, post("dlp-event-metrack-data", "&resourceid=12", counters.replace(":5", ":6")).statusCode());
        List<Map<String, Object>> rows = TestServer.query("SELECT * FROM DLPEventMetrackData WHERE RESOURCE_ID = 12");
        assertEquals(1, rows.size());
        assertEquals(6L, rows.get(0).get("IMMEDIATE_POST_COUNT"));
        assertEquals(9L, rows.get(0).get("FILE_ACCESS_INSIDE_BOUNDARY_EVENT"));
    }

    // A DLP policy deployed to custom group 101 (members 11 and 12), as the host's configuration tables hold it.
    static long policyOnSalesGroup(String name, int mailNotify) throws Exception {
        // The policy name is also used to look the id up again, so each call needs a name not used
        // before.
        exec("INSERT INTO Policy (POLICY_NAME, POLICY_TYPE, PLATFORM_ID) VALUES (?, 'DataLossPrevention', 1)", name);
        long policyId = count("SELECT POLICY_ID FROM Policy WHERE POLICY_NAME = ?", name);
        exec("INSERT INTO DLPPolicyDetails (DLP_POLICY_ID, MAIL_NOTIFY) VALUES (?, ?)", policyId, mailNotify);
        exec("INSERT INTO ConfigData (CONFIG_ID, CONFIG_NAME) VALUES (2030, ?)", name);
        // MAX picks the row just inserted. The same is done for the collection and filter ids,
        // which is sound only while nothing else inserts into these tables meanwhile.
        long configDataId = count("SELECT MAX(CONFIG_DATA_ID) FROM ConfigData");
        exec("INSERT INTO Collection (COLLECTION_NAME, PLATFORM_ID, TARGET_TYPE, APPLY_TYPE) VALUES (?, 1, 1, 2)", name);
        long collectionId = count("SELECT MAX(COLLECTION_ID) FROM Collection");
        exec("INSERT INTO Filter (FILTER_NAME) VALUES (?)", name);
        long filterId = count("SELECT MAX(FILTER_ID) FROM Filter");
        exec("INSERT INTO CFGDataToPolicy (CONFIG_DATA_ID, POLICY_ID) VALUES (?, ?)", configDataId, policyId);
        exec("INSERT INTO CfgDataToCollection (CONFIG_DATA_ID, COLLECTION_ID) VALUES (?, ?)", configDataId, collectionId);
        exec("INSERT INTO FilterToCollection (FILTER_ID, COLLECTION_ID) VALUES (?, ?)", filterId, collectionId);
        // Binds the filter to custom group 101, which ties the policy to that group's member
        // resources.
        exec("INSERT INTO FilterToCustomGroupRel (FILTER_ID, GROUP_RESOURCE_ID) VALUES (?, 101)", filterId);
        return policyId;
    }

    @Test
    void appliedAndRemovedPoliciesReachResourcePolicyAndTheResourceTables() throws Exception {
        long policyId = policyOnSalesGroup("Applied policy", 0);
        String status = "{\"resourceID\":13,\"policyLoadedInfo\":[{\"policyID\":" + policyId + "}],"
                + "\"policySettings\":{\"overRideIfFalsePositive\":true,\"autoClassifyBoundaryData\":false,\"blockGuestBrowser\":true,"
                + "\"extensionsToPerformContentScan\":[{\"extensionID\":8},{\"extensionID\":9}]},"
                + "\"dlpLeakPreventRules\":{\"webUpload\":1,\"fileAccess\":0,\"usbTransfer\":1,\"filePrint\":1,\"screenCapture\":0,\"nativeEmail\":1},"
                + "\"dlpBoundary\":{\"emailClient\":[\"Microsoft Outlook\"],\"emailDomains\":[{\"emailDomainID\":3}],\"externalStorageDevices\":[{\"deviceInstanceID\":1}],"
                + "\"usbPrinters\":[{\"printerID\":2}],\"networkPrinters\":[{\"printerID\":7}],\"webDomains\":[{\"webDomainID\":5}],"
                + "\"workApplications\":[{\"productID\":1,\"productName\":\"Google Chrome\"},{\"productID\":1001,\"productName\":\"Microsoft Word\"}]},"
                + "\"dataGroups\":{\"classificationGroups\":[{\"category\":[{\"categoryID\":1,\"categoryRules\":[{\"ruleID\":1},{\"ruleID\":2}]}]}]}}";
        // The same status is posted twice, and ResourcePolicy still holds one row afterwards.
        assertEquals(200, post("dlp-resource-policy-status", "&resourceid=13", status).statusCode());
        assertEquals(200, post("dlp-resource-policy-status", "&resourceid=13", status).statusCode());
        List<Map<String, Object>> resPolicy = TestServer.query("SELECT * FROM ResourcePolicy WHERE RESOURCE_ID = 13");
        assertEquals(1, resPolicy.size());
        assertEquals(6, resPolicy.get(0).get("STATUS_ID"));
        // blockGuestBrowser true is stored as 1.
        assertEquals(1, TestServer.query("SELECT * FROM ResDeploymentPolicySetting WHERE SETTING_RESOURCE_ID = 13").get(0).get("GUEST_BROWSER_RESTRICTION"));
        assertEquals(2L, count("SELECT COUNT(*) FROM ResPolicyToFileExtensionRel WHERE RESOURCE_ID = 13"));
        // fileAccess 0 in the leak-prevent rules is stored as the resource's file access action.
        assertEquals(0L, TestServer.query("SELECT FILE_ACCESS_ACTION FROM ResLeakPrevention WHERE RESOURCE_ID = 13").get(0).get("FILE_ACCESS_ACTION"));
        assertEquals(2L, count("SELECT COUNT(*) FROM ResPolicyToDeviceRel WHERE RESOURCE_ID = 13"));
        // The work application with product id 1 goes to the browser table, while id 1001 goes to
        // the products table.
        assertEquals(1L, count("SELECT COUNT(*) FROM ResPolicyToBrowserRel WHERE RESOURCE_ID = 13 AND BROWSER_ID = 1"));
        assertEquals(1L, count("SELECT COUNT(*) FROM ResPolicyToProductsRel WHERE RESOURCE_ID = 13 AND PRODUCT_VENDOR_ID = 1001"));
        assertEquals(2L, count("SELECT COUNT(*) FROM ResPolicyToClassificationRel WHERE RESOURCE_ID = 13"));
        // The product of four non-negative counts equals 1 only when each of the printer, web
        // domain, e-mail domain and mail client counts is exactly 1.
        assertEquals(1L, count("SELECT COUNT(*) FROM ResPolicyToPrinterRel WHERE RESOURCE_ID = 13")
                * count("SELECT COUNT(*) FROM ResPolicyToWebDomainRel WHERE RESOURCE_ID = 13")
                * count("SELECT COUNT(*) FROM ResPolicyToEmailDomainRel WHERE RESOURCE_ID = 13")
                * count("SELECT COUNT(*) FROM ResCorporateEmailClient WHERE RESOURCE_ID = 13"));

        // Two events for one user: per ACTIONS, action 4 stores a boundary false positive and
        // action 8 a classification false positive on its rule. The body's resource id is
        // rewritten to 13 to match the query.
        String fps = events(oldEvent(8, "liam", 4, WEB, "[{\"ruleId\":1}]"), oldEvent(8, "liam", 8, WEB, "[{\"ruleId\":1}]"));
        assertEquals(200, post("dlp-scan-data", "&resourceid=13", fps.replace("\"resourceID\":11", "\"resourceID\":13")).statusCode());
        assertEquals(200, post("dlp-resource-policy-delete", "&resourceid=13", "{\"resourceID\":13}").statusCode());
        // The resource's false positives are closed as removed with it (99), handled by the system user.
        String fpOfLiam = " fp JOIN EventFiles f ON f.FILE_ID = fp.FILE_ID JOIN ResFileAudit a ON a.FILE_AUDIT_ID = f.FILE_AUDIT_ID WHERE a.\"USER\" = 'liam'";
        // liam has exactly one boundary false positive row, and it now carries override 99 and
        // handler 3.
        assertEquals(List.of(Map.of("OVERRIDE_TYPE", 99L, "HANDLED_BY", 3L)), TestServer.query("SELECT fp.OVERRIDE_TYPE, fp.HANDLED_BY FROM ResFPCorporateBoundary" + fpOfLiam));
        assertEquals(99L, rules("liam").get(0).get("FP_OVERRIDE"));
        // A sum of zero means that every listed table has no row left for resource 13.
        assertEquals(0L, count("SELECT COUNT(*) FROM ResourcePolicy WHERE RESOURCE_ID = 13")
                + count("SELECT COUNT(*) FROM ResDeploymentPolicySetting WHERE SETTING_RESOURCE_ID = 13")
                + count("SELECT COUNT(*) FROM ResPolicyToDeviceRel WHERE RESOURCE_ID = 13")
                + count("SELECT COUNT(*) FROM ResPolicyToClassificationRel WHERE RESOURCE_ID = 13"));
    }

    static List<String> outbox(String alert) throws Exception {
        List<String> mails = new ArrayList<>();
        // Only files named with "-" plus the alert and ".txt" are picked up. listFiles returns
        // null when the outbox directory is absent, and the check below turns that into an empty
        // list.
        File[] files = new File(TestServer.home(), "outbox").listFiles((dir, name) -> name.endsWith("-" + alert + ".txt"));
        if (files != null) {
            for (File file : files) {
                // Each mail is the whole file decoded as UTF-8, so the headers are found at the
                // start of the text.
                mails.add(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            }
        }
        return mails;
    }

    @Test
    void storedFalsePositivesAndOverridesAreMailedToTheNotificationRecipients() throws Exception {
        // mailNotify 1, where the policy test passes 0.
        policyOnSalesGroup("Mailing policy", 1);
        // Stores the two recipients as notification setting 1, sent with the admin user name.
        HttpResponse<String> put = TestServer.send("PUT", "/api/dlp/settings/notification-settings/1", "admin", "application/json",
                "{\"notificationSetting\":{\"mailIds\":\"soc@example.com,dpo@example.com\"}}");
        assertEquals(200, put.statusCode());
        // Per ACTIONS, ivan's action 8 makes a classification false positive and judy's action 3
        // with justification 2 makes a business override, so each should produce one mail of its
        // own kind.
        String body = events(newEvent(8, "ivan", 8, WEB, CONTENT),
                newEvent(8, "judy", 3, WEB, CONTENT).replace("\"actionTaken\":3", "\"actionTaken\":3,\"justificationId\":2"));
        assertEquals(200, post("dlp-event-data", "&resourceid=11", body).statusCode());
        List<String> fp = outbox("false-positive-notification");
        List<String> bo = outbox("business-override-report");
        assertEquals(1, fp.size());
        // The mail file starts with the To line, then the Subject line.
        assertTrue(fp.get(0).startsWith("To: soc@example.com,dpo@example.com\nSubject: Endpoint DLP Plus False Positives"));
        assertTrue(fp.get(0).contains("ivan") && fp.get(0).contains("Email Address"));
        assertEquals(1, bo.size());
        assertTrue(bo.get(0).contains("Subject: Endpoint DLP Plus Business Overrides") && bo.get(0).contains("judy") && bo.get(0).contains("Business requirement"));

        // The old format mails its false positives the same way.
        assertEquals(200, post("dlp-scan-data", "&resourceid=11", events(oldEvent(8, "kate", 4, WEB, "[{\"ruleId\":2}]"))).statusCode());
        fp = outbox("false-positive-notification");
        // The first mail stays in the outbox, so kate's false positive raises the count from 1 to
        // 2.
        assertEquals(2, fp.size());
        assertTrue(fp.stream().anyMatch(m -> m.contains("USER=\"kate\"") && m.startsWith("To: soc@example.com,dpo@example.com\n")));

        // Reporting a predefined rule from its false positives mails the rule.
        HttpResponse<String> report = TestServer.send("PUT", "/api/dlp/falsepositive/rule-details/101", "admin", "application/dataClassificationFPDetail.v1+json",
                "{\"ruleDetail\":{\"actionType\":4,\"ruleInfo\":{\"dataRuleName\":\"Credit Card Number\",\"dataRuleId\":1,\"noOfOccurrence\":1,\"subRuleTypeId\":1}}}");
        assertEquals(200, report.statusCode());
        List<String> rule = outbox("dlp-false-positive-report");
        assertEquals(1, rule.size());
        assertTrue(rule.get(0).contains("Subject: End Point DLP False Positive Reported") && rule.get(0).contains("DATARULE_NAME=\"Credit Card Number\""));
    }
}
