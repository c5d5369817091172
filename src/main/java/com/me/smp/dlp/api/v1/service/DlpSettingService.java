/*
 * Serves a customer's DLP settings: business justifications, consent flags, audit and archive
 * settings, and notification mail IDs. Reads go through utility, parameter and data-provider
 * classes and are copied into beans. Each justification or consent write updates the database
 * first and then regenerates the matching settings JSON through DlpSettingFileHandling. Consent
 * updates reuse getAuditSetting to keep the stored archive days and path, and reject an enabled
 * archive whose path validateSharePath reports as restricted. Most methods log failures at SEVERE
 * and rethrow them, but both notification methods log and swallow them.
 */
package com.me.smp.dlp.api.v1.service;

import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.server.factory.DLPApiFactoryProvider;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.common.constants.AuditSettingConstants;
import com.me.smp.dlp.api.v1.model.AuditSettingBean;
import com.me.smp.dlp.api.v1.model.DCconsentSettingBean;
import com.me.smp.dlp.api.v1.model.JustificationBean;
import com.me.smp.dlp.api.v1.model.NotificationSettingBean;
import com.me.smp.dlp.core.constants.DlpDefaults;
import com.me.smp.dlp.core.dataprovider.dlp.EventAuditDataProvider;
import com.me.smp.dlp.core.filehandling.DlpSettingFileHandling;
import com.me.smp.dlp.core.util.DlpOneLineLogUtil;
import com.me.smp.dlp.core.util.DlpParamUtil;
import com.me.smp.dlp.core.util.DlpSettingsUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

public class DlpSettingService
{

	private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
	private static final String SOURCE_CLASS = DlpSettingService.class.getName();

	/**
	 * Set on the first getInstance call and returned by every later call.
	 */
	private static DlpSettingService dlpSettingService;

	public static DlpSettingService getInstance()
	{
		if (dlpSettingService == null)
		{
			dlpSettingService = new DlpSettingService();
		}
		return dlpSettingService;
	}

	/**
	 * Builds one JustificationBean per DLPJustification row from getActiveJustification's
	 * DataObject. A null or empty object yields an empty list, not null.
	 */
	public List<JustificationBean> getActiveJustifications() throws DataAccessException
	{
		final String sourceMethod = "getActiveJustifications";
		final List<JustificationBean> justificationBeans = new ArrayList<>();
		try
		{
			final DataObject justificationDO = DlpSettingsUtil.getInstance().getActiveJustification();
			if (justificationDO != null && !justificationDO.isEmpty())
			{
				final Iterator itr = justificationDO.getRows("DLPJustification");
				while (itr.hasNext())
				{
					final Row row = (Row) itr.next();
					justificationBeans.add(new JustificationBean((Long) row.get("JUSTICATION_ID"), (String) row.get("JUSTICATION_VALUE")));
				}
			}
			return justificationBeans;
		}
		catch (final Exception e)
		{
			LOGGER.log(Level.SEVERE, "{0} : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, e});
			throw e;
		}
	}

	/**
	 * Update type 0 replaces the justification's value: the old record is deleted and a new one is
	 * added, and the bean takes the new ID. Type 1 only changes the active status. Any other type
	 * changes nothing in the database but still regenerates the JSON and logs success. Every
	 * failure, including the validation errors thrown here, records event 40019 before being
	 * rethrown.
	 */
	public JustificationBean updateJustification(final JustificationBean justificationBean, final Long userID) throws Exception
	{
		final String sourceMethod = "updateJustification";
		final Long currentTime = System.currentTimeMillis();
		// Captured before the try so that both the success and the failure event logs can pass the
		// justification value as their argument.
		final Object remarksArgs = justificationBean.getJustificationVal();
		Long justificationID = justificationBean.getJustificationID();
		final Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
		final String loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
		try
		{
			// An unknown ID is rejected before any write. The DCAPIException passes through the
			// catch below, so a failure event is still logged.
			if (DBUtil.getDataObjectFromDB("DLPJustification", "JUSTICATION_ID", justificationID) == null)
			{
				throw new DCAPIException(DCAPIErrorCodes.INVALID_DATA, "Invalid Business Justification ID", new String[0]);
			}
			final HashMap justificationMap = justificationBean.fetchMap();
			justificationMap.put("modifiedBy", userID);
			justificationMap.put("modifiedTime", currentTime);
			if (justificationBean.getUpdateType() == 0)
			{
				// The new value is checked against existing rows. If a row with this text has
				// IS_DELETED equal to 0, the update is refused as a duplicate. A missing row, or
				// one with any other IS_DELETED value, lets it proceed.
				final Integer deletionStatus = (Integer) DBUtil.getValueFromDB("DLPJustification", "JUSTICATION_VALUE", justificationBean.getJustificationVal(), "IS_DELETED");
				if (deletionStatus != null && deletionStatus == 0)
				{
					throw new DCAPIException(DCAPIErrorCodes.INVALID_DATA, "Message already exists", new String[0]);
				}
				// The old row supplies its creation time and creator, so the replacement record
				// keeps them and only the modified fields change.
				final DataObject oldJustificationDO = DBUtil.getDataObjectFromDB("DLPJustification", "JUSTICATION_ID", justificationID);
				final Row row = oldJustificationDO.getFirstRow("DLPJustification");
				justificationMap.put("customerID", customerID);
				justificationMap.put("createdTime", row.get("CREATED_TIME"));
				justificationMap.put("createdBy", row.get("CREATED_USERID"));
				// Delete comes before add. The ID returned by the add replaces the caller's ID, so
				// the caller sees the replacement record's ID.
				DlpSettingsUtil.getInstance().deleteJustificatin(justificationMap);
				justificationID = DlpSettingsUtil.getInstance().addUpdateJustification(justificationMap);
			}
			else if (justificationBean.getUpdateType() == 1)
			{
				DlpSettingsUtil.getInstance().updateJustificationActiveStatus(justificationMap);
			}
			justificationBean.setJustificationID(justificationID);
			// Runs after the database change so the global settings file reflects the new
			// justification state.
			DlpSettingFileHandling.getInstance().generateGlobalSettingJSON(customerID);

			final int eventID = 40018;
			final String remarks = "smp.dlp.eventlog.bj_update_success";
			DCEventLogUtil.getInstance().addEvent(eventID, loginName, null, remarks, remarksArgs, Boolean.TRUE);
			DlpOneLineLogUtil.getInstance().businessJustificationLog(remarksArgs.toString(), "BJ_MODIFICATION_SUCCESS");
			return justificationBean;
		}
		catch (Exception e)
		{
			final int eventID = 40019;
			final String remarks = "smp.dlp.eventlog.bj_update_fail";
			DCEventLogUtil.getInstance().addEvent(eventID, loginName, null, remarks, remarksArgs, Boolean.TRUE);
			DlpOneLineLogUtil.getInstance().businessJustificationLog(remarksArgs.toString(), "BJ_MODIFICATION_FAILED");
			LOGGER.log(Level.SEVERE, "{0} : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, e});
			throw e;
		}
	}

	/**
	 * Both customer parameters are parsed as integers, so a missing or non-numeric value throws.
	 * The error is logged and rethrown.
	 */
	public DCconsentSettingBean getConsentSetting() throws Exception
	{
		final String sourceMethod = "getConsentSetting";
		final DCconsentSettingBean consentSettingBean = new DCconsentSettingBean();
		try
		{
			final Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
			consentSettingBean.setInstallBrowserExt(Integer.parseInt(DlpParamUtil.getDlpCustomerParamFromDB("installBrowserExt", customerID)));
			consentSettingBean.setEmailAuditConsent(Integer.parseInt(DlpParamUtil.getDlpCustomerParamFromDB("emailAuditConsent", customerID)));
			final HashMap<String, Object> archiveMap = DLPApiFactoryProvider.getDLPMetaDataApi().getArchiveSettings(customerID, AuditSettingConstants.DLP_EVENT_DATA_ARCHIVE_MODULE_ID);
			// For example, isEnabled "true" gives consent 1, and any other string gives 0.
			consentSettingBean.setArchiveConsent(Boolean.parseBoolean(archiveMap.get("isEnabled").toString()) ? 1 : 0);
			consentSettingBean.setArchivePath(archiveMap.get("path").toString());
			return consentSettingBean;
		}
		catch (final Exception exception)
		{
			LOGGER.log(Level.SEVERE, "{0} : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
			throw exception;
		}
	}

	/**
	 * Merges three sources: the event audit setting, the delayInterval customer parameter and the
	 * DLP event archive setting. Each value goes through toString and a parse, so a missing key or
	 * non-numeric value throws. That error is logged and rethrown.
	 */
	public AuditSettingBean getAuditSetting() throws Exception
	{
		final String sourceMethod = "getAuditSetting";
		final AuditSettingBean auditSettingBean = new AuditSettingBean();
		try
		{
			final Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
			final HashMap<String, Object> auditMap = EventAuditDataProvider.getInstance().getEventAuditSetting(customerID);
			final HashMap<String, Object> archiveMap = DLPApiFactoryProvider.getDLPMetaDataApi().getArchiveSettings(customerID, AuditSettingConstants.DLP_EVENT_DATA_ARCHIVE_MODULE_ID);
			auditSettingBean.setCustomerID(customerID);
			auditSettingBean.setIsAuditReportEnabled(Boolean.parseBoolean(auditMap.get("isReportEnabled").toString()));
			auditSettingBean.setDaysToRetailAuditData(Integer.parseInt(auditMap.get("daysToRetain").toString()));
			auditSettingBean.setEventDataTimePeriod(Integer.parseInt(auditMap.get("dataCollectionInterval").toString()));
			auditSettingBean.setDelayInterval(Integer.parseInt(DlpParamUtil.getDlpCustomerParamFromDB("delayInterval", customerID)));
			auditSettingBean.setIsArchiveEnabled(Boolean.parseBoolean(archiveMap.get("isEnabled").toString()));
			auditSettingBean.setDaysToRetainArchivedFiles(Integer.parseInt(archiveMap.get("daysToRetain").toString()));
			auditSettingBean.setArchivePath(archiveMap.get("path").toString());
			return auditSettingBean;
		}
		catch (final Exception exception)
		{
			LOGGER.log(Level.SEVERE, "{0} : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
			throw exception;
		}
	}

	/**
	 * The two consent parameters are written before the archive path is checked. A rejected path
	 * therefore still leaves them updated, while the archive setting and consent JSON stay
	 * unchanged.
	 */
	public DCconsentSettingBean updateConsentSetting(final DCconsentSettingBean consentSettingBean, final Long customerID) throws Exception
	{
		final String sourceMethod = "updateConsentSetting";
		try
		{
			DlpParamUtil.updateDlpCustomerParam("installBrowserExt", consentSettingBean.getInstallBrowserExt().toString(), customerID);
			DlpParamUtil.updateDlpCustomerParam("emailAuditConsent", consentSettingBean.getEmailAuditConsent().toString(), customerID);
			// The archive settings are read fresh from storage, so the retention days and path
			// keep their stored values. Only the enabled flag comes from the request: 1 enables
			// the archive and any other value disables it.
			final AuditSettingBean auditSettingBean = this.getAuditSetting();
			auditSettingBean.setIsArchiveEnabled(consentSettingBean.getArchiveConsent() == 1);
			// These keys are read with the spelling used here, so they must match the keys
			// fetchAsMap writes.
			final HashMap<String, Object> archiveMap = auditSettingBean.fetchAsMap();
			final String archivePath = (String) archiveMap.get("archievePath");
			final Boolean isArchieveEnabled = (Boolean) archiveMap.get("isArchieveEnabled");
			// The path is checked only when the archive is enabled, so disabling it succeeds
			// whatever the stored path is.
			if (isArchieveEnabled && this.validateSharePath(archivePath))
			{
				LOGGER.log(Level.INFO, "Sensitive path usage:{0}", archivePath);
				throw new DCAPIException(Response.Status.EXPECTATION_FAILED, DCAPIErrorCodes.INCORRECT_REQUEST_DATA, I18N.getMsg("smp.dcm.SENSITIVE_PATH", new Object[0]), new String[0]);
			}
			// Tags the map with the DLP event data archive module, so addupdateArchiveSetting
			// writes that module's settings.
			archiveMap.put("moduleId", AuditSettingConstants.DLP_EVENT_DATA_ARCHIVE_MODULE_ID);
			DLPApiFactoryProvider.getDLPMetaDataApi().addupdateArchiveSetting(archiveMap);
			DlpSettingFileHandling.getInstance().generateConsentSettingJSON(customerID);
			return consentSettingBean;
		}
		catch (final Exception exception)
		{
			LOGGER.log(Level.SEVERE, "{0} : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
			throw exception;
		}
	}

	/**
	 * Returns true when a path must not be used for archives. The path is first made canonical and
	 * lower-case, and both slash kinds become File.separator. A trailing separator is added so
	 * that prefix checks match whole folder names. The default archive path is always allowed.
	 * Otherwise the path is restricted if it is inside the server directory or is one of its
	 * ancestors, contains a ".." segment, or lies under a listed system folder on the system
	 * drive. For example, with SystemDrive "C:", "C:/Windows/Temp" becomes "c:\windows\temp\" and
	 * is restricted.
	 */
	private boolean isRestrictedStorePath(String storeLocation)
	{
		try
		{
			storeLocation = ApiFactoryProvider.getFileAccessAPI().getCanonicalPath(storeLocation);
			// SystemDrive falls back to an empty string. The system-folder prefixes then start at
			// the separator, as in "\windows\".
			String driveLetter = System.getenv().getOrDefault("SystemDrive", "");
			driveLetter = driveLetter.toLowerCase();
			storeLocation = storeLocation.toLowerCase();
			storeLocation = storeLocation.replace("/", File.separator);
			storeLocation = storeLocation.replace("\\", File.separator);
			if (!storeLocation.endsWith(File.separator))
			{
				storeLocation += File.separator;
			}
			// The server path gets no trailing separator. So "d:\app\" is restricted when the
			// server path is "d:\app\server", because the server path starts with it.
			final String serverPath = this.getServerHomeParentDir().toLowerCase();
			final String defaultPath = AuditSettingConstants.DLP_ARCHIVE_DEFAULT_BASE_PATH.toLowerCase() + File.separator;
			// The default archive path is allowed; server home, path traversal and system folders are restricted
			if (storeLocation.equals(defaultPath) || !storeLocation.startsWith(serverPath) && !serverPath.startsWith(storeLocation) && !storeLocation.contains(File.separator + ".." + File.separator) && !storeLocation.startsWith(driveLetter + File.separator + "program files" + File.separator) && !storeLocation.startsWith(driveLetter + File.separator + "program files (x86)" + File.separator) && !storeLocation.startsWith(driveLetter + File.separator + "programdata" + File.separator) && !storeLocation.startsWith(driveLetter + File.separator + "windows" + File.separator) && !storeLocation.startsWith(driveLetter + File.separator + "users" + File.separator))
			{
				return false;
			}
			return true;
		}
		catch (final Exception e)
		{
			LOGGER.log(Level.WARNING, "Exception while Validating file path", e);
			// Any failure during normalization or checks makes the path count as restricted.
			return true;
		}
	}

	/**
	 * Outside SAS this returns the installation directory itself. In SAS it cuts at the last
	 * separator to get the parent, so "/opt/app/server" gives "/opt/app".
	 */
	private String getServerHomeParentDir() throws Exception
	{
		if (!CustomerInfoUtil.isSAS)
		{
			return SyMUtil.getInstallationDir();
		}
		return SyMUtil.getInstallationDir().substring(0, SyMUtil.getInstallationDir().lastIndexOf(File.separator));
	}

	/**
	 * A true result means the path is invalid. A null or empty path gives false, so it is not
	 * treated as restricted.
	 */
	public boolean validateSharePath(final String path)
	{
		boolean isInValid = false;
		if (path != null && !path.isEmpty())
		{
			isInValid = this.isRestrictedStorePath(path);
		}
		return isInValid;
	}

	/**
	 * Stores the mail IDs under the sensitive event notification module, with the enabled flag
	 * always true and the default retention days. Failures are logged without the exception and
	 * not rethrown, so the caller is not told the update failed.
	 */
	public void updateNotificationSetting(NotificationSettingBean notificationSettingBean, Long customerID)
	{
		final String sourceMethod = "updateNotificationSetting";
		try
		{
			EventAuditDataProvider.getInstance().addUpdateAuditSetting(customerID, true, DlpDefaults.DAYS_TO_RETAIN, notificationSettingBean.getMailIds(), null, AuditSettingConstants.SENSITIVE_EVENT_NOTIFICATION_MODULE_ID);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "{0} : {1} Exception occurred while updating Notification Setting", new Object[]{SOURCE_CLASS, sourceMethod});
		}
	}

	public NotificationSettingBean getNotificationSetting(Long customerID)
	{
		final String sourceMethod = "getNotificationSetting";
		NotificationSettingBean notificationSettingBean = null;
		try
		{
			DataObject notificationSettingDO = DlpSettingsUtil.getInstance().getAuditSettingDO(customerID);
			notificationSettingBean = new NotificationSettingBean();
			// When no audit setting or no mail row exists, the mail IDs are set to an empty string.
			// If an error occurs, the method returns null, or a bean whose mail IDs are unset.
			if (!notificationSettingDO.isEmpty() && notificationSettingDO.getRow("AuditSettingEmail") != null)
			{
				// Uses the EMAIL_IDS value of the row that getRow returns for AuditSettingEmail,
				// unchanged.
				notificationSettingBean.setMailIds((String) notificationSettingDO.getRow("AuditSettingEmail").get("EMAIL_IDS"));
			}
			else
			{
				notificationSettingBean.setMailIds("");
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "{0} : {1} Exception occurred while fetching Notification Setting", new Object[]{SOURCE_CLASS, sourceMethod});
		}
		return notificationSettingBean;
	}
}
