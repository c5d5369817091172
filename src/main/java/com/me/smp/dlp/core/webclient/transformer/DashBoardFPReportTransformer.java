/*
 * Fills the "FPCB" column of the "FalsePositiveReport" view with a per-resource count. The counts
 * are read from a map that an earlier step placed on the request under "countFPCB", keyed by the
 * row's resource id. The parent renders each cell first, and all other columns are left as the
 * parent set them.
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

public class DashBoardFPReportTransformer extends NewViewRolecheckerTransformer {
    
    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");

    public void renderCell(TransformerContext tableContext) {
        String columnAlias = null;
        try {
            // The parent must run first so its "VALUE" exists and can be replaced below.
            super.renderCell(tableContext);
            columnAlias = tableContext.getPropertyName();
            HashMap columnProperties = tableContext.getRenderedAttributes();
            ViewContext viewCtx = tableContext.getViewContext();
            HttpServletRequest srvRequest = viewCtx.getRequest();
            String viewName = viewCtx.getUniqueId();
            if (viewName.equals("FalsePositiveReport") && columnAlias.equals("FPCB")) {
                Long groupId = (Long) tableContext.getAssociatedPropertyValue("Resource.RESOURCE_ID");
                // A request without this attribute leads to a NullPointerException on the lookup.
                // The catch logs it, leaving the parent's rendering in place.
                Map<Long, Integer> countFPCB = (Map<Long, Integer>) srvRequest.getAttribute("countFPCB");
                Integer count = countFPCB.get(groupId);
                // Only a positive count is shown as the Integer itself. No entry, 0 or below gives
                // the string "0". For example, 3 gives 3 and a null gives "0".
                if (count != null && count > 0)
                    columnProperties.put("VALUE", count);
                else
                    columnProperties.put("VALUE", "0");
            }
        } catch (Exception e) {
            // columnAlias stays null if the exception happened before the property name was read.
            LOGGER.log(Level.WARNING, "DashBoardFPReportTransformer : renderCell :" +
                    " Exception occured while rendering cell :{0} : {1} ", new Object[]{columnAlias, e});
        }
    }
}
