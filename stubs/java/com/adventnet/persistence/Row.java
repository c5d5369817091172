// Stand-in of the host server framework: one row of a table held in memory (values by upper-case column name).
package com.adventnet.persistence;

import com.adventnet.db.api.TableMeta;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Row {
    private final String tableName;
    private LinkedHashMap<String, Object> values = new LinkedHashMap<>();
    // Values as stored in the database; null while the row was never read or saved.
    private Map<String, Object> saved;
    // A new row given to updateRow: it updates the stored row with the same key.
    private boolean updateOnly;
    private TableMeta meta;
    private boolean metaRead;

    public Row(String tableName) {
        this.tableName = tableName;
    }

    static Row loaded(String tableName, Map<String, Object> values) {
        Row r = new Row(tableName);
        r.values.putAll(values);
        r.saved = new LinkedHashMap<>(values);
        return r;
    }

    public String getTableName() {
        return tableName;
    }

    TableMeta meta() {
        if (!metaRead) {
            metaRead = true;
            try {
                meta = TableMeta.get(tableName);
            } catch (RuntimeException e) {
                meta = null;
            }
        }
        return meta;
    }

    /** The value of the column; for an identity column of a new row, a holder filled when the row is saved. */
    public Object get(String columnName) {
        String key = columnName.toUpperCase();
        Object v = values.get(key);
        if (v instanceof UniqueValueHolder && ((UniqueValueHolder) v).getValue() != null) {
            v = ((UniqueValueHolder) v).getValue();
            values.put(key, v);
        }
        if (v == null && !values.containsKey(key) && saved == null && !updateOnly
                && meta() != null && meta.isIdentity(key)) {
            v = new UniqueValueHolder(this, key);
            values.put(key, v);
        }
        return v;
    }

    public void set(String columnName, Object value) {
        values.put(columnName.toUpperCase(), convert(columnName, value));
    }

    // Brings a value to the Java type the column reads back as.
    private Object convert(String column, Object value) {
        if (value instanceof UniqueValueHolder && ((UniqueValueHolder) value).getValue() != null) {
            value = ((UniqueValueHolder) value).getValue();
        }
        if (value == null || value instanceof UniqueValueHolder || meta() == null) {
            return value;
        }
        Integer type = meta.getType(column);
        if (type == null) {
            return value;
        }
        try {
            switch (type) {
                case Types.BIGINT:
                    return value instanceof Number ? (Object) ((Number) value).longValue() : (Object) Long.valueOf(value.toString().trim());
                case Types.INTEGER:
                case Types.SMALLINT:
                case Types.TINYINT:
                    return value instanceof Number ? (Object) ((Number) value).intValue() : (Object) Integer.valueOf(value.toString().trim());
                case Types.BOOLEAN:
                    return value instanceof Boolean ? value : value instanceof Number
                            ? (Object) (((Number) value).intValue() != 0) : (Object) Boolean.valueOf(value.toString().trim());
                case Types.VARCHAR:
                case Types.CHAR:
                case Types.CLOB:
                case Types.LONGVARCHAR:
                case Types.NVARCHAR:
                    return value instanceof String ? value : value.toString();
                default:
                    return value;
            }
        } catch (NumberFormatException e) {
            return value;
        }
    }

    public List<String> getColumns() {
        List<String> cols = new ArrayList<>(values.keySet());
        if (saved == null && meta() != null) {
            for (String c : meta.getColumnNames()) {
                if (!cols.contains(c)) {
                    cols.add(c);
                }
            }
        }
        return cols;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    boolean isNew() {
        return saved == null && !updateOnly;
    }

    void setUpdateOnly(boolean updateOnly) {
        this.updateOnly = updateOnly;
    }

    Map<String, Object> getSaved() {
        return saved;
    }

    void markSaved() {
        saved = new LinkedHashMap<>();
        for (String k : new ArrayList<>(values.keySet())) {
            saved.put(k, get(k));
        }
        updateOnly = false;
    }

    /** Columns whose value differs from the stored one. */
    List<String> changedColumns() {
        List<String> changed = new ArrayList<>();
        for (String k : values.keySet()) {
            Object now = get(k);
            Object was = saved == null ? null : saved.get(k);
            if (updateOnly || (now == null ? was != null : !now.equals(was))) {
                changed.add(k);
            }
        }
        return changed;
    }

    @Override
    public String toString() {
        return tableName + values;
    }
}
