// Stand-in of the host server framework: static access to the persistence stand-in.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;

public final class DataAccess {
    private static final TransactionManager TRANSACTION_MANAGER = new TransactionManager();

    private DataAccess() {
    }

    public static TransactionManager getTransactionManager() {
        return TRANSACTION_MANAGER;
    }

    public static DataObject constructDataObject() {
        return Persistence.getInstance().constructDataObject();
    }

    public static DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        return Persistence.getInstance().get(tableName, criteria);
    }

    public static DataObject get(SelectQuery query) throws DataAccessException {
        return Persistence.getInstance().get(query);
    }

    public static DataObject add(DataObject dataObject) throws DataAccessException {
        return Persistence.getInstance().add(dataObject);
    }

    public static DataObject update(DataObject dataObject) throws DataAccessException {
        return Persistence.getInstance().update(dataObject);
    }

    public static int update(UpdateQuery query) throws DataAccessException {
        return Persistence.getInstance().update(query);
    }

    public static int delete(DeleteQuery query) throws DataAccessException {
        return Persistence.getInstance().delete(query);
    }

    public static int delete(Criteria criteria) throws DataAccessException {
        return Persistence.getInstance().delete(criteria);
    }
}
