/*
 * Downloads Salesforce files for one command by building a ContentVersion query from the inputs,
 * running it, and writing one output row per returned document. Each row carries the file id and
 * one of three results: a local file path, bytes pushed into a caller-supplied stream, or the
 * content as text. Session settings parsed from the connection string supply the server URL and
 * the bearer token for each content request. Per-row download failures go into the Success and
 * FailureMessage outputs, unless an explicit id was given, in which case the whole call fails. The
 * inner FileStreamHandler copies HTTP response chunks into an output stream and skips bytes
 * already written when initialize runs again after an earlier attempt flushed data.
 */
package AlbeRix;

import java.io.OutputStream;
import java.sql.Types;
import java.util.HashMap;
import java.util.List;

/**
 * Executes a ContentVersion SOQL query and builds the content URL of each file found.
 * Based on download inputs, it:
 * - Streams data to a file handle
 * - Creates a file on disk
 * - Returns the file data
 */
public class FileDownloadAction implements BatchAware {
    /**
     * CREATE_FILE is used when a local path is given, FILE_STREAM when only a stream object is
     * supplied, and FILE_DATA otherwise; see chooseOutputMode.
     */
    public enum OutputMode {
        CREATE_FILE,
        FILE_DATA,
        FILE_STREAM
    }

    /**
     * CONTENT_DOCUMENT filters ContentVersion by optional id and title inputs, while
     * ATTACHED_CONTENT_DOCUMENT resolves documents through an object id or a single id.
     */
    public enum DocumentSource {
        CONTENT_DOCUMENT,
        ATTACHED_CONTENT_DOCUMENT
    }

    @Override
    public String getName() {
        return null;
    }

    /**
     * Executes the SOQL query and downloads the data based on the configured FileDownload action inputs.
     * 
     * @param context The CommandContext which encapsulates the inputs for the current download action
     * @throws AuthException If an error occurs while running the SOQL query or downloading the file 
     */
    @Override
    public void execute(CommandContext context) throws AuthException {
        String encodingInput = context.getInput("encoding");
        String fullPath = context.getInput("localpath");
        String operationName = context.getInput("operationname");
        OutputStream stream = (OutputStream)context.getObject("stream:FileStream");
        ConnectionConfig connection = (ConnectionConfig)context.getObject("connection");

        // A disk write is only attempted when a local path is given, so the diskio capability is
        // required for this operation only in that case, before any query runs.
        if(!StringUtil.isEmpty(fullPath)) {
            connection.requireCapability("diskio", operationName);
        }

        // The server URL, API version, output mode and source are fixed once from the inputs
        // before the query runs, and then shared by every row.
        String serverUrl = buildServerUrl(context);
        String apiVersion = SalesforceInputs.getApiVersion(context);
        OutputMode mode = chooseOutputMode(stream, fullPath);
        DocumentSource source = chooseSourceType(operationName);

        /**
         * Build SOQL Query based on download input values 
         * Use source and input values to determine any additional filters 
         */
        Query query = buildQuery(context, source);

        ResultCursor dataTable = null;
        try {
            dataTable = connection.getExecutor().execute(
                    new QueryRequest(connection, new QueryStatement(query, 1)), new QueryOptions(), 0);

            boolean hasResultsInCurrentRequest = false;
            // With an explicit id input, a failure on any row aborts the whole call. Without one,
            // the failure is recorded on that row and the loop continues.
            boolean failOnError = hasIdInput(context);
            HashMap<String, Integer> queryIndexes = null;
            
            while (dataTable.next()) {
                if (!hasResultsInCurrentRequest) {
                    hasResultsInCurrentRequest = true;
                }
                // Map column names to their indexes
                if (queryIndexes == null){
                    queryIndexes = new HashMap<String, Integer>();
                    ColumnMeta[] columnTypes = dataTable.getColumns();
                    for(int col = 0; col < columnTypes.length; col++) {
                        queryIndexes.put(columnTypes[col].getName().toLowerCase(), col);
                    }
                }

                // VARCHAR requests the value as a string
                int contentDocumentIndex = queryIndexes.get("contentdocumentid");
                String contentDocumentIdValue = (String)dataTable.getValue(contentDocumentIndex, Types.VARCHAR);
                
                // The current output row is cleared with the "*" pattern before values are set.
                // nextRow at the end of the loop then moves on to the row for the next document.
                context.currentRow().clear("*");
                context.setOutput("FileId", contentDocumentIdValue);

                Exception failedException = null;
                
                // createUrl throws on an empty id value, and this call sits outside the per-row
                // try, so that failure ends the whole call even without an id input.
                String contentUrl = createUrl(apiVersion, serverUrl, contentDocumentIdValue);
                
                try{
                    switch(mode) {
                        case FILE_STREAM: {
                            /**
                             * Output data to the FileStream output 
                             */
                            FileDownloadAction.this.streamContent(context, stream, contentUrl);
                            break;
                        }
                        case CREATE_FILE: {
                            // Title and extension pass through toFileNamePart, so each becomes a
                            // single name component with slashes and backslashes turned into
                            // underscores.
                            int extensionIndex = queryIndexes.get("fileextension");
                            String fileExtension = toFileNamePart((String)dataTable.getValue(extensionIndex, Types.VARCHAR));

                            int titleIndex = queryIndexes.get("title");
                            String fileTitle = toFileNamePart((String)dataTable.getValue(titleIndex, Types.VARCHAR));

                            /**
                             * Build the local file path 
                             */
                            String path = FilePaths.buildPath(fullPath, fileTitle, fileExtension);

                            /**
                             * Write to local disk 
                             */
                            OutputStream out = FileContents.openOutputStream(context, path, 2);
                            // streamContent closes this stream when it finishes, whether or not
                            // the download succeeded.
                            streamContent(context, out, contentUrl);

                            // FullPath holds the built path, and FileName holds the name that
                            // FilePaths extracts from it.
                            context.setOutput("FullPath", path);
                            context.setOutput("FileName", FilePaths.getFileName(path));
                            break;
                        }
                        case FILE_DATA: {
                            /**
                             * Stream data to memory and return as output 
                             */
                            HttpDownloader httpClient = new HttpDownloader();

                            // Build the request object for downloading the file
                            HttpTransfer request = new HttpTransfer(createDownloadRequest(context, contentUrl));
                            request.setHandler(httpClient);

                            byte[] fileData;
                            try {
                                // Execute the request and serve the response bytes
                                fileData = httpClient.fetch(request, "GET");
                            } finally {
                                request.close();
                            }
                            // Only an encoding of base64, in any letter case, produces Base64
                            // text; any other value uses toDisplayString on the bytes.
                            String fileDataString = StringUtil.equalsIgnoreCase(encodingInput, "base64") ?
                                    StringUtil.toBase64(fileData) :
                                    StringUtil.toDisplayString((Object)fileData);
                            context.setOutput("FileData", fileDataString);

                            break;
                        }
                    }
                }catch(Exception ex){
                    // With failOnError set, the exception leaves the loop and is rewrapped by the
                    // outer catch as an AuthException with code 500.
                    if (failOnError) {
                        throw ex;
                    }else{
                        failedException = ex;
                    }
                }

                // Success is always set on each row, to "true" or "false", while FailureMessage is
                // set only on failure.
                if (failedException != null) {
                    context.setOutput("Success", "false");
                    context.setOutput("FailureMessage", StringUtil.getErrorMessage(failedException));
                }else{
                    context.setOutput("Success", "true");
                }

                context.nextRow();
            }
            // An empty result is also an error. The exception thrown here is caught just below and
            // rewrapped like any other.
            if (!hasResultsInCurrentRequest) {
                throw ErrorFactory.create("500",
                        "No available files were found for the specified inputs.", new Object[0]);
            }
        } catch (Exception ex) {
            // Every failure inside the try, including an AuthException, leaves this method as a
            // new AuthException with code 500 and the original as its cause.
            throw new AuthException("500", StringUtil.getErrorMessage(ex), ex);
        } finally {
            // Close database resources
            if (dataTable != null) {
                try {
                    dataTable.close();
                } catch (Exception ex2) {
                }
            }
        }
    }

    /**
     * Parses the connection string into a fresh settings row and applies the Salesforce inputs to
     * it. Each call builds its own row, so buildServerUrl and every download request parse the
     * connection string again.
     */
    private static DataRow createSession(
            CommandContext context) throws AuthException {
        DataRow session = context.createSettings();
        StringUtil.parseProperties(context.getConnectionString(), session, false);
        SalesforceInputs.applyTo(context, session);
        return session;
    }

    // Fetches server URL from the current session for constructing the file download link
    private static String buildServerUrl(CommandContext context) throws AuthException {
        String url = FileDownloadAction.createSession(context).get("serverurl");
        try {
            UrlParts parsedUrl = new UrlParts(url);
            return "https://" + parsedUrl.getHost();
        } catch (Exception ex) {
            throw ErrorFactory.create("FileDownloadREST", "Invalid URL. URL: {0}", new Object[]{url});
        }
    }

    // Generate the file download URL
    private static String createUrl(
            String apiVersion,
            String serverUrl,
            String fileId) throws AuthException {
        // An empty id fails here with a message naming the FileId input. For example, serverUrl S,
        // version V and id F give S/services/data/vV/connect/files/F/content.
        StringUtil.requireValue(fileId,
                StringUtil.format("The input '{0}' is required.", "FileId"));
        return StringUtil.formatArray("{0}/services/data/v{1}/connect/files/{2}/content",
                new String[]{serverUrl, apiVersion, fileId});
    }

    // Builds the HTTP request object with the necessary headers for file download
    private static SessionContext createDownloadRequest(
            CommandContext context,
            String url) throws AuthException {
        // A missing sessionid fails before any request is built. Otherwise the id is sent as a
        // Bearer token on a raw-mode request aimed at the content URL.
        DataRow session = FileDownloadAction.createSession(context);
        String sessionId = session.get("sessionid");
        StringUtil.requireValue(
                sessionId,
                StringUtil.format("The input '{0}' is required.", "SessionId"));
        SessionContext request = new SessionContext(session, FieldUtils.fromContext(context));
        request.setUrl(url);
        request.setAuthorization("Bearer " + sessionId);
        request.setContentType("application/json");
        request.setRawMode(true);
        return request;
    }

    // Streams the file bytes into the file handle
    private void streamContent(
            CommandContext context,
            OutputStream handle,
            String contentUrl) throws AuthException {
        // The handler performs the HTTP transfer itself in its initialize method and writes each
        // chunk into the handle, and the ArrayFetcher drives it with the command's connection.
        try {
            // Initialize the handler that writes directly to file handle
            FileStreamHandler fileStreamHandler = new FileStreamHandler(handle, context, contentUrl);

            // Initialize the Connect API command object
            ArrayFetcher connectCommand = new ArrayFetcher((ConnectionConfig)context.getObject("connection"), fileStreamHandler);
            connectCommand.execute();
            // Check for downstream errors from the Connect API
            List errors = connectCommand.getErrors();
            // Only the first collected error is reported, raised under the Salesforce code.
            if (errors.size() > 0) {
                throw ErrorFactory.create("Salesforce", StringUtil.getErrorMessage((Throwable)errors.get(0)), new Object[0]);
            }
        } catch (Exception ex) {
            // An AuthException passes through unchanged; any other exception becomes a code 500
            // error carrying its message.
            if (ex instanceof AuthException) {
                throw (AuthException) ex;
            }
            throw ErrorFactory.create("500", StringUtil.getErrorMessage(ex), new Object[0]);
        } finally {
            // The handle is closed on every path, and a failing close is ignored.
            try {
                handle.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * A non-empty path takes precedence over a supplied stream; with neither, the content is
     * returned in memory.
     */
    private OutputMode chooseOutputMode(OutputStream fileHandle, String path) {
        if (!StringUtil.isEmpty(path)) {
            return OutputMode.CREATE_FILE;
        }
        if (fileHandle != null) {
            return OutputMode.FILE_STREAM;
        }
        return OutputMode.FILE_DATA;
    }

    private DocumentSource chooseSourceType(String operationName) {
        // The operation name is compared ignoring case; any other name selects the
        // attached-document source.
        if (StringUtil.equalsIgnoreCase(operationName, "downloadcontentdocument")) {
            return DocumentSource.CONTENT_DOCUMENT;
        }
        return DocumentSource.ATTACHED_CONTENT_DOCUMENT;
    }

    private boolean hasIdInput(CommandContext context) throws AuthException {
        // When present, the id input both narrows the query in buildQuery and makes execute fail
        // the whole call on any row error.
        String idInput = context.getInput("id");
        return !StringUtil.isEmpty(idInput);
    }

    // Keeps a record value to a single file name component within the local folder
    static String toFileNamePart(String value) {
        // Null passes through as null. Slashes and backslashes become underscores, and only a
        // result of exactly "." or ".." has its dots replaced, so "a/b" gives "a_b" and ".." gives
        // "__", while "report.v2" is unchanged.
        if (value == null) {
            return null;
        }
        String part = value.replace('/', '_').replace('\\', '_');
        if (part.equals(".") || part.equals("..")) {
            return part.replace('.', '_');
        }
        return part;
    }

    // Escapes a value for use inside a quoted SOQL string literal
    static String escapeSoqlLiteral(String value) {
        // Backslashes are doubled before quotes are escaped; the reverse order would double the
        // backslash just added before each quote. For example, O'Brien becomes O\'Brien and a\b
        // becomes a\\b.
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    private Query buildQuery(CommandContext context, DocumentSource source) throws AuthException {
        String idInput = context.getInput("id");
        // The three selected columns are the ones execute reads by name, so this list and those
        // lookups must change together.
        Query query = Query.parse("SELECT ContentDocumentId,Title,FileExtension FROM ContentVersion");

        // In this branch both filters are optional and combine with AND. With neither input, every
        // version passing the IsLatest filter below is returned.
        if (source == DocumentSource.CONTENT_DOCUMENT) {
            // Support provided ContentDocumentId and Title as filters if source mode is CONTENT_DOCUMENT

            String titleInput = context.getInput("Title");

            if (!StringUtil.isEmpty(idInput)) {
                query.getWhere().and(
                    new Comparison(new ColumnRef("ContentDocumentId"),
                        ComparisonOperator.EQUAL,
                        new ValueOperand(new Value(ValueType.STRING,idInput)))
                );
            }
            if (!StringUtil.isEmpty(titleInput)) {
                query.getWhere().and(
                    new Comparison(new ColumnRef("Title"),
                        ComparisonOperator.EQUAL,
                        new ValueOperand(new Value(ValueType.STRING,titleInput)))
                );
            }
        }
        else if (StringUtil.isEmpty(idInput)) {
            /**
             * Look up the documents linked to the given object
             */
            String objectId = context.getInput("objectId");
            StringUtil.requireValue(objectId, "The input 'ObjectId' is required when LightningMode = true.");
            String locationQueryString = StringUtil.format("SELECT ContentDocumentId FROM ContentDocumentLink WHERE Linkedentityid = '{0}'", escapeSoqlLiteral(objectId));

            ConnectionConfig connection = (ConnectionConfig)context.getObject("connection");
            ResultCursor dataTable = null;
            try {
                dataTable = connection.getExecutor().execute(
                        new QueryRequest(connection, new QueryStatement(Query.parse(locationQueryString), 1)), new QueryOptions(), 0);
                /**
                 * Collect the linked ContentDocumentIds 
                 */
                ExpressionList contentDocumentIds = new ExpressionList();
                while (dataTable.next()) {
                    contentDocumentIds.add(new ValueOperand(ValueType.STRING,((String)dataTable.getObject(0))));
                }
                // Finding no linked documents is an error. Like any failure in this try, including
                // the lookup query itself, it is rethrown wrapped in a UserInputException; the
                // lookup cursor is closed in finally either way.
                if (contentDocumentIds.size() == 0){
                    throw ErrorFactory.create("500",
                        "No available files were found for the specified inputs.", new Object[]{objectId});
                }
                else {
                    // The collected ids become a single IN filter, so the main query returns only
                    // versions of the linked documents.
                    query.getWhere().and(
                            new Comparison(new ColumnRef("ContentDocumentId"),
                                    ComparisonOperator.IN,
                                    new ValueList((Database[]) contentDocumentIds.toArray(new Database[]{})))
                    );
                }
            } catch (Exception ex) {
                throw new UserInputException(ex);
            } finally {
                if (dataTable != null) {
                    try {
                        dataTable.close();
                    } catch (Exception ex2) {
                    }
                }
            }
        }
        else {
            // With an attached-document source and an id, the id alone filters the query, and
            // objectId is not read.
            query.getWhere().and(
                new Comparison(new ColumnRef("ContentDocumentId"),
                        ComparisonOperator.EQUAL,
                        new ValueOperand(new Value(ValueType.STRING,idInput)))
            );
        }
        // Every branch ends by keeping only rows whose IsLatest is true, so older versions of a
        // document are not downloaded.
        query.getWhere().and(
                new Comparison(new ColumnRef("IsLatest"),
                        ComparisonOperator.EQUAL,
                        new ValueOperand(new Value(ValueType.BOOLEAN,"true")))
        );

        return query;
    }

    /**
     * Handler to pump file data from HTTP input stream to output stream. This class supports
     * writing to an output stream as bytes are sent from the server.
     */
    class FileStreamHandler implements HttpEventHandler, RowSource {
        /**
         * error holds a failure recorded during a transfer. Once it is set, onTransfer writes
         * nothing more, and initialize throws it after the transfer ends.
         */
        private AuthException error = null;

        private final String url;
        private final CommandContext request;
        private final OutputStream output;

        public FileStreamHandler(
                OutputStream output,
                CommandContext request,
                String url) {
            this.url = url;
            this.request = request;
            this.output = output;
        }

        /**
         * Each call resets the per-attempt state, builds a fresh request for the content URL, runs
         * the transfer with this object receiving its events, closes the transfer, and then
         * rethrows any error recorded by the callbacks.
         */
        @Override
        public void initialize() throws Exception {
            this.resetState();
            SessionContext sessionContext = FileDownloadAction.createDownloadRequest(this.request, this.url);
            HttpTransfer transfer = new HttpTransfer(sessionContext);
            transfer.setHandler(this);
            try {
                transfer.execute();
            } finally {
                transfer.close();
            }
            if (this.error != null) {
                throw this.error;
            }
        }

        @Override
        public List<DataRow> fetchRows() throws Exception {
            return null;
        }

        private void recordError(Exception ex) {
            // Other exceptions are wrapped with code 500 and their message. Unlike onError, this
            // overwrites any earlier error.
            this.error = ex instanceof AuthException ? (AuthException)ex : new AuthException("500", StringUtil.getErrorMessage(ex));
        }

        private void resetState() {
            // lastOffset starts over for the new attempt. Skipping is armed only if an earlier
            // attempt flushed data, so a first attempt writes from the first byte.
            this.lastOffset = -1;
            this.skipPending = this.flushedOffset != -1 ? 1 : 0;
        }

        private void writeChunk(byte[] bytes,
                                int offset,
                                int length) {
            // A write failure is recorded instead of thrown. The transfer keeps running, but later
            // chunks are ignored because error is now set.
            try {
                this.output.write(bytes, offset, length);
            } catch (Exception ex) {
                this.recordError(ex);
            }
        }

        // Skips re-written data on retries where interrupted streams resume
        private int skipPending = 0;

        // Most recent offset read from the input stream
        private long lastOffset = -1;

        // Most recent offset written to the output stream. A written value means offsets
        // below this value should be discarded on retries
        private long flushedOffset = -1;

        /**
         * The connection, log, redirect, cookie, certificate, status and header callbacks below do
         * nothing; only onError, onTransfer and onEndTransfer change state.
         */
        @Override
        public void onConnected(int statusCode, String description) {
        }

        @Override
        public void onConnectionStatus(String connectionEvent, int statusCode, String description) {
        }

        @Override
        public void onDisconnected(int statusCode, String description) {
        }

        @Override
        public void onLog(
                int logLevel,
                String message,
                String logType) {
        }

        @Override
        public void onRedirect(
                String location,
                boolean[] accept) {
        }

        @Override
        public void onSetCookie(String name, String value, String expires, String domain, String path, boolean secure) {
        }

        @Override
        public void onSslServerAuthentication(byte[] certEncoded, String certSubject, String certIssuer, String status, boolean[] accept) {
        }

        @Override
        public void onSslStatus(String message) {

        }

        @Override
        public void onStartTransfer(int direction) {
        }

        @Override
        public void onStatus(String httpVersion, int statusCode, String description) {
        }

        @Override
        public void onHeader(String field, String value) {
        }

        @Override
        public void onError(int errorCode, String description) {
            // Only the first non-zero error code is kept; a code of 0 is ignored.
            if (errorCode != 0 && this.error == null) {
                this.error = new AuthException(StringUtil.toErrorCode(errorCode), description);
            }
        }

        @Override
        public void onTransfer(int direction, long bytesTransferred, int percentDone, byte[] data) {
            // Only direction 1 carries data to write, and nothing is written once an error is set.
            if (direction == 1 && this.error == null) {
                try {
                    // When skipping, chunks ending at or below flushedOffset are dropped whole,
                    // and bytesTransferred is treated as the running total through the end of the
                    // chunk. The first chunk crossing flushedOffset is written from the point
                    // where the earlier attempt stopped. For example, flushedOffset 1000 and a
                    // 300-byte chunk with bytesTransferred 1100 give toSkip 200, so the last 100
                    // bytes are written.
                    if (this.skipPending == 0) {
                        this.writeChunk(data, 0, data.length);
                    } else if (bytesTransferred > this.flushedOffset) {
                        int toSkip = data.length - (int) (bytesTransferred - this.flushedOffset);
                        this.writeChunk(data, toSkip, data.length - toSkip);
                        this.skipPending = 0;
                    }
                    this.lastOffset = bytesTransferred;
                } catch (Exception ex) {
                    this.recordError(ex);
                }
            }
        }

        @Override
        public void onEndTransfer(int direction) {
            // lastOffset advances even for dropped chunks. flushedOffset only ever rises to it,
            // never falls, so the next attempt knows how many bytes the stream already holds.
            if (this.flushedOffset < this.lastOffset) {
                this.flushedOffset = this.lastOffset;
            }
        }
    }
}
