// Stand-in of the host server framework: a filter drop-down of a view with its options.
package com.me.ems.framework.common.api.v1.model;

import java.util.List;

public class LiteFilter {

    private final String filterName;
    private final String filterID;
    private final String displayName;
    private final List<LiteFilterValue> filterValues;

    public LiteFilter(String filterName, String filterID, String displayName, List<LiteFilterValue> filterValues) {
        this.filterName = filterName;
        this.filterID = filterID;
        this.displayName = displayName;
        this.filterValues = filterValues;
    }

    public String getFilterName() {
        return filterName;
    }

    public String getFilterID() {
        return filterID;
    }

    public String getDisplayName() {
        return displayName;
    }

    public List<LiteFilterValue> getFilterValues() {
        return filterValues;
    }
}
