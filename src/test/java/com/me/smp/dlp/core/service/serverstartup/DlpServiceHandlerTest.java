/*
 * Starts one shared test server, then checks what DLP start-up left in the database, file system
 * and scheduler while the add-on is not purchased. It also drives the add-on service, host hook
 * registries, the DLP factory and licence changes through their public entry points. The database
 * and scheduler persist across tests, and the class sets no method order. So tests that switch
 * schedules on switch them off again before they end, because other tests assert they are
 * disabled. Changes to the current user and the product type are undone in finally blocks.
 */
package com.me.smp.dlp.core.service.serverstartup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.me.dc.server.addons.listener.handler.SecurityAddonListenerHandler;
import com.me.dc.server.factory.DLPApiFactoryProvider;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.customgroup.CGUsageModuleDetails;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.factory.AuthUtilAccessAPI;
import com.me.devicemanagement.framework.server.license.License;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.webclient.message.MessageProvider;
import com.me.smp.dlp.api.v1.service.DlpAddonService;
import com.me.smp.dlp.core.constants.DlpConstants;
import com.me.smp.dlp.core.filehandling.DLPMetaDataUtil;
import com.me.smp.testsupport.TestServer;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The start-up the launcher runs through DlpServiceHandler. */
class DlpServiceHandlerTest {

    @BeforeAll
    static void start() throws Exception {
        // Every test reads state produced by this start, so it must happen once before any of
        // them.
        TestServer.start();
    }

    @Test
    void startUpWritesDefaultsMovesKeywordFilesAndCreatesDisabledSchedules() throws Exception {
        List<Map<String, Object>> params = TestServer.query("SELECT PARAM_NAME, PARAM_VALUE FROM DLPCUSTOMERPARAMS WHERE CUSTOMER_ID = 1 ORDER BY PARAM_NAME");
        // Rows come back sorted by PARAM_NAME, so the joined string has a fixed order.
        // WINDOWS_CUSTOM_APPS_POPULATED is left out of the comparison, and the other three names
        // must match their default values. If no row is left, get() on the empty reduce result
        // throws NoSuchElementException instead of failing the assertion.
        assertEquals("delayInterval=250 emailAuditConsent=0 installBrowserExt=0",
                params.stream().filter(r -> !"WINDOWS_CUSTOM_APPS_POPULATED".equals(r.get("PARAM_NAME")))
                        .map(r -> r.get("PARAM_NAME") + "=" + r.get("PARAM_VALUE")).reduce((a, b) -> a + " " + b).get());
        // Exactly one archive settings row must exist for customer 1.
        assertEquals(1, TestServer.query("SELECT * FROM ArchiveSettings WHERE CUSTOMER_ID = 1").size());

        // The keyword file is expected under the client-data global resources folder of the web
        // application root. The old keyword folder under conf must be gone entirely, not just
        // emptied.
        File moved = new File(TestServer.home(), "webapps/DesktopCentral/client-data/dlp-global-resources/KeywordFiles/confidential-markings.txt");
        assertTrue(moved.isFile());
        assertFalse(new File(TestServer.home(), "conf/DLP/KeywordFiles").exists());

        // The add-on is not purchased, so the schedules exist but stay disabled.
        assertTrue(ApiFactoryProvider.getSchedulerAPI().isScheduleCreated("DLPPolicyStatusUpdateTask"));
        assertFalse(ApiFactoryProvider.getSchedulerAPI().isScheduleEnabled("DLPPolicyStatusUpdateTask"));
    }

    @Test
    void signedInAdministratorListsDataGroups() throws Exception {
        // TestServer.get must get 200 on the data-group list, while the same path sent through
        // send with a null user is refused with 401.
        assertEquals(200, TestServer.get("/api/dlp/data-classification/data-group/data-groups").statusCode());
        assertEquals(401, TestServer.send("GET", "/api/dlp/data-classification/data-group/data-groups", null, null, null).statusCode());
    }

    /**
     * Runs one update statement with positional parameters: params[0] binds to placeholder 1,
     * params[1] to placeholder 2, and so on. Try-with-resources closes the statement and
     * connection even when executeUpdate throws, and the SQL exception then fails the test.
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
    void addonRequestsAreRefusedWithoutPurchaseAndTheirParametersDropped() throws Exception {
        // MERGE with KEY (PARAM_NAME) inserts each flag or overwrites the existing row of that
        // name, so both flags are seeded whatever an earlier test left.
        exec("MERGE INTO DLPPARAMS (PARAM_NAME, PARAM_VALUE) KEY (PARAM_NAME) VALUES ('enabledlpaddon', '1'), ('dlpAddonStatusChange', '1')");
        // handleOrg runs with the add-on still unpurchased, and the query below expects both
        // seeded flags to have been removed.
        new DlpServiceHandler().handleOrg();
        assertTrue(TestServer.query("SELECT * FROM DLPPARAMS WHERE PARAM_NAME IN ('enabledlpaddon', 'dlpAddonStatusChange')").isEmpty());
        assertFalse(CustomerInfoUtil.isDLPAddonEnabled());
        // A known but unpurchased add-on name and an unknown name get different refusal messages.
        assertEquals("EndpointDLP Addon is not purchased", new DlpAddonService().enableAddon("EndpointDLP", 1));
        assertEquals("Invalid Addon Name Provided", new DlpAddonService().enableAddon("Other", 1));
        for (String task : DlpConstants.SCHEDULE_TASKS) {
            assertFalse(ApiFactoryProvider.getSchedulerAPI().isScheduleEnabled(task), task);
        }
        // runScheduleNow returns false for a disabled schedule instead of running it.
        assertFalse(ApiFactoryProvider.getSchedulerAPI().runScheduleNow(DlpConstants.DLP_POLICY_STATUS_UPDATOR));
        // Settings JSONs are written only where the add-on applies.
        assertFalse(new File(DLPMetaDataUtil.getInstance().getJsonPathForGlobalSettings(1L), "dlp-globalsetting.json").exists());
    }

    @Test
    void hostHooksAnswerThroughTheirRegistries() throws Exception {
        // Sets the current user with the DLP_Read role for the hook calls below. The finally block
        // clears it so it does not carry into other tests, even when an assertion fails.
        AuthUtilAccessAPI.setCurrentUser(new DCUser(1L, 1L, "admin", 1L, Arrays.asList("DLP_Read")));
        try {
            // Custom group usage view: the DLP entry for a group no data group uses.
            List<CGUsageModuleDetails> usage = CustomGroupUtil.getInstance().getCGUsageDetails(101L);
            assertEquals(1, usage.size());
            assertEquals("Endpoint DLP", usage.get(0).getDisplayName());
            assertEquals("DLPDeployedPoliciesForCG", usage.get(0).getViewName());

            // Console message: shown only for provisioning status 412.
            Row message = new Row("MsgContent");
            message.set("MSG_NAME", "DLP_ADDON_COMPONENT_INSTALLATION_FAILED");
            message.set("MSG_TITLE", "dlp.msg.addon.component.install.failed.title");
            message.set("MSG_CONTENT", "dlp.msg.addon.component.install.failed.content");
            // Before any provisioning status is stored, the provider returns null, so no message
            // is shown.
            assertEquals(null, MessageProvider.getInstance().getMessage(message, 1L, null, null));
            // Stores status 412 under a key ending in the same customer id 1 that getMessage
            // receives. The row is left in place after the test.
            exec("MERGE INTO UESParams (PARAM_NAME, PARAM_VALUE) KEY (PARAM_NAME) VALUES ('meagent_prov_status_1', '412')");
            Map shown = MessageProvider.getInstance().getMessage(message, 1L, null, null);
            // The title's {0} placeholder must have been filled in, and the content must name the
            // add-on.
            assertFalse(shown.get("title").toString().contains("{0}"));
            assertTrue(shown.get("content").toString().contains("EndpointDLP"), shown.toString());
        } finally {
            AuthUtilAccessAPI.clearCurrentUser();
        }
        // Add-on resource query: managed Windows computers with the security agent.
        SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedComputer"));
        query = SecurityAddonListenerHandler.getAddonResourceQuery("EndpointDLP", query, -1);
        // The expected tables are compared as an ordered List, so the add-on query must list the
        // security table and then the computer table after the base table.
        assertEquals(Arrays.asList(new Table("ManagedComputer"), new Table("SecurityManagedResource"), new Table("Computer")), query.getTableList());
    }

    @Test
    void otherModulesSwitchSchedulesAndDeletePoliciesThroughTheFactory() throws Exception {
        // Policy 950 gets the DLP policy type and is linked to customer 1, the customer passed to
        // deleteDLPPolicy. It must be gone from Policy once the call returns true.
        exec("INSERT INTO Policy (POLICY_ID, POLICY_NAME, POLICY_TYPE, PLATFORM_ID) VALUES (950, 'gone', 'DataLossPrevention', 1)");
        exec("INSERT INTO PolicyToCustomerRel (POLICY_ID, CUSTOMER_ID) VALUES (950, 1)");
        assertTrue(DLPApiFactoryProvider.getDLPApiFactory().deleteDLPPolicy(Arrays.asList(950L), 1L));
        assertTrue(TestServer.query("SELECT * FROM Policy WHERE POLICY_ID = 950").isEmpty());

        // The crawler sync schedule follows the flag both ways, and ending with false leaves the
        // schedules disabled for the other tests.
        DLPApiFactoryProvider.getDLPApiFactory().changeDlpSchedulerState(true);
        assertTrue(ApiFactoryProvider.getSchedulerAPI().isScheduleEnabled(DlpConstants.DLP_CRAWLER_SYNC_TASK));
        DLPApiFactoryProvider.getDLPApiFactory().changeDlpSchedulerState(false);
        assertFalse(ApiFactoryProvider.getSchedulerAPI().isScheduleEnabled(DlpConstants.DLP_CRAWLER_SYNC_TASK));
    }

    @Test
    void licenceMigrateEnablesSchedulesAndResetDisablesThem() throws Exception {
        // Properties file read after each licence change; only its PATCH_SCAN entry is checked.
        File postInstall = new File(TestServer.home(), "agent-settings/1-post-install.properties");
        try {
            // Moving to Professional without a product change enables the schedules, sets
            // dlp_ro_disabled to true and writes PATCH_SCAN=false.
            LicenseProvider.getInstance().changeLicense(new License("Professional", null), new JSONObject().put("isProductChanged", false));
            assertTrue(ApiFactoryProvider.getSchedulerAPI().isScheduleEnabled(DlpConstants.DLP_EVENT_REPORT_CLEANUP));
            assertEquals("true", TestServer.query("SELECT PARAM_VALUE FROM SyMParameter WHERE PARAM_NAME = 'dlp_ro_disabled'").get(0).get("PARAM_VALUE"));
            assertTrue(new String(Files.readAllBytes(postInstall.toPath())).contains("PATCH_SCAN=false"));

            // A reset without a product change does nothing.
            LicenseProvider.getInstance().changeLicense(new License("Free", null), new JSONObject().put("isProductChanged", false));
            assertTrue(ApiFactoryProvider.getSchedulerAPI().isScheduleEnabled(DlpConstants.DLP_EVENT_REPORT_CLEANUP));
            // With isProductChanged true, the Free licence resets everything. Each task in
            // SCHEDULE_TASKS is disabled, dlp_ro_disabled goes back to false and PATCH_SCAN to
            // true.
            LicenseProvider.getInstance().changeLicense(new License("Free", null), new JSONObject().put("isProductChanged", true));
            for (String task : DlpConstants.SCHEDULE_TASKS) {
                assertFalse(ApiFactoryProvider.getSchedulerAPI().isScheduleEnabled(task), task);
            }
            assertEquals("false", TestServer.query("SELECT PARAM_VALUE FROM SyMParameter WHERE PARAM_NAME = 'dlp_ro_disabled'").get(0).get("PARAM_VALUE"));
            assertTrue(new String(Files.readAllBytes(postInstall.toPath())).contains("PATCH_SCAN=true"));
        } finally {
            // Restores the Free product type whatever the assertions did, so the edition does not
            // carry into other tests.
            LicenseProvider.setProductType("Free");
        }
    }
}
