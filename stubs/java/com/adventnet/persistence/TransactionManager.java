// Stand-in of the host server framework's transaction manager: between begin and commit or
// rollback, every connection the thread opens is one JDBC connection in one transaction.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;

public class TransactionManager {
    private static final ThreadLocal<Connection> CONNECTION = new ThreadLocal<>();

    public void begin() throws SQLException {
        Connection conn = RelationalAPI.getInstance().getConnection();
        conn.setAutoCommit(false);
        CONNECTION.set(conn);
    }

    public void commit() throws SQLException {
        end(true);
    }

    public void rollback() throws SQLException {
        end(false);
    }

    private void end(boolean commit) throws SQLException {
        Connection conn = CONNECTION.get();
        CONNECTION.remove();
        try (Connection c = conn) {
            if (commit) {
                c.commit();
            } else {
                c.rollback();
            }
        }
    }

    /** The thread's connection while a transaction is open, else null; closing, committing or rolling it back is left to the manager. */
    public static Connection current() {
        Connection conn = CONNECTION.get();
        if (conn == null) {
            return null;
        }
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[]{Connection.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "close": case "commit": case "rollback": case "setAutoCommit":
                    return null;
                default:
                    try {
                        return method.invoke(conn, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
            }
        });
    }
}
