// Stand-in of the host server framework: a SELECT statement under construction.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores select parts for SqlBuilder.select, which toString uses to show the SQL plus its
 * parameters. clone copies the column, join and sort lists but shares the criteria, group-by and
 * range objects with the original; getTableList gives the base table, then each join table not yet
 * listed.
 */
public class SelectQueryImpl implements SelectQuery {
    private Table baseTable;
    private List<Column> selectColumns = new ArrayList<>();
    private List<Join> joins = new ArrayList<>();
    private List<SortColumn> sortColumns = new ArrayList<>();
    private Criteria criteria;
    private GroupByClause groupByClause;
    private Range range;
    private boolean distinct;

    public SelectQueryImpl(Table baseTable) {
        this.baseTable = baseTable;
    }

    public Table getBaseTable() {
        return baseTable;
    }

    @Override
    public void addSelectColumn(Column column) {
        selectColumns.add(column);
    }

    @Override
    public void removeSelectColumn(Column column) {
        selectColumns.remove(column);
    }

    @Override
    public List getSelectColumns() {
        return selectColumns;
    }

    @Override
    public void addJoin(Join join) {
        joins.add(join);
    }

    @Override
    public List getJoins() {
        return joins;
    }

    @Override
    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    @Override
    public void addSortColumns(List columns) {
        for (Object c : columns) {
            sortColumns.add((SortColumn) c);
        }
    }

    @Override
    public List getSortColumns() {
        return sortColumns;
    }

    @Override
    public Criteria getCriteria() {
        return criteria;
    }

    @Override
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public void setGroupByClause(GroupByClause groupByClause) {
        this.groupByClause = groupByClause;
    }

    @Override
    public GroupByClause getGroupByClause() {
        return groupByClause;
    }

    @Override
    public void setRange(Range range) {
        this.range = range;
    }

    @Override
    public Range getRange() {
        return range;
    }

    @Override
    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }

    @Override
    public boolean isDistinct() {
        return distinct;
    }

    @Override
    public List getTableList() {
        List<Table> tables = new ArrayList<>();
        tables.add(baseTable);
        for (Join j : joins) {
            if (!tables.contains(j.getBaseTable())) {
                tables.add(j.getBaseTable());
            }
            if (!tables.contains(j.getReferencedTable())) {
                tables.add(j.getReferencedTable());
            }
        }
        return tables;
    }

    @Override
    public Object clone() {
        SelectQueryImpl q = new SelectQueryImpl(baseTable);
        q.selectColumns = new ArrayList<>(selectColumns);
        q.joins = new ArrayList<>(joins);
        q.sortColumns = new ArrayList<>(sortColumns);
        q.criteria = criteria;
        q.groupByClause = groupByClause;
        q.range = range;
        q.distinct = distinct;
        return q;
    }

    @Override
    public String toString() {
        List<Object> params = new ArrayList<>();
        return SqlBuilder.select(this, params, null) + " " + params;
    }
}
