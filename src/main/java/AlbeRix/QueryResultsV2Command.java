/*
 * Downloads one page of a Bulk API 2.0 query job's results as CSV with a GET. The Sforce-Locator
 * response header becomes the Locator output for the next call, and the body is either written
 * under LocalPath or returned in FileData.
 */
package AlbeRix;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Bulk API 2.0: reads one set of results of a query job (MaxRecords from Locator) as CSV: to
 * LocalPath/FileName, else in FileData (BASE64 by default). Locator outputs the next set's locator.
 */
public class QueryResultsV2Command implements BatchAware
{
  @Override
  public void execute(CommandContext context) throws AuthException
  {
    String jobId = context.getInput("JobId");
    String url = CreateJobV2Command.jobsUrl(context, "query/" + jobId + "/results");
    String sep = "?";
    // Maps inputs to query parameters. Empty inputs are left out, the first one added uses ? and
    // later ones use &. Example: MaxRecords 500 alone adds ?maxRecords=500.
    String[][] params = { { "MaxRecords", "maxRecords" }, { "Locator", "locator" } };
    for (int i = 0; i < params.length; i++) {
      if (!StringUtil.isEmpty(context.getInput(params[i][0]))) {
        url += sep + params[i][1] + "=" + URLEncoder.encode(context.getInput(params[i][0]), StandardCharsets.UTF_8);
        sep = "&";
      }
    }
    HttpRequest request = CreateJobV2Command.request(context, url, null, "text/csv");
    byte[] data = request.execute("GET").getBytes(StandardCharsets.UTF_8);
    context.setOutput("Locator", request.getHeader("Sforce-Locator"));
    String localPath = context.getInput("LocalPath");
    if (StringUtil.isEmpty(localPath)) {
      // Encoding NONE, in any case, returns the text as is; any other value gives BASE64.
      context.setOutput("FileData", StringUtil.equalsIgnoreCase(context.getInput("Encoding"), "NONE")
        ? new String(data, StandardCharsets.UTF_8) : StringUtil.toBase64(data));
    } else {
      // The file is named FileName when given, else the job id plus .csv.
      String path = StringUtil.joinPath(localPath, StringUtil.firstNonEmpty(context.getInput("FileName"), jobId + ".csv"));
      MetadataCommand.write(context, path, data);
      context.setOutput("FullPath", path);
    }
    context.setOutput("Success", "true");
    context.commit();
  }
}
