package AlbeRix;

/** The key under which a reusable Bulk API v1 job is kept in the connection's job store. */
public class JobKeys
{
  /**
   * Each part is lower-cased and null becomes empty, so keys match regardless of case;
   * build("Insert", "Account", null, "Parallel", "CSV") gives "insert|account||parallel|csv".
   */
  public static String build(String action, String table, String externalIdField, String concurrencyMode, String contentType)
  {
    StringBuilder key = new StringBuilder();
    key.append(lower(action)).append('|').append(lower(table)).append('|').append(lower(externalIdField))
      .append('|').append(lower(concurrencyMode)).append('|').append(lower(contentType));
    return key.toString();
  }

  private static String lower(String value)
  {
    return (value == null) ? "" : value.toLowerCase();
  }
}
