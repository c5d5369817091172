// Stand-in of the host server framework: a join of a query, on column pairs or on a Criteria.
package com.adventnet.ds.query;

/**
 * In this stub a join holds either column pairs or a Criteria, never both: setCriteria drops the
 * pairs, and getJoinCriteria turns pairs into ANDed equalities on the two table aliases, which
 * SqlBuilder.from renders after ON.
 */
public class Join {
    public static final int LEFT_JOIN = 1;
    public static final int INNER_JOIN = 2;

    private final Table baseTable;
    private final Table referencedTable;
    private String[] baseColumns;
    private String[] referencedColumns;
    private Criteria criteria;
    private final int joinType;

    public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
        this(Table.getTable(baseTable), Table.getTable(referencedTable), baseColumns, referencedColumns, joinType);
    }

    public Join(Table baseTable, Table referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
        this.baseTable = baseTable;
        this.referencedTable = referencedTable;
        this.baseColumns = baseColumns;
        this.referencedColumns = referencedColumns;
        this.criteria = null;
        this.joinType = joinType;
    }

    public Join(String baseTable, String referencedTable, Criteria criteria, int joinType) {
        this(Table.getTable(baseTable), Table.getTable(referencedTable), criteria, joinType);
    }

    public Join(Table baseTable, Table referencedTable, Criteria criteria, int joinType) {
        this.baseTable = baseTable;
        this.referencedTable = referencedTable;
        this.baseColumns = null;
        this.referencedColumns = null;
        this.criteria = criteria;
        this.joinType = joinType;
    }

    public Table getBaseTable() {
        return baseTable;
    }

    public Table getReferencedTable() {
        return referencedTable;
    }

    public String getBaseTableAlias() {
        return baseTable.getTableAlias();
    }

    public String getReferencedTableAlias() {
        return referencedTable.getTableAlias();
    }

    public String[] getBaseTableColumns() {
        return baseColumns;
    }

    public String[] getReferencedTableColumns() {
        return referencedColumns;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    /** Replaces the join condition (column pairs included) by the criteria. */
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
        this.baseColumns = null;
        this.referencedColumns = null;
    }

    public int getJoinType() {
        return joinType;
    }

    /** The join condition as one Criteria (column pairs become column-to-column equalities). */
    public Criteria getJoinCriteria() {
        if (criteria != null) {
            return criteria;
        }
        Criteria c = null;
        for (int i = 0; i < baseColumns.length; i++) {
            Criteria e = new Criteria(Column.getColumn(baseTable.getTableAlias(), baseColumns[i]),
                    Column.getColumn(referencedTable.getTableAlias(), referencedColumns[i]), QueryConstants.EQUAL);
            c = c == null ? e : c.and(e);
        }
        return c;
    }
}
