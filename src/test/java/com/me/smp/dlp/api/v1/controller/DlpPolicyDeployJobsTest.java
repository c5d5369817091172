/*
 * Exercises the deployment endpoints end to end: listing custom groups and file extensions, then
 * creating, viewing, editing and deleting a policy bound to one custom group. The results are
 * checked against database rows, the JSON files written under the server home's client-data
 * folder, and the deploy and on-demand requests recorded by ConfigHandlerCore and SMPUtil. Setup
 * creates two data groups whose ids the policies list as classificationIDs. policy assembles a
 * request body as text, and create posts it as admin with fixed options. delete drops a group's
 * policy and ignores the answer, so finally blocks can always clean up and other tests counting
 * rows start from none.
 */
package com.me.smp.dlp.api.v1.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.sym.server.config.ConfigHandlerCore;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupUtil;
import com.me.smp.common.util.SMPUtil;
import com.me.smp.testsupport.TestServer;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The policy jobs with the listeners they fire, the custom-group listener and configuration 2030. */
class DlpPolicyDeployJobsTest {

    private static final String BASE = "/api/dlp/deployment/";
    /**
     * Media type sent with every policy write and delete.
     */
    private static final String POLICY_TYPE = "application/policyDetails.v1+json";

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        // Each data-group POST must answer 200, or setup fails and no test in the class runs.
        for (String group : new String[]{"{\"dataGroupName\":\"PII\",\"dataRuleDetails\":[{\"dataRuleId\":1,\"noOfOccurrence\":2},{\"dataRuleId\":2,\"noOfOccurrence\":3}]}",
                "{\"dataGroupName\":\"SSN\",\"dataRuleDetails\":[{\"dataRuleId\":3,\"noOfOccurrence\":1}]}"}) {
            HttpResponse<String> response = TestServer.send("POST", "/api/dlp/data-classification/data-group/data-group-details", "admin",
                    "application/dataGroupDetail.v1+json", "{\"dataGroupDetail\":" + group + "}");
            assertEquals(200, response.statusCode(), response.body());
        }
    }

    /**
     * Builds the body by concatenation. dataGroups, emailDomains and extensions go in raw between
     * brackets, so callers pass comma-separated JSON fragments or "" for an empty array; for
     * example, dataGroups "1,2" gives "classificationIDs":[1,2]. A null policyId omits policyID,
     * as a create needs, while an edit passes the id. The Java escapes in the printer name decode
     * to the JSON value \\print01\HR. Other options are fixed, such as actionType 2, autoClassify
     * true and clipboardRestriction false, which the tests read back.
     */
    private static String policy(Long cgId, String name, Long policyId, String dataGroups, String emailDomains, long printAction, String extensions) {
        return "{\"policy\":{\"resourceID\":" + cgId + ",\"name\":\"" + name + "\"" + (policyId != null ? ",\"policyID\":" + policyId : "")
                + ",\"actionType\":2,\"autoOverride\":false,\"autoClassify\":true,\"mailNotify\":true,\"previewPaneRestriction\":true,"
                + "\"guestBrowserRestriction\":false,\"incognitoBrowserRestriction\":true,\"clipboardRestriction\":false,\"passwordFileRestriction\":true,"
                + "\"contentFileExtensions\":[" + extensions + "],\"classificationIDs\":[" + dataGroups + "],\"emailClient\":\"Microsoft Outlook\","
                + "\"emailDomains\":[" + emailDomains + "],\"webDomains\":[{\"webdomainVal\":\"intranet.example.com\"}],\"browsers\":[1,3],\"products\":[5],"
                + "\"devices\":[{\"deviceInstanceID\":1,\"deviceTypeID\":5}],\"networkPrinters\":[{\"printerName\":\"\\\\\\\\print01\\\\HR\"}],"
                + "\"watermarkText\":\"Confidential\",\"watermarkEnabled\":true,\"screenCaptureAction\":2,\"emailAction\":6,\"emailBJOverride\":true,"
                + "\"fileAccessAction\":1,\"fileUploadAction\":3,\"usbTransferAction\":6,\"printAction\":" + printAction + ",\"printBJOverride\":true}}";
    }

    /**
     * Posts a policy as admin with data groups 1 and 2, two email domains, print action 4 and
     * extension ids 2 and 7. It asserts 200 and returns the raw body holding the created "policy".
     */
    private static String create(long cgId, String name) throws Exception {
        HttpResponse<String> response = TestServer.send("POST", BASE + "policies", "admin", POLICY_TYPE,
                policy(cgId, name, null, "1,2", "{\"emailDomainVal\":\"example.com\"},{\"emailDomainVal\":\"corp.example.org\"}", 4,
                        "{\"fileExtensionID\":2},{\"fileExtensionID\":7}"));
        assertEquals(200, response.statusCode(), response.body());
        return response.body();
    }

    private static void delete(long cgId) throws Exception {
        // The response is ignored, so cleanup after a test that already deleted the policy (which
        // answers 500) does not fail.
        TestServer.send("DELETE", BASE + "policies/" + cgId, "admin", POLICY_TYPE, null);
    }

    private static List<Long> resourcePolicy(Object policyId) throws Exception {
        // Only rows with STATUS_ID 3 count, sorted ascending. Ids go through Number, so
        // List.of(11L, 12L) matches whatever integer type the database returns.
        return TestServer.query("SELECT RESOURCE_ID FROM ResourcePolicy WHERE POLICY_ID = ? AND STATUS_ID = 3 ORDER BY RESOURCE_ID", policyId)
                .stream().map(r -> ((Number) r.get("RESOURCE_ID")).longValue()).collect(Collectors.toList());
    }

    private static JSONObject json(String clientDataPath) throws Exception {
        // Paths are relative to the client-data/1 folder under the server home, for example
        // "dlp-resources/dlp-policy/7.json".
        return new JSONObject(Files.readString(new File(TestServer.home(), "webapps/DesktopCentral/client-data/1/" + clientDataPath).toPath()));
    }

    @Test
    void listsTheLoginsCustomGroupsAndTheFileExtensions() throws Exception {
        HttpResponse<String> all = TestServer.send("GET", BASE + "customgroups", "admin", null, null);
        assertEquals(200, all.statusCode());
        // every computer group of the customer, by name
        String groups = new JSONObject(all.body()).getJSONArray("customgroups").toList().stream()
                .map(g -> ((Map<?, ?>) g).get("customGroupName") + "=" + ((Map<?, ?>) g).get("customGroupID")).collect(Collectors.joining(","));
        assertTrue(groups.contains("Finance Computers=102,Sales Computers=101"), groups);
        // The readonly login is scoped to group 101 alone.
        JSONArray scoped = new JSONObject(TestServer.send("GET", BASE + "customgroups", "readonly", null, null).body()).getJSONArray("customgroups");
        assertEquals(1, scoped.length());
        assertEquals(101, scoped.getJSONObject(0).getLong("customGroupID"));
        // The lowercase search term still matches "Sales Computers".
        JSONArray searched = new JSONObject(TestServer.send("GET", BASE + "customgroups?searchStr=sales", "admin", null, null).body()).getJSONArray("customgroups");
        assertEquals(1, searched.length());
        assertEquals(101, searched.getJSONObject(0).getLong("customGroupID"));

        JSONArray extensions = new JSONObject(TestServer.send("GET", BASE + "file-extensions", "admin", null, null).body()).getJSONArray("fileExtensions");
        // Nine extensions are listed, with docx at index 1.
        assertEquals(9, extensions.length());
        assertEquals("docx", extensions.getJSONObject(1).getString("fileExtensionValue"));
    }

    @Test
    void createsEditsAndDeletesOneGroupPolicyWithItsFilesRowsAndConfiguration() throws Exception {
        // Clearing both recorders makes get(0) below refer to this test's request, and lets the
        // later size check count only this test's deploys.
        ConfigHandlerCore.clearDeployRequests();
        SMPUtil.clearOnDemandRequests();
        try {
            JSONObject created = new JSONObject(create(101, "Sales Computers")).getJSONObject("policy");
            long policyId = created.getLong("policyID");
            // stored policy, boundary and prevention rows
            Map<String, Object> details = TestServer.query("SELECT * FROM DLPPolicyDetails WHERE DLP_POLICY_ID = ?", policyId).get(0);
            // Boolean options are stored as 1 and 0.
            assertEquals(1, details.get("AUTO_CLASSIFY"));
            assertEquals(0, details.get("CLIPBOARD_RESTRICTION"));
            assertEquals(2, TestServer.query("SELECT * FROM DLPPolicyToClassificationRel WHERE DLP_POLICY_ID = ?", policyId).size());
            // The request's emailAction 6 is stored as 7 in LeakPrevention, while the summary in
            // another test reports 6.
            assertEquals(7L, TestServer.query("SELECT EMAIL_ACTION FROM LeakPrevention WHERE PREVENTION_ID = ?", details.get("PREVENTION_ID")).get(0).get("EMAIL_ACTION"));
            // the group's computers wait for the agent, who is called at once (action type 2)
            assertEquals(List.of(11L, 12L), resourcePolicy(policyId));
            // The first on-demand request carries 561 and the group's members 11 and 12.
            Object[] onDemand = SMPUtil.getOnDemandRequests().get(0);
            assertEquals(561, onDemand[0]);
            assertEquals(List.of(11L, 12L), onDemand[1]);
            // configuration 2030 holds the policy and targets the group
            Map<String, Object> config = TestServer.query("SELECT cd.CONFIG_ID, c.TARGET_TYPE, c.COLLECTION_NAME FROM CFGDataToPolicy cp JOIN ConfigData cd ON cd.CONFIG_DATA_ID = cp.CONFIG_DATA_ID"
                    + " JOIN CfgDataToCollection cc ON cc.CONFIG_DATA_ID = cd.CONFIG_DATA_ID JOIN Collection c ON c.COLLECTION_ID = cc.COLLECTION_ID WHERE cp.POLICY_ID = ?", policyId).get(0);
            assertEquals(2030, config.get("CONFIG_ID"));
            assertEquals(1, config.get("TARGET_TYPE"));
            // The collection is named "DlpConfig_" plus the group name.
            assertEquals("DlpConfig_Sales Computers", config.get("COLLECTION_NAME"));
            Properties deployed = ConfigHandlerCore.getDeployRequests().get(0);
            assertEquals(2030, deployed.get("configId"));
            assertEquals(List.of(11L, 12L), deployed.get("resourceIds"));
            // files: policy, boundary, prevention, collection
            JSONObject policyJson = json("dlp-resources/dlp-policy/" + policyId + ".json");
            assertEquals(2, policyJson.getJSONObject("dataGroupData").getJSONArray("dataGroups").length());
            assertEquals("pdf", policyJson.getJSONObject("policySettings").getJSONArray("extensionsToPerformContentScan").getJSONObject(1).getString("extensionValue"));
            JSONObject boundaryJson = json("dlp-resources/dlp-corpboundary/" + details.get("BOUNDARY_ID") + ".json");
            assertEquals("corp.example.org", boundaryJson.getJSONArray("emailDomains").getJSONObject(1).getString("emailDomainName"));
            // The boundary file holds the device's instance path, looked up from deviceInstanceID
            // 1 in the request.
            assertEquals("USBSTOR\\DISK&VEN_SANDISK&PROD_ULTRA\\0001", boundaryJson.getJSONArray("externalStorageDevices").getJSONObject(0).getString("deviceInstancePath"));
            assertEquals(4, json("dlp-resources/dlp-leakprevention/" + details.get("PREVENTION_ID") + ".json").getInt("filePrint"));
            // Only one Collection row exists at this point, so the first row's id locates that
            // collection's config-2030.json, whose first policy must be the one just created.
            long collectionId = json("collections/" + ((Number) TestServer.query("SELECT COLLECTION_ID FROM Collection").get(0).get("COLLECTION_ID")).longValue()
                    + "/config-2030.json").getJSONArray("policy").getJSONObject(0).getLong("policyID");
            assertEquals(policyId, collectionId);

            // a second policy on the same group is refused and stores nothing
            HttpResponse<String> second = TestServer.send("POST", BASE + "policies", "admin", POLICY_TYPE,
                    policy(101L, "Sales Computers", null, "1", "", 4, ""));
            // A second create on group 101 answers 500, and the boundary count staying at 1 shows
            // it left no partial rows.
            assertEquals(500, second.statusCode());
            assertTrue(second.body().contains("GroupID already mapped with policy"));
            assertEquals(1, TestServer.query("SELECT * FROM CorporateBoundary").size());

            // view
            JSONObject viewed = new JSONObject(TestServer.send("GET", BASE + "policies/101", "admin", null, null).body()).getJSONObject("policy");
            assertEquals(policyId, viewed.getLong("policyID"));
            assertEquals("Sales Computers", viewed.getString("name"));
            assertEquals(2, viewed.getJSONArray("emailDomains").length());
            assertEquals(4, viewed.getLong("printAction"));

            // edit with another policy id is refused; the right one changes rows, files and ResourcePolicy time
            HttpResponse<String> wrongId = TestServer.send("PUT", BASE + "policies/101", "admin", POLICY_TYPE,
                    policy(101L, "Sales Computers", policyId + 5, "1", "", 4, ""));
            assertEquals(500, wrongId.statusCode());
            assertTrue(wrongId.body().contains("not associated"));
            // an edit naming a data group that is gone fails and leaves the policy's groups as they were
            assertEquals(500, TestServer.send("PUT", BASE + "policies/101", "admin", POLICY_TYPE, policy(101L, "Sales Computers", policyId, "99999", "", 4, "")).statusCode());
            assertEquals(2, TestServer.query("SELECT * FROM DLPPolicyToClassificationRel WHERE DLP_POLICY_ID = ?", policyId).size());
            // Captured before the successful edit, so the edit can be checked to move the applied
            // time forward.
            Object appliedBefore = TestServer.query("SELECT APPLIED_TIME FROM ResourcePolicy WHERE RESOURCE_ID = 11").get(0).get("APPLIED_TIME");
            // The successful edit keeps data group 1 only, replaces the second email domain,
            // raises the print action to 6 and swaps the extensions for id 9.
            HttpResponse<String> edited = TestServer.send("PUT", BASE + "policies/101", "admin", POLICY_TYPE,
                    policy(101L, "Sales Computers", policyId, "1", "{\"emailDomainVal\":\"example.com\"},{\"emailDomainVal\":\"partner.example.net\"}", 6,
                            "{\"fileExtensionID\":9}"));
            assertEquals(200, edited.statusCode(), edited.body());
            assertEquals(List.of(1L), TestServer.query("SELECT DATAGROUP_ID FROM DLPPolicyToClassificationRel WHERE DLP_POLICY_ID = ?", policyId)
                    .stream().map(r -> ((Number) r.get("DATAGROUP_ID")).longValue()).collect(Collectors.toList()));
            // Print action 6 is written as filePrint 7, while 4 was written as 4.
            assertEquals(7, json("dlp-resources/dlp-leakprevention/" + details.get("PREVENTION_ID") + ".json").getInt("filePrint"));
            assertEquals("partner.example.net", json("dlp-resources/dlp-corpboundary/" + details.get("BOUNDARY_ID") + ".json")
                    .getJSONArray("emailDomains").getJSONObject(1).getString("emailDomainName"));
            policyJson = json("dlp-resources/dlp-policy/" + policyId + ".json");
            assertEquals(1, policyJson.getJSONObject("dataGroupData").getJSONArray("dataGroups").length());
            // With extension 9 alone the list has one entry, csv, at index 0.
            assertEquals("csv", policyJson.getJSONObject("policySettings").getJSONArray("extensionsToPerformContentScan").getJSONObject(0).getString("extensionValue"));
            assertEquals(List.of(11L, 12L), resourcePolicy(policyId));
            // The check is strictly greater, so the clock must have moved between create and edit.
            assertTrue((Long) TestServer.query("SELECT APPLIED_TIME FROM ResourcePolicy WHERE RESOURCE_ID = 11").get(0).get("APPLIED_TIME") > (Long) appliedBefore);
            // The create and this edit each added one deploy request; the refused calls added
            // none.
            assertEquals(2, ConfigHandlerCore.getDeployRequests().size());

            // delete removes policy, boundary, prevention, collection, files and ResourcePolicy rows
            assertEquals(204, TestServer.send("DELETE", BASE + "policies/101", "admin", POLICY_TYPE, null).statusCode());
            assertEquals(0, TestServer.query("SELECT * FROM Policy").size());
            assertEquals(0, TestServer.query("SELECT * FROM CorporateBoundary").size());
            assertEquals(0, TestServer.query("SELECT * FROM LeakPrevention").size());
            assertEquals(0, TestServer.query("SELECT * FROM Collection").size());
            assertEquals(0, TestServer.query("SELECT * FROM ResourcePolicy").size());
            assertFalse(new File(TestServer.home(), "webapps/DesktopCentral/client-data/1/dlp-resources/dlp-policy/" + policyId + ".json").exists());
            // A second delete finds no policy and answers 500 with that message.
            HttpResponse<String> again = TestServer.send("DELETE", BASE + "policies/101", "admin", POLICY_TYPE, null);
            assertEquals(500, again.statusCode());
            assertTrue(again.body().contains("No Policy associated"));
        } finally {
            // Runs even when an assertion fails, so no policy on group 101 is left behind for
            // other tests.
            delete(101);
        }
    }

    @Test
    void aGroupOutsideTheLoginsScopeIsRefused() throws Exception {
        HttpResponse<String> created = TestServer.send("POST", BASE + "policies", "readonly", POLICY_TYPE,
                policy(102L, "Finance Computers", null, "1", "", 4, ""));
        // Group 102 is outside readonly's scope, so create, view, delete and summary all answer
        // 401 and nothing is stored.
        assertEquals(401, created.statusCode());
        assertEquals(0, TestServer.query("SELECT * FROM CorporateBoundary").size());
        assertEquals(401, TestServer.send("GET", BASE + "policies/102", "readonly", null, null).statusCode());
        assertEquals(401, TestServer.send("DELETE", BASE + "policies/102", "readonly", POLICY_TYPE, null).statusCode());
        assertEquals(401, TestServer.send("GET", BASE + "summaries/102", "readonly", null, null).statusCode());
        // the computer check sits inside the try block: it answers as an internal error
        HttpResponse<String> computer = TestServer.send("GET", BASE + "resource-summaries?resourceId=13", "readonly", null, null);
        assertEquals(500, computer.statusCode());
        assertTrue(computer.body().contains("resource summary"));
        assertEquals(200, TestServer.send("GET", BASE + "resource-summaries?resourceId=11", "readonly", null, null).statusCode());
    }

    @Test
    void resourcePolicyFollowsTheGroupsMembers() throws Exception {
        try {
            long policyId = new JSONObject(create(102, "Finance Computers")).getJSONObject("policy").getLong("policyID");
            assertEquals(List.of(13L, 14L), resourcePolicy(policyId));
            // the host changes the members as when an administrator edits the group
            CustomGroupUtil.getInstance().modifyMembers(102L, new Long[]{11L, 12L}, new Long[]{13L});
            assertEquals(List.of(11L, 12L, 14L), resourcePolicy(policyId));
            assertEquals("Newly added device", TestServer.query("SELECT REMARKS FROM ResourcePolicy WHERE RESOURCE_ID = 11").get(0).get("REMARKS"));
            // The reverse call restores the original members 13 and 14.
            CustomGroupUtil.getInstance().modifyMembers(102L, new Long[]{13L}, new Long[]{11L, 12L});
            assertEquals(List.of(13L, 14L), resourcePolicy(policyId));
        } finally {
            delete(102);
        }
    }

    @Test
    void summariesShowTheStoredPolicyAndTheComputersStatus() throws Exception {
        try {
            long policyId = new JSONObject(create(101, "Sales Computers")).getJSONObject("policy").getLong("policyID");
            // a group with a policy leaves the list of unassociated groups (fetchCG 2)
            String unassociated = TestServer.send("GET", BASE + "customgroups?fetchCG=2", "admin", null, null).body();
            // fetchCG 2 lists only groups without a policy, so 102 stays and 101 drops out.
            assertTrue(unassociated.contains("\"customGroupID\":102") && !unassociated.contains("\"customGroupID\":101"), unassociated);
            // readonly sees only group 101, which now has a policy, so the list is empty;
            // comparing the exact string also fixes the JSON shape.
            assertEquals("{\"customgroups\":[]}", TestServer.send("GET", BASE + "customgroups?fetchCG=2", "readonly", null, null).body());
            // the agent reports the policy applied on one of the two computers (status 6)
            TestServer.query("SELECT 1 FROM FINAL TABLE (UPDATE ResourcePolicy SET STATUS_ID = 6 WHERE RESOURCE_ID = 12 AND POLICY_ID = ?)", policyId);
            HttpResponse<String> response = TestServer.send("GET", BASE + "summaries/101", "admin", null, null);
            assertEquals(200, response.statusCode(), response.body());
            JSONObject summary = new JSONObject(response.body()).getJSONObject("summary");
            assertEquals("Sales Computers", summary.getString("customGroupName"));
            assertEquals(2, summary.getInt("computers"));
            // One of the two computers at status 6 gives 1 / 2 = 50 percent.
            assertEquals(50, summary.getInt("deploymentProgress"));
            assertEquals("[\"example.com\",\"corp.example.org\"]", summary.getJSONArray("emailDomains").toString());
            // Browser ids 1 and 3 and product id 5 from the request come back as names.
            assertEquals("[\"Google Chrome\",\"Microsoft Edge\"]", summary.getJSONArray("webBrowsers").toString());
            assertEquals("[\"Microsoft Word\"]", summary.getJSONArray("workApplications").toString());
            assertEquals(3, summary.getJSONArray("categoryRules").length());
            // Reported as 6, although LeakPrevention stores 7.
            assertEquals(6, summary.getInt("emailAction"));
            assertTrue(summary.getBoolean("emailBJOverride"));
            assertEquals(4, summary.getInt("printAction"));

            response = TestServer.send("GET", BASE + "resource-summaries?resourceId=11", "admin", null, null);
            assertEquals(200, response.statusCode(), response.body());
            JSONObject computer = new JSONObject(response.body()).getJSONObject("resourceSummary");
            assertEquals("WIN-SALES-01", computer.getString("computerName"));
            assertEquals("10.0.0.11", computer.getString("ipAddress"));
            assertEquals("Local Office", computer.getString("remoteOffice"));
            // The expected group count is read from CustomGroupMemberRel rather than fixed, so it
            // follows the seeded memberships.
            assertEquals(TestServer.query("SELECT * FROM CustomGroupMemberRel WHERE MEMBER_RESOURCE_ID = 11").size(), computer.getInt("customGroupCount"));
            // The deployed time is the APPLIED_TIME of the computer's ResourcePolicy row.
            assertEquals(TestServer.query("SELECT APPLIED_TIME FROM ResourcePolicy WHERE RESOURCE_ID = 11").get(0).get("APPLIED_TIME"),
                    computer.getLong("policyLastDeployedTime"));
            // a computer with no policy has no deployed time
            JSONObject other = new JSONObject(TestServer.send("GET", BASE + "resource-summaries?resourceId=13", "admin", null, null).body()).getJSONObject("resourceSummary");
            assertEquals("WIN-FIN-01", other.getString("computerName"));
            // Computer 13 is in group 102, which has no policy here, so the field is JSON null.
            assertTrue(other.isNull("policyLastDeployedTime"));
        } finally {
            delete(101);
        }
    }
}
