// Stand-in of the host server framework: renders queries to H2 SQL; identifiers upper-case and quoted, values as ? parameters.
package com.adventnet.ds.query;

import com.adventnet.db.api.TableMeta;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Turns the stub query objects into H2 SQL text, appending every value as a ? parameter to the
 * caller's list in placeholder order. select expands "*" through outputColumns, writes each column
 * with columnRef and an AS name, then FROM with joins, WHERE, GROUP BY with HAVING, ORDER BY and
 * OFFSET/FETCH; derived tables recurse into select, so their parameters join the same list. update
 * and delete share where, which with joins picks rows by H2's _ROWID_ through a sub-select.
 */
public final class SqlBuilder {
    private SqlBuilder() {
    }

    public static String ident(String name) {
        return "\"" + name.toUpperCase().replace("\"", "\"\"") + "\"";
    }

    /** A column reference as used in conditions, grouping and sorting (no alias). */
    public static String columnRef(Column c) {
        String col = c.getColumnName();
        String ref;
        if ("*".equals(col)) {
            ref = c.getFunction() != null || c.getTableAlias() == null ? "*" : ident(c.getTableAlias()) + ".*";
        } else {
            ref = (c.getTableAlias() == null ? "" : ident(c.getTableAlias()) + ".") + ident(col);
        }
        String type = c.getDataType();
        if (c.getFunction() != null) {
            ref = c.getFunction() + "(" + (c.isDistinct() ? "DISTINCT " : "") + ref + ")";
            // Counts read as Integer and sums as Long unless the caller sets the type.
            if (type == null) {
                type = "COUNT".equals(c.getFunction()) ? "INTEGER" : "SUM".equals(c.getFunction()) ? "BIGINT" : null;
            }
        }
        if (type != null) {
            ref = "CAST(" + ref + " AS " + ("CHAR".equalsIgnoreCase(type) ? "VARCHAR" : type.toUpperCase()) + ")";
        }
        return ref;
    }

    /** The select list with "*" expanded to the table's columns, in result order. */
    public static List<Column> outputColumns(SelectQuery q) {
        List<Column> out = new ArrayList<>();
        for (Object o : q.getSelectColumns()) {
            Column c = (Column) o;
            if ("*".equals(c.getColumnName()) && c.getFunction() == null && c.getTableAlias() != null) {
                out.addAll(tableColumns(q, c.getTableAlias()));
            } else if ("*".equals(c.getColumnName()) && c.getFunction() == null) {
                // "*" of no table: the columns of every table of the query.
                for (Object t : q.getTableList()) {
                    out.addAll(tableColumns(q, ((Table) t).getTableAlias()));
                }
            } else {
                out.add(c);
            }
        }
        return out;
    }

    private static List<Column> tableColumns(SelectQuery q, String alias) {
        Table t = findTable(q, alias);
        List<String> names = new ArrayList<>();
        if (t instanceof DerivedTable) {
            for (Column dc : outputColumns(((DerivedTable) t).getSubQuery())) {
                names.add(dc.getResultName());
            }
        } else {
            names = TableMeta.get(t == null ? alias : t.getTableName()).getColumnNames();
        }
        List<Column> cols = new ArrayList<>();
        for (String n : names) {
            cols.add(Column.getColumn(alias, n));
        }
        return cols;
    }

    public static Table findTable(SelectQuery q, String alias) {
        for (Object o : q.getTableList()) {
            Table t = (Table) o;
            if (t.getTableAlias().equalsIgnoreCase(alias)) {
                return t;
            }
        }
        return null;
    }

    public static String select(SelectQuery q, List<Object> params, List<Column> out) {
        List<Column> cols;
        try {
            cols = outputColumns(q);
        } catch (RuntimeException e) {
            cols = new ArrayList<>(q.getSelectColumns());
        }
        if (out != null) {
            out.addAll(cols);
        }
        StringBuilder sb = new StringBuilder("SELECT ");
        if (q.isDistinct()) {
            sb.append("DISTINCT ");
        }
        if (cols.isEmpty()) {
            sb.append("*");
        }
        for (int i = 0; i < cols.size(); i++) {
            Column c = cols.get(i);
            sb.append(i > 0 ? ", " : "").append(columnRef(c));
            if (!"*".equals(c.getColumnName()) || c.getFunction() != null) {
                sb.append(" AS ").append(ident(c.getColumnAlias() != null ? c.getColumnAlias()
                        : c.getFunction() != null ? c.getFunction() : c.getColumnName()));
            }
        }
        sb.append(" FROM ").append(from(((SelectQueryImpl) q).getBaseTable(), q.getJoins(), params));
        if (q.getCriteria() != null) {
            sb.append(" WHERE ").append(q.getCriteria().toSQL(SqlBuilder::columnRef, params));
        }
        GroupByClause g = q.getGroupByClause();
        if (g != null && !g.getGroupByColumns().isEmpty()) {
            sb.append(" GROUP BY ");
            for (int i = 0; i < g.getGroupByColumns().size(); i++) {
                sb.append(i > 0 ? ", " : "").append(columnRef(g.getGroupByColumns().get(i)));
            }
            if (g.getCriteriaForHavingClause() != null) {
                sb.append(" HAVING ").append(g.getCriteriaForHavingClause().toSQL(SqlBuilder::columnRef, params));
            }
        }
        List<?> sorts = q.getSortColumns();
        if (!sorts.isEmpty()) {
            sb.append(" ORDER BY ");
            for (int i = 0; i < sorts.size(); i++) {
                SortColumn s = (SortColumn) sorts.get(i);
                sb.append(i > 0 ? ", " : "").append(sortRef(q, cols, s.getColumn()))
                        .append(s.isAscending() ? " ASC" : " DESC");
            }
        }
        Range r = q.getRange();
        if (r != null) {
            sb.append(" OFFSET ? ROWS");
            // Range start is 1-based while OFFSET is 0-based: start 11, count 10 gives OFFSET 10
            // FETCH FIRST 10; start 0 or 1 both give OFFSET 0, and a count of 0 or less fetches
            // every remaining row.
            params.add(Math.max(r.getStartIndex() - 1, 0));
            if (r.getNumberOfObjects() > 0) {
                sb.append(" FETCH FIRST ? ROWS ONLY");
                params.add(r.getNumberOfObjects());
            }
        }
        return sb.toString();
    }

    // A sort column naming a select alias sorts by that alias.
    private static String sortRef(SelectQuery q, List<Column> cols, Column s) {
        if (s.getFunction() == null) {
            for (Column c : cols) {
                if (c.getColumnAlias() != null && c.getColumnAlias().equalsIgnoreCase(s.getColumnName())
                        && (s.getTableAlias() == null || findTable(q, s.getTableAlias()) == null
                        || s.getTableAlias().equalsIgnoreCase(c.getTableAlias()))
                        && !(c.getFunction() == null && c.getColumnName().equalsIgnoreCase(s.getColumnName()))) {
                    return ident(c.getColumnAlias());
                }
            }
        }
        return columnRef(s);
    }

    private static String tableRef(Table t, List<Object> params) {
        if (t instanceof DerivedTable) {
            return "(" + select(((DerivedTable) t).getSubQuery(), params, null) + ") " + ident(t.getTableAlias());
        }
        String s = ident(t.getTableName());
        if (!t.getTableName().equalsIgnoreCase(t.getTableAlias())) {
            s += " " + ident(t.getTableAlias());
        }
        return s;
    }

    public static String from(Table base, List<?> joins, List<Object> params) {
        StringBuilder sb = new StringBuilder(tableRef(base, params));
        Set<String> present = new HashSet<>();
        present.add(base.getTableAlias().toUpperCase());
        for (Object o : joins) {
            Join j = (Join) o;
            Table added = j.getReferencedTable();
            // If the referenced table is already joined but the base is not, the base table is
            // added, so a join may be listed in either direction.
            if (present.contains(added.getTableAlias().toUpperCase())
                    && !present.contains(j.getBaseTableAlias().toUpperCase())) {
                added = j.getBaseTable();
            }
            present.add(added.getTableAlias().toUpperCase());
            sb.append(j.getJoinType() == Join.LEFT_JOIN ? " LEFT OUTER JOIN " : " INNER JOIN ")
                    .append(tableRef(added, params)).append(" ON ")
                    .append(j.getJoinCriteria().toSQL(SqlBuilder::columnRef, params));
        }
        return sb.toString();
    }

    public static String update(UpdateQuery q, List<Object> params) {
        StringBuilder sb = new StringBuilder("UPDATE ").append(ident(q.getTableName())).append(" SET ");
        int i = 0;
        for (Map.Entry<String, Object> e : q.getUpdateColumns().entrySet()) {
            sb.append(i++ > 0 ? ", " : "").append(ident(e.getKey())).append(" = ");
            Object v = e.getValue();
            if (v instanceof ValueHolder) {
                v = ((ValueHolder) v).getValue();
            }
            if (v instanceof Column) {
                sb.append(columnRef((Column) v));
            } else {
                sb.append('?');
                params.add(v);
            }
        }
        return sb.append(where(q.getTableName(), q.getJoins(), q.getCriteria(), params)).toString();
    }

    public static String delete(DeleteQuery q, List<Object> params) {
        return "DELETE FROM " + ident(q.getTableName()) + where(q.getTableName(), q.getJoins(), q.getCriteria(), params);
    }

    // With joins, the rows are picked by their row id through a sub-select over the joins.
    private static String where(String table, List<?> joins, Criteria criteria, List<Object> params) {
        if (joins.isEmpty()) {
            return criteria == null ? "" : " WHERE " + criteria.toSQL(SqlBuilder::columnRef, params);
        }
        String t = ident(table);
        return " WHERE " + t + "._ROWID_ IN (SELECT " + t + "._ROWID_ FROM " + from(Table.getTable(table), joins, params)
                + (criteria == null ? "" : " WHERE " + criteria.toSQL(SqlBuilder::columnRef, params)) + ")";
    }
}
