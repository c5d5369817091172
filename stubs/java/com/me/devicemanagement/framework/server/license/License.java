// Stand-in of the host server framework: a licence as handed to licence-change handlers (product type and purchased add-ons).
package com.me.devicemanagement.framework.server.license;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class License {

    private final String productType;
    private final Set<String> addOns;

    public License(String productType, Set<String> addOns) {
        this.productType = productType;
        this.addOns = addOns == null ? new HashSet<String>() : new HashSet<String>(addOns);
    }

    public String getProductType() {
        return productType;
    }

    public Set<String> getAddOns() {
        return Collections.unmodifiableSet(addOns);
    }
}
