/*
 * Replaces the member count shown in the "system_count" column of the "CustomGroupDetailView"
 * table with a figure looked up per group. The figures come from a map that an earlier step stored
 * on the request under "cgMembersCount", keyed by resource id. The parent renders the cell first,
 * and every other column or view keeps what the parent produced.
 */
package com.me.smp.dlp.core.webclient.transformer;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.me.devicemanagement.framework.webclient.authorization.NewViewRolecheckerTransformer;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class CustomGroupTransformer extends NewViewRolecheckerTransformer {
    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");

    public void renderCell(TransformerContext tableContext) {
        String columnAlias = null;
        try {
            // The parent fills the rendered attributes first, so the "VALUE" written below
            // replaces the parent's value instead of being overwritten by it.
            super.renderCell(tableContext);
            columnAlias = tableContext.getPropertyName();
            HashMap columnProperties = tableContext.getRenderedAttributes();
            ViewContext viewCtx = tableContext.getViewContext();
            HttpServletRequest srvRequest = viewCtx.getRequest();
            String viewName = viewCtx.getUniqueId();
            if (viewName.equals("CustomGroupDetailView") && columnAlias.equals("system_count")) {
                Long groupId = (Long) tableContext.getAssociatedPropertyValue("Resource.RESOURCE_ID");
                // If the request carries no such map, the lookup below throws
                // NullPointerException; the catch logs it and the cell keeps the parent's value.
                Map<Long, Integer> cgMembersCount = (Map<Long, Integer>) srvRequest.getAttribute("cgMembersCount");
                Integer count = cgMembersCount.get(groupId);
                // A missing entry, zero or a negative count all show "0" as a string, while a
                // positive count stays an Integer. For example, a count of 7 shows 7, and an
                // absent group shows "0".
                if (count != null && count > 0)
                    columnProperties.put("VALUE", count);
                else
                    columnProperties.put("VALUE", "0");
            }
        } catch (Exception e) {
            // The alias is still null here if the failure came before the property name was read.
            LOGGER.log(Level.WARNING, "CustomGroupTransformer : renderCell :" +
                    " Exception occured while rendering cell :{0} : {1}", new Object[]{columnAlias, e});
        }
    }
}
