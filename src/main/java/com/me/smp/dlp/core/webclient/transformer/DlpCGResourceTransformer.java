/*
 * Turns numeric status codes in the "STATUS" column of the "DlpCGComputerSummary" view into
 * localized status text. The parent renders first, then codes 3, 6 and 7 become the in-progress,
 * succeeded and failed messages. Any other code keeps the parent's value.
 */
package com.me.smp.dlp.core.webclient.transformer;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.webclient.authorization.NewViewRolecheckerTransformer;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DlpCGResourceTransformer extends NewViewRolecheckerTransformer {
    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");

    public void renderCell(TransformerContext tableContext) {
        String columnAlias = null;
        try {
            super.renderCell(tableContext);
            columnAlias = tableContext.getPropertyName();
            HashMap columnProperties = tableContext.getRenderedAttributes();
            Object presentValue = tableContext.getPropertyValue();
            ViewContext viewCtx = tableContext.getViewContext();
            String viewName = viewCtx.getUniqueId();
            if (viewName.equals("DlpCGComputerSummary") && columnAlias.equals("STATUS")) {
                // The value is parsed from its string form. A non-numeric value throws
                // NumberFormatException, which the catch logs, leaving the cell as the parent
                // rendered it.
                int status = Integer.parseInt(presentValue.toString());
                if (presentValue != null && (status == 3)) {
                    // For example, a stored "6" maps to the succeeded message. A code such as 5
                    // matches no branch, so "VALUE" is not touched.
                    columnProperties.put("VALUE", I18N.getMsg("dc.db.config.status.in_progress", new Object[0]));
                } else if (presentValue != null && (status == 6)) {
                    columnProperties.put("VALUE", I18N.getMsg("dc.db.config.status.succeeded", new Object[0]));
                } else if (presentValue != null && (status == 7)) {
                    columnProperties.put("VALUE", I18N.getMsg("dc.db.config.status.failed", new Object[0]));
                }
            }
        } catch (Exception e) {
            // Unlike the sibling transformers, this message carries only the exception and not the
            // column alias.
            LOGGER.log(Level.WARNING, "DlpCGResourceTransformer : renderCell :" +
                    " Exception occurred while rendering cell : \n {0}", new Object[]{e});
        }
    }
}
