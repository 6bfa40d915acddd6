package AlbeRix;

/** The tables that have no Salesforce describe; SpecialTableColumnsCommand gives their columns. */
public class SpecialTables
{
  /** OrderItemsRest is read through the REST order items resource, not as an object. */
  private static final String[] NAMES = { "OrderItemsRest" };

  public static boolean contains(ConnectionConfig connection, String tableName) throws AuthException
  {
    // The list is fixed, so the connection does not change the answer.
    return StringUtil.inArray(NAMES, tableName, true);
  }
}
