// Stand-in of the host server framework: the customer's "All Managed Computers" custom group.
package com.adventnet.sym.server.admin;

import com.adventnet.sym.server.util.HostTableUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SoMCustomGroupingHandler {

    private static final Logger LOGGER = Logger.getLogger(SoMCustomGroupingHandler.class.getName());
    public static final String ALL_MANAGED_GROUP_NAME = "All Managed Computers";

    private SoMCustomGroupingHandler() {
    }

    /** The customer's custom group of the type named "All Managed Computers", or null when it has none. */
    public static Long getAllManagedGroupResourceId(Long customerId, int groupType) {
        try {
            return HostTableUtil.toLong(HostTableUtil.value("SELECT MIN(r.\"RESOURCE_ID\") FROM \"RESOURCE\" r JOIN \"CUSTOMGROUP\" cg ON cg.\"RESOURCE_ID\" = r.\"RESOURCE_ID\""
                    + " WHERE r.\"CUSTOMER_ID\" = ? AND cg.\"GROUP_TYPE\" = ? AND UPPER(r.\"NAME\") = UPPER(?)", customerId, groupType, ALL_MANAGED_GROUP_NAME));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "All managed group could not be read", e);
            return null;
        }
    }
}
