/*
 * Labels the override type column of the "CorpBoundaryFalsePositiveDetails" view after the parent
 * has rendered it. A self-overridden value shows the self override label, and an approval-pending
 * value shows the reported false positive label. Any other value, or a null, keeps the parent's
 * text.
 */
package com.me.smp.dlp.core.webclient.transformer;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.webclient.authorization.NewViewRolecheckerTransformer;
import com.me.smp.dlp.core.constants.DlpFalsePositiveConstants;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DlpFalsePositiveTransformer extends NewViewRolecheckerTransformer {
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
            // Both the view and the column must match, so the same column name in another view is
            // not touched.
            if (viewName.equals("CorpBoundaryFalsePositiveDetails") && columnAlias.equals("ResFPCorporateBoundary.OVERRIDE_TYPE")) {
                // The null checks prevent a NullPointerException from equals. Values are compared
                // with the constants in DlpFalsePositiveConstants.
                if(presentValue != null && presentValue.equals(DlpFalsePositiveConstants.SELF_OVERRIDDEN)){
                    columnProperties.put("VALUE", I18N.getMsg("smp.dlp.self.override", new Object[0]));
                }
                else if(presentValue != null && presentValue.equals(DlpFalsePositiveConstants.APPROVAL_PENDING)){
                    // Pending approval is shown with the same "smp.dlp.report.fp" key that the
                    // event transformers use for reported false positives.
                    columnProperties.put("VALUE", I18N.getMsg("smp.dlp.report.fp", new Object[0]));
                }
            }
        } catch (Exception e) {
            // The alias and the exception text are logged, and the parent's rendering is kept.
            LOGGER.log(Level.WARNING, "DlpFalsePositiveTransformer : renderCell :" +
                    " Exception occurred while rendering cell : {0} \n {1} ", new Object[]{columnAlias, e.toString()});
        }
    }
}
