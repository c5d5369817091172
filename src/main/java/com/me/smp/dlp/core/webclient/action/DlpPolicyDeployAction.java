/*
 * Scopes the queries behind the views that list deployed data loss prevention policies. Both the
 * overall view and the per-group view are limited to DLP policies of the current customer on
 * custom groups of certain types and categories. The overall view also gets data-group and
 * false-positive counts. Both views get member and applied counts, then role-based scoping by
 * login. The sort hook lets the overall view order by the count columns, with resource name as the
 * default.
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
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.common.dataprovider.RBCAQueryProvider;
import com.me.smp.dlp.core.util.DlpWebClientUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DlpPolicyDeployAction extends DCViewRetrieverAction
{
    private static final Logger LOGGER;
    
    /**
     * The RBCA provider may return a different query object, which is why the parameter is
     * reassigned and that result is handed to super.setCriteria at the end. On an exception, super
     * still runs with the query as it stood before the failure.
     */
    @Override
    public void setCriteria(SelectQuery selectQuery, final ViewContext viewCtx) {
        try {
            final String viewName = viewCtx.getUniqueId();
            final Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            // The login id is read up front and used later to limit the query to groups this user
            // may see.
            final Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            // Every view handled here is limited to DLP policies. Only the two deployed-policy
            // views add more conditions.
            Criteria criteria = new Criteria(Column.getColumn("Policy", "POLICY_TYPE"), "DataLossPrevention", 0);
            if (viewName.equals("DLPDeployedPolicies") || viewName.equals("DLPDeployedPoliciesForCG")) {
                criteria = criteria.and(new Criteria(new Column("Resource", "CUSTOMER_ID"), customerId, 0));
                // Only DLPDeployedPolicies reaches this block. The per-group view skips the
                // data-group and false-positive counts.
                if (!viewName.equalsIgnoreCase("DLPDeployedPoliciesForCG")) {
                    final DerivedTable dataGroupCountTable = DlpWebClientUtil.getInstance().getDerivedDataGroupCount();
                    // The count table links to Policy through its DLP_POLICY_ID column, and its
                    // COUNT column is selected under the name COUNT.
                    selectQuery.addJoin(new Join(Table.getTable("Policy"), dataGroupCountTable, new String[] { "POLICY_ID" }, new String[] { "DLP_POLICY_ID" }, 1));
                    selectQuery.addSelectColumn(new Column("DataGroupCountTable", "COUNT", "COUNT"));
                    selectQuery.addSelectColumn(new Column("DataGroupCountTable", "DLP_POLICY_ID"));
                    // The false-positive counts join on the same key, and the column refers to the
                    // derived table by the name FPCountTable.
                    final DerivedTable dgFPCountTable = DlpWebClientUtil.getInstance().getFPCountForCG();
                    selectQuery.addJoin(new Join(Table.getTable("Policy"), dgFPCountTable, new String[] { "POLICY_ID" }, new String[] { "DLP_POLICY_ID" }, 1));
                    final Column dgFPCount = new Column("FPCountTable", "FPCOUNT", "FPCOUNT");
                    selectQuery.addSelectColumn(dgFPCount);
                }
                final DerivedTable computerCountTable = DlpWebClientUtil.getInstance().getCGMemberCountTable();
                // Member counts join on CustomGroup, not Policy, using GROUP_RESOURCE_ID. Their
                // alias COMPUTERCOUNT keeps them apart from the other COUNT columns.
                selectQuery.addJoin(new Join(Table.getTable("CustomGroup"), computerCountTable, new String[] { "RESOURCE_ID" }, new String[] { "GROUP_RESOURCE_ID" }, 1));
                final Column memberCount = new Column("cGMemberCount", "COUNT", "COUNT");
                memberCount.setColumnAlias("COMPUTERCOUNT");
                selectQuery.addSelectColumn(memberCount);
                final DerivedTable statusCompletedCountTable = DlpWebClientUtil.getInstance().getPolicyAppliedMemberCountTable();
                // Per-policy applied member counts are exposed as COMPLETEDCOUNT. A page can
                // compare them with COMPUTERCOUNT, for example 8 of 10.
                selectQuery.addJoin(new Join(Table.getTable("Policy"), statusCompletedCountTable, new String[] { "POLICY_ID" }, new String[] { "POLICY_ID" }, 1));
                final Column successCount = new Column("PolicyAppliedMemberCount", "COUNT", "COUNT");
                successCount.setColumnAlias("COMPLETEDCOUNT");
                selectQuery.addSelectColumn(successCount);
                // Custom groups are kept only with GROUP_TYPE equal to 1 and with GROUP_CATEGORY
                // among the four listed values (comparator 8, set membership).
                criteria = criteria.and(new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), Integer.valueOf(1), 0));
                criteria = criteria.and(new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), new Integer[] { Integer.valueOf(1), Integer.valueOf(5), Integer.valueOf(10), Integer.valueOf(11) }, 8));
                if (viewName.equals("DLPDeployedPoliciesForCG")) {
                    final String cgResourceID = viewCtx.getRequest().getParameter("customGroupId");
                    // Without customGroupId the per-group view is not narrowed to one group. A
                    // value that is not numeric is logged and likewise leaves the view not narrowed,
                    // while the customer criteria and role scoping still apply.
                    if (cgResourceID != null) {
                        try {
                            final Long resourceID = Long.parseLong(cgResourceID);
                            criteria = criteria.and(new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), resourceID, 0));
                        }
                        catch (final NumberFormatException nfe) {
                            DlpPolicyDeployAction.LOGGER.log(Level.WARNING, "DlpPolicyDeployAction : setCriteria : customGroupId is not numeric", nfe);
                        }
                    }
                    // The per-group view always sorts by data group name in ascending order, so
                    // the default sort further down does not apply to it.
                    selectQuery.addSortColumn(new SortColumn(Column.getColumn("DataGroup", "DATAGROUP_NAME"), true));
                }
            }
            // criteria starts with the policy-type condition and is never null in this method, so
            // the criteria are always set.
            if (criteria != null) {
                selectQuery.setCriteria(criteria);
            }
            // Role-based scoping is applied after the criteria are set, so it works on the fully
            // filtered query.
            selectQuery = RBCAQueryProvider.getInstance().getRBCGQueryUsingCG(selectQuery, loginID);
            final List sortColumns = selectQuery.getSortColumns();
            // If no sort was added earlier, for example in the overall view, policies sort by
            // MODIFIED_TIME with the newest first.
            if (sortColumns.size() < 1) {
                selectQuery.addSortColumn(new SortColumn("Policy", "MODIFIED_TIME", false));
                DlpPolicyDeployAction.LOGGER.log(Level.INFO, "DlpPolicyDeployAction : setCriteria :: SortColumn added manually for the viewName: {0}", viewName);
            }
        }
        catch (Exception ex) {
            DlpPolicyDeployAction.LOGGER.log(Level.WARNING, "DlpPolicyDeployAction : setCriteria : Exception occurred while setting criteria for View:", ex);
        }
        super.setCriteria(selectQuery, viewCtx);
    }
    
    /**
     * Works like the rules report's sort hook. It applies only to DLPDeployedPolicies and adds
     * sorting only when the superclass left none.
     */
    @Override
    public void setSortColumn(final SelectQuery query, final ViewContext viewCtx) throws Exception {
        super.setSortColumn(query, viewCtx);
        final String viewName = viewCtx.getUniqueId();
        final HttpServletRequest request = viewCtx.getRequest();
        final String sortColName = request.getParameter("_SB");
        final List<SortColumn> sortCols = query.getSortColumns();
        if (viewName.equals("DLPDeployedPolicies")) {
            if (sortColName != null && sortCols.isEmpty()) {
                final String sortOrder = request.getParameter("_SO");
                final Boolean isAsc = sortOrder != null && sortOrder.equals("A");
                // The two sortable counts live in different derived tables, so each name maps to
                // its own table. Any other _SB adds no sort.
                if (sortColName.equals("COUNT")) {
                    query.addSortColumn(new SortColumn(Column.getColumn("DataGroupCountTable", sortColName), (boolean)isAsc));
                }
                else if (sortColName.equals("FPCOUNT")) {
                    query.addSortColumn(new SortColumn(Column.getColumn("FPCountTable", sortColName), (boolean)isAsc));
                }
            }
            else if (sortCols.isEmpty()) {
                query.addSortColumn(new SortColumn(Column.getColumn("Resource", "NAME"), true));
            }
        }
    }
    
    static {
        LOGGER = Logger.getLogger("DataLossPreventionLogger");
    }
}
