/*
 * Gathers web client key names, two association codes and relative page paths for DLP screens.
 */
package com.me.smp.dlp.core.constants;

public class DlpWebClientConstants {
    /**
     * Each value is the key text itself, so editing a value renames the key wherever the constant
     * is used.
     */
    public static final String CUSTOM_GROUP_NAME           = "customGroupName";
    public static final String CUSTOM_GROUP_ID             = "customGroupID";
    public static final String IS_TARGET_COMPUTABLE        = "isTargetComputable";
    public static final String BOUNDARY_CATEGORY_FILTER    = "boundaryCategoryFilter";
    public static final String RULE_CLASS_FILTER           = "ruleClassFilter";
    public static final String FP_BOUNDARYTYPE_FILTER      = "fpBoundaryTypeFilter";
    public static final String POLICY_COMP_ASSOCIATION_FILTER = "policyCompAssociationFilter";
    public static final String CG_COMP_ASSOCIATION_FILTER = "cgCompAssociationFilter";
    public static final String JUSTIFICATION_FILTER = "justificationFilter";
    public static final String EVENT_STATUS_FILTER = "eventStatusFilter";
    public static final String EVENT_TYPE_FILTER = "eventTypeFilter";
    public static final String CUSTOM_GROUP_FILTER = "customGroupFilter";
    public static final String RESOURCE_FILTER = "resourceFilter";
    
    public static final String EMAILDOMAINS = "emailDomains";
    public static final String WEBDOMAINS = "webDomains";
    public static final String PRODUCTS = "products";
    public static final String NETWORKPRINTERS = "networkPrinters";
    public static final String USBPRINTERS = "usbPrinters";
    public static final String DEVICES = "devices";
    
    /**
     * Association codes are Integer objects: 0 means associated and 1 means unassociated.
     */
    public static final Integer ASSOCIATED = 0;
    public static final Integer UNASSOCIATED = 1;
    /**
     * OVERRIDES ends with justificationFilter=, the same key as JUSTIFICATION_FILTER, so a filter
     * value can follow the equals sign directly.
     */
    public static final String OVERRIDES = "/webclient#/uems/dataleak-prevention/policies/insights/overrideaudit/overrideaudit-view?justificationFilter=";
    public static final String FALSE_POSITIVE_CORP = "/webclient#/uems/dataleak-prevention/policies/policytuning/computergroups/all/corporateboundary";
    public static final String FALSE_POSITIVE_DATA = "/webclient#/uems/dataleak-prevention/policies/policytuning/computergroups/all/dataclassification";
    public static final String CREATE_POLICY = "/webclient#/uems/dataleak-prevention/policies/deployment/create";
    /**
     * This path ends with a slash so that a resource segment can follow it.
     */
    public static final String DETAILED_RES_PAGE = "webclient#/uems/dataleak-prevention/dlp-systems/detailedresource/";
    /**
     * This path ends with the eventTypeFilter key, the same as EVENT_TYPE_FILTER, followed by an
     * equals sign ready for a value.
     */
    public static final String ENDPOINT_ACTIVITY_REPORT_PAGE = "/webclient#/uems/reports/dataleak-prevention/reports/activity-report?eventTypeFilter=";
}
