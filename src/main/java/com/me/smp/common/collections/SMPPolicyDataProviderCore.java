/*
 * Stamps a policy row with its last modification time and modifier through one update query,
 * reached through a lazily created shared instance.
 */
package com.me.smp.common.collections;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SMPPolicyDataProviderCore {

    private static SMPPolicyDataProviderCore smpPolicyDataProviderCore;
    private static final Logger LOGGER = Logger.getLogger(SMPPolicyDataProviderCore.class.getName());

    private SMPPolicyDataProviderCore() {
    }

    /**
     * Creates the single instance on the first call and returns that same object afterwards; the
     * private constructor leaves this as the only way to get one.
     */
    public static SMPPolicyDataProviderCore getInstance() {
        if (smpPolicyDataProviderCore == null) {
            smpPolicyDataProviderCore = new SMPPolicyDataProviderCore();
        }
        return smpPolicyDataProviderCore;
    }

    /**
     * Records when and by whom the policy was last modified.
     */
    public void updatePolicyMeta(Long policyId, Long modifiedTime, Long modifiedBy) throws DataAccessException {
        UpdateQuery updateQuery = new UpdateQueryImpl("Policy");
        updateQuery.setUpdateColumn("MODIFIED_TIME", modifiedTime);
        updateQuery.setUpdateColumn("MODIFIED_BY", modifiedBy);
        // The update is limited to the row whose POLICY_ID equals policyId; the code checks no
        // count of updated rows, so an unknown id goes unnoticed here.
        updateQuery.setCriteria(new Criteria(Column.getColumn("Policy", "POLICY_ID"), policyId, 0));
        SyMUtil.getPersistence().update(updateQuery);
        // Logged only after update returns, so a DataAccessException skips this line and reaches
        // the caller.
        LOGGER.log(Level.FINE, "Policy {0} modified at {1} by {2}", new Object[]{policyId, modifiedTime, modifiedBy});
    }
}
