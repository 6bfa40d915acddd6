package AlbeRix;

/**
 * The "pageprovider" service: asks the engine for the next rows of a paged bulk result. The rows
 * of the bulk job kept under the query's iterator id go to the sink; the next page is named by its
 * size (rows@next), the connection's PageSize: the call that finds no more rows closes the job.
 */
public class PageProvider
{
  private final CommandContext context;
  private final ContentAware sink;

  public PageProvider(CommandContext context, ContentAware sink)
  {
    this.context = context;
    this.sink = sink;
  }

  public void request(String count) throws AuthException
  {
    StateReader store = (StateReader)this.context.getService("statestore");
    // The bulk job is found in the state store under the iterator id of the current inputs, so an
    // entry must be there.
    BaseCommand.BatchCleanup cleanup = (BaseCommand.BatchCleanup)store.get(SchemaHelper.resolveIteratorId(this.context, this.context.getInputs()));
    // A count that is not a number asks for one row.
    DataRow[] rows = cleanup.job.take(StringUtil.parseIntOr(count, 1));
    for (DataRow row : rows)
      this.sink.processRow(row);
    // An empty or missing pagesize property falls back to 2000 rows.
    String pageSize = StringUtil.firstNonEmpty(((ConnectionConfig)this.context.getService("connection")).getProperty("pagesize"), "2000");
    // Set after every call, so the next page is always asked for with PageSize rows.
    this.context.setAttribute(FetchCommand.NEXT_PAGE, pageSize);
  }
}
