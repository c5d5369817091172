/*
 * Drives the dashboard's onboarding-status and redirect-info endpoints over HTTP as the "admin"
 * and "readonly" logins, and checks that each login reads back its own stored state. The onboard
 * and banner helpers send a GET and fail on any status but 200, using the body as the message.
 * They then unwrap the response's wrapper object. The tests mix these calls with direct service
 * and parameter calls and with SQL on DLPUSERPARAMS.
 */
package com.me.smp.dlp.api.v1.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.me.devicemanagement.framework.server.factory.DemoUtilAPI;
import com.me.smp.dlp.api.v1.service.DlpOnboardService;
import com.me.smp.dlp.core.util.DlpParamUtil;
import com.me.smp.testsupport.TestServer;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The onboarding jobs through the started server's REST layer; the state is kept per user (DLPUSERPARAMS). */
class DlpOnboardJobsTest {

    static final String D = "/api/dlp/dashboard/";
    static final String ONBOARD = "application/getOnBoardStatus.v1+json";
    static final String REDIRECT = "application/getRedirectInfo.v1+json";

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    @Test
    void wizardIsDoneForTheUserWhoFinishedIt() throws Exception {
        // Map equality needs the exact key set, so the seeded admin status must carry all six
        // keys, with only onboardstatus and agentInstalled true.
        assertEquals(Map.of("onboardstatus", true, "id", 1, "dataRuleCreated", false, "policyDeployed", false,
                "policyTuning", false, "agentInstalled", true), onboard("admin"));
        HttpResponse<String> r = TestServer.send("PUT", D + "onboard-statuses/1", "admin", ONBOARD, "{\"onboardStatus\":{\"onboardstatus\":false}}");
        assertEquals(200, r.statusCode(), r.body());
        // Once the wizard is marked not done, the response holds only onboardstatus and id, and
        // the step flags drop out.
        assertEquals(Map.of("onboardstatus", false, "id", 1), onboard("admin"));
        assertEquals(true, onboard("readonly").get("onboardstatus"));
        assertEquals(List.of(Map.of("PARAM_NAME", "DLPUSERONBOARDED", "PARAM_VALUE", "true")),
                TestServer.query("SELECT PARAM_NAME, PARAM_VALUE FROM DLPUSERPARAMS WHERE USER_ID = 1"));
        // An onboard-status id other than 1 is answered with 400.
        assertEquals(400, TestServer.get(D + "onboard-statuses/2").statusCode());
    }

    @Test
    void wizardStepsFollowTheUsersOwnParams() throws Exception {
        // User id 2's params are set directly rather than over REST. The value "yes" still reads
        // back as onboarded, and policyTuning stays false because nothing here sets it.
        DlpOnboardService.getInstance().updateDGOnboardStatus(2L);
        DlpOnboardService.getInstance().updatePolicyOnboardStatus(2L);
        DlpParamUtil.updateDlpUserParam("DLPUSERONBOARDED", "yes", 2L);
        Map<String, Object> status = onboard("readonly");
        assertEquals(List.of(true, true, true, false), List.of(status.get("onboardstatus"), status.get("dataRuleCreated"),
                status.get("policyDeployed"), status.get("policyTuning")));
    }

    @Test
    void newProductBannerIsShownPerUserOnlyWhileThePromotionIsOn() throws Exception {
        assertEquals(List.of(false, false), List.of(banner("admin"), banner("readonly")));
        HttpResponse<String> r = TestServer.send("PUT", D + "redirect-info", "readonly", REDIRECT, "{\"redirectDetail\":{\"newProductOnboardStatus\":true}}");
        assertEquals(200, r.statusCode(), r.body());
        assertEquals(List.of(false, true), List.of(banner("admin"), banner("readonly")));
        // In demo mode the banner value reads true whatever is stored. The finally block switches
        // demo mode off so later steps see the stored values.
        DemoUtilAPI.setDemoMode(true);
        try {
            assertEquals(true, banner("admin"));
        } finally {
            DemoUtilAPI.setDemoMode(false);
        }
        // A truncated JSON body gets 400 and, as the next line checks, stores nothing.
        assertEquals(400, TestServer.send("PUT", D + "redirect-info", "admin", REDIRECT, "{\"redirectDetail\":").statusCode());
        assertEquals(false, banner("admin"));
        // With the global promotion parameter off, admin reads true without having stored it; this
        // parameter is not set back here.
        DlpParamUtil.updateDlpParameter("enableDlpPromotion", "false");
        assertEquals(true, banner("admin"));
    }

    static Map<String, Object> onboard(String user) throws Exception {
        HttpResponse<String> r = TestServer.send("GET", D + "onboard-statuses/1", user, null, null);
        assertEquals(200, r.statusCode(), r.body());
        // toMap yields Integer and Boolean values, so comparisons with Map.of literals such as id
        // 1 match by type.
        return new JSONObject(r.body()).getJSONObject("onboardStatus").toMap();
    }

    static Object banner(String user) throws Exception {
        HttpResponse<String> r = TestServer.send("GET", D + "redirect-info", user, null, null);
        assertEquals(200, r.statusCode(), r.body());
        return new JSONObject(r.body()).getJSONObject("redirectDetail").get("newProductOnboardStatus");
    }
}
