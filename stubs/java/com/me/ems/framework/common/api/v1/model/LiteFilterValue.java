// Stand-in of the host server framework: one option of a filter drop-down (value and shown text).
package com.me.ems.framework.common.api.v1.model;

public class LiteFilterValue {

    private final Object value;
    private final String displayName;

    public LiteFilterValue(Object value, Object displayName) {
        this.value = value;
        this.displayName = displayName != null ? displayName.toString() : null;
    }

    public Object getValue() {
        return value;
    }

    public String getDisplayName() {
        return displayName;
    }
}
