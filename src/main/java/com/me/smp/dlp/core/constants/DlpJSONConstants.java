/*
 * Key names for DLP classification JSON: groups, categories, rules and sub-rules with their regex,
 * keyword, dictionary and fingerprint settings, plus metadata, customer, group, policy and
 * boundary fields.
 */
package com.me.smp.dlp.core.constants;

public class DlpJSONConstants {

	public static final String DATA_CLASSIFICATION_GROUPS = "classificationGroups";
	/**
	 * labelID, categoryID and ruleID carry the same strings as the matching
	 * DlpContentReportConstants members, so both classes read the same keys.
	 */
	public static final String LABEL_ID = "labelID";
	public static final String CATEGORY = "category";
	public static final String CATEGORY_ID = "categoryID";
	public static final String OCCURRENCE_COUNT_THRESHOLD = "occurrenceCountThreshold";
	public static final String CATEGORY_NAME = "categoryName";
	public static final String CATEGORY_RULES = "categoryRules";
	public static final String RULE_ID = "ruleID";
	public static final String RULE_NAME = "ruleName";
	public static final String SUB_RULES = "subRules";
    public static final String REGEX = "regex";
    public static final String REGEX_ID = "regexID";
	public static final String REGEX_PATTERN = "regexPattern";
	public static final String PRIORITY = "priority";
	public static final String KEYWORD = "keyword";
	public static final String KEYWORD_FILE_NAME = "keywordFileName";
	public static final String OCCURRENCE_COUNT = "occurrenceCount";
	public static final String CASE_SENSITIVE = "caseSensitive";
	public static final String DICTIONARY_WORDS = "dictionaryWords" ;
	/**
	 * Keys match case-sensitively, so the capital P in "fingerPrint" must appear exactly as
	 * written.
	 */
	public static final String FINGERPRINT = "fingerPrint" ;
    public static final String FILE_NAME = "fileName" ;
	public static final String MATCH_PERCENTAGE_THRESHOLD = "matchPercentageThreshold";
	public static final String EXACT_FILE_MATCHING = "exactFileMatching";
	public static final String SIZE = "size";
	public static final String HASH = "hash";
	/**
	 * The value "fileExtensionsToBeMarked" differs from the constant's name. Records use the
	 * value.
	 */
	public static final String FILE_EXTENSION = "fileExtensionsToBeMarked";
	public static final String FILE_PATH = "filePath";
	public static final String VERSION = "version";

	public static final String SUB_RULE_TYPE_ID = "subRuleTypeId" ;

    /**
     * These six values are upper-case with underscores, unlike the camelCase keys above, and must
     * be used with that exact text.
     */
    public static final String DLP_META_ID = "DLP_META_ID";
    public static final String METADATA_FILE_PATH = "METADATA_FILE_PATH";
    public static final String METADATA_FILE_NAME ="METADATA_FILE_NAME";
    public static final String METADATA_VERSION ="METADATA_VERSION";
    public static final String METADATA_GROUP_ID ="METADATA_GROUP_ID";
    public static final String CUSTOMER_ID ="CUSTOMER_ID";
    public static final String DATA_GROUP_ID = "dataGroupId";
    /**
     * CustomGroupID, CustomGroupName and BjValue start with a capital letter, unlike the keys
     * around them.
     */
    public static final String CUSTOM_GROUP_ID = "CustomGroupID";
    public static final String CUSTOM_GROUP_NAME = "CustomGroupName";
    public static final String POLICY_ID = "policyId";
	public static final String BJ_VALUE =  "BjValue";
	public static final String BOUNDARY_TYPE_NAME = "boundaryTypeName";

}
