/*
 * Drives the repository sync end to end through the test server. syncAndWait starts a sync, checks
 * that a second start is refused while the first is running, then polls the detail endpoint until
 * the status leaves progress. The test runs a sync twice and checks the reported status, the
 * crawler params, the rows written and the rule-detail API. The second run's assertions rely on
 * the state the first run left behind.
 */
package com.me.smp.dataclassengine.api.v1.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.smp.testsupport.TestServer;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The repository sync against the sample repository in stubs/crs. */
class RepositorySyncJobTest {

    private static final String ENGINE = "/api/dlp/dataclassificationengine";

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    private static JSONObject syncAndWait() throws Exception {
        assertEquals("{\"status\":\"started\"}", TestServer.send("PUT", ENGINE + "/sync", "admin", null, null).body());
        // a second request while the first runs is not started again
        assertEquals("{\"status\":\"alreadyInProgress\"}", TestServer.send("PUT", ENGINE + "/sync", "admin", null, null).body());
        JSONObject detail = null;
        // Polls at most 120 times, 500 ms apart, which is about a minute; if the status never
        // leaves progress, the last progress detail is returned and the status asserts then fail.
        for (int i = 0; i < 120; i++) {
            detail = new JSONObject(TestServer.get(ENGINE + "/dlpSyncDetail").body());
            if (!"progress".equals(detail.getString("syncStatus"))) {
                break;
            }
            Thread.sleep(500);
        }
        return detail;
    }

    private static String staticParam(String name) throws Exception {
        List<Map<String, Object>> rows = TestServer.query("SELECT PARAM_VALUE FROM StaticCrawlerParams WHERE PARAM_NAME = ?", name);
        // A missing row yields null, so a param that was never written reads as null instead of
        // throwing.
        return rows.isEmpty() ? null : (String) rows.get(0).get("PARAM_VALUE");
    }

    @Test
    void syncAppliesTheAdditionalRulesAndReportsTheUndecodableModuleAsFailure() throws Exception {
        // Before any sync in this run, the detail endpoint already reports failure.
        assertEquals("failure", new JSONObject(TestServer.get(ENGINE + "/dlpSyncDetail").body()).getString("syncStatus"));

        JSONObject detail = syncAndWait();
        // the data-classifications module needs the placeholder key: no decoder, so the sync as a whole fails
        assertEquals("failure", detail.getString("syncStatus"));
        // JSONObject.get throws when the key is absent, so this line also checks that the key
        // exists.
        assertNotNull(detail.get("LastDlpSyncTime"));
        assertEquals("success", staticParam("DLP_ADDITIONAL_RULES_SYNC"));
        assertEquals("failure", staticParam("DLP_DATA_CLASS_SYNC"));
        // Passes when the running flag is unset (null) or holds anything other than true, so the
        // sync must not leave it set to true.
        assertTrue(!"true".equals(staticParam("DLP_DB_UPDATE_RUNNING")));

        // the sample repository's class, category and two rules are now predefined content
        assertEquals("Sample Identifiers", TestServer.query("SELECT DATACLASS_NAME FROM DataClass WHERE DATACLASS_ID = 99").get(0).get("DATACLASS_NAME"));
        assertEquals(2, TestServer.query("SELECT * FROM DataCategoryToRuleRel WHERE DATACATEGORY_ID = 900001").size());
        String rules = TestServer.get("/api/dlp/data-classification/data-rule/data-rules").body();
        assertTrue(rules.contains("\"ruleId\":900001") && rules.contains("\"ruleName\":\"Sample Project Code\""), rules);
        JSONObject rule = new JSONObject(TestServer.get("/api/dlp/data-classification/data-rule/data-rule-details/900001").body()).getJSONObject("dataRuleDetail");
        assertEquals("EMP-[0-9]{6}", rule.getJSONObject("regexSubRuleBean").getJSONArray("regexValueList").getString(0));
        assertEquals("employee", rule.getJSONObject("regexSubRuleBean").getJSONArray("dictionaryWordList").getString(0));

        // unchanged repository: the additional rules are up to date, nothing is added twice
        syncAndWait();
        // uptoDate for the unchanged module, together with exactly one regex row for rule 900001,
        // shows that the second run added nothing.
        assertEquals("uptoDate", staticParam("DLP_ADDITIONAL_RULES_SYNC"));
        assertEquals(1, TestServer.query("SELECT * FROM RegexRules WHERE DATARULE_ID = 900001").size());
    }
}
