// Stand-in of the host server framework: what changed in a custom group.
package com.me.devicemanagement.framework.server.customgroup;

import java.util.Properties;

public class CustomGroupEvent {

    public Long customGroupID;
    public Long customerID;
    // Change details, e.g. newResourceAdded (Boolean.TRUE) with newlyAddedResourcesLongList (Long[]),
    // resourcesRemoved with removedResourcesLongList (Long[]), domainRemoved with removedDomains (String[]).
    public Properties cgProperties;

    public CustomGroupEvent(Long customGroupID, Long customerID, Properties cgProperties) {
        this.customGroupID = customGroupID;
        this.customerID = customerID;
        this.cgProperties = cgProperties;
    }
}
