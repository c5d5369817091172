/*
 * Stores a login's card filter choice per customer, dashboard and view. It looks up any existing
 * CardFilterUserSelection row for those four keys, then either fills a new row or overwrites the
 * two filter columns, and persists the change with a single update call.
 */
package com.me.smp.common.api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Dashboard card choices of a user.
 */
public class SMPDashboardUtil {

    private static final Logger LOGGER = Logger.getLogger(SMPDashboardUtil.class.getName());

    /**
     * Private so the class is used only through its static method.
     */
    private SMPDashboardUtil() {
    }

    /**
     * Saves the card filter the login chose for a view of a dashboard (keys "viewName",
     * "dashboardName", "filterId", "filterValueId"), replacing an earlier choice.
     */
    public static void updateCardFilterUser(Long customerId, Long loginId, Properties props) throws DataAccessException {
        // Values come out of the Properties as Objects and are cast to String, so a non-String
        // value throws ClassCastException; a missing key gives null, which then goes into both the
        // criteria and any new row.
        String viewName = (String) props.get("viewName");
        String dashboardName = (String) props.get("dashboardName");
        Criteria criteria = new Criteria(Column.getColumn("CardFilterUserSelection", "CUSTOMER_ID"), customerId, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("CardFilterUserSelection", "LOGIN_ID"), loginId, 0));
        criteria = criteria.and(new Criteria(Column.getColumn("CardFilterUserSelection", "DASHBOARD_NAME"), dashboardName, 0));
        criteria = criteria.and(new Criteria(Column.getColumn("CardFilterUserSelection", "VIEW_NAME"), viewName, 0));
        DataObject dataObject = DataAccess.get("CardFilterUserSelection", criteria);
        // getRow yields the first row matching all four keys, or null when this login has no saved
        // choice for the view yet, which selects the insert branch.
        Row row = dataObject.getRow("CardFilterUserSelection");
        if (row == null) {
            row = new Row("CardFilterUserSelection");
            row.set("CUSTOMER_ID", customerId);
            row.set("LOGIN_ID", loginId);
            row.set("DASHBOARD_NAME", dashboardName);
            row.set("VIEW_NAME", viewName);
            // filterId and filterValueId are stored as given, including null when the key is
            // absent.
            row.set("FILTER_ID", props.get("filterId"));
            row.set("FILTER_VALUE_ID", props.get("filterValueId"));
            dataObject.addRow(row);
        } else {
            // Only the two filter columns change; the four key columns already match the lookup.
            row.set("FILTER_ID", props.get("filterId"));
            row.set("FILTER_VALUE_ID", props.get("filterValueId"));
            dataObject.updateRow(row);
        }
        // The DataObject holds either the added or the updated row, so one update call covers both
        // branches.
        SyMUtil.getPersistence().update(dataObject);
        LOGGER.log(Level.FINE, "Card filter of login {0} for {1}/{2} saved", new Object[]{loginId, dashboardName, viewName});
    }
}
