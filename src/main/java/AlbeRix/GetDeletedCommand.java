package AlbeRix;

/**
 * SOAP getDeleted over a date range; one row per deleted record.
 */
public class GetDeletedCommand implements BatchAware
{
  @Override
  public void execute(CommandContext context) throws AuthException
  {
    throw new UnsupportedOperationException();
  }
}
