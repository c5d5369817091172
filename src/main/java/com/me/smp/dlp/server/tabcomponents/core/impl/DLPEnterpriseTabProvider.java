/*
 * Builds the tab list for the licensed product edition: the license's product type picks a set of
 * enabled tab IDs, and the seven tab maps are filtered to those IDs. Order comes from the tab map
 * list. Editions other than Professional or Enterprise raise an exception.
 */
package com.me.smp.dlp.server.tabcomponents.core.impl;

import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.ems.framework.server.tabcomponents.core.ServerAPIConstants;
import com.me.smp.dlp.server.tabcomponents.core.DLPCoreTabProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class DLPEnterpriseTabProvider extends DLPCoreTabProvider {

    /**
     * The order added here is the order of the returned tabs. Field initializers run after the
     * superclass constructor, so these tab maps must already be set by then.
     */
    private final List<Map<ServerAPIConstants.TabAttribute, Object>> allTabList = new ArrayList<Map<ServerAPIConstants.TabAttribute, Object>>() {{
        add(homeTabMap);
        add(policyTabMap);
        add(systemsTabMap);
        add(reportsTabMap);
        add(agentTabMap);
        add(adminTabMap);
        add(supportTabMap);

    }};

    /**
     * Each entry must equal the toString of a map's tabID value, or that tab is dropped.
     */
    private final String[] defaultTabs = {"Home", "Policy", "Systems", "Reports", "Agent", "Admin", "Support"};

    @Override
    public List<Map<ServerAPIConstants.TabAttribute, Object>> getProductSpecificTabComponents() throws Exception {
        String productCategory = LicenseProvider.getInstance().getProductType();
        List<String> finalTabIDList = getEnabledTabIDs(productCategory);
        // Every tab map needs a tabID entry, since toString is called on it. For "Enterprise", all
        // seven IDs match, so all seven maps come back in list order.
        List<Map<ServerAPIConstants.TabAttribute, Object>> finalTabList = allTabList.stream().filter(tabAttributeObjectMap -> finalTabIDList.contains(tabAttributeObjectMap.get(ServerAPIConstants.TabAttribute.tabID).toString())).collect(Collectors.toList());
        return finalTabList;
    }

    private List<String> getEnabledTabIDs(String productCategory) {
        // A null product type makes this switch throw NullPointerException.
        switch (productCategory) {
            case "Professional":
            case "Enterprise": {
                return new ArrayList<>(Arrays.asList(defaultTabs));
            }
            default:
                // Any other edition fails the whole tab request instead of returning an empty
                // list.
                throw new IllegalStateException("Unexpected value: " + productCategory);
        }
    }
}
