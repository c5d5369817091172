/*
 * Drives the data-group and data-rule REST endpoints of a server started once for the class, then
 * checks the HTTP answers and also the database rows, data-group JSON files, reference files and
 * event-log entries those calls leave behind. The tests run in a fixed order and share the
 * server's database, so later tests see what earlier ones created. For example, browsing rules in
 * test 4 relies on the "Legal" group and its "Case numbers" rule from test 3. Request bodies are
 * built by string concatenation and sent as the admin user unless a test says otherwise. Results
 * are read back through direct SQL and the client-data directory.
 */
package com.me.smp.dlp.api.v1.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.smp.testsupport.TestServer;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The data-group jobs and the data-group listener through the started server. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DataGroupJobsTest {

    /**
     * Base paths of the two controllers under test; every request path is built by appending a
     * suffix to one of them.
     */
    private static final String DG = "/api/dlp/data-classification/data-group";
    private static final String DR = "/api/dlp/data-classification/data-rule";
    /**
     * Content type the data-group endpoints accept for save bodies, sent on both the create (POST)
     * and edit (PUT) calls.
     */
    private static final String DG_TYPE = "application/dataGroupDetail.v1+json";

    /**
     * Runs once before any test; every helper goes through TestServer, so the server must be up
     * first.
     */
    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    /**
     * Posts one text file as a multipart form part named referenceFile. The boundary string in the
     * body must match the one in the Content-Type header. subRuleType selects how the server
     * processes the file: the tests use 2 for keyword lists and 3 for fingerprints, and 7 is
     * refused. Content is inserted raw, so it must not contain the boundary line.
     */
    private static HttpResponse<String> upload(String fileName, String content, String subRuleType) throws Exception {
        String body = "--b0undary\r\nContent-Disposition: form-data; name=\"referenceFile\"; filename=\"" + fileName
                + "\"\r\nContent-Type: text/plain\r\n\r\n" + content + "\r\n--b0undary--\r\n";
        return TestServer.send("POST", DR + "/reference-file-upload?subRuleType=" + subRuleType, "admin",
                "multipart/form-data; boundary=b0undary", body);
    }

    /**
     * Wraps name, predefined rule references and custom rules in the dataGroupDetail envelope.
     * predefined and customRules are already-joined lists of JSON objects, and an empty string
     * yields an empty array. name is inserted unescaped, so it must not contain a quote.
     */
    private static HttpResponse<String> saveGroup(String method, String path, String name, String predefined, String customRules) throws Exception {
        String body = "{\"dataGroupDetail\":{\"dataGroupName\":\"" + name + "\",\"dataGroupDescription\":\"test\","
                + "\"dataRuleDetails\":[" + predefined + "],\"dataRuleSummaryBeanList\":[" + customRules + "]}}";
        return TestServer.send(method, DG + path, "admin", DG_TYPE, body);
    }

    /**
     * Creates a group, fails the test unless the status is 200, and returns the server-assigned
     * dataGroupId read from the echoed detail.
     */
    private static long createGroup(String name, String predefined, String customRules) throws Exception {
        HttpResponse<String> response = saveGroup("POST", "/data-group-details", name, predefined, customRules);
        assertEquals(200, response.statusCode(), response.body());
        return new JSONObject(response.body()).getJSONObject("dataGroupDetail").getLong("dataGroupId");
    }

    /**
     * Builds a regex custom rule (subRuleTypeId 1, noOfOccurrence fixed at 2). A null id leaves
     * out dataRuleId; the edit step below shows that sending an id makes the server update that
     * existing rule. regex and words are already-quoted JSON string lists.
     */
    private static String regexRule(String id, String name, String regex, String words) {
        return "{" + (id == null ? "" : "\"dataRuleId\":" + id + ",") + "\"dataRuleName\":\"" + name + "\",\"noOfOccurrence\":2,\"subRuleTypeId\":1,"
                + "\"regexSubRuleBean\":{\"regexValueList\":[" + regex + "],\"dictionaryWordList\":[" + words + "]}}";
    }

    /**
     * Resolves a path under customer 1's client-data directory in the server home, where the
     * server writes reference files and data-group JSON files.
     */
    private static File clientData(String relative) {
        return new File(TestServer.home(), "webapps/DesktopCentral/client-data/1/" + relative);
    }

    /**
     * Event-log rows with the given event id whose remark arguments equal name exactly; the tests
     * count them to check that a listener logged exactly one entry per action.
     */
    private static List<Map<String, Object>> events(int eventId, String name) throws Exception {
        return TestServer.query("SELECT * FROM EventLog WHERE EVENT_ID = ? AND REMARKS_ARGS = ?", eventId, name);
    }

    /**
     * Returns the first value of the first row as a long, so it serves both COUNT(*) and
     * single-column lookups of one id or number; the query must return at least one row.
     */
    private static long count(String sql, Object... params) throws Exception {
        return ((Number) TestServer.query(sql, params).get(0).values().iterator().next()).longValue();
    }

    @Test
    @Order(1)
    void createViewEditAndDeleteAGroupWithEveryKindOfCustomRule() throws Exception {
        // Before this group exists, the status endpoint reports showOccurrenceInfo true; after it
        // is created the same call reports false, which is checked further down.
        assertTrue(TestServer.get(DG + "/status").body().contains("\"showOccurrenceInfo\":true"));
        // Reference files must be uploaded before the rules that name them are saved. The keyword
        // upload is stored under the name words, without its extension, and the keyword rule's
        // fileLocation refers to that name.
        assertEquals(200, upload("words.txt", "secret falcon\nfalcon plan", "2").statusCode());
        assertEquals(200, upload("design.txt", "line one\nline two", "3").statusCode());
        // One custom rule for each sub-rule type from 1 to 4, sent in this order so they get ids
        // 1000001 to 1000004 in sequence.
        String custom = regexRule(null, "Falcon codes", "\"FAL-[0-9]{4}\",\"FLC[0-9]{6}\"", "\"falcon\",\"hawk\"")
                + ",{\"dataRuleName\":\"Falcon words\",\"noOfOccurrence\":1,\"subRuleTypeId\":2,\"keywordSubRuleBean\":{\"caseSensitive\":true,\"fileDetailBean\":{\"fileName\":\"words.txt\",\"fileLocation\":\"words\"}}}"
                + ",{\"dataRuleName\":\"Falcon design\",\"noOfOccurrence\":1,\"subRuleTypeId\":3,\"fingerprintSubRuleBean\":{\"fileDetailBean\":{\"fileName\":\"design.txt\",\"fileLocation\":\"design.txt\"}}}"
                + ",{\"dataRuleName\":\"CAD files\",\"noOfOccurrence\":1,\"subRuleTypeId\":4,\"extensionList\":[\"dwg\",\"dxf\"]}";
        // Predefined rule 1 is given 3 occurrences and rule 2 is given 5; the checks below show
        // which of these the server stores as an override.
        long id = createGroup("Project Falcon", "{\"dataRuleId\":1,\"noOfOccurrence\":3},{\"dataRuleId\":2,\"noOfOccurrence\":5}", custom);

        // the rule tables: custom rules from 1000001 in the order sent, each with its sub-rules
        List<Map<String, Object>> rules = TestServer.query("SELECT DATARULE_ID, DATARULE_NAME, RULE_TYPE FROM DataRules WHERE DATARULE_ID >= 1000001 ORDER BY DATARULE_ID");
        assertEquals(4, rules.size());
        assertEquals(1000001L, rules.get(0).get("DATARULE_ID"));
        assertEquals("Falcon codes", rules.get(0).get("DATARULE_NAME"));
        // The regex rule keeps one row per pattern and one per dictionary word: two of each for
        // 1000001.
        assertEquals(2, count("SELECT COUNT(*) FROM RegexRules WHERE DATARULE_ID = 1000001"));
        assertEquals(2, count("SELECT COUNT(*) FROM DictionaryWords WHERE DATARULE_ID = 1000001"));
        // The keyword location is stored relative to client-data/1, with the KeywordFiles folder
        // placed before the uploaded name.
        assertEquals("client-data/1/dlp-resources/KeywordFiles/words", TestServer.query("SELECT KEYWORD_FILE_LOCATION FROM KeywordRules WHERE DATARULE_ID = 1000002").get(0).get("KEYWORD_FILE_LOCATION"));
        assertEquals(1, count("SELECT COUNT(*) FROM FingerPrintDocumentRules WHERE DATARULE_ID = 1000003"));
        assertEquals(2, count("SELECT COUNT(*) FROM FileExtensionRules WHERE DATARULE_ID = 1000004"));
        // an override is stored only where it differs from the rule's default (rule 2 has 5)
        assertEquals(3L, TestServer.query("SELECT NO_OF_OCCURRENCES FROM DataGroupToRuleRel WHERE DATAGROUP_ID = ? AND DATARULE_ID = 1", id).get(0).get("NO_OF_OCCURRENCES"));
        // Rule 2's 5 matches its default, so its relation row exists but the occurrence column is
        // null.
        assertEquals(null, TestServer.query("SELECT NO_OF_OCCURRENCES FROM DataGroupToRuleRel WHERE DATAGROUP_ID = ? AND DATARULE_ID = 2", id).get(0).get("NO_OF_OCCURRENCES"));

        // the listener: the data-group JSON file and the event log
        File json = clientData("dlp-resources/dlp-datagroup/" + id + ".json");
        String text = Files.readString(json.toPath());
        // The listener writes the group's JSON with keyword and fingerprint paths resolved under
        // the KeywordFiles and FingerPrintFiles folders.
        assertTrue(text.contains("FAL-[0-9]{4}") && text.contains("KeywordFiles/words") && text.contains("FingerPrintFiles/design.txt") && text.contains("\"dwg\""), text);
        // Six categories: the two predefined rules plus the four custom ones.
        assertEquals(6, new JSONObject(text).getJSONArray("classificationGroups").getJSONObject(0).getJSONArray("category").length());
        // Creating the group logs event 40006 once, with the group name as the remark argument.
        assertEquals(1, events(40006, "Project Falcon").size());

        // list and details
        assertTrue(TestServer.get(DG + "/data-groups").body().contains("\"dataGroupName\":\"Project Falcon\""));
        JSONObject detail = new JSONObject(TestServer.get(DG + "/data-group-details/" + id).body()).getJSONObject("dataGroupDetail");
        assertEquals(2, detail.getJSONArray("dataRuleDetails").length());
        assertEquals(4, detail.getJSONArray("dataRuleSummaryBeanList").length());
        // The summary lists all six rules, predefined and custom together, while the detail above
        // keeps them in two separate lists.
        assertEquals(6, new JSONObject(TestServer.get(DG + "/data-group-summary?dataGroupId=" + id).body()).getJSONArray("dataGroupSummary").length());
        assertTrue(TestServer.get(DG + "/status").body().contains("\"showOccurrenceInfo\":false"));

        // edit: the first custom rule and the fingerprint rule are dropped, the extension rule changed
        String kept = "{\"dataRuleId\":1000002,\"dataRuleName\":\"Falcon words\",\"noOfOccurrence\":1,\"subRuleTypeId\":2,\"keywordSubRuleBean\":{\"caseSensitive\":true,\"fileDetailBean\":{\"fileName\":\"words\",\"fileLocation\":\"words\"}}}"
                + ",{\"dataRuleId\":1000004,\"dataRuleName\":\"CAD drawings\",\"noOfOccurrence\":1,\"subRuleTypeId\":4,\"extensionList\":[\"dwg\",\"step\"]}";
        // The edit also renames the group and drops predefined rule 2, leaving only rule 1 with an
        // occurrence of 1.
        HttpResponse<String> edited = saveGroup("PUT", "/data-group-details/" + id, "Project Falcon v2", "{\"dataRuleId\":1,\"noOfOccurrence\":1}", kept);
        assertEquals(200, edited.statusCode(), edited.body());
        // Only the two kept custom rules remain, and no new ids were assigned for them.
        assertEquals(List.of(1000002L, 1000004L), TestServer.query("SELECT DATARULE_ID FROM DataRules WHERE DATARULE_ID >= 1000001 ORDER BY 1").stream().map(r -> r.get("DATARULE_ID")).toList());
        // Summing four counts checks in one assert that the dropped rules left no regex,
        // dictionary, category or custom-detail rows.
        assertEquals(0, count("SELECT COUNT(*) FROM RegexRules WHERE DATARULE_ID = 1000001") + count("SELECT COUNT(*) FROM DictionaryWords WHERE DATARULE_ID = 1000001")
                + count("SELECT COUNT(*) FROM DataCategory WHERE DATACATEGORY_ID IN (1000001, 1000003)") + count("SELECT COUNT(*) FROM CustomRuleDetails WHERE DATARULE_ID IN (1000001, 1000003)"));
        // Renaming rule 1000004 also updates its category row, which uses the same id as the rule.
        assertEquals("CAD drawings", TestServer.query("SELECT DATACATEGORY_NAME FROM DataCategory WHERE DATACATEGORY_ID = 1000004").get(0).get("DATACATEGORY_NAME"));
        text = Files.readString(json.toPath());
        // The rewritten JSON holds the new extension but no longer holds the dropped regex or the
        // name of the removed predefined rule.
        assertTrue(text.contains("\"step\"") && !text.contains("FAL-") && !text.contains("Email Address"), text);
        // The edit logs event 40008 under the group's new name.
        assertEquals(1, events(40008, "Project Falcon v2").size());

        // delete: the group, its custom rules and its JSON file go
        assertEquals(204, TestServer.send("DELETE", DG + "/data-group-details/" + id, "admin", null, null).statusCode());
        // After the delete no custom rules or custom-detail rows remain at all, because this group
        // held every custom rule created so far.
        assertEquals(0, count("SELECT COUNT(*) FROM DataRules WHERE DATARULE_ID >= 1000001") + count("SELECT COUNT(*) FROM CustomRuleDetails")
                + count("SELECT COUNT(*) FROM DataGroup WHERE DATAGROUP_ID = ?", id));
        assertFalse(json.exists());
        assertEquals(1, events(40010, "Project Falcon v2").size());
        // Deleting the same id a second time gives 500.
        assertEquals(500, TestServer.send("DELETE", DG + "/data-group-details/" + id, "admin", null, null).statusCode());
    }

    @Test
    @Order(2)
    void referenceFileUploadRunsTheHelperProgram() throws Exception {
        // Keyword upload: the checks below show what the server writes for a keyword list.
        HttpResponse<String> keyword = upload("terms.csv", "alpha beta\nBeta gamma", "2");
        assertEquals(200, keyword.statusCode(), keyword.body());
        // The keyword file's location is the uploaded name without its extension.
        assertEquals("terms", new JSONObject(keyword.body()).getString("fileLocation"));
        // The stored list is split into words and lowercased, with duplicates dropped: "alpha
        // beta" and "Beta gamma" give alpha, beta, gamma.
        assertEquals(List.of("alpha", "beta", "gamma"), Files.readAllLines(clientData("dlp-resources/KeywordFiles/terms").toPath()));
        // The uploaded original is not left behind in dlp-resources.
        assertFalse(clientData("dlp-resources/terms.csv").exists());
        // the same name again gets a numbered one
        assertEquals("terms1", new JSONObject(upload("terms.csv", "delta", "2").body()).getString("fileLocation"));

        // Fingerprint files keep their full name, extension included, as their location.
        HttpResponse<String> fingerprint = upload("plan.txt", "first line\n\nsecond line", "3");
        assertEquals("plan.txt", new JSONObject(fingerprint.body()).getString("fileLocation"));
        // Each non-empty line is stored as its SHA-256 digest in lowercase hex, one per line in
        // order, and the blank middle line adds nothing. digest() resets the MessageDigest, so one
        // instance serves both lines.
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        String first = HexFormat.of().formatHex(sha.digest("first line".getBytes(StandardCharsets.UTF_8)));
        String second = HexFormat.of().formatHex(sha.digest("second line".getBytes(StandardCharsets.UTF_8)));
        assertEquals(List.of(first, second), Files.readAllLines(clientData("dlp-resources/FingerPrintFiles/plan.txt").toPath()));

        // a file type the sub-rule does not take, and an unknown sub-rule type, are refused
        assertEquals(500, upload("tool.exe", "x", "3").statusCode());
        assertEquals(500, upload("more.txt", "x", "7").statusCode());
        // Neither refused upload leaves a file in the resource folders.
        assertFalse(clientData("dlp-resources/FingerPrintFiles/tool.txt").exists());
        assertFalse(clientData("dlp-resources/more.txt").exists());
    }

    @Test
    @Order(3)
    void namesAlreadyTakenAreRefused() throws Exception {
        // Besides the group, this creates the custom rule "Case numbers", which the rule-name
        // checks below and test 4 rely on.
        long legal = createGroup("Legal", "{\"dataRuleId\":3,\"noOfOccurrence\":1}", regexRule(null, "Case numbers", "\"CASE-[0-9]+\"", ""));
        long other = createGroup("Legal archive", "{\"dataRuleId\":3,\"noOfOccurrence\":1}", "");
        // The name check answers the literal text false when a group name is taken and true when
        // it is free.
        assertEquals("false", TestServer.get(DG + "/data-group-name?dataGroupName=Legal").body());
        assertEquals("true", TestServer.get(DG + "/data-group-name?dataGroupName=Contracts").body());

        // A second group named Legal is refused with 400, and the message names the clash.
        HttpResponse<String> again = saveGroup("POST", "/data-group-details", "Legal", "", "");
        assertEquals(400, again.statusCode());
        assertTrue(again.body().contains("A rule or data group with this name already exists"), again.body());
        // Renaming another group to a taken name is refused as well, and its name stays unchanged,
        // as checked below.
        assertEquals(400, saveGroup("PUT", "/data-group-details/" + other, "Legal", "", "").statusCode());
        // Updating an id that does not exist gives 500, not 400.
        assertEquals(500, saveGroup("PUT", "/data-group-details/99999", "Nowhere", "", "").statusCode());
        assertEquals(1, count("SELECT COUNT(*) FROM DataGroup WHERE DATAGROUP_NAME = 'Legal'"));
        assertEquals("Legal archive", TestServer.query("SELECT DATAGROUP_NAME FROM DataGroup WHERE DATAGROUP_ID = ?", other).get(0).get("DATAGROUP_NAME"));

        // rule names: a custom rule of this customer and a predefined rule are taken
        assertEquals("Data Rule Name", TestServer.get(DR + "/data-rule-name?dataRuleName=Case%20numbers").body());
        assertEquals("Data Rule Name", TestServer.get(DR + "/data-rule-name?dataRuleName=Email%20Address").body());
        assertEquals(204, TestServer.get(DR + "/data-rule-name?dataRuleName=Brand%20new").statusCode());
        assertTrue(legal > 0);
    }

    @Test
    @Order(4)
    void browseDataRules() throws Exception {
        // The list holds only predefined rules, all with ids below 1000001, sorted by name under
        // String.compareTo, so custom rules such as Case numbers never appear.
        JSONArray rules = new JSONObject(TestServer.get(DR + "/data-rules").body()).getJSONArray("dataRules");
        assertTrue(rules.length() >= 4);
        for (int i = 0; i < rules.length(); i++) {
            assertTrue(rules.getJSONObject(i).getLong("ruleId") < 1000001L);
            assertTrue(i == 0 || rules.getJSONObject(i - 1).getString("ruleName").compareTo(rules.getJSONObject(i).getString("ruleName")) <= 0);
        }
        // Rule 3's detail lists the groups that use it, and Legal from test 3 is one of them.
        JSONObject predefined = new JSONObject(TestServer.get(DR + "/data-rule-details/3").body()).getJSONObject("dataRuleDetail");
        assertTrue(predefined.getJSONArray("dataGroupNameList").toList().contains("Legal"));
        // The custom rule's id is read from the database because its creation response was not
        // kept.
        long custom = (Long) TestServer.query("SELECT DATARULE_ID FROM DataRules WHERE DATARULE_NAME = 'Case numbers'").get(0).get("DATARULE_ID");
        JSONObject customRule = new JSONObject(TestServer.get(DR + "/data-rule-details/" + custom).body()).getJSONObject("dataRuleDetail");
        assertEquals("CASE-[0-9]+", customRule.getJSONObject("regexSubRuleBean").getJSONArray("regexValueList").getString(0));
        HttpResponse<String> missing = TestServer.get(DR + "/data-rule-details/999999");
        // An unknown rule id gives 500 with a "No Data Rule found" message.
        assertEquals(500, missing.statusCode());
        assertTrue(missing.body().contains("No Data Rule found"));
    }

    @Test
    @Order(5)
    void theOnlyGroupOfAPolicyStaysAndIsOutOfScopeForOthers() throws Exception {
        // When no policy holds data groups, update-datagroups changes nothing and says so in its
        // reply text.
        assertEquals("No Data Groups Associated to Policy", TestServer.send("PUT", DG + "/update-datagroups", "admin", null, null).body());
        // Payroll holds only a custom extension rule; Open data holds only predefined rule 2 at
        // its default.
        long payroll = createGroup("Payroll", "", "{\"dataRuleName\":\"Payslips\",\"noOfOccurrence\":1,\"subRuleTypeId\":4,\"extensionList\":[\"pay\"]}");
        long open = createGroup("Open data", "{\"dataRuleId\":2,\"noOfOccurrence\":5}", "");
        // A policy on custom group 102 whose only classification is Payroll.
        String policy = "{\"policy\":{\"policyName\":\"Finance DLP\",\"resourceID\":102,\"classificationIDs\":[" + payroll + "],"
                + "\"contentFileExtensions\":[],\"autoOverride\":false,\"autoClassify\":false,\"mailNotify\":false,\"watermarkEnabled\":false,"
                + "\"previewPaneRestriction\":false,\"guestBrowserRestriction\":false,\"incognitoBrowserRestriction\":false,"
                + "\"clipboardRestriction\":false,\"passwordFileRestriction\":false,\"emailClient\":\"none\"}}";
        HttpResponse<String> created = TestServer.send("POST", "/api/dlp/deployment/policies", "admin", "application/policyDetails.v1+json", policy);
        assertEquals(200, created.statusCode(), created.body());

        // scope: readonly sees only custom group 101, the policy is on 102
        assertEquals("false", TestServer.send("GET", DG + "/data-group-check?dataGroupId=" + payroll, "readonly", null, null).body());
        assertEquals("true", TestServer.send("GET", DG + "/data-group-check?dataGroupId=" + open, "readonly", null, null).body());
        assertEquals("true", TestServer.get(DG + "/data-group-check?dataGroupId=" + payroll).body());
        // Readonly cannot delete, view or summarise that group: each call answers 401.
        assertEquals(401, TestServer.send("DELETE", DG + "/data-group-details/" + payroll, "readonly", null, null).statusCode());
        assertEquals(401, TestServer.send("GET", DG + "/data-group-details/" + payroll, "readonly", null, null).statusCode());
        assertEquals(401, TestServer.send("GET", DG + "/data-group-summary?dataGroupId=" + payroll, "readonly", null, null).statusCode());

        // Admin's delete is refused with 400 while a policy uses the group, the message names the
        // custom group, and the row stays.
        HttpResponse<String> refused = TestServer.send("DELETE", DG + "/data-group-details/" + payroll, "admin", null, null);
        assertEquals(400, refused.statusCode());
        assertTrue(refused.body().contains("Finance Computers"), refused.body());
        assertEquals(1, count("SELECT COUNT(*) FROM DataGroup WHERE DATAGROUP_ID = ?", payroll));

        // every policy-linked group is written again
        long before = (Long) TestServer.query("SELECT LAST_MODIFIED FROM DataGroup WHERE DATAGROUP_ID = ?", payroll).get(0).get("LAST_MODIFIED");
        // Rewriting bumps Payroll's LAST_MODIFIED and logs one 40008 event for it; Open data,
        // which no policy holds, gets none.
        assertEquals("Policy Associated Data Groups Updated", TestServer.send("PUT", DG + "/update-datagroups", "admin", null, null).body());
        assertTrue((Long) TestServer.query("SELECT LAST_MODIFIED FROM DataGroup WHERE DATAGROUP_ID = ?", payroll).get(0).get("LAST_MODIFIED") > before);
        assertEquals(1, events(40008, "Payroll").size());
        assertEquals(0, events(40008, "Open data").size());
    }
}
