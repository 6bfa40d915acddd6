package AlbeRix;

/**
 * Bulk API v1: reads one batch's info (jobid, batchid).
 */
public class GetBatchCommand implements BatchAware
{
  @Override
  public void execute(CommandContext context) throws AuthException
  {
    // JobId and BatchId are both required; the path is "<jobid>/batch/<batchid>".
    JobStatusCommand.call(context, JobStatusCommand.required(context, "jobid", "JobId", "GetBatch") + "/batch/" + JobStatusCommand.required(context, "batchid", "BatchId", "GetBatch"), "get", null, null, null);
  }
}
