package AlbeRix;

/**
 * Static lookups of described objects and of values in parsed conditions, as BaseCommand uses
 * them. The describe itself (and its cache) is FieldUtils'.
 */
public class SchemaHelper
{
  public static ColumnSet describeObject(ConnectionConfig connection, String object, boolean refresh) throws AuthException
  {
    return FieldUtils.describeObject(connection, object, refresh);
  }

  public static ColumnSet getColumnSet(ConnectionConfig connection, String table) throws AuthException
  {
    // Passing false for refresh lets FieldUtils answer from its cache.
    return FieldUtils.describeObject(connection, table, false);
  }

  /** Salesforce has one catalog and schema, so only the table name selects the object. */
  public static ColumnSet getColumnSet(ConnectionConfig connection, String catalog, String schema, String table) throws AuthException
  {
    // The catalog and schema arguments are never read.
    return FieldUtils.describeObject(connection, table, false);
  }

  public static ColumnSet getColumnSet(CommandContext context, String table) throws AuthException
  {
    return FieldUtils.describeObject(context, table, false);
  }

  /**
   * The value compared with EQUAL to the column called name in an AND chain of conditions, or null
   * when there is none.
   */
  public static String resolveProperty(ConditionExpression criteria, String name) throws AuthException
  {
    if (criteria instanceof LogicalExpression) {
      LogicalExpression exp = (LogicalExpression)criteria;
      // An OR or any other operator ends the search, because a value found under it would not hold
      // for every row.
      if (exp.getOperator() != LogicalOperator.And) {
        return null;
      }
      String value = resolveProperty(exp.getLeft(), name);
      // When both sides name the column, the left side's value wins.
      return (value != null) ? value : resolveProperty(exp.getRight(), name);
    }
    if ((criteria instanceof Comparison) && (((Comparison)criteria).getOperator() == ComparisonOperator.EQUAL)) {
      CriteriaValues column = new CriteriaValues();
      CriteriaValues values = new CriteriaValues();
      // Column names match ignoring case; if extraction fails, the result is null.
      if ((FieldUtils.extractColumns((Comparison)criteria, column, values, null, ComparisonOperator.EQUAL, null)) &&
        (StringUtil.equalsIgnoreCase(column.getName(), name))) {
        return values.getValue();
      }
    }
    return null;
  }

  /**
   * Splits a "column op value(s)" comparison into its column (left) and value(s) (right), with the
   * column looked up in columns; the result tells whether the column is the one the attribute
   * names.
   */
  public static boolean matchComparison(Comparison comparison, ComparisonResult left, ComparisonResult right, ColumnSet columns, ComparisonOperator op, String attribute) throws AuthException
  {
    throw new UnsupportedOperationException();
  }

  /** The id under which the statestore keeps the bulk query job of this cursor. */
  public static String resolveIteratorId(CommandContext context, DataRow settings) throws AuthException
  {
    // the caller's iterator@key names the query across its pages; without one the job is new
    String key = StringUtil.firstNonEmpty(settings.get("iterator@key"), context.getString("iterator@key"));
    // A key in the settings wins over one in the context; for example, q1 gives "iterator:q1".
    // Without a key, every call returns a different id.
    return "iterator:" + (StringUtil.isEmpty(key) ? StringUtil.randomId() : key);
  }
}
