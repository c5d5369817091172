// Stand-in of the host server framework: base of API view controllers; adapts a view's query through two hooks.
package com.me.devicemanagement.framework.webclient.api.util;

import com.adventnet.ds.query.SelectQuery;

public class ApiViewController {

    /**
     * The API view renderer's entry: the view's query after updateSelectQuery, then setCriteria.
     */
    public SelectQuery getViewQuery(SelectQuery selectQuery, APIRequest apiRequest) throws Exception {
        selectQuery = updateSelectQuery(selectQuery, apiRequest);
        return setCriteria(selectQuery, apiRequest);
    }

    /**
     * Joins, columns and default sort of the view; the base keeps the query as defined.
     */
    public SelectQuery updateSelectQuery(SelectQuery selectQuery, APIRequest apiRequest) throws Exception {
        return selectQuery;
    }

    /**
     * Filters taken from the request parameters; the base adds none.
     */
    public SelectQuery setCriteria(SelectQuery selectQuery, APIRequest apiRequest) {
        return selectQuery;
    }
}
