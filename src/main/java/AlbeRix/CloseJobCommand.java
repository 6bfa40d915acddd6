package AlbeRix;

/**
 * Closes a Bulk API job: v1 sets state Closed, Bulk 2.0 (JobType Ingest) sets the given State, e.g. UploadComplete.
 */
public class CloseJobCommand implements BatchAware
{
  @Override
  public void execute(CommandContext context) throws AuthException
  {
    // Any non-empty JobType goes to Bulk 2.0. Only an empty one keeps the v1 close.
    if (!StringUtil.isEmpty(context.getInput("JobType"))) {
      new CloseJobV2Command().execute(context);
      return;
    }
    JobStatusCommand.setState(context, "Closed", "CloseJob");
  }
}
