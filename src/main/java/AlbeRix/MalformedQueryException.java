/*
 * The message lists the column names trimmed and joined by a comma and space: { " Id", "Name " }
 * gives "Id, Name", and a null array gives an empty list.
 */
package AlbeRix;

/**
 * Salesforce refused a query because its WHERE clause lacks required columns.
 */
public class MalformedQueryException extends AuthException
{
  public MalformedQueryException(String code, String[] requiredColumns)
  {
    super(code, "The WHERE clause must filter on the columns: " + join(requiredColumns) + ".");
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
