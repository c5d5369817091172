// Stand-in of the host server framework: finds the managed computer an agent request comes from.
package com.adventnet.sym.server.admin;

import com.adventnet.sym.server.util.HostTableUtil;
import com.me.dc.som.core.Computer;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SoMCoreUtil {

    private static final Logger LOGGER = Logger.getLogger(SoMCoreUtil.class.getName());
    private static SoMCoreUtil soMCoreUtil = null;

    private SoMCoreUtil() {
    }

    public static SoMCoreUtil getInstance() {
        if (soMCoreUtil == null) {
            soMCoreUtil = new SoMCoreUtil();
        }
        return soMCoreUtil;
    }

    /** Resource id of the customer's managed computer with that name and domain (case-insensitive), or 0 when unknown. */
    public Long getManagedCompResourceId(Computer computer) {
        try {
            Long resourceId = HostTableUtil.toLong(HostTableUtil.value("SELECT MIN(r.\"RESOURCE_ID\") FROM \"RESOURCE\" r JOIN \"MANAGEDCOMPUTER\" mc ON mc.\"RESOURCE_ID\" = r.\"RESOURCE_ID\""
                    + " WHERE r.\"RESOURCE_TYPE\" = 1 AND mc.\"MANAGED_STATUS\" = 61 AND r.\"CUSTOMER_ID\" = ? AND UPPER(r.\"NAME\") = UPPER(?) AND UPPER(r.\"DOMAIN_NETBIOS_NAME\") = UPPER(?)",
                    computer.getCustomerId(), computer.getComputerName(), computer.getDomainName()));
            return resourceId == null ? 0L : resourceId;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Computer " + computer.getComputerName() + " could not be looked up", e);
            return 0L;
        }
    }
}
