// Stand-in of the host server framework: one request for a report view (its name, the HTTP request, its base query).
package com.adventnet.client.view.web;

import com.adventnet.ds.query.SelectQuery;

import javax.servlet.http.HttpServletRequest;

public class ViewContext {

    private final String uniqueId;
    private final HttpServletRequest request;
    private SelectQuery viewQuery;

    /**
     * uniqueId is the view name the actions and transformers compare against, e.g. "DataGroupDetails".
     */
    public ViewContext(String uniqueId, HttpServletRequest request) {
        this.uniqueId = uniqueId;
        this.request = request;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    /**
     * The query built from the view's definition (base table, joins, columns); the retriever
     * action starts from it.
     */
    public SelectQuery getViewQuery() {
        return viewQuery;
    }

    public void setViewQuery(SelectQuery viewQuery) {
        this.viewQuery = viewQuery;
    }
}
