// Stand-in of the host server framework: a DELETE statement under construction.
package com.adventnet.ds.query;

import java.util.List;

public interface DeleteQuery extends Query {
    String getTableName();

    void addJoin(Join join);

    List getJoins();
}
