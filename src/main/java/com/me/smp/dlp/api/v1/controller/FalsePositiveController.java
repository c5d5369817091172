/*
 * Serves a JAX-RS resource under dlp/falsepositive for reading and updating DLP false-positive
 * tuning: corporate-boundary exceptions and data-classification rule exceptions per custom group,
 * email details, per-user info banners and the cleanup interval. Six of the group endpoints first
 * reject groups that are not DLP-managed, then resolve the login from the request and check group
 * access before delegating to FalsePositiveService. Inside each try block, failures are logged
 * with the class and method name. Unexpected exceptions become INTERNAL_ERROR DCAPIExceptions; the
 * two update handlers also record a failure event and a one-line log.
 */
package com.me.smp.dlp.api.v1.controller;

import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.common.api.v1.service.SMPResourceService;
import com.me.smp.common.collections.SMPPolicyDataProvider;
import com.me.smp.common.util.SMPCtrlRequestUtil;
import com.me.smp.dlp.api.v1.model.CorpBoundaryFPBean;
import com.me.smp.dlp.api.v1.model.CorpBoundaryFPForTypeBean;
import com.me.smp.dlp.api.v1.model.DataClassFPBean;
import com.me.smp.dlp.api.v1.model.EmailBean;
import com.me.smp.dlp.api.v1.model.FalsePositiveModuleBean;
import com.me.smp.dlp.api.v1.model.FalsePositiveRuleWrapperBean;
import com.me.smp.dlp.api.v1.service.FalsePositiveService;
import com.me.smp.dlp.core.util.DlpCGResourceUtil;
import com.me.smp.dlp.core.util.DlpOneLineLogUtil;
import com.me.smp.dlp.core.util.DlpParamUtil;
import com.me.smp.dlp.core.util.DlpPolicyUtil;
import com.me.smp.dlp.core.util.EventReportUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

@Path("dlp/falsepositive")
public class FalsePositiveController {
	
	/**
	 * Shared DLP logger; every handler logs failures at SEVERE through it.
	 */
	private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
	/**
	 * Fully qualified class name, passed as the first argument of each log message so entries can
	 * be traced to this controller.
	 */
	private static final String SOURCE_CLASS = FalsePositiveController.class.getName();
	
	@Path("boundary-types")
	@GET
	@Produces({"application/corpBoundaryFPTypes.v1+json"})
	public HashMap<String, List<CorpBoundaryFPBean>> getFalsePositiveBoundaryTypes(@QueryParam("customgroup_id") Long customGroupID, @Context ContainerRequestContext requestContext) throws Exception {
        // Method name kept as a string for the log message, since the logger is called with
        // explicit class and method arguments.
        String sourceMethod = "getFalsePositiveBoundaryTypes";
		final HashMap<String,List<CorpBoundaryFPBean>> result = new HashMap<String, List<CorpBoundaryFPBean>>();
        try {
        	Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
        	// The plain Exception thrown here is caught by the generic handler below, so a non-DLP
        	// group reaches the client as INTERNAL_ERROR, not as a distinct validation error.
        	if (!DlpCGResourceUtil.getInstance().isDlpManagedCG(customGroupID)) {
				throw new Exception("Invalid CustomGroup For DLP");
			}
        	Long loginID = SMPCtrlRequestUtil.getInstance().getLoginIdFromReq(requestContext);
            // Read-only endpoints pass true as the last argument and the update endpoints pass
            // false.
            SMPResourceService.getInstance().isCGAccessible(loginID,customGroupID,"EndpointDLP", true);
            // Copying into a new ArrayList means a null list from the service throws
            // NullPointerException here, which the generic handler turns into INTERNAL_ERROR.
            List<CorpBoundaryFPBean> falsePositiveCorpBoundary = new ArrayList<CorpBoundaryFPBean>(FalsePositiveService.getInstance().getCorpBoundaryFalsePositives(customGroupID, customerID));
            // The list is wrapped under the single key boundaryTypes, giving a JSON object instead
            // of a bare array.
            result.put("boundaryTypes", falsePositiveCorpBoundary);
            return result;
        } catch (DCAPIException e) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, e});
            throw e;
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception Occurred While Retrieving corporate boundary Types with count");
        }
    }

	@Path("boundaries/{customgroupid}")
	@GET
	@Produces({"application/corpBoundaryFPDetail.v1+json"})
	public CorpBoundaryFPForTypeBean getFalsePositiveBoundaries(@PathParam("customgroupid") Long customGroupID, @QueryParam("boundary_type") Long boundaryTypeID, @Context ContainerRequestContext requestContext) throws Exception {
        String sourceMethod = "getFalsePositiveBoundaries";
        CorpBoundaryFPForTypeBean corpBoundaryFPForTypeBean = null;
        try {
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            if (!DlpCGResourceUtil.getInstance().isDlpManagedCG(customGroupID)) {
				throw new Exception("Invalid CustomGroup For DLP");
			}
            Long loginID = SMPCtrlRequestUtil.getInstance().getLoginIdFromReq(requestContext);
            SMPResourceService.getInstance().isCGAccessible(loginID,customGroupID,"EndpointDLP", true);
            corpBoundaryFPForTypeBean = FalsePositiveService.getInstance().getFalsePositiveBoundaries(customGroupID, boundaryTypeID, customerID);
            // The resource id is set from the path parameter after the service returns, so the
            // response always echoes the requested group.
            corpBoundaryFPForTypeBean.setResourceId(customGroupID);
            return corpBoundaryFPForTypeBean;
        } catch (DCAPIException e) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, e});
            throw e;
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception Occurred While Retrieving corporate boundaries False Positives");
        }
    }

    @Path("boundaries/{customgroupid}")
	@PUT
	@Consumes({"application/corpBoundaryFPDetail.v1+json"})
	@Produces({"application/corpBoundaryFPDetail.v1+json"})
	public CorpBoundaryFPForTypeBean updateFalsePositiveBoundaries(@PathParam("customgroupid") Long customGroupID, CorpBoundaryFPForTypeBean corpBoundaryFPForTypeBean, @Context ContainerRequestContext requestContext) throws Exception {
        String sourceMethod = "updateFalsePositiveBoundaries";
        // Read before the try so the failure handler can put the login name in the event log.
        String loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
        try {
            DCUser dcUser = SMPCtrlRequestUtil.getInstance().getUser(requestContext);
            Long userId = dcUser.getUserID();
            Long loginID = SMPCtrlRequestUtil.getInstance().getLoginIdFromReq(requestContext);
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            if (!DlpCGResourceUtil.getInstance().isDlpManagedCG(customGroupID)) {
				throw new Exception("Invalid CustomGroup For DLP");
			}
            // Access is checked with false, the same flag the other update handler uses.
            SMPResourceService.getInstance().isCGAccessible(loginID,customGroupID,"EndpointDLP", false);
            // Collects the DataLossPrevention policies linked to the group; their
            // corporate-boundary ids are then handed to the service with the submitted bean.
            List<Long> policyIds = new ArrayList<Long>(SMPPolicyDataProvider.getInstance().getPolicyIDAssociatedToGroup(customGroupID, "DataLossPrevention"));
            List<Long> corpBoundaryIds = DlpPolicyUtil.getInstance().getCorpBoundaryIDs(policyIds);
            FalsePositiveService.getInstance().updateCorpBoundary(customGroupID, corpBoundaryFPForTypeBean, corpBoundaryIds, customerID, userId, loginName);
            // Returns the request body as received, not a fresh read from the store.
            return corpBoundaryFPForTypeBean;
        }catch (DCAPIException dcapiException) {
        	LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, dcapiException});
            throw dcapiException;
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            // Only unexpected exceptions record event 40013 with the boundary type name; a
            // DCAPIException from the service or access check skips this event log.
            DCEventLogUtil.getInstance().addEvent(40013, loginName, null, "smp.dlp.eventlog.pt_cb_failed", corpBoundaryFPForTypeBean.getBoundaryTypeName(), Boolean.TRUE);
            // Mirrors the failure in the one-line policy-tuning log with status PT_CB_FAILED.
            DlpOneLineLogUtil.getInstance().policyTuningCBLog(corpBoundaryFPForTypeBean.getBoundaryTypeName(), "PT_CB_FAILED");
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception Occurred While updating corporate boundary False Positives");
        }
    }

	@Path("rules")
	@GET
	@Produces({"application/dataClassificationFPRules.v1+json"})
	public HashMap<String, List<FalsePositiveRuleWrapperBean>> getFalsePositiveRules(@QueryParam("customgroup_id") Long customGroupID, @Context ContainerRequestContext requestContext) throws Exception {
        String sourceMethod = "getFalsePositiveRules";
        try {
        	Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
        	if (!DlpCGResourceUtil.getInstance().isDlpManagedCG(customGroupID)) {
				throw new Exception("Invalid CustomGroup For DLP");
			}
            Long loginID = SMPCtrlRequestUtil.getInstance().getLoginIdFromReq(requestContext);
            SMPResourceService.getInstance().isCGAccessible(loginID,customGroupID,"EndpointDLP", true);
            // Double-brace initialization builds an anonymous HashMap subclass whose initializer
            // runs the service call, so an exception from the service still propagates into the
            // catch blocks below. customGroupID and customerID are captured, which works because
            // neither is reassigned.
            return new HashMap<String, List<FalsePositiveRuleWrapperBean>>() {{
                put("rules", FalsePositiveService.getInstance().getFalsePositiveRules(customGroupID, customerID));
            }};
        } catch (DCAPIException e) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, e});
            throw e;
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception Occurred While Retrieving Data Classification False Positive rules with count");
        }
    }

    @Path("rule-details/{customgroupid}")
    @GET
	@Produces({"application/dataClassificationFPDetail.v1+json"})
	public DataClassFPBean getFalsePositiveRule(@PathParam("customgroupid") Long customGroupID, @QueryParam("ruleID") Long ruleID, @QueryParam("name") String sourceGroup, @Context ContainerRequestContext requestContext) throws Exception {
        String sourceMethod = "getFalsePositiveRule";
        DataClassFPBean dataClassFPBean = null;
        try {
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            if (!DlpCGResourceUtil.getInstance().isDlpManagedCG(customGroupID)) {
				throw new Exception("Invalid CustomGroup For DLP");
			}
            Long loginID = SMPCtrlRequestUtil.getInstance().getLoginIdFromReq(requestContext);
            SMPResourceService.getInstance().isCGAccessible(loginID,customGroupID,"EndpointDLP", true);
            // With no ruleID the request is treated as a context lookup keyed by the name query
            // parameter; with a ruleID it is a content lookup by rule. For example, ?name=X
            // selects context false positives for X, while ?ruleID=7 ignores name.
            if (ruleID == null) {
            	dataClassFPBean = FalsePositiveService.getInstance().getContextFalsePositives(customGroupID, sourceGroup, customerID);
			}else{
				dataClassFPBean = FalsePositiveService.getInstance().getContentFalsePositives(customGroupID, ruleID, customerID);
			}
            // Set after either branch, so both lookup kinds return the requested group id.
            dataClassFPBean.setResourceID(customGroupID);
            return dataClassFPBean;
        } catch (DCAPIException e) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, e});
            throw e;
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception Occurred While Retrieving Data Classification False Positive details for a ruleID");
        }
    }

    @Path("rule-details/{customgroupid}")
	@PUT
	@Consumes({"application/dataClassificationFPDetail.v1+json"})
	@Produces({"application/dataClassificationFPDetail.v1+json"})
	public DataClassFPBean updateFalsePositiveRule(@PathParam("customgroupid") Long customGroupID, DataClassFPBean dataClassFPBean, @Context ContainerRequestContext requestContext) throws Exception {
        String sourceMethod = "updateFalsePositiveRule";
        String loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
        // Evaluated outside the try so the failure handler can log the rule name. A body without
        // rule info therefore fails here before any handler, and no failure event is recorded.
        String ruleName = dataClassFPBean.getRuleInfo().getDataRuleName();
        try {
            // Unlike the boundary update, the DLP group check comes before the user is resolved.
            if (!DlpCGResourceUtil.getInstance().isDlpManagedCG(customGroupID)) {
				throw new Exception("Invalid CustomGroup For DLP");
			}
            DCUser dcUser = SMPCtrlRequestUtil.getInstance().getUser(requestContext);
            Long userId = dcUser.getUserID();
            Long loginID = SMPCtrlRequestUtil.getInstance().getLoginIdFromReq(requestContext);
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            // Holding the Common_Write role is passed to the service as the admin flag.
            boolean isAdmin = dcUser.isUserInRole("Common_Write");
            SMPResourceService.getInstance().isCGAccessible(loginID,customGroupID,"EndpointDLP", false);
            FalsePositiveService.getInstance().updateFalsePositiveRule(dataClassFPBean, userId, customerID, loginName, ruleName, customGroupID, isAdmin);
            return dataClassFPBean;
        } catch (DCAPIException dcapiException) {
        	LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, dcapiException});
            throw dcapiException;
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            // Unexpected failures record event 40016 with the rule name; DCAPIException failures
            // skip it.
            DCEventLogUtil.getInstance().addEvent(40016, loginName, null, "smp.dlp.eventlog.pt_rule_failed", ruleName, Boolean.TRUE);
            // Records the rule failure in the one-line policy-tuning log as PT_RULE_FAILED.
            DlpOneLineLogUtil.getInstance().policyTuningRuleLog(ruleName, "PT_RULE_FAILED");
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception Occurred While updating Data Classification False Positive rule");
        }
    }

    /**
     * Looks up one email detail record by its id through the service, with no custom-group or
     * login parameters.
     */
    @Path("emaildlps/{detailID}")
	@GET
	@Produces({"application/getEmailDetail.v1+json"})
	public EmailBean getEmailDetail(@PathParam("detailID") Long detailID) throws Exception {
        String sourceMethod = "getEmailDetail";
        // There is no separate DCAPIException catch here, so even a DCAPIException from the
        // service is replaced by INTERNAL_ERROR.
        try {
            return FalsePositiveService.getInstance().getEmailDetail(detailID);
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception Occurred While getting email details");
        }
    }

    @Path("module/{customGroupID}")
	@GET
	@Produces({"application/fpmodule.v1+json"})
	public FalsePositiveModuleBean getFPModule(@PathParam("customGroupID") Long customGroupID,@Context ContainerRequestContext requestContext) throws Exception {
		String sourceMethod = "getFPModule";
		// User, login, customer and access resolution run before the try, so exceptions from these
		// steps reach the caller unlogged and unwrapped.
		DCUser dcUser = SMPCtrlRequestUtil.getInstance().getUser(requestContext);
		Long userID = dcUser.getUserID();
		Long loginID = SMPCtrlRequestUtil.getInstance().getLoginIdFromReq(requestContext);
		// Customer id is taken from the request here, whereas the boundary and rule endpoints use
		// CustomerInfoUtil.
		Long customerID = SMPCtrlRequestUtil.getInstance().getCustomerIdFromReq(requestContext);
		// This endpoint performs the access check but does not check that the group is
		// DLP-managed.
		SMPResourceService.getInstance().isCGAccessible(loginID,customGroupID,"EndpointDLP", true);
		try{
			return FalsePositiveService.getInstance().getFPModuleDetails(customGroupID,userID,customerID);
		} catch (Exception exception) {
			LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception Occurred While getting FP Modules Details");
		}
	}

	@Path("info")
	@GET
	@Produces({"application/fpinfo.v1+json"})
	public HashMap getFPUserInfo(@Context ContainerRequestContext requestContext) throws Exception{
		String sourceMethod = "getFPUserInfo";
		HashMap<String, Boolean> reponse = new HashMap<String,Boolean>();
		DCUser dcUser = SMPCtrlRequestUtil.getInstance().getUser(requestContext);
		Long userID = dcUser.getUserID();
		Long customerID = SMPCtrlRequestUtil.getInstance().getCustomerIdFromReq(requestContext);
		try{
			// Settings are stored per user and customer under a key with the user id appended,
			// e.g. user 5 reads FP_USER_CB_INFO_5.
			String cbInfoValue = DlpParamUtil.getDlpCustomerParamFromDB("FP_USER_CB_INFO_"+userID,customerID);
			String dcInfoValue = DlpParamUtil.getDlpCustomerParamFromDB("FP_USER_DC_INFO_"+userID,customerID);
			// A banner is shown unless its stored value is exactly hidden: a missing value (null)
			// gives true, hidden gives false, any other string gives true.
			reponse.put("corporateBoundary", (cbInfoValue == null || !cbInfoValue.equals("hidden"))?true:false);
			reponse.put("dataClassification", (dcInfoValue == null || !dcInfoValue.equals("hidden"))?true:false);
			return reponse;
		} catch (Exception exception) {
			LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception Occurred While getting false positive info details");
		}
	}

	@Path("info")
	@PUT
	@Produces({MediaType.TEXT_PLAIN})
	public String updateFPUserInfo(@QueryParam("module") String module, @Context ContainerRequestContext requestContext) throws Exception{
		String sourceMethod = "updateFPUserInfo";
		DCUser dcUser = SMPCtrlRequestUtil.getInstance().getUser(requestContext);
		Long userID = dcUser.getUserID();
		Long customerID = SMPCtrlRequestUtil.getInstance().getCustomerIdFromReq(requestContext);
		try{
			// module must be corporateBoundary or dataClassification. Any other value writes
			// nothing yet still returns success, and a missing module throws NullPointerException,
			// which becomes INTERNAL_ERROR.
			if(module.equals("corporateBoundary")){
				// Only hidden is ever written here, so this endpoint cannot bring a banner back;
				// getFPUserInfo shows it again only if the stored value changes elsewhere.
				DlpParamUtil.updateDlpCustomerParam("FP_USER_CB_INFO_"+userID, "hidden",customerID);
			}
			if(module.equals("dataClassification")){
				DlpParamUtil.updateDlpCustomerParam("FP_USER_DC_INFO_"+userID, "hidden",customerID);
			}
			return "success";
		} catch (Exception exception) {
			LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception Occurred While getting false positive info details");
		}
	}

	@Path("cleanup")
	@PUT
	@Produces({MediaType.TEXT_PLAIN})
	public String updateCleanUpScheduler(@QueryParam("days") Long days) throws Exception{
		String sourceMethod = "updateCleanUpScheduler";
		try{
			// Bounds are inclusive: 90 and 1095 pass, 89 and 1096 are rejected. A missing days
			// parameter fails on unboxing with NullPointerException and is reported as
			// INTERNAL_ERROR, not INVALID_DATA.
			if(days < 90 || days >1095){
				// Thrown inside the try but passed through unchanged by the DCAPIException catch,
				// so the client gets INVALID_DATA with this message.
				throw new DCAPIException(DCAPIErrorCodes.INVALID_DATA,"The no of days should be in between 90 and 1095");
			}
			Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
			// days is unboxed to long, so the product is computed in long arithmetic. 90 days
			// gives 7,776,000,000 ms and 1095 days gives 94,608,000,000 ms, both beyond the int
			// range.
			EventReportUtil.getInstance().updateCleanUpScheduler(days*24*60*60*1000,customerID);
			// The message echoes the accepted day count, e.g. Scheduler clean up time updated to
			// 365 days.
			return "Scheduler clean up time updated to "+days+" days";
		} catch (DCAPIException dcapiException) {
			LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, dcapiException});
			throw dcapiException;
		} catch (Exception exception) {
			LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception Occurred While updating false positive cleanup scheduler");
		}
	}
}
