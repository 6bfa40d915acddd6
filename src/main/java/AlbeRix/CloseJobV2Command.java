package AlbeRix;

/**
 * Bulk API 2.0: PATCHes a job to the given State (UploadComplete or Aborted). JobType UNKNOWN
 * tries a query job, then an ingest job.
 */
public class CloseJobV2Command implements BatchAware
{
  @Override
  public void execute(CommandContext context) throws AuthException
  {
    String jobType = context.getInput("JobType");
    // Empty or UNKNOWN tries query, then ingest. Any other type is lowercased into the path, e.g.
    // "Ingest/<JobId>" becomes "ingest/<JobId>".
    String[] types = (StringUtil.isEmpty(jobType) || StringUtil.equalsText(jobType, "UNKNOWN")) ? new String[] { "query", "ingest" } : new String[] { jobType.toLowerCase() };
    JsonWriter w = new JsonWriter();
    w.put("/json/state", context.getInput("State"), JsonType.STRING);
    for (int i = 0; i < types.length; i++) {
      try {
        CreateJobV2Command.send(context, "PATCH", CreateJobV2Command.jobsUrl(context, types[i] + "/" + context.getInput("JobId")), "application/json", w.toString());
      } catch (AuthException e) {
        // only a job not found under this type moves on to the next one
        if (i + 1 < types.length && StringUtil.equalsText(e.getCode(), "404"))
          continue;
        // On the last type, or for any code other than 404, the error is passed on.
        throw e;
      }
      context.setOutput("Closed", "true");
      // Closed is set and committed only after a PATCH succeeds.
      context.commit();
      return;
    }
  }
}
