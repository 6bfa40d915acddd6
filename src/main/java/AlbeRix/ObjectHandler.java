package AlbeRix;

/**
 * Reads an object whose describe returns its result as one object (ResultType.OBJECT).
 */
public class ObjectHandler implements BatchAware
{
  public void execute(CommandContext context) throws AuthException
  {
    // Every call throws UnsupportedOperationException.
    throw new UnsupportedOperationException();
  }
}
