package AlbeRix;

/**
 * The output row of an operation seen as a query result: the selected fields and the values it
 * is filtered by.
 */
public class QueryOutput
{
  private final DataRow row;

  public QueryOutput(DataRow row)
  {
    this.row = row;
  }

  /** Selects the fields of the row ("*" for all). */
  public void setFields(String pattern)
  {
    // The pattern is handed to the row as is; "*" selects every field.
    row.select(pattern);
  }

  public void setFilter(String name, String value)
  {
    // A filter value is stored as the row's value under that name.
    row.set(name, value);
  }
}
