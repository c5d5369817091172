-- Seed rows the jobs of the module need (H2). Every statement is idempotent (MERGE ... KEY).
-- Predefined classification content keeps ids below 1000001 (custom rules start at 1000001),
-- the full predefined set comes from the classification sync, these few rows only let the lists show something.

-- The only supported sensitivity label.
MERGE INTO SensitiveLabel (LABEL_ID, LABEL_NAME) KEY (LABEL_ID) VALUES (1, 'Sensitive');

-- Data classes, 100 is the class of user-defined categories.
MERGE INTO DataClass (DATACLASS_ID, DATACLASS_NAME) KEY (DATACLASS_ID) VALUES (1, 'Personal Information');
MERGE INTO DataClass (DATACLASS_ID, DATACLASS_NAME) KEY (DATACLASS_ID) VALUES (2, 'Financial Information');
MERGE INTO DataClass (DATACLASS_ID, DATACLASS_NAME) KEY (DATACLASS_ID) VALUES (100, 'User Defined');

-- Countries, 85 is the default of custom rules (not listed).
MERGE INTO Country (COUNTRY_ID, COUNTRY_NAME) KEY (COUNTRY_ID) VALUES (1, 'United States');
MERGE INTO Country (COUNTRY_ID, COUNTRY_NAME) KEY (COUNTRY_ID) VALUES (2, 'India');
MERGE INTO Country (COUNTRY_ID, COUNTRY_NAME) KEY (COUNTRY_ID) VALUES (3, 'United Kingdom');
MERGE INTO Country (COUNTRY_ID, COUNTRY_NAME) KEY (COUNTRY_ID) VALUES (85, 'Global');

-- A few predefined categories and regex rules (DATASUB_RULE_TYPEID 1 regex, RULE_TYPE 0 predefined).
MERGE INTO DataCategory (DATACATEGORY_ID, DATACATEGORY_NAME, DESCRIPTION) KEY (DATACATEGORY_ID)
    VALUES (1, 'Credit Card Numbers', 'Payment card numbers');
MERGE INTO DataCategory (DATACATEGORY_ID, DATACATEGORY_NAME, DESCRIPTION) KEY (DATACATEGORY_ID)
    VALUES (2, 'Email Addresses', 'Email addresses');
MERGE INTO DataCategory (DATACATEGORY_ID, DATACATEGORY_NAME, DESCRIPTION) KEY (DATACATEGORY_ID)
    VALUES (3, 'US Social Security Numbers', 'United States social security numbers');

MERGE INTO DataCategoryToClassRel (DATACATEGORY_ID, DATACLASS_ID) KEY (DATACATEGORY_ID, DATACLASS_ID) VALUES (1, 2);
MERGE INTO DataCategoryToClassRel (DATACATEGORY_ID, DATACLASS_ID) KEY (DATACATEGORY_ID, DATACLASS_ID) VALUES (2, 1);
MERGE INTO DataCategoryToClassRel (DATACATEGORY_ID, DATACLASS_ID) KEY (DATACATEGORY_ID, DATACLASS_ID) VALUES (3, 1);

MERGE INTO DataRules (DATARULE_ID, DATARULE_NAME, DATARULE_DESCRIPTION, DATASUB_RULE_TYPEID, NO_OF_OCCURRENCES, RULE_TYPE, LAST_MODIFIED, COUNTRY_ID) KEY (DATARULE_ID)
    VALUES (1, 'Credit Card Number', 'Detects payment card numbers', 1, 1, 0, 0, 85);
MERGE INTO DataRules (DATARULE_ID, DATARULE_NAME, DATARULE_DESCRIPTION, DATASUB_RULE_TYPEID, NO_OF_OCCURRENCES, RULE_TYPE, LAST_MODIFIED, COUNTRY_ID) KEY (DATARULE_ID)
    VALUES (2, 'Email Address', 'Detects email addresses', 1, 5, 0, 0, 85);
MERGE INTO DataRules (DATARULE_ID, DATARULE_NAME, DATARULE_DESCRIPTION, DATASUB_RULE_TYPEID, NO_OF_OCCURRENCES, RULE_TYPE, LAST_MODIFIED, COUNTRY_ID) KEY (DATARULE_ID)
    VALUES (3, 'US Social Security Number', 'Detects US social security numbers', 1, 1, 0, 0, 1);

MERGE INTO DataCategoryToRuleRel (DATACATEGORY_ID, DATARULE_ID) KEY (DATACATEGORY_ID, DATARULE_ID) VALUES (1, 1);
MERGE INTO DataCategoryToRuleRel (DATACATEGORY_ID, DATARULE_ID) KEY (DATACATEGORY_ID, DATARULE_ID) VALUES (2, 2);
MERGE INTO DataCategoryToRuleRel (DATACATEGORY_ID, DATARULE_ID) KEY (DATACATEGORY_ID, DATARULE_ID) VALUES (3, 3);

MERGE INTO RegexRules (REGEX_ID, DATARULE_ID, REGEX_VALUE, PRIORITY) KEY (REGEX_ID)
    VALUES (1, 1, '\b(?:\d[ -]?){13,16}\b', 1);
MERGE INTO RegexRules (REGEX_ID, DATARULE_ID, REGEX_VALUE, PRIORITY) KEY (REGEX_ID)
    VALUES (2, 2, '[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\.[A-Za-z]{2,}', 1);
MERGE INTO RegexRules (REGEX_ID, DATARULE_ID, REGEX_VALUE, PRIORITY) KEY (REGEX_ID)
    VALUES (3, 3, '\b\d{3}-\d{2}-\d{4}\b', 1);

-- A predefined keyword rule (DATASUB_RULE_TYPEID 2); its file ships in conf/DLP/KeywordFiles and is moved to the global resources at start-up.
MERGE INTO DataRules (DATARULE_ID, DATARULE_NAME, DATARULE_DESCRIPTION, DATASUB_RULE_TYPEID, NO_OF_OCCURRENCES, RULE_TYPE, LAST_MODIFIED, COUNTRY_ID) KEY (DATARULE_ID)
    VALUES (4, 'Confidential Markings', 'Detects confidentiality markings', 2, 1, 0, 0, 85);
MERGE INTO DataCategoryToRuleRel (DATACATEGORY_ID, DATARULE_ID) KEY (DATACATEGORY_ID, DATARULE_ID) VALUES (2, 4);
MERGE INTO KeywordRules (DATARULE_ID, CASE_SENSITIVE, KEYWORD_FILE_LOCATION) KEY (DATARULE_ID)
    VALUES (4, 0, 'client-data/dlp-global-resources/KeywordFiles/confidential-markings.txt');

-- Browsers of the boundary (names equal the keys of DlpConstants.BROWSER_EXES).
MERGE INTO DLPBrowsers (BROWSER_ID, BROWSER_NAME) KEY (BROWSER_ID) VALUES (1, 'Google Chrome');
MERGE INTO DLPBrowsers (BROWSER_ID, BROWSER_NAME) KEY (BROWSER_ID) VALUES (2, 'Firefox');
MERGE INTO DLPBrowsers (BROWSER_ID, BROWSER_NAME) KEY (BROWSER_ID) VALUES (3, 'Microsoft Edge');

-- Windows applications (host application-control tables): Outlook and the browsers are expected but
-- hidden from the product list, Notepad and Wordpad are added at start through the meta-data API.
MERGE INTO ACPVendorDetails (VENDOR_ID, VENDOR_NAME) KEY (VENDOR_ID) VALUES (1, 'Microsoft Corporation');
MERGE INTO ACPVendorDetails (VENDOR_ID, VENDOR_NAME) KEY (VENDOR_ID) VALUES (2, 'Google LLC');
MERGE INTO ACPVendorDetails (VENDOR_ID, VENDOR_NAME) KEY (VENDOR_ID) VALUES (3, 'Mozilla Corporation');
MERGE INTO ACPProductDetails (PRODUCT_ID, PRODUCT_NAME, PLATFORM_ID) KEY (PRODUCT_ID) VALUES (1, 'Microsoft Outlook', 1);
MERGE INTO ACPProductDetails (PRODUCT_ID, PRODUCT_NAME, PLATFORM_ID) KEY (PRODUCT_ID) VALUES (2, 'Google Chrome', 1);
MERGE INTO ACPProductDetails (PRODUCT_ID, PRODUCT_NAME, PLATFORM_ID) KEY (PRODUCT_ID) VALUES (3, 'Firefox', 1);
MERGE INTO ACPProductDetails (PRODUCT_ID, PRODUCT_NAME, PLATFORM_ID) KEY (PRODUCT_ID) VALUES (4, 'Microsoft Edge', 1);
MERGE INTO ACPProductDetails (PRODUCT_ID, PRODUCT_NAME, PLATFORM_ID) KEY (PRODUCT_ID) VALUES (5, 'Microsoft Word', 1);
MERGE INTO ACPProductVendorRel (PRODUCT_VENDOR_ID, PRODUCT_ID, VENDOR_ID) KEY (PRODUCT_VENDOR_ID) VALUES (1, 1, 1);
MERGE INTO ACPProductVendorRel (PRODUCT_VENDOR_ID, PRODUCT_ID, VENDOR_ID) KEY (PRODUCT_VENDOR_ID) VALUES (2, 2, 2);
MERGE INTO ACPProductVendorRel (PRODUCT_VENDOR_ID, PRODUCT_ID, VENDOR_ID) KEY (PRODUCT_VENDOR_ID) VALUES (3, 3, 3);
MERGE INTO ACPProductVendorRel (PRODUCT_VENDOR_ID, PRODUCT_ID, VENDOR_ID) KEY (PRODUCT_VENDOR_ID) VALUES (4, 4, 1);
MERGE INTO ACPProductVendorRel (PRODUCT_VENDOR_ID, PRODUCT_ID, VENDOR_ID) KEY (PRODUCT_VENDOR_ID) VALUES (5, 5, 1);

-- File extensions offered for content scanning.
MERGE INTO DLPFileExtensions (EXTENSION_ID, EXTENSION_VALUE) KEY (EXTENSION_ID) VALUES (1, 'doc');
MERGE INTO DLPFileExtensions (EXTENSION_ID, EXTENSION_VALUE) KEY (EXTENSION_ID) VALUES (2, 'docx');
MERGE INTO DLPFileExtensions (EXTENSION_ID, EXTENSION_VALUE) KEY (EXTENSION_ID) VALUES (3, 'xls');
MERGE INTO DLPFileExtensions (EXTENSION_ID, EXTENSION_VALUE) KEY (EXTENSION_ID) VALUES (4, 'xlsx');
MERGE INTO DLPFileExtensions (EXTENSION_ID, EXTENSION_VALUE) KEY (EXTENSION_ID) VALUES (5, 'ppt');
MERGE INTO DLPFileExtensions (EXTENSION_ID, EXTENSION_VALUE) KEY (EXTENSION_ID) VALUES (6, 'pptx');
MERGE INTO DLPFileExtensions (EXTENSION_ID, EXTENSION_VALUE) KEY (EXTENSION_ID) VALUES (7, 'pdf');
MERGE INTO DLPFileExtensions (EXTENSION_ID, EXTENSION_VALUE) KEY (EXTENSION_ID) VALUES (8, 'txt');
MERGE INTO DLPFileExtensions (EXTENSION_ID, EXTENSION_VALUE) KEY (EXTENSION_ID) VALUES (9, 'csv');

-- Global justifications (CUSTOMER_ID NULL), "Others" takes a free-text comment.
MERGE INTO DLPJustification (JUSTICATION_ID, JUSTICATION_VALUE, IS_ACTIVE, IS_DELETED, CUSTOMER_ID, CREATED_USERID, CREATED_TIME, MODIFIED_USERID, MODIFIED_TIME) KEY (JUSTICATION_ID)
    VALUES (1, 'Others', 1, 0, NULL, NULL, 0, NULL, 0);
MERGE INTO DLPJustification (JUSTICATION_ID, JUSTICATION_VALUE, IS_ACTIVE, IS_DELETED, CUSTOMER_ID, CREATED_USERID, CREATED_TIME, MODIFIED_USERID, MODIFIED_TIME) KEY (JUSTICATION_ID)
    VALUES (2, 'Business requirement', 1, 0, NULL, NULL, 0, NULL, 0);
MERGE INTO DLPJustification (JUSTICATION_ID, JUSTICATION_VALUE, IS_ACTIVE, IS_DELETED, CUSTOMER_ID, CREATED_USERID, CREATED_TIME, MODIFIED_USERID, MODIFIED_TIME) KEY (JUSTICATION_ID)
    VALUES (3, 'Requested by the recipient', 1, 0, NULL, NULL, 0, NULL, 0);

-- Global parameters: the dashboard shows the events of the last dashboarddaylimit days.
MERGE INTO DLPPARAMS (PARAM_NAME, PARAM_VALUE) KEY (PARAM_NAME) VALUES ('dashboarddaylimit', '30');
-- The new-product banner is shown to each user until the user dismisses it.
MERGE INTO DLPPARAMS (PARAM_NAME, PARAM_VALUE) KEY (PARAM_NAME) VALUES ('enableDlpPromotion', 'true');

-- Time-window filter of the "most overrides" dashboard card (VALUE_NAME is a span in ms).
MERGE INTO SecurityPatchCardFilter (FILTER_ID, VIEW_NAME, DASHBOARD_NAME) KEY (FILTER_ID) VALUES (1, 'MostOverrideMachines', 'dlp-home');
MERGE INTO SecurityPatchCardFilterValues (VALUE_ID, FILTER_ID, VALUE_NAME, DISPLAY_NAME) KEY (VALUE_ID) VALUES (1, 1, '86400000', 'Last 24 hours');
MERGE INTO SecurityPatchCardFilterValues (VALUE_ID, FILTER_ID, VALUE_NAME, DISPLAY_NAME) KEY (VALUE_ID) VALUES (2, 1, '604800000', 'Last 7 days');
MERGE INTO SecurityPatchCardFilterValues (VALUE_ID, FILTER_ID, VALUE_NAME, DISPLAY_NAME) KEY (VALUE_ID) VALUES (3, 1, '2592000000', 'Last 30 days');
