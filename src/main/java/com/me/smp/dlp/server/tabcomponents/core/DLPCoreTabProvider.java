/*
 * Supplies seven per-tab EnumMaps keyed by TabAttribute. Each map holds a tab's id, display key,
 * reorder flag, order, tooltip, route, roles and icon. The class declares no methods of its own,
 * so subclasses work from these protected fields.
 */
package com.me.smp.dlp.server.tabcomponents.core;

import com.me.ems.framework.server.tabcomponents.core.ServerAPIConstants.TabAttribute;
import com.me.ems.framework.server.tabcomponents.core.TabProvider;

import java.util.EnumMap;
import java.util.Map;

public abstract class DLPCoreTabProvider implements TabProvider {

    /**
     * These id strings are reused as the tabID entry of the matching map below.
     */
    protected final String homeTab = "Home";
    protected final String policyTab = "Policy";
    protected final String systemsTab = "Systems";
    protected final String reportsTab = "Reports";
    protected final String agentTab = "Agent";
    protected final String adminTab = "Admin";
    protected final String supportTab = "Support";
    /**
     * Each map is an anonymous EnumMap subclass filled by an instance initializer, so every
     * provider instance builds its own copies. final only stops the field being reassigned; the
     * map itself can still be changed through put.
     */
    protected final Map<TabAttribute, Object> homeTabMap = new EnumMap<TabAttribute, Object>(TabAttribute.class) {
        {
            put(TabAttribute.tabID, homeTab);
            put(TabAttribute.displayName, "dc.tab.home");
            // Home is pinned with canBeReordered false, as are Admin and Support; the other four
            // tabs can be moved.
            put(TabAttribute.canBeReordered, Boolean.FALSE);
            // tabOrder is stored as a string and rises in steps of ten, starting at 10 for Home.
            put(TabAttribute.tabOrder, "10");
            put(TabAttribute.toolTip, "");
            put(TabAttribute.url, "/webclient#/uems/dataleak-prevention/dashboard");
            // roles is one comma-separated string of role names; here it lists the three DLP
            // roles.
            put(TabAttribute.roles, "DLP_Read,DLP_Write,DLP_Admin");
            put(TabAttribute.iconURL, "");
        }
    };
    protected final Map<TabAttribute, Object> policyTabMap = new EnumMap<TabAttribute, Object>(TabAttribute.class) {
        {
            put(TabAttribute.tabID, policyTab);
            put(TabAttribute.displayName, "smp.dlp.common.policies");
            put(TabAttribute.canBeReordered, Boolean.TRUE);
            put(TabAttribute.tabOrder, "20");
            put(TabAttribute.toolTip, "");
            put(TabAttribute.url, "/webclient#/uems/dataleak-prevention/policies");
            put(TabAttribute.roles, "DLP_Read,DLP_Write,DLP_Admin");
            put(TabAttribute.iconURL, "");
        }
    };
    protected final Map<TabAttribute, Object> systemsTabMap = new EnumMap<TabAttribute, Object>(TabAttribute.class) {
        {
            put(TabAttribute.tabID, systemsTab);
            put(TabAttribute.displayName, "smp.dlp.common.systems");
            put(TabAttribute.canBeReordered, Boolean.TRUE);
            put(TabAttribute.tabOrder, "30");
            put(TabAttribute.toolTip, "");
            put(TabAttribute.url, "/webclient#/uems/dataleak-prevention/dlp-systems");
            put(TabAttribute.roles, "DLP_Read,DLP_Write,DLP_Admin");
            put(TabAttribute.iconURL, "");
        }
    };
    protected final Map<TabAttribute, Object> reportsTabMap = new EnumMap<TabAttribute, Object>(TabAttribute.class) {
        {
            put(TabAttribute.tabID, reportsTab);
            put(TabAttribute.displayName, "smp.dlp.common.reports");
            put(TabAttribute.canBeReordered, Boolean.TRUE);
            put(TabAttribute.tabOrder, "40");
            put(TabAttribute.toolTip, "");
            // Unlike the first three tabs, Reports points at the shared reports route outside the
            // dataleak-prevention paths, and it also admits Report_Read.
            put(TabAttribute.url, "/webclient#/uems/reports");
            put(TabAttribute.roles, "DLP_Read,DLP_Write,DLP_Admin,Report_Read");
            put(TabAttribute.iconURL, "");
        }
    };
    protected final Map<TabAttribute, Object> agentTabMap = new EnumMap<TabAttribute, Object>(TabAttribute.class) {
        {
            put(TabAttribute.tabID, agentTab);
            put(TabAttribute.displayName, "dc.common.Agent");
            put(TabAttribute.canBeReordered, Boolean.TRUE);
            put(TabAttribute.tabOrder, "50");
            put(TabAttribute.toolTip, "");
            put(TabAttribute.url, "/webclient#/uems/agent");
            // Agent is gated by SOM_Read alone, not by any DLP role.
            put(TabAttribute.roles, "SOM_Read");
            put(TabAttribute.iconURL, "");

        }
    };
    protected final Map<TabAttribute, Object> adminTabMap = new EnumMap<TabAttribute, Object>(TabAttribute.class) {
        {
            put(TabAttribute.tabID, adminTab);
            put(TabAttribute.displayName, "dc.admin.common.ADMIN");
            put(TabAttribute.canBeReordered, Boolean.FALSE);
            put(TabAttribute.tabOrder, "60");
            put(TabAttribute.toolTip, "");
            put(TabAttribute.url, "/webclient#/uems/admin");
            // Admin is open to Settings_Read or DLP_Admin.
            put(TabAttribute.roles, "Settings_Read,DLP_Admin");
            put(TabAttribute.iconURL, "");
        }
    };
    protected final Map<TabAttribute, Object> supportTabMap = new EnumMap<TabAttribute, Object>(TabAttribute.class) {
        {
            put(TabAttribute.tabID, supportTab);
            put(TabAttribute.displayName, "dc.common.SUPPORT");
            put(TabAttribute.canBeReordered, Boolean.FALSE);
            // Support uses the same tabOrder "60" as Admin.
            put(TabAttribute.tabOrder, "60");
            put(TabAttribute.toolTip, "");
            put(TabAttribute.url, "/webclient#/uems/support");
            // roles is an empty string here, whereas every other tab names at least one role.
            put(TabAttribute.roles, "");
            put(TabAttribute.iconURL, "");
        }
    };
}
