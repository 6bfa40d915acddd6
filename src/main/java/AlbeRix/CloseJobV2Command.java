package AlbeRix;

/**
 * Bulk API 2.0: PATCHes an ingest job to state UploadComplete.
 */
public class CloseJobV2Command implements BatchAware
{
  @Override
  public void execute(CommandContext context) throws AuthException
  {
    throw new UnsupportedOperationException();
  }
}
