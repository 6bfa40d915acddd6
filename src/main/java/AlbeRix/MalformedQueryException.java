package AlbeRix;

/**
 * Salesforce refused a query because its WHERE clause lacks required columns.
 */
public class MalformedQueryException extends AuthException
{
  private final String[] requiredColumns;

  public MalformedQueryException(String code, String[] requiredColumns)
  {
    super(code, "The WHERE clause must filter on the columns: " + join(requiredColumns) + ".");
    this.requiredColumns = (requiredColumns == null) ? new String[0] : requiredColumns;
  }

  /** The columns the WHERE clause must contain. */
  public String[] getRequiredColumns()
  {
    return this.requiredColumns;
  }

  private static String join(String[] names)
  {
    StringBuilder sb = new StringBuilder();
    if (names != null) {
      for (int i = 0; i < names.length; i++) {
        if (i > 0)
          sb.append(", ");
        sb.append(names[i].trim());
      }
    }
    return sb.toString();
  }
}
