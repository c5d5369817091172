// Stand-in of the host server framework: customers (host table CustomerInfo), the thread's customer and the DLP add-on gate.
package com.me.devicemanagement.framework.server.customer;

import com.adventnet.db.api.RelationalAPI;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.factory.AuthUtilAccessAPI;
import com.me.devicemanagement.framework.server.license.LicenseProvider;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CustomerInfoUtil {

    private static final Logger LOGGER = Logger.getLogger(CustomerInfoUtil.class.getName());
    private static final String DLP_ADDON_NAME = "EndpointDLP";
    private static final Long DEFAULT_CUSTOMER_ID = 1L;

    // A single on-premises server: not a SAS (hosted) setup and not MSP.
    public static boolean isSAS = false;

    private static final ThreadLocal<Long> CURRENT_CUSTOMER = new ThreadLocal<Long>();
    private static volatile String dlpAddonEnabledProperty = "false";
    private static volatile boolean dlpProduct = false;

    private static CustomerInfoUtil instance = null;

    private CustomerInfoUtil() {
    }

    public static synchronized CustomerInfoUtil getInstance() {
        if (instance == null) {
            instance = new CustomerInfoUtil();
        }
        return instance;
    }

    // Queue and scheduler threads carry their customer here; null clears it.
    public static void setCurrentCustomer(Long customerId) {
        if (customerId == null) {
            CURRENT_CUSTOMER.remove();
        } else {
            CURRENT_CUSTOMER.set(customerId);
        }
    }

    public static Long getCurrentCustomer() {
        return CURRENT_CUSTOMER.get();
    }

    // The signed-in user's customer, else the thread's customer, else the default customer 1.
    public Long getCustomerId() {
        DCUser user = AuthUtilAccessAPI.getCurrentUser();
        if (user != null && user.getCustomerID() != null) {
            return user.getCustomerID();
        }
        Long customerId = CURRENT_CUSTOMER.get();
        return customerId != null ? customerId : DEFAULT_CUSTOMER_ID;
    }

    public boolean isMSP() {
        return false;
    }

    public static boolean isSASAndMSP() {
        return isSAS && getInstance().isMSP();
    }

    // Edition answer: the server is not the standalone DLP product unless a test says so.
    public static boolean isDLPProduct() {
        return dlpProduct;
    }

    public static void setIsDLPAddonEnabledProperty(String enabled) {
        dlpAddonEnabledProperty = enabled;
    }

    // True only when the add-on is purchased and has been enabled.
    public static boolean isDLPAddonEnabled() {
        return LicenseProvider.isAddOnPurchased(DLP_ADDON_NAME) && Boolean.parseBoolean(dlpAddonEnabledProperty);
    }

    // The customer marked IS_DEFAULT (else the smallest id), or 1 when the table is empty.
    public Long getDefaultCustomer() {
        String sql = "SELECT \"CUSTOMER_ID\" FROM \"CUSTOMERINFO\" ORDER BY \"IS_DEFAULT\" DESC NULLS LAST, \"CUSTOMER_ID\" LIMIT 1";
        try (Connection con = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = con.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            if (rs.next()) {
                return rs.getLong(1);
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not read the default customer", e);
        }
        return DEFAULT_CUSTOMER_ID;
    }

    public Long getCustomerIDForResID(Long resourceId) {
        String sql = "SELECT \"CUSTOMER_ID\" FROM \"RESOURCE\" WHERE \"RESOURCE_ID\" = ?";
        try (Connection con = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setObject(1, resourceId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    long id = rs.getLong(1);
                    return rs.wasNull() ? null : id;
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not read the customer of resource " + resourceId, e);
        }
        return null;
    }

    public List<Long> getCustomerIdList() {
        List<Long> ids = new ArrayList<Long>();
        for (Properties customer : getCustomerInfoList()) {
            ids.add((Long) customer.get("CUSTOMER_ID"));
        }
        return ids;
    }

    public Long[] getCustomers() {
        return getCustomerIdList().toArray(new Long[0]);
    }

    // One Properties per customer with CUSTOMER_ID (Long) and CUSTOMER_NAME, ordered by id.
    public List<Properties> getCustomerInfoList() {
        List<Properties> customers = new ArrayList<Properties>();
        String sql = "SELECT \"CUSTOMER_ID\", \"CUSTOMER_NAME\" FROM \"CUSTOMERINFO\" ORDER BY \"CUSTOMER_ID\"";
        try (Connection con = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = con.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                Properties customer = new Properties();
                customer.put("CUSTOMER_ID", rs.getLong(1));
                if (rs.getString(2) != null) {
                    customer.put("CUSTOMER_NAME", rs.getString(2));
                }
                customers.add(customer);
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not read customers", e);
        }
        return customers;
    }
}
