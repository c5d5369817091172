// Stand-in of the host server framework: a WHERE condition tree, rendered to SQL or evaluated on rows in memory.
package com.adventnet.ds.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

public class Criteria implements Cloneable, QueryConstants {
    // A leaf compares a column with a value; a node joins its children with AND or OR.
    private Column column;
    private Object value;
    private int comparator;
    private boolean caseSensitive = true;
    private String operator;
    private List<Criteria> children;

    public Criteria(Column column, Object value, int comparator) {
        this(column, value, comparator, true);
    }

    public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.caseSensitive = caseSensitive;
    }

    private Criteria(String operator, Criteria left, Criteria right) {
        this.operator = operator;
        this.children = new ArrayList<>();
        this.children.add(left);
        this.children.add(right);
    }

    public Criteria and(Criteria other) {
        return other == null ? this : new Criteria("AND", this, other);
    }

    public Criteria and(Column column, Object value, int comparator) {
        return and(new Criteria(column, value, comparator));
    }

    public Criteria or(Criteria other) {
        return other == null ? this : new Criteria("OR", this, other);
    }

    private Criteria copy() {
        try {
            return (Criteria) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public Column getColumn() {
        if (column != null) {
            return column;
        }
        return children.get(0).getColumn();
    }

    public Object getValue() {
        return value;
    }

    public int getComparator() {
        return comparator;
    }

    /** Renders this condition; every value becomes a ? added to params. */
    public String toSQL(Function<Column, String> columnSql, List<Object> params) {
        String sql;
        if (operator != null) {
            StringBuilder sb = new StringBuilder("(");
            for (int i = 0; i < children.size(); i++) {
                if (i > 0) {
                    sb.append(' ').append(operator).append(' ');
                }
                sb.append(children.get(i).toSQL(columnSql, params));
            }
            sql = sb.append(')').toString();
        } else {
            sql = leafSQL(columnSql, params);
        }
        return sql;
    }

    private String leafSQL(Function<Column, String> columnSql, List<Object> params) {
        Object v = unwrap(value);
        boolean upper = !caseSensitive && isText(v);
        String col = columnSql.apply(column);
        if (upper) {
            col = "UPPER(" + col + ")";
        }
        if (v instanceof Column) {
            String other = columnSql.apply((Column) v);
            if (!caseSensitive) {
                other = "UPPER(" + other + ")";
            }
            return col + " " + simpleOp(comparator) + " " + other;
        }
        List<Object> list = asList(v);
        int cmp = comparator;
        if (list != null && cmp == QueryConstants.EQUAL) {
            cmp = QueryConstants.IN;
        } else if (list != null && cmp == QueryConstants.NOT_EQUAL) {
            cmp = QueryConstants.NOT_IN;
        }
        if (cmp == QueryConstants.IN || cmp == QueryConstants.NOT_IN) {
            if (list == null) {
                list = Arrays.asList(v);
            }
            List<Object> vals = new ArrayList<>();
            boolean hasNull = false;
            for (Object o : list) {
                o = unwrap(o);
                if (o == null) {
                    hasNull = true;
                } else {
                    vals.add(o);
                }
            }
            boolean in = cmp == QueryConstants.IN;
            StringBuilder sb = new StringBuilder("(");
            if (vals.isEmpty()) {
                sb.append(in ? "1=0" : "1=1");
            } else {
                sb.append(col).append(in ? " IN (" : " NOT IN (");
                for (int i = 0; i < vals.size(); i++) {
                    sb.append(i > 0 ? ", " : "").append(upper ? "UPPER(?)" : "?");
                    params.add(vals.get(i));
                }
                sb.append(')');
            }
            if (hasNull) {
                sb.append(in ? " OR " : " AND ").append(columnSql.apply(column)).append(in ? " IS NULL" : " IS NOT NULL");
            }
            return sb.append(')').toString();
        }
        if (v == null) {
            if (cmp == QueryConstants.EQUAL || cmp == QueryConstants.LIKE) {
                return columnSql.apply(column) + " IS NULL";
            }
            if (cmp == QueryConstants.NOT_EQUAL || cmp == QueryConstants.NOT_LIKE) {
                return columnSql.apply(column) + " IS NOT NULL";
            }
        }
        String p = upper ? "UPPER(?)" : "?";
        switch (cmp) {
            case QueryConstants.LIKE:
            case QueryConstants.NOT_LIKE:
            case QueryConstants.STARTS_WITH:
            case QueryConstants.ENDS_WITH:
            case QueryConstants.CONTAINS:
            case QueryConstants.NOT_CONTAINS:
                params.add(likePattern(cmp, String.valueOf(v)));
                boolean not = cmp == QueryConstants.NOT_LIKE || cmp == QueryConstants.NOT_CONTAINS;
                return "CAST(" + col + " AS VARCHAR)" + (not ? " NOT LIKE " : " LIKE ") + p + " ESCAPE '\\'";
            default:
                params.add(v);
                return col + " " + simpleOp(cmp) + " " + p;
        }
    }

    private static String simpleOp(int cmp) {
        switch (cmp) {
            case QueryConstants.EQUAL: return "=";
            case QueryConstants.NOT_EQUAL: return "<>";
            case QueryConstants.GREATER_EQUAL: return ">=";
            case QueryConstants.GREATER_THAN: return ">";
            case QueryConstants.LESS_EQUAL: return "<=";
            case QueryConstants.LESS_THAN: return "<";
            default: throw new IllegalArgumentException("Unsupported comparator " + cmp);
        }
    }

    // The code writes * as wildcard in LIKE values; the contains forms take the text literally.
    private static String likePattern(int cmp, String v) {
        String esc = v.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
        switch (cmp) {
            case QueryConstants.STARTS_WITH: return esc + "%";
            case QueryConstants.ENDS_WITH: return "%" + esc;
            case QueryConstants.CONTAINS:
            case QueryConstants.NOT_CONTAINS: return "%" + esc + "%";
            default: return esc.replace("*", "%");
        }
    }

    private static boolean isText(Object v) {
        if (v instanceof String || v instanceof Column) {
            return true;
        }
        List<Object> list = asList(v);
        if (list != null) {
            for (Object o : list) {
                if (o instanceof String) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Object unwrap(Object v) {
        if (v instanceof ValueHolder) {
            return ((ValueHolder) v).getValue();
        }
        return v;
    }

    static List<Object> asList(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Collection) {
            return new ArrayList<>((Collection<?>) v);
        }
        if (v.getClass().isArray()) {
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < Array.getLength(v); i++) {
                l.add(Array.get(v, i));
            }
            return l;
        }
        return null;
    }

    /** Evaluates this condition in memory; values gives the value of a column for the row(s) at hand. */
    public boolean matches(Function<Column, Object> values) {
        boolean r;
        if (operator != null) {
            r = "AND".equals(operator);
            for (Criteria c : children) {
                boolean m = c.matches(values);
                if ("AND".equals(operator) && !m) {
                    r = false;
                    break;
                }
                if ("OR".equals(operator) && m) {
                    r = true;
                    break;
                }
            }
        } else {
            r = leafMatches(values);
        }
        return r;
    }

    private boolean leafMatches(Function<Column, Object> values) {
        Object left = unwrap(values.apply(column));
        Object v = unwrap(value);
        if (v instanceof Column) {
            v = unwrap(values.apply((Column) v));
        }
        List<Object> list = asList(v);
        int cmp = comparator;
        if (list != null && cmp == QueryConstants.EQUAL) {
            cmp = QueryConstants.IN;
        } else if (list != null && cmp == QueryConstants.NOT_EQUAL) {
            cmp = QueryConstants.NOT_IN;
        }
        switch (cmp) {
            case QueryConstants.IN:
            case QueryConstants.NOT_IN:
                if (list == null) {
                    list = Arrays.asList(v);
                }
                boolean found = false;
                for (Object o : list) {
                    if (same(left, unwrap(o))) {
                        found = true;
                        break;
                    }
                }
                return cmp == QueryConstants.IN ? found : !found;
            case QueryConstants.EQUAL:
                return same(left, v);
            case QueryConstants.NOT_EQUAL:
                return !same(left, v);
            case QueryConstants.LIKE:
            case QueryConstants.NOT_LIKE:
            case QueryConstants.STARTS_WITH:
            case QueryConstants.ENDS_WITH:
            case QueryConstants.CONTAINS:
            case QueryConstants.NOT_CONTAINS:
                if (left == null || v == null) {
                    return false;
                }
                String pattern = likePattern(cmp, String.valueOf(v));
                StringBuilder re = new StringBuilder();
                for (int i = 0; i < pattern.length(); i++) {
                    char ch = pattern.charAt(i);
                    if (ch == '\\' && i + 1 < pattern.length()) {
                        re.append(Pattern.quote(String.valueOf(pattern.charAt(++i))));
                    } else if (ch == '%') {
                        re.append(".*");
                    } else if (ch == '_') {
                        re.append('.');
                    } else {
                        re.append(Pattern.quote(String.valueOf(ch)));
                    }
                }
                int flags = caseSensitive ? Pattern.DOTALL : Pattern.DOTALL | Pattern.CASE_INSENSITIVE;
                boolean m = Pattern.compile(re.toString(), flags).matcher(String.valueOf(left)).matches();
                return (cmp == QueryConstants.NOT_LIKE || cmp == QueryConstants.NOT_CONTAINS) ? !m : m;
            default:
                if (left == null || v == null) {
                    return false;
                }
                int c = compare(left, v);
                switch (cmp) {
                    case QueryConstants.GREATER_EQUAL: return c >= 0;
                    case QueryConstants.GREATER_THAN: return c > 0;
                    case QueryConstants.LESS_EQUAL: return c <= 0;
                    case QueryConstants.LESS_THAN: return c < 0;
                    default: throw new IllegalArgumentException("Unsupported comparator " + cmp);
                }
        }
    }

    private boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == null && b == null;
        }
        return compare(a, b) == 0;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return new java.math.BigDecimal(a.toString()).compareTo(new java.math.BigDecimal(b.toString()));
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return asBoolean(a) == asBoolean(b) ? 0 : 1;
        }
        if (a instanceof Comparable && a.getClass() == b.getClass() && !(a instanceof String)) {
            return ((Comparable) a).compareTo(b);
        }
        String sa = String.valueOf(a);
        String sb = String.valueOf(b);
        return caseSensitive ? sa.compareTo(sb) : sa.compareToIgnoreCase(sb);
    }

    private static boolean asBoolean(Object o) {
        return o instanceof Number ? ((Number) o).intValue() != 0 : Boolean.parseBoolean(String.valueOf(o).trim());
    }

    @Override
    public String toString() {
        List<Object> params = new ArrayList<>();
        String sql = toSQL(c -> c.getTableAlias() + "." + c.getColumnName(), params);
        return sql + " " + params;
    }
}
