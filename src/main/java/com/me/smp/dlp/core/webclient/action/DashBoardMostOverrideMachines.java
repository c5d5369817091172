/*
 * Builds the query behind the MostOverrideMachines dashboard card, which counts file-audit rows
 * per managed computer and keeps five rows. fetchAndCacheSelectQuery starts from the framework's
 * base query and adds joins, the count, grouping, a row range and the security-provider step. When
 * a filterValueId is sent, getSetFilterValue turns it into a look-back window and also stores the
 * user's card filter choice. When no other sort is set, setSortColumn orders by count descending,
 * so those five rows are the computers with the highest counts. Any other view name passes through
 * unchanged.
 */
package com.me.smp.dlp.core.webclient.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.common.api.utils.SMPDashboardUtil;
import com.me.smp.common.dataprovider.SecurityComputerQueryProvider;
import com.me.smp.common.util.SMPLogUtil;
import com.me.smp.dlp.core.constants.DlpConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DashBoardMostOverrideMachines extends DCViewRetrieverAction
{
    private static Logger logger = Logger.getLogger("DataLossPreventionLogger");
    private String sourceClass = DashBoardMostOverrideMachines.class.getName();
    
    @Override
    protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewContext) throws Exception{
        // Starting from the framework's query keeps the base table and columns the view already
        // defines, and the joins below are added onto it.
        SelectQuery selectQuery = super.fetchAndCacheSelectQuery(viewContext);

        HttpServletRequest request = viewContext.getRequest();
        String viewName = viewContext.getUniqueId();
        // filterValueId is the ID of a stored filter-value row, not a time. getSetFilterValue
        // resolves it to a time span.
        String filterValueString = request.getParameter("filterValueId");
        Long customerID=CustomerInfoUtil.getInstance().getCustomerId();
        long currTime = SyMUtil.getCurrentTimeInMillis();
    
        Criteria eventTimeCriteria=null;
        try{
            if (viewName.equalsIgnoreCase("MostOverrideMachines")) {
                Criteria joinCriteria = new Criteria(Column.getColumn("EventFiles", "FILE_AUDIT_ID"), Column.getColumn("ResFileAudit", "FILE_AUDIT_ID"), QueryConstants.EQUAL);
                if(filterValueString!=null && !filterValueString.isEmpty()){
                    // The filter row's VALUE_NAME is parsed as milliseconds and subtracted from
                    // now. For example, currTime 1,000,000 and a value of 400,000 give fromTime
                    // 600,000, so only audit rows with EVENT_TIME above 600,000 join. A
                    // non-numeric ID or value throws here, before any join is added, so the catch
                    // logs it and the base query is returned as it was.
                    Long fromTime=currTime-Long.parseLong(getSetFilterValue(viewName, Long.parseLong(filterValueString), customerID));
                    eventTimeCriteria = new Criteria(Column.getColumn("ResFileAudit", "EVENT_TIME"), fromTime, QueryConstants.GREATER_THAN);
                }
                if(eventTimeCriteria!=null){
                    // The time window sits in the inner join's condition, so audit rows outside it
                    // drop out of the count just as a WHERE clause would.
                    joinCriteria = joinCriteria.and(eventTimeCriteria);
                }
                selectQuery.addJoin(new Join("EventFiles", "ResFileAudit", joinCriteria, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("ResFileAudit", "Resource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
                joinCriteria = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), Column.getColumn("ManagedComputer", "RESOURCE_ID"), QueryConstants.EQUAL);
                // 61 is the managed status of computers under management
                joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), QueryConstants.EQUAL));
                selectQuery.addJoin(new Join("Resource", "ManagedComputer", joinCriteria, Join.INNER_JOIN));
                // Counting FILE_AUDIT_ID per group gives the number of audit rows per computer.
                // The alias OverrideCount is the same one setSortColumn uses.
                Column overrideCount = (new Column("ResFileAudit", "FILE_AUDIT_ID")).count();
                Column resourceID = new Column("Resource", "RESOURCE_ID");
                resourceID.setColumnAlias("Resource.RESOURCE_ID");
    
                Column resourceName = new Column("Resource", "NAME");
                resourceName.setColumnAlias("Resource.NAME");
    
                selectQuery.addSelectColumn(overrideCount);
                selectQuery.addSelectColumn(resourceID);
                selectQuery.addSelectColumn(resourceName);
                overrideCount.setColumnAlias("OverrideCount");
    
                // Grouping on both ID and NAME lets NAME be selected beside the aggregate count.
                List colList = new ArrayList();
                colList.add(resourceID);
                colList.add(resourceName);
                GroupByClause groupBy = new GroupByClause(colList);
                selectQuery.setGroupByClause(groupBy);
                // Only five rows are fetched, starting at the first. Together with the default
                // descending sort, this keeps the top five.
                Range range = new Range(0, 5);
                selectQuery.setRange(range);
                // The query returned by the security provider replaces the local one, and that
                // returned query is what the caller receives.
                selectQuery = SecurityComputerQueryProvider.getInstance().getSecurityManagedComputerQuery(selectQuery,DlpConstants.DLP_SUPPORTED_PLATFORM);
            }
       }
       catch (Exception exception) {
    	   SMPLogUtil.getInstance().addLog(logger, Level.SEVERE, "{0} : setCriteria : Exception occurred while setting criteria for View : {1}", new Object[] {  sourceClass, viewName  }, exception);
    
       }
       return selectQuery;
    }
    
    
    @Override
    public void setSortColumn(SelectQuery query, ViewContext viewCtx) throws Exception
    {
        super.setSortColumn(query, viewCtx);
        String viewName = viewCtx.getUniqueId();
        List<SortColumn> sortCols = query.getSortColumns();
        // The default order applies only when the base class set no sort for this view.
        if ((sortCols.isEmpty()) && (viewName.equals("MostOverrideMachines"))) {
            // A fresh count column carries the same alias. Passing false sorts it descending, and
            // RESOURCE_ID ascending breaks ties, so the five-row cut is stable.
            Column overrideCount = (new Column("ResFileAudit", "FILE_AUDIT_ID")).count();
            overrideCount.setColumnAlias("OverrideCount");
            query.addSortColumn(new SortColumn(overrideCount, false));
            query.addSortColumn(new SortColumn(new Column("Resource", "RESOURCE_ID"), true));
        }
    }
    
    /**
     * Reads the SecurityPatchCardFilterValues row by VALUE_ID and saves the selection for the
     * logged-in user under dashboard dlp-home via updateCardFilterUser. It then returns VALUE_NAME
     * for the caller to parse. The save happens before that parse, so it is kept even if the parse
     * fails.
     */
    private String getSetFilterValue(String viewName, Long filterValueID, Long customerID) throws Exception {
        
        Long loginId = DMUserHandler.getLoginId();

        Criteria filterCriteria = new Criteria(Column
                .getColumn("SecurityPatchCardFilterValues", "VALUE_ID"),
                filterValueID, QueryConstants.EQUAL);
        DataObject filterDO = DataAccess.get("SecurityPatchCardFilterValues",
                filterCriteria);
        Row filterRow = filterDO.getFirstRow("SecurityPatchCardFilterValues");

        String filterValueName = (String) filterRow.get("VALUE_NAME");
        Long filterID = (Long) filterRow.get("FILTER_ID");

        Properties properties = new Properties();
        properties.put("viewName", viewName);
        properties.put("dashboardName", "dlp-home");
        properties.put("filterId", filterID);
        properties.put("filterValueId", filterValueID);
        SMPDashboardUtil.updateCardFilterUser(customerID, loginId, properties);

        return filterValueName;
    }
}
