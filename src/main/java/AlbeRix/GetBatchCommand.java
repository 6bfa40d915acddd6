package AlbeRix;

/**
 * Bulk API v1: reads one batch's info (jobid, batchid).
 */
public class GetBatchCommand implements BatchAware
{
  @Override
  public void execute(CommandContext context) throws AuthException
  {
    throw new UnsupportedOperationException();
  }
}
