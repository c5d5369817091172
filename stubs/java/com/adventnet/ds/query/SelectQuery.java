// Stand-in of the host server framework: a SELECT statement under construction.
package com.adventnet.ds.query;

import java.util.List;

/**
 * SqlBuilder.select casts each query to SelectQueryImpl, so other implementations fail there.
 */
public interface SelectQuery extends Query, Cloneable {
    void addSelectColumn(Column column);

    void removeSelectColumn(Column column);

    List getSelectColumns();

    void addJoin(Join join);

    List getJoins();

    void addSortColumn(SortColumn sortColumn);

    void addSortColumns(List sortColumns);

    List getSortColumns();

    void setGroupByClause(GroupByClause groupByClause);

    GroupByClause getGroupByClause();

    void setRange(Range range);

    Range getRange();

    void setDistinct(boolean distinct);

    boolean isDistinct();

    List getTableList();

    Object clone();
}
