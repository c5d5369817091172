/*
 * Exposes the JAX-RS endpoints under dlp/data-classification/data-group, which create, read,
 * update, delete, list and summarise DLP data groups and check their names and access. Each method
 * reads the caller's customer, user or login id from the request context through
 * SMPCtrlRequestUtil and hands storage work to DataClassificationService or
 * DataClassificationUtil. The endpoints that take a data group id first ask
 * DlpCGResourceUtil.validateScopeForUser, passing an admin flag taken from the "Common_Write"
 * role. A successful create, edit or delete notifies DataGroupHandler listeners with event codes
 * 0, 1 or 2. A DCAPIException is logged and rethrown unchanged, and any other exception is logged
 * and wrapped as an INTERNAL_ERROR DCAPIException.
 */
package com.me.smp.dlp.api.v1.controller;

import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.common.util.SMPCtrlRequestUtil;
import com.me.smp.dlp.api.v1.model.DataGroupBean;
import com.me.smp.dlp.api.v1.model.helpermodel.DataGroupDetailBean;
import com.me.smp.dlp.api.v1.model.helpermodel.DataRuleDetailBean;
import com.me.smp.dlp.api.v1.service.DataClassificationService;
import com.me.smp.dlp.api.v1.service.DlpOnboardService;
import com.me.smp.dlp.core.listener.dataGroup.DataGroupEvent;
import com.me.smp.dlp.core.listener.dataGroup.DataGroupHandler;
import com.me.smp.dlp.core.util.DataClassificationUtil;
import com.me.smp.dlp.core.util.DlpCGResourceUtil;
import com.me.smp.dlp.core.util.DlpOneLineLogUtil;
import com.me.smp.dlp.core.util.DlpPolicyUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Resource class to handle API operations for DLP DataGroup
 **/

@Path("dlp/data-classification/data-group")
public class DataGroupController
{

	/**
	 * Logger shared with other DLP code by name; every failure in this class is written here at
	 * SEVERE.
	 */
	private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
	/**
	 * Fully qualified class name, passed as the {0} argument of the log pattern so that log
	 * entries name this controller.
	 */
	private static final String SOURCE_CLASS = DataGroupController.class.getName();

	/**
	 * Reports whether the calling login may reach one data group. The group id is wrapped in a
	 * one-element list because the scope check takes a list of ids.
	 */
	@GET
	@Path("/data-group-check")
    public Boolean isDataGroupAccessible(@QueryParam("dataGroupId") Long dataGroupId, @Context ContainerRequestContext requestContext, @Context HttpServletRequest httpServletRequest) throws DCAPIException
    {
        String sourceMethod = "isDataGroupAccessible";
		// This lookup sits outside the try, so an exception it throws is not logged here or
		// converted to INTERNAL_ERROR.
		Long loginID = SMPCtrlRequestUtil.getInstance().getLoginIdFromReq(requestContext);
        Boolean isDataGroupAccessible = Boolean.FALSE;
        try {
			// Holders of "Common_Write" are passed as admins; how that flag widens the scope is
			// decided inside validateScopeForUser.
			boolean isAdmin = httpServletRequest.isUserInRole("Common_Write");
			isDataGroupAccessible = DlpCGResourceUtil.getInstance().validateScopeForUser(loginID, Collections.singletonList(dataGroupId), isAdmin);
            return isDataGroupAccessible;
        }catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}",new Object[]{SOURCE_CLASS,sourceMethod,exception});
            // Every failure of the scope check reaches the client as a generic INTERNAL_ERROR that
            // carries the exception text.
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception occurred while checking DataGroup accessibility :: " + exception,new String[]{});
        }
    }

	/**
	 * Checks a proposed name against the caller's customer only. createDataGroup and
	 * updateDataGroup reject a false result as an existing name, so true means the name is free.
	 */
	@GET
	@Path("/data-group-name")
	public Boolean isDataGroupNameValid(@Context ContainerRequestContext requestContext, @QueryParam("dataGroupName") String dataGroupName) throws DCAPIException
	{
        String sourceMethod = "isDataGroupNameValid";
		Long customerID = SMPCtrlRequestUtil.getInstance().getCustomerIdFromReq(requestContext);
        Boolean dataGroupValid = Boolean.FALSE;
        try {
            dataGroupValid = DataClassificationUtil.getInstance().isDataGroupNameValid(dataGroupName,customerID);
            return dataGroupValid;
        }catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}",new Object[]{SOURCE_CLASS,sourceMethod,exception});
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception occurred while checking DataGroup name validity :: " + exception,new String[]{});
        }
    }

	/**
	 * Creates a data group. The server stamps owner and audit fields, rejects a duplicate name,
	 * stores the bean, then records the new id on the bean and returns that same bean to the
	 * client.
	 */
	@POST
	@Path("/data-group-details")
	@Consumes("application/dataGroupDetail.v1+json")
	@Produces("application/dataGroupDetail.v1+json")
    public DataGroupBean createDataGroup(DataGroupBean dataGroupBean, @Context ContainerRequestContext requestContext) throws Exception
	{
        String sourceMethod = "createDataGroup";
		// Read before the try so that the failure handlers can still put the acting user into the
		// event log.
		String loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
		try
		{
			Long customerID = SMPCtrlRequestUtil.getInstance().getCustomerIdFromReq(requestContext);
			Long userID = SMPCtrlRequestUtil.getInstance().getUserIdFromReq(requestContext);
			// The server sets customer, times and users, overwriting any values the client sent in
			// the body.
			dataGroupBean.setCustomerId(customerID);
			// currentTimeMillis is called twice, so creation and last-modified times can differ by
			// a millisecond.
			dataGroupBean.setCreationTime(System.currentTimeMillis());
			dataGroupBean.setCreatedUserId(userID);
			dataGroupBean.setLastModifiedTime(System.currentTimeMillis());
			dataGroupBean.setLastModifiedUserId(userID);
			Boolean dataGroupValid = DataClassificationUtil.getInstance().isDataGroupNameValid(dataGroupBean.getDataGroupName(),customerID);
			if (!dataGroupValid) {
				// A duplicate name is a BAD_REQUEST with a localisation key. It is caught by the
				// DCAPIException handler and rethrown unchanged, so no failure event is recorded.
				throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INTERNAL_ERROR,"smp.dlp.error.rule_name_exist", new String[]{});
			}
			// The false flag and null DataObject select the create path; updateDataGroup passes
			// true and the loaded row instead.
			Long dataGroupId = DataClassificationService.getInstance().createOrUpdateDLPDataGroup(dataGroupBean, false, null);
			dataGroupBean.setDataGroupId(dataGroupId);
			// The onboarding status is updated even when no id came back.
			DlpOnboardService.getInstance().updateDGOnboardStatus(userID);
			// Listeners are notified only when the store returned an id.
			if(dataGroupId != null){
				Properties props = new Properties();
				props.put("userName", loginName);
				// The event map has a single entry from the new id to its name, the same shape the
				// update and delete endpoints build.
				HashMap dataGroupMap = new HashMap();
				dataGroupMap.put(dataGroupId, dataGroupBean.getDataGroupName());
				DataGroupEvent dataGroupEvent = new DataGroupEvent(dataGroupMap, customerID, props);
				// 0 = data group created
				DataGroupHandler.getInstance().invokeDataGroupListeners(dataGroupEvent, 0);
			}
			return dataGroupBean;
		}
		catch (DCAPIException e) {
			LOGGER.log(Level.SEVERE, e.getMessage());
			throw e;
		}
		catch (Exception exception)
		{
			// Event 40007 records the creation failure under the requested name. The one-line log
			// id is null when the failure happened before setDataGroupId ran.
			DCEventLogUtil.getInstance().addEvent(40007, loginName, null, "smp.dlp.eventlog.dg_creation_fail", dataGroupBean.getDataGroupName(), Boolean.TRUE);
			DlpOneLineLogUtil.getInstance().dataGroupLog(dataGroupBean.getDataGroupId(), "DATA_GROUP_CREATION_FAILED");
			LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}",new Object[]{SOURCE_CLASS,sourceMethod,exception});
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,"Exception occurred while creating DataGroup :: " + exception.getMessage(),new String[]{});
		}
    }

	/**
	 * Updates an existing group. The order is scope check, load of the stored row, name check,
	 * store, then notification. The id in the path wins over any id in the body.
	 */
	@PUT
	@Path("/data-group-details/{dataGroupId}")
	@Consumes("application/dataGroupDetail.v1+json")
	@Produces("application/dataGroupDetail.v1+json")
	public DataGroupBean updateDataGroup(@PathParam("dataGroupId") Long dataGroupId,  DataGroupBean dataGroupBean, @Context ContainerRequestContext requestContext, @Context HttpServletRequest httpServletRequest) throws Exception
	{
		String sourceMethod = "updateDataGroup";
		String loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
		// Read outside the try, like loginName, so that both stay available to the catch blocks.
		Long userID = SMPCtrlRequestUtil.getInstance().getUserIdFromReq(requestContext);
		// Stays null if the failure comes before the lookup. It becomes "--" when the row is
		// missing, or the stored (old) name otherwise, and the failure event is logged with that
		// value.
		String dataGroupName = null;
		try {
			Long customerID = SMPCtrlRequestUtil.getInstance().getCustomerIdFromReq(requestContext);
			DataObject dataGroupDataObject = null;
			boolean isAdmin = httpServletRequest.isUserInRole("Common_Write");
			boolean isValid = DlpCGResourceUtil.getInstance().validateScopeForUser(SMPCtrlRequestUtil.getInstance().getLoginIdFromReq(requestContext), Collections.singletonList(dataGroupId), isAdmin);
			if (isValid) {
				// The row is fetched scoped to the caller's customer, so an id that belongs to
				// another customer comes back empty.
				dataGroupDataObject = DataClassificationUtil.getInstance().getDLPDataGroup(dataGroupId, customerID);
				if (dataGroupDataObject.isEmpty()) {
					// Set before throwing so that the event log shows a placeholder instead of
					// null.
					dataGroupName = "--";
					throw new Exception("No record found for the given dataGroup id");
				}
				dataGroupName = (String) dataGroupDataObject.getRow("DataGroup")
						.get("DATAGROUP_NAME");
				// Uniqueness is checked only when the name changes, so keeping the current name
				// cannot clash with itself. For example, stored "PII" with body "PII" skips the
				// check, while body "PCI" runs it. A null name in the body throws and ends as
				// INTERNAL_ERROR.
				if (!dataGroupBean.getDataGroupName().equals(dataGroupName)) {
					Boolean dataGroupValid = DataClassificationUtil.getInstance()
							.isDataGroupNameValid(dataGroupBean.getDataGroupName(), customerID);
					if (!dataGroupValid) {
						throw new DCAPIException(Response.Status.BAD_REQUEST,
								DCAPIErrorCodes.INTERNAL_ERROR, "smp.dlp.error.rule_name_exist", new String[] {});
					}
				}
				dataGroupBean.setCustomerId(customerID);
				// Creation time and creator are set on the edit as well; what the service keeps
				// from them is decided inside createOrUpdateDLPDataGroup.
				dataGroupBean.setCreationTime(System.currentTimeMillis());
				dataGroupBean.setCreatedUserId(userID);
				dataGroupBean.setLastModifiedTime(System.currentTimeMillis());
				dataGroupBean.setLastModifiedUserId(userID);
				dataGroupBean.setDataGroupId(dataGroupId);
				// The true flag and the already loaded DataObject select the update path, so the
				// row is not read twice.
				Long dataGroupIdReturned = DataClassificationService.getInstance()
						.createOrUpdateDLPDataGroup(dataGroupBean, true, dataGroupDataObject);
				DlpOnboardService.getInstance().updateDGOnboardStatus(userID);
				if (dataGroupIdReturned != null) {
					Properties props = new Properties();
					// Unlike the create event, the edit event carries the modification time and
					// user id.
					props.put("performedTime", dataGroupBean.getLastModifiedTime());
					props.put("userID", dataGroupBean.getLastModifiedUserId());
					props.put("userName", loginName);
					HashMap dataGroupMap = new HashMap();
					dataGroupMap.put(dataGroupId, dataGroupBean.getDataGroupName());
					DataGroupEvent dataGroupEvent = new DataGroupEvent(dataGroupMap, customerID, props);
					// 1 = data group edited
					DataGroupHandler.getInstance().invokeDataGroupListeners(dataGroupEvent,
							1);
				}
				return dataGroupBean;
			} else {
				// A failed scope check returns UNAUTHORIZED, and the group is never loaded.
				throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED,
						"dc.rest.authentication.unauthorized", new String[] {});
			}
		} catch (DCAPIException e) {
			LOGGER.log(Level.SEVERE, e.getMessage());
			throw e;
		} catch (Exception exception) {
			// Event 40009 and the one-line log record the failed edit against the path id and the
			// name worked out above.
			DCEventLogUtil.getInstance().addEvent(40009, loginName, null, "smp.dlp.eventlog.dg_update_fail", dataGroupName, Boolean.TRUE);
			DlpOneLineLogUtil.getInstance().dataGroupLog(dataGroupId, "DATA_GROUP_MODIFICATION_FAILED");
			LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}",
					new Object[] { SOURCE_CLASS, sourceMethod, exception });
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,
					"Exception occurred while updating DataGroup :: " + exception.getMessage(), new String[] {});
		}
	}

	/**
	 * Returns one group's details after the same scope check. Here the role is read from the
	 * JAX-RS security context rather than from the servlet request.
	 */
	@GET
	@Path("/data-group-details/{dataGroupId}")
	@Produces("application/dataGroupDetail.v1+json")
	public DataGroupBean getDataGroup(@Context ContainerRequestContext requestContext,@PathParam("dataGroupId") Long dataGroupId) throws DCAPIException {
		String sourceMethod = "getDataGroup";
		try
		{
			Long customerID = SMPCtrlRequestUtil.getInstance().getCustomerIdFromReq(requestContext);
			boolean isAdmin = requestContext.getSecurityContext().isUserInRole("Common_Write");
			boolean isValid = DlpCGResourceUtil.getInstance().validateScopeForUser(SMPCtrlRequestUtil.getInstance().getLoginIdFromReq(requestContext), Collections.singletonList(dataGroupId), isAdmin);
			if (!isValid) {
				throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED,
						"dc.rest.authentication.unauthorized", new String[] {});
			}
			// Loading and mapping into a DataGroupBean are left entirely to the service.
			return DataClassificationService.getInstance().getDataGroup(dataGroupId,customerID);
		}
		catch (DCAPIException e) {
			LOGGER.log(Level.SEVERE, e.getMessage());
			throw e;
		}
		catch (Exception exception)
		{
			LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}",new Object[]{SOURCE_CLASS,sourceMethod,exception});
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,"Exception occurred while fetching DataGroup :: " + exception.getMessage(),new String[]{});
		}
	}

	/**
	 * Deletes a group only when the caller is in scope, the row exists and no blocking policy is
	 * reported. It then notifies listeners and returns no body.
	 */
	@DELETE
	@Path("/data-group-details/{dataGroupId}")
	public void deleteDataGroup(@Context ContainerRequestContext requestContext,@PathParam("dataGroupId") Long dataGroupId,@Context HttpServletRequest httpServletRequest) throws Exception
	{
		String sourceMethod = "deleteDataGroup";
		String loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
		Long userID = SMPCtrlRequestUtil.getInstance().getUserIdFromReq(requestContext);
		// Like the update endpoint, the name stays null, becomes "--" or holds the stored name,
		// and that value feeds the failure event log.
		String dataGroupName = null;
		try {
			Long customerId = SMPCtrlRequestUtil.getInstance().getCustomerIdFromReq(requestContext);
			boolean isAdmin = httpServletRequest.isUserInRole("Common_Write");
			boolean isValid = DlpCGResourceUtil.getInstance().validateScopeForUser(SMPCtrlRequestUtil.getInstance().getLoginIdFromReq(requestContext), Collections.singletonList(dataGroupId), isAdmin);
			if (isValid) {
				DataObject dataGroupDO = DataClassificationUtil.getInstance().getDLPDataGroup(dataGroupId, customerId);

				if (dataGroupDO.isEmpty()) {
					dataGroupName = "--";
					throw new Exception("No record found for the given dataGroup id");
				}
				dataGroupName = (String) dataGroupDO.getRow("DataGroup")
						.get("DATAGROUP_NAME");
				// 1 = association by data group
				List<Long> policyIDs = DlpPolicyUtil.getInstance().getPolicyIDsAssociated(dataGroupId,
						1);
				// A null result means deletion may proceed. A non-null string names the policies
				// that block it and is placed into the error message.
				String policies = DataClassificationUtil.getInstance().getPoliciesWithSingleDataGroup(policyIDs);

				if (policies == null) {
					// The rows are deleted before listeners are told, so listeners receive ids of
					// a group that is already gone.
					DataClassificationService.getInstance().deleteDLPDataGroup(dataGroupId, dataGroupDO);
					Properties props = new Properties();
					props.put("performedTime", System.currentTimeMillis());
					props.put("userID", userID);
					props.put("userName", loginName);
					// The associated policy ids travel with the event so that listeners can act on
					// the policies that referenced this group.
					props.put("policyIDs", policyIDs);
					HashMap dataGroupMap = new HashMap();
					dataGroupMap.put(dataGroupId, dataGroupDO.getRow("DataGroup")
							.get("DATAGROUP_NAME"));
					DataGroupEvent dataGroupEvent = new DataGroupEvent(dataGroupMap, customerId, props);
					// 2 = data group deleted
					DataGroupHandler.getInstance().invokeDataGroupListeners(dataGroupEvent,
							2);
				} else {
					// The localised message has its $policies$ token replaced with the blocking
					// policy list, and the result is a BAD_REQUEST.
					String errorMessage = I18N.getMsg("smp.dlp.error.delete_dg_associated_policies")
							.replace("$policies$", policies);
					throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INTERNAL_ERROR,
							errorMessage, new String[] {});
				}
			}
			else {
				// Unlike get and update, the denial here carries a localised message instead of a
				// bare key.
				throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, I18N.getMsg("smp.dlp.error.delete_dg_no_access"), new String[]{});
			}
		}
		catch (DCAPIException e) {
			LOGGER.log(Level.SEVERE, e.getMessage());
			throw e;
		}
		catch (Exception exception) {
			// Event 40011 and the one-line log record the failed deletion.
			DCEventLogUtil.getInstance().addEvent(40011, loginName, null, "smp.dlp.eventlog.dg_delete_fail", dataGroupName, Boolean.TRUE);
			DlpOneLineLogUtil.getInstance().dataGroupLog(dataGroupId, "DATA_GROUP_DELETION_FAILED");
			LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}",new Object[]{SOURCE_CLASS,sourceMethod,exception});
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,"Exception occurred while deleting DataGroup :: " + exception.getMessage(),new String[]{});
		}
	}

	/**
	 * Returns the rule details of one group, wrapped in a map under the key "dataGroupSummary".
	 */
	@GET
	@Path("/data-group-summary")
	@Produces({"application/dataGroupSummary.v1+json"})
	public HashMap<String,Object> getDataGroupSummary(@Context ContainerRequestContext requestContext, @QueryParam("dataGroupId") Long dataGroupId) throws DCAPIException {
        String sourceMethod = "getDataGroupSummary";
        HashMap<String, Object> dataGroupSummary = new HashMap<>();
        try
        {
            // The customer id comes from CustomerInfoUtil rather than from the request, unlike the
            // other endpoints.
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            boolean isAdmin = requestContext.getSecurityContext().isUserInRole("Common_Write");
            boolean isValid = DlpCGResourceUtil.getInstance().validateScopeForUser(SMPCtrlRequestUtil.getInstance().getLoginIdFromReq(requestContext), Collections.singletonList(dataGroupId), isAdmin);
            if (!isValid) {
                throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED,
                        "dc.rest.authentication.unauthorized", new String[] {});
            }
            DataObject dataGroupDO = DataClassificationUtil.getInstance().getDLPDataGroup(dataGroupId, customerId);
            // A null or empty row gives INTERNAL_ERROR, not a not-found status.
            if (dataGroupDO == null || dataGroupDO.isEmpty()) {
                throw new Exception("No record found for the given dataGroup id");
            }
            ArrayList<DataRuleDetailBean> dataRuleDetailBeanList = DataClassificationService.getInstance().getDataGroupSummary(dataGroupId);
            dataGroupSummary.put("dataGroupSummary", dataRuleDetailBeanList);
			return dataGroupSummary;
        }
        catch (DCAPIException e) {
            LOGGER.log(Level.SEVERE, e.getMessage());
            throw e;
        }
        catch (Exception exception)
        {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}",new Object[]{SOURCE_CLASS,sourceMethod,exception});
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,"Exception occurred while fetching DataGroupSummary :: " + exception.getMessage(),new String[]{});
        }
	}

	/**
	 * Lists every data group of the caller's customer under the key "dataGroups". This endpoint
	 * makes no scope check.
	 */
	@GET
	@Path("/data-groups")
	@Produces({"application/dataGroups.v1+json"})
	public HashMap<String,Object> getAllDataGroups(@Context ContainerRequestContext requestContext) throws DCAPIException {
        String sourceMethod = "getAllDataGroups";
        HashMap<String, Object> dataGroups = new HashMap<>();
        try
        {
			Long customerId = SMPCtrlRequestUtil.getInstance().getCustomerIdFromReq(requestContext);
            ArrayList<DataGroupDetailBean> dataGroupDetailBeanList = DataClassificationService.getInstance().getAllDataGroup(customerId);
			dataGroups.put("dataGroups", dataGroupDetailBeanList);
			return dataGroups;
        }
        catch (Exception exception)
        {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}",new Object[]{SOURCE_CLASS,sourceMethod,exception});
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,"Exception occurred while fetching DataGroups :: " + exception.getMessage(),new String[]{});
        }
	}

	/**
	 * Reports under "showOccurrenceInfo" whether the user is at their first data group, as decided
	 * by DlpOnboardService.
	 */
	@GET
    @Path("/status")
    @Produces("application/getDGOnBoardStatus.v1+json")
    public HashMap<String,Object> getDGOnBoardStatus(@Context ContainerRequestContext requestContext) throws DCAPIException
    {
        String sourceMethod = "getDGOnBoardStatus";
        try {
            DCUser dcUser = SMPCtrlRequestUtil.getInstance().getUser(requestContext);
            Long userId = dcUser.getUserID();
            HashMap<String,Object> status = new HashMap<>();
            status.put("showOccurrenceInfo", DlpOnboardService.getInstance().isFirstDataGroup(userId));
            return status;
        }catch (DataAccessException exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS,sourceMethod,exception});
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception Occurred While Retrieving Dlp DataGroup on-board Status :: " + exception.getMessage(), new String[]{});
        }
    }

	/**
	 * Bumps the version of every data group that is associated with a policy, stamped with the
	 * caller and the current time, then sends one edit event that covers all of them. A plain-text
	 * message tells which case occurred.
	 */
	@PUT
	@Path("update-datagroups")
	@Produces(MediaType.TEXT_PLAIN)
	public String updatePolicyAssociatedDataGroups(@Context ContainerRequestContext requestContext) throws Exception {
		String sourceMethod = "updatePolicyAssociatedDataGroups";
		try {
			DCUser dcUser = SMPCtrlRequestUtil.getInstance().getUser(requestContext);
			Long currentTime = SyMUtil.getCurrentTime();
			Long userID = dcUser.getUserID();
			String userName = dcUser.getName();
			Properties props = new Properties();
			props.put("performedTime", currentTime);
			props.put("userID", userID);
			props.put("userName", userName);
			// The map is keyed by data group id and becomes the event map for all groups at once.
			HashMap dataGroupMap = (HashMap) DataClassificationUtil.getInstance().getAllPolicyAssociatedDGs();
			// The versions are updated before the emptiness check, so an empty map passes an empty
			// id list.
			DataClassificationUtil.getInstance().updateDataGroupVersions(new ArrayList<>(dataGroupMap.keySet()), userID, currentTime);
			if (dataGroupMap.isEmpty()) {
				return "No Data Groups Associated to Policy";
			} else {
				// The event's customer id comes from CustomerInfoUtil, not from the request.
				DataGroupEvent dataGroupEvent = new DataGroupEvent(dataGroupMap, CustomerInfoUtil.getInstance().getCustomerId(), props);
				// 1 = data group edited
				DataGroupHandler.getInstance().invokeDataGroupListeners(dataGroupEvent, 1);
				return "Policy Associated Data Groups Updated";
			}
		} catch (Exception exception) {
			LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
			// The wrapped message omits the exception text, so the cause appears only in the log.
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception Occurred While updating data groups associated to policy", new String[]{});
		}
	}
}
