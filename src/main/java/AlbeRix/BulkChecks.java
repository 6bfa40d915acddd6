package AlbeRix;

/**
 * Decides whether a SELECT goes through the Bulk API on its own (large objects), and the
 * PK-chunking mode and limits of such a query.
 */
public class BulkChecks
{
  /** True when the query should use the Bulk API even though UseBulkAPI does not ask for it. */
  public static boolean isBulkEligible(CommandContext context, ConnectionConfig connection) throws AuthException
  {
    // a query given a ChunkSize (QueryBatch) is split into bulk batches; 0 turns it off
    return StringUtil.parseIntOr(context.getString("ChunkSize"), 0) > 0;
  }

  /** The PK-chunking mode the inputs of the query ask for. */
  public static String modeOf(CommandContext context) throws AuthException
  {
    // An absent or empty ConcurrencyMode selects Parallel.
    return StringUtil.firstNonEmpty(context.getString("ConcurrencyMode"), "Parallel");
  }

  /** True when the mode lets the batches of the job be read in one pass, in parallel. */
  public static boolean isSinglePass(ConnectionConfig connection, String mode) throws AuthException
  {
    // Only Parallel, in any letter case, allows the single parallel pass; every other mode does
    // not.
    return StringUtil.equalsIgnoreCase(mode, "Parallel");
  }

  /** The field that PK chunking splits the batches on in this mode. */
  public static String filterKey(ConnectionConfig connection, String mode) throws AuthException
  {
    // PK chunking splits on the record id in either mode
    return "Id";
  }

  /** The number of records per chunk: the ChunkSize. */
  public static int chunkLimit(CommandContext context, ConnectionConfig connection) throws AuthException
  {
    // An absent or unparsable ChunkSize yields 0, which turns chunking off. This is the same value
    // isBulkEligible tests.
    return StringUtil.parseIntOr(context.getString("ChunkSize"), 0);
  }
}
