package AlbeRix;

/**
 * SOAP queryMore of the "querylocator" input.
 */
public class QueryMoreCommand implements BatchAware
{
  @Override
  public void execute(CommandContext context) throws AuthException
  {
    throw new UnsupportedOperationException();
  }
}
