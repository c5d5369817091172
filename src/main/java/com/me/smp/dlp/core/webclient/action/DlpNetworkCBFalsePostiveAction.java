/*
 * Builds the DlpCBfalsepositiveReport query, listing each corporate-boundary value that has
 * false-positive overrides along with a resource count. Rows flow from ResFPCorporateBoundary to
 * EventFiles, filtered by override type, then to ResFileAudit, optionally filtered by boundary
 * type. They end at a derived resource-count table keyed on BOUNDARY_VALUE. Any other view name
 * returns null.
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
import com.adventnet.ds.query.Table;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.smp.dlp.core.constants.DlpFalsePositiveConstants;
import com.me.smp.dlp.core.util.DlpWebClientUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DlpNetworkCBFalsePostiveAction extends DCViewRetrieverAction {
    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");

    @Override
    protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewContext) throws Exception {
        SelectQuery selectQuery = null;
        String viewName = viewContext.getUniqueId();
        HttpServletRequest request = viewContext.getRequest();
        try {
            if (viewName.equals("DlpCBfalsepositiveReport")) {
                selectQuery = new SelectQueryImpl(Table.getTable("ResFPCorporateBoundary"));
                // Both the override-type test and the file match sit in the inner join, so
                // boundary rows whose OVERRIDE_TYPE is outside FALSE_POSITIVE_CRITERIA are
                // dropped.
                Criteria joinCriteria = new Criteria(Column.getColumn("ResFPCorporateBoundary", "OVERRIDE_TYPE"), DlpFalsePositiveConstants.FALSE_POSITIVE_CRITERIA, QueryConstants.IN).and(new Criteria(Column.getColumn("ResFPCorporateBoundary", "FILE_ID"), Column.getColumn("EventFiles", "FILE_ID"), QueryConstants.EQUAL));
                selectQuery.addJoin(new Join("ResFPCorporateBoundary", "EventFiles", joinCriteria, Join.INNER_JOIN));
                joinCriteria = new Criteria(Column.getColumn("EventFiles", "FILE_AUDIT_ID"), Column.getColumn("ResFileAudit", "FILE_AUDIT_ID"), QueryConstants.EQUAL);
                Criteria boundaryTypeCriteria = null;
                String filterVal = request.getParameter("fpBoundaryTypeFilter");
                // A null filter or "all" adds no boundary-type condition. Any other string is
                // compared as is with BOUNDARY_TYPE.
                if (filterVal != null && !filterVal.equals("all"))
                {
                    boundaryTypeCriteria = new Criteria(Column.getColumn("ResFileAudit", "BOUNDARY_TYPE"), filterVal, QueryConstants.EQUAL);
                }
                if (boundaryTypeCriteria != null)
                {
                    joinCriteria = joinCriteria.and(boundaryTypeCriteria);
                }
                selectQuery.addJoin(new Join("EventFiles", "ResFileAudit", joinCriteria, Join.INNER_JOIN));
                Column boundaryValueColumn = new Column("ResFileAudit", "BOUNDARY_VALUE");
                boundaryValueColumn.setColumnAlias("BOUNDARYVALUE");
                DerivedTable fpValueResourceCountTable = DlpWebClientUtil.getInstance().getResourceCountForFPValue(0);
                // An inner join leaves out boundary values that have no row in the count table.
                selectQuery.addJoin(new Join(Table.getTable("ResFileAudit"), fpValueResourceCountTable, new String[]{"BOUNDARY_VALUE"}, new String[]{"BOUNDARY_VALUE"}, Join.INNER_JOIN));
                Column resourceColumn = new Column("fpValueResourceCountTable", "RESOURCECOUNT", "RESOURCECOUNT");
                selectQuery.addSelectColumn(boundaryValueColumn);
                selectQuery.addSelectColumn(resourceColumn);
                // Grouping on the value and its count collapses repeated audit rows. Three rows
                // with value V and count 2 become one row (V, 2). RESOURCECOUNT is in the group
                // list because it is selected without an aggregate.
                List grpByList = new ArrayList();
                grpByList.add(boundaryValueColumn);
                grpByList.add(resourceColumn);
                GroupByClause grpBY = new GroupByClause(grpByList);
                selectQuery.setGroupByClause(grpBY);
            }
        } catch (Exception ex) {
            // If a failure happens after the base table is set, the partly built query is
            // returned, not null.
            LOGGER.log(Level.WARNING, "DlpNetworkCBFalsePostiveAction : fetchAndCacheSelectQuery : Exception :", ex);
        }
        return selectQuery;
    }
   
}
