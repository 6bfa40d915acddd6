package AlbeRix;

/**
 * Bulk API 2.0: PUTs CSV job data to an ingest job.
 */
public class UploadJobDataV2Command implements BatchAware
{
  @Override
  public void execute(CommandContext context) throws AuthException
  {
    throw new UnsupportedOperationException();
  }
}
