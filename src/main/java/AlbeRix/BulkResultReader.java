package AlbeRix;

import java.util.List;

/**
 * Reads one page of a Bulk API 2.0 query result (GET {dataUrl}/{jobId}/results?maxRecords=N
 * [&locator=L], CSV) into the context's rows and publishes the rows@next token of the following
 * page. size() is 1 while a further page exists, else 0.
 */
class BulkResultReader extends AbstractCountable implements RowSource {
    private final CommandContext context;
    private final String dataUrl;
    private final String jobId;
    private final String locator;
    private final int pageSize;
    private final ConcurrencyMode concurrencyMode;
    /** The Sforce-Locator of the next page; empty or "null" on the last page. */
    private String nextLocator;

    public BulkResultReader(CommandContext context, String dataUrl, String jobId, String locator, int pageSize, ConcurrencyMode concurrencyMode) {
        this.context = context;
        this.dataUrl = dataUrl;
        this.jobId = jobId;
        this.locator = locator;
        this.pageSize = pageSize;
        this.concurrencyMode = concurrencyMode;
    }

    @Override
    public void initialize() throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<DataRow> fetchRows() throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public int size() {
        return (StringUtil.isEmpty(nextLocator) || "null".equals(nextLocator)) ? 0 : 1;
    }
}
