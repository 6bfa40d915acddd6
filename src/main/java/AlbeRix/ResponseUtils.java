package AlbeRix;

/**
 * Checks on objects whose describe says how their rows are returned (tabular or as one object).
 */
public class ResponseUtils
{
  /** Object-level describe attribute that names how the rows of the object are returned. */
  public static final String RESULT_TYPE = "resulttype";

  /**
   * True when the connection can read objects that return tabular or object results: every
   * logged-in connection, as the describe of the object tells the result type.
   */
  public static boolean supportsTabular(ConnectionConfig connection)
  {
    // A non-empty _sessionid marks a logged-in connection. A null connection gives false.
    return connection != null && !StringUtil.isEmpty(connection.getProperty("_sessionid"));
  }

  /** True when the describe carries a result type. */
  public static boolean hasDescribe(ColumnSet describe)
  {
    return describe != null && !StringUtil.isEmpty(describe.getAttribute(RESULT_TYPE));
  }

  /** The result type of the described object. */
  public static ResultType resultType(ColumnSet describe)
  {
    // Only "tabular", in any case, gives TABULAR. Any other or missing value gives OBJECT.
    // describe must not be null.
    return StringUtil.equalsIgnoreCase(describe.getAttribute(RESULT_TYPE), "tabular") ? ResultType.TABULAR : ResultType.OBJECT;
  }
}
