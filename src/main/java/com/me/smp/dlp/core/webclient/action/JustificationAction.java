/*
 * For the DlpJustifications view, sets criteria on DLPJustification rows. CUSTOMER_ID is tested
 * against the current customer or against null, and JUSTICATION_VALUE against "Others" and
 * IS_DELETED against 1 are both tested under code 1. Exceptions are logged and the parent
 * setCriteria still runs.
 */
package com.me.smp.dlp.core.webclient.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class JustificationAction extends DCViewRetrieverAction {

    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");

    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        try {
            String viewName = viewCtx.getUniqueId();
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            Criteria criteria = null;
            if (viewName.equals("DlpJustifications")) {
                criteria = new Criteria(Column.getColumn("DLPJustification", "CUSTOMER_ID"), customerId, 0);
                // The or is applied before the two ands, so the two customer tests form one group
                // that the value and deletion tests must also satisfy. For example, a row with a
                // null CUSTOMER_ID still has to pass both later tests.
                criteria = criteria.or(new Criteria(Column.getColumn("DLPJustification", "CUSTOMER_ID"), null, 0));
                criteria = criteria.and(new Criteria(Column.getColumn("DLPJustification", "JUSTICATION_VALUE"), "Others", 1));
                criteria = criteria.and(new Criteria(Column.getColumn("DLPJustification", "IS_DELETED"), 1, 1));
            }
            // criteria stays null for other views, so their query's existing criteria are left as
            // they are.
            if (criteria !=null) {
                selectQuery.setCriteria(criteria);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "DlpPolicyDeployAction : setCriteria : Exception occurred while setting criteria for View:", ex);
        }
        super.setCriteria(selectQuery, viewCtx);
    }
}
