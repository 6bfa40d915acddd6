package AlbeRix;

/**
 * Bulk query switches read from the operation's properties.
 */
class BulkFlags
{
  /**
   * With BulkQueueResults=true the results of completed batches are held back until all but the
   * last batch have reported.
   */
  public static boolean queueResults(CommandContext context) throws AuthException
  {
    // When the property is absent the value is false, so results are not held back.
    return StringUtil.toBoolean(context.getProperty("BulkQueueResults"), false);
  }
}
