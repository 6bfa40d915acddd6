/*
 * Creates a Bulk API v1 job by posting a jobInfo XML document built from the inputs, and hands the
 * work to CreateJobV2Command when LineEnding is set. With ReuseJob true, the job store of the
 * connection is checked first under a key made from action, object, external id, concurrency mode
 * and content type. A job id found there is output without sending any request. Otherwise the new
 * job's id is stored under that key.
 */
package AlbeRix;

/**
 * Creates a Bulk API job (v1; with ColumnDelimiter/LineEnding a Bulk 2.0 ingest job). With
 * ReuseJob=true an open job stored under JobKeys.build(...) is handed back.
 */
public class CreateJobCommand implements BatchAware
{
  @Override
  public void execute(CommandContext context) throws AuthException
  {
    // Only LineEnding selects Bulk 2.0 here; ColumnDelimiter on its own still creates a v1 job.
    if (!StringUtil.isEmpty(context.getInput("LineEnding"))) {
      new CreateJobV2Command().execute(context);
      return;
    }
    String object = JobStatusCommand.required(context, "ObjectName", "ObjectName", "CreateJob");
    String action = JobStatusCommand.required(context, "Action", "Action", "CreateJob");
    // When the inputs are absent, the defaults are Parallel concurrency and XML content.
    String mode = StringUtil.firstNonEmpty(context.getInput("ConcurrencyMode"), "Parallel");
    String contentType = StringUtil.firstNonEmpty(context.getInput("ContentType"), "XML");
    String externalId = context.getInput("ExternalIdColumn");
    boolean reuse = StringUtil.toBoolean(context.getInput("ReuseJob"), false);
    JobStore store = ((ConnectionConfig)context.getService("connection")).getJobStore();
    // All five values go into the key, so a stored job is only reused when action, object,
    // external id, mode and content type all match.
    String key = JobKeys.build(action, object, externalId, mode, contentType);
    if (reuse && (store.find(key) != null)) {
      context.setOutput("id", store.find(key));
      context.commitRow();
      return;
    }
    // Every value is XML-escaped, and externalIdFieldName is only written when ExternalIdColumn is
    // given.
    String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><jobInfo xmlns=\"" + JobStatusCommand.NS + "\"><operation>" + StringUtil.escapeXml(action)
      + "</operation><object>" + StringUtil.escapeXml(object) + "</object>"
      + (StringUtil.isEmpty(externalId) ? "" : "<externalIdFieldName>" + StringUtil.escapeXml(externalId) + "</externalIdFieldName>")
      + "<concurrencyMode>" + StringUtil.escapeXml(mode) + "</concurrencyMode><contentType>" + StringUtil.escapeXml(contentType) + "</contentType></jobInfo>";
    // a query job with a ChunkSize is split by record id (PK chunking)
    String id = SoapClient.child(JobStatusCommand.call(context, "", "post", body, null,
      BulkOptions.pkChunking(StringUtil.parseIntOr(context.getInput("ChunkSize"), 0))), "id").getTextContent();
    // Storing the id lets a later call with ReuseJob and the same five values get this job back.
    if (reuse)
      store.put(key, id);
  }
}
