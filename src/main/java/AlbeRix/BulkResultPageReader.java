package AlbeRix;

import java.util.List;
import java.util.Map;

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
    private String csv;

    public BulkResultPageReader(CommandContext context, String dataUrl, String jobId, String resultId) {
        this.context = context;
        this.dataUrl = dataUrl;
        this.jobId = jobId;
        this.resultId = resultId;
    }

    /** Reads the list of result pages, then the page named by resultId (the first when none). */
    @Override
    public void initialize() throws Exception {
        List pages = (List) ((Map) JsonResultParser.readJson(CreateJobV2Command.send(this.context, "GET", this.dataUrl + "/" + this.jobId + "/resultPages", null, null))).get("resultPages");
        int index = 0;
        // With an empty resultId the loop never runs and the first page is chosen. Ids are matched
        // as a whole final path segment after "/".
        while (!StringUtil.isEmpty(this.resultId) && index < pages.size() && !link(pages, index).endsWith("/" + this.resultId)) {
            index++;
        }
        // An empty page list also ends here, even when no resultId was asked for.
        if (index >= pages.size()) {
            throw new AuthException("500", "The result page " + this.resultId + " of job " + this.jobId + " does not exist.");
        }
        if (index + 1 < pages.size()) {
            String next = link(pages, index + 1);
            // The next page's id is the last path segment of its resultLink.
            this.nextResultId = next.substring(next.lastIndexOf('/') + 1);
        }
        // resultLink is a path on the same host, so everything in dataUrl before "/services/"
        // supplies the scheme and host.
        this.csv = CreateJobV2Command.request(this.context, this.dataUrl.substring(0, this.dataUrl.indexOf("/services/")) + link(pages, index), null, "text/csv").execute("GET");
    }

    private static String link(List pages, int index) {
        return (String) ((Map) pages.get(index)).get("resultLink");
    }

    @Override
    public List<DataRow> fetchRows() throws Exception {
        // The token is published before the rows are emitted. Null on the last page ends the
        // paging.
        this.context.setAttribute(FetchCommand.NEXT_PAGE, (size() > 0) ? BulkQueryExecutor.combineResultId("resultPage", this.jobId, this.nextResultId) : null);
        return BulkResultReader.emitRows(this.context, this.csv);
    }

    @Override
    public int size() {
        return StringUtil.isEmpty(nextResultId) ? 0 : 1;
    }
}
