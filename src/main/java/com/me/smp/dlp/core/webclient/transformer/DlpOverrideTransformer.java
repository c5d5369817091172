/*
 * Rewrites report cells for five audit and event views after the parent has rendered them. Views
 * outside that list keep the parent's output. Within the list, a series of independent blocks each
 * match one column alias, and some also match a subset of the views. The boundary type, file name,
 * file path and source type blocks apply to all five listed views. Because the aliases the blocks
 * test are all different, at most one block writes to a given cell. An exception in any block is
 * logged, and the cell keeps whatever was set before it.
 */
package com.me.smp.dlp.core.webclient.transformer;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.webclient.authorization.NewViewRolecheckerTransformer;
import com.me.smp.dlp.core.constants.DlpEventReportConstants;
import com.me.smp.dlp.core.constants.DlpFalsePositiveConstants;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FilenameUtils;

public  class DlpOverrideTransformer extends NewViewRolecheckerTransformer {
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
            // The list is rebuilt on every cell call; a view missing from it gets no changes
            // below.
            List<String> viewNames = Arrays.asList("OverrideAuditTemplate", "EndpointActivityReport", "SensitiveEventsView", "CorpBoundaryFalsePositiveDetails", "SensitiveFileAudit");
            if (viewNames.contains(viewName)) {
                // Only these three views show justification rewrites, and a null justification is
                // skipped.
                if ((viewName.equals("EndpointActivityReport") || viewName.equals("OverrideAuditTemplate") || viewName.equals("SensitiveEventsView"))
                        && columnAlias.equals("JUSTICATION_VALUE") && presentValue != null){
                    // The fixed choice "Others" is replaced by the free-text OVERRIDE_COMMENT of
                    // the same row. Any other justification keeps its stored text.
                    if(presentValue.equals("Others")){
                        columnProperties.put("VALUE", tableContext.getAssociatedPropertyValue("OVERRIDE_COMMENT"));
                    }
                }

                // The audit id shows where the file sits: no id gives the outside-perimeter label,
                // and any id, whatever its value, gives the within-perimeter label.
                if(viewName.equals("SensitiveFileAudit") && columnAlias.equals("WORK_AUDIT_ID")){
                   if (presentValue == null) {
                       columnProperties.put("VALUE", I18N.getMsg("smp.dlp.outside.perimeter", new Object[0]));
                   }
                   else{
                       columnProperties.put("VALUE", I18N.getMsg("smp.dlp.within.perimeter", new Object[0]));
                   }
                }

                // The event type mapping matches the one for email events. A self override with a
                // justification is a business override, and without one it is a false-positive
                // override.
                if((viewName.equals("EndpointActivityReport") || viewName.equals("SensitiveEventsView") || viewName.equals("SensitiveFileAudit"))
                        && columnAlias.equals("ResFileAudit.EVENT_TYPE")){
                    // A null event type is skipped, and codes matching none of the four constants
                    // keep the parent's value.
                    if(presentValue != null) {
                        if (presentValue.equals(DlpFalsePositiveConstants.OVERRIDE_SELF)) {
                            if ((tableContext.getAssociatedPropertyValue("JUSTICATION_VALUE") != null)) {
                                columnProperties.put("VALUE", I18N.getMsg("smp.dlp.business.override", new Object[0]));
                            } else {
                                columnProperties.put("VALUE", I18N.getMsg("smp.dlp.fp.override", new Object[0]));
                            }
                        }
                        else if (presentValue.equals(DlpFalsePositiveConstants.REPORT_FP)) {
                            columnProperties.put("VALUE", I18N.getMsg("smp.dlp.report.fp", new Object[0]));
                        } else if (presentValue.equals(DlpFalsePositiveConstants.ALLOWED)) {
                            columnProperties.put("VALUE", I18N.getMsg("smp.dlp.allowed", new Object[0]));
                        } else if (presentValue.equals(DlpFalsePositiveConstants.BLOCKED)) {
                            columnProperties.put("VALUE", I18N.getMsg("smp.dlp.blocked", new Object[0]));
                        }
                    }
                }

                // Boundary type ids map to the channel of the action. Web domain means upload,
                // device means transfer, either printer type means print, email means email
                // upload, and enterprise app means access.
                if(columnAlias.equals("ResFileAudit.BOUNDARY_TYPE") && presentValue != null){
                    if(presentValue.equals(DlpFalsePositiveConstants.CB_WEB_DOMAIN_ID)){
                        columnProperties.put("VALUE", I18N.getMsg("smp.dlp.file.upload", new Object[0]));
                    }
                    else if(presentValue.equals(DlpFalsePositiveConstants.CB_DEVICE_ID)){
                        columnProperties.put("VALUE", I18N.getMsg("smp.dlp.file.transfer", new Object[0]));
                    }
                    else if(presentValue.equals(DlpFalsePositiveConstants.CB_NET_PRINTER_ID) || presentValue.equals(DlpFalsePositiveConstants.CB_USB_PRINTER_ID)){
                        columnProperties.put("VALUE", I18N.getMsg("smp.dlp.file.print", new Object[0]));
                    }
                    else if (presentValue.equals(DlpFalsePositiveConstants.CB_EMAIL_ID)){
                        columnProperties.put("VALUE", I18N.getMsg("smp.dlp.email.upload", new Object[0]));
                    }
                    else if(presentValue.equals(DlpFalsePositiveConstants.CB_ENTERPRISE_APP_ID)){
                        columnProperties.put("VALUE", I18N.getMsg("smp.dlp.file.access", new Object[0]));
                    }
                }

                // When the alias is FILE_PATH, only the two email placeholders are replaced, so a
                // real path is shown exactly as stored.
                if((columnAlias.equals("EventFiles.FILE_NAME") || columnAlias.equals("FILE_PATH")) && presentValue != null ){
                    // The markers "<email_body>" and "<email_subject>" are compared exactly, so a
                    // different case or added spaces will not match.
                    if(presentValue.equals("<email_body>")) {
                        columnProperties.put("VALUE", I18N.getMsg("smp.dlp.transformer.email.body", new Object[0]));
                    }
                    else if (presentValue.equals("<email_subject>")) {
                        columnProperties.put("VALUE", I18N.getMsg("smp.dlp.transformer.email.subject", new Object[0]));
                    }
                }

                // The file name is derived from the row's FILE_PATH and not from this cell's own
                // value.
                if(columnAlias.equals("FILE_NAME")){
                    // A null FILE_PATH throws NullPointerException on the next comparison. The
                    // catch logs it, and the parent's value is kept.
                    String filePath = (String) tableContext.getAssociatedPropertyValue("FILE_PATH");
                    if(filePath.equals("<email_body>")){
                        columnProperties.put("VALUE", I18N.getMsg("smp.dlp.transformer.email.body", new Object[0]));
                    }
                    else if (filePath.equals("<email_subject>")){
                        columnProperties.put("VALUE", I18N.getMsg("smp.dlp.transformer.email.subject", new Object[0]));
                    }
                    else{
                        // FilenameUtils.getName drops everything up to the last / or \ separator.
                        // For example, "C:\docs\plan.xlsx" gives "plan.xlsx", and "/home/u/a.txt"
                        // gives "a.txt".
                        columnProperties.put("VALUE", FilenameUtils.getName(filePath));
                    }
                }

                // Source types name why an event was treated as trusted. An extension match shows
                // "--", and the other four sources get their own trusted labels.
                if(columnAlias.equals("SOURCE_TYPE") && presentValue != null){
                    if(presentValue.equals(DlpEventReportConstants.EXTENSION_MATCH)){
                        columnProperties.put("VALUE", "--");
                    }
                    else if (presentValue.equals(DlpEventReportConstants.WORK_APPLICATION_SOURCE)){
                        columnProperties.put("VALUE", I18N.getMsg("smp.dlp.transformer.trusted_application", new Object[0]));
                    }
                    else if (presentValue.equals(DlpEventReportConstants.OUTLOOK_APPLICATION_SOURCE)){
                        columnProperties.put("VALUE", I18N.getMsg("smp.dlp.transformer.trusted_email_domain", new Object[0]));
                    }
                    else if (presentValue.equals(DlpEventReportConstants.WORK_DOMAIN_SOURCE)){
                        columnProperties.put("VALUE", I18N.getMsg("smp.dlp.transformer.trusted_web_domain", new Object[0]));
                    }
                    else if (presentValue.equals(DlpEventReportConstants.PASSWORD_FILE_SOURCE)){
                        // Source types matching none of the five constants keep the parent's
                        // value.
                        columnProperties.put("VALUE", I18N.getMsg("smp.dlp.transformer.password_protected_source", new Object[0]));
                    }
                }
            }
        } catch (Exception e) {
            // Logs the alias and exception text and does not rethrow, so rendering goes on with
            // the next cell.
            LOGGER.log(Level.WARNING, "DlpOverrideTransformer : renderCell :" +
                    " Exception occurred while rendering cell : {0} :\n {1}", new Object[]{columnAlias, e.toString()});
        }
    }
}
