// Stand-in of the host server framework: a column (optionally aggregated, cast, aliased) of a query.
package com.adventnet.ds.query;

public class Column implements Cloneable {
    private String tableAlias;
    private String columnName;
    private String columnAlias;
    private String function;
    private boolean distinct;
    private String dataType;

    public Column(String tableAlias, String columnName) {
        this(tableAlias, columnName, null);
    }

    public Column(String tableAlias, String columnName, String columnAlias) {
        this.tableAlias = tableAlias;
        this.columnName = columnName;
        this.columnAlias = columnAlias;
    }

    public static Column getColumn(String tableAlias, String columnName) {
        return new Column(tableAlias, columnName);
    }

    public static Column getColumn(String tableAlias, String columnName, String columnAlias) {
        return new Column(tableAlias, columnName, columnAlias);
    }

    public String getTableAlias() {
        return tableAlias;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getColumnAlias() {
        return columnAlias;
    }

    public void setColumnAlias(String columnAlias) {
        this.columnAlias = columnAlias;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getFunction() {
        return function;
    }

    public boolean isDistinct() {
        return distinct;
    }

    public Column count() {
        return withFunction("COUNT");
    }

    public Column summation() {
        return withFunction("SUM");
    }

    public Column distinct() {
        Column c = copy();
        c.distinct = true;
        return c;
    }

    private Column withFunction(String fn) {
        Column c = copy();
        c.function = fn;
        return c;
    }

    private Column copy() {
        try {
            return (Column) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The name a result of this column is read by: its alias, or else its column name. */
    public String getResultName() {
        return (columnAlias != null ? columnAlias : columnName).toUpperCase();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Column)) {
            return false;
        }
        Column c = (Column) o;
        return eq(tableAlias, c.tableAlias) && eq(columnName, c.columnName) && eq(columnAlias, c.columnAlias)
                && eq(function, c.function) && distinct == c.distinct;
    }

    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b == null ? "" : b) && b != null;
    }

    @Override
    public int hashCode() {
        return (String.valueOf(tableAlias) + "." + columnName).toUpperCase().hashCode();
    }

    @Override
    public String toString() {
        String s = (tableAlias == null ? "" : tableAlias + ".") + columnName;
        if (function != null) {
            s = function + "(" + (distinct ? "DISTINCT " : "") + s + ")";
        }
        return columnAlias == null ? s : s + " AS " + columnAlias;
    }
}
