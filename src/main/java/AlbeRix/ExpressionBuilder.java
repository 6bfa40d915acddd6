package AlbeRix;

import java.util.List;

/** Builds expression nodes; also tells aggregate function names apart. */
public class ExpressionBuilder
{
    /**
     * Names are compared ignoring case, so "count" and "Count" match too.
     */
    private static final String[] AGGREGATES = { "AVG", "COUNT", "COUNT_BIG", "COUNT_DISTINCT", "MAX", "MIN", "SUM",
        "STDEV", "STDEVP", "VAR", "VARP" };
    /**
     * These count as group functions but not as aggregates.
     */
    private static final String[] GROUP_ONLY = { "GROUPING", "GROUPING_ID", "GROUP_CONCAT" };

    private String table;
    private FieldExpression column;

    public static boolean isAggregateFunction(String name)
    {
        return contains(AGGREGATES, name);
    }

    /** Aggregates plus the functions that are only valid with GROUP BY. */
    public static boolean isGroupFunction(String name)
    {
        return contains(AGGREGATES, name) || contains(GROUP_ONLY, name);
    }

    /** Left-deep chain (((a op b) op c) ...). */
    public static Expression combine(List<Database> expressions, LogicalOperator op)
    {
        // An empty list cannot start a chain and is rejected; a single element comes back as it
        // is.
        if (expressions.size() == 0)
            throw new IllegalArgumentException("No expressions to combine");
        // Every element must be a ConditionExpression, or the cast throws. Example: [a, b, c] with
        // AND gives ((a AND b) AND c).
        ConditionExpression result = (ConditionExpression) expressions.get(0);
        for (int i = 1; i < expressions.size(); i++)
            result = new LogicalExpression(result, op, (ConditionExpression) expressions.get(i));
        return result;
    }

    public ExpressionBuilder table(String table)
    {
        this.table = table;
        return this;
    }

    public ExpressionBuilder column(FieldExpression column)
    {
        this.column = column;
        return this;
    }

    /** A column reference to the built column under its alias, in the given table. */
    public Database build()
    {
        throw new UnsupportedOperationException();
    }

    private static boolean contains(String[] names, String name)
    {
        for (String n : names)
        {
            // equalsIgnoreCase(null) is false, so a null name is never a function.
            if (n.equalsIgnoreCase(name))
                return true;
        }
        return false;
    }
}
