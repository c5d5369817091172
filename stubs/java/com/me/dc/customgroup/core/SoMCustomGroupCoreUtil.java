// Stand-in of the host server framework: custom-group membership and dynamic groups over the host's custom-group tables.
package com.me.dc.customgroup.core;

import com.adventnet.sym.server.util.HostTableUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A dynamic (criteria-based) group is a CustomGroup row with MEMBERSHIP_TYPE 2 in this stand-in.
 */
public class SoMCustomGroupCoreUtil {

    private static final Logger LOGGER = Logger.getLogger(SoMCustomGroupCoreUtil.class.getName());
    public static final int DYNAMIC_MEMBERSHIP_TYPE = 2;
    private static SoMCustomGroupCoreUtil soMCustomGroupCoreUtil = null;

    private SoMCustomGroupCoreUtil() {
    }

    public static SoMCustomGroupCoreUtil getInstance() {
        if (soMCustomGroupCoreUtil == null) {
            soMCustomGroupCoreUtil = new SoMCustomGroupCoreUtil();
        }
        return soMCustomGroupCoreUtil;
    }

    /** Group id -> group name of every custom group the computer is a member of. */
    public Map<Long, String> getAllCGIDsForComputerId(Long computerId) {
        Map<Long, String> groups = new LinkedHashMap<>();
        try {
            for (Map<String, Object> row : HostTableUtil.query("SELECT r.\"RESOURCE_ID\", r.\"NAME\" FROM \"CUSTOMGROUPMEMBERREL\" m"
                    + " JOIN \"RESOURCE\" r ON r.\"RESOURCE_ID\" = m.\"GROUP_RESOURCE_ID\" WHERE m.\"MEMBER_RESOURCE_ID\" = ?", computerId)) {
                groups.put(HostTableUtil.toLong(row.get("RESOURCE_ID")), (String) row.get("NAME"));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Groups of computer " + computerId + " could not be read", e);
        }
        return groups;
    }

    public static List<Long> getDynamicCGs() {
        List<Long> ids = new ArrayList<>();
        try {
            for (Map<String, Object> row : HostTableUtil.query("SELECT \"RESOURCE_ID\" FROM \"CUSTOMGROUP\" WHERE \"MEMBERSHIP_TYPE\" = ?", DYNAMIC_MEMBERSHIP_TYPE)) {
                ids.add(HostTableUtil.toLong(row.get("RESOURCE_ID")));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Dynamic groups could not be read", e);
        }
        return ids;
    }

    /** Deletes the customer's groups among the ids (members, extension and group rows go with the Resource row). */
    public void deleteDynamicCustomGroup(List<Long> customGroupIds, Long customerId) {
        for (Long cgId : customGroupIds) {
            try {
                HostTableUtil.update("DELETE FROM \"CUSTOMGROUPMEMBERREL\" WHERE \"GROUP_RESOURCE_ID\" = ?"
                        + " AND EXISTS (SELECT 1 FROM \"RESOURCE\" WHERE \"RESOURCE_ID\" = ? AND \"CUSTOMER_ID\" = ?)", cgId, cgId, customerId);
                HostTableUtil.update("DELETE FROM \"CUSTOMGROUPEXTN\" WHERE \"RESOURCE_ID\" = ?"
                        + " AND EXISTS (SELECT 1 FROM \"RESOURCE\" WHERE \"RESOURCE_ID\" = ? AND \"CUSTOMER_ID\" = ?)", cgId, cgId, customerId);
                HostTableUtil.update("DELETE FROM \"CUSTOMGROUP\" WHERE \"RESOURCE_ID\" = ?"
                        + " AND EXISTS (SELECT 1 FROM \"RESOURCE\" WHERE \"RESOURCE_ID\" = ? AND \"CUSTOMER_ID\" = ?)", cgId, cgId, customerId);
                HostTableUtil.update("DELETE FROM \"RESOURCE\" WHERE \"RESOURCE_ID\" = ? AND \"CUSTOMER_ID\" = ?", cgId, customerId);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Group " + cgId + " could not be deleted", e);
            }
        }
    }
}
