package AlbeRix;

/**
 * Aborts a Bulk API job (job id in the "id" input) and outputs the job's fields.
 */
public class AbortJobCommand implements BatchAware
{
  @Override
  public void execute(CommandContext context) throws AuthException
  {
    // Aborting is only a state change to Aborted; "AbortJob" is the procedure name handed along.
    JobStatusCommand.setState(context, "Aborted", "AbortJob");
  }
}
