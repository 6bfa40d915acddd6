package AlbeRix;

/**
 * Bulk API 2.0: creates an ingest job and outputs its id and contentUrl.
 */
public class CreateJobV2Command implements BatchAware
{
  @Override
  public void execute(CommandContext context) throws AuthException
  {
    throw new UnsupportedOperationException();
  }
}
