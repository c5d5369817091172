package com.me.smp.common.service;

import com.me.devicemanagement.framework.server.customgroup.CGUsageModuleDetails;

/**
 * A module reports through this how it uses a custom group, for the custom group usage view.
 */
public interface SMPCGDeployments {

    /**
     * Each implementing module answers only for its own use of the given group.
     */
    CGUsageModuleDetails getCGUsageInModuleDetails(Long customGroupID);
}
