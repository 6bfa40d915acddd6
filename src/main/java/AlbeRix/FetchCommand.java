package AlbeRix;

/**
 * SOAP query/queryAll (ArchiveMode) of the "query" input; one row per record, the next page locator as rows@next.
 */
public class FetchCommand implements BatchAware
{
  @Override
  public void execute(CommandContext context) throws AuthException
  {
    throw new UnsupportedOperationException();
  }
}
