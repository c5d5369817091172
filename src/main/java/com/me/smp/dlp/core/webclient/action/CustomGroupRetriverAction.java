/*
 * Prepares the CustomGroupDetailView list of custom groups with GROUP_TYPE 1 and passes member
 * counts to the page as the request attribute cgMembersCount. With a computer ID in "cid", the
 * list is narrowed to the groups holding that computer, and counts are computed for those groups.
 * Without one, counts are computed for every custom group of the customer. getAllCGMembersCount
 * runs one query per group and counts the distinct managed computers across the group and all its
 * mapped subgroups, within the login's role-based scope. Failures while building the view are
 * logged and rethrown.
 */
package com.me.smp.dlp.core.webclient.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.dc.customgroup.core.SoMCustomGroupCoreUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.smp.common.dataprovider.RBCAQueryProvider;
import com.me.smp.common.dataprovider.SecurityComputerQueryProvider;
import com.me.smp.common.util.SMPLogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class CustomGroupRetriverAction extends DCViewRetrieverAction
{
    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
    /**
     * The class name is placed in the failure log message.
     */
    private String sourceClass = CustomGroupRetriverAction.class.getName();

    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx)
	{
        String viewName =viewCtx.getUniqueId();
		try
		{
            HttpServletRequest request = viewCtx.getRequest();
            String computerID=viewCtx.getRequest().getParameter("cid");
            Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();

            // Other views skip every change below; the name is matched ignoring case.
            if (viewName.equalsIgnoreCase("CustomGroupDetailView")) 
            {
                String systemCountColAlias="system_count";
                // Each existing join whose referenced alias is Resource has its criteria replaced,
                // pairing Resource with CustomGroup on RESOURCE_ID and requiring RESOURCE_TYPE
                // 101.
                Iterator joinIterator = selectQuery.getJoins().iterator();
                while (joinIterator.hasNext()) 
                {
                    Join join = (Join) joinIterator.next();
                    String table = join.getReferencedTableAlias();
                    if(table.equalsIgnoreCase("Resource"))
                    {
                        Criteria joinCrit = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), Column.getColumn("CustomGroup", "RESOURCE_ID"), 0);
                        joinCrit = joinCrit.and(new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), 101, 0));
                        join.setCriteria(joinCrit);
                    }
                }
                // This column carries the group's own ID under the alias system_count; the counts
                // reach the page through the request attribute instead.
                Column cgCountCol = new Column("CustomGroup", "RESOURCE_ID");
                cgCountCol.setColumnAlias(systemCountColAlias);
                selectQuery.addSelectColumn(cgCountCol);

                if(computerID!=null)
                {
                    // A non-numeric cid throws NumberFormatException, which the catch logs and
                    // rethrows.
                    List<Long> customgroupIdList = getAllCGIdsForComputerId(Long.parseLong(computerID));

                    Criteria allParentCGCriteria =new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), customgroupIdList.toArray(), 8);
                    HashMap<Long,Integer> cgMembersCount =getAllCGMembersCount(customgroupIdList, loginId);
                    // Lists every resource of the current customer that has a CustomGroup row,
                    // which gives all of that customer's custom groups.
                    SelectQuery  sq = new SelectQueryImpl(Table.getTable("Resource"));
                    Join customGroupJoin =new Join(Table.getTable("Resource"), Table.getTable("CustomGroup"), new String[] {"RESOURCE_ID"},new String[] {"RESOURCE_ID"}, 2);
                    sq.addJoin(customGroupJoin);
                    sq.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
                    sq.addSelectColumn(Column.getColumn("Resource", "CUSTOMER_ID"));
                    sq.setCriteria(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), 0));

                    DataObject dataObject = DataAccess.get(sq);
                    List<Long> allOtherCG = DBUtil.getColumnValuesAsList(dataObject.getRows("Resource"), "RESOURCE_ID");
                    // Leaves only the customer's groups that do not hold the computer. For groups
                    // 1, 2 and 3 with the computer only in 2, this list becomes 1 and 3.
                    allOtherCG.removeAll(customgroupIdList);

                    Criteria allOtherCGWithNotINCriteria=new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), allOtherCG.toArray(), 9);
                    // Combines the computer's groups with the remaining groups under comparator 9;
                    // the result replaces any criteria already on the query.
                    selectQuery.setCriteria(allParentCGCriteria.and(allOtherCGWithNotINCriteria));

                    request.setAttribute("cgMembersCount",cgMembersCount);
                }
                else
                {
                    // Without a computer, every custom group of the customer gets its member count.
                    Criteria customerCGCriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), 0)
                            .and(new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), 101, 0));
                    List<Long> customerCGIds = DBUtil.getColumnValuesAsList(DataAccess.get("Resource", customerCGCriteria).getRows("Resource"), "RESOURCE_ID");
                    request.setAttribute("cgMembersCount", getAllCGMembersCount(customerCGIds, loginId));
                }
                // The cid branch has set criteria by this point, so GROUP_TYPE 1 is ANDed onto
                // them; otherwise it becomes the only criteria.
                if(selectQuery.getCriteria()!=null) {
                	selectQuery.setCriteria(selectQuery.getCriteria().and( new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), 1, 0)));
                } else {
                	selectQuery.setCriteria(new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), 1, 0));
                }
                // The role-based wrapper is applied last over the finished criteria, and its
                // returned query is what the base retriever gets.
                selectQuery = RBCAQueryProvider.getInstance().getRBCGQueryUsingCG(selectQuery, loginId);
            }
        }
        catch (final Exception ex)
        {
            SMPLogUtil.getInstance().addLog(LOGGER, Level.SEVERE,"{0} : setCriteria : Exception occurred while setting criteria for View : {1}", new Object[] {this.sourceClass, viewName}, ex);
            // Rethrowing makes the view fail here rather than reach super.setCriteria.
            throw new RuntimeException(ex);
        }

            super.setCriteria(selectQuery, viewCtx);
    }

    /**
     * Returns the key set of the map for this computer as a new list, so the order follows that
     * map's iteration.
     */
    public List<Long> getAllCGIdsForComputerId(Long computerId)
    {
        Map customgroupDetailsMap = SoMCustomGroupCoreUtil.getInstance().getAllCGIDsForComputerId(computerId);
        return new ArrayList<>(customgroupDetailsMap.keySet());
    }

    /**
     * The returned map holds one entry per distinct input group ID. If a query fails partway
     * through, the entries computed before the failure are still returned after the error is
     * logged.
     */
    public HashMap<Long,Integer> getAllCGMembersCount(List<Long> customgroupIdList,Long loginId)
    {
		HashMap<Long,Integer> customgroupDetailsMap=new HashMap<Long,Integer>();
		try
		{
			// The flag is set only around these queries and is cleared again on both the normal
			// exit and the exception exit.
			CustomGroupUtil.setSkipCustomGroupMemberTree(Boolean.TRUE);
			SelectQuery selectQuery =new SelectQueryImpl(Table.getTable("CustomGroupMemberRel"));
			selectQuery.addJoin(new Join("CustomGroupMemberRel", "ManagedComputer", new String[] {"MEMBER_RESOURCE_ID"},new String[] {"RESOURCE_ID"}, 2));
			selectQuery.setCriteria(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, 0));
			// Both wrappers are applied once before the loop, so their conditions become part of
			// the base criteria captured below.
			selectQuery=RBCAQueryProvider.getInstance().getRBCAQueryUsingCG(selectQuery, loginId);
            selectQuery=SecurityComputerQueryProvider.getInstance().getSecurityManagedComputerQuery(selectQuery);
			Column resIdCol = Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID");
			Column sysCountCol = Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID");
			selectQuery.addSelectColumn(resIdCol);
			selectQuery.addSelectColumn(sysCountCol);
			// Kept aside so each pass ANDs its own group list onto the same base rather than onto
			// the previous pass's criteria.
			Criteria mainCriteria = selectQuery.getCriteria();
			for(Long customgroupId : customgroupIdList)
			{
				// Gets the group's mapped subgroups, and the group itself is added to them; a
				// member of any of these counts toward the group.
				List<Long> subCGIDs = CustomGroupUtil.getAllMappedCGTree(customgroupId);
                subCGIDs.add(customgroupId);
				Criteria criteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), subCGIDs.toArray(), 8);
				selectQuery.setCriteria(mainCriteria.and(criteria));
				DataObject subCGMemberCountDO = DataAccess.get(selectQuery);
				Iterator itr1 = subCGMemberCountDO.getRows("CustomGroupMemberRel");
				List<Long> members = DBUtil.getColumnValuesAsList(itr1, "MEMBER_RESOURCE_ID");
                // The HashSet drops repeated members, so a computer in two subgroups counts once:
                // rows for computers 100, 100 and 101 give a count of 2.
                customgroupDetailsMap.put(customgroupId, new HashSet<Long>(members).size());
			}
            CustomGroupUtil.setSkipCustomGroupMemberTree(Boolean.FALSE);
        }
        catch(Exception e)
        {
            CustomGroupUtil.setSkipCustomGroupMemberTree(Boolean.FALSE);
			LOGGER.log(Level.SEVERE,"Exception in getAllCGMembersCount",e);
        }

        return customgroupDetailsMap;
    }
}
