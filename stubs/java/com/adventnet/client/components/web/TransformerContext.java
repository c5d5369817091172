// Stand-in of the host server framework: the cell a view transformer renders (column, value, row, view).
package com.adventnet.client.components.web;

import com.adventnet.client.view.web.ViewContext;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class TransformerContext {

    private final ViewContext viewContext;
    private final String propertyName;
    private final Object propertyValue;
    private final Map<String, Object> rowValues;
    private final HashMap<String, Object> renderedAttributes = new HashMap<>();
    private String requiredRoles;

    /**
     * propertyName is the column alias of the cell, propertyValue its value and rowValues every
     * column of the same row keyed by column alias. rowValues may be null for a column-level check.
     */
    public TransformerContext(ViewContext viewContext, String propertyName, Object propertyValue, Map<String, Object> rowValues) {
        this.viewContext = viewContext;
        this.propertyName = propertyName;
        this.propertyValue = propertyValue;
        this.rowValues = rowValues != null ? rowValues : Collections.<String, Object>emptyMap();
    }

    public ViewContext getViewContext() {
        return viewContext;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public Object getPropertyValue() {
        return propertyValue;
    }

    /**
     * What the transformer produced for the cell; "VALUE" holds the shown value, other keys
     * (e.g. "PAYLOAD") travel along with it.
     */
    public HashMap<String, Object> getRenderedAttributes() {
        return renderedAttributes;
    }

    /**
     * Value of another column of the same row. The name is matched exactly first; a name without a
     * table part also matches a "Table.NAME" alias, and a "Table.NAME" also matches a plain NAME
     * alias. Case is ignored in the fallbacks.
     */
    public Object getAssociatedPropertyValue(String columnName) {
        if (columnName == null) {
            return null;
        }
        if (rowValues.containsKey(columnName)) {
            return rowValues.get(columnName);
        }
        int dot = columnName.lastIndexOf('.');
        String bareName = dot >= 0 ? columnName.substring(dot + 1) : columnName;
        for (Map.Entry<String, Object> entry : rowValues.entrySet()) {
            String key = entry.getKey();
            if (key == null) {
                continue;
            }
            if (key.equalsIgnoreCase(columnName)) {
                return entry.getValue();
            }
            int keyDot = key.lastIndexOf('.');
            String keyBare = keyDot >= 0 ? key.substring(keyDot + 1) : key;
            if ((dot < 0 || keyDot < 0) && keyBare.equalsIgnoreCase(bareName)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Comma-separated roles of which the user needs one to see this column; null or empty means
     * every user sees it. Taken from the view's definition.
     */
    public String getRequiredRoles() {
        return requiredRoles;
    }

    public void setRequiredRoles(String requiredRoles) {
        this.requiredRoles = requiredRoles;
    }
}
