/*
 * Keys and coded values for DLP event reports. The String members name fields in event records,
 * such as file, device, mail, printer, match and user details, plus two table names and two column
 * names. The Long members are numeric codes for sources, channels, match types and actions.
 * Several codes repeat across groups, so a value only has meaning alongside the field it came
 * from. Two arrays collect the content and context match-reason keys, and an int array lists the
 * adaptive collection intervals.
 */
package com.me.smp.dlp.core.constants;

import java.util.ArrayList;
import java.util.Arrays;

public class DlpEventReportConstants {
	
	public static final String RESOURCE_ID = "resourceID";
	public static final String USER_LOGGED_IN = "userLoggedIn";
	public static final String EVENT_TYPE = "eventType";
	public static final String FILE_EVENT_INFO = "fileEventInfo";
	public static final String EXTERNAL_STORAGE_TRANSFER_INFO = "externalStorageTransferInfo";
	public static final String FILE_NETWORK_SHARE_INFO = "fileNetworkShareInfo";
	public static final String FILE_PRINT_INFO = "filePrintInfo";
	public static final String PRINTER_NAME = "printerName";
	public static final String FILE_UPLOAD_INFORMATION = "fileUploadInformation";
	public static final String MAIL_INFO = "mailInfo";
	public static final String FILE_RENAME_INFO = "fileRenameInfo";
	public static final String ACTION_TAKEN = "actionTaken";
	public static final String APPLICABLE_ACTION = "applicableAction";
	public static final String CUSTOM_JUSTIFICATION_INFO = "customJustificationInfo";
	/**
	 * This key is "justificationID", while JUSTIFICATIONID below is "justificationId". They differ
	 * only in case, so each reads a different field.
	 */
	public static final String JUSTIFICATION_ID = "justificationID";
	public static final String TIME_STAMP = "timestamp";
	public static final String FILE_NEW_NAME = "newName";
	public static final String FILE_OLD_NAME = "oldName";
	public static final String DEVICE_INFO = "deviceInfo";
	public static final String DEVICE_INSTANCE_PATH = "deviceInstancePath";
	public static final String DEVICE_INSTANCE_ID = "deviceInstanceId";
	public static final String PRINTER_TYPE = "printerType";
	public static final Long USB_PRINTER = 1L;
	public static final String FILE_PATH = "filePath";
	public static final String ACTIVE_TAB_URL = "activeTabUrl";
	public static final String TO_DOMAIN_NAME = "toDomainName";
	public static final String HOST_NAME = "hostname";
	public static final String APP = "App";
	public static final String ATTACHMENT_PATH = "attachmentsPath";
	public static final String BCC = "bcc";
	public static final String CC = "cc";
	public static final String SUBJECT = "subject";
	public static final String FROM = "from";
	public static final String TO = "to";
	public static final String BODY = "body";
	public static final String BODY_FORMAT = "bodyFormat";
	public static final String HTML_BODY = "htmlBody";
	public static final String RTF_BODY = "rtfBody";
	/**
	 * NON_WORK_DOMAINS and NONWORK_DOMAINS below hold the same string, so either one resolves the
	 * same key.
	 */
	public static final String NON_WORK_DOMAINS = "nonWorkDomains";
	public static final Long READ_BODY = 1L;
	public static final Long READ_HTML = 2L;
	public static final Long READ_RTF = 3L;
	public static final String NONWORK_DOMAINS = "nonWorkDomains";
	public static final String FILES_INFO = "filesInfo";
	public static final String FILE_CONTENT_INFO = "fileContentInfo";
	public static final String ABOUT_FILE = "aboutFile";
	public static final String FILE_FORMAT_HEADER = "fileFormatHeader";
	public static final String FILE_FORMAT_META = "fileFormatMeta";
	/**
	 * "allMatchedRules" and MATCHED_RULES' "matchedRules" are separate keys, not aliases.
	 */
	public static final String ALL_MATCH_RULES = "allMatchedRules";
	public static final String INTERRUPT_REASON = "interruptReason";
	public static final String LABEL_ID = "labelId";
	public static final String OCCURANCE_COUNT = "occurenceCount";
	public static final String TRIPLETS = "triplets";
	public static final String CATEGORY_ID = "categoryId";
	public static final String RULE_ID = "ruleId";
	public static final String TYPE_OF_MATCH = "typeOfMatch";
	public static final String RULES = "rules";
	public static final String FILE_CONTEXT_INFO = "fileContextInfo";
	public static final String NETWORK_SHARE_INFO = "networkTransferInfo";
	public static final String SOURCE_INFO = "sourceInfo";
	public static final String MATCH_REASON = "matchReason"; 
	public static final String DOWNLOAD_FILE = "downloadedFile";
	public static final String URL = "url";
	public static final String WORK_APP_FILE_CREATED_INFO = "workAppFileCreateInfo";
	public static final String APP_INFO = "appInfo";
	public static final String PRODUCT_NAME = "productName";
	public static final String EXTERNAL_STORAGE_COPY_INFO = "externalStorageCopyInfo";
	public static final String ATTACHMENT_DOWNLOADED_INFO = "attachmentDownloadInfo";
	public static final String FROM_ARP_NAME = "fromARPName";
	public static final String CONTEXT_MATCHES = "ContextMatches";
	public static final String FILE_EXTENSION_MATCH = "fileExtensionMatch";
	public static final String FILE_EXTENSION_TRIPLET = "fileExtensionMatchesTriplets";
	public static final String DOMAINS_MATCHED = "domainsMatched";
	/**
	 * The source codes 128, 256, 8192, 4096, 512, 1024, 16 and 64 are each a distinct power of
	 * two, so no two share a bit. Values above 127 lie outside the boxed Long cache, so compare
	 * them with equals or longValue rather than ==.
	 */
	public static final Long WORK_APPLICATION_SOURCE = 128L;
	public static final Long OUTLOOK_APPLICATION_SOURCE = 256L;
	public static final Long OUTLOOK_CLIPBOARD_SOURCE = 8192L;
	public static final Long WORK_DOMAIN_CLIPBOARD_SOURCE = 4096L;
	public static final Long NETWORK_SHARE_SOURCE = 512L;
	public static final Long WORK_DOMAIN_SOURCE = 1024L;
	public static final Long EXTENSION_MATCH = 16L;
	public static final Long PASSWORD_FILE_SOURCE = 64L;
	/**
	 * Channel IDs 1, 2, 4, 8, 16 and 64 are also single bits. However, 16, 64 and 8 coincide with
	 * EXTENSION_MATCH, PASSWORD_FILE_SOURCE and FILE_RENAME_MATCH, so the numbers alone do not
	 * tell which group a value belongs to.
	 */
	public static final Long EXTERNAL_STORAGE_ID = 1L;
	public static final Long NETWORK_SHARE_ID = 2L;
	public static final Long FILE_PRINT_ID = 4L;
	public static final Long WEB_UPLOAD_ID = 8L;
	public static final Long MAIL_UPLOAD_ID = 16L;
	public static final Long FILE_ACCESS_ID = 64L;
	/**
	 * CONTENT and CONTEXT are the bits 2 and 1, and BOTH at 3 equals 1 | 2.
	 */
	public static final Long CONTENT = 2L;
	public static final Long CONTEXT = 1L;
	public static final Long BOTH = 3L;
	public static final Long FILE_RENAME_MATCH = 8L;
	public static final String EMAIL_DLP = "isEmailDlpData";
	/**
	 * BLOCKED is a single code while ALLOWED is a list of two codes, 17 and 1. The list's contains
	 * uses Long.equals, so it matches only a Long argument and never an Integer 17.
	 */
	public static final Long BLOCKED = 0L;
	public static final ArrayList<Long> ALLOWED = new ArrayList<>(Arrays.asList(17L, 1L));
	public static final Long FP_CB_BLOCK = 4L;
	public static final Long FP_DC_BLOCK = 8L;
	public static final Long FP_CB_ALLOW = 7L;
	public static final Long FP_DC_ALLOW = 11L;
	public static final Long JUSTIFICATION = 3L;
	/**
	 * Ascending intervals in seconds, evaluated in int arithmetic from left to right: 60 × 60 × 3
	 * / 2 = 5400 (1.5 hours), then 10800, 21600, 43200 and 86400. The first value divides evenly,
	 * so no rounding occurs.
	 */
	public static final int[] ADAPTIVE_DATA_COLLECTION_INTERVALS = {1 * 60 * 60 * 3/2, 1 * 60 * 60 * 3, 1 * 60 * 60 * 3 * 2, 1 * 60 * 60 * 3 * 4, 1 * 60 * 60 * 24};
	public static final String ADAPTIVE_DATA_COLLECTION_INTERVALS_UOT = "seconds";
	public static final String ADAPTIVE_DATA_COLLECTION_INTERVALS_KEY = "adaptiveDataCollectionInterval";
	/**
	 * These four values use PascalCase and upper-case forms rather than the camelCase of the
	 * record keys.
	 */
	public static final String CUSTOMER_RESOURCE_COUNT_TABLE = "CustomerResourceCountTable";
	public static final String CUSTOMER_EVENT_COUNT_TABLE = "CustomerEventCountTable";
	public static final String EVENT_COUNT_COLUMN = "EVENT_COUNT";
	public static final String RESOUCE_COUNT_COLUMN = "RESOURCE_COUNT";
	public static final String EVENT_LIST = "eventList";
	public static final String EVENT_DATA = "eventData";
	public static final String DOCUMENT_NAME = "documentName";
	public static final String ATTACHMENTS = "attachments";
	public static final String POLICY_DETAILS = "policyDetails";
	public static final String JUSTIFICATIONID = "justificationId";
	public static final String USER_DETAILS = "userDetails";
	public static final String USER_NAME = "userName";
	public static final String EXE_PATH = "exePath";
	public static final String NAME = "name";
	public static final String SENSITIVE_DATA_MATCHED = "sensitiveDataMatched";
	public static final String META_DATA = "metaData";
	public static final String LOCATION = "location";
	public static final String FILE_EXTENSION_IN_HEADER = "fileExtensionInHeader";
	public static final String FILE_EXTENSION_IN_NAME = "fileExtensionInName";
	public static final String CLASSIFICATION = "classification";
	public static final String CONTENT_MATCH = "contentMatch";
	public static final String CONTEXT_MATCH = "contextMatch";
	public static final String MATCHED_RULES = "matchedRules";
	public static final String FILE_DETAILS = "fileDetails";
	/**
	 * Three content match-reason keys in a fixed order: regex at index 0, keyword at 1 and
	 * fingerprint at 2.
	 */
	public static final String[] CONTENT_MATCH_REASONS = new String[] {"regexMatches", "keywordMatches", "fingerprintMatches"};
	public static final String MATCHED_COUNT = "matchCount";
	public static final String MATCH_PERCENTAGE = "matchPercentage";
	public static final String RULE_IDS = "ruleIds";
	public static final String DOMAINS = "domains";
	public static final String EXTENSION_MATCH_KEY = "extensionMatch";
	public static final String WORK_APPLICATION = "workApplication";
	public static final String EMAIL_DOWNLOAD = "emailDownload";
	public static final String WEB_DOWNLOAD = "webDownload";
	public static final String ATTRIBUTE_MATCH = "attributeMatch";
	/**
	 * Built from the five keys declared just above. Those are compile-time constants, so the array
	 * holds their values, and changing any of those values changes the array too.
	 */
	public static final String[] CONTEXT_MATCH_REASONS = new String[] {EXTENSION_MATCH_KEY, WORK_APPLICATION, EMAIL_DOWNLOAD, WEB_DOWNLOAD, ATTRIBUTE_MATCH};
}
