// Stand-in of the host server framework: custom group members (host table CustomGroupMemberRel) and the custom group listeners.
package com.me.devicemanagement.framework.server.customgroup;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.smp.common.service.SMPCGDeployments;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CustomGroupUtil {

    private static final Logger LOGGER = Logger.getLogger(CustomGroupUtil.class.getName());

    private static final ThreadLocal<Boolean> SKIP_MEMBER_TREE = new ThreadLocal<Boolean>();

    private static CustomGroupUtil instance = null;

    private final List<CustomGroupListener> listeners = new CopyOnWriteArrayList<CustomGroupListener>();
    // Modules that report their use of a custom group in the custom group usage view.
    private final List<SMPCGDeployments> cgDeploymentProviders = new CopyOnWriteArrayList<SMPCGDeployments>();

    private CustomGroupUtil() {
    }

    public static synchronized CustomGroupUtil getInstance() {
        if (instance == null) {
            instance = new CustomGroupUtil();
        }
        return instance;
    }

    public void addCustomGroupListener(CustomGroupListener listener) {
        listeners.add(listener);
    }

    public void addCGDeploymentsProvider(SMPCGDeployments provider) {
        cgDeploymentProviders.add(provider);
    }

    // The custom group usage view: one entry per module that uses the group (a module answering null is left out).
    public List<CGUsageModuleDetails> getCGUsageDetails(Long customGroupId) {
        List<CGUsageModuleDetails> details = new ArrayList<CGUsageModuleDetails>();
        for (SMPCGDeployments provider : cgDeploymentProviders) {
            CGUsageModuleDetails moduleDetails = provider.getCGUsageInModuleDetails(customGroupId);
            if (moduleDetails != null) {
                details.add(moduleDetails);
            }
        }
        return details;
    }

    // Host side effect only: tells the host's query layer not to expand nested groups on this thread.
    // The stand-in's queries never expand them, so the flag is only kept.
    public static void setSkipCustomGroupMemberTree(Boolean skip) {
        SKIP_MEMBER_TREE.set(skip);
    }

    // The custom groups nested (at any depth) in the group, without the group itself; a new mutable list.
    public static List<Long> getAllMappedCGTree(Long customGroupId) {
        Set<Long> found = new LinkedHashSet<Long>();
        List<Long> pending = new ArrayList<Long>();
        pending.add(customGroupId);
        String sql = "SELECT R.\"MEMBER_RESOURCE_ID\" FROM \"CUSTOMGROUPMEMBERREL\" R JOIN \"CUSTOMGROUP\" G"
                + " ON G.\"RESOURCE_ID\" = R.\"MEMBER_RESOURCE_ID\" WHERE R.\"GROUP_RESOURCE_ID\" = ?";
        try (Connection con = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = con.prepareStatement(sql)) {
            while (!pending.isEmpty()) {
                ps.setObject(1, pending.remove(0));
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        Long subGroup = rs.getLong(1);
                        if (!subGroup.equals(customGroupId) && found.add(subGroup)) {
                            pending.add(subGroup);
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not read the nested groups of " + customGroupId, e);
        }
        return new ArrayList<Long>(found);
    }

    // The group with all its nested groups.
    public static Long[] getAllMappedCGIds(Long customGroupId) {
        List<Long> ids = getAllMappedCGTree(customGroupId);
        ids.add(0, customGroupId);
        return ids.toArray(new Long[0]);
    }

    // What the host does when a custom group's members change: writes the member rows and fires
    // customGroupModified to every listener, in the caller's thread.
    public void modifyMembers(Long customGroupId, Long[] addedResources, Long[] removedResources) throws Exception {
        Long[] added = addedResources == null ? new Long[0] : addedResources;
        Long[] removed = removedResources == null ? new Long[0] : removedResources;
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            try (PreparedStatement ps = con.prepareStatement("MERGE INTO \"CUSTOMGROUPMEMBERREL\" (\"GROUP_RESOURCE_ID\", \"MEMBER_RESOURCE_ID\")"
                    + " KEY (\"GROUP_RESOURCE_ID\", \"MEMBER_RESOURCE_ID\") VALUES (?, ?)")) {
                for (Long resourceId : added) {
                    ps.setObject(1, customGroupId);
                    ps.setObject(2, resourceId);
                    ps.executeUpdate();
                }
            }
            try (PreparedStatement ps = con.prepareStatement("DELETE FROM \"CUSTOMGROUPMEMBERREL\" WHERE \"GROUP_RESOURCE_ID\" = ? AND \"MEMBER_RESOURCE_ID\" = ?")) {
                for (Long resourceId : removed) {
                    ps.setObject(1, customGroupId);
                    ps.setObject(2, resourceId);
                    ps.executeUpdate();
                }
            }
        }
        Properties props = new Properties();
        props.put("newDomainAdded", Boolean.FALSE);
        props.put("domainRemoved", Boolean.FALSE);
        props.put("newResourceAdded", added.length > 0 ? Boolean.TRUE : Boolean.FALSE);
        props.put("newlyAddedResourcesLongList", added);
        props.put("resourcesRemoved", removed.length > 0 ? Boolean.TRUE : Boolean.FALSE);
        props.put("removedResourcesLongList", removed);
        Long customerId = CustomerInfoUtil.getInstance().getCustomerIDForResID(customGroupId);
        fireCustomGroupModified(new CustomGroupEvent(customGroupId, customerId, props));
    }

    public void fireCustomGroupModified(CustomGroupEvent event) {
        for (CustomGroupListener listener : listeners) {
            try {
                listener.customGroupModified(event);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Custom group listener " + listener.getClass().getName() + " failed", e);
            }
        }
    }
}
