// Stand-in of the host server framework: column names, types, primary key and identity columns of a table, read from JDBC metadata.
package com.adventnet.db.api;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TableMeta {
    private static final Map<String, TableMeta> CACHE = new ConcurrentHashMap<>();

    private final String name;
    private final Map<String, Integer> types = new LinkedHashMap<>();
    private final List<String> primaryKey = new ArrayList<>();
    private final List<String> identity = new ArrayList<>();

    private TableMeta(String name) {
        this.name = name;
    }

    /** The table's metadata (cached); throws IllegalArgumentException for an unknown table. */
    public static TableMeta get(String tableName) {
        String key = tableName.toUpperCase();
        TableMeta m = CACHE.get(key);
        if (m == null) {
            m = load(key);
            CACHE.put(key, m);
        }
        return m;
    }

    /** Forgets cached metadata (after the schema changed or the database URL moved). */
    public static void clearCache() {
        CACHE.clear();
    }

    private static TableMeta load(String name) {
        TableMeta m = new TableMeta(name);
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            DatabaseMetaData md = conn.getMetaData();
            String esc = md.getSearchStringEscape();
            String pattern = name.replace(esc, esc + esc).replace("_", esc + "_").replace("%", esc + "%");
            try (ResultSet rs = md.getColumns(null, null, pattern, null)) {
                while (rs.next()) {
                    String schema = rs.getString("TABLE_SCHEM");
                    if (schema != null && "INFORMATION_SCHEMA".equalsIgnoreCase(schema)) {
                        continue;
                    }
                    String col = rs.getString("COLUMN_NAME");
                    m.types.put(col, rs.getInt("DATA_TYPE"));
                    if ("YES".equalsIgnoreCase(rs.getString("IS_AUTOINCREMENT"))) {
                        m.identity.add(col);
                    }
                }
            }
            try (ResultSet rs = md.getPrimaryKeys(null, null, name)) {
                while (rs.next()) {
                    if ("INFORMATION_SCHEMA".equalsIgnoreCase(rs.getString("TABLE_SCHEM"))) {
                        continue;
                    }
                    m.primaryKey.add(rs.getString("COLUMN_NAME"));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot read metadata of table " + name, e);
        }
        if (m.types.isEmpty()) {
            throw new IllegalArgumentException("Unknown table " + name);
        }
        return m;
    }

    public String getName() {
        return name;
    }

    public List<String> getColumnNames() {
        return new ArrayList<>(types.keySet());
    }

    /** java.sql.Types code of the column, or null if the table has no such column. */
    public Integer getType(String column) {
        return types.get(column.toUpperCase());
    }

    public List<String> getPrimaryKey() {
        return primaryKey;
    }

    public boolean isIdentity(String column) {
        return identity.contains(column.toUpperCase());
    }

    public List<String> getIdentityColumns() {
        return identity;
    }
}
