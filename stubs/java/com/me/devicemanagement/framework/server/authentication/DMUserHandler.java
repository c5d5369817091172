// Stand-in of the host server framework: users and roles, read from the host tables AaaUser, AaaRole, AaaAuthorizedRole.
package com.me.devicemanagement.framework.server.authentication;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataAccessException;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.factory.AuthUtilAccessAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DMUserHandler {

    private static final Logger LOGGER = Logger.getLogger(DMUserHandler.class.getName());
    private static final String ADMIN_ROLE = "Administrator";
    private static final String ALL_COMPUTERS_ROLE = "All_Managed_Computer";

    private DMUserHandler() {
    }

    // The signed-in user's login id on this thread.
    public static Long getLoginId() {
        return AuthUtilAccessAPI.getInstance().getLoginID();
    }

    public static String getUserNameFromUserID(Long userId) {
        return queryString("SELECT \"NAME\" FROM \"AAAUSER\" WHERE \"USER_ID\" = ?", userId);
    }

    public static Long getUserID(String loginName) {
        List<Long> ids = queryLongs("SELECT \"USER_ID\" FROM \"AAAUSER\" WHERE \"NAME\" = ?", loginName);
        return ids.isEmpty() ? null : ids.get(0);
    }

    public static boolean isUserInRole(Long loginId, String roleName) {
        return !queryLongs("SELECT U.\"USER_ID\" FROM \"AAAUSER\" U"
                + " JOIN \"AAAAUTHORIZEDROLE\" A ON A.\"ACCOUNT_ID\" = U.\"USER_ID\""
                + " JOIN \"AAAROLE\" R ON R.\"ROLE_ID\" = A.\"ROLE_ID\""
                + " WHERE U.\"LOGIN_ID\" = ? AND R.\"NAME\" = ?", loginId, roleName).isEmpty();
    }

    // 0 = the user manages all computers; 1 = scoped to some custom groups.
    public static Long getLoginScope(Long loginId) throws DataAccessException {
        String sql = "SELECT COUNT(*) FROM \"AAAUSER\" U"
                + " JOIN \"AAAAUTHORIZEDROLE\" A ON A.\"ACCOUNT_ID\" = U.\"USER_ID\""
                + " JOIN \"AAAROLE\" R ON R.\"ROLE_ID\" = A.\"ROLE_ID\""
                + " WHERE U.\"LOGIN_ID\" = ? AND R.\"NAME\" = ?";
        try (Connection con = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setObject(1, loginId);
            ps.setString(2, ALL_COMPUTERS_ROLE);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() && rs.getLong(1) > 0 ? 0L : 1L;
            }
        } catch (SQLException e) {
            throw new DataAccessException("Could not read the scope of login " + loginId, e);
        }
    }

    public static List<Long> getAdminRoleUserIds() {
        return queryLongs("SELECT A.\"ACCOUNT_ID\" FROM \"AAAAUTHORIZEDROLE\" A JOIN \"AAAROLE\" R ON R.\"ROLE_ID\" = A.\"ROLE_ID\""
                + " WHERE R.\"NAME\" = ? ORDER BY A.\"ACCOUNT_ID\"", ADMIN_ROLE);
    }

    public static List<Long> getRoleIdsFromRoleName(List<String> roleNames) {
        List<Long> ids = new ArrayList<Long>();
        for (String roleName : roleNames) {
            ids.addAll(queryLongs("SELECT \"ROLE_ID\" FROM \"AAAROLE\" WHERE \"NAME\" = ?", roleName));
        }
        return ids;
    }

    // Host side effect only (the host's enterprise edition roles); there are none here.
    public static void deleteEnterpriseRoleForExistingUsers() {
        LOGGER.log(Level.FINE, "No enterprise roles to delete");
    }

    // For the launcher's sign-in: the user when the password matches, else null.
    public static DCUser authenticate(String loginName, String password) {
        String stored = queryString("SELECT \"PASSWORD\" FROM \"AAAUSER\" WHERE \"NAME\" = ?", loginName);
        if (stored == null || password == null || !stored.equals(password)) {
            return null;
        }
        return getDCUser(loginName);
    }

    public static DCUser getDCUser(String loginName) {
        String sql = "SELECT \"USER_ID\", \"LOGIN_ID\", \"CUSTOMER_ID\" FROM \"AAAUSER\" WHERE \"NAME\" = ?";
        try (Connection con = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, loginName);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                Long userId = rs.getLong(1);
                Long loginId = rs.getLong(2);
                long customerId = rs.getLong(3);
                Long customer = rs.wasNull() ? 1L : customerId;
                List<String> roles = new ArrayList<String>();
                try (PreparedStatement rps = con.prepareStatement("SELECT R.\"NAME\" FROM \"AAAROLE\" R JOIN \"AAAAUTHORIZEDROLE\" A"
                        + " ON A.\"ROLE_ID\" = R.\"ROLE_ID\" WHERE A.\"ACCOUNT_ID\" = ?")) {
                    rps.setLong(1, userId);
                    try (ResultSet rrs = rps.executeQuery()) {
                        while (rrs.next()) {
                            roles.add(rrs.getString(1));
                        }
                    }
                }
                return new DCUser(userId, loginId, loginName, customer, roles);
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not read user " + loginName, e);
            return null;
        }
    }

    private static String queryString(String sql, Object param) {
        try (Connection con = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setObject(1, param);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "User query failed: " + sql, e);
            return null;
        }
    }

    private static List<Long> queryLongs(String sql, Object... params) {
        List<Long> values = new ArrayList<Long>();
        try (Connection con = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    values.add(rs.getLong(1));
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "User query failed: " + sql, e);
        }
        return values;
    }
}
