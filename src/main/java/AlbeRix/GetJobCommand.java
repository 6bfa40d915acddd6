/*
 * Looks up one bulk API job by id through the REST jobs endpoint and publishes its fields as
 * command outputs. execute builds a JSON GET request for each candidate job type and feeds the
 * reply to JsonResultParser, which calls processRow back with the flattened row. Job types are
 * tried in order until one does not report a missing resource.
 */
package AlbeRix;

public class GetJobCommand extends SessionUtil implements BatchAware, RowCallback {
   @Override
   public void execute(CommandContext context) throws AuthException {
      this.context = context;
      String jobId = context.getProperty("JobId");
      // JobId is required; the error names the attribute as Id.
      if (StringUtil.isEmpty(jobId)) {
         throw ErrorFactory.create("300", "The attribute {0} is required by {1}.", new Object[]{"Id", "GetJob"});
      }

      HttpConnection connection = null;
      String[] jobTypes = {"query", "ingest"};
      String jobType = context.getProperty("JobType");
      // JobType UNKNOWN keeps both query and ingest; any other value is lowercased and tried
      // alone.
      if (!StringUtil.equalsText(jobType, "UNKNOWN")) {
         jobTypes = new String[]{jobType.toLowerCase()};
      }

      // the job is looked up under each possible job type until one of them exists
      for (String type : jobTypes) {
         try {
            String serverUrl = SessionUtil.getServerUrl(this.context);
            // The part of the server URL before /Soap/ is kept, and /data/v, the BulkApiVersion
            // value, /jobs/, the type and the id are appended; a server URL without /Soap/ makes
            // substring throw.
            String url = serverUrl.substring(0, serverUrl.indexOf("/Soap/")) + "/data/v" + BulkApiVersion.get(context) + "/jobs/" + type + "/" + jobId;
            SessionContext request = new SessionContext(context.getSession(), HttpOptions.fromContext(context));
            request.setUrl(url);
            request.setContentType("application/json; charset=UTF-8");
            request.setAccept("application/json");
            request.setAuthorization("Bearer " + SessionUtil.getSessionId(this.context));
            connection = new HttpConnection(request);
            String response = new ResponseReader().readString(connection);
            JsonResultParser parser = new JsonResultParser(context);
            // Flattened JSON without nulls or arrays, rooted at /json, is delivered row by row to
            // processRow.
            parser.setFlatten(true);
            parser.setHandler(this);
            parser.setIncludeNulls(false);
            parser.setArrays(false);
            parser.setRootName("json");
            parser.parse(response, "/json");
         } catch (AuthException e) {
            // A not-found reply, detected by message text or a 404 code, moves on to the next
            // type; if every type is missing, execute returns with no output and no error.
            if (!StringUtil.contains(StringUtil.errorMessage(e), "The requested resource does not exist", true) && !StringUtil.equalsText(e.getCode(), "404")) {
               throw e;
            }
            continue;
         } finally {
            if (connection != null) {
               connection.close();
            }
         }
         // The first type whose reply parses ends the search.
         return;
      }
   }

   @Override
   public void processRow(CommandContext context) throws AuthException {
      DataRow row = context.getCurrentRow();
      row.setColumns(context.getTable().getColumns());
      StringUtil.fillRow(context.getTable(), row, false);
      context.getTable().setColumnFilter("*");
      context.setOutput("ObjectName", row.get("object"));
      context.setOutput("Operation", row.get("operation"));
      context.setOutput("ApiVersion", row.get("apiVersion"));
      context.setOutput("ConcurrencyMode", row.get("concurrencyMode"));
      context.setOutput("ContentType", row.get("contentType"));
      context.setOutput("CreatedById", row.get("createdById"));
      context.setOutput("CreatedDate", row.get("createdDate"));
      context.setOutput("NumberRecordsProcessed", row.get("numberRecordsProcessed"));
      context.setOutput("NumberRetries", row.get("retries"));
      context.setOutput("State", row.get("state"));
      context.setOutput("ErrorMessage", row.get("errorMessage"));
      context.setOutput("SystemModStamp", row.get("systemModstamp"));
      context.setOutput("TotalProcessingTime", row.get("totalProcessingTime"));
      context.setOutput("IsPkChunkingSupported", StringUtil.defaultIfEmpty(row.get("isPkChunkingSupported"), "false"));
      context.commit();
   }

   @Override
   public String getTableName() {
      return null;
   }
}
