/*
 * Exposes REST endpoints under dlp/deployment for reading file extensions, creating, reading,
 * updating and deleting a custom group's DLP policy, listing custom groups, and fetching resource
 * and group summaries. Each handler reads the caller's login, customer and user from the request
 * context through SMPCtrlRequestUtil and passes the work to singleton services. Errors are logged
 * with the class and method name; a DCAPIException from the policy handlers is rethrown unchanged,
 * while other exceptions become a DCAPIException with INTERNAL_ERROR. Creating a policy runs in
 * this order: persist, build config fields, deploy, update onboard status, record the first
 * creation time, then notify listeners.
 */
package com.me.smp.dlp.api.v1.controller;

import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.util.ConfigCollectionUtilCore;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.smp.common.api.v1.service.SMPResourceService;
import com.me.smp.common.collections.SMPPolicyDataProvider;
import com.me.smp.common.constants.SMPCoreConstants;
import com.me.smp.common.util.SMPCtrlRequestUtil;
import com.me.smp.dlp.api.v1.model.DetailedResourceSummaryBean;
import com.me.smp.dlp.api.v1.model.DlpPolicyBean;
import com.me.smp.dlp.api.v1.model.FileExtensionBean;
import com.me.smp.dlp.api.v1.model.SummaryBean;
import com.me.smp.dlp.api.v1.service.DlpOnboardService;
import com.me.smp.dlp.api.v1.service.DlpPolicyDeployService;
import com.me.smp.dlp.api.v1.service.DlpSummaryService;
import com.me.smp.dlp.core.constants.DlpConstants;
import com.me.smp.dlp.core.util.DlpCGResourceUtil;
import com.me.smp.dlp.core.util.DlpParamUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;

@Path("dlp/deployment")
public class DlpPolicyDeployController {

    /**
     * A shared named logger, so these messages land with the rest of the DLP logging rather than
     * under this class's name.
     */
    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
    /**
     * Fills the {0} slot of every log message; each method's sourceMethod local fills {1}.
     */
    private static final String SOURCE_CLASS = DlpPolicyDeployController.class.getName();

    @GET
    @Path("file-extensions")
    @Produces("application/fileExtensions.v1+json")
    public HashMap<String, Object> getFileExtensions() throws DCAPIException {
        String sourceMethod = "getFileExtensions";
        HashMap<String, Object> response = new HashMap<>();

        try {
            // The list is returned under the single key fileExtensions, not as a bare array.
            List<FileExtensionBean> fileExtensions = DlpPolicyDeployService.getInstance().getFileExtensions();
            response.put("fileExtensions", fileExtensions);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, e});
            // The original exception appears only in the log; the client gets a generic
            // INTERNAL_ERROR with a fixed message.
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception Occurred While Fetching DLP " +
                    "File Extensions");
        }

        return response;
    }

    @GET
    @Path("policies/{cgID}")
    @Consumes("application/policyDetails.v1+json")
    @Produces("application/policyDetails.v1+json")
    public DlpPolicyBean getPolicyDetails(@PathParam("cgID") Long resourceID,
                              @Context ContainerRequestContext requestContext) throws DCAPIException
    {
        String sourceMethod = "getPolicyDetails";
        DlpPolicyBean dlpPolicyBean = null;
        Long loginId = SMPCtrlRequestUtil.getInstance().getLoginIdFromReq(requestContext);
        // The access check runs before the try block, so anything it throws reaches the caller
        // without being logged or wrapped by this method.
        SMPResourceService.getInstance().isCGAccessible(loginId, resourceID, "EndpointDLP", false);
        try
        {
            dlpPolicyBean = DlpPolicyDeployService.getInstance().getPolicy(resourceID);

        }
        catch (Exception exception)
        {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception Occurred While Fetching DLP Policy");
        }
        return dlpPolicyBean;
    }

    @POST
    @Path("policies")
    @Consumes("application/policyDetails.v1+json")
    @Produces("application/policyDetails.v1+json")
    public DlpPolicyBean addPolicyDetails(DlpPolicyBean policyBean,
                              @Context ContainerRequestContext requestContext) throws DCAPIException {
        String sourceMethod = "addPolicyDetails";
        // action type 2 deploys the configuration immediately
        Boolean isImmediate = policyBean.getActionType().equals(Integer.valueOf(2));

        // A fixed configuration id handed to deployConfiguration; every create uses this same
        // value.
        int configId = 2030;
        // The config type used when building the field map for deployment.
        String configType = "Computer";

        Long customerID = SMPCtrlRequestUtil.getInstance().getCustomerIdFromReq(requestContext);
        // The user object is fetched once and serves two purposes: its id is recorded as the
        // policy owner, and the object itself is passed to deployment.
        DCUser dcUser = SMPCtrlRequestUtil.getInstance().getUser(requestContext);
        Long userId = dcUser.getUserID();
        Long loginId = SMPCtrlRequestUtil.getInstance().getLoginIdFromReq(requestContext);

        // On create the MIME version comes from the Content-Type variant; update reads it from the
        // Accept variant instead.
        String mimeVersion = ConfigCollectionUtilCore.getInstance().getMimeVersionFromContentType(requestContext);
        // Create has no path id, so access is checked against the resource ID carried in the
        // request body.
        SMPResourceService.getInstance().isCGAccessible(loginId, policyBean.getResourceID(), "EndpointDLP", false);
        try {
            // The bean returned by addPolicy replaces the incoming one, so later steps see the
            // stored values such as the created time used below.
            policyBean = DlpPolicyDeployService.getInstance().addPolicy(policyBean, customerID, userId);

            HashMap configFieldsMap = (HashMap) DlpPolicyDeployService.getInstance().createMapFields(policyBean, configType);

            // Deployment runs after the policy has been persisted; if it throws, this method does
            // nothing to undo the addPolicy call before the error propagates.
            DlpPolicyDeployService.getInstance().deployConfiguration(configId, isImmediate, configFieldsMap, customerID, dcUser, mimeVersion);

            DlpOnboardService.getInstance().updatePolicyOnboardStatus(userId);
            // The key is written only when absent, so it keeps the created time of the customer's
            // first policy and later creates leave it unchanged.
            if (DlpParamUtil.getDlpCustomerParamFromDB("fistPolicyCreationTime", customerID) == null) {
                DlpParamUtil.updateDlpCustomerParam("fistPolicyCreationTime", policyBean.getCreatedTime().toString(), customerID);
            }
            // The second argument is 0 here and 1 in updatePolicyDetails, which separates the
            // create and update notifications.
            DlpPolicyDeployService.getInstance().invokeDlpPolicyListener(policyBean, 0, loginId);

        } catch (DCAPIException exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw exception;
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception Occurred While Creating DLP Policy");
        }
        return policyBean;
    }

    @PUT
    @Path("policies/{cgID}")
    @Consumes("application/policyDetails.v1+json")
    @Produces("application/policyDetails.v1+json")
    public DlpPolicyBean updatePolicyDetails(@PathParam("cgID") Long resourceID,
                                 DlpPolicyBean policyBean,
                                 @Context ContainerRequestContext requestContext) throws DCAPIException {
        String sourceMethod = "updatePolicyDetails";
        // action type 2 deploys the configuration immediately
        Boolean isImmediate = policyBean.getActionType().equals(Integer.valueOf(2));

        Long customerID = SMPCtrlRequestUtil.getInstance().getCustomerIdFromReq(requestContext);
        // The user is taken directly from the security context principal by cast, while userId
        // comes from a separate request helper.
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        Long userId = SMPCtrlRequestUtil.getInstance().getUserIdFromReq(requestContext);
        Long loginId = SMPCtrlRequestUtil.getInstance().getLoginIdFromReq(requestContext);

        // The version comes from the Accept variant here, unlike create, which uses Content-Type.
        String version = ConfigCollectionUtilCore.getInstance().getMimeVersionFromAccept(requestContext);

        // The collection id is looked up before the update and is later passed to
        // deployModifiedConfiguration.
        Long collectionId = SMPPolicyDataProvider.getInstance().getCollectionIDAssociatedToGroup(resourceID, "DataLossPrevention");
        // The path id overrides any resource ID in the body, so the policy, the access check and
        // the listener all refer to the same group.
        policyBean.setResourceID(resourceID);
        SMPResourceService.getInstance().isCGAccessible(loginId, resourceID, "EndpointDLP", false);
        try {
            // If updatePolicy returns null, unboxing it in the if throws, and that exception is
            // wrapped as INTERNAL_ERROR by the generic catch.
            Boolean updated = DlpPolicyDeployService.getInstance().updatePolicy(policyBean, customerID, userId);
            // When the service reports no change, deployment, onboarding and listeners are
            // skipped, and the bean is returned as submitted.
            if (updated) {

                DlpPolicyDeployService.getInstance().deployModifiedConfiguration(customerID, dcUser, version, collectionId, isImmediate);

                DlpOnboardService.getInstance().updatePolicyOnboardStatus(userId);
                DlpPolicyDeployService.getInstance().invokeDlpPolicyListener(policyBean, 1, loginId);
            }
        } catch (DCAPIException exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw exception;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, e});
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception Occurred While Updating DLP Policy");

        }
        return policyBean;
    }

    @DELETE
    @Path("policies/{cgID}")
    @Consumes("application/policyDetails.v1+json")
    public void deletePolicyDetails(@PathParam("cgID") Long resourceID,
                      @Context ContainerRequestContext requestContext)throws DCAPIException {
        String sourceMethod = "deletePolicyDetails";
        Long loginId = SMPCtrlRequestUtil.getInstance().getLoginIdFromReq(requestContext);
        SMPResourceService.getInstance().isCGAccessible(loginId, resourceID, "EndpointDLP", false);
        try {
            Long customerID = SMPCtrlRequestUtil.getInstance().getCustomerIdFromReq(requestContext);
            // Every policy id linked to the group is fetched, and all of them are passed to
            // deletePolicy in a single call.
            List<Long> policyIDs = SMPPolicyDataProvider.getInstance().getPolicyIDAssociatedToGroup(resourceID, "DataLossPrevention");
            if (policyIDs.isEmpty())
            {
                // This is thrown inside the try, so the DCAPIException branch logs it and rethrows
                // it unchanged; the client gets this specific message rather than the generic
                // delete error.
                throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "No Policy associated to the Custom Group");
            } else {
                DlpPolicyDeployService.getInstance().deletePolicy(policyIDs,customerID);
            }
        } catch (DCAPIException exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw exception;
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception Occurred While deleting DLP Policy");
        }
    }

    @GET
    @Path("customgroups")
    @Produces("application/customgroups.v1+json")
    public HashMap getCustomGroups(@QueryParam("searchStr") String searchString,
                                   @QueryParam("startIndex") Integer startIndex,
                                   @QueryParam("limit") Integer limit,
                                   @QueryParam("fetchCG") Integer fetchCG,
                                   @Context ContainerRequestContext requestContext) throws DCAPIException {
        String sourceMethod = "getCustomGroups";
        HashMap<String, Object> response = new HashMap<>();
        try {
            Long loginID = SMPCtrlRequestUtil.getInstance().getLoginIdFromReq(requestContext);
            // The role names are copied from the admin map's values into a list for the
            // role-membership check.
            ArrayList<String> smpAdminRoleList = new ArrayList<>(SMPCoreConstants.SMP_MODULE_ADMINS.values());
            boolean isScopedAdmin = SMPResourceService.getInstance().isUserInRoleList(loginID, smpAdminRoleList);
            boolean isAllScope = DMUserHandler.isUserInRole(loginID, "All_Managed_Computer");
            // Missing query parameters get defaults: limit and startIndex become 0, and fetchCG
            // becomes DlpConstants.ALL_CG.
            if (limit == null) {
                limit = 0;
            }
            if (startIndex == null) {
                startIndex = 0;
            }
            if (fetchCG == null) {
                fetchCG = DlpConstants.ALL_CG;
            }
            boolean includeTechCGShare;

            // Tech CG sharing is included only when the user holds an SMP admin role and also has
            // All_Managed_Computer; either one alone gives false.
            if (isScopedAdmin && isAllScope) {
                includeTechCGShare = true;
            } else {
                includeTechCGShare = false;
            }
            // The result is wrapped under the key customgroups; the final false is passed through
            // unchanged.
            response.put("customgroups", DlpCGResourceUtil.getInstance().getCustomGroupForUser(searchString, loginID, startIndex, limit, fetchCG,includeTechCGShare,false));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, e});
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception Occurred While Fetching CG's");
        }
        return response;
    }

    /**
     * Get Detailed Resource Summary
     *
     * @param resourceId     The value of resource ID
     * @param requestContext Container Request Context
     * @return DetailedResourceSummaryBean
     * @throws DCAPIException Exception Class
     */
    @GET
    @Path("/resource-summaries")
    @Produces("application/getDetailResourceSummary.v1+json")
    public DetailedResourceSummaryBean getDetailResourceSummary(@QueryParam("resourceId") Long resourceId,
                                                                @Context ContainerRequestContext requestContext) throws DCAPIException {
        String sourceMethod = "getDetailResourceSummary";
        DetailedResourceSummaryBean detailedResourceSummaryBean;
        try {
            DCUser dcUser = SMPCtrlRequestUtil.getInstance().getUser(requestContext);
            Long loginID = SMPCtrlRequestUtil.getInstance().getLoginIdFromReq(requestContext);
            // Holding Common_Write is passed on to the computer access check as the admin flag.
            boolean isAdmin = dcUser.isUserInRole("Common_Write");

            // This check is inside the try, and there is no separate DCAPIException branch, so any
            // error it raises is logged and replaced by the generic resource summary message.
            DlpPolicyDeployService.getInstance().isComputerAccessible(loginID, isAdmin, resourceId);
            detailedResourceSummaryBean = DlpSummaryService.getInstance().getDetailResourcePolicySummary(resourceId);
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception occurred while fetching resource summary");
        }
        return detailedResourceSummaryBean;
    }

    @GET
    @Path("summaries/{customgroupid}")
    @Produces("application/getSummary.v1+json")
    public SummaryBean getSummary(@PathParam("customgroupid") Long customGroupID,
                                  @Context ContainerRequestContext requestContext) throws Exception {
        String sourceMethod = "getSummary";
        try {
            // The customer id comes from CustomerInfoUtil rather than from the request context as
            // in the other handlers.
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            Long loginID = SMPCtrlRequestUtil.getInstance().getLoginIdFromReq(requestContext);
            // Unlike the policy handlers, this check passes true as its last argument, and it runs
            // inside the try so its DCAPIException is logged before being rethrown.
            SMPResourceService.getInstance().isCGAccessible(loginID, customGroupID, "EndpointDLP", true);

            SummaryBean summaryBean = DlpSummaryService.getInstance().getSummaryDetails(customGroupID, customerID);
            return summaryBean;
        } catch (DCAPIException e) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, e});
            throw e;
        } catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, e});
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception Occurred While getting summary");
        }
    }
}
