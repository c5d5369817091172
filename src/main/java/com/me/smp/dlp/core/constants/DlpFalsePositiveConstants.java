/*
 * Codes, key prefixes and labels for false-positive handling: status codes, action codes,
 * corporate boundary IDs, channel numbers, class IDs, severity names and display labels. Several
 * groups reuse the same small numbers, so a value must be read against the group it came from.
 */
package com.me.smp.dlp.core.constants;

import java.util.ArrayList;
import java.util.Arrays;

public class DlpFalsePositiveConstants {

	/**
	 * Each prefix ends in an underscore so that an appended suffix stays separated. FP_USER is
	 * itself a prefix of the other two, so a startsWith check on FP_USER also matches their keys.
	 */
	public static final String FP_USER = "FP_USER_";
	public static final String FP_USER_CB_INFO = "FP_USER_CB_INFO_";
	public static final String FP_USER_DC_INFO = "FP_USER_DC_INFO_";
	public static final Long SELF_OVERRIDDEN = 0L;
	public static final Long APPROVAL_PENDING = 1L;
	public static final Long APPROVED_ACTION = 3L;
	public static final Long RULE_TUNED = 5L;
	public static final Long DEPLOYMENT_TUNED = 6L;
	public static final Long IGNORED_ACTION = 2L;
	public static final Long REPORT_DCME = 4L;
	public static final Long REMOVE_RULE = 7L;
	public static final Long POLICY_OR_RESOURCE_REMOVED = 99L;
	/**
	 * The two status groups are disjoint: criteria holds 0 and 1, and tuned holds 3, 5, 2, 7 and
	 * 4. DEPLOYMENT_TUNED (6) and POLICY_OR_RESOURCE_REMOVED (99) are in neither.
	 */
	public static final Long[] FALSE_POSITIVE_CRITERIA = new Long[] { SELF_OVERRIDDEN, APPROVAL_PENDING };
	public static final Long[] POLICY_TUNED = new Long[] { APPROVED_ACTION, RULE_TUNED, IGNORED_ACTION, REMOVE_RULE, REPORT_DCME};
	public static final Long FP_DATA_CLASSIFICATION = 0L;
	public static final Long FP_CORPORATE_BOUNDARY = 1L;
	/**
	 * Action codes 0 to 3 here repeat as ALLOWED_ACTION through REPORT_FP_ACTION below.
	 * NOT_ALLOWED_ACTIONS holds every one of them except 0.
	 */
	public static final Long ALLOWED = 0L;
	public static final Long BLOCKED = 1L;
	public static final Long OVERRIDE_SELF = 2L;
	public static final Long REPORT_FP = 3L;
	public static final Long[] NOT_ALLOWED_ACTIONS = new Long[] { BLOCKED, OVERRIDE_SELF, REPORT_FP };
	/**
	 * Hex IDs: 0x10 = 16, 0x8 = 8, 0x40 = 64, 0x1 = 1, 0x5 = 5 and 0x6 = 6.
	 * TUNING_VALID_BOUNDARIES lists five of them, every one but CB_ENTERPRISE_APP_ID.
	 */
	public static final Long CB_EMAIL_ID = 0x10L;
	public static final Long CB_WEB_DOMAIN_ID = 0x8L;
	public static final Long CB_ENTERPRISE_APP_ID = 0x40L;
	public static final Long CB_DEVICE_ID = 0x1L;
	public static final Long CB_NET_PRINTER_ID = 0x5L;
	public static final Long CB_USB_PRINTER_ID = 0x6L;
	public static final Long[] CB_PRINTER_IDS = new Long[] { CB_NET_PRINTER_ID, CB_USB_PRINTER_ID };
	public static final ArrayList<Long> TUNING_VALID_BOUNDARIES = new ArrayList<>(
			Arrays.asList(CB_USB_PRINTER_ID, CB_NET_PRINTER_ID, CB_DEVICE_ID, CB_WEB_DOMAIN_ID, CB_EMAIL_ID));
	public static final ArrayList<Long> ONLY_DEVICES = new ArrayList<>(Arrays.asList(4L, 5L, 42L));
	public static final int FILE_UPLOAD = 0;
	public static final int FILE_TRANSFER = 1;
	public static final int FILE_PRINT = 2;
	public static final int EMAIL = 3;
	public static final int FILE_ACCESS = 4;
	public static final String DLP_ALL_CG_SCOPE = "all";
	public static final Long CONTEXT_CLASS = 0L;
	public static final Long CONTENT_CLASS = 1L;
	public static final String MODERATE = "moderate";
	public static final String IMPORTANT = "important";
	public static final String CRITICAL = "critical";
	public static final String EVENT_CLEANUP = "cleanuptime";
	public static final String EMAIL_DOMAIN = "Email Domains";
	public static final String WORK_DOMAIN = "Work Domains";
	public static final String ENTERPRISE_APPS = "Enterprise Apps";
	public static final String FILE_EXTENSION_RULE = "File Extension Rules";
	public static final String PASSWORD_FILE_SOURCE = "Password-Protected File";
	public static final String DELIMITER = ", ";
	public static final Long ALLOWED_ACTION = 0L;
	public static final Long BLOCKED_ACTION = 1L;
	public static final Long FP_OVERRIDE_ACTION = 2L;
	public static final Long REPORT_FP_ACTION = 3L;
	public static final Long BUSINESS_OVERRIDE_ACTION = 4L;
	
}
