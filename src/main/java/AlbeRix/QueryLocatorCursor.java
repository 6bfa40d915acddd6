package AlbeRix;

/**
 * SOAP queryMore of the "querylocator" input: the next page of an earlier query, one row per
 * record, the following locator as rows@next.
 */
public class QueryLocatorCursor implements BatchAware
{
  public void execute(CommandContext context) throws AuthException
  {
    throw new UnsupportedOperationException();
  }
}
