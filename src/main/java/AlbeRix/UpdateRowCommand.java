package AlbeRix;

/**
 * SOAP update; one row per record result.
 */
public class UpdateRowCommand implements BatchAware
{
  @Override
  public void execute(CommandContext context) throws AuthException
  {
    throw new UnsupportedOperationException();
  }
}
