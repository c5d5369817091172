// Stand-in of the host server framework: small read helpers over the persistence stand-in.
package com.me.devicemanagement.framework.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBUtil {
    private static final Logger LOGGER = Logger.getLogger(DBUtil.class.getName());

    /** The column's value of every row the iterator gives. */
    @SuppressWarnings("unchecked")
    public static <T> List<T> getColumnValuesAsList(Iterator rows, String columnName) {
        List<T> values = new ArrayList<>();
        while (rows != null && rows.hasNext()) {
            values.add((T) ((Row) rows.next()).get(columnName));
        }
        return values;
    }

    /** Rows of the table whose column equals the value, or null when there are none. */
    public static DataObject getDataObjectFromDB(String tableName, String columnName, Object value) throws DataAccessException {
        DataObject dobj = SyMUtil.getPersistence().get(tableName,
                new Criteria(Column.getColumn(tableName, columnName), value, QueryConstants.EQUAL));
        return dobj.isEmpty() ? null : dobj;
    }

    /** The returnColumn of the first row whose criteriaColumn equals value, or null. */
    public static Object getValueFromDB(String tableName, String criteriaColumn, Object value, String returnColumn) throws Exception {
        DataObject dobj = getDataObjectFromDB(tableName, criteriaColumn, value);
        return dobj == null ? null : dobj.getFirstValue(tableName, returnColumn);
    }

    /** Number of non-null values of the column among the table's rows meeting the criteria. */
    public static int getRecordCount(String tableName, String columnName, Criteria criteria) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        query.setCriteria(criteria);
        return getRecordCount(query, tableName, columnName);
    }

    /** Number of non-null values of the column among the rows of the query (its joins and criteria). */
    public static int getRecordCount(SelectQuery query, String tableName, String columnName) throws Exception {
        SelectQuery countQuery = (SelectQuery) query.clone();
        for (Object c : new ArrayList<>(countQuery.getSelectColumns())) {
            countQuery.removeSelectColumn((Column) c);
        }
        countQuery.getSortColumns().clear();
        countQuery.setRange(null);
        Column count = Column.getColumn(tableName, columnName).count();
        count.setColumnAlias("RECORD_COUNT");
        countQuery.addSelectColumn(count);
        RelationalAPI api = RelationalAPI.getInstance();
        try (Connection conn = api.getConnection(); DataSet ds = api.executeQuery(countQuery, conn)) {
            return ds.next() ? ((Number) ds.getValue(1)).intValue() : 0;
        }
    }

    /** The result rows of the query, each as its column values; empty when the query fails. */
    public static List<Object[]> executeCountQuery(SelectQuery query) {
        List<Object[]> rows = new ArrayList<>();
        RelationalAPI api = RelationalAPI.getInstance();
        try (Connection conn = api.getConnection(); DataSet ds = api.executeQuery(query, conn)) {
            int n = ds.getColumnCount();
            while (ds.next()) {
                Object[] row = new Object[n];
                for (int i = 0; i < n; i++) {
                    row[i] = ds.getValue(i + 1);
                }
                rows.add(row);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Query failed", e);
        }
        return rows;
    }
}
