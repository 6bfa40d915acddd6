package AlbeRix;

/**
 * Bulk API v1: reads a job's info and outputs its fields.
 */
public class JobStatusCommand implements BatchAware
{
  @Override
  public void execute(CommandContext context) throws AuthException
  {
    throw new UnsupportedOperationException();
  }
}
