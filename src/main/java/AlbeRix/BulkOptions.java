package AlbeRix;

/** The extra request headers of a Bulk API v1 query job (PK chunking). */
public class BulkOptions
{
  /** The header text ("Name: value" lines) for a query of table; empty when none applies. */
  public static String resolveOptions(ConnectionConfig connection, String table, boolean hasOrderBy, boolean hasWhere) throws AuthException
  {
    // a ChunkSize splits the job by record id, which leaves no order to keep
    return hasOrderBy ? "" : pkChunking(StringUtil.parseIntOr(connection.getProperty("ChunkSize"), 0));
  }

  /** The PK chunking header for chunks of chunkSize records; empty for none. */
  public static String pkChunking(int chunkSize)
  {
    // For example, chunkSize 1000 gives "Sforce-Enable-PKChunking: chunkSize=1000". Zero or a
    // negative size gives no header.
    return (chunkSize > 0) ? "Sforce-Enable-PKChunking: chunkSize=" + chunkSize : "";
  }
}
