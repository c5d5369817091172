/*
 * Feeds agent scan events into a server started once for the class, then drives the false-positive
 * endpoints for listing, counting, approving, ignoring, tuning, reporting and retention. Each
 * result is checked through the HTTP answer and through direct SQL on the rows the server changed.
 * The tests run in a fixed order and each one sees what earlier ones changed. Approvals in test 4
 * empty the pending lists, and the tuning, reporting and ignoring in test 5 leave group 102 with
 * no rule false positives. Test 7 posts its own older events and runs the cleanup task directly.
 */
package com.me.smp.dlp.api.v1.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.smp.dlp.core.tasks.DlpEventReportCleanUpTask;
import com.me.smp.testsupport.TestServer;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The false-positive jobs through the started server's REST layer. Stored events are posted as the agent does (dlp-scan-data to
 * the agent servlet, with the test's own purchase set): corporate-boundary false positives on computer 11
 * (group 101), data-classification false positives on computer 13 (group 102). Both groups get a policy through
 * POST dlp/deployment/policies; group 102's policy holds a data group of rules 1 and 2.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FalsePositiveJobsTest {

    /**
     * Base path of the false-positive controller; send puts it before every path the tests pass.
     */
    static final String FP = "/api/dlp/falsepositive/";
    /**
     * Content types for the two tuning bodies: corporate-boundary changes and data-classification
     * (rule) changes.
     */
    static final String CB_TYPE = "application/corpBoundaryFPDetail.v1+json";
    static final String DC_TYPE = "application/dataClassificationFPDetail.v1+json";
    /**
     * Read once when the class loads, so every event time is an offset from one instant; the setup
     * events are a second apart, which fixes their newest-first order.
     */
    static final long NOW = System.currentTimeMillis();
    /**
     * Milliseconds in a day; used to date events 100 and 200 days back and to check the stored
     * retention value.
     */
    static final long DAY = 86400000L;

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        // The data group is created first so its id can go into group 102's policy; rule 2 is
        // given 5 occurrences.
        HttpResponse<String> dg = TestServer.send("POST", "/api/dlp/data-classification/data-group/data-group-details", "admin",
                "application/dataGroupDetail.v1+json", "{\"dataGroupDetail\":{\"dataGroupName\":\"Card data\",\"dataGroupDescription\":\"d\","
                        + "\"dataRuleDetails\":[{\"dataRuleId\":1,\"noOfOccurrence\":1},{\"dataRuleId\":2,\"noOfOccurrence\":5}]}}");
        long dataGroupId = new JSONObject(dg.body()).getJSONObject("dataGroupDetail").getLong("dataGroupId");
        // Group 101's policy holds no data groups; its allowed web domain becomes the
        // alreadyAssociated value checked in the boundary tests.
        policy(101, "[]");
        policy(102, "[" + dataGroupId + "]");
        // The add-on purchase and the enabled flag are switched on only while events are posted;
        // the purchase is switched off again below, so the tests run without it.
        LicenseProvider.setAddOnPurchased("EndpointDLP", true);
        CustomerInfoUtil.setIsDLPAddonEnabledProperty("true");
        // Computer 11: three web uploads (two to one host), one mail naming two domains, and one
        // app event, which makes five boundary false positives.
        agent(11,
                event(8, 4, NOW - 5000, ",\"hostname\":\"dropbox.com\"", content("a.xlsx", 1, 2)),
                event(8, 4, NOW - 4000, ",\"hostname\":\"dropbox.com\"", content("b.xlsx", 1, 2)),
                event(8, 7, NOW - 3000, ",\"hostname\":\"box.com\"", content("c.docx", 1, 1)),
                event(16, 4, NOW - 2000, ",\"nonWorkDomains\":[\"gmail.com\",\"yahoo.com\"]", content("q.xlsx", 1, 4)),
                event(64, 4, NOW - 1000, ",\"App\":\"word.exe\"", content("d.docx", 1, 1)));
        // Computer 13: rule 1 matches cards.xlsx, memo.docx and the mail body, rule 2 matches
        // contacts.csv, and report.pdf matches by its download host rather than by content, which
        // makes five classification false positives.
        agent(13,
                event(8, 8, NOW - 6000, ",\"hostname\":\"x.org\"", content("cards.xlsx", 1, 3)),
                event(8, 11, NOW - 5000, ",\"hostname\":\"x.org\"", content("memo.docx", 1, 1)),
                event(8, 8, NOW - 4000, ",\"hostname\":\"x.org\"", content("contacts.csv", 2, 6)),
                event(8, 8, NOW - 3000, ",\"hostname\":\"x.org\"", "{\"aboutFile\":{\"filePath\":\"report.pdf\"},\"matchReason\":1,"
                        + "\"fileContextInfo\":{\"matchReason\":1024,\"sourceInfo\":{\"downloadedFile\":{\"hostname\":\"share.example.com\"}}}}"),
                event(16, 8, NOW - 2000, ",\"nonWorkDomains\":[],\"from\":\"bob@example.com\",\"to\":[\"carol@partner.net\"],"
                        + "\"subject\":\"Card list\",\"body\":\"4111\",\"attachmentsPath\":[\"cards.xlsx\",\"notes.txt\"]", content("<email_body>", 1, 1)));
        LicenseProvider.setAddOnPurchased("EndpointDLP", false);
    }

    /**
     * Creates a policy for custom group cgId with every restriction off and one allowed web
     * domain. dataGroups is a JSON array literal of data-group ids, and the call fails the test
     * unless the status is 200.
     */
    static void policy(long cgId, String dataGroups) throws Exception {
        HttpResponse<String> r = TestServer.send("POST", "/api/dlp/deployment/policies", "admin", "application/policyDetails.v1+json",
                "{\"policy\":{\"resourceID\":" + cgId + ",\"actionType\":2,\"autoOverride\":false,\"autoClassify\":false,\"mailNotify\":false,"
                        + "\"contentFileExtensions\":[],\"classificationIDs\":" + dataGroups + ",\"emailClient\":\"outlook\",\"emailDomains\":[],"
                        + "\"webDomains\":[{\"webdomainVal\":\"intranet.example.com\"}],\"browsers\":[],\"products\":[],\"devices\":[],\"networkPrinters\":[],"
                        + "\"watermarkEnabled\":false,\"watermarkText\":\"\",\"screenCaptureAction\":0,\"emailAction\":1,\"fileAccessAction\":0,"
                        + "\"fileUploadAction\":1,\"usbTransferAction\":1,\"printAction\":1,\"previewPaneRestriction\":false,\"guestBrowserRestriction\":false,"
                        + "\"incognitoBrowserRestriction\":false,\"clipboardRestriction\":false,\"passwordFileRestriction\":false}}");
        assertEquals(200, r.statusCode(), r.body());
    }

    // Old agent format, as EventReportUtil.getEventJSON reads it.
    static String event(long eventType, long actionTaken, long time, String extra, String file) {
        // extra is spliced into fileEventInfo after the timestamp, so it must begin with a comma;
        // file is one filesInfo object.
        return "{\"eventType\":" + eventType + ",\"userLoggedIn\":\"bob\",\"fileEventInfo\":{\"actionTaken\":" + actionTaken
                + ",\"timestamp\":" + time + extra + "},\"filesInfo\":[" + file + "]}";
    }

    static String content(String file, long ruleId, long occurrences) {
        // Builds one filesInfo entry whose content matched a single rule, with the given
        // occurrence count inside one triplet.
        return "{\"aboutFile\":{\"filePath\":\"" + file + "\",\"fileFormatHeader\":\"xlsx\"},\"matchReason\":2,\"fileContentInfo\":{\"labelId\":1,"
                + "\"allMatchedRules\":[{\"labelId\":1,\"triplets\":[{\"rules\":[{\"ruleId\":" + ruleId + ",\"occurenceCount\":" + occurrences + "}]}]}]}}";
    }

    static void agent(long resourceId, String... events) throws Exception {
        // Posts as the agent does, with no user, to the dlp-scan-data action; the resource id goes
        // both in the query string and in the body.
        HttpResponse<String> r = TestServer.send("POST", "/dlp/agent?actionToCall=dlp-scan-data&resourceid=" + resourceId, null, "application/json",
                "{\"resourceID\":" + resourceId + ",\"eventList\":[" + String.join(",", events) + "]}");
        assertEquals(200, r.statusCode(), r.body());
    }

    static HttpResponse<String> send(String method, String path, String type, String body) throws Exception {
        // Every call from these tests goes under the false-positive path as admin, unless a test
        // calls TestServer itself to act as readonly.
        return TestServer.send(method, FP + path, "admin", type, body);
    }

    static JSONObject get(String path) throws Exception {
        // GET that fails the test unless the status is 200, then parses the body as an object.
        HttpResponse<String> r = send("GET", path, null, null);
        assertEquals(200, r.statusCode(), r.body());
        return new JSONObject(r.body());
    }

    static long count(String sql, Object... params) throws Exception {
        // Returns the first value of the first row as a long; the tests use it for counts and for
        // reading a single id.
        return ((Number) TestServer.query(sql, params).get(0).values().iterator().next()).longValue();
    }

    static String cb(long type, long action, String values) {
        // Boundary tuning body: type is the boundary type id (the tests use 1, 8, 16 and 64),
        // action is the requested override, and values is a JSON array literal.
        return "{\"boundary\":{\"boundaryTypeName\":\"t\",\"boundaryType\":" + type + ",\"actionType\":" + action + ",\"boundaryValues\":" + values + "}}";
    }

    static String rule(long action, String ruleInfo) {
        // Rule tuning body with occurrenceModified true and subRuleModified false; ruleInfo is a
        // JSON object literal.
        return "{\"ruleDetail\":{\"actionType\":" + action + ",\"occurrenceModified\":true,\"subRuleModified\":false,\"ruleInfo\":" + ruleInfo + "}}";
    }

    @Test
    @Order(1)
    void listsBoundaryFalsePositivesByTypeAndValue() throws Exception {
        JSONArray types = get("boundary-types?customgroup_id=101").getJSONArray("boundaryTypes");
        assertEquals(3, types.length()); // web 8, email 16, enterprise app 64, ordered by type id
        assertEquals("Web Domains", types.getJSONObject(0).getString("boundaryTypeName"));
        // Web domains count 3, one for each web upload.
        assertEquals(3, types.getJSONObject(0).getInt("falsePositiveCount"));
        assertEquals(16, types.getJSONObject(1).getLong("boundaryTypeID"));
        // The enterprise-app type is listed but has no display name.
        assertTrue(types.getJSONObject(2).isNull("boundaryTypeName"));
        // alreadyAssociated comes from the policy's allowed domains; pending entries group by
        // value, so the two uploads to one host show as count 2, and the third host's event is
        // listed as self approved.
        JSONObject web = get("boundaries/101?boundary_type=8").getJSONObject("boundary");
        assertEquals("[\"intranet.example.com\"]", web.getJSONArray("alreadyAssociated").toString());
        assertEquals("dropbox.com", web.getJSONArray("pendingApproval").getJSONObject(0).getString("value"));
        assertEquals(2, web.getJSONArray("pendingApproval").getJSONObject(0).getInt("count"));
        assertEquals("box.com", web.getJSONArray("selfApproved").getJSONObject(0).getString("value"));
        JSONArray mail = get("boundaries/101?boundary_type=16").getJSONObject("boundary").getJSONArray("pendingApproval");
        assertEquals(2, mail.length()); // one event naming two domains counts under each
        assertEquals(500, send("GET", "boundary-types?customgroup_id=999", null, null).statusCode()); // not a DLP-managed group
    }

    @Test
    @Order(2)
    void countsFalsePositivesAndKeepsInfoBannersPerUser() throws Exception {
        JSONObject first = get("module/101").getJSONObject("fpmodule");
        // The count covers all five boundary events of group 101, and group 101 has no
        // classification events.
        assertEquals(5, first.getInt("fpCBCount"));
        assertEquals(0, first.getInt("fpDCCount"));
        // userEducated is false on the first read and true on the next, so the read itself records
        // that the user has seen the module.
        assertFalse(first.getBoolean("userEducated"));
        assertTrue(get("module/101").getJSONObject("fpmodule").getBoolean("userEducated"));
        assertEquals(5, get("module/102").getJSONObject("fpmodule").getInt("fpDCCount"));
        // Dismissing the corporateBoundary banner sets it false for admin only: dataClassification
        // stays true, and readonly still sees its own banner.
        assertEquals("success", send("PUT", "info?module=corporateBoundary", null, null).body());
        JSONObject info = get("info");
        assertFalse(info.getBoolean("corporateBoundary"));
        assertTrue(info.getBoolean("dataClassification"));
        assertTrue(new JSONObject(TestServer.send("GET", FP + "info", "readonly", null, null).body()).getBoolean("corporateBoundary"));
        assertEquals(500, send("PUT", "info", null, null).statusCode()); // no module named
    }

    @Test
    @Order(3)
    void listsRuleFalsePositivesAndOneMail() throws Exception {
        // The first category, contentBased, holds rules 1 and 2; their order within it is not
        // fixed, so rule 1 is picked by its id.
        JSONArray rules = get("rules?customgroup_id=102").getJSONArray("rules");
        JSONArray content = rules.getJSONObject(0).getJSONArray("ruleDetails");
        assertEquals("contentBased", rules.getJSONObject(0).getString("name"));
        assertEquals(2, content.length());
        JSONObject card = content.getJSONObject(content.getJSONObject(0).getLong("ruleID") == 1 ? 0 : 1);
        assertEquals("Credit Card Number", card.getString("name"));
        // Three false positives for rule 1: cards.xlsx, memo.docx and the mail.
        assertEquals(3, card.getInt("falsePositiveCount"));
        // The second category holds Work Domains, which comes from report.pdf's download-host
        // match.
        assertEquals("Work Domains", rules.getJSONObject(1).getJSONArray("ruleDetails").getJSONObject(0).getString("name"));

        // Of rule 1's three events, memo.docx is self approved and the other two are pending,
        // newest first.
        JSONObject detail = get("rule-details/102?ruleID=1").getJSONObject("ruleDetail");
        assertEquals(1, detail.getJSONArray("selfApproved").length());
        JSONArray pending = detail.getJSONArray("pendingApproval");
        assertEquals(2, pending.length());
        assertEquals(1, pending.getJSONObject(0).getInt("cardType")); // newest first: the mail
        assertTrue(pending.getJSONObject(0).getBoolean("emailBodySensitive"));
        assertEquals("cards.xlsx", pending.getJSONObject(1).getString("fileName"));
        // ruleInfo names the data groups holding the rule, here the group created in setup.
        assertEquals("Card data", detail.getJSONObject("ruleInfo").getJSONArray("dataGroups").getJSONObject(0).getString("dataGroupName"));
        // The Work Domains entry shows the host the file was downloaded from.
        assertEquals("share.example.com", get("rule-details/102?name=Work%20Domains").getJSONObject("ruleDetail")
                .getJSONArray("pendingApproval").getJSONObject(0).getString("sourceName"));

        long mailId = count("SELECT EMAIL_DETAIL_ID FROM EmailDLP WHERE EMAIL_SUBJECT = ?", "Card list");
        // The mail detail gives the resource's name, keeps the attachments in the order sent, and
        // reads as reported false positive.
        JSONObject mail = get("emaildlps/" + mailId).getJSONObject("emailDetail");
        assertEquals("WIN-FIN-01", mail.getString("resourceName"));
        assertEquals("[\"cards.xlsx\",\"notes.txt\"]", mail.getJSONArray("attachment").toString());
        assertEquals("False positive reported", mail.getString("emailStatus"));
        assertTrue(get("emaildlps/999").getJSONObject("emailDetail").isNull("detailID")); // unknown id: empty bean
    }

    @Test
    @Order(4)
    void approveAddsToTheBoundaryAndIgnoreMarksIgnored() throws Exception {
        // Policy-update events are counted first so the listener's new entry can be detected
        // afterwards.
        long policyEvents = count("SELECT COUNT(*) FROM EventLog WHERE REMARKS = 'smp.dlp.eventlog.policy_update_success'");
        // Approving with action 3 appends the host after the existing value, clears it from
        // pending, and marks both of its events OVERRIDE_TYPE 3 handled by 1.
        assertEquals(200, send("PUT", "boundaries/101", CB_TYPE, cb(8, 3, "[\"dropbox.com\"]")).statusCode());
        JSONObject web = get("boundaries/101?boundary_type=8").getJSONObject("boundary");
        assertEquals("[\"intranet.example.com\",\"dropbox.com\"]", web.getJSONArray("alreadyAssociated").toString());
        assertEquals(0, web.getJSONArray("pendingApproval").length());
        assertEquals(2, count("SELECT COUNT(*) FROM ResFPCorporateBoundary WHERE OVERRIDE_TYPE = 3 AND HANDLED_BY = 1"));
        assertTrue(count("SELECT COUNT(*) FROM EventLog WHERE REMARKS = 'smp.dlp.eventlog.policy_update_success'") > policyEvents); // the policy listener

        // Action 2 on one domain of a two-domain mail removes only that domain from pending.
        assertEquals(200, send("PUT", "boundaries/101", CB_TYPE, cb(16, 2, "[\"gmail.com\"]")).statusCode());
        JSONArray mail = get("boundaries/101?boundary_type=16").getJSONObject("boundary").getJSONArray("pendingApproval");
        assertEquals("yahoo.com", mail.getJSONObject(0).getString("value")); // the other domain stays pending
        assertEquals(1, mail.length());
        // Approving an enterprise-app value is refused with 400.
        assertEquals(400, send("PUT", "boundaries/101", CB_TYPE, cb(64, 3, "[\"word.exe\"]")).statusCode());

        // In Java each "\\\\" is two backslashes in the string, which JSON reads as one, so the
        // value sent has single backslashes.
        String disk = "[\"USBSTOR\\\\DISK&VEN_SANDISK&PROD_ULTRA\\\\0001\"]";
        for (int i = 0; i < 2; i++) { // the second approval finds the disk in the boundary already
            assertEquals(200, send("PUT", "boundaries/101", CB_TYPE, cb(1, 3, disk)).statusCode());
        }
        // Type 1 has no events here, yet approval still adds the value, and approving it twice
        // leaves a single entry.
        assertEquals(disk, get("boundaries/101?boundary_type=1").getJSONObject("boundary").getJSONArray("alreadyAssociated").toString());
    }

    @Test
    @Order(5)
    void tunesReportsAndIgnoresRules() throws Exception {
        // Rule-1 tuning template with 3 occurrences; %s takes the data-group id.
        String info = "{\"dataRuleName\":\"Credit Card Number\",\"dataRuleId\":1,\"noOfOccurrence\":3,\"subRuleTypeId\":1,"
                + "\"dataGroups\":[{\"dataGroupId\":%s}],\"customGroups\":[]}";
        long dataGroupId = count("SELECT DATAGROUP_ID FROM DataGroup WHERE DATAGROUP_NAME = 'Card data'");
        assertEquals(400, send("PUT", "rule-details/102", DC_TYPE, rule(5, String.format(info, 77))).statusCode()); // group not linked
        // Data-group update events are counted first to detect the listener's entry below.
        long dgEvents = count("SELECT COUNT(*) FROM EventLog WHERE REMARKS = 'smp.dlp.eventlog.dg_update_success'");
        // Tuning (action 5) to 3 stores 3 as the group's override, because rule 1's own count is
        // 1.
        assertEquals(200, send("PUT", "rule-details/102", DC_TYPE, rule(5, String.format(info, dataGroupId))).statusCode());
        assertEquals(3, count("SELECT NO_OF_OCCURRENCES FROM DataGroupToRuleRel WHERE DATARULE_ID = 1"));
        // tuned back to the rule's own count (1), the group's override goes
        assertEquals(200, send("PUT", "rule-details/102", DC_TYPE, rule(5, String.format(info.replace(":3,", ":1,"), dataGroupId))).statusCode());
        assertEquals(null, TestServer.query("SELECT NO_OF_OCCURRENCES FROM DataGroupToRuleRel WHERE DATARULE_ID = 1").get(0).get("NO_OF_OCCURRENCES"));
        // After both tunes, all three rule-1 false positives are marked OVERRIDE_TYPE 5.
        assertEquals(3, count("SELECT COUNT(*) FROM ResFPDataClassification f JOIN EventRules r ON r.EVENT_RULE_ID = f.EVENT_RULE_ID "
                + "WHERE r.DATARULE_ID = 1 AND f.OVERRIDE_TYPE = 5"));
        assertTrue(count("SELECT COUNT(*) FROM EventLog WHERE REMARKS = 'smp.dlp.eventlog.dg_update_success'") > dgEvents); // the data-group listener

        String report = "{\"dataRuleName\":\"Email Address\",\"dataRuleId\":2,\"noOfOccurrence\":5,\"subRuleTypeId\":1,"
                + "\"dataGroups\":[{\"dataGroupId\":" + dataGroupId + "}],\"customGroups\":[]}";
        // Reporting (action 4) rule 2 removes it from the group and writes one mail file to the
        // outbox naming the rule.
        assertEquals(200, send("PUT", "rule-details/102", DC_TYPE, rule(4, report)).statusCode());
        assertEquals(0, count("SELECT COUNT(*) FROM DataGroupToRuleRel WHERE DATARULE_ID = 2"));
        File[] mails = new File(TestServer.home(), "outbox").listFiles((d, n) -> n.endsWith("dlp-false-positive-report.txt"));
        assertEquals(1, mails.length);
        assertTrue(Files.readString(mails[0].toPath()).contains("DATARULE_NAME=\"Email Address\""));

        // Ignoring (action 2) Work Domains clears the last classification false positive of group
        // 102: the rule list is empty and the count is 0.
        assertEquals(200, send("PUT", "rule-details/102", DC_TYPE, rule(2, "{\"dataRuleName\":\"Work Domains\",\"dataGroups\":[],\"customGroups\":[]}")).statusCode());
        assertEquals(0, get("rules?customgroup_id=102").getJSONArray("rules").length());
        assertEquals(0, get("module/102").getJSONObject("fpmodule").getInt("fpDCCount"));
    }

    @Test
    @Order(6)
    void tuningRefusesTypesAndActionsOutsideItsRules() throws Exception {
        // Baseline number of rows with override type 0 or 1; the refused requests below must leave
        // it unchanged.
        long before = count("SELECT COUNT(*) FROM ResFPCorporateBoundary WHERE OVERRIDE_TYPE IN (0, 1)");
        // enterprise apps are recorded as boundary false positives but are not tunable
        assertEquals(400, send("PUT", "boundaries/101", CB_TYPE, cb(64, 2, "[\"word.exe\"]")).statusCode());
        assertEquals(400, send("PUT", "boundaries/101", CB_TYPE, cb(16, 5, "[\"yahoo.com\"]")).statusCode()); // a rule action
        // An empty value list is refused.
        assertEquals(400, send("PUT", "boundaries/101", CB_TYPE, cb(16, 2, "[]")).statusCode());
        assertEquals(before, count("SELECT COUNT(*) FROM ResFPCorporateBoundary WHERE OVERRIDE_TYPE IN (0, 1)"));
        assertEquals(400, send("PUT", "rule-details/102", DC_TYPE, rule(3, "{\"dataRuleName\":\"Work Domains\",\"dataGroups\":[],\"customGroups\":[]}"))
                .statusCode()); // a boundary action
        // Listing the enterprise-app type gives 500.
        assertEquals(500, send("GET", "boundaries/101?boundary_type=64", null, null).statusCode());
    }

    @Test
    @Order(7)
    void storedRetentionIsWhatTheCleanupTaskPurgesBy() throws Exception {
        // Retention days outside the accepted range are refused; the edges tested are 89 and 1096.
        assertEquals(400, send("PUT", "cleanup?days=89", null, null).statusCode());
        assertEquals(400, send("PUT", "cleanup?days=1096", null, null).statusCode());
        assertEquals("Scheduler clean up time updated to 180 days", send("PUT", "cleanup?days=180", null, null).body());
        // Stored in milliseconds: 180 × 86400000 = 15552000000.
        assertEquals(String.valueOf(180 * DAY), TestServer.query("SELECT PARAM_VALUE FROM DLPCUSTOMERPARAMS WHERE PARAM_NAME = 'cleanuptime'")
                .get(0).get("PARAM_VALUE"));

        // keep the audit settings' own purge out of the way: reports kept for 1095 days
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(
                "INSERT INTO AuditSetting (CUSTOMER_ID, MODULE_ID, IS_REPORT_ENABLED, DAYS_TO_MAINTAIN) VALUES (1, 1, TRUE, 1095)")) {
            // The audit-setting row for customer 1, module 1 keeps reports for 1095 days.
            ps.executeUpdate();
        }
        LicenseProvider.setAddOnPurchased("EndpointDLP", true);
        CustomerInfoUtil.setIsDLPAddonEnabledProperty("true");
        // Computer 14 gets two events, 100 and 200 days old; with 180 days stored, the cleanup
        // should remove only the older one.
        agent(14,
                event(8, 1, NOW - 100 * DAY, ",\"hostname\":\"old100.example.org\"", content("a.txt", 1, 1)),
                event(8, 1, NOW - 200 * DAY, ",\"hostname\":\"old200.example.org\"", content("b.txt", 1, 1)));
        // The task runs directly with empty properties and reads the stored retention.
        new DlpEventReportCleanUpTask().executeTask(new Properties());
        assertEquals(1, count("SELECT COUNT(*) FROM ResFileAudit WHERE RESOURCE_ID = 14 AND BOUNDARY_VALUE = 'old100.example.org'"));
        assertEquals(0, count("SELECT COUNT(*) FROM ResFileAudit WHERE RESOURCE_ID = 14 AND BOUNDARY_VALUE = 'old200.example.org'"));
    }
}
