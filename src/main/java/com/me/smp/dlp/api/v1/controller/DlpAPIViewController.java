/*
 * Adjusts the SelectQuery behind DLP report and network-settings views served through the API.
 * updateSelectQuery and setCriteria each read the view name from the request's view configuration
 * and hand the query to per-view private helpers. The update helpers add joins, derived count
 * tables, select columns, group-by clauses and, for some views, customer or device-type criteria;
 * the paired order-by helpers add a default sort only when the query has none. setCriteria turns
 * request parameters into criteria for five of the views. Each private helper logs and swallows
 * its own exceptions and returns the query, so a failure leaves a partly changed query, while
 * updateSelectQuery logs and rethrows whatever reaches it.
 */
package com.me.smp.dlp.api.v1.controller;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.me.dc.server.factory.DCMApiFactoryProvider;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.webclient.api.mapper.RequestMapper;
import com.me.devicemanagement.framework.webclient.api.util.APIRequest;
import com.me.devicemanagement.framework.webclient.api.util.ApiViewController;
import com.me.smp.common.dataprovider.RBCAQueryProvider;
import com.me.smp.common.dataprovider.SecurityComputerQueryProvider;
import com.me.smp.dlp.core.constants.DlpConstants;
import com.me.smp.dlp.core.constants.DlpFalsePositiveConstants;
import com.me.smp.dlp.core.util.DlpWebClientUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Callers must use the query each hook returns rather than the argument, because some helpers
 * replace it with the query returned by RBCAQueryProvider or SecurityComputerQueryProvider.
 */
public class DlpAPIViewController extends ApiViewController {

    /**
     * View names matched case-insensitively against the request's cvName; each selects an update
     * and an order-by helper in updateSelectQuery, and these first five also select a criteria
     * helper in setCriteria.
     */
    private static final String JUSTIFICATION_REPORT = "OverrideAuditTemplate";
    private static final String ENDPOINT_ACTIVITY_REPORT = "EndpointActivityTemplate";
    private static final String NETWORK_RULES_REPORT = "DlpNetworkRulesCv";
    private static final String NETWORK_CB_FP_REPORT = "NetworkCbFpsCv";
    private static final String NETWORK_DC_FP_REPORT = "NetworkDcFpsCv";
    private static final String NETWORK_EMAIL_REPORT = "NetworkEmailDomainsCv";
    private static final String NETWORK_WEB_DOMAIN_REPORT = "NetworkWebDomainsCv";
    private static final String NETWORK_PRODUCTS_REPORT = "NetworkProductsCv";
    private static final String NETWORK_PRINTERS_REPORT = "NetworkPrintersCv";
    private static final String NETWORK_DEVICES_REPORT = "NetworkDevicesCv";
    private static final String NETWORK_USBPRINTERS_REPORT = "NetworkUsbPrinterCv";

    /**
     * Helpers catch their own exceptions, so this logger is where their failures show up.
     */
    private static final Logger LOGGER = Logger.getLogger("SMPAPILogger");

    /**
     * The update step runs before the default sort because the order-by helpers only add a sort
     * when none exists, and the justification sort column lives in ResFileAudit, which only
     * updateJustificationSq joins in. A view name matching no constant, or a request without a
     * view configuration, leaves the query untouched.
     */
    @Override
    public SelectQuery updateSelectQuery(SelectQuery selectQuery, APIRequest apiRequest) throws Exception {
        RequestMapper.Entity.Request.ViewConfiguration vc = apiRequest.getRequest().getViewConfiguration();
        try {
            if (vc != null) {
                String viewName = vc.getCvName();
                // The justification and endpoint-activity views share one default sort on
                // ResFileAudit.EVENT_TIME.
                if (viewName.equalsIgnoreCase(JUSTIFICATION_REPORT)) {
                    selectQuery = updateJustificationSq(selectQuery);
                    selectQuery = verifyAndAddJustificationReportOrderByClause(selectQuery);
                } else if (viewName.equalsIgnoreCase(ENDPOINT_ACTIVITY_REPORT)) {
                    selectQuery = updateEndpointActivitySq(selectQuery);
                    selectQuery = verifyAndAddJustificationReportOrderByClause(selectQuery);
                } else if (viewName.equalsIgnoreCase(NETWORK_RULES_REPORT)) {
                    selectQuery = updateNetworkRulesSq(selectQuery);
                    selectQuery = verifyAndAddNetworkRulesOrderByClause(selectQuery);
                } 
                else if (viewName.equalsIgnoreCase(NETWORK_CB_FP_REPORT)) {
                    selectQuery = updateNetworkCBFPSq(selectQuery);
                    selectQuery = verifyAndAddNetworkCBFPOrderByClause(selectQuery);
                } 
		else if (viewName.equalsIgnoreCase(NETWORK_DC_FP_REPORT)) {
                    selectQuery = updateNetworkDCFPSq(selectQuery);
                    selectQuery = verifyAndAddNetworkDCFPOrderByClause(selectQuery);
                }
                else if (viewName.equalsIgnoreCase(NETWORK_EMAIL_REPORT)) {
                    selectQuery = updateNetworkEmailSq(selectQuery);
                    selectQuery = verifyAndAddNetworkEmailOrderByClause(selectQuery);
                }
                else if (viewName.equalsIgnoreCase(NETWORK_WEB_DOMAIN_REPORT)) {
                    selectQuery = updateNetworkWebDomainSq(selectQuery);
                    selectQuery = verifyAndAddNetworkWebDomainOrderByClause(selectQuery);
                }
                else if (viewName.equalsIgnoreCase(NETWORK_PRODUCTS_REPORT)) {
                    selectQuery = updateNetworkProductsSq(selectQuery);
                    selectQuery = verifyAndAddNetworkProductsOrderByClause(selectQuery);
                }
                else if (viewName.equalsIgnoreCase(NETWORK_PRINTERS_REPORT)) {
                    selectQuery = updateNetworkPrintersSq(selectQuery);
                    selectQuery = verifyAndAddNetworkPrintersOrderByClause(selectQuery);
                }
                else if (viewName.equalsIgnoreCase(NETWORK_DEVICES_REPORT)) {
                    // The devices and USB printer views get their default sort from the DCM
                    // metadata API instead of a local helper; exceptions from those calls reach
                    // the catch below.
                    selectQuery = updateNetworkDevicesSq(selectQuery);
                    selectQuery = DCMApiFactoryProvider.getDCMMetaDataApi().verifyAndAddNetworkDevicesOrderByClause(selectQuery);
                }
                else if (viewName.equalsIgnoreCase(NETWORK_USBPRINTERS_REPORT)) {
                    selectQuery = updateNetworkUsbPrintersSq(selectQuery);
                    selectQuery = DCMApiFactoryProvider.getDCMMetaDataApi().verifyAndAddNetworkUsbPrintersOrderByClause(selectQuery);
                }
            }

        } catch (Exception ex) {
            // vc is non-null here, because every call that can throw sits inside the null check.
            LOGGER.log(Level.SEVERE, "Exception while updateSelectQuery {0} {1}", new Object[]{vc.getCvName(), ex});
            throw ex;
        }
        return selectQuery;
    }

    /**
     * Views other than the five handled here are returned unchanged. Parameters are read from
     * apiRequest.getParameterList by lowercase keys such as justificationmsg, actionfilter,
     * ruleclass and boundarytype.
     */
    @Override
    public SelectQuery setCriteria(SelectQuery selectQuery, APIRequest apiRequest) {
        String method = "setCriteria";
        RequestMapper.Entity.Request request = apiRequest.getRequest();
        HashMap parameterList = apiRequest.getParameterList();
        RequestMapper.Entity.Request.ViewConfiguration vc = request.getViewConfiguration();
        if (vc != null) {
            String cvName = vc.getCvName();
            LOGGER.log(Level.INFO, "CV Name {0} method name {1} invoked", new Object[]{cvName, method});
            if (cvName.equalsIgnoreCase(JUSTIFICATION_REPORT)) {
                selectQuery = setCriteriaForJustificationReport(selectQuery, parameterList);
            } else if (cvName.equalsIgnoreCase(ENDPOINT_ACTIVITY_REPORT)) {
                selectQuery = setCriteriaForEndpointActivityReport(selectQuery, parameterList);
            } else if (cvName.equalsIgnoreCase(NETWORK_RULES_REPORT)) {
                selectQuery = setCriteriaForNetworkRulesReport(selectQuery, parameterList);
            }
	    else if (cvName.equalsIgnoreCase(NETWORK_CB_FP_REPORT)) {
                selectQuery = setCriteriaForNetworkCBFPReport(selectQuery, parameterList);
            }
	    else if (cvName.equalsIgnoreCase(NETWORK_DC_FP_REPORT)) {
                selectQuery = setCriteriaForNetworkDCFPReport(selectQuery, parameterList);
            }
        }
        return selectQuery;
    }

    /**
     * Inner-joins each ResBusinessOverride row to its EventFiles row and that file's ResFileAudit
     * row, so every result carries the audit's boundary type and value, event type and event time;
     * overrides whose file or audit row is missing drop out. The override's FILE_ID is dropped
     * from the output after serving as the join key.
     */
    private SelectQuery updateJustificationSq(SelectQuery selectQuery) {
        try {
            selectQuery.addJoin(new Join("ResBusinessOverride", "EventFiles", new String[]{"FILE_ID"}, new String[]{"FILE_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("EventFiles", "ResFileAudit", new String[]{"FILE_AUDIT_ID"}, new String[]{"FILE_AUDIT_ID"}, Join.INNER_JOIN));
            selectQuery.addSelectColumn(Column.getColumn("ResFileAudit", "BOUNDARY_TYPE"));
            selectQuery.addSelectColumn(Column.getColumn("ResFileAudit", "EVENT_TYPE"));
            selectQuery.addSelectColumn(Column.getColumn("ResFileAudit", "EVENT_TIME"));
            selectQuery.addSelectColumn(Column.getColumn("ResFileAudit", "BOUNDARY_VALUE"));
            selectQuery.removeSelectColumn(Column.getColumn("ResBusinessOverride", "FILE_ID"));
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while removing unwanted column of JustificationReport {0}", ex);
        }
        return selectQuery;
    }

    /**
     * Starts from ResFileAudit, reaches each file of the event through an inner join, then
     * attaches the optional override, its justification and the classification of the file's
     * first-priority rule through left joins, so events with no override or no matching rule still
     * appear with null columns. The login ID is read first because the role-based wrapper at the
     * end needs it.
     */
    private SelectQuery updateEndpointActivitySq(SelectQuery selectQuery) {
        try {
            Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            selectQuery.addJoin(new Join("ResFileAudit", "EventFiles", new String[]{"FILE_AUDIT_ID"}, new String[]{"FILE_AUDIT_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("EventFiles", "ResBusinessOverride", new String[]{"FILE_ID"}, new String[]{"FILE_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("ResBusinessOverride", "DLPJustification", new String[]{"JUSTICATION_ID"}, new String[]{"JUSTICATION_ID"}, Join.LEFT_JOIN));

            // Only the priority-1 rule of each event file is joined in
            SelectQuery derivedQuery = new SelectQueryImpl(Table.getTable("EventRules"));
            derivedQuery.setCriteria(new Criteria(Column.getColumn("EventRules", "PRIORITY"), 1, QueryConstants.EQUAL));
            derivedQuery.addSelectColumn(Column.getColumn("EventRules", "FILE_ID"));
            derivedQuery.addSelectColumn(Column.getColumn("EventRules", "DATARULE_ID"));
            derivedQuery.addSelectColumn(Column.getColumn("EventRules", "SOURCE_TYPE"));
            derivedQuery.addSelectColumn(Column.getColumn("EventRules", "SOURCE_VALUE"));
            // Columns taken from this derived table below read its alias back through
            // getTableAlias, so the name only has to change here.
            DerivedTable derivedTable = new DerivedTable("DerivedTable", derivedQuery);

            // Left joins keep event files with no priority-1 rule, and the chain from DataRules
            // through categories to DataClass is left-joined too, so a rule without a category or
            // class yields null CLASSIFICATION_CATEGORY instead of removing the event.
            selectQuery.addJoin(new Join(Table.getTable("EventFiles"), derivedTable, new String[]{"FILE_ID"}, new String[]{"FILE_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join(derivedTable, Table.getTable("DataRules"), new String[]{"DATARULE_ID"}, new String[]{"DATARULE_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("DataRules", "DataCategoryToRuleRel", new String[]{"DATARULE_ID"}, new String[]{"DATARULE_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("DataCategoryToRuleRel", "DataCategory", new String[]{"DATACATEGORY_ID"}, new String[]{"DATACATEGORY_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("DataCategory", "DataCategoryToClassRel", new String[]{"DATACATEGORY_ID"}, new String[]{"DATACATEGORY_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("DataCategoryToClassRel", "DataClass", new String[]{"DATACLASS_ID"}, new String[]{"DATACLASS_ID"}, Join.LEFT_JOIN));

            selectQuery.addSelectColumn(Column.getColumn("ResBusinessOverride", "OVERRIDE_COMMENT"));
            selectQuery.addSelectColumn(Column.getColumn("DLPJustification", "JUSTICATION_VALUE"));
            // The aliases give the joined columns the names the report returns, e.g.
            // DataRules.DATARULE_NAME comes back as CLASSIFICATION_RULE and EventFiles.FILE_NAME
            // as FILE_PATH.
            selectQuery.addSelectColumn(Column.getColumn("DataClass", "DATACLASS_NAME", "CLASSIFICATION_CATEGORY"));
            selectQuery.addSelectColumn(Column.getColumn("DataRules", "DATARULE_NAME", "CLASSIFICATION_RULE"));
            selectQuery.addSelectColumn(new Column(derivedTable.getTableAlias(), "SOURCE_TYPE", "CLASSIFICATION_TYPE"));
            Column sourceCol = new Column(derivedTable.getTableAlias(), "SOURCE_VALUE", "CLASSIFICATION_SOURCE");
            sourceCol.setDataType("CHAR");
            selectQuery.addSelectColumn(sourceCol);
            selectQuery.addSelectColumn(Column.getColumn("EventFiles", "FILE_NAME", "FILE_PATH"));
            // Drops the two ID columns from the returned columns once the added columns are in
            // place.
            selectQuery.removeSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
            selectQuery.removeSelectColumn(Column.getColumn("ResFileAudit", "FILE_AUDIT_ID"));

            // Both wrappers run after all joins and columns are added, and their returned queries
            // replace selectQuery; the role-based one is scoped by the login ID read at the top,
            // the other by DlpConstants.DLP_SUPPORTED_PLATFORM.
            selectQuery = RBCAQueryProvider.getInstance().getRBCAQueryUsingCG(selectQuery, loginId);
            selectQuery = SecurityComputerQueryProvider.getInstance().getSecurityManagedComputerQuery(selectQuery, DlpConstants.DLP_SUPPORTED_PLATFORM);

        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while removing unwanted column of JustificationReport {0}", ex);
        }
        return selectQuery;
    }

    /**
     * Adds a default sort only when the query has none, so an existing sort is kept; e.g. an empty
     * sort list gets ResFileAudit.EVENT_TIME, while a list already holding FILE_PATH is left as it
     * is.
     */
    private SelectQuery verifyAndAddJustificationReportOrderByClause(SelectQuery selectQuery) {
        try {
            List sortCol = selectQuery.getSortColumns();
            if (sortCol.size() < 1) {
                selectQuery.addSortColumn(new SortColumn("ResFileAudit", "EVENT_TIME", false));
                LOGGER.log(Level.INFO, "SortColumn added manually");
            }

        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while adding orderby column of JustificationReport {0}", ex);
        }
        return selectQuery;
    }

    /**
     * An absent, empty or "all" justificationmsg leaves the criteria unchanged; any other value
     * becomes an exact JUSTICATION_VALUE match, e.g. "Business need" keeps only rows with that
     * text. The new criterion replaces any existing criteria rather than being ANDed, and a
     * non-String value fails the cast and is only logged.
     */
    private SelectQuery setCriteriaForJustificationReport(SelectQuery selectQuery, HashMap parameterList) {
        try {
            String justificatioValueFilter = (parameterList.get("justificationmsg") != null) ? (String) parameterList.get("justificationmsg") : null;
            Criteria cri = null;
            if (justificatioValueFilter != null && !justificatioValueFilter.isEmpty() && !justificatioValueFilter.equals("all")) {
                cri = new Criteria(new Column("DLPJustification", "JUSTICATION_VALUE"), justificatioValueFilter, QueryConstants.EQUAL);
            }
            if (cri != null) {
                selectQuery.setCriteria(cri);
            }

        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while removing unwanted column of JustificationReport {0}", ex);
        }
        return selectQuery;
    }

    /**
     * actionfilter is read through toString and parsed as a long, so both "3" and 3 become
     * EVENT_TYPE = 3; a non-numeric value throws NumberFormatException, which is logged, and the
     * query keeps no action filter.
     */
    private SelectQuery setCriteriaForEndpointActivityReport(SelectQuery selectQuery, HashMap parameterList) {
        try {
            Criteria cri = null;
            Long actionFilter = (parameterList.get("actionfilter") != null) ? Long.valueOf(Long.parseLong(parameterList.get("actionfilter").toString())) : null;
            if (actionFilter != null) {
                cri = new Criteria(new Column("ResFileAudit", "EVENT_TYPE"), actionFilter, QueryConstants.EQUAL);
            }
            // ANDed onto the criteria of the role-based and security wrappers of updateEndpointActivitySq.
            if (cri != null) {
                selectQuery.setCriteria(selectQuery.getCriteria() != null ? selectQuery.getCriteria().and(cri) : cri);
            }

        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while removing unwanted column of EndpointActivityReport {0}", ex);
        }
        return selectQuery;
    }

    /**
     * Left-joins CustomRuleDetails so rules without a custom row stay listed
     * (setCriteriaForNetworkRulesReport filters on its CUSTOMER_ID), then inner-joins the derived
     * table from getGCcountForRules, so only rules present there appear. CGCOUNT is read through
     * the name ruleCgCountTable, which must match the table that method returns.
     */
    private SelectQuery updateNetworkRulesSq(SelectQuery selectQuery) {
        try {
            selectQuery.removeSelectColumn(Column.getColumn("DataRules", "DATARULE_ID"));
            Table customRule = Table.getTable("CustomRuleDetails");
            Table dataRules = Table.getTable("DataRules");
            selectQuery.addJoin(new Join(Table.getTable("DataRules"), customRule, new String[]{"DATARULE_ID"}, new String[]{"DATARULE_ID"}, Join.LEFT_JOIN));

            DerivedTable ruleCgJoinTable = DlpWebClientUtil.getInstance().getGCcountForRules();
            selectQuery.addJoin(new Join((dataRules), ruleCgJoinTable, new String[]{"DATARULE_ID"}, new String[]{"DATARULE_ID"}, Join.INNER_JOIN));
            Column derivedcgColumn = new Column("ruleCgCountTable", "CGCOUNT", "CGCOUNT");
            selectQuery.addSelectColumn(derivedcgColumn);
            
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while removing unwanted column of NetworkRulesReport {0}", ex);
        }
        return selectQuery;
    }

    /**
     * With no existing sort, rules are ordered by DATARULE_NAME.
     */
    private SelectQuery verifyAndAddNetworkRulesOrderByClause(SelectQuery selectQuery) {
        try {
            List sortCol = selectQuery.getSortColumns();
            if (sortCol.size() < 1) {
                selectQuery.addSortColumn(new SortColumn("DataRules", "DATARULE_NAME", true));
                LOGGER.log(Level.INFO, "SortColumn added manually");
            }

        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while adding orderby column of NetworkRulesReport {0}", ex);
        }
        return selectQuery;
    }

    /**
     * Always sets a customer criterion: CustomRuleDetails.CUSTOMER_ID compared with null, the
     * value the left join leaves for rules with no custom row, OR equal to the current customer;
     * e.g. customer 7 gets rules with no custom row plus custom rows of customer 7. A ruleclass
     * parameter adds the class join chain and ANDs an exact DATACLASS_NAME match, and the result
     * replaces any existing criteria.
     */
    private SelectQuery setCriteriaForNetworkRulesReport(SelectQuery selectQuery, HashMap parameterList) {
        try {
            String ruleClassFilterVal = (parameterList.get("ruleclass") != null) ? parameterList.get("ruleclass").toString() : null;
            Criteria cri = null;
            Criteria customerCri = null;
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            Column customerIdColumn = Column.getColumn("CustomRuleDetails", "CUSTOMER_ID");
            customerCri = new Criteria(customerIdColumn, null, QueryConstants.EQUAL);
            customerCri = customerCri.or(new Criteria(customerIdColumn, customerId, QueryConstants.EQUAL));
            cri = customerCri;
            if (ruleClassFilterVal != null) {
                // These inner joins are added only when a class filter is given, so the unfiltered
                // list keeps rules not linked through a category to any class, while a filtered
                // list drops them.
                selectQuery.addJoin(new Join(Table.getTable("DataRules"), Table.getTable("DataCategoryToRuleRel"), new String[]{"DATARULE_ID"}, new String[]{"DATARULE_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join(Table.getTable("DataCategoryToRuleRel"), Table.getTable("DataCategory"), new String[]{"DATACATEGORY_ID"}, new String[]{"DATACATEGORY_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join(Table.getTable("DataCategory"), Table.getTable("DataCategoryToClassRel"), new String[]{"DATACATEGORY_ID"}, new String[]{"DATACATEGORY_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join(Table.getTable("DataCategoryToClassRel"), Table.getTable("DataClass"), new String[]{"DATACLASS_ID"}, new String[]{"DATACLASS_ID"}, Join.INNER_JOIN));
                cri = cri.and(Column.getColumn("DataClass", "DATACLASS_NAME"), ruleClassFilterVal, QueryConstants.EQUAL);
             
            }
            if (cri != null) {
                selectQuery.setCriteria(cri);
            }

        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while removing unwanted column of NetworkRulesReport {0}", ex);
        }
        return selectQuery;
    }
	
	
	/**
	 * Reduces the audit rows to one row per BOUNDARY_VALUE: a derived table of resource counts
	 * keyed on BOUNDARY_VALUE (requested with argument 0) is inner-joined, the value and its count
	 * are selected, and both form the group-by. E.g. five audit rows with the same value whose
	 * derived count is 3 collapse into one row (value, 3). FILE_AUDIT_ID is removed first because
	 * a per-row ID would not fit the grouped result.
	 */
	private SelectQuery updateNetworkCBFPSq(SelectQuery selectQuery) {
        try {
            selectQuery.removeSelectColumn(Column.getColumn("ResFileAudit", "FILE_AUDIT_ID"));
            Column boundaryValCol = new Column("ResFileAudit", "BOUNDARY_VALUE");
            DerivedTable boundaryValResourceCount = DlpWebClientUtil.getInstance().getResourceCountForFPValue(0);
            selectQuery.addJoin(new Join((Table.getTable("ResFileAudit")), boundaryValResourceCount, new String[]{"BOUNDARY_VALUE"}, new String[]{"BOUNDARY_VALUE"}, Join.INNER_JOIN));
            // fpValueResourceCountTable must be the name of the table getResourceCountForFPValue
            // returns; updateNetworkDCFPSq uses the same name.
            Column derivedcgColumn = new Column("fpValueResourceCountTable", "RESOURCECOUNT", "RESOURCECOUNT");
            selectQuery.addSelectColumn(boundaryValCol);
            selectQuery.addSelectColumn(derivedcgColumn);

            List<Column> grpByList = new ArrayList<Column>();
            grpByList.add(boundaryValCol);
            grpByList.add(derivedcgColumn);
            GroupByClause grpBY = new GroupByClause(grpByList);
            selectQuery.setGroupByClause(grpBY);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while removing unwanted column of NetworkCBFPReport {0}", ex);
        }
        return selectQuery;
    }

    /**
     * Adds no sort and returns the query unchanged; the message is logged at SEVERE on every call.
     */
    private SelectQuery verifyAndAddNetworkCBFPOrderByClause(SelectQuery selectQuery) {
        try {
            LOGGER.log(Level.SEVERE,"No Sort Added");
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while adding orderby column of NetworkCBFPReport {0}", ex);
        }
        return selectQuery;
    }

    /**
     * boundarytype is parsed as a long, e.g. "2" gives BOUNDARY_TYPE = 2; when present it replaces
     * any existing criteria, and a non-numeric value is logged and no filter is set.
     */
    private SelectQuery setCriteriaForNetworkCBFPReport(SelectQuery selectQuery, HashMap parameterList) {
        try {
            Long boundaryTypeFilter = (parameterList.get("boundarytype") != null) ? Long.valueOf(Long.parseLong(parameterList.get("boundarytype").toString())) : null;
            Criteria cri = null;
            if (boundaryTypeFilter != null) {
                cri = new Criteria(Column.getColumn("ResFileAudit", "BOUNDARY_TYPE"), boundaryTypeFilter, QueryConstants.EQUAL);
            }
            if (cri != null) {
                selectQuery.setCriteria(cri);

            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while removing unwanted column of NetworkCBFPReport {0}", ex);
        }
        return selectQuery;
    }
	
    /**
     * Follows audit rows to event files, their rules and ResFPDataClassification with inner joins,
     * so only rule hits that have a ResFPDataClassification row remain; DataRules supplies the
     * rule name under the alias DATARULE. A derived count keyed on DATARULE_ID (argument 1)
     * supplies RESOURCECOUNT, and grouping by name and count gives one row per rule, e.g. ten hits
     * of one rule with count 4 become one row (name, 4).
     */
    private SelectQuery updateNetworkDCFPSq(SelectQuery selectQuery) {
        try {
            selectQuery.removeSelectColumn(Column.getColumn("ResFileAudit", "FILE_AUDIT_ID"));
            selectQuery.addJoin(new Join("ResFileAudit", "EventFiles", new String[]{"FILE_AUDIT_ID"}, new String[]{"FILE_AUDIT_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("EventFiles", "EventRules", new String[]{"FILE_ID"}, new String[]{"FILE_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("EventRules", "ResFPDataClassification", new String[]{"EVENT_RULE_ID"}, new String[]{"EVENT_RULE_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("EventRules", "DataRules", new String[]{"DATARULE_ID"}, new String[]{"DATARULE_ID"}, Join.INNER_JOIN));
            Column ruleColumn = new Column("DataRules", "DATARULE_NAME");
            ruleColumn.setColumnAlias("DATARULE");

            DerivedTable boundaryValResourceCount = DlpWebClientUtil.getInstance().getResourceCountForFPValue(1);
            selectQuery.addJoin(new Join((Table.getTable("EventRules")), boundaryValResourceCount, new String[]{"DATARULE_ID"}, new String[]{"DATARULE_ID"}, Join.INNER_JOIN));
            Column derivedcgColumn = new Column("fpValueResourceCountTable", "RESOURCECOUNT", "RESOURCECOUNT");
            selectQuery.addSelectColumn(ruleColumn);
            selectQuery.addSelectColumn(derivedcgColumn);

            List<Column> grpByList = new ArrayList<Column>();
            grpByList.add(ruleColumn);
            grpByList.add(derivedcgColumn);
            GroupByClause grpBY = new GroupByClause(grpByList);
            selectQuery.setGroupByClause(grpBY);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while removing unwanted column of NetworkDCFPReport {0}", ex);
        }
        return selectQuery;
    }

    /**
     * Adds no sort and returns the query unchanged; the message is logged at SEVERE on every call.
     */
    private SelectQuery verifyAndAddNetworkDCFPOrderByClause(SelectQuery selectQuery) {
        try {
            LOGGER.log(Level.SEVERE,"No Sort Added");
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while adding orderby column of NetworkDCFPReport {0}", ex);
        }
        return selectQuery;
    }

    /**
     * Always restricts ResFPDataClassification.OVERRIDE_TYPE to the values in
     * DlpFalsePositiveConstants.FALSE_POSITIVE_CRITERIA, replacing any existing criteria. A
     * ruleclass parameter adds the same class join chain as the network rules view, starting from
     * the DataRules table that updateNetworkDCFPSq joins in, and ANDs an exact DATACLASS_NAME
     * match.
     */
    private SelectQuery setCriteriaForNetworkDCFPReport(SelectQuery selectQuery, HashMap parameterList) {
        try {
            String ruleClassFilterVal = (parameterList.get("ruleclass") != null) ? parameterList.get("ruleclass").toString() : null;
            Criteria cri = null;
            Column overrideTypeColumn = Column.getColumn("ResFPDataClassification", "OVERRIDE_TYPE");
            cri = new Criteria(overrideTypeColumn, DlpFalsePositiveConstants.FALSE_POSITIVE_CRITERIA, QueryConstants.IN);

            if (ruleClassFilterVal != null) {
                selectQuery.addJoin(new Join(Table.getTable("DataRules"), Table.getTable("DataCategoryToRuleRel"), new String[]{"DATARULE_ID"}, new String[]{"DATARULE_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join(Table.getTable("DataCategoryToRuleRel"), Table.getTable("DataCategory"), new String[]{"DATACATEGORY_ID"}, new String[]{"DATACATEGORY_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join(Table.getTable("DataCategory"), Table.getTable("DataCategoryToClassRel"), new String[]{"DATACATEGORY_ID"}, new String[]{"DATACATEGORY_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join(Table.getTable("DataCategoryToClassRel"), Table.getTable("DataClass"), new String[]{"DATACLASS_ID"}, new String[]{"DATACLASS_ID"}, Join.INNER_JOIN));
                cri = cri.and(Column.getColumn("DataClass", "DATACLASS_NAME"), ruleClassFilterVal, QueryConstants.EQUAL);
            }
            if (cri != null) {
                selectQuery.setCriteria(cri);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while removing unwanted column of NetworkCBFPReport {0}", ex);
        }
        return selectQuery;
    }
	
	/**
	 * Restricts DLPEmailDomains to the current customer, replacing existing criteria, and
	 * inner-joins the derived count table for the emailDomains category on EMAIL_DOMAIN_ID, so
	 * domains missing from that table are not listed. CGCOUNT is read through the name
	 * cgCountTable, which the other category views use as well.
	 */
	private SelectQuery updateNetworkEmailSq(SelectQuery selectQuery){
		try{
			Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
			DerivedTable templateCGDt = null;
			Column derivedcgColumn = null;
			Criteria customerCri = new Criteria(Column.getColumn("DLPEmailDomains", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
			selectQuery.setCriteria(customerCri);
			templateCGDt = DlpWebClientUtil.getInstance().getGCcountForCorpBoundaryCategory("emailDomains");
			selectQuery.addJoin(new Join((Table.getTable("DLPEmailDomains")), templateCGDt, new String[]{"EMAIL_DOMAIN_ID"}, new String[]{"EMAIL_DOMAIN_ID"}, Join.INNER_JOIN));
			derivedcgColumn = new Column("cgCountTable", "CGCOUNT", "CGCOUNT");
			selectQuery.addSelectColumn(derivedcgColumn);
		}
		catch(Exception ex){
			LOGGER.log(Level.SEVERE, "Exception while removing unwanted column of NetworkEmailDomainsReport {0}", ex);
		}
		return selectQuery;
	}
	
	/**
	 * Adds no sort and returns the query unchanged; the message is logged at SEVERE on every call.
	 */
	private SelectQuery verifyAndAddNetworkEmailOrderByClause(SelectQuery selectQuery) {
        try {
            LOGGER.log(Level.SEVERE,"No Sort Added");
        } catch (Exception ex) {
           LOGGER.log(Level.SEVERE, "Exception while adding orderby column of NetworkEmailDomainsReport {0}", ex);
        }
        return selectQuery;
    }
	
	/**
	 * Same pattern as the email view for DLPWebDomains, except the key names differ: the view's
	 * WEB_DOMAIN_ID is matched against DLP_WEB_DOMAIN_ID in the derived table.
	 */
	private SelectQuery updateNetworkWebDomainSq(SelectQuery selectQuery){
		try{
			Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
			DerivedTable templateCGDt = null;
			Column derivedcgColumn = null;
			Criteria customerCri = new Criteria(Column.getColumn("DLPWebDomains", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
			selectQuery.setCriteria(customerCri);
			templateCGDt = DlpWebClientUtil.getInstance().getGCcountForCorpBoundaryCategory("webDomains");
			selectQuery.addJoin(new Join((Table.getTable("DLPWebDomains")), templateCGDt, new String[]{"WEB_DOMAIN_ID"}, new String[]{"DLP_WEB_DOMAIN_ID"}, Join.INNER_JOIN));
			derivedcgColumn = new Column("cgCountTable", "CGCOUNT", "CGCOUNT");
			selectQuery.addSelectColumn(derivedcgColumn);
		}
		catch(Exception ex){
			LOGGER.log(Level.SEVERE, "Exception while removing unwanted column of NetworkWebDomainsReport {0}", ex);
		}
		return selectQuery;
	}
	
	/**
	 * With no existing sort, domains are ordered by WEB_DOMAIN_VAL.
	 */
	private SelectQuery verifyAndAddNetworkWebDomainOrderByClause(SelectQuery selectQuery) {
        try {
            List sortCol = selectQuery.getSortColumns();
            if (sortCol.size() < 1) {
                selectQuery.addSortColumn(new SortColumn("DLPWebDomains", "WEB_DOMAIN_VAL", true));
                LOGGER.log(Level.INFO, "SortColumn added manually");
            }
        } catch (Exception ex) {
           LOGGER.log(Level.SEVERE, "Exception while adding orderby column of NetworkWebDomainsReport {0}", ex);
        }
        return selectQuery;
    }
	
	/**
	 * Joins the products count table to ACPProductDetails on PRODUCT_ID; unlike the other category
	 * views, no customer criterion is set here.
	 */
	private SelectQuery updateNetworkProductsSq(SelectQuery selectQuery){
		try{
			DerivedTable templateCGDt = null;
			Column derivedcgColumn = null;
			templateCGDt = DlpWebClientUtil.getInstance().getGCcountForCorpBoundaryCategory("products");
			selectQuery.addJoin(new Join(Table.getTable("ACPProductDetails"), templateCGDt, new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, Join.INNER_JOIN));
			derivedcgColumn = new Column("cgCountTable", "CGCOUNT", "CGCOUNT");
			selectQuery.addSelectColumn(derivedcgColumn);
		}
		catch(Exception ex){
			LOGGER.log(Level.SEVERE, "Exception while removing unwanted column of NetworkProductsReport {0}", ex);
		}
		return selectQuery;
	}
	
	/**
	 * With no existing sort, products are ordered by PRODUCT_NAME.
	 */
	private SelectQuery verifyAndAddNetworkProductsOrderByClause(SelectQuery selectQuery) {
        try {
            List sortCol = selectQuery.getSortColumns();
            if (sortCol.size() < 1) {
                selectQuery.addSortColumn(new SortColumn("ACPProductDetails", "PRODUCT_NAME", true));
                LOGGER.log(Level.INFO, "SortColumn added manually");
            }
        } catch (Exception ex) {
           LOGGER.log(Level.SEVERE, "Exception while adding orderby column of NetworkProductsReport {0}", ex);
        }
        return selectQuery;
    }
	
	/**
	 * Same pattern as the email view for DLPNetworkPrinters, keyed on PRINTER_ID and restricted to
	 * the current customer.
	 */
	private SelectQuery updateNetworkPrintersSq(SelectQuery selectQuery){
		try{
			Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
			DerivedTable templateCGDt = null;
			Column derivedcgColumn = null;
			Criteria customerCri = new Criteria(Column.getColumn("DLPNetworkPrinters", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
			selectQuery.setCriteria(customerCri);
			templateCGDt = DlpWebClientUtil.getInstance().getGCcountForCorpBoundaryCategory("networkPrinters");
			selectQuery.addJoin(new Join((Table.getTable("DLPNetworkPrinters")), templateCGDt, new String[]{"PRINTER_ID"}, new String[]{"PRINTER_ID"}, Join.INNER_JOIN));
			derivedcgColumn = new Column("cgCountTable", "CGCOUNT", "CGCOUNT");
			selectQuery.addSelectColumn(derivedcgColumn);
		}
		catch(Exception ex){
			LOGGER.log(Level.SEVERE, "Exception while removing unwanted column of NetworkProductsReport {0}", ex);
		}
		return selectQuery;
	}
	
	/**
	 * With no existing sort, printers are ordered by PRINTER_NAME.
	 */
	private SelectQuery verifyAndAddNetworkPrintersOrderByClause(SelectQuery selectQuery) {
        try {
            List sortCol = selectQuery.getSortColumns();
            if (sortCol.size() < 1) {
                selectQuery.addSortColumn(new SortColumn("DLPNetworkPrinters", "PRINTER_NAME", true));
                LOGGER.log(Level.INFO, "SortColumn added manually");
            }
        } catch (Exception ex) {
           LOGGER.log(Level.SEVERE, "Exception while adding orderby column of NetworkPrintersReport {0}", ex);
        }
        return selectQuery;
    }
	
	/**
	 * The column names of the table from getDCMTable are looked up at runtime under the keys
	 * deviceInstanceDetailsTypeID, deviceInstanceID and deviceInstanceCustomerID; a missing key
	 * fails at toString before any join is added, so the query is returned unchanged after
	 * logging.
	 */
	private SelectQuery updateNetworkDevicesSq(SelectQuery selectQuery){
		try{
			Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
			DerivedTable dcmTable = DCMApiFactoryProvider.getDCMMetaDataApi().getDCMTable();
			HashMap dcmClmns = DCMApiFactoryProvider.getDCMMetaDataApi().getDCMTableColumn();
			String deviceInstaceTypeId = dcmClmns.get("deviceInstanceDetailsTypeID").toString();
			String instanceDetailId = dcmClmns.get("deviceInstanceID").toString();
			String instanceCusId = dcmClmns.get("deviceInstanceCustomerID").toString();
			DerivedTable templateCGDt = null;
			Column derivedcgColumn = null;
			// The left join keeps device instances that have no DLPDevices row, which is why the
			// type check below accepts a match on either table.
			selectQuery.addJoin((new Join(dcmTable,Table.getTable("DLPDevices"),new String[]{instanceDetailId},new String[]{"DEVICE_INSTANCE_ID"},Join.LEFT_JOIN)));
			Criteria InitCFilterCriteria = null;
			List<Long> cdrive = new ArrayList<>();
			cdrive.add(DlpConstants.CDROM_TYPEID);
			cdrive.add(DlpConstants.DISKDRIVE_TYPEID);
			// Chained as (dcmTable type IN {CDROM_TYPEID, DISKDRIVE_TYPEID} OR
			// DLPDevices.DEVICE_TYPE_ID IN the same) AND customer, so e.g. a disk drive belonging
			// to another customer is excluded.
			InitCFilterCriteria = new Criteria(Column.getColumn("dcmTable", deviceInstaceTypeId), cdrive.toArray(), QueryConstants.IN);
			InitCFilterCriteria = InitCFilterCriteria.or(new Criteria(Column.getColumn("DLPDevices", "DEVICE_TYPE_ID"), cdrive.toArray(), QueryConstants.IN));
			InitCFilterCriteria = InitCFilterCriteria.and(new Criteria(Column.getColumn("dcmTable", instanceCusId), customerID, QueryConstants.EQUAL));
			templateCGDt = DlpWebClientUtil.getInstance().getGCcountForCorpBoundaryCategory("usbPrinters");
			// Refers to the derived table by the name dcmTable, as the criteria columns do, so the
			// table returned by getDCMTable must carry that name for these references to resolve.
			selectQuery.addJoin(new Join((Table.getTable("dcmTable")), templateCGDt, new String[]{instanceDetailId}, new String[]{"DEVICE_INSTANCE_ID"}, Join.INNER_JOIN));
			derivedcgColumn = new Column("cgCountTable", "CGCOUNT", "CGCOUNT");
			selectQuery.addSelectColumn(derivedcgColumn);
			// Set last, replacing any criteria already on the query.
			selectQuery.setCriteria(InitCFilterCriteria);
		}
		catch(Exception ex){
			LOGGER.log(Level.SEVERE, "Exception while removing unwanted column of NetworkDevicesReport {0}", ex);
		}
		return selectQuery;
	}
	
	/**
	 * Same steps as updateNetworkDevicesSq, except that the device type must equal
	 * DlpConstants.PRINTER_TYPEID.
	 */
	private SelectQuery updateNetworkUsbPrintersSq(SelectQuery selectQuery){
		try{
			Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
			DerivedTable dcmTable = DCMApiFactoryProvider.getDCMMetaDataApi().getDCMTable();
			HashMap dcmClmns = DCMApiFactoryProvider.getDCMMetaDataApi().getDCMTableColumn();
			String instanceCusId = dcmClmns.get("deviceInstanceCustomerID").toString();
			String deviceInstaceTypeId = dcmClmns.get("deviceInstanceDetailsTypeID").toString();
			String instanceDetailId = dcmClmns.get("deviceInstanceID").toString();
			DerivedTable templateCGDt = null;
			Column derivedcgColumn = null;
			selectQuery.addJoin((new Join(dcmTable,Table.getTable("DLPDevices"),new String[]{instanceDetailId},new String[]{"DEVICE_INSTANCE_ID"},Join.LEFT_JOIN)));
			Criteria InitCFilterCriteria = null;
			// Chained as (dcmTable type = PRINTER_TYPEID OR DLPDevices.DEVICE_TYPE_ID =
			// PRINTER_TYPEID) AND customer, so a printer instance with no DLPDevices row still
			// matches through the dcmTable column.
			InitCFilterCriteria = new Criteria(Column.getColumn("dcmTable",deviceInstaceTypeId), DlpConstants.PRINTER_TYPEID, QueryConstants.EQUAL);
			InitCFilterCriteria = InitCFilterCriteria.or(new Criteria(Column.getColumn("DLPDevices","DEVICE_TYPE_ID"),DlpConstants.PRINTER_TYPEID, QueryConstants.EQUAL));
			InitCFilterCriteria = InitCFilterCriteria.and(new Criteria(Column.getColumn("dcmTable", instanceCusId), customerID, QueryConstants.EQUAL));
			templateCGDt = DlpWebClientUtil.getInstance().getGCcountForCorpBoundaryCategory("usbPrinters");
			selectQuery.addJoin(new Join((Table.getTable("dcmTable")), templateCGDt, new String[]{instanceDetailId}, new String[]{"DEVICE_INSTANCE_ID"}, Join.INNER_JOIN));
			derivedcgColumn = new Column("cgCountTable", "CGCOUNT", "CGCOUNT");
			selectQuery.addSelectColumn(derivedcgColumn);
			selectQuery.setCriteria(InitCFilterCriteria);
		}
		catch(Exception ex){
			LOGGER.log(Level.SEVERE, "Exception while removing unwanted column of NetworkDevicesReport {0}", ex);
		}
		return selectQuery;
	}
}
