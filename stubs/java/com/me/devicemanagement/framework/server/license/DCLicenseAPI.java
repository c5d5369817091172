// Stand-in of the host server framework: licence counts (licensed servers, managed computers).
package com.me.devicemanagement.framework.server.license;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DCLicenseAPI {

    private static final Logger LOGGER = Logger.getLogger(DCLicenseAPI.class.getName());

    private static DCLicenseAPI instance = null;

    private DCLicenseAPI() {
    }

    public static DCLicenseAPI getInstance() {
        if (instance == null) {
            instance = new DCLicenseAPI();
        }
        return instance;
    }

    // No licence: no licensed servers.
    public String getNoOfServersLicense() {
        return LicenseProvider.getInstance().getNoOfServersLicense();
    }

    // Counts the managed computers (MANAGED_STATUS 61) in the host table.
    public String getNoOfComutersManaged() {
        String sql = "SELECT COUNT(*) FROM \"MANAGEDCOMPUTER\" WHERE \"MANAGED_STATUS\" = ?";
        try (Connection con = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setInt(1, 61);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? String.valueOf(rs.getLong(1)) : "0";
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not count managed computers", e);
            return "0";
        }
    }
}
