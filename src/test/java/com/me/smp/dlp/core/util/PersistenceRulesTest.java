/*
 * Exercises the module's parameter helpers, login scope checks and policy lookups against the
 * shared test server's schema. Each test uses its own parameter names or the fixture groups 101
 * and 102, so no test depends on another running first.
 */
package com.me.smp.dlp.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.dc.common.api.utils.DCAPIException;
import com.me.smp.common.api.v1.service.SMPResourceService;
import com.me.smp.common.collections.SMPPolicyDataProvider;
import com.me.smp.testsupport.TestServer;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The persistence and scope rules the jobs rest on, through the module's own code against the real schema. */
class PersistenceRulesTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    @Test
    void parametersInsertThenUpdateOneRowAndMatchNamesWithoutCase() throws Exception {
        // The name is absent at first. The second update uses the upper-case form and must
        // overwrite the same row, leaving one row holding 180.
        assertNull(DlpParamUtil.getDlpParameter("retentionProbe"));
        DlpParamUtil.updateDlpParameter("retentionProbe", "90");
        DlpParamUtil.updateDlpParameter("RETENTIONPROBE", "180");
        assertEquals("180", TestServer.query("SELECT PARAM_VALUE FROM DLPPARAMS WHERE UPPER(PARAM_NAME) = 'RETENTIONPROBE'").get(0).get("PARAM_VALUE"));
        assertEquals(1, TestServer.query("SELECT * FROM DLPPARAMS WHERE UPPER(PARAM_NAME) = 'RETENTIONPROBE'").size());

        HashMap<Long, String> values = new HashMap<>();
        values.put(1L, "7");
        // Setting the value for all customers and then for customer 1 alone must still leave a
        // single row, holding 8.
        DlpParamUtil.updateDlpAllCustomerParam("probeDays", values);
        DlpParamUtil.updateDlpCustomerParam("probeDays", "8", 1L);
        assertEquals("8", DlpParamUtil.getDlpCustomerParamFromDB("probeDays", 1L));
        assertEquals(1, TestServer.query("SELECT * FROM DLPCUSTOMERPARAMS WHERE PARAM_NAME = 'probeDays'").size());
    }

    @Test
    void scopeOfALoginDecidesWhichCustomGroupsItMayUse() throws Exception {
        SMPResourceService service = SMPResourceService.getInstance();
        // isCGAccessible returns normally when access is allowed and throws DCAPIException when it
        // is not. Login 2 may use group 101 but not 102.
        service.isCGAccessible(1L, 102L, "EndpointDLP", false);
        service.isCGAccessible(2L, 101L, "EndpointDLP", true);
        assertThrows(DCAPIException.class, () -> service.isCGAccessible(2L, 102L, "EndpointDLP", true));
        assertEquals(Arrays.asList(101L), service.getLoginIdBasedCGList(2L, "EndpointDLP", false));
        assertTrue(service.isUserInRoleList(1L, Arrays.asList("DLP_Admin")));
        assertEquals(false, service.isUserInRoleList(2L, Arrays.asList("DLP_Admin")));
    }

    @Test
    void aGroupWithoutPolicyHasNoCollectionAndNoPolicy() throws Exception {
        Long collectionId = SMPPolicyDataProvider.getInstance().getCollectionIDAssociatedToGroup(101L, "DataLossPrevention");
        // A group without a collection is reported as a non-positive id rather than by an
        // exception.
        assertTrue(collectionId <= 0);
        assertTrue(SMPPolicyDataProvider.getInstance().getPolicyIDAssociatedToGroup(101L, "DataLossPrevention").isEmpty());
    }
}
