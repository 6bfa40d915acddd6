package AlbeRix;

/** Rules of big objects (names ending in __b). */
public class BigObjectUtils
{
    private static final String[] AGGREGATES = { "AVG", "COUNT", "COUNT_DISTINCT", "MAX", "MIN", "SUM" };

    /** True for the aggregate functions, which big objects do not support. */
    public static boolean isAggregateFunction(String functionName)
    {
        // Only these six names count as aggregates; any other function name passes.
        return StringUtil.contains(AGGREGATES, functionName, true);
    }
}
