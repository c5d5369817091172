/*
 * Narrows the computer list for the view DlpScanSystems to managed computers on DLP-supported
 * platforms. Two derived tables are joined in, which show whether each computer belongs to a
 * custom group and whether it is under a DLP policy. Request filters can keep only associated or
 * only unassociated computers for either table, or the members of one custom group after an access
 * check. The query is then wrapped by the security-managed-computer provider, and the criteria are
 * set on the result. A sort on RESOURCE_ID is appended for every view.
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
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.common.api.v1.service.SMPResourceService;
import com.me.smp.common.dataprovider.ResourceDataProvider;
import com.me.smp.common.dataprovider.SecurityComputerQueryProvider;
import com.me.smp.common.util.SMPResourceUtil;
import com.me.smp.dlp.core.constants.DlpConstants;
import com.me.smp.dlp.core.constants.DlpWebClientConstants;
import com.me.smp.dlp.core.util.DlpWebClientUtil;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DlpScanSystemsTRAction extends DCViewRetrieverAction {
    
    private static final Logger LOGGER;
    
    /**
     * Some failures skip super.setCriteria. A DCAPIException is rethrown as a RuntimeException and
     * a NumberFormatException is rethrown as is. Any other exception is logged, and super still
     * runs.
     */
    @Override
    public void setCriteria(SelectQuery selectQuery, final ViewContext viewCtx) {
        try {
            final String viewName = viewCtx.getUniqueId();
            final HttpServletRequest request = viewCtx.getRequest();
            Criteria criteria = null;
            final Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            if (viewName.equals("DlpScanSystems")) {
                // Computers are kept only if their MANAGED_STATUS equals 61 and their OS_PLATFORM
                // is among the DLP-supported platforms.
                criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0);
                criteria = criteria.and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), DlpConstants.DLP_SUPPORTED_PLATFORM, 8));
                final DerivedTable cgAssociatedComputers = DlpWebClientUtil.getInstance().getCGAssociatedComputers();
                // Join type 1 on the member id. The selected member id, aliased CG_ASSOCIATION,
                // doubles as the marker that a computer belongs to a group.
                selectQuery.addJoin(new Join(Table.getTable("ManagedComputer"), cgAssociatedComputers, new String[] { "RESOURCE_ID" }, new String[] { "MEMBER_RESOURCE_ID" }, 1));
                final Column cgAssociationColumn = new Column("CgAssociatedResourceTable", "MEMBER_RESOURCE_ID");
                cgAssociationColumn.setColumnAlias("CG_ASSOCIATION");
                selectQuery.addSelectColumn(cgAssociationColumn);
                // "all" or an absent parameter gives null, which applies no association filter. A
                // value that is not numeric throws NumberFormatException, which is rethrown.
                Integer criteriaValue = (request.getParameter("cgCompAssociationFilter") != null && !request.getParameter("cgCompAssociationFilter").equals("all")) ? Integer.valueOf(request.getParameter("cgCompAssociationFilter")) : null;
                // ASSOCIATED compares the joined member id against null with comparator 1 and
                // UNASSOCIATED with comparator 0. Any other number adds no condition.
                if (criteriaValue == DlpWebClientConstants.ASSOCIATED) {
                    criteria = criteria.and(new Criteria(Column.getColumn("CgAssociatedResourceTable", "MEMBER_RESOURCE_ID"), null, 1));
                }
                else if (criteriaValue == DlpWebClientConstants.UNASSOCIATED) {
                    criteria = criteria.and(new Criteria(Column.getColumn("CgAssociatedResourceTable", "MEMBER_RESOURCE_ID"), null, 0));
                }
                final DerivedTable dlpManagedCompTable = DlpWebClientUtil.getInstance().getDlpManagedComputers();
                // The policy association follows the same pattern with a second derived table,
                // exposed as POLICY_ASSOCIATION.
                selectQuery.addJoin(new Join(Table.getTable("ManagedComputer"), dlpManagedCompTable, new String[] { "RESOURCE_ID" }, new String[] { "MEMBER_RESOURCE_ID" }, 1));
                final Column policyIDColumn = new Column("DlpManagedCompTable", "MEMBER_RESOURCE_ID");
                policyIDColumn.setColumnAlias("POLICY_ASSOCIATION");
                selectQuery.addSelectColumn(policyIDColumn);
                // This filter follows the same rules as the group filter above, including a
                // rethrow on non-numeric input.
                criteriaValue = (request.getParameter("policyCompAssociationFilter") != null && !request.getParameter("policyCompAssociationFilter").equals("all")) ? Integer.valueOf(request.getParameter("policyCompAssociationFilter")) : null;
                if (criteriaValue == DlpWebClientConstants.ASSOCIATED) {
                    criteria = criteria.and(new Criteria(Column.getColumn("DlpManagedCompTable", "MEMBER_RESOURCE_ID"), null, 1));
                }
                else if (criteriaValue == DlpWebClientConstants.UNASSOCIATED) {
                    criteria = criteria.and(new Criteria(Column.getColumn("DlpManagedCompTable", "MEMBER_RESOURCE_ID"), null, 0));
                }
                final String cgValue = request.getParameter("cgID");
                // An empty cgID is treated like an absent one.
                if (cgValue != null && !cgValue.isEmpty()) {
                    final Long customGroupID = Long.parseLong(cgValue);
                    // The group is checked against the login and the EndpointDLP scope before any
                    // of its members are read.
                    SMPResourceService.getInstance().isCGAccessible(loginId, customGroupID,
                            "EndpointDLP", true);
                    final Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
                    final int cgCategoryID = ResourceDataProvider.getInstance().getCGCategoryID(customGroupID, customerID);
                    // The member list is limited to the DLP-supported platforms and then applied
                    // as a set-membership filter on RESOURCE_ID.
                    final List<Long> resources = SMPResourceUtil.getInstance().getComputersForCG(customGroupID, cgCategoryID, Arrays.asList(DlpConstants.DLP_SUPPORTED_PLATFORM), customerID);
                    criteria = criteria.and(new Criteria(new Column("Resource", "RESOURCE_ID"), resources.toArray(), 8));
                }
                // The provider returns the query to use from here on. The criteria are set on that
                // returned query, so it must be wrapped before setCriteria runs.
                selectQuery = SecurityComputerQueryProvider.getInstance().getSecurityManagedComputerQuery(selectQuery, DlpConstants.DLP_SUPPORTED_PLATFORM);
            }
            if (criteria != null) {
                selectQuery.setCriteria(criteria);
            }
            // This sort is added for every view, not only DlpScanSystems, so computers come back
            // in ascending RESOURCE_ID order.
            selectQuery.addSortColumn(new SortColumn("Resource", "RESOURCE_ID", true));
        }
        catch (final DCAPIException e) {
            // Only the API error message is kept for the RuntimeException. Because it propagates,
            // super.setCriteria never runs for this request.
            throw new RuntimeException(e.getErrorMsg());
        }
        catch (final NumberFormatException e) {
            throw e;
        }
        catch (Exception ex) {
            DlpScanSystemsTRAction.LOGGER.log(Level.WARNING, "DlpScanSystemsTRAction : setCriteria : Exception occurred while setting criteria for View:", ex);
        }
        super.setCriteria(selectQuery, viewCtx);
    }
    
    static {
        LOGGER = Logger.getLogger("DataLossPreventionLogger");
    }
}
