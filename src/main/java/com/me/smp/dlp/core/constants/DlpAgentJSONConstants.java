/*
 * Declares the string keys for DLP scan data, event data, policy settings, boundary data, browser
 * restrictions, report settings and per-channel event counts, grouped under comment headers. The
 * class has no behaviour of its own. Each value is a String literal, so the Java compiler copies
 * it into every class that reads it, and a changed value reaches callers only after they are
 * recompiled. Many values repeat ones in DlpConstants as separate declarations, so editing one
 * class leaves the other unchanged.
 */
package com.me.smp.dlp.core.constants;

public class DlpAgentJSONConstants {
	/**
	 * The first ten keys are lower-case and hyphen-separated, unlike the camelCase keys that
	 * follow; any lookup by these strings must match case and hyphens exactly.
	 */
	public static final String DLP_SCAN_DATA                     = "dlp-scan-data";
	public static final String DLP_IMMEDIATE_SCAN_DATA           = "dlp-immediate-scan-data";
	public static final String DLP_FILE_ACCESS_SCAN_DATA         = "dlp-file-access-scan-data"; 
	public static final String DLP_EVENT_DATA                    = "dlp-event-data";
	public static final String DLP_IMMEDIATE_EVENT_DATA          = "dlp-immediate-event-data";
	public static final String DLP_FILE_ACCESS_EVENT_DATA        = "dlp-file-access-event-data";          //No I18N
	public static final String AGENT_CONT_DIST_DATA              = "content-distribution-data";
	public static final String DLP_RESOURCE_POLICY_STATUS_DATA   = "dlp-resource-policy-status";          //No I18N
	public static final String DLP_RESOURCE_POLICY_DELETE_DATA   = "dlp-resource-policy-delete";          //No I18N
	public static final String DLP_EVENT_METRACK_DATA            = "dlp-event-metrack-data";              //No I18N

	/**
	 * Holds the same text as DlpConstants.RESOURCE_ID but is declared separately;
	 * EVENT_RESOURCE_ID at the end of this class holds "ResourceId", which differs only in case,
	 * and string keys match case-sensitively.
	 */
	public static final String RESOURCE_ID                       = "resourceID";
	public static final String POLICYLOADEDINFO                  = "policyLoadedInfo"; 
	/**
	 * POLICYID holds "policyID", the same text as DlpConstants.POLICY_ID, while POLICY_ID here
	 * holds "policy_id"; the two names differ only by an underscore, so choosing the wrong one
	 * yields a different key.
	 */
	public static final String POLICYID                          = "policyID";                            //No I18N
	public static final String POLICY_ID                         = "policy_id";                           //No I18N


	/**
	 * Snake_case like POLICY_ID above, not camelCase like POLICYID.
	 */
	public static final String POLICY_MODIFIED_TIME              = "policy_modified_time";                //No I18N

	/*
	 *  Policy settings
	 */
	public static final String DLP_LEAK_PREVENTION_DATA          = "dlpLeakPreventRules";
	/**
	 * The eight channel keys from COPY_PASTE through WEB_UPLOAD have identical values in
	 * DlpConstants, and DATA_GROUP here holds the same "dataGroups" as DlpConstants.DATA_GROUPS.
	 */
	public static final String COPY_PASTE                        = "copyPaste";
	public static final String FILE_PRINT                        = "filePrint";
	public static final String NETWORK_SHARE                     = "networkShare";
	public static final String SCREEN_CAPTURE                    = "screenCapture";
	public static final String NATIVE_EMAIL                      = "nativeEmail";
	public static final String USB_TRANSFER                      = "usbTransfer";
	public static final String FILE_ACCESS                       = "fileAccess";
	public static final String WEB_UPLOAD                        = "webUpload";
	public static final String DATA_GROUP                        = "dataGroups";
	public static final String CLASSIFICATION_GROUPS             = "classificationGroups";
	
	
	/*
	 *  Agent JSON constants
	 */

	public static final String CATEGORY                          = "category";
	public static final String CATEGORY_ID                       = "categoryID";
	public static final String CATEGORY_RULES                    = "categoryRules";
	public static final String RULE_ID                           = "ruleID";
	@Deprecated
	public static final String PRODUCT_ID                        = "productID";
	public static final String PRODUCT_NAME                      = "productName";
	public static final String WORK_APPLICATION                  = "workApplications";
	public static final String WEB_DOMAIN_ID                     = "webDomainID";
	public static final String WEB_DOMAIN                        = "webDomains";
	public static final String PRINTER_ID                        = "printerID";
	public static final String EXTENSION_ID                      = "extensionID";
	
	public static final String EMAIL_DOMAIN_ID                   = "emailDomainID"; 
	public static final String USB_PRINTERS                      = "usbPrinters";
	public static final String NETWORK_PRINTERS                  = "networkPrinters";
	public static final String DEVICE_INSTANCE_ID                = "deviceInstanceID";
	public static final String EXTERNAL_STORAGE_DEVICE           = "externalStorageDevices";
	

	
	public static final String EMAIL_DOMAIN                      = "emailDomains";
	public static final String EMAIL_CLIENT                      = "emailClient";
	
	//Boundary
	public static final String DLP_BOUNDARY                      = "dlpBoundary";

	//Settings
	public static final String POLICY_SETTING                    = "policySettings";
	/**
	 * OVERRIDE_FALSE_POSITIVE, AUTOCLASSIFY_BOUNDARY_DATA and, below, EXTENSION_FOR_CONTENT_SCAN
	 * hold the same text as DlpConstants.AUTO_OVERRIDE, AUTO_CLASSIFY and EXTENTS_FOR_SCAN;
	 * POLICY_SETTING likewise equals DlpConstants.POLICY_SETTINGS.
	 */
	public static final String OVERRIDE_FALSE_POSITIVE           = "overRideIfFalsePositive";	
	public static final String AUTOCLASSIFY_BOUNDARY_DATA        = "autoClassifyBoundaryData";	
	public static final String FILE_NAME_REGEX                   = "fileNameRegex";
	public static final String REGEX_ID                          = "regexID";

	//Browser Restriction Settings
	public static final String PREVIEW_PANE_RESTRICTION          = "blockPreviewPane";
	public static final String GUEST_BROWSER_RESTRICTION         = "blockGuestBrowser";
	public static final String INCOGNITO_BROWSER_RESTRICTION     = "blockIncognitoBrowser";
	public static final String CLIPBOARD_RESTRICTION             = "enableClipboardRestriction";
	
	//Web Upload Setting
	public static final String PASSWORD_FILE_RESTRICTION         = "autoClassifyPasswordFiles";
	public static final String EXTENSION_FOR_CONTENT_SCAN        = "extensionsToPerformContentScan";
	//Report Settings
	public static final String KEY_IS_REPORT_ENABLED = "is_report_enabled";
	public static final String KEY_DATA_COLLECTION_INTERVAL = "data_collection_interval";
	public static final String SECONDS = "seconds";
	public static final String HOURS = "hours";
	public static final String DAYS = "days";

	//MetraX (DC-agent) Event Constants
	public static final String IMMEDIATE_POST_COUNT  = "ImmediatePostCount";
	//File Access
	public static final String FILE_ACCESS_ALLOWED_COUNT = "FileAccessAllowedCount";
	public static final String FILE_ACCESS_BLOCKED_COUNT = "FileAccessBlockedCount";
	public static final String FILE_ACCESS_INSIDE_BOUNDARY_EVENT  = "FileAccessInsideBoundaryEvent"; 
	//File Upload
	public static final String FILE_UPLOAD_ALLOWED_COUNT = "FileUploadAllowedCount";
	public static final String FILE_UPLOAD_BLOCKED_COUNT = "FileUploadBlockedCount";
	public static final String FILE_UPLOAD_INSIDE_BOUNDARY_EVENT  = "FileUploadInsideBoundaryEvent";
	//Email Upload
	public static final String EMAIL_ALLOWED_COUNT = "EmailAllowedCount";
	public static final String EMAIL_BLOCKED_COUNT = "EmailBlockedCount";
	public static final String EMAIL_INSIDE_BOUNDARY_EVENT  = "EmailInsideBoundaryEvent"; 
	//Data Printing
	public static final String PRINTING_ALLOWED_COUNT = "PrinterAllowedCount";
	public static final String PRINTING_BLOCKED_COUNT = "PrinterBlockedCount";
	public static final String PRINTING_INSIDE_BOUNDARY_EVENT  = "PrintingInsideBoundaryEvent";
	//External Storage
	public static final String EXTERNAL_STORAGE_ALLOWED_COUNT = "ExternalStorageAllowedCount";
	public static final String EXTERNAL_STORAGE_BLOCKED_COUNT = "ExternalStorageBlockedCount";
	public static final String EXTERNAL_STORAGE_INSIDE_BOUNDARY_EVENT  = "ExternalStorageInsideBoundaryEvent"; 
	// File Access Archive
	public static final String FILE_ACCESS_ARCHIVE_FILE_COUNT  = "FileAccessArchiveFileCount"; 
	// Audit Event Archive
	public static final String AUDIT_EVENT_ARCHIVE_FILE_COUNT  = "AuditEventArchiveFileCount";
	
	/**
	 * Differs from RESOURCE_ID only in letter case, so each key matches only the spelling it
	 * holds.
	 */
	public static final String EVENT_RESOURCE_ID               = "ResourceId";


}
