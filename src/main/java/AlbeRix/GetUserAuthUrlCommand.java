package AlbeRix;

/**
 * Builds the OAuth authorization URL the user opens to grant access.
 */
public class GetUserAuthUrlCommand implements BatchAware
{
  @Override
  public void execute(CommandContext context) throws AuthException
  {
    throw new UnsupportedOperationException();
  }
}
