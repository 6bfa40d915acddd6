package AlbeRix;

/** Rules of big objects (names ending in __b). */
public class BigObjectUtils
{
    private static final String[] AGGREGATES = { "AVG", "COUNT", "COUNT_DISTINCT", "MAX", "MIN", "SUM" };

    /** True for the aggregate functions, which big objects do not support. */
    public static boolean isAggregateFunction(String functionName)
    {
        for (String name : AGGREGATES)
        {
            if (name.equalsIgnoreCase(functionName))
                return true;
        }
        return false;
    }
}
