package AlbeRix;

/** The SOQL functions that may appear in a SELECT list with GROUP BY. */
public class AggregateFunctions
{
  /**
   * GROUPING, CONVERTCURRENCY and TOLABEL are listed too, since they may appear in a grouped
   * SELECT list.
   */
  public static final String[] NAMES = { "COUNT", "COUNT_DISTINCT", "SUM", "AVG", "MIN", "MAX", "GROUPING", "CONVERTCURRENCY", "TOLABEL" };
}
