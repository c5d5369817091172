// Stand-in of the host server framework: the action log, kept in the host table EventLog.
package com.me.devicemanagement.framework.server.eventlog;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Collection;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DCEventLogUtil {

    private static final Logger LOGGER = Logger.getLogger(DCEventLogUtil.class.getName());

    private static DCEventLogUtil instance = null;

    private DCEventLogUtil() {
    }

    public static synchronized DCEventLogUtil getInstance() {
        if (instance == null) {
            instance = new DCEventLogUtil();
        }
        return instance;
    }

    // remarks is a message key, remarksArgs its argument (a collection is joined with ", ").
    // With customerSpecific the entry carries the current customer. Failures are only logged.
    public void addEvent(int eventId, String loginName, HashMap resourceMap, String remarks, Object remarksArgs, boolean customerSpecific) {
        String args = null;
        if (remarksArgs instanceof Collection) {
            StringBuilder joined = new StringBuilder();
            for (Object arg : (Collection) remarksArgs) {
                if (joined.length() > 0) {
                    joined.append(", ");
                }
                joined.append(arg);
            }
            args = joined.toString();
        } else if (remarksArgs != null) {
            args = remarksArgs.toString();
        }
        String sql = "INSERT INTO \"EVENTLOG\" (\"EVENT_ID\", \"LOGIN_NAME\", \"REMARKS\", \"REMARKS_ARGS\", \"CUSTOMER_ID\", \"EVENT_TIME\") VALUES (?, ?, ?, ?, ?, ?)";
        try (Connection con = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setInt(1, eventId);
            ps.setString(2, loginName);
            ps.setString(3, remarks);
            ps.setString(4, args);
            ps.setObject(5, customerSpecific ? CustomerInfoUtil.getInstance().getCustomerId() : null);
            ps.setLong(6, System.currentTimeMillis());
            ps.executeUpdate();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not add event " + eventId + " (" + remarks + ")", e);
        }
    }
}
