/*
 * Adjusts the framework-built query for the view DlpNetworkRulesReport, which lists data rules.
 * The rules are narrowed to built-in rules and to those of the current customer, and an optional
 * data-class filter can narrow them further. A per-rule CGCOUNT column is added from a derived
 * table. The sort hook orders by that column when the request asks for it, and otherwise by rule
 * name. Other views pass through to the superclass unchanged.
 */
package com.me.smp.dlp.core.webclient.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.smp.dlp.core.util.DlpWebClientUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DlpNetworkRulesReportAction extends DCViewRetrieverAction {
    
    private static final Logger LOGGER;
    
    /**
     * The joins and the select column are added to the query passed in, and the criteria are set
     * last. super.setCriteria runs in every case, even after a logged exception, with whatever
     * joins were added before it failed.
     */
    @Override
    public void setCriteria(final SelectQuery selectQuery, final ViewContext viewCtx) {
        try {
            final String viewName = viewCtx.getUniqueId();
            final Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            final HttpServletRequest request = viewCtx.getRequest();
            Criteria criteria = null;
            if (viewName.equals("DlpNetworkRulesReport")) {
                selectQuery.addJoin(new Join(Table.getTable("DataRules"), Table.getTable("CustomRuleDetails"), new String[] { "DATARULE_ID" }, new String[] { "DATARULE_ID" }, 1));
                // CustomRuleDetails is joined on DATARULE_ID with join type 1. The criteria keep
                // rows whose CUSTOMER_ID is null or equals the current customer, so built-in rules
                // appear next to the tenant's own custom rules.
                criteria = new Criteria(Column.getColumn("CustomRuleDetails", "CUSTOMER_ID"), null, 0).or(new Criteria(Column.getColumn("CustomRuleDetails", "CUSTOMER_ID"), customerId, 0));
                selectQuery.addJoin(new Join(Table.getTable("DataRules"), Table.getTable("DataCategoryToRuleRel"), new String[] { "DATARULE_ID" }, new String[] { "DATARULE_ID" }, 2));
                selectQuery.addJoin(new Join(Table.getTable("DataCategoryToRuleRel"), Table.getTable("DataCategory"), new String[] { "DATACATEGORY_ID" }, new String[] { "DATACATEGORY_ID" }, 2));
                selectQuery.addJoin(new Join(Table.getTable("DataCategory"), Table.getTable("DataCategoryToClassRel"), new String[] { "DATACATEGORY_ID" }, new String[] { "DATACATEGORY_ID" }, 2));
                selectQuery.addJoin(new Join(Table.getTable("DataCategoryToClassRel"), Table.getTable("DataClass"), new String[] { "DATACLASS_ID" }, new String[] { "DATACLASS_ID" }, 2));
                final String ruleClassFilterVal = request.getParameter("ruleClassFilter");                
                
                // criteria was set just above and is never null here, so it can be extended
                // directly. The filter value stays a string, for example "3".
                if (ruleClassFilterVal != null && !ruleClassFilterVal.equals("all")) {
                    criteria = criteria.and(Column.getColumn("DataClass", "DATACLASS_ID"), ruleClassFilterVal, 0);
                }
                // The join and the select column name the count table differently. The column uses
                // the literal ruleCgCountTable, which must match the name the helper gives the
                // derived table.
                final DerivedTable dlpRulesCgCountTable = DlpWebClientUtil.getInstance().getGCcountForRules();
                selectQuery.addJoin(new Join(Table.getTable("DataRules"), dlpRulesCgCountTable, new String[] { "DATARULE_ID" }, new String[] { "DATARULE_ID" }, 2));
                final Column cgCountColumn = new Column("ruleCgCountTable", "CGCOUNT", "CGCOUNT");
                selectQuery.addSelectColumn(cgCountColumn);
            }
            // Only DlpNetworkRulesReport builds criteria. For any other view criteria stays null
            // and the query's criteria are left alone.
            if (criteria != null) {
                selectQuery.setCriteria(criteria);
            }
        }
        catch (Exception ex) {
            DlpNetworkRulesReportAction.LOGGER.log(Level.WARNING, "DlpNetworkRulesReportAction : setCriteria : Exception :", ex);
        }
        super.setCriteria(selectQuery, viewCtx);
    }
    
    /**
     * Runs the superclass sorting first. A default is added only if that left no sort columns, so
     * a sort the framework already chose takes precedence.
     */
    @Override
    public void setSortColumn(final SelectQuery query, final ViewContext viewCtx) throws Exception {
        super.setSortColumn(query, viewCtx);
        final String viewName = viewCtx.getUniqueId();
        final HttpServletRequest request = viewCtx.getRequest();
        final String sortColName = request.getParameter("_SB");
        final List<SortColumn> sortCols = query.getSortColumns();
        if (viewName.equals("DlpNetworkRulesReport")) {
            if (sortColName != null && sortCols.isEmpty()) {
                final String sortOrder = request.getParameter("_SO");
                // Only "A" means ascending, and a missing or other _SO means descending. For
                // example, _SB=CGCOUNT&_SO=D sorts by count from high to low.
                final Boolean isAsc = sortOrder != null && sortOrder.equals("A");
                // Any _SB other than CGCOUNT adds nothing here and leaves the query unsorted by
                // this method.
                if (sortColName.equals("CGCOUNT")) {
                    query.addSortColumn(new SortColumn(Column.getColumn("ruleCgCountTable", sortColName), (boolean)isAsc));
                }
            }
            else if (sortCols.isEmpty()) {
                query.addSortColumn(new SortColumn(Column.getColumn("DataRules", "DATARULE_NAME"), true));
            }
        }
    }
    
    static {
        LOGGER = Logger.getLogger("DataLossPreventionLogger");
    }
}
