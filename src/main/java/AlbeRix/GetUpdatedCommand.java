package AlbeRix;

/**
 * SOAP getUpdated over a date range; one row per updated record id.
 */
public class GetUpdatedCommand implements BatchAware
{
  @Override
  public void execute(CommandContext context) throws AuthException
  {
    throw new UnsupportedOperationException();
  }
}
