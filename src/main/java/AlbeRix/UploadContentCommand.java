package AlbeRix;

/**
 * Bulk API 2.0: PUTs the CSV stream of the "stream:content" attribute to the job's ContentUrl.
 */
public class UploadContentCommand implements BatchAware
{
  @Override
  public void execute(CommandContext context) throws AuthException
  {
    throw new UnsupportedOperationException();
  }
}
