// Stand-in of the host server framework: base cell renderer of report views, with the column role check.
package com.me.devicemanagement.framework.webclient.authorization;

import com.adventnet.client.components.web.TransformerContext;

import javax.servlet.http.HttpServletRequest;

public class NewViewRolecheckerTransformer {

    /**
     * Default rendering: the cell shows its own value.
     */
    public void renderCell(TransformerContext tableContext) throws Exception {
        tableContext.getRenderedAttributes().put("VALUE", tableContext.getPropertyValue());
    }

    /**
     * Called by the view renderer once per column; a column answered false is left out of the view.
     */
    public boolean isColumnRenderable(TransformerContext tableContext) throws Exception {
        return checkIfColumnRendererable(tableContext);
    }

    /**
     * A column is shown when it names no roles, or the requesting user holds one of them.
     */
    protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
        String requiredRoles = tableContext.getRequiredRoles();
        if (requiredRoles == null || requiredRoles.trim().isEmpty()) {
            return true;
        }
        HttpServletRequest request = tableContext.getViewContext().getRequest();
        for (String role : requiredRoles.split(",")) {
            if (!role.trim().isEmpty() && request.isUserInRole(role.trim())) {
                return true;
            }
        }
        return false;
    }
}
