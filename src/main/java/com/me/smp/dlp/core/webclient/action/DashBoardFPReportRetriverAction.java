/*
 * Shapes the FalsePositiveReport dashboard view. It publishes the corporate boundary false
 * positive count as a request attribute and joins two count tables onto the query. It then filters
 * on the data class count and the policy type, and scopes the result to the login. When no other
 * sort is set, setSortColumn orders rows by the two counts.
 */
package com.me.smp.dlp.core.webclient.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.common.dataprovider.RBCAQueryProvider;
import com.me.smp.dlp.core.util.DlpWebClientUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DashBoardFPReportRetriverAction extends DCViewRetrieverAction
{
    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx)
    {
        try 
        {
            String viewName = viewCtx.getUniqueId();
            HttpServletRequest request = viewCtx.getRequest();
            Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            // Every row must belong to a policy of type DataLossPrevention; this condition is
            // ANDed with the count condition below.
            Criteria criteria = new Criteria(Column.getColumn("Policy", "POLICY_TYPE"), "DataLossPrevention", 0);
            if (viewName.equals("FalsePositiveReport")) 
            {
                request.setAttribute("countFPCB",DlpWebClientUtil.getInstance().getCBFPCount());
                // Joins Resource on RESOURCE_ID to the count table's GROUP_RESOURCE_ID. The column
                // below and setSortColumn both refer to that table by the alias
                // corpBoundaryFPCountTable.
                selectQuery.addJoin(new Join(Table.getTable("Resource"),DlpWebClientUtil.getInstance().getCBFPCountTable(),new String[] { "RESOURCE_ID" },new String[] { "GROUP_RESOURCE_ID" },1));
                selectQuery.addSelectColumn(new Column("corpBoundaryFPCountTable","FPCB" ,"FPCB"));
                // Joins the data class count table on the policy ID; later code refers to it as
                // dataClassFPCountTable.
                selectQuery.addJoin(new Join(Table.getTable("Policy"), DlpWebClientUtil.getInstance().getDCFPCountTable(),new String[] {"POLICY_ID"},new String[] {"DLP_POLICY_ID"}, 1));
                selectQuery.addSelectColumn(new Column("dataClassFPCountTable","FPDC","FPDC"));
                selectQuery.setRange(new Range(0,6));
                Criteria criteria1 = new Criteria(new Column("dataClassFPCountTable","FPDC"),0,1);
                // Replaces any criteria already on the query with the count condition ANDed with
                // the policy type.
                selectQuery.setCriteria(criteria1.and(criteria));
                selectQuery=RBCAQueryProvider.getInstance().getRBCGQueryUsingCG(selectQuery,loginID);
            }
        } 
        catch (Exception ex)
        {
            // Errors are only logged, so the base retriever still runs on the query as changed up
            // to the point of failure.
            LOGGER.log(Level.WARNING, "DashBoardFPReportRetriverAction : setCriteria : Exception occurred while setting criteria for View:",ex);
        }
        super.setCriteria(selectQuery, viewCtx);
    }
    
    @Override
    public void setSortColumn(SelectQuery query, ViewContext viewCtx) throws Exception 
    {   
        // The base class runs first, so the defaults below are added only when it set no sort
        // column.
        super.setSortColumn(query, viewCtx);
        String viewName = viewCtx.getUniqueId();
        List<SortColumn> sortCols = query.getSortColumns();
        HttpServletRequest request = viewCtx.getRequest();
        if (sortCols.isEmpty()) 
        {
            // Only "A" sorts ascending; any other value, or a missing parameter, sorts descending.
            String sortOrder = request.getParameter("_SO");
            Boolean isAsc = false;
            if (sortOrder != null && sortOrder.equals("A")) 
            {
                isAsc = true;
            }
            if (viewName.equals("FalsePositiveReport")) 
            {
                // The boundary count is the primary sort and the data class count breaks ties,
                // both in the same direction.
                SortColumn corpBoundFPCountCol = new SortColumn(Column.getColumn("corpBoundaryFPCountTable", "FPCB"), (boolean) isAsc);
                query.addSortColumn(corpBoundFPCountCol);

                SortColumn dataClassFPCountCol = new SortColumn(Column.getColumn("dataClassFPCountTable", "FPDC"), (boolean) isAsc);
                query.addSortColumn(dataClassFPCountCol);
            }
        }
    }
}
