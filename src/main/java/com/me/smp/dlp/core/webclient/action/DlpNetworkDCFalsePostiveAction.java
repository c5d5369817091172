/*
 * Builds the query behind the false-positive report for data classification, and only for the view
 * DlpDCfalsepositiveReport. It starts from ResFPDataClassification, whose rows must match the
 * false-positive override types. A chain of joins runs from there through EventRules to the
 * event's files and audit, and through DataRules, category and class tables to DataClass. A
 * per-rule resource count from DlpWebClientUtil is then joined in. Each result row pairs a rule
 * name with its resource count, and the request can narrow the rows to one data class.
 */
package com.me.smp.dlp.core.webclient.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.smp.dlp.core.constants.DlpFalsePositiveConstants;
import com.me.smp.dlp.core.util.DlpWebClientUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DlpNetworkDCFalsePostiveAction extends DCViewRetrieverAction{
    
    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
    
    /**
     * Builds the query on each call from the view id and its request parameters. Views other than
     * DlpDCfalsepositiveReport get null. If an exception is thrown after the query object exists,
     * it is logged and the partly built query is still returned.
     */
    @Override
    protected SelectQuery fetchAndCacheSelectQuery(final ViewContext viewContext) throws Exception {
        SelectQuery selectQuery = null;
        final String viewName = viewContext.getUniqueId();
        final HttpServletRequest request = viewContext.getRequest();
        
        try {
            if (viewName.equals("DlpDCfalsepositiveReport")) {
                selectQuery = new SelectQueryImpl(Table.getTable("ResFPDataClassification"));
                // ResFPDataClassification rows are joined to EventRules only when OVERRIDE_TYPE is
                // among the false-positive values (comparator 8, set membership) and EVENT_RULE_ID
                // matches EventRules column to column (comparator 0).
                Criteria joinCriteria = new Criteria(Column.getColumn("ResFPDataClassification", "OVERRIDE_TYPE"), DlpFalsePositiveConstants.FALSE_POSITIVE_CRITERIA, 8).and(new Criteria(Column.getColumn("ResFPDataClassification", "EVENT_RULE_ID"), Column.getColumn("EventRules", "EVENT_RULE_ID"), 0));
                selectQuery.addJoin(new Join("ResFPDataClassification", "EventRules", joinCriteria,2));
                // The file and audit joins hang off EventRules, while the rule and classification
                // joins form a second branch from the same table.
                selectQuery.addJoin(new Join("EventRules", "EventFiles", new String[] { "FILE_ID" }, new String[] { "FILE_ID" }, 2));
                selectQuery.addJoin(new Join("EventFiles", "ResFileAudit", new String[] { "FILE_AUDIT_ID" }, new String[] { "FILE_AUDIT_ID" }, 2));
                selectQuery.addJoin(new Join("EventRules", "DataRules", new String[] { "DATARULE_ID" }, new String[] { "DATARULE_ID" }, 2));
                selectQuery.addJoin(new Join(Table.getTable("DataRules"), Table.getTable("DataCategoryToRuleRel"), new String[]{"DATARULE_ID"}, new String[]{"DATARULE_ID"},2));
                selectQuery.addJoin(new Join(Table.getTable("DataCategoryToRuleRel"), Table.getTable("DataCategory"), new String[]{"DATACATEGORY_ID"}, new String[]{"DATACATEGORY_ID"},2));
                selectQuery.addJoin(new Join(Table.getTable("DataCategory"), Table.getTable("DataCategoryToClassRel"), new String[]{"DATACATEGORY_ID"}, new String[]{"DATACATEGORY_ID"},2));
                Criteria dataClassCriteria = null;
                // The parameter is passed on as a string, without being parsed. If it is absent or
                // "all", no class filter applies.
                final String ruleClassFilterVal = request.getParameter("ruleClassFilter");
                if (ruleClassFilterVal != null && !ruleClassFilterVal.equals("all")) {
                    dataClassCriteria = new Criteria(Column.getColumn("DataClass", "DATACLASS_ID"), ruleClassFilterVal, 0);
                }
                // The class filter goes into the DataClass join condition, not into the query
                // criteria. For example, ruleClassFilter=7 gives the condition DATACLASS_ID
                // matches across the two tables AND DataClass.DATACLASS_ID equals "7".
                joinCriteria = new Criteria(Column.getColumn("DataCategoryToClassRel", "DATACLASS_ID"), Column.getColumn("DataClass", "DATACLASS_ID"), 0);
                if (dataClassCriteria != null) {
                    joinCriteria = joinCriteria.and(dataClassCriteria);
                }
                selectQuery.addJoin(new Join(Table.getTable("DataCategoryToClassRel"), Table.getTable("DataClass"),joinCriteria,2));
                // Rule names come back under the alias DATARULE, and the same column object is
                // reused in the GROUP BY so that both refer to one expression.
                final Column ruleColumn = new Column("DataRules", "DATARULE_NAME");
                ruleColumn.setColumnAlias("DATARULE");
                
                // The argument 1 is passed through unchanged to the helper. The derived table is
                // joined to EventRules on DATARULE_ID, which attaches each rule's resource count.
                final DerivedTable fpValueResourceCountTable = DlpWebClientUtil.getInstance().getResourceCountForFPValue(1);
                selectQuery.addJoin(new Join(Table.getTable("EventRules"), fpValueResourceCountTable, new String[] { "DATARULE_ID" }, new String[] { "DATARULE_ID" }, 2));
                // This refers to the derived table by the name fpValueResourceCountTable, not
                // through the object above, so that name must match the one the helper gives the
                // table.
                final Column resourceColumn = new Column("fpValueResourceCountTable", "RESOURCECOUNT", "RESOURCECOUNT");
                selectQuery.addSelectColumn(ruleColumn);
                selectQuery.addSelectColumn(resourceColumn);
                // Grouping on both rule name and count turns the many joined event rows into one
                // row per rule and count pair.
                final List grpByList = new ArrayList();
                grpByList.add(ruleColumn);
                grpByList.add(resourceColumn);
                final GroupByClause grpBY = new GroupByClause(grpByList);
                selectQuery.setGroupByClause(grpBY);
            }
        }
        catch (Exception ex) {
            // The exception is logged and not rethrown, so the caller gets whatever selectQuery
            // holds at that point.
            DlpNetworkDCFalsePostiveAction.LOGGER.log(Level.WARNING, "DlpNetworkDCFalsePostiveAction : fetchAndCacheSelectQuery : Exception :", ex);
        }
        return selectQuery;
    }
    
}
