/*
 * Builds the email-event view query before the parent retriever runs. It joins EmailDLP through
 * EventFiles to override and justification rows, and selects the override comment and
 * justification value. It filters on the current customer ID and on MANAGED_STATUS tested against
 * 61, then lets SecurityComputerQueryProvider rework the query for the DLP platforms. A default
 * sort is added only when none is set. Any exception is logged and swallowed, so super.setCriteria
 * still runs with whatever had been built.
 */
package com.me.smp.dlp.core.webclient.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.smp.common.dataprovider.SecurityComputerQueryProvider;
import com.me.smp.dlp.core.constants.DlpConstants;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EmailRetiverAction extends DCViewRetrieverAction {

    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");


    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        try {
            String viewName = viewCtx.getUniqueId();
          
            selectQuery.addJoin(new Join("EmailDLP", "EventFiles", new String[]{"EMAIL_DETAIL_ID"}, new String[]{"EMAIL_DETAIL_ID"}, 2));
            selectQuery.addJoin(new Join("EventFiles", "ResBusinessOverride", new String[]{"FILE_ID"}, new String[]{"FILE_ID"}, 1));
            selectQuery.addJoin(new Join("ResBusinessOverride", "DLPJustification", new String[]{"JUSTICATION_ID"}, new String[]{"JUSTICATION_ID"}, 1));
            selectQuery.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            selectQuery.addSelectColumn(Column.getColumn("ResBusinessOverride", "OVERRIDE_COMMENT"));
            selectQuery.addSelectColumn(Column.getColumn("DLPJustification", "JUSTICATION_VALUE"));
            // The customer ID is read per call, so each request filters on whichever customer is
            // current at that moment.
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            Criteria criteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, 0));
            selectQuery.setCriteria(criteria);
            // The provider returns a query that is assigned back. That returned query, not the
            // original, is what the parent receives at the end.
            selectQuery = SecurityComputerQueryProvider.getInstance().getSecurityManagedComputerQuery(selectQuery, DlpConstants.DLP_SUPPORTED_PLATFORM);
            List sortColumns = selectQuery.getSortColumns();
            // EMAIL_SENT_TIME is added only when the query has no sort column yet, so a sort
            // already on the query is kept as it is.
            if (sortColumns.size() < 1) {
                selectQuery.addSortColumn(new SortColumn("EmailDLP", "EMAIL_SENT_TIME", false));
                LOGGER.log(Level.INFO, "EmailRetiverAction : setCriteria :: SortColumn added manually for the viewName: {0}", viewName);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "EndpointActivityReportAction : setCriteria : Exception occurred while setting criteria for View:", ex);
        }
        super.setCriteria(selectQuery, viewCtx);
    }
}
