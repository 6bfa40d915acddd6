package AlbeRix;

/** The tables that have no Salesforce describe; SpecialTableColumnsCommand gives their columns. */
public class SpecialTables
{
  public static boolean contains(ConnectionConfig connection, String tableName) throws AuthException
  {
    throw new UnsupportedOperationException();
  }
}
