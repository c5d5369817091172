// Stand-in of the host server framework: resource names from the host table Resource.
package com.me.devicemanagement.framework.server.resource;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ResourceDataProvider {

    private static final Logger LOGGER = Logger.getLogger(ResourceDataProvider.class.getName());

    private ResourceDataProvider() {
    }

    // Null when there is no such resource.
    public static String getResourceName(Long resourceId) {
        String sql = "SELECT \"NAME\" FROM \"RESOURCE\" WHERE \"RESOURCE_ID\" = ?";
        try (Connection con = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setObject(1, resourceId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not read the name of resource " + resourceId, e);
            return null;
        }
    }
}
