// Stand-in of the host server framework: a cursor over the result of a select query.
package com.adventnet.ds.query;

import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DataSet implements AutoCloseable {
    private static final Logger LOGGER = Logger.getLogger(DataSet.class.getName());
    private final PreparedStatement statement;
    private final ResultSet resultSet;
    private final List<Column> columns;

    public DataSet(PreparedStatement statement, ResultSet resultSet, List<Column> columns) {
        this.statement = statement;
        this.resultSet = resultSet;
        this.columns = columns;
    }

    public boolean next() throws SQLException {
        return resultSet.next();
    }

    /** Value of the 1-based column. */
    public Object getValue(int index) throws SQLException {
        return readValue(resultSet, index);
    }

    /** Value of the column by its alias or name (case-insensitive), or by "Table.COLUMN"; null if there is none. */
    public Object getValue(String name) throws SQLException {
        int index = findColumn(name);
        return index < 1 ? null : readValue(resultSet, index);
    }

    public int getColumnCount() throws SQLException {
        return resultSet.getMetaData().getColumnCount();
    }

    public int findColumn(String name) throws SQLException {
        ResultSetMetaData md = resultSet.getMetaData();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            if (md.getColumnLabel(i).equalsIgnoreCase(name)) {
                return i;
            }
        }
        int dot = name.lastIndexOf('.');
        if (dot > 0 && columns != null) {
            String table = name.substring(0, dot);
            String col = name.substring(dot + 1);
            for (int i = 0; i < columns.size(); i++) {
                Column c = columns.get(i);
                if (table.equalsIgnoreCase(c.getTableAlias()) && col.equalsIgnoreCase(c.getColumnName())) {
                    return i + 1;
                }
            }
        }
        return -1;
    }

    /** The select column behind each result column, in order. */
    public List<Column> getColumns() {
        return columns;
    }

    @Override
    public void close() {
        try {
            resultSet.close();
            statement.close();
        } catch (SQLException e) {
            LOGGER.log(Level.WARNING, "Cannot close data set", e);
        }
    }

    /** Reads a JDBC value as the code expects it: BIGINT Long, INTEGER Integer, CLOB String. */
    public static Object readValue(ResultSet rs, int index) throws SQLException {
        Object v = rs.getObject(index);
        if (v instanceof Clob) {
            Clob c = (Clob) v;
            return c.getSubString(1, (int) c.length());
        }
        if (v instanceof Short || v instanceof Byte) {
            return ((Number) v).intValue();
        }
        return v;
    }
}
