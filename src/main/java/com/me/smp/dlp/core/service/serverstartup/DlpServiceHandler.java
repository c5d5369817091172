/*
 * Runs the DLP module's startup work through the ServiceHandlerAPI hooks. synchronousInitiate runs
 * system-wide setup first (dependent modules, listeners, schedulers), then customer-level setup:
 * addon enablement, license status, predefined files, default parameters, archive settings,
 * setting JSONs, custom Windows apps and integration parameters. asynchronousInitiate then
 * refreshes predefined rule data and runs post-PPM tasks that may disable the addon and regenerate
 * boundary and policy JSONs. Many steps are one-shot requests stored as DLP parameters in the
 * database; each is read, acted on and then deleted so it does not repeat at the next startup.
 * Many steps catch and log their own exceptions so one failure does not stop the rest.
 */
package com.me.smp.dlp.core.service.serverstartup;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.server.addons.utils.SecurityAddonHandlerUtil;
import com.me.dc.server.factory.DLPApiFactoryProvider;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupUtil;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.service.ServiceHandlerAPI;
import com.me.ems.framework.featureflags.SecurityAddOnFlags;
import com.me.smp.common.api.v1.service.AddonService;
import com.me.smp.common.constants.AuditSettingConstants;
import com.me.smp.dataclassengine.api.v1.service.DataClassificationEngineService;
import com.me.smp.dataclassengine.core.util.DlpSyncHelperUtil;
import com.me.smp.dlp.api.v1.model.AuditSettingBean;
import com.me.smp.dlp.api.v1.service.DlpAddonService;
import com.me.smp.dlp.core.constants.DlpConstants;
import com.me.smp.dlp.core.filehandling.DLPDataClassFileHandling;
import com.me.smp.dlp.core.filehandling.DlpCollnFileHandling;
import com.me.smp.dlp.core.filehandling.DlpSettingFileHandling;
import com.me.smp.dlp.core.listener.corpboundary.CorpBoundaryHandler;
import com.me.smp.dlp.core.listener.dataGroup.DataGroupHandler;
import com.me.smp.dlp.core.listener.policy.DlpPolicyHandler;
import com.me.smp.dlp.core.service.DlpFileSyncService;
import com.me.smp.dlp.core.service.DlpSchedulerService;
import com.me.smp.dlp.core.service.listernerImpl.DlpCGListenerImpl;
import com.me.smp.dlp.core.service.listernerImpl.DlpCorpBoundaryListenerImpl;
import com.me.smp.dlp.core.service.listernerImpl.DlpDataGroupListenerImpl;
import com.me.smp.dlp.core.service.listernerImpl.DlpPolicyListenerImpl;
import com.me.smp.dlp.core.util.CorpBoundaryUtil;
import com.me.smp.dlp.core.util.DlpLicenseUtill;
import com.me.smp.dlp.core.util.DlpOneLineLogUtil;
import com.me.smp.dlp.core.util.DlpParamUtil;
import com.me.smp.dlp.core.util.DlpPolicyUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DlpServiceHandler implements ServiceHandlerAPI {

	/**
	 * Passed as a log argument so each message names this class.
	 */
	private static final String SOURCE_CLASS = DlpServiceHandler.class.getName();
	/**
	 * java.util.logging returns the same logger for the same name, so this shares output with any
	 * other code using "DataLossPreventionLogger".
	 */
	private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
	
	/**
	 * Does no work; all startup work happens in the two initiate methods.
	 */
	public void initialize() {
	}

	@Override
	public void synchronousInitiate() {
		// System-wide registration runs before the customer-level tasks in handleOrg.
		handleSystem();
		handleOrg();
	}

	@Override
	public void asynchronousInitiate() {
		LOGGER.log(Level.INFO, "Inside asynchronousInitiate of DlpServiceHandler");
		// Called first, before predefined rule data is repopulated and the post-PPM tasks run.
		DataClassificationEngineService.ifInterruptDLPDBUpdate();
		populateDataRuleDetails();
		handlePostPPMTasks();
	}

	@Override
	public void destroy() {
	}
	/**
	 * Registers dependent modules, listeners and schedulers.
	 */
	public void handleSystem() {
		// Order is modules, then listeners, then schedulers. None of these three steps catches
		// exceptions, so a failure here stops synchronousInitiate before handleOrg runs.
		registerDependentModules();
		registerListenersForDlp();
		createDLPSchedulers();
	}

	/**
	 * Runs the customer level startup tasks.
	 */ 
	public void handleOrg() {
	    // enableDLPAddon runs first, before the license status is written to customer info and the
	    // other customer tasks run.
	    enableDLPAddon();
	    DlpLicenseUtill.getInstance().setDlpStatusInCustomerInfo();
	    DLPDataClassFileHandling.getInstance().movePreDefinedFiles();
	    populateDLPCustomerParams();
	    prePopulateArchiveSettings();
	    handleServerStartupJSONs();
	    windowsCustomAppCreation();
		// Not synchronized, unlike most other static steps here, and it has no try/catch.
		checkForSDPIntegration();
	}
	/**
	 * The below method get and delete enable dlp addon parameter
	 */
	private void enableDLPAddon() {
		// Both values are pending requests; null means no request was stored.
		String enableDlpAddon = DlpParamUtil.getDlpParameter("enabledlpaddon");
        String resetDlpAddonStatus = DlpParamUtil.getDlpParameter("dlpAddonStatusChange");

		try {
			if (enableDlpAddon != null) {
				// The server count stays 0 unless the server property exists and the licensed
				// count is a real number. "unlimited" or an empty string leaves it at 0.
				int noOfServers = 0 ;
				if (new LicenseProvider().isServerPropertyPresent()) {
					String serverCount = LicenseProvider.getInstance().getDCLicenseAPI().getNoOfServersLicense();
					if(serverCount != null && !serverCount.equalsIgnoreCase("unlimited") && !"".equals(serverCount)) {
						// A non-numeric count throws here and jumps to the catch below, leaving
						// both parameters in place for the next startup.
						noOfServers = Integer.valueOf(serverCount);
					}
				}
					// The addon is enabled if any one test passes: dlpaddonallowed is "true" in
					// any case, the license type is not "R", or managed computers plus servers is
					// at most 250. For example, 200 computers and 40 servers give 240 and pass,
					// while 230 and 30 give 260 and fail unless another test passes.
					if (Boolean.valueOf(DlpParamUtil.getDlpParameter("dlpaddonallowed"))
							|| !SecurityAddOnFlags.getInstance().getLicenseType().equalsIgnoreCase("R")
							|| Integer.parseInt(LicenseProvider.getInstance().getDCLicenseAPI().getNoOfComutersManaged()) + noOfServers<= 250) {
						DlpAddonService dlpAddonService = new DlpAddonService();
						// The stored parameter value is parsed as an int and passed with the addon
						// name.
						dlpAddonService.enableAddon("EndpointDLP",Integer.parseInt(enableDlpAddon));
					}
				

				// Deleted whether or not the addon was enabled, so a request that fails the
				// license tests is dropped, not retried.
				DlpParamUtil.deleteDlpParameter("enabledlpaddon");
			}
			// Runs independently of the first request, but an exception in the first block skips
			// this one too.
			if (resetDlpAddonStatus != null) {
				SecurityAddonHandlerUtil securityAddonHandlerUtil = new SecurityAddonHandlerUtil();
				List<String>addonList = new ArrayList<String>();
				addonList.add("EndpointDLP");
				// The parsed value is applied as the new status to a list that holds only the DLP
				// addon.
				securityAddonHandlerUtil.updateAddOnStatus(Integer.parseInt(resetDlpAddonStatus), addonList);
				DlpParamUtil.deleteDlpParameter("dlpAddonStatusChange");
			}

		} catch (Exception exception) {
			LOGGER.log(Level.SEVERE, ":{0} Exception while enabling DLP Addon, enableAddonKey : {1} , execption : : {2} ",
					new Object[] { SOURCE_CLASS, enableDlpAddon, exception });
		}
	}
	/**
	 * Register the Listeners 
	 */
	private void registerListenersForDlp() { 
		// Each helper is static synchronized, so all of them share the class lock with the other
		// static synchronized steps.
		registerDlpCorpBoundaryListener();
		registerDataGroupListener();
		registerDlpPolicyListener();
		registerDlpCGListener();
	}
	/**
	 *Create The Scheduler
	 */
	private void createDLPSchedulers() { 
		// Each call sets up one scheduled task through the shared DlpSchedulerService instance.
		DlpSchedulerService.getInstance().policyStatusUpdateTask();
		DlpSchedulerService.getInstance().eventReportCleanUpTask();
		DlpSchedulerService.getInstance().unAssociatedFileCleanUpTask();
		DlpSchedulerService.getInstance().eventCollectionIntervalUpdateTask();
		DlpSchedulerService.getInstance().dataClassificationRepoSyncTask();
	}
	/**
	 * Register the Corporate Boundary Listener implementation
	 */
	private static synchronized void registerDlpCorpBoundaryListener() {
		final String sourceMethod = "registerDlpCorpBoundaryListener";
		// A new listener instance is created on every call; nothing here checks for an earlier
		// registration.
		DlpCorpBoundaryListenerImpl dlpCorpBoundaryListenerImpl = new DlpCorpBoundaryListenerImpl();
		CorpBoundaryHandler.getInstance().addCorpBoundaryListener(dlpCorpBoundaryListenerImpl);
		LOGGER.log(Level.INFO,
				"Added Corporate Boundary Listener for DLP module /n source class : : {0} , source method : : {1}",
				new Object[] { SOURCE_CLASS, sourceMethod });
	}

	private static synchronized void registerDataGroupListener() {
		final String sourceMethod = "registerDataGroupListener";

		// Same pattern as the corporate boundary listener, but for data group changes.
		DlpDataGroupListenerImpl dlpDataGroupListener = new DlpDataGroupListenerImpl();
		DataGroupHandler.getInstance().addDataGroupListener(dlpDataGroupListener);
		LOGGER.log(Level.INFO,
				"Added Data Group Listener for DLP module /n source class : : {0} , source method : : {1}",
				new Object[] { SOURCE_CLASS, sourceMethod });
	}

	private static synchronized void registerDlpPolicyListener() {
		final String sourceMethod = "registerDlpPolicyListener";

		// Same pattern again, for DLP policy changes.
		DlpPolicyListenerImpl dlpPolicyListenerImpl = new DlpPolicyListenerImpl();
		DlpPolicyHandler.getInstance().addDlpPolicyListener(dlpPolicyListenerImpl);
		LOGGER.log(Level.INFO,
				"Added DLP Policy Listener for DLP module  /n source class : : {0} , source method : : {1}",
				new Object[] { SOURCE_CLASS, sourceMethod });
	}

	private static synchronized void registerDlpCGListener() {
		final String sourceMethod = "registerDlpCGListener";

		DlpCGListenerImpl dlpCGListener = new DlpCGListenerImpl();
		// Added to the shared custom group utility, not to a DLP handler.
		CustomGroupUtil.getInstance().addCustomGroupListener(dlpCGListener);
		LOGGER.log(Level.INFO,
				"Added Custom Group listeners for DLP module /n source class : : {0} , source method : : {1}",
				new Object[] { SOURCE_CLASS, sourceMethod });
	}

	/**
	 * Populate the pre-defined rules data into the database
	 */
	private static synchronized void populateDataRuleDetails() {
		final String sourceMethod = "populateDataRuleDetails";
		// Only the presence of this parameter matters; its value is only logged.
		String populateRule = DlpParamUtil.getDlpParameter("populateDlpRuleData");
		LOGGER.log(Level.INFO, "populate_dlp_rule_data : {0} ", populateRule);
		if (populateRule != null) {
			try {
				// deleting if_modified_since param value
				DlpSyncHelperUtil.getInstance().deleteIfModifiedSinceParam();
				// A DCAPIException is logged and the parameter is still deleted below, so a failed
				// repopulation is not retried. Other exception types propagate and skip the
				// deletion.
				DataClassificationEngineService.updateDataClassificationRepo();
				
			} catch (DCAPIException e) {
				LOGGER.log(Level.SEVERE, "{0}: Exception while populating pre-defined data rules {1}",
						new Object[] { SOURCE_CLASS, e });
			}
			DlpParamUtil.deleteDlpParameter("populateDlpRuleData");
			LOGGER.log(Level.INFO, "Added Pre-defined rule data");
		}
	}

	public static synchronized void populateDLPCustomerParams() {
		final String sourceMethod = "populateDLPCustomerParams";
		try {
			// MSP servers get no per-customer defaults here; the same check appears in the archive
			// and Windows app steps.
			if (CustomerInfoUtil.getInstance().isMSP()) {
				LOGGER.log(Level.INFO, "DLP Customer Params is skipped for MSP server : {0} : {1}",
						new Object[] { SOURCE_CLASS, sourceMethod });
				return;
			}
			Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
			// Each default is written only when absent, so values already stored for the customer
			// are kept. The defaults are "0", "0" and "250".
			if (DlpParamUtil.getDlpCustomerParamFromDB("installBrowserExt", customerID) == null) {
				DlpParamUtil.updateDlpCustomerParam("installBrowserExt", "0", customerID);
			}
			if (DlpParamUtil.getDlpCustomerParamFromDB("emailAuditConsent", customerID) == null) {
				DlpParamUtil.updateDlpCustomerParam("emailAuditConsent", "0", customerID);
			}
			if (DlpParamUtil.getDlpCustomerParamFromDB("delayInterval", customerID) == null) {
				DlpParamUtil.updateDlpCustomerParam("delayInterval", "250", customerID);
			}
			LOGGER.log(Level.INFO, "DLP Customer Params Populated : {0} : {1}",
					new Object[] { SOURCE_CLASS, sourceMethod });
		} catch (Exception exception) {
			LOGGER.log(Level.SEVERE, "{0}: Exception while creating Browser Extension Setting JSON File {1}",
					new Object[] { SOURCE_CLASS, exception });
		}
	}

	public static synchronized void prePopulateArchiveSettings() {
		final String sourceMethod = "prePopulateArchiveSettings";
		try {
			if (CustomerInfoUtil.getInstance().isMSP()) {
				LOGGER.log(Level.INFO, "DLP archive setting data is skipped for MSP server {0} : {1} ",
						new Object[] { SOURCE_CLASS, sourceMethod });
				return;
			}
			Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
			// True only when no archive setting exists for this customer and the DLP event archive
			// module, so defaults are added once.
			if (isArchiveDataNeeded(customerID)) {
				// Starts from the bean's values as a map and adds the customer and module keys for
				// the write.
				HashMap<String, Object> auditMap = new AuditSettingBean().fetchAsMap();
				auditMap.put("customerID", customerID);
				auditMap.put("moduleId", AuditSettingConstants.DLP_EVENT_DATA_ARCHIVE_MODULE_ID);
				DLPApiFactoryProvider.getDLPMetaDataApi().addupdateArchiveSetting(auditMap);
			}
			LOGGER.log(Level.INFO, "DLP archive setting data Populated : {0} : {1} ",
					new Object[] { SOURCE_CLASS, sourceMethod });
		} catch (Exception exception) {
			LOGGER.log(Level.SEVERE, "{0}: Exception while creating pre-populating archive setting data {1}",
					new Object[] { SOURCE_CLASS, exception });
		}

	}

	public static synchronized void handleServerStartupJSONs() {
		final String sourceMethod = "handleServerStartupJSONs";
		// This method has no try/catch. An exception from the JSON generation propagates through
		// handleOrg and skips windowsCustomAppCreation and checkForSDPIntegration.
		boolean isAddOnApplicable = SecurityAddOnFlags.getInstance().isAddonApplicable("EndpointDLP");
		if (isAddOnApplicable) {
			// Settings JSONs
			DlpSettingFileHandling.getInstance().generateGlobalSettingJSON();
			DlpSettingFileHandling.getInstance().generateConsentSettingJSON();
			LOGGER.log(Level.INFO, "Server Startup JSON's Handled /n source class : : {0} , source method : : {1}",
					new Object[] { SOURCE_CLASS, sourceMethod });
		} else {
			LOGGER.log(Level.INFO, "Server Startup JSON's skipped /n source class : : {0} , source method : : {1}",
					new Object[] { SOURCE_CLASS, sourceMethod });
		}

	}

	public static synchronized void windowsCustomAppCreation() {
		try {
			if (CustomerInfoUtil.getInstance().isMSP()) {
				LOGGER.log(Level.INFO, ": Windows applications creations are skipped for MSP server", SOURCE_CLASS);
			} else {
				Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
				// The marker parameter is written before the apps are added. If
				// addCustomWindowsApps throws, the marker is already set and the apps are not
				// retried at the next startup.
				if (DlpParamUtil.getDlpCustomerParamFromDB("WINDOWS_CUSTOM_APPS_POPULATED",
						customerID) == null) {
					DlpParamUtil.updateDlpCustomerParam("WINDOWS_CUSTOM_APPS_POPULATED", "1",
							customerID);
					CorpBoundaryUtil.getInstance().addCustomWindowsApps(customerID);
				}
				// Logged even when the apps were skipped because the marker already existed.
				LOGGER.log(Level.INFO, "{0} : Windows applications are added as custom apps", SOURCE_CLASS);
			}
		} catch (Exception exception) {
			LOGGER.log(Level.SEVERE,
					"{0} : windowsCustomAppCreation : Exception while creating custom apps for windows applications",
					new Object[] { SOURCE_CLASS, exception });
		}
	}
	
	private static void checkForSDPIntegration() {
		// Applies only to the DLP product. The integration parameter is written once, when no
		// value is stored.
		if(CustomerInfoUtil.isDLPProduct() ) {
			String integModuleDisabled = DLPApiFactoryProvider.getDLPMetaDataApi().getIntegrationParamsValue();
			if(integModuleDisabled == null) {
				DLPApiFactoryProvider.getDLPMetaDataApi().updateIntegrationParameter();
			}
		}
	}

	private static synchronized void registerDependentModules() {
		// Registers the addon's dependent modules with both the ACP and DCP sides, in that order.
		DLPApiFactoryProvider.getDLPMetaDataApi().registerACPDependentModules("EndpointDLP");
		DLPApiFactoryProvider.getDLPMetaDataApi().registerDCPDependentModules("EndpointDLP");
	}

	private static boolean isArchiveDataNeeded(Long customerID) {

		// Returns whether the stored archive settings for this customer and module form an empty
		// collection.
		return DLPApiFactoryProvider.getDLPMetaDataApi()
				.getArchiveSettings(customerID, AuditSettingConstants.DLP_EVENT_DATA_ARCHIVE_MODULE_ID).isEmpty();
	}

	/**
	 * Runs the post PPM startup tasks.
	 */
	private void handlePostPPMTasks() {
		// Post-PPM tasks are skipped entirely when the server is both SAS and MSP.
		if(CustomerInfoUtil.isSASAndMSP()) return;
		LOGGER.log(Level.INFO, "************** DLP Post PPM startup task initiated **************");
		try {
			// Disabling runs first. On success it deletes regnrtDLPPolicyJson, so no policy
			// regeneration follows. On failure its exception skips both regeneration steps.
			disableDLPAddonPostPPM();
			regenerateBoundaryJson();
			// Passing null regenerates only the policies that match the regeneration criteria. If
			// regenerateBoundaryJson already handled the policy request, the parameter is gone and
			// this call does nothing.
			regenerateDLPPolicyJson(null);
			LOGGER.log(Level.INFO, "************** DLP Post PPM startup task completed **************");
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "************** DLP Post PPM startup task is incomplete with exceptions **************", ex);
			DlpOneLineLogUtil.getInstance().eventLog("DlpPostPPMStartupTask", "DLP_SYSTEM_EVENT_FAILED");
		}
	}

	/**
	 * Disable DLP addon if DB param is set to disable.
	 * @throws Exception if the addon could not be disabled
	 */
	private void disableDLPAddonPostPPM() throws Exception {
		try {
			String disableAddon = DlpParamUtil.getDlpParameter("disableDlpAddon");
			// Only the exact lowercase string "true" triggers disabling.
			if(disableAddon != null && disableAddon.equals(Boolean.TRUE.toString())) {
				String message = new AddonService().disableAddon("EndpointDLP");
				// Success is detected by exact message text. Any other message is thrown, which
				// keeps both parameters so disabling is tried again at the next startup.
				if(message.equals("EndpointDLP Addon Disabled Successfully.")) {
					DlpParamUtil.deleteDlpParameter("disableDlpAddon");
					DlpParamUtil.deleteDlpParameter("regnrtDLPPolicyJson");
					LOGGER.log(Level.INFO, "Disabled DLP addon in post PPM startup task");
				} else {
					throw new Exception(message);
				}
			}
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Caught exception while disabling DLP addon in post PPM startup task", ex);
			// Rethrown after logging so handlePostPPMTasks records the failure event.
			throw ex;
		}
	}

	/**
	 * Regenerate boundary json if enabled in DB param.
	 */
	private void regenerateBoundaryJson() {
		// The parameter holds a modification time. A non-numeric value throws
		// NumberFormatException outside the try below, and that exception reaches
		// handlePostPPMTasks.
		String regenerateBoundaryJson = DlpParamUtil.getDlpParameter("regnrtBoundaryJson");
		// A value of 0 or less, or a disabled addon, takes the else branch. That branch deletes
		// the request without regenerating anything.
		if(regenerateBoundaryJson != null && Long.parseLong(regenerateBoundaryJson) > 0 && CustomerInfoUtil.isDLPAddonEnabled()) {
			Long customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
			Long lastModified = Long.parseLong(regenerateBoundaryJson);
			List<Long> boundaryIds = new ArrayList<>();
			SelectQuery sq = new SelectQueryImpl(Table.getTable("CorporateBoundary"));
            sq.addSelectColumn(Column.getColumn("CorporateBoundary", "BOUNDARY_ID"));
			// Selects boundary ids for the default customer, filtered on MODIFIED_TIME against the
			// stored value.
			Criteria criteria = new Criteria(Column.getColumn("CorporateBoundary", "CUSTOMER_ID"), customerId, 0);
			criteria = criteria.and(Column.getColumn("CorporateBoundary", "MODIFIED_TIME"), lastModified, 0);
			sq.setCriteria(criteria);
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			try(Connection con = relationalAPI.getConnection();
				DataSet dataSet = relationalAPI.executeQuery(sq, con)){
				// Each matching boundary gets its JSON regenerated, and its id is collected for
				// the policy lookup.
				while (dataSet.next()) {
					Long boundaryId = (Long) dataSet.getValue("BOUNDARY_ID");
					DlpCollnFileHandling.getInstance().generateCorpBoundaryJSON(boundaryId, customerId);
					boundaryIds.add(boundaryId);
				}
				List<Long> policyIds = DlpPolicyUtil.getInstance().getPolicyIDsAssociated(boundaryIds, Integer.valueOf(0));
				// If a policy regeneration is also pending, the associated policies are merged
				// into it so only one sync runs. Otherwise only the associated policies are
				// synced.
				if (isParamEnabled("regnrtDLPPolicyJson")) {
					regenerateDLPPolicyJson(policyIds);
				} else {
					DlpFileSyncService.getInstance().invokePolicyCollnFileUpdationAsync(customerId, policyIds);
				}
				// Deleted only on success. An exception leaves the parameter so regeneration is
				// retried at the next startup.
				DlpParamUtil.deleteDlpParameter("regnrtBoundaryJson");
				LOGGER.log(Level.INFO, "DLP corporate boundary json has been regenerated in post PPM startup task");
			} catch(Exception ex) {
				LOGGER.log(Level.SEVERE, "Unable to regenerate DLP corporate boundary json in post PPM startup task", ex);
			}	
		} else {
			DlpParamUtil.deleteDlpParameter("regnrtBoundaryJson");
			LOGGER.log(Level.INFO, "DLP corporate boundary json regeneration is skipped in post PPM startup task");
		}
	}

	/**
	 * Regenerate policy json if enabled in DB param.
	 * @param policyIdsToMerge policy ids to regenerate along with the matching policies, may be null
	 */
	private void regenerateDLPPolicyJson(List<Long> policyIdsToMerge) {
		try {
			if (isParamEnabled("regnrtDLPPolicyJson")) {
				// A passed-in list is reused, so the matched policy ids are added to the caller's
				// list.
				List<Long> policyIDs = (policyIdsToMerge == null)? new ArrayList<>() : policyIdsToMerge;

				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DLPPolicyDetails"));
				selectQuery.setCriteria(getPolicyRegenerationCriteria());
				selectQuery.addSelectColumn(Column.getColumn("DLPPolicyDetails", "DLP_POLICY_ID"));

				DataObject policyDO = DataAccess.get(selectQuery);
				// With no matching policy rows and no ids passed in, nothing is synced; the
				// parameter is still deleted below.
				if (!policyDO.isEmpty()) {
					// Collects every policy id matching the criteria, in addition to any ids
					// passed in.
					for(Iterator policyIterator= policyDO.getRows("DLPPolicyDetails") ; policyIterator.hasNext() ;) {
						final Row policyDetailsRow = (Row) policyIterator.next();
						policyIDs.add((Long) policyDetailsRow.get("DLP_POLICY_ID"));
					}
				} 
				// No sync call is made when no ids were collected.
				if (!policyIDs.isEmpty()) {
					DlpFileSyncService.getInstance().invokePolicyCollnFileUpdationAsync(CustomerInfoUtil.getInstance().getDefaultCustomer(), policyIDs);
				}
				// Deleted even when nothing was synced, so the request is consumed after any run
				// that does not throw.
				DlpParamUtil.deleteDlpParameter("regnrtDLPPolicyJson");
				LOGGER.log(Level.INFO, "DLP policy json has been regenerated in post PPM startup task");
	     	} 
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Unable to regenerate DLP policy json in post PPM startup task", ex);
		}
	}

	/**
	 * Checks if param is set in DB and addon is enabled.
	 * @param paramName name of the DLP parameter
	 * @return true if the param is true and the DLP addon is enabled
	 */
	private boolean isParamEnabled(String paramName) {
		String paramValue = DlpParamUtil.getDlpParameter(paramName);
		// Boolean.parseBoolean returns true only for "true" in any case, so a null or absent
		// parameter gives false.
		return Boolean.parseBoolean(paramValue) && CustomerInfoUtil.isDLPAddonEnabled();
	}

	/**
	 * Get DLP Policy regeneration criteria
	 * @return Criteria
	 */
	private Criteria getPolicyRegenerationCriteria() {
		// Matches policies whose CLIPBOARD_RESTRICTION column is compared against
		// DlpConstants.ENABLE.
		Criteria criteria = new Criteria(Column.getColumn("DLPPolicyDetails", "CLIPBOARD_RESTRICTION"), DlpConstants.ENABLE, 0);
		return criteria;
	}
}
