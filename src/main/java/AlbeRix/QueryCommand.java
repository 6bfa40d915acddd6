package AlbeRix;

/**
 * Expands the ContentVersion upload inputs into rows carrying the sObjects XML of each file.
 */
public class QueryCommand implements BatchAware
{
  @Override
  public void execute(CommandContext context) throws AuthException
  {
    throw new UnsupportedOperationException();
  }
}
