package AlbeRix;

/** Runs a SQL statement through the driver's own engine on the connection; returns its rows. */
public class QueryRunner
{
  public static DataRow[] run(String sql, ConnectionConfig connection) throws AuthException
  {
    throw new UnsupportedOperationException();
  }
}
