/*
 * Reports how one custom group is used by the DLP module, for the page that lists a group's usage
 * across modules. For a logged-in user who holds the DLP_Read role, it asks DlpCGResourceUtil how
 * many data groups are tied to the custom group for that user. It then wraps that count, a
 * localized label and a view name in a CGUsageModuleDetails. Without the role, or on a failure
 * before the object is built, it returns null.
 */
package com.me.smp.dlp.core.dataprovider.dlp;

import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.authentication.SoMUserHandler;
import com.me.devicemanagement.framework.server.customgroup.CGUsageModuleDetails;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.common.service.SMPCGDeployments;
import com.me.smp.dlp.core.util.DlpCGResourceUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DlpCGDeploymentsDataProvider implements SMPCGDeployments
{
    /**
     * Single instance, created by the first getInstance call and reused after that.
     */
    private static DlpCGDeploymentsDataProvider dlpCGDeploymentsDataProvider;
    private final String sourceClass = DlpCGDeploymentsDataProvider.class.getName();
    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");

    private DlpCGDeploymentsDataProvider()
    {
    }

    public static DlpCGDeploymentsDataProvider getInstance()
    {
        if (dlpCGDeploymentsDataProvider == null)
        {
            dlpCGDeploymentsDataProvider = new DlpCGDeploymentsDataProvider();
        }
        return dlpCGDeploymentsDataProvider;
    }

    @Override
    public CGUsageModuleDetails getCGUsageInModuleDetails(Long customGroupID)
    {
        // Stays null when the user lacks the role, so callers must handle a null result.
        CGUsageModuleDetails cgUsageModuleDetails = null;
        try
        {
            Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            if (SoMUserHandler.isUserInRole(loginId, "DLP_Read"))
            {
                // The count depends on both the custom group and the login id, so two users can
                // see different counts for the same group.
                int dataGroupCount = DlpCGResourceUtil.getInstance().getDataGroupCountForCG(customGroupID,loginId);
                cgUsageModuleDetails = new CGUsageModuleDetails();
                cgUsageModuleDetails.setUniqueName("EndpointDLP");
                cgUsageModuleDetails.setCommonInfo(I18N.getMsg("smp.dlp.policy.description"));
                // The count is added to the label only when it is non-zero: a count of 3 gives the
                // label followed by " (3)", and 0 leaves the label bare.
                cgUsageModuleDetails.setDisplayName(I18N.getMsg("dc.addon.endpoint_dlp").concat(dataGroupCount != 0 ? " " + "(" + dataGroupCount + ")" : ""));
                cgUsageModuleDetails.setViewName("DLPDeployedPoliciesForCG");
                cgUsageModuleDetails.setCount(dataGroupCount);
            }
            else
            {
                LOGGER.log(Level.INFO, "In class : {0}, method : getCGUsageInModuleDetails: User does not have access to DLP module", sourceClass);
            }
        }
        catch (Exception ex)
        {
            // The exception is swallowed, so the caller gets null if the failure came before the
            // object was created, or else a partly filled object.
            LOGGER.log(Level.SEVERE, "Error in class : " + sourceClass + ", method : getCGUsageInModuleDetails ", ex);
        }
        return cgUsageModuleDetails;
    }
}
