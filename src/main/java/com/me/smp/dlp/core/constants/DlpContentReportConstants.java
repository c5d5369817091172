/*
 * String keys for the fields of content report records: per-resource labelled file counts and the
 * label, category and rule distributions with their IDs and counts.
 */
package com.me.smp.dlp.core.constants;

public class DlpContentReportConstants {
	
	public static final String RESOURCE_ID = "resourceID";
	public static final String RESOURCE_LABELED_FILE_COUNT = "resourceLabelledFileCount";
	public static final String LABEL_ID_DISTRIBUTION = "labelIdDistribution";
	/**
	 * The value "labelID" differs in case from DlpEventReportConstants.LABEL_ID ("labelId").
	 * String keys match case-sensitively, so the two are not interchangeable.
	 */
	public static final String LABEL_ID = "labelID";
	public static final String TOTAL_FILE_COUNT = "totalFileCount";
	public static final String CATEGORY_ID_DISTRIBUTION = "categoryIdDistribution";
	public static final String CATEGORY_FILE_COUNT = "categoryFileCount";
	public static final String CATEGORY_ID = "categoryID";
	public static final String RULE_ID_DISTRIBUTION = "ruleIdDistribution";
	public static final String RULE_FILE_COUNT = "ruleFileCount";
	public static final String RULE_ID = "ruleID";

}
