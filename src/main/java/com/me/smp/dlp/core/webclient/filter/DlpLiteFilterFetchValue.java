/*
 * Builds the option lists for DLP dropdown filters, chosen by filter name. fetchValuesForFilter
 * reads the view id from the request parameters and calls a private builder for the named filter.
 * It wraps the resulting list, with a localized label, in a LiteFilter whose id and name are both
 * the filter name. Some builders return fixed localized lists, others read DataClass,
 * DLPJustification or the user's custom groups, and the event status and event type lists change
 * with the view id. Option values come back as request filters, and OverrideTemplateRetriverAction
 * parses the justificationFilter, eventTypeFilter and customGroupFilter values as longs.
 */
package com.me.smp.dlp.core.webclient.filter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.v1.model.LiteFilter;
import com.me.ems.framework.common.api.v1.model.LiteFilterValue;
import com.me.ems.framework.common.api.v1.service.LiteFilterFetchValue;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.smp.dlp.core.constants.DlpConstants;
import com.me.smp.dlp.core.constants.DlpFalsePositiveConstants;
import com.me.smp.dlp.core.constants.DlpWebClientConstants;
import com.me.smp.dlp.core.util.DlpCGResourceUtil;
import com.me.smp.dlp.core.util.DlpCommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.MultivaluedMap;

public class DlpLiteFilterFetchValue implements LiteFilterFetchValue {

    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
    /**
     * Returns null for an unknown filter name, and also when any step throws, since the exception
     * is logged and swallowed.
     */
    public LiteFilter fetchValuesForFilter(String filterName, User dcuser, MultivaluedMap paramMap) {
        try {
            // The view id is read before the switch, so every filter name needs a numeric first
            // "viewID" value; if it is missing or not a number, the call returns null even for
            // filters that never use the id.
            Long viewID = Long.parseLong(((List) paramMap.get("viewID")).get(0).toString());
            LiteFilter liteFilter;
            switch(filterName){
                case "boundaryCategoryFilter":
                    List<LiteFilterValue> boundaryCategoryFilterList = fetchBoundaryCategoryList();
                    liteFilter= new LiteFilter(filterName,filterName,I18N.getMsg("smp.dlp.Boundary_Category", new Object[0]), boundaryCategoryFilterList);
                    break;
                case "ruleClassFilter":
                    List<LiteFilterValue> ruleClassFilterList = fetchRuleClassList();
                    liteFilter= new LiteFilter(filterName,filterName,I18N.getMsg("smp.dlp.rule_class", new Object[0]), ruleClassFilterList);
                    break;
                case "fpBoundaryTypeFilter":
                    List<LiteFilterValue> fpBoundaryTypeList = fetchFPBoundaryTypeList();
                    liteFilter= new LiteFilter(filterName,filterName,I18N.getMsg("smp.dlp.boundary_category", new Object[0]), fpBoundaryTypeList);
                    break;
                // Both association filters share the same associated and unassociated pair and
                // differ only in their label.
                case "policyCompAssociationFilter":
                    List<LiteFilterValue> policyCompFilterList = fetchAssociationList();
                    liteFilter= new LiteFilter(filterName,filterName,I18N.getMsg("smp.dlp.policy.resource.association", new Object[0]), policyCompFilterList);
                    break;
                case "cgCompAssociationFilter":
                    List<LiteFilterValue> cgCompFilterList = fetchAssociationList();
                    liteFilter= new LiteFilter(filterName,filterName,I18N.getMsg("smp.dlp.cg.resource.association", new Object[0]), cgCompFilterList);
                    break;
                case "justificationFilter":
                    List<LiteFilterValue> justificationFilterList = fetchJustificationList();
                    liteFilter= new LiteFilter(filterName,filterName,I18N.getMsg("smp.dlp.justifications", new Object[0]), justificationFilterList);
                    break;
                // The view id decides which status options appear, and the same applies to the
                // event type filter.
                case "eventStatusFilter":
                    List<LiteFilterValue> eventStatusFilterList = fetchEventStatusList(viewID);
                    liteFilter= new LiteFilter(filterName,filterName,I18N.getMsg("smp.dlp.mickey.event_status", new Object[0]), eventStatusFilterList);
                    break;
                case "eventTypeFilter":
                    List<LiteFilterValue> eventTypeList = fetchEventTypeList(viewID);
                    liteFilter= new LiteFilter(filterName,filterName,I18N.getMsg("smp.dlp.mickey.event_type", new Object[0]), eventTypeList);
                    break;
                case "customGroupFilter":
                    List<LiteFilterValue> falsePositiveIn = fetchCustomGroups();
                    liteFilter= new LiteFilter(filterName,filterName,I18N.getMsg("smp.dlp.customgroup", new Object[0]), falsePositiveIn);
                    break;
                default:
                    return null;
            }
            return liteFilter;
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "DlpLiteFilterFetchValue : fetchValuesForFilter : Exception :", ex);
            return null;
        }
    }

    /**
     * The values are fixed string keys rather than numeric ids, listed in the order they are
     * added, and all six entries are always returned.
     */
    private List<LiteFilterValue> fetchBoundaryCategoryList() throws Exception {
        List<LiteFilterValue> boundaryCategoryFilterList = new ArrayList<>();

        boundaryCategoryFilterList.add(new LiteFilterValue("products", I18N.getMsg("smp.dlp.boundary.enterpriseapps", new Object[0])));
        boundaryCategoryFilterList.add(new LiteFilterValue("webDomains", I18N.getMsg("smp.dlp.boundary.webdomains", new Object[0])));
        boundaryCategoryFilterList.add(new LiteFilterValue("emailDomains", I18N.getMsg("smp.dlp.boundary.emaildomains", new Object[0])));
        boundaryCategoryFilterList.add(new LiteFilterValue("networkPrinters", I18N.getMsg("smp.dlp.boundary.networkprinters", new Object[0])));
        boundaryCategoryFilterList.add(new LiteFilterValue("usbPrinters", I18N.getMsg("smp.dlp.boundary.usbprinters", new Object[0])));
        boundaryCategoryFilterList.add(new LiteFilterValue("devices", I18N.getMsg("smp.dlp.boundary.stoarge.devices", new Object[0])));
        return boundaryCategoryFilterList;
    }

    /**
     * Each DataClass row becomes one option, with the DATACLASS_ID as its value and the
     * DATACLASS_NAME as its label.
     */
    private List<LiteFilterValue> fetchRuleClassList() throws Exception {
        List<LiteFilterValue> ruleClassFilterList = new ArrayList<>();
        DataObject ruleClassDO = DlpCommonUtil.getInstance().getRecord("DataClass",null, null);
        // A null or empty result gives an empty list rather than an error.
        if (ruleClassDO != null && !ruleClassDO.isEmpty()) {
            Iterator itr = ruleClassDO.getRows("DataClass");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                ruleClassFilterList.add(new LiteFilterValue(row.get("DATACLASS_ID"), row.get("DATACLASS_NAME")));
            }
        }
        return ruleClassFilterList;
    }

    /**
     * Unlike the boundary category list, these values are the numeric boundary-type constants, and
     * there is no enterprise-apps entry, so the list has five options.
     */
    private List<LiteFilterValue> fetchFPBoundaryTypeList() throws Exception {
        List<LiteFilterValue> boundaryCategoryFilterList = new ArrayList<>();

        boundaryCategoryFilterList.add(new LiteFilterValue(DlpFalsePositiveConstants.CB_EMAIL_ID, I18N.getMsg("smp.dlp.boundary.emaildomains", new Object[0])));
        boundaryCategoryFilterList.add(new LiteFilterValue(DlpFalsePositiveConstants.CB_WEB_DOMAIN_ID, I18N.getMsg("smp.dlp.boundary.webdomains", new Object[0])));
        boundaryCategoryFilterList.add(new LiteFilterValue(DlpFalsePositiveConstants.CB_NET_PRINTER_ID, I18N.getMsg("smp.dlp.boundary.networkprinters", new Object[0])));
        boundaryCategoryFilterList.add(new LiteFilterValue(DlpFalsePositiveConstants.CB_USB_PRINTER_ID, I18N.getMsg("smp.dlp.boundary.usbprinters", new Object[0])));
        boundaryCategoryFilterList.add(new LiteFilterValue(DlpFalsePositiveConstants.CB_DEVICE_ID, I18N.getMsg("smp.dlp.boundary.stoarge.devices", new Object[0])));

        return boundaryCategoryFilterList;
    }

    /**
     * The associated and unassociated constants are the values returned to the views that use
     * either association filter.
     */
    private List<LiteFilterValue> fetchAssociationList() throws Exception {
        List<LiteFilterValue> policyCompFilterList = new ArrayList<>();
        policyCompFilterList.add(new LiteFilterValue(DlpWebClientConstants.ASSOCIATED, I18N.getMsg("smp.dlp.associated", new Object[0])));
        policyCompFilterList.add(new LiteFilterValue(DlpWebClientConstants.UNASSOCIATED, I18N.getMsg("smp.dlp.unassociated", new Object[0])));
        return policyCompFilterList;
    }

    /**
     * Queries every DLPJustification column, with no row filter, so justifications flagged
     * IS_DELETED are still offered.
     */
    private List<LiteFilterValue> fetchJustificationList() throws Exception {
        List<LiteFilterValue> justificationList = new ArrayList<>();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DLPJustification"));
        selectQuery.addSelectColumn(Column.getColumn("DLPJustification", "*"));

        List sortColumns = new ArrayList();
        // Rows are grouped by IS_DELETED ascending, then ordered by JUSTICATION_VALUE within each
        // group.
        sortColumns.add(new SortColumn(Column.getColumn("DLPJustification", "IS_DELETED"), true));
        sortColumns.add(new SortColumn(Column.getColumn("DLPJustification", "JUSTICATION_VALUE"), true));
        selectQuery.addSortColumns(sortColumns);

        DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
        if (dataObject != null && !dataObject.isEmpty()) {
            Iterator itr = dataObject.getRows("DLPJustification");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                // JUSTICATION_ID is the value that OverrideTemplateRetriverAction parses as a long
                // and matches against ResBusinessOverride.JUSTICATION_ID.
                justificationList.add(new LiteFilterValue(row.get("JUSTICATION_ID"), (row.get("JUSTICATION_VALUE"))));
            }
        }
        return justificationList;
    }

    /**
     * For view 18008 the list is allowed, business override and FP override; any other view also
     * gets blocked and report FP, for five entries in all.
     */
    private List<LiteFilterValue> fetchEventStatusList(Long viewID) {
        List<LiteFilterValue> fetchEventStatusList = new ArrayList<>();

            fetchEventStatusList.add(new LiteFilterValue(DlpFalsePositiveConstants.ALLOWED_ACTION, I18N.getMsg("smp.dlp.allowed", new Object[0])));
        // viewID is a Long compared with an int literal, so it is unboxed and compared by value
        // rather than by reference.
        if (viewID != 18008) {
            fetchEventStatusList.add(new LiteFilterValue(DlpFalsePositiveConstants.BLOCKED_ACTION, I18N.getMsg("smp.dlp.blocked", new Object[0])));
        }
            fetchEventStatusList.add(new LiteFilterValue(DlpFalsePositiveConstants.BUSINESS_OVERRIDE_ACTION, I18N.getMsg("smp.dlp.business.override", new Object[0])));
            fetchEventStatusList.add(new LiteFilterValue(DlpFalsePositiveConstants.FP_OVERRIDE_ACTION, I18N.getMsg("smp.dlp.fp.override", new Object[0])));
        if (viewID != 18008) {
            fetchEventStatusList.add(new LiteFilterValue(DlpFalsePositiveConstants.REPORT_FP_ACTION, I18N.getMsg("smp.dlp.report.fp", new Object[0])));
       }
        return fetchEventStatusList;
    }

    /**
     * Example: view 18006 gives 3, 4, 0, 1, 2; view 18008 gives 4, 0, 1, 2; any other view gives
     * 3, 0, 1, 2.
     */
    private List<LiteFilterValue> fetchEventTypeList(Long viewID) {
        List<LiteFilterValue> eventTypeFilterList = new ArrayList<>();
        // Email upload (3) is left out only for view 18008.
        if (viewID != 18008) {
            eventTypeFilterList.add(new LiteFilterValue(3, (I18N.getMsg("smp.dlp.email.upload", new Object[0]))));
        }
        // File access (4) is offered only on views 18006 and 18008.
        if (viewID == 18006 || viewID == 18008) {
            eventTypeFilterList.add(new LiteFilterValue(4, (I18N.getMsg("smp.dlp.file.access", new Object[0]))));
        }
        // Values 0, 1 and 2 are the event types that OverrideTemplateRetriverAction maps to web
        // domain, device and printer boundary types.
        eventTypeFilterList.add(new LiteFilterValue(0, (I18N.getMsg("smp.dlp.file.upload", new Object[0]))));
        eventTypeFilterList.add(new LiteFilterValue(1, (I18N.getMsg("smp.dlp.file.transfer", new Object[0]))));
        eventTypeFilterList.add(new LiteFilterValue(2, (I18N.getMsg("smp.dlp.file.print", new Object[0]))));
        return eventTypeFilterList;
    }

    /**
     * Lists only the custom groups returned for the logged-in user's login id.
     */
    private List<LiteFilterValue> fetchCustomGroups() throws Exception {
        List<LiteFilterValue> customGroupList = new ArrayList<>();
        Long loginId = DMUserHandler.getLoginId();
        // Each element is expected to be a HashMap; any other element type makes the cast throw,
        // and the caller then returns null.
        List dlpManagedCGMap = DlpCGResourceUtil.getInstance().getCustomGroupForUser(null, loginId, 0, 0, DlpConstants.DLP_ASSOCIATED_CG, true, true);
        for (Object element : dlpManagedCGMap) {
            HashMap map = (HashMap) element;
            // The customGroupID becomes the option value, which OverrideTemplateRetriverAction
            // parses as a long group resource id.
            customGroupList.add(new LiteFilterValue(map.get("customGroupID"), (map.get("customGroupName"))));
        }
        return customGroupList;
    }
}
