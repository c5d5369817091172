/*
 * Filters the CorpBoundaryFalsePositiveDetails view from request parameters before the base
 * retriever runs. The override type filter is always applied. An optional cgID narrows rows to
 * that group's computers after an access check, and an optional boundaryTypeID narrows them
 * further. The query is then wrapped for security-managed computers and sorted, and any failure
 * while building it ends the request with a RuntimeException.
 */
package com.me.smp.dlp.core.webclient.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.common.api.v1.service.SMPResourceService;
import com.me.smp.common.dataprovider.ResourceDataProvider;
import com.me.smp.common.dataprovider.SecurityComputerQueryProvider;
import com.me.smp.common.util.SMPResourceUtil;
import com.me.smp.dlp.core.constants.DlpConstants;
import com.me.smp.dlp.core.constants.DlpFalsePositiveConstants;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class CorpBoundaryFalsePositiveRetriverAction extends DCViewRetrieverAction
{
    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) 
    {
        String viewName = viewCtx.getUniqueId();
        HttpServletRequest request = viewCtx.getRequest();
        String value = request.getParameter("boundaryTypeID");
		String cgValue = request.getParameter("cgID");
		Long boundaryTypeID = null;
		// Other views skip this block and reach the base retriever with the query unchanged.
		if (viewName.equals("CorpBoundaryFalsePositiveDetails"))
		{
            try 
            {
				Criteria criteria = new Criteria(new Column("ResFPCorporateBoundary", "OVERRIDE_TYPE"), DlpFalsePositiveConstants.FALSE_POSITIVE_CRITERIA, 8);
				// The group filter is skipped when cgID is missing, empty or "all" in any letter
				// case; a non-numeric value throws in parseLong.
				if (cgValue != null && !cgValue.isEmpty() && !cgValue.equalsIgnoreCase("all")) 
				{
					Long customGroupID = Long.parseLong(cgValue);
					// A DCAPIException thrown by this access check reaches the first catch and
					// ends the request.
					SMPResourceService.getInstance().isCGAccessible(ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID(), customGroupID, "EndpointDLP", true);
					Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
					int cgCategoryID = ResourceDataProvider.getInstance().getCGCategoryID(customGroupID, customerID);
					// Only computers on platforms in DLP_SUPPORTED_PLATFORM are collected, using
					// the category ID found for the group.
					List<Long> resources = SMPResourceUtil.getInstance().getComputersForCG(customGroupID, cgCategoryID, Arrays.asList(DlpConstants.DLP_SUPPORTED_PLATFORM), customerID);
					criteria = criteria.and(new Criteria(new Column("Resource", "RESOURCE_ID"), resources.toArray(), 8));
				}
                if (value != null && !value.isEmpty()) 
                {
                    // A non-numeric boundaryTypeID throws NumberFormatException, which is logged
                    // and rethrown so the view fails instead of showing unfiltered rows.
                    boundaryTypeID = Long.parseLong(value);
                    criteria = criteria.and(new Criteria(new Column("ResFileAudit", "BOUNDARY_TYPE"), boundaryTypeID, 0));
                }
                // The sort column and criteria are added to the query this wrapper returns, and
                // that query is also what the base retriever receives.
                selectQuery = SecurityComputerQueryProvider.getInstance().getSecurityManagedComputerQuery(selectQuery, DlpConstants.DLP_SUPPORTED_PLATFORM);
                // Passing false sorts descending, so the newest events come first.
                selectQuery.addSortColumn(new SortColumn("ResFileAudit","EVENT_TIME",false));
                selectQuery.setCriteria(criteria);
            } 
            catch (DCAPIException ex) 
            {
                // This path does not log and keeps only the exception's error message.
                throw new RuntimeException(ex.getErrorMsg());
            } 
            catch (Exception ex) 
            {
                // This catch must stay after the DCAPIException one, because Java rejects a catch
                // for a subclass that follows its superclass.
                LOGGER.log(Level.WARNING, "CorpBoundaryFalsePositiveRetriverAction : setCriteria : Exception occurred while setting criteria for View:",ex);
                throw new RuntimeException(ex);
            }
        }
        // Runs for every view; a failure while setting the criteria is rethrown before this
        // point.
        super.setCriteria(selectQuery, viewCtx);
    }
}
