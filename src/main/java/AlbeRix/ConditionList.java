package AlbeRix;

import java.util.ArrayList;

/** Collects SOQL conditions and joins them with AND; static helpers format single conditions. */
public class ConditionList
{
    private final ArrayList<String> conditions = new ArrayList<String>();

    /** Empty conditions are skipped. */
    public void add(String condition)
    {
        // Null, empty and whitespace-only conditions are dropped, so toString never yields a
        // dangling AND.
        if (condition != null && condition.trim().length() > 0)
            this.conditions.add(condition);
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        for (String condition : this.conditions)
        {
            // AND goes only between conditions, e.g. [a = 1, b = 2] gives "a = 1 AND b = 2"; no
            // conditions gives "".
            if (sb.length() > 0)
                sb.append(" AND ");
            sb.append(condition);
        }
        return sb.toString();
    }

    public static String condition(String left, String operator, String right)
    {
        return left + " " + operator + " " + right;
    }

    public static String combine(String left, LogicalOperator operator, String right, boolean paren)
    {
        // The operator text is upper-cased; paren wraps the whole result so it can nest inside a
        // further combine.
        String text = left + " " + String.valueOf(operator).toUpperCase() + " " + right;
        return paren ? "(" + text + ")" : text;
    }

    /** The value is written as given (already quoted or formatted); trimmed when asked. */
    public static String predicate(String left, String operator, String right, boolean trim)
    {
        // right must not be null when trim is set.
        return condition(left, operator, trim ? right.trim() : right);
    }

    /** A comparison of an outer column; the SOQL text is the same whether correlated or not. */
    public static String correlatedPredicate(String left, String operator, String value, boolean trim, boolean uncorrelated)
    {
        // The uncorrelated flag does not change the text.
        return predicate(left, operator, value, trim);
    }

    /** (SELECT list FROM object [WHERE where]) */
    public static String subquery(String selectList, String object, String where)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("(SELECT ").append(selectList).append(" FROM ").append(object);
        // A null or empty where leaves out the WHERE clause.
        if (where != null && where.length() > 0)
            sb.append(" WHERE ").append(where);
        sb.append(")");
        return sb.toString();
    }
}
