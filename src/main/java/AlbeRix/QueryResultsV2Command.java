package AlbeRix;

/**
 * Bulk API 2.0: reads the result pages of a query job.
 */
public class QueryResultsV2Command implements BatchAware
{
  @Override
  public void execute(CommandContext context) throws AuthException
  {
    throw new UnsupportedOperationException();
  }
}
