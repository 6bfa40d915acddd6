package AlbeRix;

/**
 * Checks on objects whose describe says how their rows are returned (tabular or as one object).
 */
public class ResponseUtils
{
  /** True when the connection can read objects that return tabular or object results. */
  public static boolean supportsTabular(ConnectionConfig connection)
  {
    throw new UnsupportedOperationException();
  }

  /** True when the describe carries a result type. */
  public static boolean hasDescribe(ColumnSet describe)
  {
    throw new UnsupportedOperationException();
  }

  /** The result type of the described object. */
  public static ResultType resultType(ColumnSet describe)
  {
    throw new UnsupportedOperationException();
  }
}
