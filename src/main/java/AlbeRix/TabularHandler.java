package AlbeRix;

/**
 * Reads an object whose describe returns its rows as a table (ResultType.TABULAR).
 */
public class TabularHandler implements BatchAware
{
  public void execute(CommandContext context) throws AuthException
  {
    throw new UnsupportedOperationException();
  }
}
