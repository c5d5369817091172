package com.me.smp.dlp.core.service.serverstartup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.testsupport.TestServer;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** H1: the start-up the launcher runs through DlpServiceHandler. */
class DlpServiceHandlerTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    @Test
    void startUpWritesDefaultsMovesKeywordFilesAndCreatesDisabledSchedules() throws Exception {
        List<Map<String, Object>> params = TestServer.query("SELECT PARAM_NAME, PARAM_VALUE FROM DLPCUSTOMERPARAMS WHERE CUSTOMER_ID = 1 ORDER BY PARAM_NAME");
        assertEquals("delayInterval=250 emailAuditConsent=0 installBrowserExt=0",
                params.stream().filter(r -> !"WINDOWS_CUSTOM_APPS_POPULATED".equals(r.get("PARAM_NAME")))
                        .map(r -> r.get("PARAM_NAME") + "=" + r.get("PARAM_VALUE")).reduce((a, b) -> a + " " + b).get());
        assertEquals(1, TestServer.query("SELECT * FROM ArchiveSettings WHERE CUSTOMER_ID = 1").size());

        File moved = new File(TestServer.home(), "webapps/DesktopCentral/client-data/dlp-global-resources/KeywordFiles/confidential-markings.txt");
        assertTrue(moved.isFile());
        assertFalse(new File(TestServer.home(), "conf/DLP/KeywordFiles").exists());

        // The add-on is not purchased, so the schedules exist but stay disabled.
        assertTrue(ApiFactoryProvider.getSchedulerAPI().isScheduleCreated("DLPPolicyStatusUpdateTask"));
        assertFalse(ApiFactoryProvider.getSchedulerAPI().isScheduleEnabled("DLPPolicyStatusUpdateTask"));
    }

    @Test
    void signedInAdministratorListsDataGroups() throws Exception {
        assertEquals(200, TestServer.get("/api/dlp/data-classification/data-group/data-groups").statusCode());
        assertEquals(401, TestServer.send("GET", "/api/dlp/data-classification/data-group/data-groups", null, null, null).statusCode());
    }
}
