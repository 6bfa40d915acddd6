package AlbeRix;

/** A Bulk API v1 query: the SOQL, its object, and how the job is split and read. */
public class BulkQueryRequest
{
  private final String query;
  private final String objectName;
  private final CommandContext context;
  private String options;
  private String sessionId;
  private String tempDirectory;
  private boolean chunked;
  private boolean batchMode;
  private String filterKey;
  private int chunkSize;

  public BulkQueryRequest(String query, String objectName, CommandContext context)
  {
    this.query = query;
    this.objectName = objectName;
    this.context = context;
  }

  public String getQuery()
  {
    return this.query;
  }

  public String getObjectName()
  {
    return this.objectName;
  }

  /** The body of the query batch: the SOQL text. */
  public String getBodyText()
  {
    return this.query;
  }

  /** The extra request headers (see BulkOptions); a chunked request asks for PK chunking by its chunk size. */
  public String getHeaderText()
  {
    // For a chunked request, anything set through setOptions is ignored and only the PK chunking
    // header is sent.
    return this.chunked ? BulkOptions.pkChunking(this.chunkSize) : this.options;
  }

  public void setOptions(String options)
  {
    this.options = options;
  }

  public void setSessionId(String sessionId)
  {
    this.sessionId = sessionId;
  }

  public void setTempDirectory(String tempDirectory)
  {
    this.tempDirectory = tempDirectory;
  }

  public void setChunked(boolean chunked)
  {
    this.chunked = chunked;
  }

  /** Batch mode: the batches of the job run in parallel (off with ORDER BY). */
  public void setBatchMode(boolean batchMode)
  {
    this.batchMode = batchMode;
  }

  public boolean isConcurrent()
  {
    return this.batchMode;
  }

  public void setFilterKey(String filterKey)
  {
    this.filterKey = filterKey;
  }

  public void setChunkSize(int chunkSize)
  {
    this.chunkSize = chunkSize;
  }

  /** Chunked requests are read in pages through the CSV writer; others write fields directly. */
  public boolean isBuffered()
  {
    // Buffering follows the chunked flag exactly.
    return this.chunked;
  }

  private CsvWriter csvWriter;

  public CsvWriter getCsvWriter()
  {
    // The writer is created on first use and the same instance is returned afterwards.
    if (this.csvWriter == null)
      this.csvWriter = new CsvWriter(this.context);
    return this.csvWriter;
  }

  /** The QueryBatch procedure outputs the job and batch id of each row. */
  public boolean shouldIncludeJobIds()
  {
    // The operation name is compared ignoring case.
    return StringUtil.equalsIgnoreCase(this.context.getInput("operationname"), "salesforceadoQueryBatch");
  }

  /** queryAll: deleted and archived records are read too. */
  public boolean isIncludeDeleted() throws AuthException
  {
    // The "query" attribute must be a SessionHolder or absent; any other type fails the cast.
    return SessionUtil.isArchived(this.context.getSettings(), (SessionHolder)this.context.getAttribute("query"));
  }

  /** False only for a plain http server url. */
  public boolean isSecure()
  {
    String url = this.context.getInput("serverurl");
    return (url == null) || !url.trim().toLowerCase().startsWith("http:");
  }

  /** With SkipErrors, failed batches do not stop the reading of the completed ones. */
  public boolean isNoWait()
  {
    return StringUtil.toBoolean(this.context.getInput("SkipErrors"), false);
  }
}
