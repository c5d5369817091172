// Stand-in of the host server framework: custom groups within a scoped login's scope (host table LoginCustomGroupScope).
package com.me.dc.customgroup.core;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.HostTableUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Map;

public class CustomGroupCoreUtil {

    private static CustomGroupCoreUtil customGroupCoreUtil = null;

    private CustomGroupCoreUtil() {
    }

    public static CustomGroupCoreUtil getInstance() {
        if (customGroupCoreUtil == null) {
            customGroupCoreUtil = new CustomGroupCoreUtil();
        }
        return customGroupCoreUtil;
    }

    /** Resource rows (RESOURCE_ID, NAME) of the login's scope groups of the type whose name contains searchText. */
    public DataObject getCustomGroupListDOWithinTechScopeForScopedUser(String searchText, int groupType, Long loginId, Long userId) throws Exception {
        DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
        for (Map<String, Object> row : HostTableUtil.query("SELECT r.\"RESOURCE_ID\", r.\"NAME\" FROM \"RESOURCE\" r"
                + " JOIN \"CUSTOMGROUP\" cg ON cg.\"RESOURCE_ID\" = r.\"RESOURCE_ID\""
                + " JOIN \"LOGINCUSTOMGROUPSCOPE\" s ON s.\"CG_RESOURCE_ID\" = r.\"RESOURCE_ID\""
                + " WHERE s.\"LOGIN_ID\" = ? AND cg.\"GROUP_TYPE\" = ? AND LOCATE(LOWER(?), LOWER(r.\"NAME\")) > 0 ORDER BY r.\"NAME\"",
                loginId, groupType, searchText == null ? "" : searchText)) {
            Row resourceRow = new Row("Resource");
            resourceRow.set("RESOURCE_ID", HostTableUtil.toLong(row.get("RESOURCE_ID")));
            resourceRow.set("NAME", row.get("NAME"));
            dataObject.addRow(resourceRow);
        }
        return dataObject;
    }
}
