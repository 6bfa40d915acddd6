/*
 * Runs a bulk query job against the asynchronous job API and turns the downloaded result files
 * into output rows. startQuery reads settings and builds the HTTP client, and createJob posts a
 * job and its first batch. Worker tasks fed through resultSink then download result files, while
 * runWorkers polls batch status and parses each finished file. File text flows through
 * createXmlWriter into onCharacters, then through dataWriter to either BulkRowSink, which writes
 * fields straight to the context, or this object's onValue and onRowEnd, which build paged rows
 * for csvWriter. The parse callbacks share inHeader, error, headers and currentRow, so each file
 * is read to its end before the next starts, and startQuery must run first because it sets context
 * and the clients.
 */
package AlbeRix;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class BulkQueryReader extends SessionUtil implements BatchAware, OutputTarget, ValueSink
{
  /**
   * Monitor used only for the timed pauses between polls.
   */
  private final Object lock = new Object();
  /**
   * Header names collected from a file's first row; set to null once buffered-mode columns are
   * initialised.
   */
  private ArrayList<String> headers = new ArrayList<String>();
  private String endpoint;
  private HttpRequestFactory apiClient;
  private XPathReader xpathReader;
  private ResultSink resultSink;
  private final BulkQueryRequest config;
  private String jobId;
  private String initialBatchId;
  private String currentBatchId;
  private BulkQueryStatus batchQueue;
  private int queryTimeout;
  private int pollInterval;
  private TraceLogger logger;
  private Exception error;
  /**
   * Positions in columnOrder of the appended QueryJobId and QueryBatchId columns; -1 until a
   * header row has been handled with includeJobIds on.
   */
  private int jobIdIndex = -1;
  private int batchIdIndex = -1;
  private DataWriter dataWriter;
  private int pageSize;
  private CsvWriter csvWriter;
  private RowBuilder currentRow;
  private int columnIndex;
  private final boolean directMode;
  private final boolean includeJobIds;
  private int[] dummyFieldIndexes;
  /**
   * Maps each real column index to its position in the full header list, which also holds dummy
   * columns.
   */
  private int[] columnOrder;
  private HashMap aliasMap = new HashMap();
  private boolean inHeader;
  private boolean trimText;
  private boolean normalizeText;
  private long lastPollTime;
  /**
   * Result descriptors held back while queueResults is on, until pollBatches releases them to
   * resultSink.
   */
  private final LinkedList<String> pendingResults = new LinkedList<String>();
  /**
   * Number of batches whose result lists were fetched while queuing; pollBatches uses it to decide
   * when to release.
   */
  private int processedBatches = 0;
  private boolean queueResults = false;

  public BulkQueryReader(BulkQueryRequest config)
  {
    this.config = config;
    // Unbuffered means rows go straight to the context through BulkRowSink instead of through
    // csvWriter.
    this.directMode = !config.isBuffered();
    if (!directMode)
      this.csvWriter = config.getCsvWriter();
    this.includeJobIds = config.shouldIncludeJobIds();
  }

  @Override
  public String getName()
  {
    return null;
  }

  private void logInfo(String message)
  {
    if (logger != null)
      logger.log(2, LogCategory.BATCH, "[Salesforce|Batch] " + message);
  }

  /**
   * Parses semicolon-separated key=value pairs with lowercased keys, so onValue matches headers
   * case-insensitively; "Id=RecordId;Name=Label" gives {id: RecordId, name: Label}.
   */
  private HashMap parseAliasMap(String aliasMap)
  {
    HashMap map = new HashMap();
    if (!StringUtil.isEmpty(aliasMap)) {
      String[] values = StringUtil.split(aliasMap, true, ";");
      for (String next : values) {
        String[] pair = StringUtil.split(next, true, "=");
        map.put(pair[0].toLowerCase(), pair[1]);
      }
    }

    return map;
  }

  /**
   * Posts a job description and reads back its id, then posts the configured body text as the
   * job's first batch; startQuery needs both ids to build the batch path.
   */
  private void createJob(boolean isConcurrent) throws AuthException {
    String objectType = config.getObjectName().toLowerCase();

    HttpRequest request = apiClient.create(endpoint, context.getExecutor(), logger);
    try {
      xpathReader.reset();
      xpathReader.setNamespaceAware(true);

      // queryAll is used when deleted records are requested, plain query otherwise.
      String operation = config.isIncludeDeleted() ? "queryAll" : "query";
      request.setBody(StringUtil.format(
        "<jobInfo xmlns=\"http://www.force.com/2009/06/asyncapi/dataload\">\r\n" +
        "  <operation>{0}</operation>\r\n" +
        "  <object>{1}</object>\r\n" +
        "  <concurrencyMode>{2}</concurrencyMode>\r\n" +
        "  <contentType>CSV</contentType>\r\n" +
        "</jobInfo>", new String[] { 
        operation, objectType, isConcurrent ? "Parallel" : "Serial" }));

      String response = request.execute("post");
      xpathReader.load(response);
      xpathReader.select("/jobInfo/id");
      this.jobId = xpathReader.getText();
    }
    catch (Exception e) {
      // Every path out of this block throws an AuthException that reports the failed job creation.
      try {
        xpathReader.reset();
        xpathReader.load(request.getBody());
        xpathReader.select("/error/exceptionMessage");
        throw new AuthException("QueryBulk", "Failed to create job: " + xpathReader.getText());
      }
      catch (Exception ex) {
        throw new AuthException("QueryBulk", "Failed to create job: " + StringUtil.describe(e) + ": " + StringUtil.describe(ex));
      }
    }

    // The batch goes to the job's batch URL as UTF-8 CSV, and its id is kept in initialBatchId.
    request = apiClient.create(endpoint + this.jobId + "/batch/", "text/csv; charset=UTF-8", context.getExecutor(), logger);
    try
    {
      request.setBody(config.getBodyText());
      xpathReader.reset();
      xpathReader.load(request.execute("post"));
      xpathReader.select("/batchInfo/id");
      this.initialBatchId = xpathReader.getText();
    }
    catch (Exception e) {
      throw new AuthException("QueryBulk", "Failed to create batch: " + StringUtil.describe(e));
    }
  }

  /**
   * Lists the result ids of one finished batch and builds a descriptor
   * "batchId|resultId|resultUrl" for each, e.g. "B1|R7|<endpoint>J/batch/B1/result/R7".
   * Descriptors go to resultSink for the workers, or into pendingResults while queuing. Returns
   * the number of results found.
   */
  private int fetchBatchResults(String batchId) throws AuthException
  {
    String resultsUrl = this.endpoint + jobId + "/batch/" + batchId + "/result";
    logInfo("Fetching results of batch " + batchId);

    HttpRequest request = apiClient.create(resultsUrl, null, context.getExecutor(), logger);
    xpathReader.reset();
    xpathReader.setNamespaceAware(true);
    xpathReader.load(request.execute("get"));
    xpathReader.select("/result-list");

    int rcount = 0;
    // count() is read after each reselection of /result-list, so it counts that element's
    // children; only children named result are used.
    for (int i = 0; i < xpathReader.count(); i++) {
      xpathReader.select("/result-list/[" + (i + 1) + "]");
      if (StringUtil.equalsIgnoreCase("result", xpathReader.getCurrentName())) {
        String resultId = xpathReader.getText();
        logInfo("Enqueuing result " + resultId + " for batch " + batchId);
        String value = batchId + "|" + resultId + "|" + resultsUrl + "/" + resultId;
        if (queueResults)
          pendingResults.add(value);
        else {
          resultSink.add(value);
        }
        rcount++;
      }
      // Reselects the parent so the next child index and count() refer to /result-list again.
      xpathReader.select("/result-list");
    }
    if (queueResults)
      processedBatches += 1;

    logInfo("Batch " + batchId + " had " + rcount + " results");
    return rcount;
  }

  /**
   * Blocks until the batch queue reports pending batches, polling and then pausing pollInterval ms
   * between tries.
   */
  private void waitForBatches() throws AuthException
  {
    while (!batchQueue.hasPendingBatches()) {
      pollBatches();
      if (!batchQueue.hasPendingBatches()) {
        StringUtil.waitOn(lock, pollInterval);
      }
    }
  }

  /**
   * Either releases queued results or, at most once per pollInterval, refreshes batch status and
   * fetches the result list of each newly completed batch.
   */
  private void pollBatches() throws AuthException
  {
    long now = System.currentTimeMillis();

    // queued results are released once all but the last batch have reported
    if ((queueResults) && (processedBatches > 0) && (
      (processedBatches == batchQueue.batchCount() - 1) || (batchQueue.batchCount() == 1))) {
      // Example: with three batches, results stay queued until two result lists are fetched, then
      // all go to resultSink, and that call does no status polling.
      while (pendingResults.size() > 0) {
        resultSink.add(pendingResults.pop());
      }
      return;
    }

    // runWorkers sets lastPollTime to 0, so the first call always refreshes.
    if (now - lastPollTime >= pollInterval) {
      lastPollTime = now;

      batchQueue.refreshBatchInfo(logger);
      while (true) {
        String batchId = batchQueue.nextCompletedBatch();
        if (batchId == null) {
          break;
        }

        // The result count is stored against the batch, and runWorkers decrements it once per
        // processed file.
        int count = fetchBatchResults(batchId);
        batchQueue.setRecordCount(batchId, count);
      }
    }
  }

  /**
   * Posts the Closed state for the job; runWorkers calls this from its finally block, so it runs
   * whether or not processing failed.
   */
  public void closeJob() throws AuthException {
    HttpRequest request = apiClient.create(this.endpoint + jobId, context.getExecutor(), logger);
    request.setBody("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + 
      "<jobInfo xmlns=\"http://www.force.com/2009/06/asyncapi/dataload\">" + 
      "<state>Closed</state>" + 
      "</jobInfo>");
    request.execute("post");
  }

  /**
   * Waits for the first batch, then until all batches are done it polls status, takes one
   * downloaded file from a ready worker and streams it through the XML writer into the row sinks.
   * It then deletes the file and decrements its batch's record count.
   */
  private void runWorkers(BulkWorker[] workers) throws AuthException
  {
    int widx = 0;
    lastPollTime = 0L;
    String filename;
    InputStream is = null;
    byte[] data = new byte[8192];
    int read;
    // dataWriter receives text from onCharacters and passes values and row ends to the sink chosen
    // by createRowSink.
    dataWriter = new DataWriter(createRowSink());
    XmlWriter xw = null;
    try
    {
      waitForBatches();
      while (!batchQueue.allBatchesDone()) {
        pollBatches();

        DataRow row = null;
        // Round robin that starts after the last worker used: with three workers and widx 0 the
        // checks go 1, 2, 0, at most one lap per pass.
        for (int tries = 0; tries < workers.length; tries++) {
          widx = (widx + 1) % workers.length;
          BulkWorker worker = workers[widx];
          if (worker.isReady(0)) {
            row = worker.fetchRow();
            context.writeField("_refreshTimeOutIterator", "true");
            context.flush();
            break;
          }
        }

        if ((row == null))
        {
          // No worker had a file ready, so pause before polling again.
          StringUtil.waitOn(lock, pollInterval);
        } else {
          filename = row.getField("filename");
          is = FileContents.open(context, filename, 0);
          // Each file begins with a header row, so the header flag is reset for every file.
          inHeader = true;
          currentBatchId = row.getField("batchid");
          xw = createXmlWriter(this, context);
          // The parse callbacks also read error; once it is set they do nothing more, and this
          // read loop stops.
          error = null;
          logInfo("Got next file from download worker, reading file " + filename);
          while (error == null) {
            try
            {
              read = is.read(data);
              if (read <= 0) {
                break;
              }

              xw.write(data, 0, read);
            }
            catch (Exception e)
            {
              // Only the first error is kept, so the rethrow below reports the original cause.
              if (error == null) {
                error = e;
              }
            }
          }
          // Rows are written only when currentRow fills, so a file's last partial page is written
          // here.
          if ((currentRow != null) && (currentRow.size() > 0)) {
            csvWriter.writeRow(currentRow);
            context.flush();
            currentRow = null;
          }
          try
          {
            xw.finish(false); } catch (Exception ex) {
            if (error == null) error = ex;
          }
          xw = null;
          dataWriter.finishFile();
          logInfo("Current file completed, deleting " + filename);

          try
          {
            is.close(); } catch (Exception ex) {
          }
          // The file is deleted and its batch count decremented even after an error; the error is
          // thrown only afterwards.
          StringUtil.deleteFile(filename);
          batchQueue.decrementRecordCount(row.getField("batchid"));

          // An AuthException is rethrown unchanged; any other error is wrapped with the file name.
          if (this.error != null) {
            if ((this.error instanceof AuthException)) {
              throw ((AuthException)this.error);
            }
            throw new AuthException("Salesforce", "Could not process data in batch file (" + filename + "): " + StringUtil.describe(this.error), this.error);
          }
        }
      }

    }
    finally
    {
      // Cleanup failures are ignored so that closeJob is still reached.
      try
      {
        dataWriter.close(); } catch (Exception ex) {
      }
      try { if (xw != null) xw.finish(true);  } catch (Exception ex) {
      }
      try {
        if (is != null)
          is.close();
      }
      catch (Exception ex) {
      }
      closeJob();
    }
  }

  /**
   * Direct mode writes fields straight to the context; buffered mode sends values to this object's
   * onValue and onRowEnd.
   */
  private ValueSink createRowSink() {
    if (directMode) {
      return new BulkRowSink(context);
    }

    return this;
  }

  /**
   * Reads settings from the context, creates the job and first batch, starts one download worker
   * per thread and runs the processing loop. Defaults are 20 minutes timeout, 2000 rows per page,
   * 500 ms polling and 5 threads, with threads forced to 1 when not concurrent.
   */
  @Override
  public void startQuery(CommandContext context) throws AuthException {
    this.context = context;
    String query = config.getQuery();
    String objectName = config.getObjectName().toLowerCase();
    boolean concurrent = config.isConcurrent();
    boolean secure = config.isSecure();

    queueResults = BulkFlags.queueResults(context);
    int dummies = context.countParams("bulkquerydummyfields");
    trimText = SessionUtil.removeBom(context);
    normalizeText = SessionUtil.removePrivateChars(context);

    // Each bulkquerydummyfields value is a header position that gets a placeholder column; values
    // that don't parse become 0.
    if (dummies > 0) {
      dummyFieldIndexes = new int[dummies];
      for (int i = 0; i < dummies; i++) {
        dummyFieldIndexes[i] = StringUtil.parseIntOr(context.getParam("bulkquerydummyfields", i), 0);
      }
    }

    this.apiClient = new HttpRequestFactory(context, secure, StringUtil.trimToNull(config.getHeaderText()));
    this.xpathReader = new XPathReader(null, this);
    this.aliasMap = parseAliasMap(context.getValue("aliasmapping"));

    ConnectionConfig connection = (ConnectionConfig)context.getObject("connection");
    this.logger = connection.getLogger();
    StateStore stateStore = (StateStore)context.getObject("statestore");
    ParamRegistry registry = connection.getRegistry();

    this.pageSize = StringUtil.parseIntOr(context.getValue("BulkPageSize"), 2000);
    // Minutes become milliseconds: the default 20 gives 1,200,000 ms, and workers get it in
    // seconds (1200).
    this.queryTimeout = (StringUtil.parseIntOr(context.getValue("BulkQueryTimeout"), 20) * 60 * 1000);
    int maxThreads = StringUtil.parseIntOr(connection.getSetting("MaxThreads"), 5);
    if (!concurrent) {
      maxThreads = 1;
    }
    this.pollInterval = StringUtil.parseIntOr(context.getValue("BulkPollingInterval"), 500);

    BulkWorker[] workers = new BulkWorker[maxThreads];
    this.csvWriter = config.getCsvWriter();

    this.endpoint = toAsyncJobUrl(getServerUrl(context));

    createJob(concurrent);
    try {
      resultSink = new ResultSink();
      for (int i = 0; i < workers.length; i++) {
        // Each worker gets its index, the shared resultSink to take descriptors from, the query
        // and the HTTP factory; its handle goes into the state store as "<jobId>-worker-<i>".
        BulkWorker worker = context.createWorker(new BulkWorkerTask(i, resultSink, query, apiClient), context.getExecutor());
        worker.setRetries(5);
        worker.setTimeout(queryTimeout / 1000);
        worker.setBatchSize(1);
        WorkerHolder holder = new WorkerHolder();
        holder.worker = worker;
        stateStore.put(jobId + "-worker-" + i, holder);
        workers[i] = worker;
      }
      String batchPath = endpoint + jobId + "/batch/";
      // Without extra headers the status path points at the initial batch; with them it points at
      // the job's batch list, and in concurrent mode the initial batch is awaited first.
      if (!apiClient.hasExtraHeaders()) {
        batchPath = batchPath + initialBatchId;
      }
      batchQueue = new BulkQueryStatus(context, apiClient, batchPath, !config.isNoWait());

      if ((concurrent) && (apiClient.hasExtraHeaders())) {
        logInfo("Waiting for dummy batch " + initialBatchId + " to initialize");
        batchQueue.waitForBatchInit(initialBatchId, queryTimeout, pollInterval, logger);
      }

      runWorkers(workers);
    }
    finally {
      if (resultSink != null) {
        resultSink.close();
      }
      // Workers are shut down even if job creation of the batch queue fails later, and batch
      // status is reported once the batch queue exists.
      for (BulkWorker worker : workers) {
        if (worker != null)
          worker.shutdown();
      }
      if (batchQueue != null)
        batchQueue.reportBatchStatus(registry, objectName, jobId);
    }
  }

  /**
   * The BOM strip may return a new array, in which case start and length are reset to cover all of
   * it; character replacement works in place.
   */
  @Override
  public void onCharacters(char[] ch, int start, int length) throws Exception
  {
    if (dataWriter != null) {
      if (trimText) {
        char[] orig = ch;
        ch = SessionUtil.stripBom(ch, start, length);
        if (ch != orig) {
          length = ch.length;
          start = 0;
        }
      }
      if (normalizeText) {
        SessionUtil.replaceInvalidChars(ch, start, length);
      }
      dataWriter.write(ch, start, length);
    }
  }

  /**
   * Buffered-mode cell handler. Header values are renamed through aliasMap, so with "id=RecordId"
   * a header "ID" becomes RecordId. Data values are placed by columnOrder so dummy columns stay
   * empty, and empty strings are stored as null.
   */
  @Override
  public void onValue(String value)
  {
    if (error != null) return;

    if (inHeader) {
      if (!csvWriter.isBuffered()) {
        String header = value;
        if (aliasMap.containsKey(value.toLowerCase())) {
          header = (String)aliasMap.get(value.toLowerCase());
        }
        headers.add(header);
      }
    } else
      try {
        // A record's first value starts it and fills the job and batch id columns.
        if (columnIndex == 0) {
          currentRow.begin();
          if (includeJobIds) {
            currentRow.setValue(columnOrder[jobIdIndex], jobId);
            currentRow.setValue(columnOrder[batchIdIndex], currentBatchId);
          }
        }
        currentRow.setValue(columnOrder[columnIndex], StringUtil.isEmpty(value) ? null : value);
        columnIndex += 1;
      }
      catch (AuthException e) {
        error = e;
      }
  }

  /**
   * At the end of the header row, builds the column layout and initialises csvWriter. At every row
   * end it resets the column counter and, when the page row is absent or full, polls batches,
   * writes the page and starts a new one.
   */
  @Override
  public void onRowEnd()
  {
    if (error != null) return;

    if (inHeader) {
      if (!csvWriter.isBuffered()) {
        if (includeJobIds) {
          // The id columns are appended after the real columns, before dummies are inserted;
          // columnOrder later gives their shifted positions.
          jobIdIndex = headers.size();
          batchIdIndex = jobIdIndex + 1;
          headers.add("QueryJobId");
          headers.add("QueryBatchId");
        }
        int oldSize = headers.size();
        // dummy columns are inserted at their configured positions and skipped in the column order
        if (dummyFieldIndexes != null) {
          for (int i = 0; i < dummyFieldIndexes.length; i++) {
            headers.add(dummyFieldIndexes[i], "cdata$dummy");
          }
        }

        // Example: headers [Id, Name] with a dummy at 1 become [Id, cdata$dummy, Name], giving
        // columnOrder [0, 2].
        int index = 0;
        int orderIndex = 0;
        columnOrder = new int[oldSize];
        for (String header : headers) {
          if (!header.equals("cdata$dummy")) {
            columnOrder[index] = orderIndex;
            index += 1;
          }
          orderIndex++;
        }
        String[] names = headers.toArray(new String[headers.size()]);
        try {
          // Capacity is one page of rows times the column count, e.g. 2000 × 5 = 10000.
          csvWriter.initColumns(pageSize * headers.size(), names);
        }
        catch (Exception e) {
          error = e;
          return;
        }
        headers = null;
      }

      inHeader = false;
    }

    columnIndex = 0;

    if ((currentRow == null) || (currentRow.isFull()))
      try {
        // Batch status is polled at each page boundary as well as between files.
        pollBatches();
        if (currentRow != null) {
          csvWriter.writeRow(currentRow);
          context.flush();
        }
        currentRow = csvWriter.newRow();
      }
      catch (AuthException e)
      {
        error = e;
      }
  }

  /**
   * Direct-mode sink that writes each value as a named field on the context and flushes once per
   * record. Its header list comes from the first file only; later files' header rows are consumed,
   * and their values are named by that first list.
   */
  class BulkRowSink
    implements ValueSink
  {
    private final CommandContext config;
    private int valueIndex = 0;
    private boolean headerPhase = true;

    public BulkRowSink(CommandContext config) {
      this.config = config;
      this.config.getWriter().setStreaming(true);
    }

    @Override
    public void onValue(String value) {
      if (error != null) return;

      if (inHeader) {
        if (headerPhase) {
          headers.add(value);
        }
        try
        {
          // A "*" column is written for every header value of every file, and failures here are
          // ignored.
          this.config.getWriter().writeColumn("*");
        }
        catch (AuthException ex) {
        }
      }
      else {
        try
        {
          // Values are named by their position in the first file's header list.
          this.config.writeField(headers.get(valueIndex), StringUtil.isEmpty(value) ? null : value);
        }
        catch (AuthException e)
        {
          error = e;
        }
        valueIndex += 1;
      }
    }

    @Override
    public void onRowEnd()
    {
      if (error != null) return;

      if (inHeader) {
        inHeader = false;
        headerPhase = false;
        try {
          pollBatches();
        } catch (AuthException e) {
          error = e;
        }
      }
      else {
        valueIndex = 0;
        try {
          // The job and batch ids are written as extra fields after the row's values, then the
          // record is flushed.
          if (includeJobIds) {
            config.writeField("QueryJobId", jobId);
            config.writeField("QueryBatchId", currentBatchId);
          }
          config.flush();
        } catch (AuthException e) {
          error = e;
        }
      }
    }
  }
}
