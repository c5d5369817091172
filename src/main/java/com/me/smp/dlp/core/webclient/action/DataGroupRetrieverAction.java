/*
 * Adds per-data-group counts to the DataGroupDetails list and orders it. setCriteria left-joins
 * two derived tables onto DataGroup: custom-group counts from DlpWebClientUtil, and a rule count
 * built here. It selects their COUNT and RULE_COUNT columns and limits rows to the current
 * customer. It then always passes the query to the base class, even after an exception.
 * setSortColumn maps the request's _SB and _SO parameters onto those derived columns, or sorts by
 * LAST_MODIFIED when no _SB is sent and no sort exists yet.
 */
package com.me.smp.dlp.core.webclient.action;

import com.adventnet.client.view.web.ViewContext;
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
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.smp.dlp.core.util.DlpWebClientUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DataGroupRetrieverAction extends DCViewRetrieverAction {
    private static final Logger LOGGER = Logger.getLogger(DataGroupRetrieverAction.class.getName());

    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        try {
            String viewName = viewCtx.getUniqueId();
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            if (viewName.equals("DataGroupDetails")) {
                Criteria customerIdCriteria = new Criteria(new Column("DataGroup", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
                Table table = new Table("DataGroup");
                Column dataGroupIdColumn = new Column("DataGroup", "DATAGROUP_ID");
                DerivedTable deviceDerivedTable = DlpWebClientUtil.getInstance().getDerivedDataGroupAssociatedCGCount();
                // A LEFT join keeps data groups that have no row in the count table. Their COUNT
                // comes back null instead of the group vanishing.
                selectQuery.addJoin(new Join(Table.getTable("DataGroup"),deviceDerivedTable, new String[] { "DATAGROUP_ID" }, new String[] { "DATAGROUP_ID" }, Join.LEFT_JOIN));
                selectQuery.addSelectColumn(new Column("CustomGroupCountTable", "COUNT", "COUNT"));
                
                SelectQuery ruleCountDerivedSQ = new SelectQueryImpl(table);
                ruleCountDerivedSQ.addSelectColumn(dataGroupIdColumn);
                Criteria groupToRuleRelCriteria = new Criteria(new Column("DataGroup", "DATAGROUP_ID"), new Column("DataGroupToRuleRel","DATAGROUP_ID"), QueryConstants.EQUAL);
                // The LEFT join gives a group with no rules one row with a null DATARULE_ID, which
                // COUNT turns into RULE_COUNT 0. A group linked to two rules gets 2.
                Join groupToRuleRelJoin = new Join("DataGroup", "DataGroupToRuleRel",groupToRuleRelCriteria, Join.LEFT_JOIN);
                ruleCountDerivedSQ.addJoin(groupToRuleRelJoin);
                Column ruleCountColumn = new Column("DataGroupToRuleRel", "DATARULE_ID").count();
                ruleCountColumn.setColumnAlias("RULE_COUNT");
                ruleCountDerivedSQ.addSelectColumn(ruleCountColumn);
                
                List grpByList = new ArrayList();
                Column groupIdColumn = new Column("DataGroup", "DATAGROUP_ID");                
                grpByList.add(groupIdColumn);
                GroupByClause grpBY = new GroupByClause(grpByList);
                ruleCountDerivedSQ.setGroupByClause(grpBY);
                // The alias RuleCountTable must match the table name used in the select column and
                // in setSortColumn.
                DerivedTable ruleCountDerivedTable = new DerivedTable("RuleCountTable", ruleCountDerivedSQ);
                Join ruleCountDerivedTableJoin = new Join(Table.getTable("DataGroup"), ruleCountDerivedTable,
                        new String[] {"DATAGROUP_ID" }, new String[] { "DATAGROUP_ID" }, Join.LEFT_JOIN);
                selectQuery.addJoin(ruleCountDerivedTableJoin);
                selectQuery.addSelectColumn(Column.getColumn("RuleCountTable", "RULE_COUNT", "RULE_COUNT"));
                // The customer filter is set as the query's criteria, so only this customer's data
                // groups are listed.
                selectQuery.setCriteria(customerIdCriteria);
                selectQuery.addSortColumn(new SortColumn("DataGroup", "DATAGROUP_ID",true));
            }
        } catch (Exception ex) {
            // After a failure the query keeps whatever joins were added before it, and
            // super.setCriteria below still runs on it.
            LOGGER.log(Level.WARNING, "DataGroupRetrieverAction : setCriteria : Exception occurred while setting criteria for View:", ex);
        }
        super.setCriteria(selectQuery, viewCtx);
    }
    
    @Override
    public void setSortColumn(SelectQuery query, ViewContext viewCtx) throws Exception
    {
        super.setSortColumn(query, viewCtx);

        String viewName = viewCtx.getUniqueId();
        HttpServletRequest request = viewCtx.getRequest();
        String sortColName = (String) request.getParameter("_SB");  //Get the sort column name
        List<SortColumn> sortCols = query.getSortColumns();
        
        if (viewName.equals("DataGroupDetails")){
            // A request sort is mapped only when the base class added no sort of its own.
            if ((sortColName != null)  && (sortCols.isEmpty())){
                String sortOrder = (String) request.getParameter("_SO");
                // isAsc is true only for "A". A missing or any other _SO value sorts descending.
                Boolean isAsc = sortOrder != null && sortOrder.equals("A");
                // Only COUNT and RULE_COUNT are mapped to their derived tables. Any other _SB name
                // adds nothing here.
                if (sortColName.equals("COUNT")){
                    query.addSortColumn(new SortColumn(Column.getColumn("CustomGroupCountTable", sortColName), isAsc));
                }else if (sortColName.equals("RULE_COUNT")){
                    query.addSortColumn(new SortColumn(Column.getColumn("RuleCountTable", sortColName), isAsc));
                }                 
            } else if (sortCols.isEmpty()){
                query.addSortColumn(new SortColumn(Column.getColumn("DataGroup", "LAST_MODIFIED"), true));
            }
        }
    }
}
