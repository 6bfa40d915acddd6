/*
 * Creates a Bulk API 2.0 job. A JSON spec is built with JsonWriter, POSTed to jobs/ingest or
 * jobs/query, and the parsed JSON reply is copied into outputs. The static helpers form a chain:
 * dataUrl derives the REST base from the SOAP server URL, jobsUrl appends the jobs path, request
 * sets the content type, accept type and bearer session token, and send executes it and returns
 * the body. An ingest job can carry its CSV data in the same multipart request.
 */
package AlbeRix;

import java.util.Map;

/**
 * Bulk API 2.0: creates an ingest job (or a query job for Action query/queryAll) and outputs its id
 * and contentUrl.
 */
public class CreateJobV2Command implements BatchAware
{
  /**
   * Pairs of output name and JSON key, read two at a time; for example, output ID takes the
   * reply's "id" and SystemModStamp takes "systemModstamp".
   */
  private static final String[] OUTPUTS = { "ID", "id", "State", "state", "JobType", "jobType", "ContentUrl", "contentUrl",
    "ContentType", "contentType", "CreatedDate", "createdDate", "CreatedById", "createdById", "ConcurrencyMode", "concurrencyMode",
    "SystemModStamp", "systemModstamp" };

  @Override
  public void execute(CommandContext context) throws AuthException
  {
    String action = context.getInput("Action");
    // "query" or "queryAll" in any letter case makes a query job, which carries only the query
    // text; every other action makes an ingest job.
    boolean query = StringUtil.equalsIgnoreCase(action, "query") || StringUtil.equalsIgnoreCase(action, "queryAll");
    JsonWriter w = new JsonWriter();
    w.put("/json/operation", action, JsonType.STRING);
    if (query) {
      w.put("/json/query", context.getInput("Query"), JsonType.STRING);
    } else {
      w.put("/json/object", context.getInput("ObjectName"), JsonType.STRING);
      // Each pair maps an input name to a JSON key, and the key is only written when the input is
      // non-empty.
      String[][] optional = { { "ExternalIdColumn", "externalIdFieldName" }, { "ColumnDelimiter", "columnDelimiter" }, { "LineEnding", "lineEnding" } };
      for (int i = 0; i < optional.length; i++) {
        if (!StringUtil.isEmpty(context.getInput(optional[i][0])))
          w.put("/json/" + optional[i][1], context.getInput(optional[i][0]), JsonType.STRING);
      }
      // Ingest jobs are always declared as CSV, whatever the inputs say.
      w.put("/json/contentType", "CSV", JsonType.STRING);
    }
    String type = "application/json";
    String body = w.toString();
    // MultiPartRequest: the job and the data of CSVFilePath in one request
    if (!query && StringUtil.toBoolean(context.getInput("MultiPartRequest"), false)) {
      // A random suffix keeps the boundary from being likely to occur inside the CSV data.
      String boundary = "BOUNDARY" + StringUtil.randomId();
      type = "multipart/form-data; boundary=" + boundary;
      // The request has two parts separated by CRLF lines: the job JSON as the part named "job"
      // and the file text as "content", ending with the boundary followed by "--".
      body = "--" + boundary + "\r\nContent-Type: application/json\r\nContent-Disposition: form-data; name=\"job\"\r\n\r\n" + body
        + "\r\n--" + boundary + "\r\nContent-Type: text/csv\r\nContent-Disposition: form-data; name=\"content\"; filename=\"content\"\r\n\r\n"
        + UploadJobDataV2Command.readFile(context, context.getInput("CSVFilePath")) + "\r\n--" + boundary + "--\r\n";
    }
    // The reply is read as a JSON object; keys it lacks give null outputs through Map.get.
    Map job = (Map) JsonResultParser.readJson(send(context, "POST", jobsUrl(context, query ? "query" : "ingest"), type, body));
    for (int i = 0; i < OUTPUTS.length; i += 2)
      context.setOutput(OUTPUTS[i], (String) job.get(OUTPUTS[i + 1]));
    context.commit();
  }

  /** {REST}/data/v{version}/jobs/{path}. */
  static String jobsUrl(CommandContext context, String path) throws AuthException
  {
    return dataUrl(context, "jobs/" + path);
  }

  /** {REST}/data/v{version}/{path}; the REST base is the SOAP server URL before "/Soap/". */
  static String dataUrl(CommandContext context, String path) throws AuthException
  {
    String serverUrl = SessionUtil.getServerUrl(context);
    // For a server URL of the form X/services/Soap/u/N the result is
    // X/services/data/v{version}/jobs/ingest; a URL without "/Soap/" makes substring throw
    // StringIndexOutOfBoundsException.
    return serverUrl.substring(0, serverUrl.indexOf("/Soap/")) + "/data/v" + BulkApiVersion.get(context) + "/" + path;
  }

  /** A Bulk API 2.0 request with the session of the context. */
  static HttpRequest request(CommandContext context, String url, String contentType, String accept) throws AuthException
  {
    SessionContext sc = new SessionContext(context.getSettings(), FieldUtils.getLogger(context));
    sc.setUrl(url);
    sc.setContentType(contentType);
    sc.setAccept(accept);
    // The SOAP session id serves as the OAuth bearer token of the REST call.
    sc.setAuthorization("Bearer " + SessionUtil.getSessionId(context));
    return new HttpRequest(sc);
  }

  /** Sends the request; returns the response body. */
  static String send(CommandContext context, String method, String url, String contentType, String body) throws AuthException
  {
    // The reply is always requested as JSON, which is what the caller's readJson expects.
    HttpRequest request = request(context, url, contentType, "application/json");
    request.setBody(body);
    return request.execute(method);
  }
}
