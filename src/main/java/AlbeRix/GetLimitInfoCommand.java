package AlbeRix;

/**
 * REST limits resource; one row per limit.
 */
public class GetLimitInfoCommand implements BatchAware
{
  @Override
  public void execute(CommandContext context) throws AuthException
  {
    throw new UnsupportedOperationException();
  }
}
