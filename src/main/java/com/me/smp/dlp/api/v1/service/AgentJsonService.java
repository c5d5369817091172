/*
 * Builds the JSON payloads sent to DLP agents: global settings, consent flags, a corporate
 * boundary, a leak-prevention action set, a policy manifest, a data group's rules and the metadata
 * repository listing. Each method reads rows through DlpCommonUtil, DataClassificationUtil or the
 * sibling services, copies chosen columns into org.json objects under agent-facing keys, and
 * returns them. getDlpPolicyJSON does not embed the boundary, data group or prevention payloads;
 * it names them as "<id>.json" with a modified-time version, and gets its rule-file list through
 * getDependencyFileLocation, which in turn calls getDataGroupIdListOfPolicy. The only shared state
 * is the lazily created singleton. getGlobalJson, getConsentSettingJSON, getDependencyFileLocation
 * and getDataGroupIdListOfPolicy log and swallow errors, returning whatever was built so far; the
 * other methods log and rethrow.
 */
package com.me.smp.dlp.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.smp.dlp.api.v1.model.DeviceBean;
import com.me.smp.dlp.api.v1.model.DlpPolicyBean;
import com.me.smp.dlp.api.v1.model.EmailDomainBean;
import com.me.smp.dlp.api.v1.model.FileExtensionBean;
import com.me.smp.dlp.api.v1.model.JustificationBean;
import com.me.smp.dlp.api.v1.model.NetworkPrinterBean;
import com.me.smp.dlp.api.v1.model.WebDomainBean;
import com.me.smp.dlp.core.constants.DlpConstants;
import com.me.smp.dlp.core.constants.DlpDefaults;
import com.me.smp.dlp.core.dataprovider.dlp.EventAuditDataProvider;
import com.me.smp.dlp.core.filehandling.DLPMetaDataUtil;
import com.me.smp.dlp.core.util.CorpBoundaryUtil;
import com.me.smp.dlp.core.util.DataClassificationUtil;
import com.me.smp.dlp.core.util.DlpCommonUtil;
import com.me.smp.dlp.core.util.DlpParamUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AgentJsonService {

	/**
	 * Set on the first getInstance call; apart from it the class holds no mutable state, so every
	 * call works only from its arguments and the database.
	 */
	private static AgentJsonService agentJsonService;
	/**
	 * A fixed logger name is used instead of this class's name, so SOURCE_CLASS fills the {0}
	 * placeholder of every error message here instead.
	 */
	private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
	private static final String SOURCE_CLASS = AgentJsonService.class.getName();
	
	/**
	 * Returns the shared instance, creating it on the first call.
	 */
	public static AgentJsonService getInstance() {
		if (agentJsonService == null) {
			agentJsonService = new AgentJsonService();
		}
		return agentJsonService;
	}

	/*
	 *	Method Name : getGlobalJson
	 *	Input/Output: Input- customerID 							  
	 *								
	 *                Output- Json object constructed from table details along with the globaldefaults, delayInterval,
	 *  sensitive labels and event audit settings.
	 *	Process     : The method retrieves the justification details and constructs it into Json 
	 *				  object along with the default values defined under DlpDefaults.java in constants.
 	 */

	public JSONObject getGlobalJson(Long customerID) 
	{
		// Fills the {1} placeholder of the error log so the failing method can be told apart.
		String sourceMethod = "getGlobalJson";
		JSONObject globalJSON = new JSONObject();

		JSONArray sensitivelabelJsonArray = new JSONArray();
		// Stays 0, which is sent as data_collection_interval, unless the event audit settings
		// carry a unit and a positive interval.
		Long interval = (long) 0;
		try {
			// getRecord is called with no column or value; each returned SensitiveLabel row
			// becomes one {labelID, labelName} entry in labelInfo.
			DataObject labelDO = DlpCommonUtil.getInstance().getRecord("SensitiveLabel",
					null, null);
			if (labelDO != null && !labelDO.isEmpty()) {
				Iterator<Row> itr = labelDO.getRows("SensitiveLabel");
				while (itr.hasNext()) {
					Row row = itr.next();
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("labelID", row.get("LABEL_ID"));
					jsonObject.put("labelName", row.get("LABEL_NAME"));
					sensitivelabelJsonArray.put(jsonObject);
				}
			}
			
			List<JustificationBean> justifications = DlpSettingService.getInstance().getActiveJustifications();
			// A null or empty result becomes an empty list, so justificationInfo is always
			// written; org.json turns the list into a JSONArray when it is put.
			justifications = (justifications == null) || justifications.isEmpty() ? new ArrayList<>() : justifications;
			
			// parseLong throws if the customer parameter is missing or not numeric; since nothing
			// has been put into globalJSON yet, the catch below then returns an empty object.
			Long delayinterval=Long.parseLong(DlpParamUtil.getDlpCustomerParamFromDB("delayInterval",customerID));
			
			// These four limits come from DlpDefaults constants and do not depend on customerID or
			// on any row read above.
			globalJSON.put("compressedFileLayerCount", DlpDefaults.FILE_LAYER_COUNT);
			globalJSON.put("fileSizeLimit", DlpDefaults.FILE_SIZE_LIMIT);
			globalJSON.put("filePrintShadowingMaxFileCount", DlpDefaults.FILE_SHADOW_MAX_COUNT);
			globalJSON.put("fingerPrintFileSizeLimit", DlpDefaults.FINGERPRINT_SIZE_LIMIT);
			globalJSON.put("justificationInfo", justifications);
			globalJSON.put("delayInterval", delayinterval);
			globalJSON.put("labelInfo", sensitivelabelJsonArray);

			/* Event Audit Settings Push -- Start */
			HashMap<String, Object> map = EventAuditDataProvider.getInstance().getEventAuditSetting(customerID);
			// The event audit map keys are renamed to the snake_case keys the agent payload uses;
			// org.json drops a key when its value is null.
			globalJSON.put("is_report_enabled",map.get("isReportEnabled") );
			// Converts the interval to seconds: "hours" multiplies by 3600, "seconds" keeps it,
			// and any other unit is taken as days and multiplied by 86400. For example 2 hours
			// gives 7200 and 3 of an unknown unit gives 259200. A unit set while
			// dataCollectionInterval is null throws here and the remaining keys are left out.
			if(map.get("unitOfTime") != null && Integer.parseInt(map.get("dataCollectionInterval").toString())>0){
				if(map.get("unitOfTime").toString().equalsIgnoreCase("hours")){
					interval =  Long.parseLong(map.get("dataCollectionInterval").toString()) * 60 * 60;
				}else if(map.get("unitOfTime").toString().equalsIgnoreCase("seconds")){
					interval =  Long.parseLong(map.get("dataCollectionInterval").toString());
				}else{
					interval =  Long.parseLong(map.get("dataCollectionInterval").toString()) * 24 * 60 * 60;
				}
			}
			globalJSON.put("data_collection_interval",interval);
			globalJSON.put("daysToRetain",map.get("daysToRetain") );
			/* Event Audit Settings Push -- End */
			
		} catch (Exception exception) {
			LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}",
					new Object[] { SOURCE_CLASS, sourceMethod, exception });
		}
		return globalJSON;
	}

	/*
	 *	Method Name : getConsentSettingJSON
	 *	Input/Output: Input- customerID 				
	 *								
	 *                Output- ConsentSetting data from customerParam table in Json object.
	 *	Process     : The method retrieves the installBrowserExt yes or no, emailauditconsent yes or no 
	 *                message data and constructs it into Json object.
 	 */

	public JSONObject getConsentSettingJSON(Long customerID) 
	{
		String sourceMethod = "getConsentSettingJSON";
		JSONObject consentSettingJSON = new JSONObject();
		try {
			
			// Both values are parsed as int; if the first fails the object is returned empty, if
			// the second fails only installBrowserExt is present.
			consentSettingJSON.put("installBrowserExt",Integer.parseInt(DlpParamUtil.getDlpCustomerParamFromDB("installBrowserExt", customerID)));
			consentSettingJSON.put("emailAuditConsent",Integer.parseInt(DlpParamUtil.getDlpCustomerParamFromDB("emailAuditConsent", customerID)));
			
		} catch (Exception exception) {
			LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}",
					new Object[] { SOURCE_CLASS, sourceMethod, exception });
		}
		return consentSettingJSON;
	}
	
	/*
	 *	Method Name : getBoundaryJson
	 *	Input/Output: Input- boundaryID 				  
	 *								
	 *                Output- Boundary data from table in Json object.
	 *	Process     : The method retrieves the boundary data, emails, webdomains, apps , browsers 
	 *                devices and finally printers and constructs it into Json object.
 	 */

	public JSONObject getBoundaryJson(Long boundaryID) throws Exception
	{
		String sourceMethod = "getBoundaryJson";
		JSONObject boundaryJsonObject = new JSONObject();
		try {
			// Reads the single CorporateBoundary row for this ID; when none exists the boundary
			// fields and watermark block are skipped but the domain, application, device and
			// printer lists below are still built.
			DataObject boundaryDO = DlpCommonUtil.getInstance().getRecord("CorporateBoundary",
					"BOUNDARY_ID", boundaryID);
			if (!boundaryDO.isEmpty()) {
				Row row = boundaryDO.getFirstRow("CorporateBoundary");
				boundaryJsonObject.put("boundaryID", row.get("BOUNDARY_ID"));
				// The single CORPORATE_EMAIL value is sent as an array; a null column yields an
				// empty array rather than a missing key.
				String emailClient = (String) row.get("CORPORATE_EMAIL");
				JSONArray jsonArray = new JSONArray();
				if (emailClient != null) {
					jsonArray.put(emailClient);
				}
				boundaryJsonObject.put("emailClient", jsonArray);
				JSONObject jsonObject = new JSONObject();
				// enableWatermark is true when WATERMARK_TEXT is non-empty; a null WATERMARK_TEXT
				// throws at the cast-and-isEmpty call, which is logged and rethrown.
				jsonObject.put("enableWatermark", !((((String) row.get("WATERMARK_TEXT")).isEmpty())));
				jsonObject.put("text", row.get("WATERMARK_TEXT"));
				// Only the watermark text comes from the row; font, style, colour, transparency,
				// position and angle are fixed values.
				jsonObject.put("fontFamily", "Calibri"); 
				jsonObject.put("fontSize", DlpDefaults.FONT_SIZE);
				jsonObject.put("bold", DlpDefaults.BOLD);
				jsonObject.put("italic", DlpDefaults.ITALIC);
				jsonObject.put("underline", DlpDefaults.UNDERLINE);
				jsonObject.put("strikethrough", DlpDefaults.STRIKE_THROUGH);
				jsonObject.put("fontColor", "#000000"); 
				jsonObject.put("transparency", DlpDefaults.TRANSPARENCY);
				jsonObject.put("position", DlpDefaults.POSITION);
				jsonObject.put("angle", DlpDefaults.ANGLE);
				boundaryJsonObject.put("watermarkSettings", jsonObject);
			}
			JSONArray jsonArray = new JSONArray();
			// The null first argument leaves the lookup keyed only by boundaryID; each domain
			// becomes {emailDomainID, emailDomainName}.
			for (EmailDomainBean emailDomain : CorpBoundaryService.getInstance().getEmailDomains(null, boundaryID)) {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("emailDomainID", emailDomain.getEmailDomainID());
				jsonObject.put("emailDomainName", emailDomain.getEmailDomainVal());
				jsonArray.put(jsonObject);
			}
			boundaryJsonObject.put("emailDomains", jsonArray);
			jsonArray = new JSONArray();
			for (WebDomainBean webDomain : CorpBoundaryService.getInstance().getWebDomains(null, boundaryID)) {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("webDomainID", webDomain.getWebDomainID());
				jsonObject.put("webDomainName", webDomain.getWebdomainVal());
				jsonArray.put(jsonObject);
			}
			boundaryJsonObject.put("webDomains", jsonArray);
			jsonArray = new JSONArray();
			// Each ACPProductVendorRel row is matched to its ACPProductDetails row by PRODUCT_ID
			// inside the same DataObject; the ID sent as productID is PRODUCT_VENDOR_ID, not
			// PRODUCT_ID.
			DataObject productsDO = CorpBoundaryUtil.getInstance().getApps(null, boundaryID, null);
			if (productsDO != null && !productsDO.isEmpty()) {
				Iterator itr = productsDO.getRows("ACPProductVendorRel");
				while (itr.hasNext()) {
					Row row = (Row) itr.next();
					Long productVendorID = (Long) row.get("PRODUCT_VENDOR_ID");
					Row productRow = productsDO.getRow("ACPProductDetails",
							new Criteria(Column.getColumn("ACPProductDetails", "PRODUCT_ID"), row.get("PRODUCT_ID"), 0));
					// The name is trimmed before the WINDOWS_CUSTOM_APPS lookup, so the set is
					// matched against the trimmed name.
					String productName = productRow.get("PRODUCT_NAME").toString().trim();
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("productID", productVendorID);				
					// Names found in WINDOWS_CUSTOM_APPS get an "MS:" prefix; a name "X" in the
					// set is sent as "MS:X", any other name unchanged.
					if(DlpConstants.WINDOWS_CUSTOM_APPS.contains(productName)) {
						jsonObject.put("productName", "MS:"+productName);
					}else {
						jsonObject.put("productName", productName);
					}	
					jsonArray.put(jsonObject);	
				}
			}
			// Browsers are appended to the same array as the apps with the same productID and
			// productName keys, so workApplications lists apps first and browsers after them.
			DataObject browsersDO = CorpBoundaryUtil.getInstance().getDLPBrowsers(boundaryID, null);
			if (browsersDO != null && !browsersDO.isEmpty()) {
				Iterator itr = browsersDO.getRows("DLPBrowsers");
				while (itr.hasNext()) {
					Row row = (Row) itr.next();
					Long browserID = (Long) row.get("BROWSER_ID");
					String browserName = (String) row.get("BROWSER_NAME");
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("productID", browserID);
					jsonObject.put("productName", browserName);
					jsonArray.put(jsonObject);
				}
			}
			boundaryJsonObject.put("workApplications", jsonArray);
			jsonArray = new JSONArray();
			JSONArray usbPrinterArray = new JSONArray();
			// Devices whose type equals PRINTER_TYPEID go to usbPrinters without a type field; all
			// others go to externalStorageDevices with deviceTypeID, so one device appears in
			// exactly one list.
			for (DeviceBean device : CorpBoundaryService.getInstance().getDevices(null, boundaryID, null)) {
				JSONObject jsonObject = new JSONObject();
				if (device.getDeviceTypeID().equals(DlpConstants.PRINTER_TYPEID)) {
					jsonObject.put("deviceInstanceID", device.getDeviceInstanceID());
					jsonObject.put("deviceInstancePath", device.getDeviceInstancePath());
					usbPrinterArray.put(jsonObject);
				} else {
					jsonObject.put("deviceInstanceID", device.getDeviceInstanceID());
					jsonObject.put("deviceInstancePath", device.getDeviceInstancePath());
					jsonObject.put("deviceTypeID", device.getDeviceTypeID());
					jsonArray.put(jsonObject);
				}
			}
			boundaryJsonObject.put("usbPrinters", usbPrinterArray);
			boundaryJsonObject.put("externalStorageDevices", jsonArray);
			jsonArray = new JSONArray();
			for (NetworkPrinterBean printer : CorpBoundaryService.getInstance().getNetworkPrinter(null, boundaryID)) {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("printerID", printer.getPrinterID());
				jsonObject.put("printerName", printer.getPrinterName());
				jsonArray.put(jsonObject);
			}
			boundaryJsonObject.put("networkPrinters", jsonArray);
		} catch (Exception exception) {
			LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}",
					new Object[] { SOURCE_CLASS, sourceMethod, exception });
			throw exception;
		}
		return boundaryJsonObject;
	}
	
	/*
	 *	Method Name : getLeakPreventionJSON
	 *	Input/Output: Input- preventionID 				  
	 *								
	 *                Output- Prevention data from table in Json object.
	 *	Process     : The method retrieves the sensitive labelID and the prevention actions
	 *                from prevention service and puts them into json object.
 	 */

	public JSONObject getLeakPreventionJSON(Long preventionID) throws Exception {
		String sourceMethod = "getLeakPreventionJSON";
		JSONObject preventionJsonObject = new JSONObject();
		try {
			// The label is looked up by the fixed DlpConstants.SENSITIVE_LABEL_ID and the ID sent
			// is read back from the stored row, so that row must exist for this method to succeed.
			DataObject dataObject = DlpCommonUtil.getInstance().getRecord("SensitiveLabel",
					"LABEL_ID", DlpConstants.SENSITIVE_LABEL_ID);
			preventionJsonObject.put("labelID",
					dataObject.getFirstRow("SensitiveLabel").get("LABEL_ID"));
			// The policy map's *Action keys are renamed to the agent's channel names
			// (screenCapture, nativeEmail, webUpload, fileAccess, usbTransfer, filePrint); an
			// action missing from the map leaves its key out.
			HashMap<String, Object> leakPreventionMap = LeakPreventService.getInstance()
					.getPreventionPolicy(preventionID);
			preventionJsonObject.put("screenCapture", leakPreventionMap.get("screenCaptureAction"));
			preventionJsonObject.put("nativeEmail", leakPreventionMap.get("emailAction"));
			preventionJsonObject.put("webUpload", leakPreventionMap.get("fileUploadAction"));
			preventionJsonObject.put("fileAccess", leakPreventionMap.get("fileAccessAction"));
			preventionJsonObject.put("usbTransfer", leakPreventionMap.get("usbTransferAction"));
			preventionJsonObject.put("filePrint", leakPreventionMap.get("printAction"));
		} catch (Exception exception) {
			LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}",
					new Object[] { SOURCE_CLASS, sourceMethod, exception });
			throw exception;
		}
		return preventionJsonObject;
	}

	/*
	 *	Method Name : getDlpPolicyJSON
	 *	Input/Output: Input- policyID, customerID  			  
	 *								
	 *                Output- POLICY Dependeny file data from DlpPolicy table in Json object.
	 *	Process     : The method retrieves the policy details and then file data like corporate boundary and data group
	 *                metadata pattern is pushed into json object from policy deploy service.
 	 */

	public JSONObject getDlpPolicyJSON(Long policyID, Long customerID) throws Exception 
	{
		String sourceMethod = "getDlpPolicyJSON";
		JSONObject policyJSON = new JSONObject();
		try {
			List<Long> policyIDs = new ArrayList<>();
			// The deploy service takes a list, so the single policy ID is wrapped in a one-element
			// list.
			policyIDs.add(policyID);
			DlpPolicyBean policyBean = DlpPolicyDeployService.getInstance().getDlpPolicyDetails(policyIDs);
			policyJSON.put("policyID", policyBean.getPolicyID());
			// The policy's modified time is sent as its version.
			policyJSON.put("version", policyBean.getModifiedTime());
			policyJSON.put("dependencies", getDependencyFileLocation(policyBean.getPolicyID()));
			JSONObject fieldJSON = new JSONObject();
			fieldJSON.put("corporateBoundaryPath", DLPMetaDataUtil.getInstance().getFolderPathForCorpBundary(customerID));
			// The boundary is referenced by file name and version rather than embedded: boundary
			// 12 with MODIFIED_TIME 5000 becomes {fileName: "12.json", version: 5000}.
			StringBuffer buffer = new StringBuffer(String.valueOf(policyBean.getBoundaryID())).append(".json");
			Long version = (Long) DBUtil.getValueFromDB("CorporateBoundary","BOUNDARY_ID", 
					policyBean.getBoundaryID(), ("MODIFIED_TIME"));
			fieldJSON.put("corporateBoundary", getFileNameVersionJSON(buffer, version));
			policyJSON.put("corporateBoundaryData", fieldJSON);	
			fieldJSON = new JSONObject();
			JSONArray fieldArray = new JSONArray();
			fieldJSON.put("dataGroupPath", DLPMetaDataUtil.getInstance().getFolderPathForDataGroup(customerID));
			// Fetches all data groups whose IDs are in the policy's classification IDs in one IN
			// query; each row gives "<DATAGROUP_ID>.json" versioned by LAST_MODIFIED, and no match
			// leaves dataGroups an empty array.
			DataObject dataObject = DlpCommonUtil.getInstance().getRecordINCriteria("DataGroup",
					"DATAGROUP_ID", policyBean.getClassificationIDs().toArray());
			if (dataObject != null && !dataObject.isEmpty()) {
				Iterator<Row> itr = dataObject.getRows("DataGroup");
				while (itr.hasNext()) {
					Row row = itr.next();
					buffer = new StringBuffer(String.valueOf(row.get("DATAGROUP_ID"))).append(".json");
					fieldArray.put(getFileNameVersionJSON(buffer, (Long) row.get("LAST_MODIFIED")));
				}
			}
			fieldJSON.put("dataGroups", fieldArray);
			policyJSON.put("dataGroupData", fieldJSON);
			fieldJSON = new JSONObject();
			fieldJSON.put("leakPreventionPath", DLPMetaDataUtil.getInstance().getFolderPathForLeakPrevention(customerID));
			// The leak-prevention reference follows the same file-name and MODIFIED_TIME pattern
			// as the boundary.
			buffer = new StringBuffer(String.valueOf(policyBean.getLeakPreventionID())).append(".json");
			version = (Long) DBUtil.getValueFromDB("LeakPrevention",
					"PREVENTION_ID", policyBean.getLeakPreventionID(), "MODIFIED_TIME");
			fieldJSON.put("leakPrevention", getFileNameVersionJSON(buffer, version));
			policyJSON.put("leakPreventionData", fieldJSON);
			fieldJSON = new JSONObject();
			// Uses the same fixed sensitive label as getLeakPreventionJSON and needs that row to
			// exist.
			DataObject labelDO = DlpCommonUtil.getInstance().getRecord("SensitiveLabel",
					"LABEL_ID", DlpConstants.SENSITIVE_LABEL_ID);
			fieldJSON.put("autoClassificationLabelID", labelDO.getFirstRow("SensitiveLabel")
					.get("LABEL_ID"));
			fieldJSON.put("overRideIfFalsePositive", policyBean.getAutoOverride());
			fieldJSON.put("autoClassifyBoundaryData", policyBean.getAutoClassify());
			fieldJSON.put("blockPreviewPane", policyBean.getPreviewPaneRestriction());
			fieldJSON.put("blockGuestBrowser", policyBean.getGuestBrowserRestriction());
			fieldJSON.put("blockIncognitoBrowser", policyBean.getIncognitoBrowserRestriction());
			fieldJSON.put("enableClipboardRestriction", policyBean.getClipboardRestriction());
			fieldJSON.put("autoClassifyPasswordFiles", policyBean.getPasswordFileRestriction());
			// True when the policy has at least one content-scan extension, in which case the same
			// extensions are listed in extensionsToPerformContentScan.
			fieldJSON.put("extensionBasedContentScan", (policyBean.getContentFileExtensions() != null)
					&& !policyBean.getContentFileExtensions().isEmpty() ? true : false);
			fieldArray = new JSONArray();
			for (FileExtensionBean fileExtensionBean : policyBean.getContentFileExtensions()) {
				JSONObject extnJSON = new JSONObject();
				extnJSON.put("extensionID", fileExtensionBean.getFileExtensionID());
				extnJSON.put("extensionValue", fileExtensionBean.getFileExtensionValue());
				fieldArray.put(extnJSON);
			}
			fieldJSON.put("extensionsToPerformContentScan", fieldArray);
			fieldJSON.put("unIdentifiedFileFormatsLabelID", 0);
			policyJSON.put("policySettings", fieldJSON);
		} catch (Exception exception) {
			LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}",
					new Object[] { SOURCE_CLASS, sourceMethod, exception });
			throw exception;
		}
		return policyJSON;
	}
	
	/*
	 *	Method Name : getFileNameVersionJSON
	 *	Input/Output: Input- filename, version 				  
	 *								
	 *                Output- filename and version in Json object.
	 *	Process     : The filename and version are pushed into json object.
 	 */

	public JSONObject getFileNameVersionJSON(StringBuffer fileName, Long version) throws JSONException 
	{
		String sourceMethod = "getFileNameVersionJSON";
		JSONObject json = new JSONObject();
		try {
			// The StringBuffer is stored as given and org.json writes its text as a quoted string;
			// a null version leaves the version key out.
			json.put("fileName", fileName);
			json.put("version", version);
		} catch (JSONException exception) {
			LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}",
					new Object[] { SOURCE_CLASS, sourceMethod, exception });
			throw exception;
		}
		return json;
	}

	/*
	 *	Method Name : getDataGroupJSON
	 *	Input/Output: Input- dataGroupID, customer Id 				  
	 *								
	 *                Output- DataGroup metadata pushed into json object.
	 *	Process     : The method fetches the data group with its rules via data classification utils,
	 *                and iterates through the data group rows and data cat rel table data and 
	 *                pushes it into json object.
 	 */

	public JSONObject getDataGroupJSON(Long dataGroupId, Long customerId) throws Exception {

		String sourceMethod = "getDataGroupJSON";
		JSONObject dataClassificationJSON = new JSONObject();
		JSONArray classificationGroupJSONArray = new JSONArray();
		try {
			JSONObject classificationGroupJSON = new JSONObject();
			JSONArray categorySummaryJSONArray = new JSONArray();
			// One DataObject carries the group, its categories, the relation tables, the rules and
			// their sub-rule tables; every later lookup filters this object in memory with a
			// Criteria, with no further database reads.
			DataObject dataGroupDO = DataClassificationUtil.getInstance().getDataGroupDetailWithRuleInfo(dataGroupId,
					customerId);
			// An empty result still yields classificationGroups holding one group with an empty
			// category array and no labelID.
			if (!dataGroupDO.isEmpty()) {
				Row dataGroupRow = dataGroupDO.getRow("DataGroup");
				classificationGroupJSON.put("labelID", dataGroupRow.get("LABEL_ID"));
				Iterator dataCategoryIterator = dataGroupDO.getRows("DataCategory");
				while (dataCategoryIterator.hasNext()) {
					Row categoryRow = (Row) dataCategoryIterator.next();
					JSONObject categorySummaryJSON = new JSONObject();
					Long categoryId = (Long) categoryRow.get("DATACATEGORY_ID");
					categorySummaryJSON.put("categoryID", categoryId);
					categorySummaryJSON.put("categoryName", categoryRow.get("DATACATEGORY_NAME"));
					JSONArray dataRuleSummaryJSONArray = new JSONArray();
					// The rule IDs for this category are taken from DataCategoryToRuleRel rows
					// with the matching DATACATEGORY_ID.
					List<Long> dataRuleIdList = DBUtil
							.getColumnValuesAsList(dataGroupDO.getRows("DataCategoryToRuleRel",
									new Criteria(new Column("DataCategoryToRuleRel",
											"DATACATEGORY_ID"), categoryId, 0)),
									"DATARULE_ID");

					for (Long dataRuleId : dataRuleIdList) {
						JSONObject dataRuleSummaryJSON = new JSONObject();
						Row dataRuleRow = dataGroupDO.getRow("DataRules", new Criteria(new Column(
								"DataRules", "DATARULE_ID"), dataRuleId, 0));
						if (dataRuleRow != null) {
							dataRuleSummaryJSON.put("ruleID", dataRuleRow.get("DATARULE_ID"));
							dataRuleSummaryJSON.put("ruleName", dataRuleRow.get("DATARULE_NAME"));
							// A DataGroupToRuleRel row for this group and rule can override the
							// occurrence threshold; with no row, or a null NO_OF_OCCURRENCES
							// there, the rule's own NO_OF_OCCURRENCES is sent.
							Row customOccurrenceRow = dataGroupDO.getRow("DataGroupToRuleRel",
									new Criteria(new Column("DataGroupToRuleRel",
											"DATAGROUP_ID"), dataGroupId, 0)
													.and(new Criteria(new Column(
															"DataGroupToRuleRel",
															"DATARULE_ID"),
															dataRuleRow.get("DATARULE_ID"), 0)));
							if (customOccurrenceRow != null && customOccurrenceRow.get("NO_OF_OCCURRENCES") != null) {
								dataRuleSummaryJSON.put("occurrenceCountThreshold", customOccurrenceRow.get("NO_OF_OCCURRENCES"));
							} else {
								dataRuleSummaryJSON.put("occurrenceCountThreshold", dataRuleRow.get("NO_OF_OCCURRENCES"));
							}
							// The sub-rule type picks the extra payload: 1 adds regex and
							// dictionaryWords, 2 a keyword file, 3 a fingerprint file, 4 a file
							// extension list, and any other value an empty exactFileMatching
							// object.
							int dataSubRuleId = (int) dataRuleRow.get("DATASUB_RULE_TYPEID");
							dataRuleSummaryJSON.put("subRuleTypeId", dataSubRuleId);
				
							if (dataSubRuleId == 1) {
									JSONArray regexSubRuleJSONArray = new JSONArray();
									Iterator regexSubRuleIterator = dataGroupDO.getRows("RegexRules", new Criteria(
											new Column("RegexRules", "DATARULE_ID"), dataRuleId, 0));
									while (regexSubRuleIterator.hasNext()) {
										JSONObject regexSubRuleJSON = new JSONObject();
										Row regexRow = (Row) regexSubRuleIterator.next();
										regexSubRuleJSON.put("regexID", regexRow.get("REGEX_ID"));
										regexSubRuleJSON.put("regexPattern", regexRow.get("REGEX_VALUE"));
										regexSubRuleJSON.put("priority", regexRow.get("PRIORITY"));
										regexSubRuleJSONArray.put(regexSubRuleJSON);
									}
									// Each regex entry carries its ID, pattern and PRIORITY; the
									// array keeps the DataObject's row order.
									dataRuleSummaryJSON.put("regex", regexSubRuleJSONArray);
									ArrayList<String> dictionaryWordsList = new ArrayList<>();
									Iterator dictionaryWordIterator = dataGroupDO
											.getRows("DictionaryWords",
													new Criteria(
															new Column(
																	"DictionaryWords",
																	"DATARULE_ID"),
															dataRuleId, 0));
									while (dictionaryWordIterator.hasNext()) {
										Row dictionaryWordRow = (Row) dictionaryWordIterator.next();
										dictionaryWordsList.add((String) dictionaryWordRow.get("DICTIONARY_WORD"));
									}
									dataRuleSummaryJSON.put("dictionaryWords", dictionaryWordsList);
								} else if (dataSubRuleId == 2) {
									// keyword subrule - file name based
									Iterator keywordIterator = dataGroupDO.getRows("KeywordRules", new Criteria(
											new Column("KeywordRules", "DATARULE_ID"), dataRuleId, 0));
									// Only the first KeywordRules row for the rule is used; with
									// none, the keyword key is omitted.
									if (keywordIterator.hasNext()) {
										JSONObject keywordSubRuleJSON = new JSONObject();
										Row keywordRow = (Row) keywordIterator.next();
										keywordSubRuleJSON.put("keywordFileName", keywordRow.get("KEYWORD_FILE_LOCATION"));
										keywordSubRuleJSON.put("caseSensitive", keywordRow.get("CASE_SENSITIVE"));
										dataRuleSummaryJSON.put("keyword", keywordSubRuleJSON);
									}
								} else if (dataSubRuleId == 3) {
									Iterator fingerPrintIterator = dataGroupDO.getRows("FingerPrintDocumentRules",
											new Criteria(new Column("FingerPrintDocumentRules", "DATARULE_ID"), dataRuleId,
													0));
									// Only the first FingerPrintDocumentRules row is used; with
									// none, the fingerPrint key is omitted.
									if (fingerPrintIterator.hasNext()) {
										Row fingerPrintRow = (Row) fingerPrintIterator.next();
										JSONObject fingerPrintSubRuleJSON = new JSONObject();
										fingerPrintSubRuleJSON.put("fileName",
												fingerPrintRow.get("FINGERPRINT_FILE_LOCATION"));
										dataRuleSummaryJSON.put("fingerPrint", fingerPrintSubRuleJSON);
									}
								} else if (dataSubRuleId == 4) {
									ArrayList<String> fileExtensionList = new ArrayList<>();
									Iterator fileExtensionIterator = dataGroupDO.getRows("FileExtensionRules",
											new Criteria(new Column("FileExtensionRules", "DATARULE_ID"), dataRuleId,
													0));
									while (fileExtensionIterator.hasNext()) {
										Row fileExtensionRow = (Row) fileExtensionIterator.next();
										fileExtensionList.add((String) fileExtensionRow.get("FILE_EXTENSION_VALUE"));
									}
									dataRuleSummaryJSON.put("fileExtensionsToBeMarked", fileExtensionList);
								} else {
									JSONObject exactFileMatchingJSON = new JSONObject();
									dataRuleSummaryJSON.put("exactFileMatching", exactFileMatchingJSON);
								}
								dataRuleSummaryJSONArray.put(dataRuleSummaryJSON);
							} else {
								// A rule ID listed for the category but absent from DataRules
								// aborts the whole payload; the catch logs and rethrows it.
								throw new Exception("No dataRule Found");
							}
						}
					categorySummaryJSON.put("categoryRules", dataRuleSummaryJSONArray);
					categorySummaryJSONArray.put(categorySummaryJSON);
				}
			}
			classificationGroupJSON.put("category", categorySummaryJSONArray);
			classificationGroupJSONArray.put(classificationGroupJSON);
			dataClassificationJSON.put("classificationGroups", classificationGroupJSONArray);
		} catch (Exception exception) {
			LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}",
					new Object[] { SOURCE_CLASS, sourceMethod, exception });
			throw exception;
		}
		return dataClassificationJSON;
	}

	/*
	 *	Method Name : getDependencyFileLocation
	 *	Input/Output: Input- policyID					  
	 *								
	 *                Output- Dependency file information pushed into list of json objects
	 *	Process     : The keyword and fingerprint rule files of the policy's data groups are pushed into the list 
	 *                of json with their version.
 	 */

	public List<JSONObject> getDependencyFileLocation(Long policyId) throws DataAccessException  
	{

		String sourceMethod = "getDependencyFileLocation";
		List<JSONObject> dependencyJSONList = new ArrayList<>(); 
		try 
		{
			// Data groups come from the policy relation table, not from the policy bean's
			// classification IDs used in getDlpPolicyJSON.
			List<Long> dataGroupIdList = getDataGroupIdListOfPolicy(policyId);
			
			//data class core call
			DataObject dataObject = DataClassificationUtil.getInstance().getDLPDependencyFileLocation(dataGroupIdList, null); 
			
			if (!dataObject.isEmpty()) 
			{
				// Every DataRules row in the result is visited, but only sub-rule types 2 and 3
				// produce an entry; each entry's version is the rule's LAST_MODIFIED.
				Iterator ruleIterator = dataObject.getRows("DataRules");
				while (ruleIterator.hasNext()) 
				{
					Row dataRuleRow = (Row) ruleIterator.next();
					Long dataRuleId = (Long) dataRuleRow.get("DATARULE_ID");
					Long version = (Long) dataRuleRow.get("LAST_MODIFIED");
					int subRuleType = (int) dataRuleRow.get("DATASUB_RULE_TYPEID");
					JSONObject dependencyJSON = null;
					if (subRuleType == 2) //subrule type 2 file name based
					{
						Criteria ruleIdCriteria = new Criteria(new Column("KeywordRules",
								"DATARULE_ID"), dataRuleId, 0);
						 
						// A missing KeywordRules row makes keyWordRow null and the get throws; the
						// catch then returns the entries gathered so far.
						Row keyWordRow = dataObject.getRow("KeywordRules", ruleIdCriteria);
						dependencyJSON = new JSONObject();
						dependencyJSON.put("filePath", keyWordRow.get("KEYWORD_FILE_LOCATION"));
						dependencyJSON.put("version", version);
					}
					else if (subRuleType == 3) 
					{
						Criteria ruleIdCriteria = new Criteria(new Column(
								"FingerPrintDocumentRules", "DATARULE_ID"),
								dataRuleId, 0); 
						// Same pattern as the keyword case, reading FINGERPRINT_FILE_LOCATION
						// instead.
						Row fingerPrintRow = dataObject.getRow("FingerPrintDocumentRules",ruleIdCriteria);
						dependencyJSON = new JSONObject();
						dependencyJSON.put("filePath", fingerPrintRow.get("FINGERPRINT_FILE_LOCATION"));
						dependencyJSON.put("version", version);
					}
					if (dependencyJSON != null) {
						dependencyJSONList.add(dependencyJSON);
					}
				}
			} 
			else
				LOGGER.log(Level.INFO, "No Dependency File Found"); 
						
		} 
		catch (Exception exception) {
			// Errors are swallowed so getDlpPolicyJSON still builds a manifest, with a shorter or
			// empty dependencies list.
			LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}",
					new Object[] { SOURCE_CLASS, sourceMethod, exception });
		}
		return dependencyJSONList;
	}
	
	/*
	 *	Method Name : getDataGroupIdListOfPolicy
	 *	Input/Output: Input- policyID					  
	 *								
	 *                Output- list of datagroup id into list of long objects
	 *	Process     : The datagroup ids mapped to the policy are collected from the policy to classification relation. 
 	 */

	public List<Long> getDataGroupIdListOfPolicy(Long policyId) throws DataAccessException {

		String sourceMethod = "getDataGroupIdListOfPolicy";
		List<Long> dataGroupIdList = new ArrayList<>();
		try {
			DataObject dataObject = DlpCommonUtil.getInstance().getRecord("DLPPolicyToClassificationRel",
					"DLP_POLICY_ID", policyId);
			// Each relation row adds its DATAGROUP_ID; a policy with no rows yields an empty list,
			// and on failure the list holds only the IDs read before the error.
			Iterator dataGroupToPolicyIterator = dataObject.getRows("DLPPolicyToClassificationRel");
			while (dataGroupToPolicyIterator.hasNext()) {
				Row dataGroupToPolicyRow = (Row) dataGroupToPolicyIterator.next();
				dataGroupIdList.add((Long) dataGroupToPolicyRow.get("DATAGROUP_ID"));
			}
		} catch (Exception exception) {
			LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}",
					new Object[] { SOURCE_CLASS, sourceMethod, exception });
		}
		return dataGroupIdList;
	}

	/*
	 *	Method Name : getDLPMetaRepoJson
	 *	Input/Output: Input- Empty
	 *								
	 *                Output- all metafile information like filepath, file name, groupid, version in json array.
	 *	Process     : the metadata fetching from the dlpmetarepository via iterator and all the meta repository 
	                  details pushed into json object. 
	 */
	
	public JSONArray getDLPMetaRepoJson() throws Exception 
	{
		String sourceMethod="getDLPMetaRepoJson";
		JSONArray dlpMetaRepoJSONArray = new JSONArray();
		try
		{
			// Reads every DLPMetaRepository row with no customer filter, so the array covers all
			// customers and each entry carries its CUSTOMER_ID.
			DataObject dlpMetaRepoDO=DlpCommonUtil.getInstance().getRecord("DLPMetaRepository", null, null);
			Iterator dlpMetaRepo=dlpMetaRepoDO.getRows("DLPMetaRepository");
			while(dlpMetaRepo.hasNext())
			{		 
				Row dlpMetaRepoRow=(Row)dlpMetaRepo.next();
				JSONObject dlpMetaRepoJO=new JSONObject();
				// Keys reuse the upper-case column names unchanged, unlike the camelCase keys of
				// the other payloads; a null column leaves its key out.
				dlpMetaRepoJO.put("DLP_META_ID", dlpMetaRepoRow.get("DLP_META_ID"));
				dlpMetaRepoJO.put("METADATA_FILE_PATH", dlpMetaRepoRow.get("METADATA_FILE_PATH"));
				dlpMetaRepoJO.put("METADATA_FILE_NAME", dlpMetaRepoRow.get("METADATA_FILE_NAME"));
				dlpMetaRepoJO.put("METADATA_GROUP_ID", dlpMetaRepoRow.get("METADATA_GROUP_ID"));
				dlpMetaRepoJO.put("METADATA_VERSION", dlpMetaRepoRow.get("METADATA_VERSION"));
				dlpMetaRepoJO.put("CUSTOMER_ID", dlpMetaRepoRow.get("CUSTOMER_ID"));
				dlpMetaRepoJSONArray.put(dlpMetaRepoJO);
			}
		}
		catch (Exception exception) 
		{
			LOGGER.log(Level.SEVERE,"class : {0} method : {1} Exception : {2}",new Object[]{SOURCE_CLASS,sourceMethod,exception});
			throw exception;
		}
		return dlpMetaRepoJSONArray;
	}

}
