/*
 * Converts DLP event payloads, given as JSON strings, into persistence rows for file audits, email
 * details, event files, matched rules, false-positive records and business overrides. It also
 * stores scan distribution counts and per-resource metric counters, deletes events past a
 * retention age, and computes adaptive collection intervals. addNewEvents first reshapes each
 * event into an intermediate JSON through getEventJSON and getFileDetails, then writes rows in
 * addOrUpdateEvents; addDLPEventData walks the raw eventData directly through the process methods.
 * Both paths flush their DataObject through a persistDO overload once 4000 rows have built up, and
 * only between events, so one event's linked rows always go out in the same update. The first path
 * counts rows in the instance field rowIndex, which persists across calls on the shared instance,
 * while the second keeps a local count.
 */
package com.me.smp.dlp.core.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.dlp.api.v1.service.DlpPolicyDeployService;
import com.me.smp.dlp.core.constants.DlpConstants;
import com.me.smp.dlp.core.constants.DlpDefaults;
import com.me.smp.dlp.core.constants.DlpEventReportConstants;
import com.me.smp.dlp.core.constants.DlpFalsePositiveConstants;
import com.me.smp.dlp.core.filehandling.DlpSettingFileHandling;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Every method here is an instance method except getInstance, so callers work through the one
 * shared instance and share its rowIndex counter.
 */
public class EventReportUtil {

	private static final String SOURCE_CLASS = EventReportUtil.class.getName();
	private static final Logger LOGGER = Logger.getLogger("DlpEventsLogger");
	private static final Logger DLP_QUEUE_LOGGER = Logger.getLogger("DlpQueueLogger");

	/**
	 * Shared instance handed out by getInstance; it is created on first use and then reused for
	 * every later call.
	 */
	private static EventReportUtil eventReportUtil = null;

	/**
	 * Number of rows built since the last flush on the addNewEvents path; every row-builder method
	 * increments it, and persistDO(DataObject) reads it and resets it to 0 when it flushes.
	 */
	int rowIndex = 0;
	/**
	 * Flush threshold for rowIndex; it has the same value as the literal used by the two-argument
	 * persistDO.
	 */
	int batchSize=4000;
	
	/**
	 * Creates the instance the first time it is called and returns that same object on every later
	 * call.
	 */
	public static EventReportUtil getInstance() {
		if (eventReportUtil == null) {
			eventReportUtil = new EventReportUtil();
		}
		return eventReportUtil;
	}
	
	/**
	 * Expects a JSON object with an "eventList" array and a numeric "resourceID"; every event in
	 * one payload belongs to that single resource. An event that fails to convert is logged and
	 * skipped, while a failure in parsing the wrapper or in writing rows is logged and rethrown to
	 * the caller.
	 */
	public void addNewEvents(String data) throws Exception {
		String sourceMethod = "addNewEvents";
		LOGGER.log(Level.INFO,"****************************** NEW DLP EVENTS GOING TO UPDATE ****************************************");
		JSONArray eventArray = new JSONArray();
		// Holds at most the one resource id of this payload, and only when notifications are
		// enabled for it; addOrUpdateEvents checks membership in it for each event.
		List<Long> notifyResource = new ArrayList<>();
		try{
			JSONObject wrapperObject = (JSONObject) new JSONParser().parse(data);
			JSONArray eventListJsonArray = (JSONArray) wrapperObject.get("eventList");
			Long resourceID = (Long) wrapperObject.get("resourceID");
			if (DlpPolicyDeployService.getInstance().isNotificationEnabled(resourceID)) {
				notifyResource.add(resourceID);
			}
			for (Object object : eventListJsonArray) {
				// Each event is converted in its own try block, so one malformed event is dropped
				// without losing the others in the batch.
				try {
					JSONObject eventJSON = getEventJSON((JSONObject) object,resourceID);
					if(!eventJSON.containsKey("INVALID_DATA")){
						eventArray.add(eventJSON);
					}
				} catch (Exception ex) {
					LOGGER.log(Level.SEVERE,
							"****************************** EXCEPTION IN PARSING A DLP EVENT ****************************************");
					LOGGER.log(Level.SEVERE, "Object Caused the issue : {0}", object.toString());
					LOGGER.log(Level.SEVERE, " {0} {1} Exception :: {2}", new Object[] { SOURCE_CLASS, sourceMethod, ex });
				}
			}
			// Rows are written only after every event has been converted, so a conversion failure
			// never leaves a partly written event.
			addOrUpdateEvents(eventArray,notifyResource);
			LOGGER.log(Level.INFO,"****************************** NEW DLP EVENTS ARE UPDATED ****************************************");
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE,"****************************** EXCEPTION IN UPDATING NEW DLP EVENTS ****************************************");
			LOGGER.log(Level.SEVERE, " {0} {1} Exception :: {2}", new Object[] { SOURCE_CLASS, sourceMethod, e });
			throw e;
		}
	}

	/**
	 * Flattens one raw event into the keys read by constructEventReportRow and
	 * constructEmailReportRow. eventType selects which field becomes BOUNDARY_VALUE and which
	 * constant becomes BOUNDARY_TYPE. An unrecognised eventType leaves both unset, and a missing
	 * eventType throws on the first equals call.
	 */
	private JSONObject getEventJSON(JSONObject eventData,Long resourceID){
		String sourceMethod = "getEventJSON";
		JSONObject eventJSON = new JSONObject();
		try{
			Long eventType = (Long) eventData.get("eventType");
			JSONObject fileEventInfo = (JSONObject) eventData.get("fileEventInfo");
			eventJSON.put("USER", eventData.get("userLoggedIn"));
			eventJSON.put("RESOURCE_ID", resourceID);
			// Adds EVENT_TIME and EVENT_TYPE to the event, plus the false-positive and override
			// keys when they apply, before the boundary fields are chosen.
			getCommonDetails(fileEventInfo,eventJSON);
			if (eventType.equals(DlpEventReportConstants.EXTERNAL_STORAGE_ID)) {
				JSONObject deviceInfo = (JSONObject) fileEventInfo.get("deviceInfo");
				String devicePath = (String) deviceInfo.get("deviceInstancePath");
				eventJSON.put("BOUNDARY_TYPE",DlpFalsePositiveConstants.CB_DEVICE_ID);
				eventJSON.put("BOUNDARY_VALUE",devicePath);
			}
			else {
				if(eventType.equals(DlpEventReportConstants.WEB_UPLOAD_ID)){
					eventJSON.put("BOUNDARY_TYPE",DlpFalsePositiveConstants.CB_WEB_DOMAIN_ID);
					eventJSON.put("BOUNDARY_VALUE",fileEventInfo.get("hostname"));
				}
				else{
					if(eventType.equals(DlpEventReportConstants.FILE_PRINT_ID)){
						Long printerType = (Long) fileEventInfo.get("printerType");
						// Only the USB printer type records the device instance id; every other
						// printer type is treated as a network printer and records the printer
						// name instead.
						if(printerType.equals(DlpEventReportConstants.USB_PRINTER)){
							eventJSON.put("BOUNDARY_TYPE",DlpFalsePositiveConstants.CB_USB_PRINTER_ID);
							eventJSON.put("BOUNDARY_VALUE",fileEventInfo.get("deviceInstanceId"));
						}
						else{
							eventJSON.put("BOUNDARY_TYPE",DlpFalsePositiveConstants.CB_NET_PRINTER_ID);
							eventJSON.put("BOUNDARY_VALUE",fileEventInfo.get("printerName"));
						}
					}
					else{
						if(eventType.equals(DlpEventReportConstants.MAIL_UPLOAD_ID)){ 
							// This marker key is what makes addOrUpdateEvents build an EmailDLP
							// row for the event; its value is never read.
							eventJSON.put("isEmailDlpData",true);
							eventJSON.put("BOUNDARY_TYPE",DlpFalsePositiveConstants.CB_EMAIL_ID);
							// Array fields become comma-separated strings, and a missing array
							// becomes an empty string, as convertArrayTOCSV shows.
							eventJSON.put("BOUNDARY_VALUE",convertArrayTOCSV((JSONArray) fileEventInfo.get("nonWorkDomains")));
							eventJSON.put("EMAIL_FROM",fileEventInfo.get("from"));
							eventJSON.put("EMAIL_TO",convertArrayTOCSV((JSONArray) fileEventInfo.get("to")));
							eventJSON.put("EMAIL_CC",convertArrayTOCSV((JSONArray) fileEventInfo.get("cc")));
							eventJSON.put("EMAIL_BCC",convertArrayTOCSV((JSONArray) fileEventInfo.get("bcc")));
							eventJSON.put("EMAIL_SUBJECT",fileEventInfo.get("subject"));
							eventJSON.put("EMAIL_BODY",fileEventInfo.get("body"));
							eventJSON.put("ATTACHMENTS",convertArrayTOCSV((JSONArray) fileEventInfo.get("attachmentsPath")));
						}
						else{
							if(eventType.equals(DlpEventReportConstants.FILE_ACCESS_ID)){
								String exeName = fileEventInfo.get("App").toString();
								// Keeps only the text after the last backslash, so
								// "C:\\Apps\\tool.exe" becomes "tool.exe"; with no backslash,
								// lastIndexOf returns -1 and substring(0) keeps the whole string.
								exeName = exeName.substring(exeName.lastIndexOf('\\')+1);
								eventJSON.put("BOUNDARY_TYPE",DlpFalsePositiveConstants.CB_ENTERPRISE_APP_ID);
								eventJSON.put("BOUNDARY_VALUE",exeName);
							}
						
						}
					
					}
				
				}
			
			}
			JSONArray filesInfo = (JSONArray) eventData.get("filesInfo");
			// Each entry of the parsed filesInfo array is replaced in place by its converted form,
			// so the input JSON is changed as well.
			for (int i = 0; i < filesInfo.size(); i++) {
				JSONObject fileDetails = getFileDetails((JSONObject) filesInfo.get(i));
				filesInfo.set(i, fileDetails);
			}
			eventJSON.put("FILES_INFO", filesInfo);
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE, " {0} {1} Exception :: {2}", new Object[] { SOURCE_CLASS, sourceMethod, e });
			throw e;
		}
		return  eventJSON;
	}
	
	/**
	 * Sets EVENT_TIME and derives EVENT_TYPE from actionTaken, checking blocked first, then the
	 * allowed set, then the four false-positive actions, then justification. The false-positive
	 * actions also record FALSE_POSITIVE_IN and OVERRIDE_TYPE, which addOrUpdateEvents later uses
	 * to choose the extra rows. An actionTaken that matches none of these leaves EVENT_TYPE unset.
	 */
	private void getCommonDetails(JSONObject eventInfo, JSONObject eventDOObject){
		String sourceMethod = "getCommonDetails";
		try{
			Long actionTaken = (Long) eventInfo.get("actionTaken");
			eventDOObject.put("EVENT_TIME", eventInfo.get("timestamp"));
			if(DlpEventReportConstants.BLOCKED.equals(actionTaken)) {
				eventDOObject.put("EVENT_TYPE", DlpFalsePositiveConstants.BLOCKED);
			}
			else if(DlpEventReportConstants.ALLOWED.contains(actionTaken)) {
				eventDOObject.put("EVENT_TYPE", DlpFalsePositiveConstants.ALLOWED);
			}
			else if(DlpEventReportConstants.FP_CB_BLOCK.equals(actionTaken)) {
				addEventType(eventDOObject, DlpFalsePositiveConstants.REPORT_FP, 
						DlpFalsePositiveConstants.FP_CORPORATE_BOUNDARY,DlpFalsePositiveConstants.APPROVAL_PENDING);
			}
			else if(DlpEventReportConstants.FP_DC_BLOCK.equals(actionTaken)) {
				addEventType(eventDOObject, DlpFalsePositiveConstants.REPORT_FP, 
						DlpFalsePositiveConstants.FP_DATA_CLASSIFICATION,DlpFalsePositiveConstants.APPROVAL_PENDING);
			}
			else if(DlpEventReportConstants.FP_CB_ALLOW.equals(actionTaken)) {
				addEventType(eventDOObject, DlpFalsePositiveConstants.OVERRIDE_SELF, 
						DlpFalsePositiveConstants.FP_CORPORATE_BOUNDARY,DlpFalsePositiveConstants.SELF_OVERRIDDEN);
			}
			else if(DlpEventReportConstants.FP_DC_ALLOW.equals(actionTaken)) {
				addEventType(eventDOObject, DlpFalsePositiveConstants.OVERRIDE_SELF, 
						DlpFalsePositiveConstants.FP_DATA_CLASSIFICATION,DlpFalsePositiveConstants.SELF_OVERRIDDEN);	
			}
			else if(DlpEventReportConstants.JUSTIFICATION.equals(actionTaken)) {
				eventDOObject.put("EVENT_TYPE", DlpFalsePositiveConstants.OVERRIDE_SELF);
		       	// The key is spelled JUSTICATION_ID here and in addOrUpdateEvents and the
		       	// ResBusinessOverride column, so the spelling has to stay the same in all three
		       	// places.
		       	eventDOObject.put("JUSTICATION_ID", eventInfo.get("justificationID"));	
		       	eventDOObject.put("OVERRIDE_COMMENT", eventInfo.get("customJustificationInfo"));	
		    }
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE, " {0} {1} Exception :: {2}", new Object[] { SOURCE_CLASS, sourceMethod, e });
			throw  e;
		}
	}
	
	/**
	 * Writes the three keys that describe a false-positive event: the event type, where the false
	 * positive lies (data classification or corporate boundary), and whether it is pending
	 * approval or self-overridden.
	 */
	private void addEventType(JSONObject eventDOObject,Long eventType, Long falsePositive, Long override) {
		String sourceMethod = "addEventType";
		try{
			eventDOObject.put("EVENT_TYPE", eventType);
			eventDOObject.put("FALSE_POSITIVE_IN", falsePositive);
			eventDOObject.put("OVERRIDE_TYPE", override);
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE, " {0} {1} Exception :: {2}", new Object[] { SOURCE_CLASS, sourceMethod, e });
			throw e;
		}
	}
	
	/**
	 * Builds FILE_NAME, FILE_EXTENSION and CLASSIFICATION_TYPE for one file, then adds RULES_INFO
	 * for content matches, or RULES_INFO and SOURCES_INFO for context matches through
	 * getContextDetails. Any matchReason other than CONTENT is handled as a context match.
	 */
	private JSONObject getFileDetails(JSONObject fileInfo){
		String sourceMethod = "getFileDetails";
		JSONObject fileJSON = new JSONObject();
		try{
				JSONObject aboutFile = (JSONObject) fileInfo.get("aboutFile");
				fileJSON.put("FILE_NAME", aboutFile.get("filePath"));
				// The extension defaults to "*" and is overwritten first by a non-empty format
				// header and then by a non-empty format meta value, so the meta value wins. For
				// example, header "pdf" and meta "docx" give "docx", and two empty values leave
				// "*".
				String extension = "*";
				if (aboutFile.containsKey("fileFormatHeader") && aboutFile.get("fileFormatHeader") != null) {
					String ext = (String) aboutFile.get("fileFormatHeader");
					if (!ext.isEmpty()) {
						extension = ext;
					}

				}
				if (aboutFile.containsKey("fileFormatMeta") && aboutFile.get("fileFormatMeta") != null) {
					String ext = (String) aboutFile.get("fileFormatMeta");
					if (!ext.isEmpty()) {
						extension = ext;
					}
				}
				fileJSON.put("FILE_EXTENSION", extension);
				Long matchReason = (Long) fileInfo.get("matchReason");
				if (matchReason.equals(DlpEventReportConstants.CONTENT)) {
					JSONObject fileContentInfo = (JSONObject) fileInfo.get("fileContentInfo");
					fileJSON.put("CLASSIFICATION_TYPE", DlpFalsePositiveConstants.CONTENT_CLASS);
					JSONArray allMatchedRules = (JSONArray) fileContentInfo.get("allMatchedRules");
					// Without a labelId no RULES_INFO is added. Otherwise only the first entry in
					// allMatchedRules with the same labelId contributes rules, because the loop
					// breaks after it.
					if(fileContentInfo.containsKey("labelId") && fileContentInfo.get("labelId")!=null){
						Object labelID = (Object) fileContentInfo.get("labelId");
						for (Object allMatchedRule : allMatchedRules) {
							JSONObject obj = (JSONObject) allMatchedRule;
							Long objectLabelID = (Long) obj.get("labelId");
							if (labelID.equals(objectLabelID)) {
								JSONArray tripletsArray = (JSONArray) obj.get("triplets");
								List<Properties> ruleDetailsList = new ArrayList<>();
								for (int j = 0; j < tripletsArray.size(); j++) {
									// Content rules are collected with a null source type, so they
									// get no SOURCE_TYPE property.
									getRuleDetails(null,(JSONObject) tripletsArray.get(j), ruleDetailsList);
								}
								fileJSON.put("RULES_INFO", ruleDetailsList);
								break;
							}
						}
					}
					
				}
				else {
					JSONObject fileContextInfo = (JSONObject) fileInfo.get("fileContextInfo");
					fileJSON.put("CLASSIFICATION_TYPE", DlpFalsePositiveConstants.CONTEXT_CLASS);
					// FILE_EXTENSION is already set at this point, which getContextDetails relies
					// on for the password-file source value.
					getContextDetails(fileContextInfo, fileJSON);
				}
		}
		catch(Exception e){
			
			LOGGER.log(Level.SEVERE, " {0} {1} Exception :: {2}", new Object[] { SOURCE_CLASS, sourceMethod, e });
			throw e;
		}
		return fileJSON;
	}
	
	/**
	 * Appends one Properties entry for each element of the triplet's "rules" array, in order, with
	 * the rule id and, when present, the occurrence count and source type. Properties rejects null
	 * values, so the optional entries are only put when they exist. The input key is spelled
	 * "occurenceCount".
	 */
	private void getRuleDetails(Long sourceMatchReason,JSONObject triplets, List<Properties> ruleDetailsList) {
		String sourceMethod = "getRuleDetails";
		try{
			JSONArray rules = (JSONArray) triplets.get("rules");
			for (Object rule : rules) {
				JSONObject ruleObject = (JSONObject) rule;
				Long ruleID = (Long) ruleObject.get("ruleId");
				Long occurrenceCount = ruleObject.containsKey("occurenceCount")?(Long) ruleObject.get("occurenceCount"):null;
				Properties props = new Properties();
				props.put("DATARULE_ID", ruleID);
				if(occurrenceCount!=null) props.put("NO_OF_OCCURRENCES", occurrenceCount);
				if(sourceMatchReason!=null) {
					props.put("SOURCE_TYPE",sourceMatchReason);
				}
				ruleDetailsList.add(props);
			}
		}
		catch(Exception e){
			
			LOGGER.log(Level.SEVERE, " {0} {1} Exception :: {2}", new Object[] { SOURCE_CLASS, sourceMethod, e });
			throw e;
		}
	}
	
	/**
	 * Splits the context match bit mask into single bits and handles each bit. The extension bit
	 * sets RULES_INFO from the first triplet of the first extension entry. Each source bit adds a
	 * SOURCE_TYPE/SOURCE_VALUE entry. Bits that match none of the branches are ignored.
	 * SOURCES_INFO is attached only when at least one source entry was built.
	 */
	private void getContextDetails(JSONObject fileContextInfo, JSONObject fileDOJSON) {
		try {
			List<Properties> sourcesInfoList= new ArrayList<>();
			List<Long> reasons = getSourceMatchReasons((Long) fileContextInfo.get("matchReason"));
			JSONObject sourceInfo = (JSONObject) fileContextInfo.get("sourceInfo");
			for(Long sourceMatchReason : reasons) {
				
				if (sourceMatchReason.equals(DlpEventReportConstants.EXTENSION_MATCH)) {
					JSONObject contextMatch = (JSONObject) fileContextInfo.get("ContextMatches");
					JSONObject extensionObject = (JSONObject) contextMatch.get("fileExtensionMatch");
					JSONArray extensionArray = (JSONArray) extensionObject.get("fileExtensionMatchesTriplets");
					JSONObject tripletObject = (JSONObject) extensionArray.get(0);
					JSONArray tripletsArray = (JSONArray) tripletObject.get("triplets");
					JSONObject triplets = (JSONObject) tripletsArray.get(0);
					List<Properties> ruleDetailsList = new ArrayList<>();
					getRuleDetails(sourceMatchReason,triplets, ruleDetailsList);
					fileDOJSON.put("RULES_INFO", ruleDetailsList);
				}
				else if (sourceMatchReason.equals(DlpEventReportConstants.OUTLOOK_APPLICATION_SOURCE)
						|| sourceMatchReason.equals(DlpEventReportConstants.OUTLOOK_CLIPBOARD_SOURCE)) {
					JSONObject attachmentDownloaded = (JSONObject) sourceInfo.get("attachmentDownloadInfo");
					Properties prop = new Properties();
					prop.put("SOURCE_TYPE", sourceMatchReason);
					// Only the first matched domain is stored as the source value.
					prop.put("SOURCE_VALUE",((JSONArray) attachmentDownloaded.get("domainsMatched")).get(0));
					sourcesInfoList.add(prop);
				}
				else if(sourceMatchReason.equals(DlpEventReportConstants.WORK_APPLICATION_SOURCE)) {
					JSONObject workAppFileCreateInfo =(JSONObject) sourceInfo.get("workAppFileCreateInfo");
					JSONObject appInfo = (JSONObject) workAppFileCreateInfo.get("appInfo");
					Properties prop = new Properties();
					prop.put("SOURCE_TYPE", sourceMatchReason);
					prop.put("SOURCE_VALUE",appInfo.get("productName"));
					sourcesInfoList.add(prop);
				}
				else if(sourceMatchReason.equals(DlpEventReportConstants.WORK_DOMAIN_SOURCE)
						|| sourceMatchReason.equals(DlpEventReportConstants.WORK_DOMAIN_CLIPBOARD_SOURCE)) {
					JSONObject downloadFileInfo = (JSONObject)sourceInfo.get("downloadedFile");
					Properties prop = new Properties();
					prop.put("SOURCE_TYPE", sourceMatchReason);
					prop.put("SOURCE_VALUE",downloadFileInfo.get("hostname"));
					sourcesInfoList.add(prop);
				}
				else if(sourceMatchReason.equals(DlpEventReportConstants.PASSWORD_FILE_SOURCE)){
					Properties prop = new Properties();
					prop.put("SOURCE_TYPE", sourceMatchReason);
					// For a password-protected file, the source value is the file's own extension,
					// which getFileDetails set before this method was called.
					prop.put("SOURCE_VALUE",fileDOJSON.get("FILE_EXTENSION"));
					sourcesInfoList.add(prop);
				}
			}
			if(!sourcesInfoList.isEmpty()) {
				fileDOJSON.put("SOURCES_INFO", sourcesInfoList);
			}
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE, "class :  {0}  , method : getContextDetails {1}", new Object[] { SOURCE_CLASS, e });
			throw e;
		}
	}
	
	// Splits the match reason bit mask into its single-bit values, lowest bit first
	private  List<Long> getSourceMatchReasons(Long sourceMatchReason) {
		// Each pass takes the substring from the lowest set bit to the end, which is exactly that
		// bit's value, then subtracts it and looks again. For example, 13 is "1101": index 3 gives
		// 1, 12 is "1100" and gives 4, 8 is "1000" and gives 8, and 0 is "0" with no 1, so the
		// result is [1, 4, 8]; an input of 0 gives an empty list.
		List<Long> reasons = new ArrayList<>();
		String sourceBinary = Long.toBinaryString(sourceMatchReason);
		Integer start = 0;
		Integer iterator=  sourceBinary.lastIndexOf("1");
		// start never changes from 0, so the loop runs as long as any 1 bit is left in the
		// remaining value.
		while(iterator >= start) {
			String subString = sourceBinary.substring(iterator);
			Long decimal = Long.parseLong(subString,2);
			reasons.add(decimal);
			sourceMatchReason = sourceMatchReason - decimal;
			sourceBinary = Long.toBinaryString(sourceMatchReason);
			iterator= sourceBinary.lastIndexOf("1");
		}
		return reasons;
	}
	
	/**
	 * For each event, builds an optional EmailDLP row and a ResFileAudit row, then one EventFiles
	 * row per file linked through FILE_AUDIT_ID and EMAIL_DETAIL_ID. After that it adds
	 * data-classification rule rows with ResFPDataClassification rows, a ResFPCorporateBoundary
	 * row, or a ResBusinessOverride row, depending on which keys getCommonDetails set.
	 * Notification ids are grouped by customer and mailed only after the final update, so the
	 * mails refer to rows that already exist.
	 */
	private void addOrUpdateEvents(JSONArray eventArray,List<Long> notifyResource) throws Exception {
		DataObject newEventDO = SyMUtil.getPersistence().constructDataObject();
		Long currentTime = System.currentTimeMillis();
		Boolean notifyEvent = null;
		HashMap<Long,List<Object>> businessOverrideEvents = new HashMap<Long,List<Object>>();
		HashMap<Long,List<Object>> falsePositiveEvents = new HashMap<Long,List<Object>>();
		try{
			for (int index = 0; index<eventArray.size(); index++) {
				JSONObject eventJSON = (JSONObject) eventArray.get(index);
				Row emailDLPRow = null;
				// The email row is built before the audit row, so its EMAIL_DETAIL_ID can be
				// copied into each file row of the same event.
				if(eventJSON.containsKey("isEmailDlpData")) {
					emailDLPRow = constructEmailReportRow(eventJSON);
					newEventDO.addRow(emailDLPRow);
				}
				Row dlpAuditRow = constructEventReportRow(eventJSON);
				Long resourceId = (Long) eventJSON.get("RESOURCE_ID");
				// The customer is looked up for every event; on this path all events in one call
				// come from the same resource.
				Long customerId = CustomerInfoUtil.getInstance().getCustomerIDForResID(resourceId);
				notifyEvent = notifyResource.contains(resourceId);
				newEventDO.addRow(dlpAuditRow);
				Object fileAuditId = dlpAuditRow.get("FILE_AUDIT_ID");
				JSONArray filesInfo = (JSONArray)eventJSON.get("FILES_INFO");
				// An event with no FILES_INFO produces only its audit row and any email row, and
				// adds nothing to either notification map.
				if(filesInfo !=null) {
					for(Object object: filesInfo) {
						JSONObject fileInfo = (JSONObject) object;
						Row filesRow = getFilesRow(dlpAuditRow.get("FILE_AUDIT_ID"),emailDLPRow!=null?emailDLPRow.get("EMAIL_DETAIL_ID"):null, fileInfo);
						newEventDO.addRow(filesRow);
						// FALSE_POSITIVE_IN is set only for the four false-positive actions, and
						// JUSTICATION_ID only for justification, so at most one of these three
						// branches applies to an event.
						if (eventJSON.get("FALSE_POSITIVE_IN") != null
								&& eventJSON.get("FALSE_POSITIVE_IN").equals(DlpFalsePositiveConstants.FP_DATA_CLASSIFICATION)) {
							List<Properties> rulesDetailsList = (List<Properties>) fileInfo.get("RULES_INFO");
							if(rulesDetailsList!=null && !rulesDetailsList.isEmpty()) {
								for(Properties props : rulesDetailsList) {
									// Each rule row gets its own ResFPDataClassification row,
									// which links to it through EVENT_RULE_ID and shares the
									// event's OVERRIDE_TYPE and the single currentTime taken at
									// the start of this call.
									Row ruleRow = getEventRuleRow((Long) props.get("DATARULE_ID"),(Long) props.get("NO_OF_OCCURRENCES"),
											(Long) props.get("SOURCE_TYPE"), null,(Long) fileInfo.get("CLASSIFICATION_TYPE"), filesRow.get("FILE_ID"));
									Row dataClassFP = getResFPDataClassRow(ruleRow.get("EVENT_RULE_ID"),(Long)eventJSON.get("OVERRIDE_TYPE"),currentTime);
									newEventDO.addRow(ruleRow);
									newEventDO.addRow(dataClassFP);
								}
							}
							List<Properties> sourceInfo = (List<Properties>) fileInfo.get("SOURCES_INFO");
							if(sourceInfo!=null && !sourceInfo.isEmpty()) {
								for(Properties sourceProp : sourceInfo) {
									Row ruleRow = getEventRuleRow(null, null, (Long) sourceProp.get("SOURCE_TYPE"),(String) sourceProp.get("SOURCE_VALUE"), (Long) fileInfo.get("CLASSIFICATION_TYPE"),filesRow.get("FILE_ID"));
									Row dataClassFP = getResFPDataClassRow(ruleRow.get("EVENT_RULE_ID"), (Long)eventJSON.get("OVERRIDE_TYPE"), currentTime);
									newEventDO.addRow(ruleRow);
									newEventDO.addRow(dataClassFP);
								}
							}
							if(notifyEvent) {
								// The audit id is added once for each file of the event, so an
								// event with two files puts its id in the list twice.
								List<Object> eventList = falsePositiveEvents.containsKey(customerId)?falsePositiveEvents.get(customerId):new ArrayList<>();
								eventList.add(fileAuditId);
								falsePositiveEvents.put(customerId, eventList);
							}
						}
						else if (eventJSON.get("FALSE_POSITIVE_IN") != null
								&& eventJSON.get("FALSE_POSITIVE_IN").equals(DlpFalsePositiveConstants.FP_CORPORATE_BOUNDARY)) {
							Row corpBoundRow = getResFPCorpBoundaryRow(filesRow.get("FILE_ID"), (Long)eventJSON.get("OVERRIDE_TYPE"), currentTime);
							newEventDO.addRow(corpBoundRow);
							if(notifyEvent) {
								List<Object> eventList = falsePositiveEvents.containsKey(customerId)?falsePositiveEvents.get(customerId):new ArrayList<>();
								eventList.add(fileAuditId);
								falsePositiveEvents.put(customerId, eventList);
							}
						}
						else if(eventJSON.containsKey("JUSTICATION_ID")) {
							Row overrideRow = getResResBusinessOverrideRow(filesRow.get("FILE_ID"), (Long)eventJSON.get("JUSTICATION_ID"), (String)eventJSON.get("OVERRIDE_COMMENT"));
							newEventDO.addRow(overrideRow);
							if(notifyEvent) {
								List<Object> eventList = businessOverrideEvents.containsKey(customerId)?businessOverrideEvents.get(customerId):new ArrayList<>();
								eventList.add(fileAuditId);
								businessOverrideEvents.put(customerId,eventList);
							}
						}

					}
				}
				// Called only after all of an event's rows have been added, so a flush never
				// separates rows that reference each other within one event.
				newEventDO = persistDO(newEventDO);
			}
			// Writes whatever remains after the last flush. rowIndex is not reset here, so its
			// count carries into the next call on the shared instance.
			if (!newEventDO.isEmpty()) {
				SyMUtil.getPersistence().update(newEventDO);
			}
			// Business-override mails are sent with true and false-positive mails with false, one
			// call per customer.
			for(Map.Entry<Long,List<Object>> entry:businessOverrideEvents.entrySet()) {
				DlpSettingsUtil.getInstance().triggerEventNotificationMail(entry.getKey(), entry.getValue(), true);
			}
			for(Map.Entry<Long,List<Object>> entry:falsePositiveEvents.entrySet()) {
				DlpSettingsUtil.getInstance().triggerEventNotificationMail(entry.getKey(), entry.getValue(), false);
			}
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE,  "class : {0} , method : addOrUpdateEvents {1}", new Object[]{ SOURCE_CLASS, e });
			throw e;
		}
	}

	/**
	 * Copies the flattened email fields into an EmailDLP row; the event's EVENT_TIME becomes
	 * EMAIL_SENT_TIME. Each call adds one to rowIndex.
	 */
	private Row constructEmailReportRow(JSONObject eventJSON) {
		rowIndex++;
		Row emailDLPRow = new Row("EmailDLP");
		try{
			emailDLPRow.set("RESOURCE_ID",eventJSON.get("RESOURCE_ID"));
			emailDLPRow.set("EMAIL_FROM", eventJSON.get("EMAIL_FROM"));
			emailDLPRow.set("USER", eventJSON.get("USER"));
			emailDLPRow.set("EMAIL_TO", eventJSON.get("EMAIL_TO"));
			emailDLPRow.set("EMAIL_SUBJECT", eventJSON.get("EMAIL_SUBJECT"));
			emailDLPRow.set("EMAIL_CC", eventJSON.get("EMAIL_CC"));
			emailDLPRow.set("EMAIL_BCC", eventJSON.get("EMAIL_BCC"));
			emailDLPRow.set("ATTACHMENTS", eventJSON.get("ATTACHMENTS"));
			emailDLPRow.set("EMAIL_SENT_TIME", eventJSON.get("EVENT_TIME"));
			emailDLPRow.set("EVENT_TYPE", eventJSON.get("EVENT_TYPE"));
			emailDLPRow.set("EMAIL_BODY", eventJSON.get("EMAIL_BODY"));
			return emailDLPRow;
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE, "class : {0} , method : constructEmailReportRow {1}", new Object[] {  SOURCE_CLASS, e });
			throw  e;
		}
	}

	/**
	 * Builds the ResFileAudit row from the flattened event and adds one to rowIndex. Keys that
	 * were never set, such as the boundary fields of an unrecognised event type, are set as null.
	 */
	private Row constructEventReportRow(JSONObject eventJSON) {
		rowIndex++;
		Row dlpAuditRow = new Row("ResFileAudit");
		try{
			dlpAuditRow.set("RESOURCE_ID",eventJSON.get("RESOURCE_ID"));
			dlpAuditRow.set("USER", eventJSON.get("USER"));
			dlpAuditRow.set("EVENT_TYPE", eventJSON.get("EVENT_TYPE"));
			dlpAuditRow.set("EVENT_TIME", eventJSON.get("EVENT_TIME"));
			dlpAuditRow.set("BOUNDARY_TYPE", eventJSON.get("BOUNDARY_TYPE"));
			dlpAuditRow.set("BOUNDARY_VALUE", eventJSON.get("BOUNDARY_VALUE"));
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE, "class : {0} , method : constructEventReportRow {1}", e);
			throw  e;
		}
		return dlpAuditRow;
	}
	
	/**
	 * emailAuditID is null for non-email events, so only email events link their files to an
	 * EmailDLP row.
	 */
	private Row getFilesRow(Object fileAuditID,Object emailAuditID,JSONObject fileInfo) {
		rowIndex++;
		Row filesRow = new Row("EventFiles");
		try{
			filesRow.set("FILE_AUDIT_ID",fileAuditID);
			filesRow.set("EMAIL_DETAIL_ID",emailAuditID);
			filesRow.set("FILE_NAME",fileInfo.get("FILE_NAME"));
			filesRow.set("FILE_EXTENSION",fileInfo.get("FILE_EXTENSION"));
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE, "class : {0} , method : getFilesRow {1}", new Object[] {  SOURCE_CLASS, e });
			throw e;
		}
		return filesRow;
	}
	
	/**
	 * A rule row has either a data rule id with an occurrence count or a source type with a source
	 * value; the caller passes null for the fields that do not apply.
	 */
	private Row getEventRuleRow(Long ruleID, Long occurance, Long sourceType, String sourceValue,
			Long classificationType, Object fileID) {
		rowIndex++;
		Row eventRuleRow = new Row("EventRules");
		eventRuleRow.set("FILE_ID", fileID);
		eventRuleRow.set("CLASSIFICATION_TYPE", classificationType);
		eventRuleRow.set("NO_OF_OCCURRENCES", occurance);
		eventRuleRow.set("DATARULE_ID", ruleID);
		eventRuleRow.set("SOURCE_TYPE", sourceType);
		eventRuleRow.set("SOURCE_VALUE", sourceValue);
		return eventRuleRow;
	}
	
	/**
	 * Links a false-positive record to one EventRules row and stamps it with the batch time.
	 */
	private Row getResFPDataClassRow(Object eventRuleID, Long overrideType,Long currentTime) {
		rowIndex++;
		Row dataClassFP = new Row("ResFPDataClassification");
		dataClassFP.set("EVENT_RULE_ID", eventRuleID);
		dataClassFP.set("OVERRIDE_TYPE", overrideType);
		dataClassFP.set("LAST_UPDATED_TIME", currentTime);
		return dataClassFP;
	}
	
	/**
	 * Despite the parameter name, the caller passes the EventFiles FILE_ID, and the value is
	 * stored in the FILE_ID column.
	 */
	private Row getResFPCorpBoundaryRow(Object fileAuditID,Long overrideType,Long currentTime) {
		rowIndex++;
		Row corpBoundaryFP = new Row("ResFPCorporateBoundary");
		corpBoundaryFP.set("FILE_ID", fileAuditID);
		corpBoundaryFP.set("OVERRIDE_TYPE", overrideType);
		corpBoundaryFP.set("LAST_UPDATED_TIME", currentTime);
		return corpBoundaryFP;
	}
	
	/**
	 * The FILE_ID column is filled from the file row's FILE_ID. The comment is stored only when it
	 * is non-empty, so null and "" both leave the column unset.
	 */
	private Row getResResBusinessOverrideRow( Object fileAuditID,Long justificationID,String comment) {
		rowIndex++;
		Row businessOverride = new Row("ResBusinessOverride");
		businessOverride.set("FILE_ID", fileAuditID);
		businessOverride.set("JUSTICATION_ID", justificationID);
		if(comment!=null && !comment.isEmpty()) {
			businessOverride.set("OVERRIDE_COMMENT", comment);	
		}
		return businessOverride;
	}
	
	/**
	 * Flushes only when rowIndex has reached batchSize, and then resets the count and starts an
	 * empty object. Because the check runs after a whole event, a batch can go past 4000; for
	 * example, 3998 rows plus an event that adds 5 rows are written together as 4003.
	 */
	private DataObject persistDO(DataObject newEventDO) throws DataAccessException {

		if (rowIndex >= batchSize) {
			SyMUtil.getPersistence().update(newEventDO);
			newEventDO = new WritableDataObject();
			rowIndex = 0;
		}

		return newEventDO;
	}
	
	private String convertArrayTOCSV(JSONArray mails){
		ArrayList<String> mailList = new ArrayList<String>();
		try{
			if(mails!=null){
				for(int i = 0;i<mails.size();i++){
					mailList.add((String) mails.get(i));
				}
			}
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE,  "class : {0} , method : convertArrayTOCSV {1}", new Object[]{ SOURCE_CLASS, e });
			throw e;
		}
	    return String.join(", ",mailList);
	}

	/**
	 * Replaces a resource's scan distribution: its ScannedDataReport rows are deleted first, so a
	 * payload with a missing or zero "resourceLabelledFileCount" just clears the old report and
	 * returns. Otherwise the total row is written, followed by one category row per label and
	 * category.
	 */
	public void addContentDistribution(String data) throws DataAccessException,ParseException {
		String sourceMethod = "addContentDistribution";
		try {
			JSONParser jsonParser = new JSONParser();
			JSONObject jsonObject = (JSONObject) jsonParser.parse(data);
			Long resourceID = (Long) jsonObject.get("resourceID");
			Object fileCount = jsonObject.get("resourceLabelledFileCount");
			DlpCommonUtil.getInstance().deleteRecord("ScannedDataReport", "RESOURCE_ID", resourceID);
			// JSON integers parse as Long, which is why the value is compared with 0L rather than
			// 0.
			if (fileCount == null || fileCount.equals(0L)) {
				return;
			}
			addOrUpdateScannedReportData(resourceID, (Long) fileCount);
			updateCategoryInfo(jsonObject, resourceID);
		} catch (DataAccessException | ParseException ex) {
			DLP_QUEUE_LOGGER.log(Level.SEVERE, () ->"class : " + SOURCE_CLASS + " , method : " + sourceMethod + " " + ex );
			throw ex;
		}
    }

	/**
	 * Always adds a new row rather than looking for an existing one; the caller has already
	 * deleted the resource's previous row.
	 */
	private void addOrUpdateScannedReportData(Long resourceID, Long fileCount) throws DataAccessException {
        String sourceMethod = "addOrUpdateScannedReportData";
        Row reportRow = new Row("ScannedDataReport");
        try {
            DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
			reportRow.set("RESOURCE_ID", resourceID);
            reportRow.set("LABELED_FILE_COUNT", fileCount);
            dataObject.addRow(reportRow);
            SyMUtil.getPersistence().update(dataObject);
        } catch (DataAccessException ex) {
            DLP_QUEUE_LOGGER.log(Level.SEVERE, "class : {0} , method : {1} : {2} ", new Object[]{SOURCE_CLASS, sourceMethod ,ex});
            throw ex;
        }
    }

	/**
	 * Inserts or updates the single DLPEventMetrackData row of the resource given under
	 * "ResourceId", using the same eight counters in both branches. A counter that is missing from
	 * the payload is stored as null.
	 */
	public void addOrUpdateDlpMetrackEventData(String data) throws DataAccessException,ParseException {
		String sourceMethod = "addOrUpdateDlpMetrackEventData";
		try {
			JSONParser jsonParser = new JSONParser();
			JSONObject jsonObject = (JSONObject) jsonParser.parse(data);
			Long resourceID = (Long) jsonObject.get("ResourceId");
			Criteria resourceIdCriteria = new Criteria(Column.getColumn("DLPEventMetrackData","RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
			DataObject dataObject = DataAccess.get("DLPEventMetrackData", resourceIdCriteria);
			if(dataObject.isEmpty()) {
				Row row = new Row("DLPEventMetrackData");
				row.set("RESOURCE_ID", resourceID);
				row.set("IMMEDIATE_POST_COUNT", jsonObject.get("ImmediatePostCount"));
				row.set("FILE_ACCESS_INSIDE_BOUNDARY_EVENT", jsonObject.get("FileAccessInsideBoundaryEvent"));
				row.set("FILE_UPLOAD_INSIDE_BOUNDARY_EVENT",jsonObject.get("FileUploadInsideBoundaryEvent"));
				row.set("EMAIL_INSIDE_BOUNDARY_EVENT",jsonObject.get("EmailInsideBoundaryEvent"));
				row.set("EXTERNAL_STORAGE_INSIDE_BOUNDARY_EVENT",jsonObject.get("ExternalStorageInsideBoundaryEvent"));
				row.set("FILE_ACCESS_ARCHIVE_FILE_COUNT",jsonObject.get("FileAccessArchiveFileCount"));
				row.set("AUDIT_EVENT_ARCHIVE_FILE_COUNT",jsonObject.get("AuditEventArchiveFileCount"));
				row.set("PRINTING_INSIDE_BOUNDARY_EVENT",jsonObject.get("PrintingInsideBoundaryEvent"));
				dataObject.addRow(row);
			}
			else {
				// When several rows match the resource, getRow returns one of them and only that
				// row is updated.
				Row row = dataObject.getRow("DLPEventMetrackData");
				row.set("IMMEDIATE_POST_COUNT", jsonObject.get("ImmediatePostCount"));
				row.set("FILE_ACCESS_INSIDE_BOUNDARY_EVENT", jsonObject.get("FileAccessInsideBoundaryEvent"));
				row.set("FILE_UPLOAD_INSIDE_BOUNDARY_EVENT",jsonObject.get("FileUploadInsideBoundaryEvent"));
				row.set("EMAIL_INSIDE_BOUNDARY_EVENT",jsonObject.get("EmailInsideBoundaryEvent"));
				row.set("EXTERNAL_STORAGE_INSIDE_BOUNDARY_EVENT",jsonObject.get("ExternalStorageInsideBoundaryEvent"));
				row.set("FILE_ACCESS_ARCHIVE_FILE_COUNT",jsonObject.get("FileAccessArchiveFileCount"));
				row.set("AUDIT_EVENT_ARCHIVE_FILE_COUNT",jsonObject.get("AuditEventArchiveFileCount"));
				row.set("PRINTING_INSIDE_BOUNDARY_EVENT",jsonObject.get("PrintingInsideBoundaryEvent"));
				dataObject.updateRow(row);
			}
			SyMUtil.getPersistence().update(dataObject);
		}catch (Exception ex) {
			DLP_QUEUE_LOGGER.log(Level.SEVERE, "class : {0} , method : {1} : {2} ", new Object[]{SOURCE_CLASS, sourceMethod ,ex});
			throw ex;
		}
	}

    /**
     * Reads labelIdDistribution, where each label holds a categoryIdDistribution array, and adds
     * one DataCategoryReport row per label and category pair. All rows are written in a single
     * update.
     */
    private void updateCategoryInfo(JSONObject jsonObject,Long resourceID) throws DataAccessException {
        try {
            JSONArray labelArray =  (JSONArray) jsonObject.get("labelIdDistribution");
            DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
            for(Object value : labelArray) {
                JSONObject labelObject = (JSONObject)value;
                Long labelID = (Long) labelObject.get("labelID");
                JSONArray categoryArray = (JSONArray) labelObject.get("categoryIdDistribution");
                for(Object o : categoryArray) {
                    JSONObject categoryObject = (JSONObject)o;
                    Row dataCategoryRow = new Row("DataCategoryReport");
					dataCategoryRow.set("RESOURCE_ID", resourceID);
                    dataCategoryRow.set("LABEL_ID", labelID);
                    dataCategoryRow.set("CATEGORY_ID",categoryObject.get("categoryID"));
                    dataCategoryRow.set("CATEGORY_FILE_COUNT",categoryObject.get("categoryFileCount"));
                    dataObject.addRow(dataCategoryRow);
                }
            }
            SyMUtil.getPersistence().update(dataObject);
        }
        catch (DataAccessException ex){
            DLP_QUEUE_LOGGER.log(Level.SEVERE, "class : {0} , method : updateCategoryInfo, exception : {1} ", new Object[]{SOURCE_CLASS, ex});
            throw  ex;
        }
    }

	
	/**
	 * Deletes ResFileAudit rows and then EmailDLP rows that are older than their customer's
	 * retention time. Customers with a "cleanuptime" parameter use that value in milliseconds; all
	 * others use the default. For example, a customer whose value is 604800000 loses the events
	 * whose time is more than 604800000 ms before the current time.
	 */
	public void cleanDlpEvents() throws Exception {
		HashMap<Long,Long> customerMap = new HashMap<Long,Long>();
		Criteria criteria;
		DeleteQuery deleteQuery;
		Long currentTime = SyMUtil.getCurrentTimeInMillis();
		try {
			Criteria cleanCriteria = new Criteria(Column.getColumn("DLPCUSTOMERPARAMS","PARAM_NAME"),"cleanuptime",QueryConstants.EQUAL);
			DataObject dataObject = DataAccess.get("DLPCUSTOMERPARAMS", cleanCriteria);
			if(!dataObject.isEmpty()) {
				Iterator iterator = dataObject.getRows("DLPCUSTOMERPARAMS");
				while(iterator.hasNext()) {
					Row customerParamsRow = (Row) iterator.next();
					// PARAM_VALUE is parsed from its string form, so a stored value that is not
					// numeric throws NumberFormatException, which is not caught here.
					Long time = Long.parseLong(customerParamsRow.get("PARAM_VALUE").toString());
					Long customerID = (Long) customerParamsRow.get("CUSTOMER_ID");
					customerMap.put(customerID, time);
				}
			}
			
			// The base criterion covers customers without their own setting, and each loop pass
			// adds an OR clause for one customer with its own cutoff.
			criteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerMap.keySet().toArray(),QueryConstants.NOT_IN)
					.and(new Criteria(Column.getColumn("ResFileAudit","EVENT_TIME"),(currentTime - DlpDefaults.DEFAULT_CLEANUP_TIME), QueryConstants.LESS_THAN));
			for (Map.Entry<Long, Long> entrySet : customerMap.entrySet()) {
				criteria = criteria.or(
						new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), entrySet.getKey(), QueryConstants.EQUAL)
								.and(new Criteria(Column.getColumn("ResFileAudit","EVENT_TIME"),(currentTime - entrySet.getValue()),QueryConstants.LESS_THAN)));
			}
			deleteQuery = new DeleteQueryImpl("ResFileAudit");
			deleteQuery.addJoin(new Join("ResFileAudit", "Resource", new String[] { "RESOURCE_ID" },
					new String[] { "RESOURCE_ID" }, 2));
			deleteQuery.setCriteria(criteria);
			DataAccess.delete(deleteQuery);
			// The same customer cutoffs are rebuilt against EMAIL_SENT_TIME, because email rows
			// carry their own timestamp column.
			criteria = new Criteria(Column.getColumn("Resource","CUSTOMER_ID"),customerMap.keySet().toArray(),QueryConstants.NOT_IN)
					.and(new Criteria(Column.getColumn("EmailDLP","EMAIL_SENT_TIME"),(currentTime - DlpDefaults.DEFAULT_CLEANUP_TIME), QueryConstants.LESS_THAN));
			for(Map.Entry<Long,Long> entrySet:customerMap.entrySet()) {
				criteria = criteria.or(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), entrySet.getKey(), QueryConstants.EQUAL)
						.and(new Criteria(Column.getColumn("EmailDLP","EMAIL_SENT_TIME"),(currentTime - entrySet.getValue()), QueryConstants.LESS_THAN)));
			}
			deleteQuery = new DeleteQueryImpl("EmailDLP");
			deleteQuery.addJoin(new Join("EmailDLP", "Resource", new String[] { "RESOURCE_ID" },
					new String[] { "RESOURCE_ID" }, 2));
			deleteQuery.setCriteria(criteria);
			DataAccess.delete(deleteQuery);
		}
		catch(DataAccessException e) {
			LOGGER.log(Level.SEVERE, "class : {0} , method : cleanDlpEvents {1}", new Object[] { SOURCE_CLASS, e });
			throw e;
		}
	}
	
	/**
	 * Inserts or updates the customer's "cleanuptime" parameter, which cleanDlpEvents reads as the
	 * retention period in milliseconds.
	 */
	public void updateCleanUpScheduler(Long milliseconds, Long customerID) throws DataAccessException {
		Criteria cleanCriteria = new Criteria(Column.getColumn("DLPCUSTOMERPARAMS", "CUSTOMER_ID"), customerID,
				QueryConstants.EQUAL);
		cleanCriteria = cleanCriteria.and(new Criteria(Column.getColumn("DLPCUSTOMERPARAMS", "PARAM_NAME"),
				"cleanuptime", QueryConstants.EQUAL));
		DataObject dataObject = DataAccess.get("DLPCUSTOMERPARAMS", cleanCriteria);
		if (dataObject.isEmpty()) {
			Row row = new Row("DLPCUSTOMERPARAMS");
			row.set("CUSTOMER_ID", customerID);
			row.set("PARAM_NAME", "cleanuptime");
			row.set("PARAM_VALUE", milliseconds);
			dataObject.addRow(row);
		}
		else {
			Row row = dataObject.getRow("DLPCUSTOMERPARAMS");
			row.set("PARAM_VALUE",milliseconds);
			dataObject.updateRow(row);
		}
		SyMUtil.getPersistence().update(dataObject);
	}
    
    /**
     * Resolves a customer's interval in this order: the default for a null or 0 id, then the value
     * stored in the customer parameters, then a new calculation. A calculated value, or the
     * default when the calculation has no entry for the customer, is stored so later calls read it
     * back instead of recalculating.
     */
    public Integer getAdaptiveEventDataCollectionInterval(Long customerId) {
        LOGGER.log(Level.FINE, () -> "class : " + SOURCE_CLASS + " , method : getAdaptiveEventDataCollectionInterval "
        + "Getting adaptive event interval for customer id : " + customerId);
        if (customerId == null || customerId == 0L) {
            LOGGER.log(Level.FINE, "class : {0} Returning default interval as customer id is null or 0",
            new Object[] { SOURCE_CLASS });
            return getDefaultEventDataCollectionInterval();
        }
        String interval = DlpParamUtil.getDlpCustomerParamFromDB("adaptiveDataCollectionInterval",
                customerId);
        if (interval != null) {
            LOGGER.log(Level.FINE, "class : {0} Returning interval from DB for customer id : {1} ", new Object[] { SOURCE_CLASS, customerId });
            // The stored value is a string, so a value that is not numeric throws
            // NumberFormatException here.
            return Integer.parseInt(interval);
        }

        Map<Long, Integer> auditCollectionInterval = calculateAdaptiveEventDataCollectionInterval(customerId);
        Integer intervalValue = 0;
        if (auditCollectionInterval.containsKey(customerId)) {
            intervalValue = auditCollectionInterval.get(customerId);
        } else {
            LOGGER.log(Level.FINE, "class : {0} Returning default interval as customer id : {1} does not have any resource or events.", new Object[] { SOURCE_CLASS, customerId });
            intervalValue = getDefaultEventDataCollectionInterval();
        }

        DlpParamUtil.updateDlpCustomerParam("adaptiveDataCollectionInterval", intervalValue.toString(),customerId);

        return intervalValue;
    }

	/**
	 * Uses zero resources and zero events, which selects the first entry of the interval table.
	 */
	public Integer getDefaultEventDataCollectionInterval() {
		Integer interval = calculateAdaptiveEventDataCollectionInterval(0L, 0L);
		return interval;
	}

    /**
     * Recalculates intervals through calculateAdaptiveEventDataCollectionInterval(customerId),
     * stores each one as a string for its customer, and then regenerates the global settings JSON
     * so the new values are published.
     */
    public void upateAdaptiveEventDataCollectionInterval(Long customerId) {
        Map<Long, Integer> auditCollectionInterval = calculateAdaptiveEventDataCollectionInterval(customerId);
        HashMap<Long, String> auditCollectionIntervalMap = new HashMap<>();
        for (Map.Entry<Long, Integer> entry : auditCollectionInterval.entrySet()) {
            auditCollectionIntervalMap.put(entry.getKey(), entry.getValue().toString());
        }
        DlpParamUtil.updateDlpAllCustomerParam("adaptiveDataCollectionInterval", auditCollectionIntervalMap);
        DlpSettingFileHandling.getInstance().generateGlobalSettingJSON(true);
    }

	// Computes the adaptive collection interval of each customer from its resource and event counts
	public Map<Long, Integer> calculateAdaptiveEventDataCollectionInterval(Long customerId) {
		HashMap<String, Object> result = null;
        HashMap<Long, Integer> auditCollectionInterval = new HashMap<>();
		DerivedTable customerResourceCount = getDerivedCustomerResourceCount(customerId);
		DerivedTable customerEventCount = getDerivedEventCount(customerId);
		Connection conn = null;
		DataSet dataSet = null;
		// Joins per-customer resource counts to per-customer event counts on CUSTOMER_ID and reads
		// the rows in customer order.
		SelectQuery selectQuery = new SelectQueryImpl(customerResourceCount);
		selectQuery.addJoin(new Join(customerResourceCount, customerEventCount, new String[] {"CUSTOMER_ID"}, new String[] {"CUSTOMER_ID"}, 1));
		selectQuery.addSelectColumn(Column.getColumn("CustomerResourceCountTable","*"));
		selectQuery.addSelectColumn(Column.getColumn("CustomerEventCountTable", "EVENT_COUNT"));
		selectQuery.addSortColumn(new SortColumn("CustomerResourceCountTable", "CUSTOMER_ID", true));
		try {
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			conn = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(selectQuery, conn);
			while (dataSet.next()) {
                // The parameter is reused as the loop variable; the value passed in only affects
                // how the two derived tables are built.
                customerId = (Long) dataSet.getValue("CUSTOMER_ID");
                Long resourceCount = (Long) dataSet.getValue("RESOURCE_COUNT");
                Long eventCount = (Long) dataSet.getValue("EVENT_COUNT");
                Integer interval = calculateAdaptiveEventDataCollectionInterval(resourceCount, eventCount);
                auditCollectionInterval.put(customerId, interval);
			}
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE,  "class : {0} , method : calculateAdaptiveEventDataCollectionInterval  {1}",new Object[] {SOURCE_CLASS,ex}); 
		}
		finally{
			// The data set is closed before its connection, and a failure while closing is only
			// logged.
			try {
				if (dataSet != null) {
					dataSet.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE, " {0} Exception in closing connection :: {1}", new Object[] { SOURCE_CLASS, ex });
			}
		}
		return auditCollectionInterval;
	}
	
	// Each million events and each larger resource tier moves one step further in the interval table
    public int calculateAdaptiveEventDataCollectionInterval(Long managedComputersCount, Long eventCount) {
		// Null counts are treated as 0.
		managedComputersCount = managedComputersCount == null ? 0 : managedComputersCount;
		eventCount = eventCount == null ? 0 : eventCount;
		// Integer division gives one step per full million events; for example, 2,500,000 events
		// give 2. Adding 2 for 800 computers then gives index 4.
		int i = (int) (eventCount / 1000000);

		if(managedComputersCount <= 250) {
			i += 0;
		} else if (managedComputersCount <= 500) {
			i += 1;
    	} else if (managedComputersCount <= 1000) {
			i += 2;
    	} else if (managedComputersCount <= 5000) {
			i += 3;
    	} else {
			i += 4;
    	}

		int[] intervals = DlpEventReportConstants.ADAPTIVE_DATA_COLLECTION_INTERVALS;
		
		// Any index past the end of the table returns the last interval, which caps the result.
		return i < intervals.length ? intervals[i] : intervals[intervals.length -1];
    }

	/**
	 * Counts ResFileAudit rows per customer by joining them to the distinct resource and customer
	 * pairs. The count is aliased EVENT_COUNT and typed BIGINT, and the reading loop casts it to
	 * Long.
	 */
	private DerivedTable getDerivedEventCount(Long customerId) {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ResFileAudit"));
        selectQuery.addJoin(
                new Join(Table.getTable("ResFileAudit"), getDerivedCustomerResource(customerId), new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, 2));

        final Column customerIdColumn = Column.getColumn("CustomerResourceTable", "CUSTOMER_ID");
        selectQuery.addSelectColumn(customerIdColumn);

		final Column countColumn = Column.getColumn("ResFileAudit","FILE_AUDIT_ID").count();		
		countColumn.setColumnAlias("EVENT_COUNT");		
		countColumn.setDataType("BIGINT");
		selectQuery.addSelectColumn(countColumn);
		

		// The anonymous subclass only builds a one-element list for the group-by clause.
		List grpByList = new ArrayList() {
            {
                add(customerIdColumn);
            }
        };
        GroupByClause grpBY = new GroupByClause(grpByList);
        selectQuery.setGroupByClause(grpBY);
		return new DerivedTable("CustomerEventCountTable", selectQuery);
	}

	/**
	 * Counts managed resources per customer on top of the customer-resource query from
	 * DlpCommonUtil, under the alias RESOURCE_COUNT.
	 */
	private DerivedTable getDerivedCustomerResourceCount(Long customerId) {
		SelectQuery selectQuery = DlpCommonUtil.getInstance().getCustomerResourceSQ(customerId);
		
		final Column customerIdColumn = Column.getColumn("Resource", "CUSTOMER_ID");
		selectQuery.addSelectColumn(customerIdColumn);

		final Column resourceCountColumn = Column.getColumn("SecurityManagedResource","RESOURCE_ID").count();
		resourceCountColumn.setColumnAlias("RESOURCE_COUNT");
		resourceCountColumn.setDataType("BIGINT");
		selectQuery.addSelectColumn(resourceCountColumn);
		
		List grpByList = new ArrayList() {
			{
				add(customerIdColumn);
			}
		};
		GroupByClause grpBY = new GroupByClause(grpByList);
		selectQuery.setGroupByClause(grpBY);
		return new DerivedTable("CustomerResourceCountTable", selectQuery);
	}	

	/**
	 * Grouping by both resource and customer leaves each pair once, so the event count that joins
	 * to this table counts each audit row once, even if the base query repeats a resource.
	 */
	private DerivedTable getDerivedCustomerResource(Long customerId) {
		SelectQuery selectQuery = DlpCommonUtil.getInstance().getCustomerResourceSQ(customerId);
		
		final Column customerIdColumn = Column.getColumn("Resource", "CUSTOMER_ID");
		final Column resourceIdColumn = Column.getColumn("SecurityManagedResource","RESOURCE_ID");
		selectQuery.addSelectColumn(customerIdColumn);
		selectQuery.addSelectColumn(resourceIdColumn);
		
		List grpByList = new ArrayList() {
			{
				add(resourceIdColumn);
				add(customerIdColumn);
			}
		};
		GroupByClause grpBY = new GroupByClause(grpByList);
		selectQuery.setGroupByClause(grpBY);
		return new DerivedTable("CustomerResourceTable", selectQuery);
	}	
	
	/**
	 * Second ingestion path. Each element of "eventList" holds an "eventType" and an "eventData"
	 * object, and all of them belong to the payload's "resourceID". There is no per-event catch,
	 * so one failing event stops the rest, and batches already flushed stay written.
	 */
	public void addDLPEventData(String queueData) throws Exception{
		JSONObject wrapperObject = (JSONObject) new JSONParser().parse(queueData);
		JSONArray eventListJsonArray = (JSONArray) wrapperObject.get("eventList");
		Long resourceID = (Long) wrapperObject.get("resourceID");
		addOrUpdateEventsData(eventListJsonArray,resourceID);
	}
	
	private void addOrUpdateEventsData(JSONArray eventArray,Long resourceID) throws Exception {
		DataObject newEventDO = SyMUtil.getPersistence().constructDataObject();
		JSONObject eventJSON, eventData;
		Long eventType;
		Long currentTime = System.currentTimeMillis();
		// Notification status and, later, the customer id are looked up once for the whole
		// payload, because every event shares the resource.
		boolean isNotificationEnabled = DlpPolicyDeployService.getInstance().isNotificationEnabled(resourceID);
		List<Object> falsePositiveEventsFileAuditIDs = new ArrayList<>();
		List<Object> businessOverrideEventsFileAuditIDs = new ArrayList<>();
		int rowCount = 0;
		for (int index = 0; index < eventArray.size(); index++) {
			eventJSON = (JSONObject) eventArray.get(index);
			Row resFileAuditRow = new Row("ResFileAudit");
			resFileAuditRow.set("RESOURCE_ID", resourceID);
			
			eventType = (Long) eventJSON.get("eventType");
			eventData = (JSONObject) eventJSON.get("eventData");
			// rowCount is passed in and returned because ints are copied by value; each helper
			// returns the updated count.
			rowCount = processEventDataJSON(eventData, currentTime, newEventDO, rowCount, resFileAuditRow,
					eventType, isNotificationEnabled,falsePositiveEventsFileAuditIDs,businessOverrideEventsFileAuditIDs);
			
			newEventDO = persistDO(newEventDO,rowCount);
			
			// An empty object right after an event means persistDO has just flushed, since every
			// event adds at least its audit row, so the count starts again from 0.
			if (newEventDO.isEmpty()) {
				rowCount = 0;
			}
		}
		
		if (!newEventDO.isEmpty()) {
			SyMUtil.getPersistence().update(newEventDO);
		}
		if(isNotificationEnabled) {
			Long customerID = CustomerInfoUtil.getInstance().getCustomerIDForResID(resourceID);
			if(!falsePositiveEventsFileAuditIDs.isEmpty()) {
				DlpSettingsUtil.getInstance().triggerEventNotificationMail(customerID, falsePositiveEventsFileAuditIDs, false);
			}
			if(!businessOverrideEventsFileAuditIDs.isEmpty()) {
				DlpSettingsUtil.getInstance().triggerEventNotificationMail(customerID, businessOverrideEventsFileAuditIDs, true);
			}
		}
	}

	/**
	 * Order matters here: the user and the policy set USER and EVENT_TYPE, and the timestamp sets
	 * EVENT_TIME, before the email branch copies those values into the EmailDLP row. The email row
	 * is added before the audit row, and the file rows come last so they can reference both.
	 */
	private int processEventDataJSON(JSONObject eventData, Long currentTime, DataObject newEventDO, int rowCount,
			Row resFileAuditRow, Long eventType, boolean isNotificationEnabled
			,List<Object> falsePositiveEventsFileAuditIDs,List<Object> businessOverrideEventsFileAuditIDs) throws DataAccessException {
		// Adding user details in ResFileAuditRow
		processUserDetailsJSON((JSONObject) eventData.get("userDetails"), resFileAuditRow);

		// Adding policy details in ResFileAuditRow
		Properties requiredProperties = processPolicyDetailsJSON((JSONObject) eventData.get("policyDetails"), resFileAuditRow);
		if(isNotificationEnabled) {
			// Only the row's FILE_AUDIT_ID value is collected here; the row itself is added to the
			// DataObject further down.
			addFileAuditIDForNotification(resFileAuditRow.get("FILE_AUDIT_ID"),requiredProperties,falsePositiveEventsFileAuditIDs,businessOverrideEventsFileAuditIDs);
		}

		resFileAuditRow.set("EVENT_TIME", eventData.get("timestamp"));
		Row emailDLPRow = null;

		// Adding event specific details in ResFileAuditRow
		if (eventType.equals(DlpEventReportConstants.EXTERNAL_STORAGE_ID)) {
			JSONObject deviceInfo = (JSONObject) eventData.get("deviceInfo");
			resFileAuditRow.set("BOUNDARY_TYPE", DlpFalsePositiveConstants.CB_DEVICE_ID);
			resFileAuditRow.set("BOUNDARY_VALUE", deviceInfo.get("deviceInstancePath"));
		}
		else if (eventType.equals(DlpEventReportConstants.WEB_UPLOAD_ID)) {
			resFileAuditRow.set("BOUNDARY_TYPE", DlpFalsePositiveConstants.CB_WEB_DOMAIN_ID);
			resFileAuditRow.set("BOUNDARY_VALUE", eventData.get("hostname"));
		}
		else if (eventType.equals(DlpEventReportConstants.FILE_PRINT_ID)) {
			Long printerType = (Long) eventData.get("printerType");
			if(printerType.equals(DlpEventReportConstants.USB_PRINTER)) {
				resFileAuditRow.set("BOUNDARY_TYPE", DlpFalsePositiveConstants.CB_USB_PRINTER_ID);
				resFileAuditRow.set("BOUNDARY_VALUE", eventData.get("deviceInstanceId"));
			}
			else {
				resFileAuditRow.set("BOUNDARY_TYPE", DlpFalsePositiveConstants.CB_NET_PRINTER_ID);
				resFileAuditRow.set("BOUNDARY_VALUE", eventData.get("printerName"));
			}
			// Print events get no file metadata of their own, so the document name is put into the
			// first matched entry as its location; the replaced metaData has no extension keys, so
			// the file extension becomes "*".
			addMetaDataJSONIntoSensitiveDataMatchedJSON((JSONArray)eventData.get("sensitiveDataMatched"),(String)eventData.get("documentName"));
		}
		else if (eventType.equals(DlpEventReportConstants.MAIL_UPLOAD_ID)) {
			resFileAuditRow.set("BOUNDARY_TYPE", DlpFalsePositiveConstants.CB_EMAIL_ID);
			resFileAuditRow.set("BOUNDARY_VALUE", convertArrayTOCSV((JSONArray)eventData.get("nonWorkDomains")));
			emailDLPRow = new Row("EmailDLP");
			emailDLPRow.set("RESOURCE_ID", resFileAuditRow.get("RESOURCE_ID"));
			emailDLPRow.set("EMAIL_SENT_TIME", resFileAuditRow.get("EVENT_TIME"));
			emailDLPRow.set("EVENT_TYPE", resFileAuditRow.get("EVENT_TYPE"));
			emailDLPRow.set("USER", resFileAuditRow.get("USER"));
			emailDLPRow.set("EMAIL_FROM", eventData.get("from"));
			emailDLPRow.set("EMAIL_TO", convertArrayTOCSV((JSONArray)eventData.get("to")));
			emailDLPRow.set("EMAIL_SUBJECT", eventData.get("subject"));
			emailDLPRow.set("EMAIL_CC", convertArrayTOCSV((JSONArray)eventData.get("cc")));
			emailDLPRow.set("EMAIL_BCC", convertArrayTOCSV((JSONArray)eventData.get("bcc")));
			emailDLPRow.set("EMAIL_BODY", eventData.get("body"));
			emailDLPRow.set("ATTACHMENTS", getCommaSeparatedAttachments((JSONArray)eventData.get("attachments")));
			newEventDO.addRow(emailDLPRow);
			// The email row counts toward the flush threshold just like the other rows.
			rowCount++;
		}
		else if (eventType.equals(DlpEventReportConstants.FILE_ACCESS_ID)) {
			String exeName = eventData.get("exePath").toString();
			exeName = exeName.substring(exeName.lastIndexOf('\\')+1);
			resFileAuditRow.set("BOUNDARY_TYPE", DlpFalsePositiveConstants.CB_ENTERPRISE_APP_ID);
			resFileAuditRow.set("BOUNDARY_VALUE", exeName);
		}
		
		newEventDO.addRow(resFileAuditRow);
		rowCount++;

		// Adding file detail rows linked to the ResFileAudit row
		rowCount = processSensitiveDataMatchedJSON((JSONArray) eventData.get("sensitiveDataMatched"), currentTime, newEventDO,
				rowCount, resFileAuditRow.get("FILE_AUDIT_ID"), emailDLPRow!=null?emailDLPRow.get("EMAIL_DETAIL_ID"):null,requiredProperties);
		
		return rowCount;
	}

	private void processUserDetailsJSON(JSONObject userDetails, Row resFileAuditRow) {
		resFileAuditRow.set("USER", userDetails.get("userName"));
	}

	/**
	 * Sets EVENT_TYPE from actionTaken and returns the action for later use. For justification it
	 * also returns JUSTICATION_ID and, when present, OVERRIDE_COMMENT. A missing actionTaken makes
	 * the first put throw, because Properties rejects null values. Unlike getCommonDetails, no
	 * false-positive keys are set here; processSensitiveDataMatchedJSON derives them from
	 * actionTaken.
	 */
	private Properties processPolicyDetailsJSON(JSONObject policyDetails, Row resFileAuditRow) {
		Long actionTaken = (Long) policyDetails.get("actionTaken");
		Properties requiredProperties = new Properties();
		requiredProperties.put("actionTaken", actionTaken);

		if (DlpEventReportConstants.BLOCKED.equals(actionTaken)) {
			resFileAuditRow.set("EVENT_TYPE", DlpFalsePositiveConstants.BLOCKED);
		}
		else if (DlpEventReportConstants.ALLOWED.contains(actionTaken)) {
			resFileAuditRow.set("EVENT_TYPE", DlpFalsePositiveConstants.ALLOWED);
		}
		else if (DlpEventReportConstants.FP_DC_BLOCK.equals(actionTaken)
				|| DlpEventReportConstants.FP_CB_BLOCK.equals(actionTaken)) {
			resFileAuditRow.set("EVENT_TYPE", DlpFalsePositiveConstants.REPORT_FP);
		}
		else if (DlpEventReportConstants.FP_DC_ALLOW.equals(actionTaken)
				|| DlpEventReportConstants.FP_CB_ALLOW.equals(actionTaken)) {
			resFileAuditRow.set("EVENT_TYPE", DlpFalsePositiveConstants.OVERRIDE_SELF);
		}
		else {
			// Any actionTaken other than justification that matched none of the earlier checks
			// leaves EVENT_TYPE unset.
			if (DlpEventReportConstants.JUSTIFICATION.equals(actionTaken)) {
				resFileAuditRow.set("EVENT_TYPE", DlpFalsePositiveConstants.OVERRIDE_SELF);
				requiredProperties.put("JUSTICATION_ID", policyDetails.get("justificationId"));
				Object customJustificationInfo = policyDetails.get("customJustificationInfo");
				if(customJustificationInfo!=null) {
					requiredProperties.put("OVERRIDE_COMMENT", customJustificationInfo);
				}
				
			}
		}
		return requiredProperties;
	}

	/**
	 * Replaces the metaData of the first matched entry with one holding only the location; an
	 * empty array throws IndexOutOfBoundsException.
	 */
	private void addMetaDataJSONIntoSensitiveDataMatchedJSON(JSONArray sensitiveDataMatchedArray,String documentName) {
		JSONObject metaData = new JSONObject();
		metaData.put("location", documentName);
		JSONObject sensitiveDataMatchedJSON = (JSONObject) sensitiveDataMatchedArray.get(0);
		sensitiveDataMatchedJSON.put("metaData",metaData);
	}	
	
	/**
	 * Each attachment is an object, and only its "name" is kept; for example, names "a.pdf" and
	 * "b.txt" give "a.pdf, b.txt", and a null array gives "".
	 */
	private String getCommaSeparatedAttachments(JSONArray attachments) {
		List<String> attachmentsList = new ArrayList<>();
		if(attachments != null) {
			for(int i = 0; i < attachments.size(); i++) {
				JSONObject attachmentObject = (JSONObject) attachments.get(i);
				attachmentsList.add((String)attachmentObject.get("name"));
			}
		}
		
		return String.join(", ", attachmentsList);
	}

	/**
	 * Derives the override details once per event: justification id and comment for justification,
	 * pending approval for the two block false-positive actions, and self-overridden for the two
	 * allow ones. It then builds one EventFiles row per matched entry.
	 */
	private int processSensitiveDataMatchedJSON(JSONArray sensitiveDataMatchedArray, Long currentTime, DataObject newEventDO,
			int rowCount, Object fileAuditID, Object emailDetailID,Properties requiredProperties) throws DataAccessException {
		Long actionTaken = (Long) requiredProperties.get("actionTaken");
		Object justificationID = null;
		Object overrideComment =null;
		Object overrideType = null;
		if (actionTaken.equals(DlpEventReportConstants.JUSTIFICATION)) {
			justificationID = requiredProperties.get("JUSTICATION_ID");
			overrideComment = requiredProperties.get("OVERRIDE_COMMENT");
		}
		else if (actionTaken.equals(DlpEventReportConstants.FP_CB_BLOCK)
				|| actionTaken.equals(DlpEventReportConstants.FP_DC_BLOCK)) {
			overrideType = DlpFalsePositiveConstants.APPROVAL_PENDING;
		}
		else if (actionTaken.equals(DlpEventReportConstants.FP_CB_ALLOW)
				|| actionTaken.equals(DlpEventReportConstants.FP_DC_ALLOW)) {
			overrideType = DlpFalsePositiveConstants.SELF_OVERRIDDEN;
		}
		for (int i = 0; i < sensitiveDataMatchedArray.size(); i++) {
			Row eventFilesRow = new Row("EventFiles");
			eventFilesRow.set("FILE_AUDIT_ID", fileAuditID);
			eventFilesRow.set("EMAIL_DETAIL_ID", emailDetailID);
			rowCount = processFileDetailsJSON((JSONObject) sensitiveDataMatchedArray.get(i), currentTime, newEventDO,
					rowCount, eventFilesRow, actionTaken, justificationID, overrideComment, overrideType);
		}
		return rowCount;
	}

	/**
	 * Adds the file row, then per-file override rows: ResBusinessOverride for justification and
	 * ResFPCorporateBoundary for corporate-boundary false positives. Data-classification false
	 * positives get their rows per rule later, in addEventRulesAndResFPDCRow. The extension found
	 * here is passed on for password-file matches.
	 */
	private int processFileDetailsJSON(JSONObject sensitiveDataMatchedObj, Long currentTime, DataObject newEventDO,
			int rowCount, Row eventFilesRow, Long actionTaken, Object justificationID, Object overrideComment, Object overrideType)
			throws DataAccessException {
		String sourceFileExtension = processMetaDataJSON((JSONObject) sensitiveDataMatchedObj.get("metaData"), eventFilesRow);
		newEventDO.addRow(eventFilesRow);
		rowCount++;
		Object fileID = eventFilesRow.get("FILE_ID");
		if (actionTaken.equals(DlpEventReportConstants.JUSTIFICATION)) {
			Row resBusinessOverrideRow = new Row("ResBusinessOverride");
			resBusinessOverrideRow.set("FILE_ID", fileID);
			resBusinessOverrideRow.set("JUSTICATION_ID", justificationID);
			resBusinessOverrideRow.set("OVERRIDE_COMMENT", overrideComment);
			newEventDO.addRow(resBusinessOverrideRow);
			rowCount++;
		}
		else if (actionTaken.equals(DlpEventReportConstants.FP_CB_ALLOW)
				|| actionTaken.equals(DlpEventReportConstants.FP_CB_BLOCK)) {
			Row resFPCorpBoundaryRow = new Row("ResFPCorporateBoundary");
			resFPCorpBoundaryRow.set("FILE_ID", fileID);
			resFPCorpBoundaryRow.set("OVERRIDE_TYPE", overrideType);
			resFPCorpBoundaryRow.set("LAST_UPDATED_TIME", currentTime);
			newEventDO.addRow(resFPCorpBoundaryRow);
			rowCount++;
		}
		
		rowCount = processClassificationJSON((JSONObject) sensitiveDataMatchedObj.get("classification"), currentTime,
				newEventDO, rowCount, actionTaken, overrideType, fileID,sourceFileExtension);
		
		return rowCount;
	}

	/**
	 * Sets FILE_NAME from "location" and picks the extension the same way getFileDetails does:
	 * default "*", then a non-empty header value, then a non-empty name value, which wins. For
	 * example, header "zip" and name "docx" give "docx".
	 */
	private String processMetaDataJSON(JSONObject metaData, Row eventFilesRow) {
		eventFilesRow.set("FILE_NAME", metaData.get("location"));

		String extension = "*";
		if (metaData.containsKey("fileExtensionInHeader") && metaData.get("fileExtensionInHeader") != null) {
			String ext = (String) metaData.get("fileExtensionInHeader");
			if (!ext.isEmpty()) {
				extension = ext;
			}
		}
		if (metaData.containsKey("fileExtensionInName") && metaData.get("fileExtensionInName") != null) {
			String ext = (String) metaData.get("fileExtensionInName");
			if (!ext.isEmpty()) {
				extension = ext;
			}
		}
		eventFilesRow.set("FILE_EXTENSION", extension);
		return extension;
	}

	private int processClassificationJSON(JSONObject classification, Long currentTime, DataObject newEventDO, int rowCount,
			Long actionTaken, Object overrideType, Object fileID, String sourceFileExtension)
			throws DataAccessException {
		// Content classification is assumed unless a "contextMatch" key is present.
		Long classificationType = DlpFalsePositiveConstants.CONTENT_CLASS;
		String match = "contentMatch";
		if (classification.containsKey("contextMatch")) {
			classificationType = DlpFalsePositiveConstants.CONTEXT_CLASS;
			match = "contextMatch";
		}
		
		JSONObject matchObject = (JSONObject) classification.get(match);
		rowCount = processMatchedRules((JSONArray) matchObject.get("matchedRules"), currentTime, newEventDO, rowCount,
				actionTaken, overrideType, fileID, classificationType,sourceFileExtension);
		
		return rowCount;
	}

	/**
	 * Only matched entries whose labelId equals the sensitive label id produce rows. Match reasons
	 * are visited in the order of the constant array, so the first reason present in an entry
	 * receives PRIORITY 1. Rows built for an entry are added to rowCount after the entry is
	 * finished.
	 */
	private int processMatchedRules(JSONArray matchedRulesArray, Long currentTime, DataObject newEventDO, int rowCount,
			Long actionTaken, Object overrideType, Object fileID, Long classificationType, String sourceFileExtension)
			throws DataAccessException {

		Integer labelID;
		for (Object matchedRule : matchedRulesArray) {

			JSONObject matchedRulesJSONObj = (JSONObject) matchedRule;
			// Support only for Sensitive label
			labelID = Integer.valueOf(matchedRulesJSONObj.get("labelId").toString());
			if (labelID.equals(DlpConstants.SENSITIVE_LABEL_ID)) {
				// The counter restarts for each matched entry, so each entry marks its own first
				// rule row as priority 1.
				int tempRowCount = 0;
				boolean isResFPDCRowNeed = actionTaken.equals(DlpEventReportConstants.FP_DC_BLOCK)
						|| actionTaken.equals(DlpEventReportConstants.FP_DC_ALLOW);
				String[] matchReasons = classificationType.equals(DlpFalsePositiveConstants.CONTENT_CLASS)
						? DlpEventReportConstants.CONTENT_MATCH_REASONS
						: DlpEventReportConstants.CONTEXT_MATCH_REASONS;
				for (String matchReason : matchReasons) {
					if (!matchedRulesJSONObj.containsKey(matchReason)) {
						continue;
					}
					if (classificationType.equals(DlpFalsePositiveConstants.CONTENT_CLASS)) {
						JSONArray ruleDetailsArray = (JSONArray) matchedRulesJSONObj.get(matchReason);
						for (Object ruleDetail : ruleDetailsArray) {
							JSONObject ruleDetailJSONObj = (JSONObject) ruleDetail;
							tempRowCount = addEventRulesAndResFPDCRow(fileID, classificationType,
									ruleDetailJSONObj.get("ruleId"),
									ruleDetailJSONObj.containsKey("matchCount")?ruleDetailJSONObj.get("matchCount"):ruleDetailJSONObj.get("matchPercentage"), null, null, currentTime,
									newEventDO, tempRowCount, overrideType, isResFPDCRowNeed);
						}
					}
					else {
						if (matchReason.equals("extensionMatch")) {
							JSONObject extensionMatch = (JSONObject) matchedRulesJSONObj.get(matchReason);
							JSONArray ruleIDs = (JSONArray) extensionMatch.get("ruleIds");
							for (Object ruleID : ruleIDs) {
								tempRowCount = addEventRulesAndResFPDCRow(fileID, classificationType, ruleID, null,
										DlpEventReportConstants.EXTENSION_MATCH, null, currentTime, newEventDO,
										tempRowCount, overrideType, isResFPDCRowNeed);
							}
						}
						else if (matchReason.equals("emailDownload")) {
							JSONObject emailDownload = (JSONObject) matchedRulesJSONObj.get("emailDownload");
							tempRowCount = addEventRulesAndResFPDCRow(fileID, classificationType, null, null,
									DlpEventReportConstants.OUTLOOK_APPLICATION_SOURCE,
									convertArrayTOCSV((JSONArray)emailDownload.get("domains")), currentTime,
									newEventDO, tempRowCount, overrideType, isResFPDCRowNeed);
						}
						else if (matchReason.equals("workApplication")) {
							JSONObject workApplication = (JSONObject) matchedRulesJSONObj.get("workApplication");
							tempRowCount = addEventRulesAndResFPDCRow(fileID, classificationType, null, null,
									DlpEventReportConstants.WORK_APPLICATION_SOURCE,
									workApplication.get("productName"), currentTime, newEventDO, tempRowCount,
									overrideType, isResFPDCRowNeed);
						}
						else if (matchReason.equals("webDownload")) {
							JSONObject webDownload = (JSONObject) matchedRulesJSONObj.get("webDownload");
							tempRowCount = addEventRulesAndResFPDCRow(fileID, classificationType, null, null,
									DlpEventReportConstants.WORK_DOMAIN_SOURCE, webDownload.get("hostname"), currentTime,
									newEventDO, tempRowCount, overrideType, isResFPDCRowNeed);
						}
						else if (matchReason.equals("attributeMatch")) {
							Object attributeMatch = matchedRulesJSONObj.get(matchReason);
							// A password-file row is added only when attributeMatch is exactly 1.
							if(attributeMatch != null && (1 == (long)attributeMatch)) {
								tempRowCount = addEventRulesAndResFPDCRow(fileID, classificationType, null, null,
										DlpEventReportConstants.PASSWORD_FILE_SOURCE, sourceFileExtension, currentTime,
										newEventDO, tempRowCount, overrideType, isResFPDCRowNeed);
							}
						}	
					}
				}
				rowCount += tempRowCount;
			}
		}
		
		return rowCount;
	}

	/**
	 * Adds an EventRules row, with PRIORITY 1 only when it is the first row of the current entry.
	 * When requested, it also adds a ResFPDataClassification row linked through EVENT_RULE_ID. The
	 * count includes both rows, so it becomes 2 after one rule that has a false-positive row.
	 */
	private int addEventRulesAndResFPDCRow(Object fileID, Object classificationType, Object dataRuleID,
			Object noOfOccurrence, Object sourceType, Object sourceValue, Long currentTime, DataObject newEventDO,
			int tempRowCount, Object overrideType, boolean isResFPDCRowNeed) throws DataAccessException {
		Row eventRulesRow = new Row("EventRules");
		eventRulesRow.set("FILE_ID", fileID);
		eventRulesRow.set("CLASSIFICATION_TYPE", classificationType);
		eventRulesRow.set("DATARULE_ID", dataRuleID);
		eventRulesRow.set("NO_OF_OCCURRENCES", noOfOccurrence);
		eventRulesRow.set("SOURCE_TYPE", sourceType);
		eventRulesRow.set("SOURCE_VALUE", sourceValue);
		if (tempRowCount == 0) {
			eventRulesRow.set("PRIORITY", 1);
		}
		newEventDO.addRow(eventRulesRow);
		tempRowCount++;
		if (isResFPDCRowNeed) {
			Row resFPDCRow = new Row("ResFPDataClassification");
			resFPDCRow.set("EVENT_RULE_ID", eventRulesRow.get("EVENT_RULE_ID"));
			resFPDCRow.set("OVERRIDE_TYPE", overrideType);
			resFPDCRow.set("LAST_UPDATED_TIME", currentTime);
			newEventDO.addRow(resFPDCRow);
			tempRowCount++;
		}
		return tempRowCount;
	}
		
	/**
	 * Flushes and returns an empty object once rowCount reaches 4000, but leaves the count alone;
	 * addOrUpdateEventsData detects the flush through isEmpty and resets its own count.
	 */
	private DataObject persistDO(DataObject newEventDO,int rowCount) throws DataAccessException {

		if (rowCount >= 4000) {
			SyMUtil.getPersistence().update(newEventDO);
			newEventDO = new WritableDataObject();
		}
		return newEventDO;
	}
	
	/**
	 * Records the event's audit id once per event, in the business-override list for justification
	 * or the false-positive list for any of the four false-positive actions. Errors, such as a
	 * missing actionTaken, are only logged, so this bookkeeping never stops the event from being
	 * written.
	 */
	private void addFileAuditIDForNotification(Object resFileAuditID,Properties requiredProperties,List<Object> falsePositiveEventsFileAuditIDs,List<Object> businessOverrideEventsFileAuditIDs){
		try{
			Long actionTaken = (Long) requiredProperties.get("actionTaken");
			if(actionTaken.equals(DlpEventReportConstants.JUSTIFICATION)) {
				businessOverrideEventsFileAuditIDs.add(resFileAuditID);
			}
			else if(actionTaken.equals(DlpEventReportConstants.FP_CB_ALLOW)
					|| actionTaken.equals(DlpEventReportConstants.FP_CB_BLOCK)
					|| actionTaken.equals(DlpEventReportConstants.FP_DC_ALLOW)
					|| actionTaken.equals(DlpEventReportConstants.FP_DC_BLOCK)) {
				falsePositiveEventsFileAuditIDs.add(resFileAuditID);
			}
		}
		catch(Exception e) {
			DLP_QUEUE_LOGGER.log(Level.SEVERE, "Exception occurred while adding file audit id for notification", e);
		}
	}	
}
