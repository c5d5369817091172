/*
 * Renders two columns of the "DLPDeployedPoliciesForCG" view after the parent has run. The data
 * group name column gets a JSON payload holding the name and a client route to that group's
 * summary page. The deployment status column gets a localized status worked out from the completed
 * and total computer counts of the row. Any other column or view is left as the parent produced
 * it.
 */
package com.me.smp.dlp.core.webclient.transformer;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.adventnet.iam.xss.IAMEncoder;
import com.me.devicemanagement.framework.webclient.authorization.NewViewRolecheckerTransformer;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DlpCGSummaryTransformer extends NewViewRolecheckerTransformer {
    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");

    public void renderCell(TransformerContext tableContext) {
        String columnAlias = null;
        try {
            super.renderCell(tableContext);
            columnAlias = tableContext.getPropertyName();
            HashMap<String, Object> columnProperties = tableContext.getRenderedAttributes();
            ViewContext viewCtx = tableContext.getViewContext();
            String viewName = viewCtx.getUniqueId();
            if (viewName.equals("DLPDeployedPoliciesForCG")) {
                if (columnAlias.equals("DataGroup.DATAGROUP_NAME")) {
                    // toString() on a null name throws NullPointerException. The catch logs it and
                    // the cell keeps the parent's value.
                    String dataGroupName = tableContext.getPropertyValue().toString();
                    Long dataGroupID = (Long) tableContext.getAssociatedPropertyValue("DataGroup.DATAGROUP_ID");
                    JSONObject payload = new JSONObject();
                    payload.put("deploymentName", dataGroupName);
                    columnProperties.put("VALUE", dataGroupName);
                    // The id is URL-encoded before it is appended to the route, so the link
                    // carries only encoded characters.
                    payload.put("redirectLink", "/webclient#/uems/dataleak-prevention/policies/dataclassification/data-group/summary/" + IAMEncoder.encodeURL(String.valueOf(dataGroupID)));
                    // Both "VALUE" (plain name) and "PAYLOAD" (name plus link) are set, so the
                    // cell has the text and the link data together.
                    columnProperties.put("PAYLOAD", payload);
                } else if (columnAlias.equals("DEPLOYED_STATUS")) {
                    // Waiting-for-agent is the default and stays unless at least one device has
                    // completed.
                    String status = I18N.getMsg("smp.dlp.policystatus.waitingforagent", new Object[0]);
                    // A missing count is read as 0, so a row without COMPUTERCOUNT or
                    // COMPLETEDCOUNT falls back to the default status.
                    int totalDeviceCount = tableContext.getAssociatedPropertyValue("COMPUTERCOUNT") == null ? 0 : ((Integer) tableContext.getAssociatedPropertyValue("COMPUTERCOUNT")).intValue();
                    int deployedDeviceCount = tableContext.getAssociatedPropertyValue("COMPLETEDCOUNT") == null ? 0 : ((Integer) tableContext.getAssociatedPropertyValue("COMPLETEDCOUNT")).intValue();
                    // With total 10 and completed 10 the status is success. With 10 and 4 it is
                    // deployed partially. With 0 completed it stays waiting. With completed above
                    // total, for example 10 of 8, neither branch matches and it also stays
                    // waiting.
                    if (0 != deployedDeviceCount) {
                        if (totalDeviceCount == deployedDeviceCount) {
                            status = I18N.getMsg("smp.dlp.policystatus.success", new Object[0]);
                        } else if (totalDeviceCount > deployedDeviceCount) {
                            status = I18N.getMsg("smp.dlp.policystatus.deployedpartially", new Object[0]);
                        }
                    }
                    columnProperties.put("VALUE", status);
                }
            }
        } catch (Exception e) {
            // Only e.toString() is logged, so the stack trace is not recorded.
            LOGGER.log(Level.WARNING, "DlpCGSummaryTransformer : renderCell :" +
                    " Exception occurred while rendering cell : {0} :\n {1}", new Object[]{columnAlias, e.toString()});
        }
    }
}
