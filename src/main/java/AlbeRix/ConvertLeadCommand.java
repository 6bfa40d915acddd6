package AlbeRix;

/**
 * SOAP convertLead call; outputs one row per lead convert result.
 */
public class ConvertLeadCommand implements BatchAware
{
  @Override
  public void execute(CommandContext context) throws AuthException
  {
    throw new UnsupportedOperationException();
  }
}
