// Stand-in of the host server framework: base of report-view actions; builds a view's query through overridable hooks.
package com.adventnet.sym.webclient.common;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

public class DCViewRetrieverAction {

    private static final Logger LOGGER = Logger.getLogger(DCViewRetrieverAction.class.getName());
    private static final Pattern SORT_COLUMN_PATTERN = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*\\.[A-Za-z_][A-Za-z0-9_]*");

    /**
     * The view renderer's entry: the query the action fetched, or null when the action gives no query for this view.
     */
    public SelectQuery getViewQuery(ViewContext viewCtx) throws Exception {
        SelectQuery selectQuery = fetchAndCacheSelectQuery(viewCtx);
        if (selectQuery == null) {
            LOGGER.log(Level.WARNING, "No query for view {0}", viewCtx.getUniqueId());
        }
        return selectQuery;
    }

    /**
     * The query of the view's definition, as the view context carries it, with the requested sort and then the
     * action's criteria applied (the actions add their default sort only when the request set none). What an
     * action adds after this call comes after them.
     */
    protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        SelectQuery selectQuery = viewCtx.getViewQuery();
        setSortColumn(selectQuery, viewCtx);
        setCriteria(selectQuery, viewCtx);
        return selectQuery;
    }

    /**
     * The base view adds no criteria; the query keeps what its definition and the action set.
     */
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
    }

    /**
     * Sorts by the request's "_SB" column when it names "Table.COLUMN" of a table in the query;
     * "_SO" = "A" sorts ascending, anything else descending. Other names are left to the action.
     */
    public void setSortColumn(SelectQuery query, ViewContext viewCtx) throws Exception {
        HttpServletRequest request = viewCtx.getRequest();
        String sortColName = request.getParameter("_SB");
        if (sortColName == null || !SORT_COLUMN_PATTERN.matcher(sortColName).matches()) {
            return;
        }
        String tableAlias = sortColName.substring(0, sortColName.indexOf('.'));
        String columnName = sortColName.substring(sortColName.indexOf('.') + 1);
        List<Table> tables = query.getTableList();
        for (Table table : tables) {
            if (tableAlias.equalsIgnoreCase(table.getTableAlias())) {
                boolean isAsc = "A".equals(request.getParameter("_SO"));
                query.addSortColumn(new SortColumn(Column.getColumn(table.getTableAlias(), columnName), isAsc));
                return;
            }
        }
    }
}
