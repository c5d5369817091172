// Stand-in of the host server framework: reads and writes data objects and runs update/delete queries over JDBC.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.api.TableMeta;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SqlBuilder;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Persistence {
    private static final Logger LOGGER = Logger.getLogger(Persistence.class.getName());
    private static Persistence instance;

    private Persistence() {
    }

    public static synchronized Persistence getInstance() {
        if (instance == null) {
            instance = new Persistence();
        }
        return instance;
    }

    public DataObject constructDataObject() {
        return new WritableDataObject();
    }

    /** All columns of the table's rows meeting the criteria (every row when it is null). */
    public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        SelectQuery q = new SelectQueryImpl(Table.getTable(tableName));
        q.addSelectColumn(Column.getColumn(tableName, "*"));
        q.setCriteria(criteria);
        return get(q);
    }

    /** Runs the query; each result row gives one row per table (duplicates and all-null outer rows dropped). */
    public DataObject get(SelectQuery query) throws DataAccessException {
        DataObject dobj = new WritableDataObject();
        try (Connection conn = RelationalAPI.getInstance().getConnection();
             DataSet ds = RelationalAPI.getInstance().executeQuery(query, conn)) {
            List<Column> cols = ds.getColumns();
            Map<String, List<Integer>> byTable = new LinkedHashMap<>();
            String base = ((SelectQueryImpl) query).getBaseTable().getTableAlias();
            for (int i = 0; i < cols.size(); i++) {
                String alias = cols.get(i).getTableAlias() == null ? base : cols.get(i).getTableAlias();
                byTable.computeIfAbsent(alias, k -> new ArrayList<>()).add(i);
            }
            Map<String, Map<List<Object>, Row>> seen = new HashMap<>();
            while (ds.next()) {
                for (Map.Entry<String, List<Integer>> e : byTable.entrySet()) {
                    String alias = e.getKey();
                    Map<String, Object> values = new LinkedHashMap<>();
                    boolean allNull = true;
                    for (int i : e.getValue()) {
                        Column c = cols.get(i);
                        Object v = ds.getValue(i + 1);
                        allNull &= v == null;
                        String name = c.getColumnAlias() != null ? c.getColumnAlias()
                                : c.getFunction() != null ? c.getFunction() : c.getColumnName();
                        values.put(name.toUpperCase(), v);
                    }
                    if (allNull) {
                        continue;
                    }
                    Table t = SqlBuilder.findTable(query, alias);
                    String tableName = t == null || t instanceof DerivedTable ? alias : t.getTableName();
                    List<Object> key = rowKey(tableName, values);
                    Map<List<Object>, Row> rows = seen.computeIfAbsent(alias.toUpperCase(), k -> new HashMap<>());
                    if (!rows.containsKey(key)) {
                        Row r = Row.loaded(tableName, values);
                        rows.put(key, r);
                        dobj.addLoadedRow(alias, r);
                    }
                }
            }
        } catch (Exception e) {
            throw new DataAccessException("Cannot read " + query, e);
        }
        return dobj;
    }

    private static List<Object> rowKey(String tableName, Map<String, Object> values) {
        List<Object> key = new ArrayList<>();
        try {
            List<String> pk = TableMeta.get(tableName).getPrimaryKey();
            if (!pk.isEmpty() && values.keySet().containsAll(pk)) {
                for (String c : pk) {
                    key.add(values.get(c));
                }
                return key;
            }
        } catch (RuntimeException e) {
            // not a stored table (derived table): whole row is the key
        }
        key.addAll(values.entrySet());
        return key;
    }

    /** Saves the data object's new, changed and deleted rows. */
    public DataObject add(DataObject dataObject) throws DataAccessException {
        return save(dataObject);
    }

    public DataObject update(DataObject dataObject) throws DataAccessException {
        return save(dataObject);
    }

    private DataObject save(DataObject dobj) throws DataAccessException {
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            conn.setAutoCommit(false);
            try {
                for (Row r : new ArrayList<>(dobj.getDeletedRows())) {
                    deleteRow(conn, r);
                }
                dobj.getDeletedRows().clear();
                for (Row r : dobj.allRows()) {
                    if (r.isNew()) {
                        insert(conn, r);
                    }
                }
                for (Row r : dobj.allRows()) {
                    if (!r.isNew()) {
                        updateRow(conn, r);
                    }
                }
                conn.commit();
            } catch (SQLException | RuntimeException e) {
                conn.rollback();
                throw e;
            }
        } catch (SQLException | RuntimeException e) {
            throw new DataAccessException("Cannot save data object: " + e.getMessage(), e);
        }
        return dobj;
    }

    private void insert(Connection conn, Row r) throws SQLException {
        if (!r.isNew()) {
            return;
        }
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        List<UniqueValueHolder> own = new ArrayList<>();
        for (String c : new ArrayList<>(r.getValues().keySet())) {
            Object v = r.getValues().get(c);
            if (v instanceof UniqueValueHolder && ((UniqueValueHolder) v).getValue() == null) {
                UniqueValueHolder h = (UniqueValueHolder) v;
                if (h.getOwner() == r) {
                    own.add(h);
                    continue;
                }
                // The parent row this key comes from is saved first.
                insert(conn, h.getOwner());
            }
            cols.add(c);
            vals.add(v instanceof UniqueValueHolder ? ((UniqueValueHolder) v).getValue() : v);
        }
        TableMeta meta = TableMeta.get(r.getTableName());
        List<String> generated = new ArrayList<>();
        for (String c : meta.getIdentityColumns()) {
            if (!cols.contains(c)) {
                generated.add(c);
            }
        }
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(SqlBuilder.ident(r.getTableName()));
        if (cols.isEmpty()) {
            sql.append(" DEFAULT VALUES");
        } else {
            sql.append(" (");
            StringBuilder qs = new StringBuilder();
            for (int i = 0; i < cols.size(); i++) {
                sql.append(i > 0 ? ", " : "").append(SqlBuilder.ident(cols.get(i)));
                qs.append(i > 0 ? ", " : "").append('?');
            }
            sql.append(") VALUES (").append(qs).append(')');
        }
        try (PreparedStatement ps = generated.isEmpty() ? conn.prepareStatement(sql.toString())
                : conn.prepareStatement(sql.toString(), generated.toArray(new String[0]))) {
            bind(ps, vals);
            ps.executeUpdate();
            if (!generated.isEmpty()) {
                try (ResultSet keys = ps.getGeneratedKeys()) {
                    if (keys.next()) {
                        for (int i = 0; i < generated.size(); i++) {
                            Object key = DataSet.readValue(keys, i + 1);
                            String c = generated.get(i);
                            for (UniqueValueHolder h : own) {
                                if (h.getColumn().equals(c)) {
                                    h.setValue(key);
                                }
                            }
                            r.getValues().put(c, key);
                        }
                    }
                }
            }
        }
        r.markSaved();
    }

    private void updateRow(Connection conn, Row r) throws SQLException {
        List<String> changed = r.changedColumns();
        if (changed.isEmpty()) {
            return;
        }
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder("UPDATE ").append(SqlBuilder.ident(r.getTableName())).append(" SET ");
        for (int i = 0; i < changed.size(); i++) {
            sql.append(i > 0 ? ", " : "").append(SqlBuilder.ident(changed.get(i))).append(" = ?");
            params.add(r.get(changed.get(i)));
        }
        sql.append(keyWhere(r, params));
        execute(conn, sql.toString(), params);
        r.markSaved();
    }

    private void deleteRow(Connection conn, Row r) throws SQLException {
        List<Object> params = new ArrayList<>();
        execute(conn, "DELETE FROM " + SqlBuilder.ident(r.getTableName()) + keyWhere(r, params), params);
    }

    // The stored row is found by its primary key, or else by all its stored values.
    private String keyWhere(Row r, List<Object> params) {
        Map<String, Object> known = r.getSaved() != null ? r.getSaved() : r.getValues();
        List<String> keyCols = new ArrayList<>(TableMeta.get(r.getTableName()).getPrimaryKey());
        if (keyCols.isEmpty() || !known.keySet().containsAll(keyCols)) {
            keyCols = new ArrayList<>(known.keySet());
        }
        StringBuilder sb = new StringBuilder(" WHERE ");
        for (int i = 0; i < keyCols.size(); i++) {
            Object v = known.get(keyCols.get(i));
            if (v instanceof UniqueValueHolder) {
                v = ((UniqueValueHolder) v).getValue();
            }
            sb.append(i > 0 ? " AND " : "").append(SqlBuilder.ident(keyCols.get(i)));
            if (v == null) {
                sb.append(" IS NULL");
            } else {
                sb.append(" = ?");
                params.add(v);
            }
        }
        return sb.toString();
    }

    private static void bind(PreparedStatement ps, List<Object> params) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            ps.setObject(i + 1, params.get(i));
        }
    }

    private static int execute(Connection conn, String sql, List<Object> params) throws SQLException {
        LOGGER.log(Level.FINE, "{0} {1}", new Object[]{sql, params});
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        }
    }

    private static int execute(String sql, List<Object> params) throws DataAccessException {
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            return execute(conn, sql, params);
        } catch (SQLException e) {
            throw new DataAccessException("Cannot run " + sql + ": " + e.getMessage(), e);
        }
    }

    public int update(UpdateQuery query) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        return execute(SqlBuilder.update(query, params), params);
    }

    public int delete(DeleteQuery query) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        return execute(SqlBuilder.delete(query, params), params);
    }

    /** Deletes the rows of the criteria's table that meet it. */
    public int delete(Criteria criteria) throws DataAccessException {
        String table = criteria.getColumn().getTableAlias();
        List<Object> params = new ArrayList<>();
        return execute("DELETE FROM " + SqlBuilder.ident(table) + " WHERE "
                + criteria.toSQL(SqlBuilder::columnRef, params), params);
    }
}
