package AlbeRix;

import java.util.List;

/**
 * Reads one result page of a Bulk API 2.0 query (API 62.0 and later, the result-pages resource)
 * into the context's rows and publishes the rows@next token ("resultPage") of the following page.
 * size() is 1 while a further page exists, else 0.
 */
class BulkResultPageReader extends AbstractCountable implements RowSource {
    private final CommandContext context;
    private final String dataUrl;
    private final String jobId;
    private final String resultId;
    /** The id of the next result page; empty on the last page. */
    private String nextResultId;

    public BulkResultPageReader(CommandContext context, String dataUrl, String jobId, String resultId) {
        this.context = context;
        this.dataUrl = dataUrl;
        this.jobId = jobId;
        this.resultId = resultId;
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
        return StringUtil.isEmpty(nextResultId) ? 0 : 1;
    }
}
