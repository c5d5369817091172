/*
 * Records which DLP policies apply to which managed computers, and stores each resource's detailed
 * DLP settings through the framework persistence layer. The ResourcePolicy methods insert, update,
 * delete or time out association rows. Each of them checks, through the Policy table, that the
 * policy's POLICY_TYPE is DataLossPrevention. updatePolicyStatusWhenCGModified drives the insert
 * and delete paths from a property bag of added and removed resources. The detail methods take
 * parsed JSON and only insert rows into per-resource tables, which deleteDetailResPolicy clears
 * table by table. Two query methods read back a resource's inventory and policy rows, and its
 * stored leak-prevention, setting, file-extension and classification rows, as DataObjects.
 */
package com.me.smp.dlp.core.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.dlp.core.constants.DlpConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no per-instance data; the methods fetch a persistence handle on each call rather than
 * caching one, so all state lives in the database.
 */
public class DlpResourcePolicyUtil {

	/**
	 * Shared instance handed out by getInstance; it stays null until the first call.
	 */
	private static DlpResourcePolicyUtil dlpResourcePolicyUtil;

	/**
	 * Named logger that every catch block below writes to.
	 */
	private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");

	/**
	 * Fully qualified class name, passed as the first argument of several log messages.
	 */
	private static final String SOURCE_CLASS = DlpResourcePolicyUtil.class.getName();

	/**
	 * Creates the instance on the first call and returns that same object on later calls.
	 */
	public static DlpResourcePolicyUtil getInstance() {
		if (dlpResourcePolicyUtil == null) {
			dlpResourcePolicyUtil = new DlpResourcePolicyUtil();
		}
		return dlpResourcePolicyUtil;
	}

	/**
	 * For one resource, upserts its ResourcePolicy row for each DLP policy in policyIDs, setting
	 * APPLIED_TIME, STATUS_ID and REMARKS. A policy whose POLICY_TYPE is not DataLossPrevention is
	 * logged and skipped, and the loop moves on. Each policy is written with its own update call.
	 * An exception on a later policy therefore leaves the earlier ones stored and stops the rest.
	 */
	public void addOrUpdateResourceAssociatedToPolicy(Long resourceID, List<Long> policyIDs, Integer status, Long appliedTime, String remarks) throws Exception {
		final Persistence persistence = (Persistence) SyMUtil.getPersistence();
		for (final Long policyID : policyIDs) {
			final Object policyType = DBUtil.getValueFromDB("Policy", "POLICY_ID", policyID, "POLICY_TYPE");
			if (policyType != null && policyType.toString().equalsIgnoreCase("DataLossPrevention")) {
				final SelectQuery selectQuery = (SelectQuery) new SelectQueryImpl(Table.getTable("ResourcePolicy"));
				selectQuery.addJoin(new Join("ResourcePolicy", "ManagedComputer", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
				// An existing row is found only when the joined ManagedComputer row has
				// MANAGED_STATUS 61. A ResourcePolicy row whose computer is in any other state is
				// not matched here, and the insert branch below is taken instead.
				Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, 0);
				criteria = criteria.and(new Criteria(Column.getColumn("ResourcePolicy", "RESOURCE_ID"), (Object) resourceID, 0));
				criteria = criteria.and(new Criteria(Column.getColumn("ResourcePolicy", "POLICY_ID"), (Object) policyID, 0));
				selectQuery.addSelectColumn(Column.getColumn("ResourcePolicy", "*"));
				selectQuery.setCriteria(criteria);
				DataObject dataObject = persistence.get(selectQuery);
				if (dataObject != null && !dataObject.isEmpty()) {
					// Only the first ResourcePolicy row of the result is changed; the criteria fix
					// both RESOURCE_ID and POLICY_ID.
					final Row row = dataObject.getFirstRow("ResourcePolicy");
					row.set("APPLIED_TIME", (Object) appliedTime);
					row.set("STATUS_ID", (Object) status);
					row.set("REMARKS", (Object) remarks);
					dataObject.updateRow(row);
				} else {
					// No managed match: a fresh data object carrying one new row with all five
					// columns set.
					dataObject = persistence.constructDataObject();
					final Row resPolicyRow = new Row("ResourcePolicy");
					resPolicyRow.set("RESOURCE_ID", (Object) resourceID);
					resPolicyRow.set("POLICY_ID", (Object) policyID);
					resPolicyRow.set("STATUS_ID", (Object) status);
					resPolicyRow.set("REMARKS", (Object) remarks);
					resPolicyRow.set("APPLIED_TIME", (Object) appliedTime);
					dataObject.addRow(resPolicyRow);
				}
				// A single update call persists whichever branch ran, either the modified row or
				// the added one.
				persistence.update(dataObject);
			} else {
				LOGGER.log(Level.SEVERE, "DlpResourcePolicyUtil::addOrUpdateResourceAssociatedToPolicy: DLP policy ID not found");
			}
		}
	}



	/**
	 * Bulk variant for one policy and many resources. When the policy is not of type
	 * DataLossPrevention, nothing happens and nothing is logged. With isModify, the existing rows
	 * are changed in one UpdateQuery. Without it, one new row per resource is inserted in a single
	 * add call.
	 */
	public void addOrUpdateResourceAssociatedToPolicy(List<Long> resourceIDs, Long policyID, Integer status, Long appliedTime, String remarks, boolean isModify) throws Exception {
		final Persistence persistence = (Persistence) SyMUtil.getPersistence();
		final Object policyTypeValue = DBUtil.getValueFromDB("Policy", "POLICY_ID", policyID, "POLICY_TYPE");
		final String policyType = policyTypeValue != null ? policyTypeValue.toString() : null;
		if (policyType != null && policyType.equalsIgnoreCase("DataLossPrevention")) {
			if (isModify) {
				final UpdateQuery updateQuery = (UpdateQuery) new UpdateQueryImpl("ResourcePolicy");
				updateQuery.addJoin(new Join("ResourcePolicy", "ManagedComputer", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
				final Criteria compCriteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, 0);
				Criteria criteria = null;
				// A null or empty resourceIDs list adds no resource filter. The update then
				// reaches every row matching the remaining criteria; for example, an empty list
				// with policyID 5 changes all rows of policy 5 on computers with MANAGED_STATUS
				// 61.
				if (resourceIDs != null && !resourceIDs.isEmpty()) {
					criteria = new Criteria(Column.getColumn("ResourcePolicy", "RESOURCE_ID"), (Object) resourceIDs.toArray(), 8);
				}
				if (policyID != null) {
					final Criteria policyCriteria = new Criteria(Column.getColumn("ResourcePolicy", "POLICY_ID"), (Object) policyID, 0);
					criteria = ((criteria != null) ? criteria.and(policyCriteria) : policyCriteria);
				}
				// The managed-status filter is always ANDed on last, so only rows whose computer
				// passes it are changed.
				criteria = ((criteria != null) ? criteria.and(compCriteria) : compCriteria);
				updateQuery.setCriteria(criteria);
				updateQuery.setUpdateColumn("APPLIED_TIME", (Object) appliedTime);
				updateQuery.setUpdateColumn("STATUS_ID", (Object) status);
				updateQuery.setUpdateColumn("REMARKS", (Object) remarks);
				persistence.update(updateQuery);
			} else {
				// Insert path: resourceIDs must not be null, because size() is called on it, and
				// an empty list builds an empty data object. All rows go out in one add, and no
				// existing (resource, policy) row is read or updated on this path.
				final DataObject dataObject = persistence.constructDataObject();
				for (int i = 0; i < resourceIDs.size(); ++i) {
					final Row resPolicyRow = new Row("ResourcePolicy");
					resPolicyRow.set("RESOURCE_ID", (Object) resourceIDs.get(i));
					resPolicyRow.set("POLICY_ID", (Object) policyID);
					resPolicyRow.set("STATUS_ID", (Object) status);
					resPolicyRow.set("REMARKS", (Object) remarks);
					resPolicyRow.set("APPLIED_TIME", (Object) appliedTime);
					dataObject.addRow(resPolicyRow);
				}
				persistence.add(dataObject);
			}
		}
	}


	/**
	 * Applies a computer-group change to one DLP policy's assignments. The timestamp defaults to
	 * now unless cgProperties carries modifiedTime, which must parse as a long. Newly added
	 * resources get inserted rows with status 3 and a localized remark. Removed resources have
	 * their rows for this policy deleted.
	 */
	public void updatePolicyStatusWhenCGModified(final Long policyID, final Properties cgProperties) throws DataAccessException {
		long currentTime = System.currentTimeMillis();
		if (cgProperties.get("modifiedTime") != null) {
			currentTime = Long.parseLong(cgProperties.get("modifiedTime").toString());
		}
		Long[] resource = null;
		List<Long> resourceList = null;
		// The flag must equal Boolean true; a String "true" does not match. The value under
		// newlyAddedResourcesLongList must be a Long[] for the cast to succeed.
		if (cgProperties.containsKey("newResourceAdded") && cgProperties.get("newResourceAdded").equals(true)) {
			resource = (Long[]) (Object) cgProperties.get("newlyAddedResourcesLongList");
			resourceList = new ArrayList<Long>(Arrays.asList(resource));
			// Insert failures are logged and swallowed so that the removal step below still runs.
			// isModify is false, so rows are added, never updated.
			try {
				addOrUpdateResourceAssociatedToPolicy(resourceList, policyID, 3, currentTime, I18N.getMsg("smp.dlp.policystatus.newlyaddeddevice", new Object[0]), false);
			} catch (final Exception e) {
				DlpResourcePolicyUtil.LOGGER.log(Level.SEVERE, "Exception caught in {0} updatePolicyStatusWhenCGModified : {1}", new Object[] { DlpResourcePolicyUtil.SOURCE_CLASS, e });
			}
		}
		// Removal errors are not caught here; they propagate as DataAccessException from
		// deleteExistingResourcePolicies.
		if (cgProperties.containsKey("resourcesRemoved") && cgProperties.get("resourcesRemoved").equals(true)) {
			// Raw list wrapping just this policy, so the delete below is limited to it.
			final List policyIDs = new ArrayList();
			policyIDs.add(policyID);
			resource = (Long[]) (Object) cgProperties.get("removedResourcesLongList");
			resourceList = new ArrayList<Long>(Arrays.asList(resource));
			deleteExistingResourcePolicies(resourceList, policyIDs);
		}
	}


	/**
	 * Deletes ResourcePolicy rows whose policy is of type DataLossPrevention, narrowed by each
	 * list that is not null. A null list drops that filter. Null resourceIDs deletes the given
	 * policies for every resource, and two null lists delete every DLP assignment row. Errors are
	 * logged and then rethrown.
	 */
	public void deleteExistingResourcePolicies(final List resourceIDs, final List policyIDs) throws DataAccessException {
		final DeleteQuery deleteQuery = (DeleteQuery) new DeleteQueryImpl("ResourcePolicy");
		try {
			deleteQuery.addJoin(new Join("ResourcePolicy", "Policy", new String[] { "POLICY_ID" }, new String[] { "POLICY_ID" }, Join.INNER_JOIN));
			Criteria criteria = new Criteria(Column.getColumn("Policy", "POLICY_TYPE"), "DataLossPrevention", 0);
			if (resourceIDs != null) {
				criteria = criteria.and(new Criteria(Column.getColumn("ResourcePolicy", "RESOURCE_ID"), resourceIDs.toArray(), 8));
			}
			if (policyIDs != null) {
				criteria = criteria.and(new Criteria(Column.getColumn("ResourcePolicy", "POLICY_ID"), policyIDs.toArray(), 8));
			}
			deleteQuery.setCriteria(criteria);
			SyMUtil.getPersistence().delete(deleteQuery);
		} catch (final Exception e) {
			DlpResourcePolicyUtil.LOGGER.log(Level.SEVERE, "{0} : deleteExistingResourcePolicies, Exception :: {1}", new Object[] { DlpResourcePolicyUtil.SOURCE_CLASS, e });
			throw e;
		}
	}

	
	/**
	 * Marks stale DLP assignments as failed. Rows with STATUS_ID 3 and APPLIED_TIME before the
	 * cutoff get STATUS_ID 7 and the localized failed remark. For example, a current time of
	 * 10,000,000 ms gives a cutoff of 4,600,000 ms, so a row applied at 4,000,000 ms is changed.
	 */
	public void updatePolicyStatusFailedByTime() throws Exception {
		// entries applied more than 90 minutes ago are considered timed out
		final Long currenttime = SyMUtil.getCurrentTime() - 5400000L;
		final UpdateQuery updateQuery = (UpdateQuery) new UpdateQueryImpl("ResourcePolicy");
		updateQuery.addJoin(new Join("ResourcePolicy", "Policy", new String[] { "POLICY_ID" }, new String[] { "POLICY_ID" }, Join.INNER_JOIN));
		Criteria criteria = new Criteria(Column.getColumn("ResourcePolicy", "STATUS_ID"), 3, 0);
		criteria = criteria.and(new Criteria(Column.getColumn("ResourcePolicy", "APPLIED_TIME"), (Object) currenttime, 7));
		criteria = criteria.and(new Criteria(Column.getColumn("Policy", "POLICY_TYPE"), "DataLossPrevention", 0));
		updateQuery.setCriteria(criteria);
		updateQuery.setUpdateColumn("STATUS_ID", (Object) 7);
		updateQuery.setUpdateColumn("REMARKS", (Object) I18N.getMsg("smp.dlp.policystatus.failed", new Object[0]));
		// Update failures are logged at WARNING and not rethrown, so the caller is not told about
		// them.
		try {
			SyMUtil.getPersistence().update(updateQuery);
		} catch (final DataAccessException e) {
			DlpResourcePolicyUtil.LOGGER.log(Level.WARNING, "Exception while updating policy status in DlpConfUtil updatePolicyStatusFailedByTime, Exception ::", e);
		}
	}


	/**
	 * Removes every detail row stored for one resource from the eleven per-resource tables that
	 * the add methods below write. ResDeploymentPolicySetting is keyed by SETTING_RESOURCE_ID, the
	 * other ten by RESOURCE_ID. The deletes run one after another, so a failure stops at that
	 * table and leaves the later tables untouched; the exception is logged and rethrown. The add
	 * methods only insert, so this is how a resource's details are cleared before they are written
	 * again.
	 */
	public void deleteDetailResPolicy(final Long resourceID) throws Exception {
		try {
			DlpCommonUtil.getInstance().deleteRecord("ResDeploymentPolicySetting", "SETTING_RESOURCE_ID", resourceID);
			DlpCommonUtil.getInstance().deleteRecord("ResPolicyToFileExtensionRel", "RESOURCE_ID", resourceID);
			DlpCommonUtil.getInstance().deleteRecord("ResLeakPrevention", "RESOURCE_ID", resourceID);
			DlpCommonUtil.getInstance().deleteRecord("ResPolicyToClassificationRel", "RESOURCE_ID", resourceID);
			DlpCommonUtil.getInstance().deleteRecord("ResCorporateEmailClient", "RESOURCE_ID", resourceID);
			DlpCommonUtil.getInstance().deleteRecord("ResPolicyToEmailDomainRel", "RESOURCE_ID", resourceID);
			DlpCommonUtil.getInstance().deleteRecord("ResPolicyToProductsRel", "RESOURCE_ID", resourceID);
			DlpCommonUtil.getInstance().deleteRecord("ResPolicyToPrinterRel", "RESOURCE_ID", resourceID);
			DlpCommonUtil.getInstance().deleteRecord("ResPolicyToBrowserRel", "RESOURCE_ID", resourceID);
			DlpCommonUtil.getInstance().deleteRecord("ResPolicyToDeviceRel", "RESOURCE_ID", resourceID);
			DlpCommonUtil.getInstance().deleteRecord("ResPolicyToWebDomainRel", "RESOURCE_ID", resourceID);
		} catch (final Exception ex ) {
			LOGGER.log(Level.SEVERE, "Exception caught in deleteDetailResPolicy : ", ex);
			throw ex; }
	}


	
	/**
	 * Inserts one ResDeploymentPolicySetting row for the resource, mapping each JSON flag to
	 * DlpConstants.ENABLE or DISABLE. overRideIfFalsePositive and autoClassifyBoundaryData are
	 * required; getBoolean throws when either is missing or not boolean-like. The method never
	 * updates an existing row.
	 */
	public void addOrUpdatePolicySetting(Long resourceID, JSONObject policySettingJO) throws DataAccessException {
		try {
			Persistence persistence = SyMUtil.getPersistence();
			DataObject dataObject = persistence.constructDataObject();
			Row deploymentPolicySetting = new Row("ResDeploymentPolicySetting");
			deploymentPolicySetting.set("SETTING_RESOURCE_ID", resourceID);
			if (policySettingJO.getBoolean("overRideIfFalsePositive")) {
				deploymentPolicySetting.set("AUTO_OVERRIDE", DlpConstants.ENABLE);
			} else {
				deploymentPolicySetting.set("AUTO_OVERRIDE", DlpConstants.DISABLE);
			}
			if (policySettingJO.getBoolean("autoClassifyBoundaryData")) {
				deploymentPolicySetting.set("AUTO_CLASSIFY", DlpConstants.ENABLE);
			} else {
				deploymentPolicySetting.set("AUTO_CLASSIFY", DlpConstants.DISABLE);
			}
			// has() is checked first for the five remaining flags, so an absent key yields DISABLE
			// instead of an exception. A present but non-boolean value still throws.
			deploymentPolicySetting.set("PREVIEW_PANE_RESTRICTION", (policySettingJO.has("blockPreviewPane") && policySettingJO.getBoolean("blockPreviewPane")) ? DlpConstants.ENABLE : DlpConstants.DISABLE);
			deploymentPolicySetting.set("GUEST_BROWSER_RESTRICTION", (policySettingJO.has("blockGuestBrowser") && policySettingJO.getBoolean("blockGuestBrowser")) ? DlpConstants.ENABLE : DlpConstants.DISABLE);
			deploymentPolicySetting.set("INCOGNITO_BROWSER_RESTRICTION", (policySettingJO.has("blockIncognitoBrowser") && policySettingJO.getBoolean("blockIncognitoBrowser")) ? DlpConstants.ENABLE : DlpConstants.DISABLE);
			deploymentPolicySetting.set("CLIPBOARD_RESTRICTION", (policySettingJO.has("enableClipboardRestriction") && policySettingJO.getBoolean("enableClipboardRestriction")) ? DlpConstants.ENABLE : DlpConstants.DISABLE);
			deploymentPolicySetting.set("PASSWORD_FILE_RESTRICTION", (policySettingJO.has("autoClassifyPasswordFiles") && policySettingJO.getBoolean("autoClassifyPasswordFiles")) ? DlpConstants.ENABLE : DlpConstants.DISABLE);
			dataObject.addRow(deploymentPolicySetting);
			persistence.add(dataObject);
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception caught in addOrUpdatePolicySetting : ", ex);
			throw ex;
		}
	}

	/**
	 * Inserts one ResPolicyToFileExtensionRel row per array element, using each element's
	 * extensionID. All rows are collected before the single add. An element that is not an object,
	 * or that lacks a numeric extensionID, therefore throws before anything is written. An empty
	 * array builds an empty data object.
	 */
	public void addOrUpdatePolicyToFileExtnRel(Long resourceID, JSONArray policyToFileExtnRelJOArray) throws DataAccessException, JSONException {
		try {
			Persistence persistence = SyMUtil.getPersistence();
			DataObject dataObject = persistence.constructDataObject();
			for (int i = 0; i < policyToFileExtnRelJOArray.length(); i++) {
				JSONObject fileExtnJSON = policyToFileExtnRelJOArray.getJSONObject(i);
				Long fileExtnID = fileExtnJSON.getLong("extensionID");
				Row policyToFileExtnRelRow = new Row("ResPolicyToFileExtensionRel");
				policyToFileExtnRelRow.set("RESOURCE_ID", resourceID);
				policyToFileExtnRelRow.set("EXTENSION_ID", fileExtnID);
				dataObject.addRow(policyToFileExtnRelRow);
			}
			persistence.add(dataObject);
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception caught in addOrUpdatePolicyToFileExtnRel : ", ex);
			throw ex;
		}
	}

	/**
	 * Inserts the resource's single ResLeakPrevention row. The six keys webUpload, fileAccess,
	 * usbTransfer, filePrint, screenCapture and nativeEmail must all be present as long values. A
	 * missing key throws before the add, so no partial row is stored.
	 */
	public void addOrUpdateLeakPreventionOfResource(Long resourceID, JSONObject dlpLeakPreventionJSON)throws DataAccessException,JSONException{
		try {
			Persistence persistence = SyMUtil.getPersistence();
			DataObject dataObject = persistence.constructDataObject();
			Row leakPreventionResourceRow = new Row("ResLeakPrevention");
			leakPreventionResourceRow.set("RESOURCE_ID", resourceID);
			leakPreventionResourceRow.set("FILE_UPLOAD_ACTION", dlpLeakPreventionJSON.getLong("webUpload"));
			leakPreventionResourceRow.set("FILE_ACCESS_ACTION", dlpLeakPreventionJSON.getLong("fileAccess"));
			leakPreventionResourceRow.set("USB_ACTION", dlpLeakPreventionJSON.getLong("usbTransfer"));
			leakPreventionResourceRow.set("PRINT_ACTION", dlpLeakPreventionJSON.getLong("filePrint"));
			leakPreventionResourceRow.set("SCREEN_CAPTURE_ACTION", dlpLeakPreventionJSON.getLong("screenCapture"));
			leakPreventionResourceRow.set("EMAIL_ACTION", dlpLeakPreventionJSON.getLong("nativeEmail"));
			dataObject.addRow(leakPreventionResourceRow);
			persistence.add(dataObject);
		}catch(Exception ex){
			LOGGER.log(Level.SEVERE, "Exception caught in addOrUpdateLeakPreventionOfResource : ", ex);
			throw ex;
		}
	}



	/**
	 * Inserts one ResPolicyToClassificationRel row per data rule ID, all through one add. Unlike
	 * the other add methods, it logs and swallows every exception, including the one from a null
	 * list, so callers get no signal that rows were not written.
	 */
	public void addOrUpdateResourceToClassificationRel(Long resourceID, ArrayList<Long> ruleIdList) {
		try {
			Persistence persistence = SyMUtil.getPersistence();
			DataObject dataObject = persistence.constructDataObject();
			for (Long ruleId : ruleIdList) {
				Row resourceToClassificationRelRow = new Row("ResPolicyToClassificationRel");
				resourceToClassificationRelRow.set("RESOURCE_ID", resourceID);
				resourceToClassificationRelRow.set("DATARULE_ID", ruleId);
				dataObject.addRow(resourceToClassificationRelRow);
			}

			persistence.add(dataObject);
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception caught in addOrUpdateResourceToClassificationRel : ", ex);
		}
	}

	/**
	 * Writes the resource's corporate boundary from the dlpBoundary object, reading seven arrays
	 * and handing each to a helper that does its own add. Each key is read just before its write.
	 * A missing key or a failing helper therefore leaves the earlier categories stored and skips
	 * the later ones, and the exception is logged and rethrown.
	 */
	public void addOrUpdateResCorporateBoundary(Long resourceID, JSONObject policyDetailJO) throws DataAccessException, JSONException {
		try {
			JSONObject DLPBoundaryJSON = policyDetailJO.getJSONObject("dlpBoundary");
			JSONArray emailClientArray = DLPBoundaryJSON.getJSONArray("emailClient");
			addOrUpdateResourceEmailClient(resourceID, emailClientArray);
			JSONArray emailDomainArray = DLPBoundaryJSON.getJSONArray("emailDomains");
			addOrUpdateResourceEmailDomain(resourceID, emailDomainArray);
			// External storage devices and USB printers both land in ResPolicyToDeviceRel through
			// the same helper, each with its own add call.
			JSONArray externalStorageDevicesArray = DLPBoundaryJSON.getJSONArray("externalStorageDevices");
			addOrUpdateDeviceToBoundaryResRel(resourceID, externalStorageDevicesArray);
			JSONArray usbPrintersArray = DLPBoundaryJSON.getJSONArray("usbPrinters");
			addOrUpdateDeviceToBoundaryResRel(resourceID, usbPrintersArray);

			JSONArray networkPrintersArray = DLPBoundaryJSON.getJSONArray("networkPrinters");
			addOrUpdatePrinterToBoundaryResRel(resourceID, networkPrintersArray);


			JSONArray webDomainArray = DLPBoundaryJSON.getJSONArray("webDomains");
			addOrUpdateWebDomainToBoundaryResRel(resourceID,webDomainArray);

			JSONArray workApplicationsArray = DLPBoundaryJSON.getJSONArray("workApplications");
			addOrUpdateProductToBoundaryResRel(resourceID, workApplicationsArray);
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception caught in addOrUpdateCorporateBoundaryResource : ", ex);
			throw ex;
		}
	}

	/**
	 * Stores each array entry as a string in CORPORATE_EMAIL_CLIENT_VALUE, one row per entry, all
	 * through a single add.
	 */
	private void addOrUpdateResourceEmailClient(Long resourceID, JSONArray emailClientArray) throws DataAccessException, JSONException {
		try {
			Persistence persistence = SyMUtil.getPersistence();
			DataObject dataObject = persistence.constructDataObject();
			for (int i = 0; i < emailClientArray.length(); i++) {
				Row corporateEmailClientRow = new Row("ResCorporateEmailClient");
				corporateEmailClientRow.set("RESOURCE_ID", resourceID);
				corporateEmailClientRow.set("CORPORATE_EMAIL_CLIENT_VALUE", emailClientArray.getString(i));
				dataObject.addRow(corporateEmailClientRow);
			}
			persistence.add(dataObject);
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception caught in addOrUpdateResourceEmailClient : ", ex);
			throw ex;
		}

	}

	/**
	 * One ResPolicyToEmailDomainRel row per element, taken from that element's emailDomainID. Any
	 * bad element throws before the add, so none of the rows are written.
	 */
	private void addOrUpdateResourceEmailDomain(Long resourceID, JSONArray emailDomainArray) throws DataAccessException, JSONException {
		try {
			Persistence persistence = SyMUtil.getPersistence();
			DataObject dataObject = persistence.constructDataObject();
			for (int i = 0; i < emailDomainArray.length(); i++) {
				JSONObject emailDomainJSON = emailDomainArray.getJSONObject(i);
				Long emailDomainID = emailDomainJSON.getLong("emailDomainID");
				Row policyToFileExtnRelRow = new Row("ResPolicyToEmailDomainRel");
				policyToFileExtnRelRow.set("RESOURCE_ID", resourceID);
				policyToFileExtnRelRow.set("EMAIL_DOMAIN_ID", emailDomainID);
				dataObject.addRow(policyToFileExtnRelRow);
			}
			persistence.add(dataObject);
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception caught in addOrUpdateResourceEmailDomain : ", ex);
			throw ex;
		}
	}


	/**
	 * One ResPolicyToDeviceRel row per element, keyed by a device instance ID, all added together
	 * at the end.
	 */
	private void addOrUpdateDeviceToBoundaryResRel(Long resourceID, JSONArray devicesArray) throws DataAccessException, JSONException {
		try {
			Persistence persistence = SyMUtil.getPersistence();
			DataObject dataObject = persistence.constructDataObject();
			for (int i = 0; i < devicesArray.length(); i++) {
				JSONObject deviceJO = devicesArray.getJSONObject(i);
				// optLong gives 0 when deviceInstanceID is absent or not numeric, instead of
				// throwing.
				Long deviceInstanceId = deviceJO.optLong("deviceInstanceID");
				// USB printers carry their id under "printerID" instead
				if (deviceInstanceId == 0L) {
					// An element whose deviceInstanceID is explicitly 0 also takes this path. If
					// printerID is missing as well, getLong throws and no rows are written. For
					// {"printerID":42}, the stored DEVICE_INSTANCE_ID is 42.
					deviceInstanceId = deviceJO.getLong("printerID");
				}
				Row deviceToBoundaryResourceRelRow = new Row("ResPolicyToDeviceRel");
				deviceToBoundaryResourceRelRow.set("RESOURCE_ID", resourceID);
				deviceToBoundaryResourceRelRow.set("DEVICE_INSTANCE_ID", deviceInstanceId);
				dataObject.addRow(deviceToBoundaryResourceRelRow);
			}
			persistence.add(dataObject);
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception caught in addOrUpdateDeviceToBoundaryResRel : ", ex);
			throw ex;
		}
	}

	/**
	 * One ResPolicyToPrinterRel row per network printer, keyed by its required printerID.
	 */
	private void addOrUpdatePrinterToBoundaryResRel(Long resourceID, JSONArray networkPrintersArray) throws DataAccessException, JSONException {
		try {
			Persistence persistence = SyMUtil.getPersistence();
			DataObject dataObject = persistence.constructDataObject();
			for (int i = 0; i < networkPrintersArray.length(); i++) {
				JSONObject networkPrintersJO = networkPrintersArray.getJSONObject(i);
				Long networkPrinterId = networkPrintersJO.getLong("printerID");
				Row printerToBoundaryResourceRelRow = new Row("ResPolicyToPrinterRel");
				printerToBoundaryResourceRelRow.set("RESOURCE_ID", resourceID);
				printerToBoundaryResourceRelRow.set("PRINTER_ID", networkPrinterId);
				dataObject.addRow(printerToBoundaryResourceRelRow);
			}
			persistence.add(dataObject);
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception caught in addOrUpdatePrinterToBoundaryResRel : ", ex);
			throw ex;
		}
	}

	/**
	 * boundaryId is stored as RESOURCE_ID; addOrUpdateResCorporateBoundary passes the resource ID
	 * here. There is one row per element, keyed by its required webDomainID.
	 */
	private void addOrUpdateWebDomainToBoundaryResRel(Long boundaryId, JSONArray webDomainArray) throws DataAccessException, JSONException {
		try {
			Persistence persistence = SyMUtil.getPersistence();
			DataObject dataObject = persistence.constructDataObject();
			for (int i = 0; i < webDomainArray.length(); i++) {
				JSONObject webDomainJO = webDomainArray.getJSONObject(i);
				Long webDomainId = webDomainJO.getLong("webDomainID");
				Row webDomainsToBoundaryResourceRelRow = new Row("ResPolicyToWebDomainRel");
				webDomainsToBoundaryResourceRelRow.set("RESOURCE_ID", boundaryId);
				webDomainsToBoundaryResourceRelRow.set("DLP_WEB_DOMAIN_ID", webDomainId);
				dataObject.addRow(webDomainsToBoundaryResourceRelRow);
			}
			persistence.add(dataObject);
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception caught in addOrUpdateWebDomainToBoundaryResRel : ", ex);
			throw ex;
		}
	}

	/**
	 * Splits work applications by name. A productName contained in DlpConstants.BROWSERS_NAME_LIST
	 * gives a ResPolicyToBrowserRel row with productID as BROWSER_ID. Any other name gives a
	 * ResPolicyToProductsRel row with productID as PRODUCT_VENDOR_ID. Both kinds share one data
	 * object and one add, so a mixed array writes to both tables in the same call.
	 */
	private void addOrUpdateProductToBoundaryResRel(Long resourceID, JSONArray workApplicationsArray) throws DataAccessException, JSONException {
		try {
			Persistence persistence = SyMUtil.getPersistence();
			DataObject dataObject = persistence.constructDataObject();
			for (int i = 0; i < workApplicationsArray.length(); i++) {
				JSONObject webApplicationJO = workApplicationsArray.getJSONObject(i);
				Long productVendorID = webApplicationJO.getLong("productID");
				String productName = webApplicationJO.getString("productName");
				Row productToBoundaryResourceRelRow;
				if (DlpConstants.BROWSERS_NAME_LIST.contains(productName)) {
					productToBoundaryResourceRelRow = new Row("ResPolicyToBrowserRel");
					productToBoundaryResourceRelRow.set("RESOURCE_ID", resourceID);
					productToBoundaryResourceRelRow.set("BROWSER_ID", productVendorID);
				} else {
					productToBoundaryResourceRelRow = new Row("ResPolicyToProductsRel");
					productToBoundaryResourceRelRow.set("RESOURCE_ID", resourceID);
					productToBoundaryResourceRelRow.set("PRODUCT_VENDOR_ID", productVendorID);
				}
				dataObject.addRow(productToBoundaryResourceRelRow);
			}
			persistence.add(dataObject);
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception caught in addOrUpdatePrinterToBoundaryResRel : ", ex);
			throw ex;
		}
	}
	
	/**
	 * Reads one resource's name, domain, OS, agent contact, IP address, branch office and
	 * ResourcePolicy rows. Computer, AgentContact, ResourceMACIP and the two branch tables are
	 * inner-joined, so a resource missing any of them returns an empty DataObject. ResourcePolicy
	 * is left-joined, so a resource with no policy rows still comes back. Several IP or policy
	 * rows for the resource give several joined rows.
	 */
	public DataObject getDLPResourceDetail(Long resourceId) throws DataAccessException {
		Table table= new Table("Resource");
		SelectQuery selectQuery = new SelectQueryImpl(table);
		selectQuery.addSelectColumn(new Column("Resource", "RESOURCE_ID"));
		selectQuery.addSelectColumn(new Column("Resource", "NAME"));
		selectQuery.addSelectColumn(new Column("Resource", "DOMAIN_NETBIOS_NAME"));
		selectQuery.addJoin(new Join("Resource", "Computer", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
		selectQuery.addJoin(new Join("Resource", "AgentContact", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
		selectQuery.addJoin(new Join("Resource", "ResourceMACIP", new String[] { "RESOURCE_ID" },new String[]{"RESOURCE_ID" }, Join.INNER_JOIN));
		selectQuery.addJoin(new Join("Resource", "ResourcePolicy", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("Resource", "BranchMemberResourceRel", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("BranchMemberResourceRel", "BranchOfficeDetails", new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" }, Join.INNER_JOIN));
        selectQuery.addSelectColumn(new Column("Computer", "RESOURCE_ID"));
        selectQuery.addSelectColumn(new Column("Computer", "OS_NAME"));
        selectQuery.addSelectColumn(new Column("Computer", "SERVICE_PACK"));
        selectQuery.addSelectColumn(new Column("AgentContact", "RESOURCE_ID"));
        selectQuery.addSelectColumn(new Column("AgentContact", "LOGGED_ON_USERS"));
        selectQuery.addSelectColumn(new Column("AgentContact", "LAST_BOOTUP_TIME"));
        selectQuery.addSelectColumn(new Column("ResourceMACIP", "RESOURCE_ID"));
        selectQuery.addSelectColumn(new Column("ResourceMACIP", "IP_ADDRESS"));
        selectQuery.addSelectColumn(new Column("ResourcePolicy", "*"));
        selectQuery.addSelectColumn(new Column("BranchOfficeDetails", "BRANCH_OFFICE_ID"));
        selectQuery.addSelectColumn(new Column("BranchOfficeDetails", "BRANCH_OFFICE_NAME"));

		Criteria resourceIdCriteria = new Criteria(new Column("Resource","RESOURCE_ID"), resourceId,0);
		selectQuery.setCriteria(resourceIdCriteria);
		DataObject DO = SyMUtil.getPersistence().get(selectQuery);
		return DO;

	}

	/**
	 * Reads a resource's ResLeakPrevention row together with its deployment settings, file
	 * extensions, and data-classification rules with their categories. ResDeploymentPolicySetting
	 * and the chain from ResPolicyToClassificationRel through DataCategory are inner-joined, so a
	 * resource without a classification rule or a settings row yields an empty result. File
	 * extensions are left-joined and may be absent.
	 */
	public DataObject getDLPDetailedResourceSummary(Long resourceId) throws DataAccessException {
		String sourceMethod = "getDLPDetailedResourceSummary";
		Table table= new Table("ResLeakPrevention");
		SelectQuery selectQuery = new SelectQueryImpl(table);
		// Errors while building the query are only logged; the get at the end still runs with
		// whatever was built.
		try{

			selectQuery.addSelectColumn(new Column("ResLeakPrevention", "*"));
			// The resource filter sits in the join criteria to Resource instead of in setCriteria,
			// so it is what restricts ResLeakPrevention to this resource.
			Criteria joinCriteria = new Criteria(new Column("ResLeakPrevention", "RESOURCE_ID"), new Column("Resource", "RESOURCE_ID"), 0);
			joinCriteria = joinCriteria.and(new Criteria(new Column("Resource", "RESOURCE_ID"), resourceId, 0));

			selectQuery.addJoin(new Join("ResLeakPrevention", "Resource",joinCriteria, Join.INNER_JOIN));
			// Joins on SETTING_RESOURCE_ID, the column under which addOrUpdatePolicySetting stores
			// the resource.
			selectQuery.addJoin(new Join("Resource", "ResDeploymentPolicySetting" , new String[] { "RESOURCE_ID" }, new String[] { "SETTING_RESOURCE_ID" }, Join.INNER_JOIN));
			selectQuery.addJoin(new Join("Resource", "ResPolicyToFileExtensionRel" , new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
			selectQuery.addJoin(new Join("ResPolicyToFileExtensionRel", "DLPFileExtensions" , new String[] { "EXTENSION_ID" }, new String[] { "EXTENSION_ID" }, Join.LEFT_JOIN));
			selectQuery.addJoin(new Join("Resource", "ResPolicyToClassificationRel" , new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
			selectQuery.addJoin(new Join("ResPolicyToClassificationRel", "DataRules" , new String[] { "DATARULE_ID" }, new String[] { "DATARULE_ID" }, Join.INNER_JOIN));
			selectQuery.addJoin(new Join("DataRules", "DataCategoryToRuleRel" , new String[] { "DATARULE_ID" }, new String[] { "DATARULE_ID" }, Join.INNER_JOIN));
			selectQuery.addJoin(new Join("DataCategoryToRuleRel", "DataCategory" , new String[] { "DATACATEGORY_ID" }, new String[] { "DATACATEGORY_ID" }, Join.INNER_JOIN));


			selectQuery.addSelectColumn(new Column("Resource","RESOURCE_ID"));
			selectQuery.addSelectColumn(new Column("ResPolicyToClassificationRel","*"));
			selectQuery.addSelectColumn(new Column("DataRules","DATARULE_ID"));
			selectQuery.addSelectColumn(new Column("DataRules","DATARULE_NAME"));
			selectQuery.addSelectColumn(new Column("DataRules","RULE_TYPE"));
			selectQuery.addSelectColumn(new Column("DataCategory","*"));
			selectQuery.addSelectColumn(new Column("DataCategoryToRuleRel","*"));
			selectQuery.addSelectColumn(new Column("ResDeploymentPolicySetting","*")); 
			selectQuery.addSelectColumn(new Column("ResPolicyToFileExtensionRel","*"));
			selectQuery.addSelectColumn(new Column("DLPFileExtensions","EXTENSION_ID"));
			selectQuery.addSelectColumn(new Column("DLPFileExtensions","EXTENSION_VALUE"));


		} catch(Exception exception){
			LOGGER.log(Level.SEVERE, " {0} {1} Exception :: {2}" ,new Object[] { SOURCE_CLASS, sourceMethod,exception});

		}
		return SyMUtil.getPersistence().get(selectQuery);

	}



}
