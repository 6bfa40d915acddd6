package AlbeRix;

/**
 * SOAP undelete of the given record ids.
 */
public class UndeleteCommand implements BatchAware
{
  @Override
  public void execute(CommandContext context) throws AuthException
  {
    throw new UnsupportedOperationException();
  }
}
