/*
 * Exposes REST endpoints under dlp/settings for reading and updating justification, consent, audit
 * and notification settings, handing each request to DlpSettingService or, for audit, to a private
 * helper that also writes archive and parameter data. Every endpoint other than justification
 * accepts only the id 1, and most look up the customer through CustomerInfoUtil before calling the
 * service. Each endpoint logs any failure with its class and method name and rethrows it as a
 * DCAPIException.
 */
package com.me.smp.dlp.api.v1.controller;

import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.authentication.SoMUserHandler;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.server.factory.DLPApiFactoryProvider;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.smp.common.constants.AuditSettingConstants;
import com.me.smp.common.util.SMPCtrlRequestUtil;
import com.me.smp.dlp.api.v1.model.AuditSettingBean;
import com.me.smp.dlp.api.v1.model.DCconsentSettingBean;
import com.me.smp.dlp.api.v1.model.JustificationBean;
import com.me.smp.dlp.api.v1.model.NotificationSettingBean;
import com.me.smp.dlp.api.v1.service.DlpSettingService;
import com.me.smp.dlp.core.dataprovider.dlp.EventAuditDataProvider;
import com.me.smp.dlp.core.filehandling.DlpSettingFileHandling;
import com.me.smp.dlp.core.util.DlpParamUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

/**
 * Stateless JAX-RS resource whose only static members are the logger and class name used in error
 * logs.
 */
@Path("dlp/settings")
public class DlpSettingsController {
	private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
	/**
	 * Passed as the class placeholder in every SEVERE log record below.
	 */
	private static final String SOURCE_CLASS = DlpSettingsController.class.getName();

	@PUT
	@Path("justification-settings/{justificationID}")
	@Produces("application/justificationSettings.v1+json")
	public JustificationBean updateJustificaion(@PathParam("justificationID") Long justificationID, JustificationBean JustificationBean, @Context ContainerRequestContext containerRequestContext) throws DCAPIException {
		String sourceMethod = "updateJustificaion";
		try {
			Long loginID = SMPCtrlRequestUtil.getInstance().getLoginIdFromReq(containerRequestContext);
		    // The caller needs both roles; holding only one of them is enough to be rejected.
		    if (!SoMUserHandler.isUserInRole(loginID, "All_Managed_Computer") || !SoMUserHandler.isUserInRole(loginID, "DLP_Admin")) {
		        throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized");
		    }
			// The path id overrides any id in the request body, so the URL decides which
			// justification is updated.
			JustificationBean.setJustificationID(justificationID);
			Long userId = SMPCtrlRequestUtil.getInstance().getUser(containerRequestContext).getUserID();
		    JustificationBean = DlpSettingService.getInstance().updateJustification(JustificationBean, userId);
		} catch(DCAPIException exception) {
			LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[] {SOURCE_CLASS, sourceMethod, exception });
			throw new DCAPIException(exception.getHttpStatus(), exception.getErrorCode(), exception.getErrorMsg());
		} catch(Exception exception) {
			LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[] {SOURCE_CLASS, sourceMethod, exception });
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception Occurred While Updating Justification Details");
		}
		return JustificationBean;
	}

	@GET
	@Path("consent-settings/{id}")
	@Produces("application/consentSettings.v1+json")
	@RolesAllowed({"All_Managed_Computer"})
	public DCconsentSettingBean getConstent(@PathParam("id") Long id) throws DCAPIException {
		String sourceMethod = "getConstent";
		DCconsentSettingBean consentSettingBean = null;
		try {
			// Only one consent record is served, so any id other than 1 is rejected; that
			// INVALID_DATA exception is caught below and replaced by INTERNAL_ERROR.
			if (!id.equals(1L))	{
				throw new DCAPIException(DCAPIErrorCodes.INVALID_DATA, "Wrong id");
			}
			consentSettingBean = DlpSettingService.getInstance().getConsentSetting();
		} catch (Exception exception) {
			LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[] {
							SOURCE_CLASS, sourceMethod, exception });
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception Occurred While Fetching Consent Settings Details");
		}
		return consentSettingBean;
	}

	@PUT
	@Path("consent-settings/{id}")
	@Produces("application/consentSettings.v1+json")
	@RolesAllowed({"All_Managed_Computer"})
	public DCconsentSettingBean updateConsentSetting(@PathParam("id") Long id, DCconsentSettingBean consentSettingBean) throws DCAPIException {
		String sourceMethod = "updateConsentSetting";
		try {
			// Same single-record rule as the GET: an id other than 1 surfaces to the caller as
			// INTERNAL_ERROR, not INVALID_DATA.
			if (!id.equals(1L)) {
				throw new DCAPIException(DCAPIErrorCodes.INVALID_DATA, "Wrong id");
			}
			// The service needs the customer id here, unlike the consent GET, which calls the
			// service without one.
			Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
			DlpSettingService.getInstance().updateConsentSetting(consentSettingBean, customerID);
		} catch (Exception exception) {
			LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[] {
							SOURCE_CLASS, sourceMethod, exception });
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception Occurred While Updating Consent Settings Details");
		}
		return consentSettingBean;
	}

	@GET
	@Path("audit-settings/{id}")
	@Produces("application/auditSettings.v1+json")
	public AuditSettingBean getAuditSetting(@PathParam("id") Long id) throws DCAPIException {
		String sourceMethod = "getAuditSetting";
		AuditSettingBean auditSettingBean = null;
		try {
			if (!id.equals(1L)) {
				throw new DCAPIException(DCAPIErrorCodes.INVALID_DATA, "Wrong id");
			}
			auditSettingBean = DlpSettingService.getInstance().getAuditSetting();
		} catch (Exception exception) {
			LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[] {
							SOURCE_CLASS, sourceMethod, exception });
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception Occurred While Fetching audit Settings Details");
		}
		return auditSettingBean;
	}

	@PUT
	@Path("audit-settings/{id}")
	@Produces("application/auditSettings.v1+json")
	@Consumes("application/auditSettings.v1+json")
	public AuditSettingBean addOrUpdateAuditSetting(@PathParam("id") Long id, AuditSettingBean auditSettingBean) throws DCAPIException {
		String sourceMethod = "addOrUpdateAuditSetting";
		LOGGER.log(Level.INFO, "Invoked updateAuditSetting  API");
		try {
			if (!id.equals(1L)) {
				throw new DCAPIException(DCAPIErrorCodes.INVALID_DATA, "Wrong id");
			}
			auditSettingBean = addUpdateAuditSetting(auditSettingBean);
		} catch (Exception exception) {
			LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[] {
							SOURCE_CLASS, sourceMethod, exception });
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception Occurred While Fetching audit Settings Details");
		}
		return auditSettingBean;
	}

	@GET
	@Path("notification-settings/{id}")
	@Produces("application/notificationSettings.v1+json")
	public NotificationSettingBean getNotificationSetting(@PathParam("id") Long id) throws DCAPIException {
		String sourceMethod = "getNotificationSetting";
		NotificationSettingBean notificationSettingBean = null;
		try {
			if (!id.equals(1L)) {
				throw new DCAPIException(DCAPIErrorCodes.INVALID_DATA, "Wrong id");
			}
			// Notification settings are read per customer, so the current customer id is resolved
			// first.
			Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
			notificationSettingBean = DlpSettingService.getInstance().getNotificationSetting(customerID);
		} catch (Exception exception) {
			LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[] {
							SOURCE_CLASS, sourceMethod, exception });
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception Occurred While fetching Notification Settings Details");
		}
		return notificationSettingBean;
	}

	@PUT
	@Path("notification-settings/{id}")
	@Produces("application/notificationSettings.v1+json")
	public NotificationSettingBean updateNotificationSetting(@PathParam("id") Long id, NotificationSettingBean notificationSettingBean) throws DCAPIException {
		String sourceMethod = "updateNotificationSetting";
		try {
			if (!id.equals(1L)) {
				throw new DCAPIException(DCAPIErrorCodes.INVALID_DATA, "Wrong id");
			}
			Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
			// Only the id check and this call can fail; the request bean is returned as sent.
			DlpSettingService.getInstance().updateNotificationSetting(notificationSettingBean, customerID);
		} catch (Exception exception) {
			LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[] {
							SOURCE_CLASS, sourceMethod, exception });
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception Occurred While Updating Notification Settings Details");
		}
		return notificationSettingBean;
	}

	/**
	 * Writes archive settings, audit settings, the optional delay parameter and the global
	 * settings JSON, in that order. A failed path check stops it before any write, while a failure
	 * partway through leaves the earlier writes in place.
	 */
	private AuditSettingBean addUpdateAuditSetting(AuditSettingBean auditSettingBean) throws DCAPIException {
		try {
			LOGGER.log(Level.INFO, "Invoked addUpdateAuditSetting  method");
			Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
			EventAuditDataProvider eventAuditDataProvider = EventAuditDataProvider.getInstance();
			// Set before either fetchAsMap call, so both maps are built from a bean carrying the
			// customer id.
			auditSettingBean.setCustomerID(customerID);
			HashMap archivemap=auditSettingBean.fetchAsMap();
			// Tags only the archive map with the DLP archive module id; the audit write at 197
			// gets its own fetchAsMap call.
			archivemap.put("moduleId", AuditSettingConstants.DLP_EVENT_DATA_ARCHIVE_MODULE_ID);
			// The path is checked only when archiving is on; with archiving off, the archive map
			// is saved without any check.
			if(auditSettingBean.getIsArchiveEnabled()){
				// Rejects only when the location is unreachable and validateSharePath also returns
				// true; if either check gives the other result, saving goes ahead.
				if(!DLPApiFactoryProvider.getDLPMetaDataApi().isArchiveLocationReachable(auditSettingBean.getArchivePath()) && DlpSettingService.getInstance().validateSharePath(auditSettingBean.getArchivePath())){
					LOGGER.log(Level.INFO,"Sensitive path usage:{0}",auditSettingBean.getArchivePath());
				    throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, I18N.getMsg("Provided path don't have full access.",new Object[0]));
				}
			}
			// Archive settings are saved before the audit settings, so an error in the audit write
			// leaves the archive row already updated.
			DLPApiFactoryProvider.getDLPMetaDataApi().addupdateArchiveSetting(archivemap);
			eventAuditDataProvider.addUpdateAuditSetting(auditSettingBean.fetchAsMap());
			// A null delay interval leaves the stored customer parameter untouched instead of
			// clearing it.
			if(auditSettingBean.getDelayInterval() != null){
				DlpParamUtil.updateDlpCustomerParam("delayInterval", auditSettingBean.getDelayInterval().toString(), customerID);
			}
			LOGGER.log(Level.FINEST, "event Audit Setting persisted in DB");
			// Runs last so the generated JSON is built after every write above has completed.
			DlpSettingFileHandling.getInstance().generateGlobalSettingJSON(customerID);
		} catch (DCAPIException sme) {
			LOGGER.log(Level.SEVERE, "Exception while saving audit and archive settings response {0}", sme);
			throw sme;
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception while forming addUpdateAuditSetting response {0}", ex);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Exception while forming response");
		}
		return auditSettingBean;
	}
}
