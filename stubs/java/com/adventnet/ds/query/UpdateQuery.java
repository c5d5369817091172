// Stand-in of the host server framework: an UPDATE statement under construction.
package com.adventnet.ds.query;

import java.util.List;
import java.util.Map;

public interface UpdateQuery extends Query {
    String getTableName();

    void setUpdateColumn(String columnName, Object value);

    Map<String, Object> getUpdateColumns();

    void addJoin(Join join);

    List getJoins();
}
