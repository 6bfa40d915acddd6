package AlbeRix;

/** The tables that the PhantomTables connection property exposes in place of real objects. */
public class PhantomTables
{
  public static boolean isPhantom(String tableName)
  {
    throw new UnsupportedOperationException();
  }
}
