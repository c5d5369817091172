/*
 * Gathers the DLP add-on's shared constants: string keys, scheduler task names, archive and
 * executable names, numeric codes for modules, statuses, rule types and action types, and a few
 * lookup tables. String and primitive int fields are compile-time constants that the compiler
 * copies into callers. The Integer, Long, array, List and HashMap fields are read from this class
 * at run time, and their initialisers run once, when the class is first initialised. Several
 * numeric codes share a value within a group, and many keys repeat ones in DlpAgentJSONConstants
 * as separate declarations.
 */
package com.me.smp.dlp.core.constants;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class DlpConstants {

	public static final String CUSTOMER_ID					  = "customerID";

	public static final String DLP_POLICY                     = "DataLossPrevention";
	public static final int DLP_APPLY_TYPE				      = 2;
	public static final Integer [] DLP_SUPPORTED_PLATFORM     = new Integer [] {1}; // for Now Windows
	public static final String AGENT_FOLDER                   = "agent";
	public static final String DLP_DEPENDENCIES_32            = "DlpDependencies32.zip";
	public static final String DLP_COMPONENT_32               = "DlpComponent32.zip";
	public static final String DLP_COMPONENT_64               = "DlpComponent64.zip";
	public static final String DLP_COMMON_COMPONENTS          = "DlpCommonComponents.zip";
	public static final String DLP_COMPONENT_CONF_KEY         = "dlpcomponentversion";
	/**
	 * The onboarding flag names are upper-case words without separators, unlike the camelCase keys
	 * elsewhere in the class, so any comparison must use exactly this form.
	 */
	public static final String DLP_USER_ONBOARDED             = "DLPUSERONBOARDED";
	public static final String	DLP_USER_DG_CREATED 		  = "DLPUSERDGCREATED";
	public static final String DLP_USER_POLICY_DEPLOYED		  = "DLPUSERPOLICYDEPLOYED";
	public static final String	DLP_USER_POLICY_TUNED 		  = "DLPUSERPOLICYTUNED";
	public static final String DLP_NEW_PRODUCT_ONBOARD        = "DLPNEWPRODUCTONBOARD";
	public static final String DLP_ADDON_NAME                 = "EndpointDLP";
	/**
	 * ENABLED_FOR_SPECIFIC_RESOURCE, ENABLE and DISABLE are boxed Integers 2, 1 and 0; boxed
	 * fields are not compile-time constants, so they cannot serve as switch case labels and are
	 * read from this class at run time.
	 */
	public static final Integer ENABLED_FOR_SPECIFIC_RESOURCE = 2;
	public static final Integer ENABLE                        = 1;
	public static final Integer DISABLE                       = 0;
	
	public static final String CHECKSUM_VAL                   = "checksum_value";
	public static final String CHECKSUM_VAL_64                = "checksum_value64";
	public static final String CHECKSUM_VAL_COMMON            = "common_components_checksum";
	public static final String DLP_DEPENDENCIES_CHECKSUM      = "dlpdependencies_checksum";
	public static final String COMPONENT_VERSION              = "component_version";
	
	//UM DMAPP
	public static final String DLP_READ                       = "DLP_Read";
	public static final String DLP_WRITE                      = "DLP_Write";
	public static final String DLP_ADMIN                      = "DLP_Admin";
	public static final String DLP_DMAPP_NAME                 = "DLP"; //No I18N
	
	public static final String DLPLOGGER                      = "DlpAddonLogger";
	public static final String ENABLE_DLP_ADDON               = "enabledlpaddon";
	public static final String DLP_ADDON_STATUS_CHANGE        = "dlpAddonStatusChange";
	public static final String DLP_ADDON_STATUS               = "dlpAddonStatus";
	public static final String POPULATE_DLP_RULE_DATA         = "populateDlpRuleData";
	public static final String DISABLE_DLP_ADDON              = "disableDlpAddon";
	public static final String ENABLE_DLP_PROMOTION           = "enableDlpPromotion";
	public static final String REGENERATE_DLP_POLICY_JSON     = "regnrtDLPPolicyJson";
	public static final String REGENERATE_BOUNDARY_JSON       = "regnrtBoundaryJson";
	public static final String REGENERATE_GLOBAL_META         = "regenerateGlobalMeta";
	public static final String CUSTOM_GROUP_NAME              = "customGroupName";
	public static final String CUSTOM_GROUP_ID                = "customGroupID";
	
	/**
	 * ALL_CG, DLP_ASSOCIATED_CG and DLP_UNASSOCIATED_CG are the Integer codes 0, 1 and 2.
	 */
	public static final Integer ALL_CG                        = 0;
	public static final Integer DLP_ASSOCIATED_CG             = 1;
	public static final Integer DLP_UNASSOCIATED_CG           = 2;
	
	/**
	 * START_INDEX and LIMIT are both the primitive int 0, so the compiler inlines them into
	 * callers.
	 */
	public static final int START_INDEX                       = 0;
	public static final int LIMIT                             = 0;
	/**
	 * The key text "platFormID" has an upper-case F inside it and must be matched exactly as
	 * written.
	 */
	public static final String PLATFORM_ID                    = "platFormID";
	
	public static final String CONFIG_TYPE                    = "CONFIG_TYPE";
	public static final String SELECTED_CG_LIST               = "selectedCGList";
	public static final String DLP_APPLY_POLICY_TASK          = "DLPApplyPolicyTask";
	@Deprecated
	public static final String DLP_EVENT_REPORT_UPDATE        = "DLPEventReportUpdate";
	public static final String DLP_POLICY_STATUS_UPDATOR      = "DLPPolicyStatusUpdateTask";
	public static final String DLP_EVENT_REPORT_CLEANUP       = "DLPEventReportCleanUp";
	public static final String DLP_UNASSOCIATED_FILE_CLEANUP  = "CleanUntrackedDLPFiles";
	public static final String DLP_CRAWLER_SYNC_TASK          = "DataClassificationRepoCRSSyncScheduler";
	public static final String DLP_EVENT_COLLECTION_INTERVAL_UPDATE = "DLPEventCollectionIntervalUpdate";
	
	/**
	 * Lists five of the task-name constants above, in this order. DLP_APPLY_POLICY_TASK and the
	 * deprecated DLP_EVENT_REPORT_UPDATE are left out, so any loop over this array never reaches
	 * them.
	 */
	public static final String[] SCHEDULE_TASKS               = {DLP_POLICY_STATUS_UPDATOR, DLP_EVENT_REPORT_CLEANUP, DLP_UNASSOCIATED_FILE_CLEANUP,DLP_CRAWLER_SYNC_TASK,DLP_EVENT_COLLECTION_INTERVAL_UPDATE};
	public static final String TASK_NAME                      = "taskName";
	public static final String SCHEDULER_TIME                 = "schedulerTime";
	public static final String POOL_NAME                      = "poolName";
	public static final String RESOURCE_ID                    = "resourceID";
	public static final String INVOKED_BY                     = "invokedBy";
	
	/**
	 * Type of protection modules. 
	 */
	public static final int CORP_BOUNDARY_MODULE              = 0;
	public static final int DATA_GROUP_MODULE                 = 1;
	public static final int FALSE_POSITIVE_MODULE             = 2;
	
	public static final String LABEL_ID                       = "labelID";
	public static final String LABEL_NAME        			  = "labelName";
	public static final String FILE_SIZE_LIMIT                = "fileSizeLimit";
	public static final String FINGERPRINT_SIZE_LIMIT         = "fingerPrintFileSizeLimit";
	public static final String FILE_LAYER_COUNT               = "compressedFileLayerCount";
	public static final String LABEL_INFO                     = "labelInfo";
	public static final String JUSTIFICATION_INFO             = "justificationInfo";
	public static final String FILE_SHADOW_MAX_COUNT          = "filePrintShadowingMaxFileCount";
	public static final String EVENT_POST_TIME_PERIOD         = "eventDataTimePeriod";
	public static final String AGENT_SCAN_DELAY_INTERVAL      = "delayInterval";
	public static final String DEPENDENCIES                   = "dependencies";
	public static final String DAYS_TO_RETAIN                 = "daysToRetain";
	public static final String	ONDEMAND_POLICY_KEY 		  = "ondemanddeployment";
	public static final String DLP_ALLOWED_KEY                = "dlpaddonallowed";
	public static final String INSTALL_BROWSER_EXT            = "installBrowserExt";
	public static final String EMAIL_AUDIT_CONSENT            = "emailAuditConsent";
	
	/**
	 * Bookmark status
	 */
	public static final int BJ_INACTIVE                       =  0;
	public static final int BJ_ACTIVE                         =  1;
	public static final int BJ_DELETED                        =  1;
	public static final int BJ_NOT_DELETED                    =  0;
	
	/**
	 * NAME_UPDATE and STATUS_UPDATE are distinct ints 0 and 1.
	 */
	public static final int NAME_UPDATE                       = 0;
	public static final int STATUS_UPDATE                     = 1;
	
	public static final String WINDOWS_CUSTOM_APPS_POPULATED     = "WINDOWS_CUSTOM_APPS_POPULATED";
	/**
	 * Arrays.asList returns a fixed-size list, so set works but add or remove throws
	 * UnsupportedOperationException. Its two names are exactly the keys of
	 * WINDOWS_CUSTOM_APP_EXES, so any name taken from this list finds its executable there only
	 * while both are kept with the same entries.
	 */
	public static final List<String> WINDOWS_CUSTOM_APPS         = Arrays.asList("Notepad","Windows Wordpad Application");
	/**
	 * Double-brace initialisation creates an anonymous HashMap subclass whose instance initialiser
	 * runs the puts; being a HashMap, its iteration order does not follow the order of the puts.
	 */
	public static final HashMap<String, String> WINDOWS_CUSTOM_APP_EXES = new HashMap<String, String> (){{
		put("Notepad","notepad.exe");
		put("Windows Wordpad Application","wordpad.exe");
			}};
	/**
	 * The keys are written as literals equal to MICROSOFT_EDGE, GOOGLE_CHROME and FIREFOX, not as
	 * references to those constants, so a change to their text leaves these keys as they are.
	 * BROWSERS_NAME_LIST holds the same three names in a different order.
	 */
	public static final HashMap<String, String> BROWSER_EXES = new HashMap<String, String> (){{
		put("Microsoft Edge","msedge.exe");
		put("Google Chrome","chrome.exe");
		put("Firefox", "firefox.exe");
			}};
	/**
	 * Maps six boundary IDs from DlpFalsePositiveConstants to five labels, because both printer
	 * IDs yield "File Printing". The keys are Long, so a lookup must pass a Long; passing an int
	 * boxes it to Integer, which never equals a Long key, and get then returns null. If two of
	 * those IDs held the same value, the later put would replace the earlier one.
	 */
	public static final HashMap<Long, String> BOUNDARY_TYPE = new HashMap<Long, String>(){{    
		put(DlpFalsePositiveConstants.CB_WEB_DOMAIN_ID,"File Upload");
		put(DlpFalsePositiveConstants.CB_DEVICE_ID,"File Transfer");
		put(DlpFalsePositiveConstants.CB_NET_PRINTER_ID,"File Printing");
		put(DlpFalsePositiveConstants.CB_USB_PRINTER_ID,"File Printing");
		put(DlpFalsePositiveConstants.CB_EMAIL_ID,"Email Upload");
		put(DlpFalsePositiveConstants.CB_ENTERPRISE_APP_ID,"File Access");
		}};
	
		
	/**
	 * Uses the same six keys as BOUNDARY_TYPE and groups them the same way: web domain 0, device
	 * 1, both printers 2, email 3 and enterprise app 4. Keys that share a label there share a code
	 * here.
	 */
	public static final HashMap<Long, Integer> BOUNDARY_TYPE_TO_ACTION = new HashMap<Long, Integer>(){{    
		put(DlpFalsePositiveConstants.CB_WEB_DOMAIN_ID,0);
		put(DlpFalsePositiveConstants.CB_DEVICE_ID,1);
		put(DlpFalsePositiveConstants.CB_NET_PRINTER_ID,2);
		put(DlpFalsePositiveConstants.CB_USB_PRINTER_ID,2);
		put(DlpFalsePositiveConstants.CB_EMAIL_ID,3);
		put(DlpFalsePositiveConstants.CB_ENTERPRISE_APP_ID,4);
		}};
	
	public static final String CDROM                          = "CDROM";
	public static final String DISKDRIVE                      = "DiskDrive";
	public static final String PRINTER                        = "Printer";
	/**
	 * CDROM_TYPEID is 4, DISKDRIVE_TYPEID 5 and PRINTER_TYPEID 37. DLPDEVICES holds only the last
	 * two, so a membership check against that array never matches type 4.
	 */
	public static final Long CDROM_TYPEID                     = 4L;
	public static final Long DISKDRIVE_TYPEID                 = 5L;
	public static final Long PRINTER_TYPEID                   = 37L;	
	public static final Long [] DLPDEVICES                    = {DISKDRIVE_TYPEID,PRINTER_TYPEID};
	
	public static final String MICROSOFT_OUTLOOK              = "Microsoft Outlook";
	public static final String MICROSOFT_EDGE                 = "Microsoft Edge";
	public static final String GOOGLE_CHROME                  = "Google Chrome";
	public static final String FIREFOX                        = "Firefox";
	/**
	 * A fixed-size Arrays.asList list in the order Chrome, Firefox, Edge; that order differs from
	 * the order of the constants declared just above.
	 */
	public static final List<String> BROWSERS_NAME_LIST       = Arrays.asList(GOOGLE_CHROME, FIREFOX, MICROSOFT_EDGE);
	
	public static final String BROWSERS                       = "Browsers";
    public static final String APPS                           = "Apps";
    public static final String STOREAPPS                      = "Store Apps";
    
    //Product map
	
	public static final String BOUNDARY_ID                    = "boundaryID";
	public static final String BOUNDARY_NAME                  = "boundaryName";
	
	/**
	 * These email, web-domain, work-app, product, printer and device keys repeat values from
	 * DlpAgentJSONConstants as separate declarations. For example, WEB_DOMAINS here equals its
	 * WEB_DOMAIN, and DEVICES equals its EXTERNAL_STORAGE_DEVICE.
	 */
	public static final String EMAIL_CLIENT                   = "emailClient";
	public static final String EMAIL_DOMAIN_ID                = "emailDomainID";
	public static final String EMAIL_DOMAIN                   = "emailDomains";
	public static final String EMAIL_DOMAIN_NAME              = "emailDomainName";
	

	
	public static final String WEB_DOMAINS                    = "webDomains";
	public static final String WEB_DOMAIN_ID                  = "webDomainID";                         
	public static final String WEB_DOMAIN_NAME                = "webDomainName";    
	                                                            
	public static final String WORK_APPS                      = "workApplications";                                          
	@Deprecated
	public static final String PRODUCT_ID                     = "productID";                                          
	public static final String PRODUCT_NAME                   = "productName";
	public static final String UNCLASSIFIED_VENDOR            = "Unclassified Vendor(s)";
	
	public static final String NETWORK_PRINTERS               = "networkPrinters";                                                                                                  
	public static final String USB_PRINTERS                   = "usbPrinters";
	public static final String PRINTER_ID                     = "printerID";
	public static final String PRINTER_NAME                   = "printerName";
	
	//watermark
	public static final String WATERMARK_SETTING              = "watermarkSettings";
	public static final String ENABLE_WATERMARK               = "enableWatermark";
	public static final String TEXT                           = "text";
	public static final String FONT_FAMILY                    = "fontFamily";
	public static final String FONT_SIZE                      = "fontSize";
	public static final String BOLD                           = "bold";
	public static final String ITALIC                         = "italic";
	public static final String UNDERLINE                      = "underline";
	public static final String STRIKE_THROUGH                 = "strikethrough";
	public static final String FONT_COLOR                     = "fontColor";
	public static final String TRANSPARENCY                   = "transparency";
	public static final String POSITION                       = "position";
	public static final String ANGLE                          = "angle";
	
	
	//external storage devices
	public static final String DEVICES                        = "externalStorageDevices";
	public static final String DEVICE_INSTANCE_ID             = "deviceInstanceID";
	public static final String DEVICE_INSTANCE_PATH           = "deviceInstancePath";
	public static final String DEVICE_TYPE_ID                 = "deviceTypeID";
	
	
	
	/**
	 * Holds the same text as MICROSOFT_OUTLOOK, so String.equals finds either constant equal to
	 * the other's value.
	 */
	public static final String OUTLOOK                        = "Microsoft Outlook";
	
	//Rule-Category Report
	public static final int REGEX_SUBRULE_TYPE                = 1;
	public static final int KEYWORD_SUBRULE_TYPE              = 2;
	public static final int FINGERPRINT_SUBRULE_TYPE          = 3;
	public static final int FILE_EXTENSION_SUBRULE_TYPE       = 4;
	public static final int DICTIONARY_WORD_SUBRULE_TYPE      = 5;
	
	//Fingerprint binary
	public static final String BINARY_HASH                    = "FingerprintHashfileGen.exe";
	
	//Subrule label ID
	public static final Integer SENSITIVE_LABEL_ID            = 1;
	
	//Rule type
	public static final Integer CUSTOM_RULE_TYPE              = 1;
	/**
	 * CUSTOM_RULE_TYPE is 1 and PRE_DEFINED_RULE_TYPE is 0. USER_DEFINED_CLASS (100) and
	 * USER_DEFINED_LIMIT (1000001) are Long objects, so they compare by value only through equals
	 * or after unboxing.
	 */
	public static final Integer PRE_DEFINED_RULE_TYPE         = 0;
	public static final Long USER_DEFINED_CLASS               = 100L;
	public static final Long USER_DEFINED_LIMIT               = 1000001L;
	
	// Data Classifications
	public static final String DATA_CLASS                     = "dataClasses";
	public static final String DLP_COUNTRIES                  = "countries";
	public static final String DATA_CATEGORIES                = "dataCategories";
	public static final String DATA_RULES                     = "dataRules";
	public static final String DATA_GROUP_SUMMARY             = "dataGroupSummary";
	public static final String DATA_SUB_RULE_ID               = "DATASUB_RULE_ID";
	public static final String DATARULE_ID                    = "DATARULE_ID";
	public static final String CUSTOM_CATEGORY                = "Custom Rules";
	/**
	 * Computed as 1048576 times 10L. The long operand makes the product a long, 10,485,760 (ten
	 * times 2^20), which is then boxed to Long.
	 */
	public static final Long KEYWORD_FILE_LIMIT               = 1048576*10L;
	
	public static final String DATA_GROUP_ID                  = "dataGroupID";
	
	public static final String SCREEN_CAPTURE                 = "screenCapture";
	public static final String WEB_UPLOAD                     = "webUpload";
	public static final String NETWORK_SHARE                  = "networkShare";
	public static final String USB_TRANSFER                   = "usbTransfer";
	public static final String FILE_PRINT                     = "filePrint";
	public static final String FILE_ACCESS                    = "fileAccess";
	public static final String COPY_PASTE                     = "copyPaste";
	public static final String NATIVE_EMAIL                   = "nativeEmail";
	
	//Action Type
	public static final Long ALLOW_WITHIN_BOUNDARY_ID         = 6L;
	public static final Long BLOCK_WITH_OVERRIDE_ID           = 7L;
	public static final Long BLOCK_ID                         = 2L;
	public static final Long NOCHANGE_ID                      = 9L;
	public static final Long ALLOW                            = 9L;
	public static final Long AUDIT_ONLY                       = 8L;
	public static final Long BLOCK_WITHIN_BOUNDARY_ID         = 3L;
	public static final Long NO_ACTION_ID                     = 10L;
	
	//Constants for EDM UI
	public static final String POLICY_ID                      = "policyID";
	public static final String POLICY_IDS                     = "policyIDs";
	public static final String POLICY_SETTINGS                = "policySettings";
	public static final String AUTOCLASSIFYLABELID            = "autoClassificationLabelID";
	public static final String AUTO_OVERRIDE                  = "overRideIfFalsePositive";
	public static final String AUTO_CLASSIFY                  = "autoClassifyBoundaryData";
	public static final String EXTENSION_BASE_CONTENTSCAN     = "extensionBasedContentScan";
	public static final String EXTENTS_FOR_SCAN               = "extensionsToPerformContentScan";
	public static final String UNIDENTIFIED_FILE_FORMAT_LABELID= "unIdentifiedFileFormatsLabelID";
	public static final String FIRST_POLICY_CREATION_TIME     = "fistPolicyCreationTime";
	public static final String LIMIT_REACHED_DAY_COUNT        = "limitReachedDayCount";
	public static final String EXTENSION_ID                   = "extensionID";
	public static final String EXTENSION_VAL                  = "extensionValue";
	/**
	 * SUPPORTED and NOT_SUPPORTED are the boxed Integers 1 and 0.
	 */
	public static final Integer SUPPORTED                     = 1;
	public static final Integer NOT_SUPPORTED                 = 0;
	
	//Policy Distribution
	 public static final String CORPORATE_BOUNDARY_DATA       = "corporateBoundaryData";
	 public static final String CORPORATE_BOUNDARY_PATH       = "corporateBoundaryPath";
	 public static final String CORPORATE_BOUNDARY            = "corporateBoundary";
	 public static final String LEAK_PREVENTION_DATA          = "leakPreventionData";
	 public static final String LEAK_PREVENTION_PATH          = "leakPreventionPath";
	 public static final String LEAK_PREVENTION               = "leakPrevention";
	 public static final String DATA_GROUP_DATA               = "dataGroupData";
	 public static final String DATA_GROUP_PATH               = "dataGroupPath";
	 public static final String DATA_GROUPS                   = "dataGroups";
	 public static final String FILENAME                      = "fileName";
	 public static final String VERSION                       = "version";
	 public static final String POLICY_META_FILE              = "policyMetaFile";
	 public static final String COLLECTION_ID                 = "collectionId";
	 public static final String COLLECTION_IDS                = "collectionIds";
	 public static final Integer MAX_EVENT_LIMIT              = 1000000;
	
	 /**
	  * DEPLOY and DEPLOY_IMMEDIATELY are distinct primitive ints 1 and 2, so they can be case
	  * labels.
	  */
	 public static final int DEPLOY = 1;
	 public static final int DEPLOY_IMMEDIATELY = 2;
	 public static final String REMARKS = "remarks";
	 /**
	  * ALLOWED is the Long 1, distinct from the action ID ALLOW, which is 9.
	  */
	 public static final Long ALLOWED = 1L;
	 public static final String ACTION_NAME = "actionName";
	 public static final String IS_ALLOWED = "isAllowed";
	 
	 //PII Protection
	 
	 public static final Integer FINGERPRINT_GROUP_ID = 1;
	 public static final Integer KEYWORD_GROUP_ID     = 2;
	 
	 public static final int NO_PII_PROTECTION        = 0;
	 public static final int MASK_PII_DATA            = 1;
	 
	 
	 //filters
	 public static final String REGEX_LIST            = "regexList";
	 public static final String EXTENSION_LIST        = "extensionList";
	 public static final String CASE_SENSITIVE        = "caseSensitive";
	 
	 //file Location
	 
	 public static final String FILE_LOCATION         = "fileLocation";
	 
	 //Event Report Constants
	 
	 public static final String DASHBOARD_DAY_LIMIT   = "dashboarddaylimit";
	 /**
	  * 86,400,000 equals 24 × 60 × 60 × 1000, written with L so it is a long boxed to Long; for
	  * example, seven days is 7 × 86,400,000 = 604,800,000.
	  */
	 public static final Long ONE_DAY_MILLI_SECONDS   = 86400000L;
	 
	 //Filters
	 public static final String RULE_CLASS_FILTER          = "ruleclass";
	 public static final String JUSTIFICATION_MSG_FILTER   = "justificationmsg";
	 public static final String BOUNDARY_TYPE_FILTER       = "boundarytype";
	 public static final String ACTION_FILTER_FILTER       = "actionfilter";
	 
	 
	public static final int PRODUCT_DETAILS_RULE          = 2;
	public static final String IS_IMMEDIATE               = "isImmediate";
	public static final String LOGIN_ID					  = "loginID";
	/**
	 * FIRST_RECORD is 1 while START_INDEX above is 0; the two are separate constants, and neither
	 * is defined from the other.
	 */
	public static final int FIRST_RECORD = 1;
	}
