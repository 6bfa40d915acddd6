package AlbeRix;

/**
 * Bulk API v1: lists the batches of a job; one row per batch with id and state.
 */
public class GetJobBatchIdsCommand implements BatchAware
{
  @Override
  public void execute(CommandContext context) throws AuthException
  {
    // Only JobId is required; the path is "<jobid>/batch".
    JobStatusCommand.call(context, JobStatusCommand.required(context, "jobid", "JobId", "GetJobBatchIds") + "/batch", "get", null, null, null);
  }
}
