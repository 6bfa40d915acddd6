package AlbeRix;

/**
 * Outputs the column rows of the special tables that have no describe.
 */
public class SpecialTableColumnsCommand implements BatchAware
{
  @Override
  public void execute(CommandContext context) throws AuthException
  {
    throw new UnsupportedOperationException();
  }
}
