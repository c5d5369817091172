/*
 * Builds one data set in @BeforeAll through the module's REST resources and agent servlet. The
 * tests then check how the web client reads it back: views and API views with their filters and
 * sorting, filter values, charts, column hiding and tabs. Two data groups, policies for custom
 * groups 101 and 102, and events for resources 11 and 13 are created once and shared by every
 * test, so each expected count is traced from makeData. Requests go as admin or readonly, and
 * readonly's scope is group 101 and computer 11 alone.
 */
package com.me.smp.dlp.core.webclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.smp.dlp.core.integration.DlpAddonHandler;
import com.me.smp.testsupport.TestServer;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The host web client's views, API views, filters, charts and tabs, on data made through the module's
 * REST resources (data groups, policies of custom groups 101 and 102) and its agent servlet (events).
 */
class DlpWebClientJobsTest {

    @BeforeAll
    static void makeData() throws Exception {
        TestServer.start();
        // Sales data gets two rules (rule 1 once, rule 2 with three occurrences) and Finance data
        // one, which gives the RULE_COUNT values 1 and 2 checked later. Sales is created first,
        // and its summary link ends in /1.
        for (String name : new String[]{"Sales", "Finance"}) {
            assertEquals(200, TestServer.send("POST", "/api/dlp/data-classification/data-group/data-group-details", "admin",
                    "application/dataGroupDetail.v1+json", "{\"dataGroupDetail\":{\"dataGroupName\":\"" + name + " data\",\"dataGroupDescription\":\""
                            + name + "\",\"dataRuleDetails\":[{\"dataRuleId\":1,\"noOfOccurrence\":1}" + (name.equals("Sales") ? ",{\"dataRuleId\":2,\"noOfOccurrence\":3}" : "")
                            + "]}}").statusCode());
        }
        // Group 101's policy lists classifications 1 and 2 plus the two NEW_DEVICES entries; group
        // 102's lists classification 2 and only the shared printer with deviceInstanceID 2. One
        // classification in both policies and one in a single policy give the CGCOUNT values 2 and
        // 1 in the rules report.
        for (long cg : new long[]{101, 102}) {
            String policy = "{\"policy\":{\"actionType\":1,\"resourceID\":" + cg + ",\"autoOverride\":false,\"autoClassify\":true,\"mailNotify\":false,"
                    + "\"classificationIDs\":" + (cg == 101 ? "[1,2]" : "[2]") + ",\"contentFileExtensions\":[],\"browsers\":[],\"emailClient\":\"outlook\","
                    + "\"emailDomains\":[{\"emailDomainVal\":\"example.com\"}],\"webDomains\":[{\"webdomainVal\":\"intranet.example.com\"}],"
                    + "\"devices\":[{\"deviceInstanceID\":2,\"deviceInstancePath\":\"USBPRINT\\\\HPLASERJET\\\\0002\",\"parentDeviceInstance\":\"USB\\\\VID_03F0&PID_0517\\\\0002\",\"deviceTypeID\":37}"
                    + (cg == 101 ? NEW_DEVICES : "") + "],"
                    + "\"watermarkEnabled\":false,\"watermarkText\":\"\",\"emailAction\":1,\"fileUploadAction\":1,\"usbTransferAction\":1,\"printAction\":1,"
                    + "\"fileAccessAction\":1,\"screenCaptureAction\":0,\"previewPaneRestriction\":false,\"guestBrowserRestriction\":false,"
                    + "\"incognitoBrowserRestriction\":false,\"clipboardRestriction\":false,\"passwordFileRestriction\":false}}";
            assertEquals(200, TestServer.send("POST", "/api/dlp/deployment/policies", "admin", "application/policyDetails.v1+json", policy).statusCode());
        }
        // reading the policy back keeps the module's own rows of the devices the host does not know
        assertEquals(200, TestServer.send("GET", "/api/dlp/deployment/policies/101", "admin", null, null).statusCode());
        // Two rows: the two NEW_DEVICES entries, which carry no deviceInstanceID; the shared
        // printer is not among them.
        assertEquals(2, TestServer.query("SELECT * FROM DLPDevices").size());
        // Events come in through the agent servlet, which needs the purchased add-on (test-only state).
        LicenseProvider.setAddOnPurchased("EndpointDLP", true);
        CustomerInfoUtil.setIsDLPAddonEnabledProperty("true");
        long now = System.currentTimeMillis();
        // Each resource gets three old-format events, and resource 13 gets a fourth one with
        // justification 3. One email event each follows, so 3 + 4 + 1 + 1 = 9 events in all, the
        // row count expected later for an unusable actionFilter.
        for (long resource : new long[]{11, 13}) {
            String events = "{\"resourceID\":" + resource + ",\"eventList\":["
                    + oldEvent(4, "dave", 7, now, ",\"printerType\":1,\"deviceInstanceId\":\"USB-PRN-2\"") + ","
                    + oldEvent(64, "erin", 3, now, ",\"App\":\"C:\\\\Apps\\\\word.exe\",\"justificationID\":2,\"customJustificationInfo\":\"client asked\"") + ","
                    + oldEvent(8, "frank", 0, now, ",\"hostname\":\"files.example.net\"")
                    + (resource == 13 ? "," + oldEvent(64, "gail", 3, now, ",\"App\":\"C:\\\\Apps\\\\excel.exe\",\"justificationID\":3") : "") + "]}";
            assertEquals(200, agent("dlp-scan-data", resource, events));
            // The subject is a single space, which the EmailDLP view renders as --; one email
            // event per resource gives that view its two rows.
            events = "{\"resourceID\":" + resource + ",\"eventList\":[{\"eventType\":16,\"eventData\":{\"userDetails\":{\"userName\":\"fred\"},\"policyDetails\":{\"actionTaken\":8},\"timestamp\":" + now
                    + ",\"nonWorkDomains\":[\"mail.example.org\"],\"from\":\"fred@example.com\",\"to\":[\"z@example.org\"],\"subject\":\" \",\"body\":\"b\","
                    + "\"attachments\":[{\"name\":\"plan.docx\"}],\"sensitiveDataMatched\":[{\"metaData\":{\"location\":\"C:/docs/fred.docx\",\"fileExtensionInName\":\"docx\"},"
                    + "\"classification\":{\"contentMatch\":{\"matchedRules\":[{\"labelId\":1,\"regexMatches\":[{\"ruleId\":1,\"matchCount\":3},{\"ruleId\":2,\"matchCount\":1}]}]}}}]}}]}";
            assertEquals(200, agent("dlp-event-data", resource, events));
            // Both resources report 4 files in category 1 and 3 in category 2. So the admin pie
            // sums them to 8 and 6, while readonly, seeing resource 11 only, gets 4 and 3.
            assertEquals(200, agent("content-distribution-data", resource, "{\"resourceID\":" + resource + ",\"resourceLabelledFileCount\":7,"
                    + "\"labelIdDistribution\":[{\"labelID\":1,\"categoryIdDistribution\":[{\"categoryID\":1,\"categoryFileCount\":4},{\"categoryID\":2,\"categoryFileCount\":3}]}]}"));
        }
        LicenseProvider.setAddOnPurchased("EndpointDLP", false);
    }

    // a USB disk and a USB printer the host has not seen
    static final String NEW_DEVICES = ",{\"deviceInstancePath\":\"USBSTOR\\\\DISK&VEN_KINGSTON&PROD_DT\\\\0003\",\"parentDeviceInstance\":\"USB\\\\VID_0951&PID_1666\\\\0003\",\"deviceTypeID\":5},"
            + "{\"deviceInstancePath\":\"USBPRINT\\\\BROTHER\\\\0004\",\"parentDeviceInstance\":\"USB\\\\VID_04F9&PID_0042\\\\0004\",\"deviceTypeID\":37}";

    /**
     * Builds one old-format event. extra is appended inside fileEventInfo right after the
     * timestamp, so it must start with a comma or be empty. The file path is C:/docs/<user>.xlsx,
     * which is where a report's FILE_NAME of <user>.xlsx comes from.
     */
    static String oldEvent(long eventType, String user, long actionTaken, long time, String extra) {
        return "{\"eventType\":" + eventType + ",\"userLoggedIn\":\"" + user + "\",\"fileEventInfo\":{\"actionTaken\":" + actionTaken + ",\"timestamp\":" + time + extra
                + "},\"filesInfo\":[{\"aboutFile\":{\"filePath\":\"C:/docs/" + user + ".xlsx\",\"fileFormatHeader\":\"xls\",\"fileFormatMeta\":\"xlsx\"},\"matchReason\":2,"
                + "\"fileContentInfo\":{\"labelId\":1,\"allMatchedRules\":[{\"labelId\":1,\"triplets\":[{\"rules\":[{\"ruleId\":1,\"occurenceCount\":2}]}]}]}}]}";
    }

    static int agent(String action, long resource, String body) throws Exception {
        // Posts as an anonymous caller (null user), with the action and resource id in the query
        // string, and returns only the status code.
        return TestServer.send("POST", "/dlp/agent?actionToCall=" + action + "&resourceid=" + resource, null, "application/json", body).statusCode();
    }

    static JSONObject get(String path, String user) throws Exception {
        // Any status other than 200 fails with the path and response body in the message;
        // otherwise the body is parsed as one JSON object.
        HttpResponse<String> response = TestServer.send("GET", path, user, null, null);
        assertEquals(200, response.statusCode(), path + ": " + response.body());
        return new JSONObject(response.body());
    }

    static JSONArray rows(String path) throws Exception {
        // Always reads as admin; tests that need another user call get directly.
        return get(path, "admin").getJSONArray("rows");
    }

    static List<Object> column(JSONArray rows, String name) {
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            // opt yields null for a row without the column, so a missing column shows up as null
            // entries rather than as an exception.
            values.add(rows.getJSONObject(i).opt(name));
        }
        return values;
    }

    @Test
    void viewsQueryThroughTheActionsAndRenderThroughTheTransformers() throws Exception {
        JSONArray policies = rows("/views/DLPDeployedPolicies");
        // Rows are ordered by group name by default. COUNT matches the number of classification
        // ids in each policy: one for group 102, whose members are the finance computers, and two
        // for 101.
        assertEquals(List.of("Finance Computers", "Sales Computers"), column(policies, "Resource.NAME"));
        assertEquals(List.of(1, 2), column(policies, "COUNT"));
        // _SB names the sort column and _SO=D sorts it descending, reversing the counts; _SO=A
        // below sorts ascending.
        assertEquals(List.of(2, 1), column(rows("/views/DLPDeployedPolicies?_SB=COUNT&_SO=D"), "COUNT"));
        JSONArray forCg = rows("/views/DLPDeployedPoliciesForCG?customGroupId=101");
        assertEquals(List.of("Finance data", "Sales data"), column(forCg, "DataGroup.DATAGROUP_NAME"));
        assertEquals("Waiting for agent", forCg.getJSONObject(0).get("DEPLOYED_STATUS"));
        assertTrue(forCg.getJSONObject(1).getJSONObject("PAYLOAD").getJSONObject("DataGroup.DATAGROUP_NAME")
                .getString("redirectLink").endsWith("/data-group/summary/1"));
        JSONArray members = rows("/views/DlpCGComputerSummary?customGroupId=102");
        assertEquals(List.of("WIN-FIN-01", "WIN-FIN-02"), column(members, "Resource.NAME"));
        assertEquals(List.of("In Progress", "In Progress"), column(members, "STATUS"));
        // system_count per custom group: the cid filter leaves two groups, the full list has
        // three, and readonly sees only its own.
        assertEquals(List.of(2, 4), column(rows("/views/CustomGroupDetailView?cid=13"), "system_count"));
        assertEquals(List.of(2, 2, 4), column(rows("/views/CustomGroupDetailView"), "system_count"));
        assertEquals(List.of(2), column(get("/views/CustomGroupDetailView", "readonly").getJSONArray("rows"), "system_count"));
        assertEquals(List.of(1, 2), column(rows("/views/DataGroupDetails?_SB=RULE_COUNT&_SO=A"), "RULE_COUNT"));
        assertEquals(List.of("WIN-FIN-01", "WIN-FIN-02"), column(rows("/views/DlpScanSystems?cgID=102"), "Resource.NAME"));
        assertEquals(2, rows("/views/DlpJustifications").length());

        // eventTypeFilter=2 with customGroupFilter=101 leaves a single event, a print on computer
        // 11, and its boundary type is rendered as text.
        JSONArray prints = rows("/views/EndpointActivityReport?eventTypeFilter=2&customGroupFilter=101");
        assertEquals(List.of("dave"), column(prints, "ResFileAudit.USER"));
        assertEquals("File Print", prints.getJSONObject(0).get("ResFileAudit.BOUNDARY_TYPE"));
        assertEquals("dave.xlsx", prints.getJSONObject(0).get("FILE_NAME"));
        // Resource 13 has two override events, but only one carries justification 2, so one
        // comment is returned.
        JSONArray overrides = rows("/views/OverrideAuditTemplate?justificationFilter=2&resourceFilter=13");
        assertEquals(List.of("client asked"), column(overrides, "ResBusinessOverride.OVERRIDE_COMMENT"));
        assertEquals(List.of("Self Override"), column(rows("/views/CorpBoundaryFalsePositiveDetails?cgID=101"), "ResFPCorporateBoundary.OVERRIDE_TYPE"));
        JSONArray mostOverrides = rows("/views/MostOverrideMachines");
        // The counts 2 and 1 match the two override events posted for resource 13 and the one for
        // resource 11.
        assertEquals(List.of("WIN-FIN-01", "WIN-SALES-01"), column(mostOverrides, "Resource.NAME"));
        assertEquals(List.of(2, 1), column(mostOverrides, "OverrideCount"));
        // The value comes from the deviceInstanceId posted with the print event.
        assertEquals(List.of("USB-PRN-2"), column(rows("/views/DlpCBfalsepositiveReport"), "BOUNDARYVALUE"));
        assertEquals(List.of(2, 2), column(rows("/views/DlpDCfalsepositiveReport"), "RESOURCECOUNT"));
        assertEquals(List.of("--", "--"), column(rows("/views/EmailDLP"), "EmailDLP.EMAIL_SUBJECT"));
        // Devices the DCM table knows stay out of DLPDevices; the new ones are listed.
        assertEquals(List.of("USBPRINT\\BROTHER\\0004"), column(rows("/views/DlpNetworkBoundaryReport?boundaryCategoryFilter=usbPrinters"), "VALUE"));
        assertEquals(List.of("USBSTOR\\DISK&VEN_KINGSTON&PROD_DT\\0003"), column(rows("/views/DlpNetworkBoundaryReport?boundaryCategoryFilter=devices"), "VALUE"));
        JSONArray rules = rows("/views/DlpNetworkRulesReport");
        assertEquals(List.of(2, 1), column(rules, "CGCOUNT"));
        assertEquals(List.of("Financial Information", "Personal Information"), column(rules, "DataClass.DATACLASS_NAME"));

        // Harmless mistakes the actions check for: no category -> no query; a group the user may not see -> refused.
        assertEquals(0, rows("/views/DlpNetworkBoundaryReport").length());
        assertEquals(403, TestServer.send("GET", "/views/DlpScanSystems?cgID=102", "readonly", null, null).statusCode());
        assertEquals(404, TestServer.send("GET", "/views/NoSuchView", "admin", null, null).statusCode());
    }

    @Test
    void columnsAreHiddenByRoleAndOnExport() throws Exception {
        // The Action column is kept for admin and dropped for readonly, and an export request gets
        // no columns at all.
        assertTrue(get("/views/DataGroupDetails", "admin").getJSONArray("columns").toList().contains("Action"));
        assertFalse(get("/views/DataGroupDetails", "readonly").getJSONArray("columns").toList().contains("Action"));
        assertFalse(get("/views/DLPDeployedPolicies", "readonly").getJSONArray("columns").toList().contains("Action"));
        assertEquals(0, get("/views/DLPDeployedPolicies?isExport=true", "admin").getJSONArray("columns").length());
    }

    @Test
    void apiViewsThroughTheViewController() throws Exception {
        // The justification is matched by its display text. Both resources posted that
        // justification with the same comment, which gives two rows.
        assertEquals(List.of("client asked", "client asked"), column(rows("/api/views/OverrideAuditTemplate?justificationMsg=Business%20requirement"), "ResBusinessOverride.OVERRIDE_COMMENT"));
        assertEquals(0, rows("/api/views/OverrideAuditTemplate?justificationMsg=Nothing").length());
        assertEquals(List.of("frank", "frank"), column(rows("/api/views/EndpointActivityTemplate?actionFilter=1"), "ResFileAudit.USER"));
        // A non-numeric actionFilter returns all 9 events posted in makeData.
        assertEquals(9, rows("/api/views/EndpointActivityTemplate?actionFilter=x").length());
        // readonly sees only its own computer's two events for this action.
        assertEquals(List.of("WIN-SALES-01", "WIN-SALES-01"), column(get("/api/views/EndpointActivityTemplate?actionFilter=2", "readonly").getJSONArray("rows"), "Resource.NAME"));
        assertEquals(List.of("Credit Card Number", "Email Address"), column(rows("/api/views/DlpNetworkRulesCv"), "DataRules.DATARULE_NAME"));
        // boundaryType 6 returns the printer event, while 8 returns nothing.
        assertEquals(List.of("USB-PRN-2"), column(rows("/api/views/NetworkCbFpsCv?boundaryType=6"), "ResFileAudit.BOUNDARY_VALUE"));
        assertEquals(0, rows("/api/views/NetworkCbFpsCv?boundaryType=8").length());
        assertEquals(2, rows("/api/views/NetworkDcFpsCv").length());
        assertEquals(List.of(2), column(rows("/api/views/NetworkEmailDomainsCv"), "CGCOUNT"));
        assertEquals(List.of("intranet.example.com"), column(rows("/api/views/NetworkWebDomainsCv"), "DLPWebDomains.WEB_DOMAIN_VAL"));
        // The USB printer list holds both the shared printer and the new one; the devices list
        // holds only the new disk.
        assertEquals(List.of("USBPRINT\\BROTHER\\0004", "USBPRINT\\HPLASERJET\\0002"), column(rows("/api/views/NetworkUsbPrinterCv"), "dcmTable.INSTANCE_PATH"));
        assertEquals(List.of("USBSTOR\\DISK&VEN_KINGSTON&PROD_DT\\0003"), column(rows("/api/views/NetworkDevicesCv"), "dcmTable.INSTANCE_PATH"));
        assertEquals(0, rows("/api/views/NetworkPrintersCv").length());
        assertEquals(0, rows("/api/views/NetworkProductsCv").length());
    }

    @Test
    void filtersAnswerTheirValues() throws Exception {
        JSONArray statuses = get("/filters/eventStatusFilter?viewID=18008", "readonly").getJSONArray("filterValues");
        // Status values arrive in the order 0, 4, 2, not sorted, and readonly may read them too.
        assertEquals(List.of(0, 4, 2), column(statuses, "value"));
        assertEquals(5, get("/filters/eventTypeFilter?viewID=18006", "admin").getJSONArray("filterValues").length());
        assertTrue(column(get("/filters/customGroupFilter?viewID=18006", "admin").getJSONArray("filterValues"), "value").containsAll(List.of(101, 102)));
        assertEquals("Business requirement", get("/filters/justificationFilter?viewID=18004", "admin").getJSONArray("filterValues").getJSONObject(0).get("displayName"));
        assertEquals(6, get("/filters/boundaryCategoryFilter?viewID=1", "admin").getJSONArray("filterValues").length());
        // Without a viewID the filter endpoint answers 404.
        assertEquals(404, TestServer.send("GET", "/filters/eventTypeFilter", "admin", null, null).statusCode());
    }

    @Test
    void chartsDrawStoredData() throws Exception {
        JSONObject pie = get("/charts/sensitive_content_distribution", "admin");
        JSONArray slices = pie.getJSONObject("seriesdata").getJSONArray("chartdata").getJSONObject(0).getJSONArray("data");
        assertEquals("[[\"Financial Information\",8],[\"Personal Information\",6]]", slices.toString());
        // readonly's scope is group 101: computer 11 alone
        assertEquals("[[\"Financial Information\",4],[\"Personal Information\",3]]", get("/charts/sensitive_content_distribution", "readonly")
                .getJSONObject("seriesdata").getJSONArray("chartdata").getJSONObject(0).getJSONArray("data").toString());
        // The axis label comes back as the literal template string, not filled in.
        assertEquals("[\"{{per(1)}}\"]", pie.getJSONObject("metadata").getJSONObject("axes").getJSONArray("label").toString());
        JSONObject bar = get("/charts/dlp_sensitive_events_count", "admin");
        // maxBandWidth is the string "20", not a number, and the bar chart carries four data
        // points.
        assertEquals("20", bar.getJSONObject("chart").getJSONObject("plot").getJSONObject("plotoptions").getJSONObject("bar").get("maxBandWidth"));
        assertEquals(4, bar.getJSONObject("seriesdata").getJSONArray("chartdata").getJSONObject(0).getJSONArray("data").length());
    }

    @Test
    void tabsOnlyOnALicensedEditionAndScheduledViewsRegistered() throws Exception {
        // On the Free edition, tabs are refused with 403 even for admin.
        assertEquals(403, TestServer.send("GET", "/tabs", "admin", null, null).statusCode());
        // Enterprise applies only inside the try, and finally restores Free so the other tests
        // keep the Free edition.
        LicenseProvider.setProductType("Enterprise");
        try {
            HttpResponse<String> tabs = TestServer.send("GET", "/tabs", "readonly", null, null);
            assertEquals(200, tabs.statusCode());
            assertEquals("Home", new JSONArray(tabs.body()).getJSONObject(0).get("tabID"));
        } finally {
            LicenseProvider.setProductType("Free");
        }
        // The handler's view list must include 18006 and 18008, the same view ids the filter test
        // passes.
        assertTrue(new DlpAddonHandler().getViewIdListToBeHandled().containsAll(List.of(18006L, 18008L)));
    }
}
