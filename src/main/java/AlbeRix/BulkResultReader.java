package AlbeRix;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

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
    private String csv;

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
        String url = this.dataUrl + "/" + this.jobId + "/results?maxRecords=" + this.pageSize;
        if (!StringUtil.isEmpty(this.locator)) {
            // The locator is URL-encoded because it is sent inside the query string.
            url += "&locator=" + URLEncoder.encode(this.locator, "UTF-8");
        }
        HttpRequest request = CreateJobV2Command.request(this.context, url, null, "text/csv");
        this.csv = request.execute("GET");
        // The header is read after execute because it comes from the response. It is absent or the
        // text "null" when no further page exists.
        this.nextLocator = request.getHeader("Sforce-Locator");
    }

    @Override
    public List<DataRow> fetchRows() throws Exception {
        this.context.setAttribute(FetchCommand.NEXT_PAGE, (size() > 0) ? BulkQueryExecutor.combineResultId("result", this.jobId, this.nextLocator) : null);
        return emitRows(this.context, this.csv);
    }

    /** One output row per CSV record, named by the header line; empty values are left out. */
    static List<DataRow> emitRows(CommandContext context, String csv) throws AuthException {
        CsvParser parser = new CsvParser(csv, ",", "\n", true);
        Vector rows = parser.readRows(0, -1);
        Vector headers = parser.getHeaders();
        List<DataRow> out = new ArrayList<DataRow>();
        // The first parsed row is skipped, and column names come from getHeaders instead.
        for (int i = 1; i < rows.size(); i++) {
            Vector values = (Vector) rows.get(i);
            DataRow row = context.getOutputRow();
            // Values beyond the last header are dropped, and a short record leaves its later
            // fields unset.
            for (int j = 0; j < headers.size() && j < values.size(); j++) {
                if (!StringUtil.isEmpty((String) values.get(j))) {
                    row.set((String) headers.get(j), (String) values.get(j));
                }
            }
            out.add(row);
            // Each row is committed to the context as soon as it is built, in CSV order.
            context.commitRow();
        }
        return out;
    }

    @Override
    public int size() {
        // The text "null" is treated like a missing locator, so it also marks the last page.
        return (StringUtil.isEmpty(nextLocator) || "null".equals(nextLocator)) ? 0 : 1;
    }
}
