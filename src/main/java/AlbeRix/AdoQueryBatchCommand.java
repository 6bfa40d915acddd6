package AlbeRix;

/**
 * The QueryBatch procedure: runs a batch of SOQL queries and outputs their rows.
 */
public class AdoQueryBatchCommand implements BatchAware
{
  @Override
  public void execute(CommandContext context) throws AuthException
  {
    throw new UnsupportedOperationException();
  }
}
