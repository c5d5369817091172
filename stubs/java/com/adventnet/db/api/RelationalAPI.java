// Stand-in of the host server framework: owns the JDBC URL of the H2 database and runs select queries.
package com.adventnet.db.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SqlBuilder;
import com.adventnet.persistence.TransactionManager;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RelationalAPI {
    private static final Logger LOGGER = Logger.getLogger(RelationalAPI.class.getName());
    private static volatile String databaseURL = "jdbc:h2:mem:server;DB_CLOSE_DELAY=-1";
    private static volatile String user = "sa";
    private static volatile String password = "";
    private static RelationalAPI instance;

    private RelationalAPI() {
    }

    public static synchronized RelationalAPI getInstance() {
        if (instance == null) {
            instance = new RelationalAPI();
        }
        return instance;
    }

    /** Points every later connection at this JDBC URL (launcher and tests). */
    public static void setDatabaseURL(String jdbcUrl) {
        setDatabaseURL(jdbcUrl, "sa", "");
    }

    public static void setDatabaseURL(String jdbcUrl, String dbUser, String dbPassword) {
        databaseURL = jdbcUrl;
        user = dbUser;
        password = dbPassword;
        TableMeta.clearCache();
    }

    /** A new connection, or the thread's one inside a transaction; the caller closes it. */
    public Connection getConnection() throws SQLException {
        Connection transaction = TransactionManager.current();
        return transaction != null ? transaction : DriverManager.getConnection(databaseURL, user, password);
    }

    /** Runs the query on the given connection; the caller closes the data set (and the connection). */
    public DataSet executeQuery(SelectQuery query, Connection conn) throws QueryConstructionException, SQLException {
        List<Object> params = new ArrayList<>();
        List<Column> out = new ArrayList<>();
        String sql;
        try {
            sql = SqlBuilder.select(query, params, out);
        } catch (RuntimeException e) {
            throw new QueryConstructionException("Cannot render query", e);
        }
        LOGGER.log(Level.FINE, "{0} {1}", new Object[]{sql, params});
        PreparedStatement ps = conn.prepareStatement(sql);
        try {
            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, params.get(i));
            }
            return new DataSet(ps, ps.executeQuery(), out);
        } catch (SQLException e) {
            ps.close();
            LOGGER.log(Level.WARNING, "Query failed: " + sql, e);
            throw e;
        }
    }
}
