/*
 * Fetches one result set of a bulk ingest job as CSV and emits it as rows. execute reads JobId,
 * columnDelimiter and recordState from the query's criteria, picks the successful, failed or
 * unprocessed endpoint, downloads the whole response as text and hands it to parseResults.
 * parseResults re-joins each data row's original columns and calls writeRow to commit one output
 * row. The three flags are shared state set by execute, and they decide both the skipped leading
 * columns and the output columns. A 404 response becomes NotFoundException.
 */
package AlbeRix;

import java.util.Vector;

public class IngestResultsAction extends SessionUtil implements BatchAware {
    private String jobId;
    private String columnDelimiter;
    private boolean successful = false;
    private boolean failed = false;
    private boolean unprocessed = false;
    @Override
    public void execute(final CommandContext context) throws AuthException {
        this.commandContext = context;
        final SessionHolder query = (SessionHolder) this.commandContext.getAttribute("query");
        final Expression expression = query.getTarget().getCriteria();

        // The keys are read from the criteria under these exact names. All three are required and
        // are checked in this order.
        this.jobId = FieldUtils.getCriteriaValue((Database) expression, "JobId");
        this.columnDelimiter = FieldUtils.getCriteriaValue((Database) expression, "columnDelimiter");

        final String recordState = FieldUtils.getCriteriaValue((Database) expression, "recordState");

        if (StringUtil.isEmpty(this.jobId)) {
            throw new MissingParameterException("500", new String[]{"JobId"});
        }
        if (StringUtil.isEmpty(this.columnDelimiter)) {
            throw new MissingParameterException("500", new String[]{"ColumnDelimiter"});
        }
        if (StringUtil.isEmpty(recordState)) {
            throw new MissingParameterException("500", new String[]{"RecordState"});
        }

        String restUrl;
        // The state is matched ignoring case. Any value other than the three known ones raises an
        // error naming the given value.
        if (StringUtil.equalsIgnoreCase(recordState, "successful")) {
            restUrl = "successfulResults";
            this.successful = true;
        } else if (StringUtil.equalsIgnoreCase(recordState, "failed")) {
            restUrl = "failedResults";
            this.failed = true;
        } else {
            if (!StringUtil.equalsIgnoreCase(recordState, "unprocessed")) {
                throw ErrorFactory.create("", "The record type {0} is invalid. Set RecordState value to one of SUCCESSFUL, FAILED or UNPROCESSED.", new Object[]{recordState});
            }
            restUrl = "unprocessedRecords";
            this.unprocessed = true;
        }

        final String serverUrl = SessionUtil.getServerUrl(this.commandContext);
        // The URL is cut at /Soap/, so base/Soap/... becomes
        // base/data/v<version>/jobs/ingest/<jobId>/successfulResults for a successful request.
        restUrl = serverUrl.substring(0, serverUrl.indexOf("/Soap/")) + "/data/v" + SessionLoader.apiVersionFor(context) + "/jobs/ingest/" + this.jobId + "/" + restUrl;

        final SessionContext sessionContext = new SessionContext(context.getSettings(), FieldUtils.getLogger(context));
        sessionContext.setUrl(restUrl);
        sessionContext.setContentType("application/json; charset=UTF-8");
        // The result endpoint is read as CSV text, while the request content type stays JSON.
        sessionContext.setAccept("text/csv");
        sessionContext.setAuthorization("Bearer " + SessionUtil.getSessionId(this.commandContext));
        sessionContext.setLogger((TraceLogger) context.getAttribute("logger"));

        final HttpRequest request = new HttpRequest(sessionContext);
        try {
            final HttpTextReader reader = new HttpTextReader();
            // The whole response is held in memory as one string before parsing.
            final String responseText = reader.read(request);
            this.parseResults(responseText);
        } catch (AuthException exception) {
            // Only an AuthException is caught here. Its status is checked to turn a 404 into
            // NotFoundException, and the request is closed in every case.
            this.handleError(request, exception);
        } finally {
            request.close();
        }
    }

    private void handleError(final HttpRequest request, final AuthException exception) throws AuthException {
        if (request.getStatusCode() == 404) {
            throw new NotFoundException(exception.getMessage());
        }
        throw exception;
    }

    private void parseResults(final String responseText) throws AuthException {
        // Any name other than the five listed keeps the comma default.
        String delimiter = ",";
        if (StringUtil.equalsIgnoreCase(this.columnDelimiter, "BACKQUOTE")) {
            delimiter = "`";
        } else if (StringUtil.equalsIgnoreCase(this.columnDelimiter, "CARET")) {
            delimiter = "^";
        } else if (StringUtil.equalsIgnoreCase(this.columnDelimiter, "PIPE")) {
            delimiter = "|";
        } else if (StringUtil.equalsIgnoreCase(this.columnDelimiter, "SEMICOLON")) {
            delimiter = ";";
        } else if (StringUtil.equalsIgnoreCase(this.columnDelimiter, "TAB")) {
            delimiter = "\t";
        }

        // Rows are split on newline and columns on the chosen delimiter.
        final CsvParser parser = new CsvParser(responseText, delimiter, "\n", true);
        final Vector rows = parser.readRows(0, -1);
        final Vector headers = parser.getHeaders();

        // Successful and failed results carry two leading service columns (id and created, or
        // id and error), so the copied original row starts at column 2; unprocessed records have
        // none and start at 0.
        int startColumn = 2;
        // Nothing is written when no rows parse or when fewer than the parser's minimum are
        // present.
        if (rows != null && rows.size() >= parser.getMinimumRows()) {
            // row 0 holds the header names
            for (int i = 1; i < rows.size(); ++i) {
                // Progress is reported once per data row.
                this.commandContext.getProgress().report("*");
                final StringBuilder sb = new StringBuilder();
                // Unprocessed records carry no service columns, so copying starts at column 0.
                if (this.unprocessed) {
                    startColumn = 0;
                }
                // The copied columns are re-joined with commas whatever the source delimiter. For
                // example, a failed row [id, err, A, B] under four headers yields "A,B".
                for (int j = startColumn; j < headers.size(); ++j) {
                    sb.append(((Vector) rows.get(i)).get(j));
                    if (j < headers.size() - 1) {
                        sb.append(",");
                    }
                }
                this.writeRow(rows, i, sb);
            }
        }
    }

    private void writeRow(final Vector rows, final int idx, final StringBuilder sb) throws AuthException {
        if (this.successful) {
            // Successful rows take Id and Created from the two service columns.
            this.commandContext.setColumn("Id", (String) ((Vector) rows.get(idx)).get(0));
            this.commandContext.setColumn("Created", (String) ((Vector) rows.get(idx)).get(1));
            this.commandContext.setColumn("RowFromOriginalCSV", sb.toString());
        } else if (this.failed) {
            // Failed rows take the second service column as Error and always report Created as
            // false.
            this.commandContext.setColumn("Id", (String) ((Vector) rows.get(idx)).get(0));
            this.commandContext.setColumn("Error", (String) ((Vector) rows.get(idx)).get(1));
            this.commandContext.setColumn("Created", "false");
            this.commandContext.setColumn("RowFromOriginalCSV", sb.toString());
        } else if (this.unprocessed) {
            // Unprocessed rows have no Id or Error; only Created false and the copied row are set.
            this.commandContext.setColumn("Created", "false");
            this.commandContext.setColumn("RowFromOriginalCSV", sb.toString());
        }

        this.commandContext.setColumn("JobId", this.jobId);
        // Every row repeats the request's JobId, state label and delimiter name. commitRow comes
        // last so the row is complete when committed.
        this.commandContext.setColumn("RecordState", this.successful ? "Successful" : (this.failed ? "Failed" : (this.unprocessed ? "Unprocessed" : "")));
        this.commandContext.setColumn("ColumnDelimiter", this.columnDelimiter);
        this.commandContext.commitRow();
    }

    @Override
    public String getDescription() {
        return null;
    }
}
