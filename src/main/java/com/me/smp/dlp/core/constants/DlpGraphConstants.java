/*
 * String keys naming DLP dashboard graphs, plus the size of a pie chart color map.
 */
package com.me.smp.dlp.core.constants;

public class DlpGraphConstants {

	public static final String DLP_STATUS = "dlp_status";
	public static final String SENSITIVE_FILE_OVERRIDE = "sensitive_file_override";
	public static final String SENSITIVE_CONTENT_DISTRIBUTION ="sensitive_content_distribution";
	public static final String SENSITIVE_CONTENT_DISTRIBUTION_SEC_DASHBOARD = "sensitive_content_distribution_sec_dash";
	public static final String SENSITIVE_EMAIL_OUT = "sensitive_emails_out_org";
	public static final String MOST_OVERRIDES = "most_override_machines";
	public static final String DLP_PROTECTION_SCORE = "dlp_protection_score";
	public static final String DLP_SENSITIVE_EVENTS = "dlp_sensitive_events";
	public static final String DLP_SENSITIVE_EVENTS_COUNT = "dlp_sensitive_events_count";
	/**
	 * A count of 19, not a key, so valid positions in a map of this size run from 0 to 18.
	 */
	public static final int PIE_CHART_COLOR_MAP_SIZE = 19;
}
