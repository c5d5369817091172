// Stand-in of the host server framework: rows of several tables held in memory, with the changes to save.
package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataObject implements Cloneable {
    // Rows by upper-case table name (or alias), in the order they came.
    private final Map<String, List<Row>> tables = new LinkedHashMap<>();
    private final List<Row> deletedRows = new ArrayList<>();

    private List<Row> list(String tableName) {
        return tables.computeIfAbsent(tableName.toUpperCase(), k -> new ArrayList<>());
    }

    private List<Row> rowsOf(String tableName) {
        List<Row> l = tables.get(tableName.toUpperCase());
        return l == null ? new ArrayList<>() : l;
    }

    void addLoadedRow(String key, Row row) {
        list(key).add(row);
    }

    public void addRow(Row row) throws DataAccessException {
        List<Row> l = list(row.getTableName());
        if (!containsRow(l, row)) {
            l.add(row);
        }
    }

    public void updateRow(Row row) throws DataAccessException {
        List<Row> l = list(row.getTableName());
        if (!containsRow(l, row)) {
            // A row built by the caller with its key set: it updates the stored row.
            if (row.isNew()) {
                row.setUpdateOnly(true);
            }
            l.add(row);
        }
    }

    public void deleteRow(Row row) throws DataAccessException {
        List<Row> l = rowsOf(row.getTableName());
        boolean held = false;
        for (Iterator<Row> it = l.iterator(); it.hasNext();) {
            if (it.next() == row) {
                it.remove();
                held = true;
            }
        }
        if (!(held && row.isNew())) {
            deletedRows.add(row);
        }
    }

    public void deleteRows(String tableName, Criteria criteria) throws DataAccessException {
        for (Row r : match(tableName, criteria)) {
            deleteRow(r);
        }
    }

    private static boolean containsRow(List<Row> l, Row row) {
        for (Row r : l) {
            if (r == row) {
                return true;
            }
        }
        return false;
    }

    private List<Row> match(String tableName, Criteria criteria) {
        List<Row> out = new ArrayList<>();
        for (Row r : new ArrayList<>(rowsOf(tableName))) {
            if (criteria == null || criteria.matches(c -> r.get(c.getColumnName()))) {
                out.add(r);
            }
        }
        return out;
    }

    public Iterator<Row> getRows(String tableName) throws DataAccessException {
        return new ArrayList<>(rowsOf(tableName)).iterator();
    }

    public Iterator<Row> getRows(String tableName, Criteria criteria) throws DataAccessException {
        return match(tableName, criteria).iterator();
    }

    /** Rows of tableName joined (by join) to some row of the join's other table, the pair meeting criteria. */
    public Iterator<Row> getRows(String tableName, Criteria criteria, Join join) throws DataAccessException {
        String other = join.getBaseTableAlias().equalsIgnoreCase(tableName)
                ? join.getReferencedTableAlias() : join.getBaseTableAlias();
        Criteria cond = criteria == null ? join.getJoinCriteria() : join.getJoinCriteria().and(criteria);
        List<Row> out = new ArrayList<>();
        for (Row r : rowsOf(tableName)) {
            for (Row o : rowsOf(other)) {
                if (cond.matches(c -> pick(c, tableName, r, other, o))) {
                    out.add(r);
                    break;
                }
            }
        }
        return out.iterator();
    }

    private static Object pick(Column c, String t1, Row r1, String t2, Row r2) {
        if (c.getTableAlias() != null && c.getTableAlias().equalsIgnoreCase(t2) && !t2.equalsIgnoreCase(t1)) {
            return r2.get(c.getColumnName());
        }
        return r1.get(c.getColumnName());
    }

    public Row getRow(String tableName) throws DataAccessException {
        List<Row> l = rowsOf(tableName);
        return l.isEmpty() ? null : l.get(0);
    }

    public Row getRow(String tableName, Criteria criteria) throws DataAccessException {
        List<Row> l = match(tableName, criteria);
        return l.isEmpty() ? null : l.get(0);
    }

    public Row getFirstRow(String tableName) throws DataAccessException {
        return getRow(tableName);
    }

    public Object getFirstValue(String tableName, String columnName) throws DataAccessException {
        Row r = getRow(tableName);
        return r == null ? null : r.get(columnName);
    }

    public boolean containsTable(String tableName) {
        return !rowsOf(tableName).isEmpty();
    }

    public boolean isEmpty() {
        for (List<Row> l : tables.values()) {
            if (!l.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    public int size(String tableName) {
        return rowsOf(tableName).size();
    }

    public int size() {
        int n = 0;
        for (List<Row> l : tables.values()) {
            n += l.size();
        }
        return n;
    }

    public List<String> getTableNames() {
        List<String> names = new ArrayList<>();
        for (Map.Entry<String, List<Row>> e : tables.entrySet()) {
            if (!e.getValue().isEmpty()) {
                names.add(e.getValue().get(0).getTableName());
            }
        }
        return names;
    }

    /** Takes in the rows (and pending deletes) of the other data object. */
    public void merge(DataObject other) throws DataAccessException {
        for (Map.Entry<String, List<Row>> e : other.tables.entrySet()) {
            List<Row> l = list(e.getKey());
            for (Row r : e.getValue()) {
                if (!containsRow(l, r)) {
                    l.add(r);
                }
            }
        }
        deletedRows.addAll(other.deletedRows);
    }

    List<Row> allRows() {
        List<Row> all = new ArrayList<>();
        for (List<Row> l : tables.values()) {
            all.addAll(l);
        }
        return all;
    }

    List<Row> getDeletedRows() {
        return deletedRows;
    }

    @Override
    public String toString() {
        return tables.toString();
    }
}
