/*
 * Formats cells of the "EmailDLP" view after the parent has rendered them. The event type column
 * maps event codes from DlpFalsePositiveConstants to localized labels. For a self override, the
 * label depends on whether the row carries a justification. The six email content columns show
 * "--" when their text is empty or only whitespace. Other columns and views are left unchanged.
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

public class DlpEventTransformer extends NewViewRolecheckerTransformer{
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
            if (viewName.equals("EmailDLP")){
                if(columnAlias.equals("EmailDLP.EVENT_TYPE")){
                    // equals is called on the cell value, so a null event type throws
                    // NullPointerException. The catch logs it and the parent's rendering remains.
                    if((presentValue.equals(DlpFalsePositiveConstants.OVERRIDE_SELF))){
                        // A self override that carries a justification is labelled a business
                        // override. Without one it is labelled a false-positive override.
                        if ((tableContext.getAssociatedPropertyValue("JUSTICATION_VALUE") != null)) {
                            columnProperties.put("VALUE", I18N.getMsg("smp.dlp.business.override", new Object[0]));
                        }
                        else {
                            columnProperties.put("VALUE", I18N.getMsg("smp.dlp.fp.override", new Object[0]));
                        }
                    }
                    else if(presentValue.equals(DlpFalsePositiveConstants.REPORT_FP)) {
                        columnProperties.put("VALUE", I18N.getMsg("smp.dlp.report.fp", new Object[0]));
                    }
                    else if(presentValue.equals(DlpFalsePositiveConstants.ALLOWED)) {
                        columnProperties.put("VALUE", I18N.getMsg("smp.dlp.allowed", new Object[0]));
                    }
                    else if(presentValue.equals(DlpFalsePositiveConstants.BLOCKED)) {
                        columnProperties.put("VALUE", I18N.getMsg("smp.dlp.blocked", new Object[0]));
                    }
                }
                else if (columnAlias.equals("EmailDLP.EMAIL_SUBJECT") || columnAlias.equals("EmailDLP.EMAIL_TO") || columnAlias.equals("EmailDLP.EMAIL_CC") || columnAlias.equals("EmailDLP.EMAIL_BCC") || columnAlias.equals("EmailDLP.EMAIL_BODY") || columnAlias.equals("EmailDLP.ATTACHMENTS")){
                    // Only a non-null value that trims to nothing is replaced. For example, "   "
                    // becomes "--", "Hello" is unchanged, and null is left as the parent set it.
                    if(presentValue != null && presentValue.toString().trim().isEmpty()){
                        columnProperties.put("VALUE", "--");
                    }
                }
            }
        } catch (Exception e) {
            // The column alias is logged with the exception text to show which cell failed.
            LOGGER.log(Level.WARNING, "DlpEventTransformer : renderCell :" +
                    " Exception occurred while rendering cell : {0} \n {1} ", new Object[]{columnAlias, e.toString()});
        }
    }
}
