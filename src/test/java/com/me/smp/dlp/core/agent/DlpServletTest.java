/*
 * Checks that, without the add-on purchased, an agent post to /dlp/agent is refused with 403 and a
 * refusal page and stores no audit rows.
 */
package com.me.smp.dlp.core.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.smp.testsupport.TestServer;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DlpServletTest {

    @BeforeAll
    static void start() throws Exception {
        // Only the server is started here; no add-on flag is set.
        TestServer.start();
    }

    @Test
    void agentPostIsRefusedWhileTheAddonIsNotPurchased() throws Exception {
        HttpResponse<String> response = TestServer.send("POST", "/dlp/agent?actionToCall=dlp-scan-data&resourceid=11", null, "text/plain", "{}");
        assertEquals(403, response.statusCode());
        assertTrue(response.body().contains("Request Refused"));
        // Counts every audit row, not one user's.
        assertEquals(0, TestServer.query("SELECT * FROM ResFileAudit").size());
    }
}
