// Stand-in of the host server framework: per-customer parameters, kept in the host table CustomerParams.
package com.me.devicemanagement.framework.server.csv;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class CustomerParamsHandler {

    private static CustomerParamsHandler instance = null;

    private CustomerParamsHandler() {
    }

    public static synchronized CustomerParamsHandler getInstance() {
        if (instance == null) {
            instance = new CustomerParamsHandler();
        }
        return instance;
    }

    public void addOrUpdateParameter(String paramName, String paramValue, Long customerId) throws Exception {
        String sql = "MERGE INTO \"CUSTOMERPARAMS\" (\"CUSTOMER_ID\", \"PARAM_NAME\", \"PARAM_VALUE\") KEY (\"CUSTOMER_ID\", \"PARAM_NAME\") VALUES (?, ?, ?)";
        try (Connection con = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setObject(1, customerId);
            ps.setString(2, paramName);
            ps.setString(3, paramValue);
            ps.executeUpdate();
        }
    }

    // Null when the parameter is not set.
    public String getParameterValue(String paramName, Long customerId) throws Exception {
        String sql = "SELECT \"PARAM_VALUE\" FROM \"CUSTOMERPARAMS\" WHERE \"CUSTOMER_ID\" = ? AND \"PARAM_NAME\" = ?";
        try (Connection con = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setObject(1, customerId);
            ps.setString(2, paramName);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }
}
