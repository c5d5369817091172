/*
 * Decides whether a column handled by this transformer is shown, based on the request's roles and
 * parameters. Export requests hide the column for everyone. DLP_Admin sees every column, and
 * DLP_Write sees all but the "Action" column of "DLPDeployedPolicies". Other users also lose the
 * "Action" column of "DataGroupDetails", and any remaining column falls through to the parent's
 * rule.
 */
package com.me.smp.dlp.core.webclient.transformer;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.me.devicemanagement.framework.webclient.authorization.NewViewRolecheckerTransformer;

import javax.servlet.http.HttpServletRequest;

public class DlpRoleTransformer extends NewViewRolecheckerTransformer {

    @Override
    protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
        ViewContext vc = tableContext.getViewContext();
        String viewName = vc.getUniqueId();
        HttpServletRequest request = vc.getRequest();
        String columnalias = tableContext.getPropertyName();
        // The role results are unboxed in the conditions below, and isUserInRole returns a
        // primitive, so they are never null.
        Boolean isAdmin = request.isUserInRole("DLP_Admin");
        Boolean isWrite = request.isUserInRole("DLP_Write");
        String isExport = request.getParameter("isExport");

        // The export check comes before any role check, so isExport=true (in any letter case)
        // hides the column even for admins.
        if(isExport !=null && isExport.equalsIgnoreCase("true")) {
            return false;
        }

        if(isAdmin){
            return true;
        }
        // Writers bypass the parent's check for every column except the deployed-policies
        // "Action".
        if(isWrite) {
            if(viewName.equals("DLPDeployedPolicies") &&  columnalias.equals("Action")){
                return false;
            }
            return true;
        }

        if(viewName.equals("DLPDeployedPolicies") &&  columnalias.equals("Action")){
            return false;
           }
        if(viewName.equals("DataGroupDetails") &&  columnalias.equals("Action")){
               return false;
        }

        // Only users with neither DLP role reach the parent's check, and only for columns not
        // excluded above.
        return super.checkIfColumnRendererable(tableContext);

    }
}
