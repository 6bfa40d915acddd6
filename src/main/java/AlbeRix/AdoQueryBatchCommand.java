package AlbeRix;

import java.util.Vector;

/**
 * The QueryBatch procedure: runs a batch of SOQL queries and outputs their rows. A SOQL query
 * runs as a Bulk API v1 query job split in chunks of ChunkSize records; with JobId and BatchId
 * the results of that batch are read; QueryMode=SQL runs the query through the driver.
 */
public class AdoQueryBatchCommand implements BatchAware
{
  @Override
  public void execute(CommandContext context) throws AuthException
  {
    ConnectionConfig connection = (ConnectionConfig)context.getService("connection");
    String jobId = context.getInput("JobId");
    // With a JobId no query runs; BatchId is then required and the stored batch results are read.
    if (!StringUtil.isEmpty(jobId)) {
      String batchId = JobStatusCommand.required(context, "BatchId", "BatchId", "QueryBatch");
      String url = SessionUtil.toAsyncJobUrl(SessionUtil.getServerUrl(context)) + jobId + "/batch/" + batchId + "/result";
      HttpRequestFactory requests = new HttpRequestFactory(context);
      XPathReader results = new XPathReader(null, this);
      results.load(requests.createRequest(url).execute("get"));
      // XPath positions are 1-based; each entry is a result id that names one CSV file of the
      // batch.
      for (int i = 1; i <= results.count(); i++) {
        results.select("/result-list/[" + i + "]");
        Vector rows = new CsvParser(requests.createRequest(url + "/" + results.getText()).execute("get"), ",", "\n", true).readRows(0, -1);
        // Row 0 of the CSV holds the column names, so data rows start at 1.
        for (int r = 1; r < rows.size(); r++) {
          for (int c = 0; c < ((Vector)rows.get(0)).size(); c++)
            context.setOutput((String)((Vector)rows.get(0)).get(c), (String)((Vector)rows.get(r)).get(c));
          context.setOutput("QueryJobId", jobId);
          context.setOutput("QueryBatchId", batchId);
          context.commitRow();
        }
      }
      return;
    }
    String query = JobStatusCommand.required(context, "Query", "Query", "QueryBatch");
    // SQL mode skips the Bulk API and commits the driver's rows directly.
    if (StringUtil.equalsIgnoreCase(context.getInput("QueryMode"), "SQL")) {
      for (DataRow row : QueryRunner.run(query, connection))
        context.commitRow(row);
      return;
    }
    // Object name is the word after the last FROM, e.g. "SELECT Id FROM Account" gives "Account";
    // with no match the whole query is kept.
    BulkQueryRequest request = new BulkQueryRequest(query, query.replaceAll("(?is).*\\sFROM\\s+(\\w+).*", "$1"), context);
    request.setChunked(BulkChecks.isBulkEligible(context, connection));
    request.setBatchMode(BulkChecks.isSinglePass(connection, BulkChecks.modeOf(context)));
    request.setChunkSize(BulkChecks.chunkLimit(context, connection));
    // the job runs on a worker and is ended when no rows come for BulkQueryTimeout minutes (20 by default)
    SessionLoader.configure(context, context.getInputs());
    BatchHandle job = context.submit(new BulkQueryReader(request), context.getInputs());
    // Timeout in seconds: minutes times 60, e.g. the default 20 gives 1200.
    job.setTimeout(StringUtil.toInt(context.getValue("BulkQueryTimeout"), 20) * 60);
    // Rows are drained in takes of up to 2000 until the job reports no more.
    do {
      for (DataRow row : job.take(2000))
        context.commitRow(row);
    } while (job.hasMore());
  }
}
