/*
 * Builds the computer list for a custom group view. Every query is limited to managed status 61 on
 * DLP-supported platforms. A customGroupId parameter adds the group's membership, its DLP policy
 * status and remarks, and a sort by name. The criteria go onto the security-wrapped query, and the
 * base retriever runs after success and after failure.
 */
package com.me.smp.dlp.core.webclient.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.smp.common.collections.SMPPolicyDataProvider;
import com.me.smp.common.dataprovider.SecurityComputerQueryProvider;
import com.me.smp.common.util.SMPLogUtil;
import com.me.smp.dlp.core.constants.DlpConstants;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CustomGroupResourceRetrieverAction extends DCViewRetrieverAction {

    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
    /**
     * The class name is written into the failure log message.
     */
    private String sourceClass = CustomGroupResourceRetrieverAction.class.getName();


    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) 
    {

        
        String customGroupIdStr = viewCtx.getRequest().getParameter("customGroupId");
        Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), DlpConstants.DLP_SUPPORTED_PLATFORM, 8));
        try 
        {
           // Without customGroupId, only the status and platform filters apply and no joins are
           // added.
           if(customGroupIdStr != null)
            {
                List<Long> policyIDs = null;
                // A non-numeric ID throws here, and the catch leaves the view empty instead of
                // failing the request.
                Long customGroupID = Long.parseLong(customGroupIdStr);       
                // Fetches the policies of type DataLossPrevention linked to the group; a null list
                // fails in toArray below and falls into the catch.
                policyIDs = SMPPolicyDataProvider.getInstance().getPolicyIDAssociatedToGroup(customGroupID, "DataLossPrevention");
                // These two joins link each managed computer through its membership row to the
                // custom group, so the group filter below can match CustomGroup.RESOURCE_ID.
                selectQuery.addJoin(new Join("ManagedComputer", "CustomGroupMemberRel", new String[]{"RESOURCE_ID"},new String[]{"MEMBER_RESOURCE_ID"}, 2));
                selectQuery.addJoin(new Join("CustomGroupMemberRel", "CustomGroup", new String[]{"GROUP_RESOURCE_ID"},new String[]{"RESOURCE_ID"}, 2));
                criteria = criteria.and(new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), customGroupID, 0));                 
                Criteria policyCrit = new Criteria(Column.getColumn("ResourcePolicy", "POLICY_ID"),policyIDs.toArray(), 8);
                criteria = criteria.and(policyCrit);
                // ResourcePolicy is joined per computer so the policy filter and the status and
                // remarks columns can be read.
                selectQuery.addJoin(new Join("Resource", "ResourcePolicy", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
                Column statusColumn=new Column("ResourcePolicy","STATUS_ID");
                // The status ID is exposed to the view under the alias STATUS.
                statusColumn.setColumnAlias("STATUS");
                selectQuery.addSelectColumn(statusColumn);
                selectQuery.addSelectColumn(Column.getColumn("ResourcePolicy", "REMARKS"));
                selectQuery.addSortColumn(new SortColumn(Column.getColumn("Resource", "NAME"),true));
            }           
           // Any failure above is logged and the query is restricted to return no rows.
           selectQuery = SecurityComputerQueryProvider.getInstance().getSecurityManagedComputerQuery(selectQuery, DlpConstants.DLP_SUPPORTED_PLATFORM);
           selectQuery.setCriteria(criteria);
        }
        catch (Exception ex) 
        {
            SMPLogUtil.getInstance().addLog(LOGGER, Level.SEVERE, "{0} : setCriteria : Exception occurred while setting criteria for View : {1}", new Object[] { this.sourceClass, viewCtx.getUniqueId() }, ex);
            selectQuery.setCriteria(new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), null, 0));
        }
        
        // Reached after both paths, with the wrapped query whenever the wrap completed before any
        // failure.
        super.setCriteria(selectQuery, viewCtx);
    }
   
}
