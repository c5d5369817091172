/*
 * Serves the dashboard's onboarding endpoints, where per-user flags stored through DlpParamUtil
 * under DLPUSERONBOARDED and DLPNEWPRODUCTONBOARD decide whether the onboarding view and the
 * new-product redirect are still due. Each GET reads the flag for the user taken from the request
 * and wraps the answer in a map; each PUT sets the matching flag to true and echoes the request
 * body. A PUT therefore changes what the next GET returns, and nothing here sets a flag back to
 * false.
 */
package com.me.smp.dlp.api.v1.controller;

import com.adventnet.persistence.DataAccessException;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.common.util.SMPCtrlRequestUtil;
import com.me.smp.dlp.api.v1.model.helpermodel.OnboardStatus;
import com.me.smp.dlp.api.v1.model.helpermodel.RedirectDetail;
import com.me.smp.dlp.api.v1.service.DlpOnboardService;
import com.me.smp.dlp.core.util.DlpParamUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;

@Path("dlp/dashboard")
public class DlpOnboardController {
    private static Logger logger = Logger.getLogger("DataLossPreventionLogger");
    private String sourceClass = getClass().getName();

    @GET
    @Path("onboard-statuses/{id}")
    @Produces("application/getOnBoardStatus.v1+json")
    public OnboardStatus getOnBoardStatus(@PathParam(value = "id") Long id, @Context ContainerRequestContext requestContext) throws DCAPIException{
        try {
            // Only id 1 exists; any other id is rejected with INVALID_DATA, and that
            // DCAPIException passes straight out because the catch below handles only
            // DataAccessException.
            if (id != 1) {
                throw new DCAPIException(DCAPIErrorCodes.INVALID_DATA, "Wrong id", new String[0]);
            }
            DCUser dcUser = SMPCtrlRequestUtil.getInstance().getUser(requestContext);
            Long userId = dcUser.getUserID();
            HashMap<String, Object> status;
            OnboardStatus onboardStatus = new OnboardStatus();
            // The stored value is a string, and Boolean.valueOf yields true only for "true" in any
            // case, so a missing or other value counts as not yet onboarded.
            Boolean isYetToOnBoard = !Boolean.valueOf(DlpParamUtil.getDlpUserParamFromDB("DLPUSERONBOARDED", userId));
            if (isYetToOnBoard) {
                // The service's map is reused and gets id plus onboardstatus true, so the client
                // learns that onboarding is still due along with the service's details.
                status = DlpOnboardService.getInstance().getDlpOnboardStatus(userId);
                status.put("id", id);
                status.put("onboardstatus", true);
            } else {
                // An onboarded user gets only id and onboardstatus false.
                status = new HashMap<>();
                status.put("id", id);
                status.put("onboardstatus", false);
            }

            onboardStatus.setOnboardStatus(status);
            return onboardStatus;
        } catch (DataAccessException exception) {
            logger.log(Level.SEVERE, "class : "+ sourceClass + ",  method : getOnBoardStatus ::" , exception);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception Occurred While Retrieving Dlp on-board Status :: " + exception.getMessage(), new String[0]);
        }
    }

    @PUT
    @Path("onboard-statuses/{id}")
    @Consumes("application/getOnBoardStatus.v1+json")
    @Produces("application/getOnBoardStatus.v1+json")
    public OnboardStatus updateUserOnboardSetting(@PathParam(value = "id") Long id, @Context ContainerRequestContext requestContext, OnboardStatus onboardStatus) throws DCAPIException {
        try {
            if (id != 1) {
                throw new DCAPIException(DCAPIErrorCodes.INVALID_DATA, "Wrong id", new String[0]);
            }
            DCUser dcUser = SMPCtrlRequestUtil.getInstance().getUser(requestContext);
            Long userId = dcUser.getUserID();
            // After this write the GET above reports onboardstatus false for this user; the body
            // is returned as sent and is not read.
            DlpParamUtil.updateDlpUserParam("DLPUSERONBOARDED", "true", userId);
            return onboardStatus;
        } catch (Exception exception) {
            logger.log(Level.SEVERE, "class : "+ sourceClass +",  method : updateUserOnboardSetting ::" , exception);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception Occurred While updating Dlp on-board Status", new String[0]);
        }
    }

    @GET
    @Path("/redirect-info")
    @Produces("application/getRedirectInfo.v1+json")
    public RedirectDetail getRedirectInfo(@Context ContainerRequestContext requestContext) throws DCAPIException {
        try {
            HashMap<String, Object> status = new HashMap<>();
            RedirectDetail redirectDetail = new RedirectDetail();
            // Demo mode always reports the new-product onboarding as done, without reading any
            // user.
            if (ApiFactoryProvider.getDemoUtilAPI().isDemoMode()) {
                status.put("newProductOnboardStatus", true);
            } else {
                DCUser dcUser = SMPCtrlRequestUtil.getInstance().getUser(requestContext);
                Long userId = dcUser.getUserID();
                boolean dlpPromotionStatus = Boolean.valueOf(DlpParamUtil.getDlpParameter("enableDlpPromotion"));
                boolean newProductOnboardStatus = Boolean.valueOf(DlpParamUtil.getDlpUserParamFromDB("DLPNEWPRODUCTONBOARD", userId));
                // The per-user flag matters only while enableDlpPromotion is true: with promotion
                // on and no DLPNEWPRODUCTONBOARD stored the value is false, and with promotion off
                // it is true whatever is stored.
                status.put("newProductOnboardStatus", dlpPromotionStatus ? newProductOnboardStatus : true);
            }
            redirectDetail.setRedirectDetail(status);
            return redirectDetail;
        } catch (Exception exception) {
            logger.log(Level.SEVERE, "class : "+ sourceClass + ",  method : getRedirectInfo ::", exception);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception Occurred While Retrieving redirect details :: " + exception.getMessage(), new String[0]);
        }
    }

    @PUT
    @Path("/redirect-info")
    @Consumes("application/getRedirectInfo.v1+json")
    @Produces("application/getRedirectInfo.v1+json")
    public RedirectDetail updateNewProductOnboard(@Context ContainerRequestContext requestContext, RedirectDetail redirectDetail) throws DCAPIException {
        try {
            DCUser dcUser = SMPCtrlRequestUtil.getInstance().getUser(requestContext);
            Long userId = dcUser.getUserID();
            // Setting the flag makes later getRedirectInfo calls report true while promotion is
            // on; the body is echoed back unchanged.
            DlpParamUtil.updateDlpUserParam("DLPNEWPRODUCTONBOARD", "true", userId);
            return redirectDetail;
        } catch (Exception exception) {
            logger.log(Level.SEVERE, "class : " + sourceClass + ",  method : updateNewProductOnboard ::", exception);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception Occurred While updating Dlp new product on-board Status", new String[0]);
        }
    }
}
