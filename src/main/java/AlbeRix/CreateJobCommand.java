package AlbeRix;

/**
 * Creates a Bulk API job (v1; with ColumnDelimiter/LineEnding a Bulk 2.0 ingest job). With
 * ReuseJob=true an open job stored under JobKeys.build(...) is handed back.
 */
public class CreateJobCommand implements BatchAware
{
  @Override
  public void execute(CommandContext context) throws AuthException
  {
    if (!StringUtil.isEmpty(context.getInput("LineEnding"))) {
      new CreateJobV2Command().execute(context);
      return;
    }
    throw new UnsupportedOperationException();
  }
}
