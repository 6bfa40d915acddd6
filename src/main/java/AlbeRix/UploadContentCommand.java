package AlbeRix;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Bulk API 2.0: PUTs the CSV stream of the "stream:content" attribute to the job's ContentUrl.
 */
public class UploadContentCommand implements BatchAware
{
  @Override
  public void execute(CommandContext context) throws AuthException
  {
    // The whole stream is read into memory and decoded as UTF-8 before it is sent.
    upload(context, new String(StringUtil.readAll((InputStream) context.getAttribute("stream:content")), StandardCharsets.UTF_8));
  }

  /** PUTs the CSV data to the ContentUrl (relative to the REST base) and outputs Uploaded. */
  static void upload(CommandContext context, String csv) throws AuthException
  {
    String url = SessionUtil.getServerUrl(context);
    url = url.substring(0, url.indexOf("/services/") + 1) + context.getInput("ContentUrl");
    CreateJobV2Command.send(context, "PUT", url, "text/csv", csv);
    // Uploaded is set only after send returns without throwing.
    context.setOutput("Uploaded", "true");
    context.commit();
  }
}
