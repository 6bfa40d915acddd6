package AlbeRix;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Bulk API v1: adds a batch to a job (inputs id, aggregate, contenttype). For the ZIP content
 * types the attachments (file paths, or "name||base64" entries) are packed with the request.
 */
public class CreateBatchCommand implements BatchAware
{
  private final ArrayList<String> attachments;

  public CreateBatchCommand()
  {
    this(new ArrayList<String>());
  }

  public CreateBatchCommand(ArrayList<String> attachments)
  {
    this.attachments = attachments;
  }

  @Override
  public void execute(CommandContext context) throws AuthException
  {
    String jobId = JobStatusCommand.required(context, "id", "JobId", "CreateBatch");
    String aggregate = JobStatusCommand.required(context, "aggregate", "Aggregate", "CreateBatch");
    // An empty or missing contenttype means XML. Upper-casing lets "zip_csv" match the ZIP_ checks
    // as "ZIP_CSV".
    String type = StringUtil.firstNonEmpty(context.getInput("contenttype"), "XML").toUpperCase();
    Object body = aggregate;
    if (type.startsWith("ZIP_")) {
      // the request goes in request.txt, each attachment in an entry of its own name
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      try {
        ZipOutputStream zip = new ZipOutputStream(buffer);
        zip.putNextEntry(new ZipEntry("request.txt"));
        zip.write(aggregate.getBytes(StandardCharsets.UTF_8));
        for (String attachment : this.attachments) {
          // With "||" the attachment is an entry name followed by MIME base64 data. Without it the
          // whole string is a file path, and the file's last name part names the entry.
          int split = attachment.indexOf("||");
          File file = new File(attachment);
          zip.putNextEntry(new ZipEntry((split < 0) ? file.getName() : attachment.substring(0, split)));
          zip.write((split < 0) ? Files.readAllBytes(file.toPath()) : Base64.getMimeDecoder().decode(attachment.substring(split + 2)));
        }
        // close() finishes the ZIP, so buffer holds the full archive only after it.
        zip.close();
      } catch (Exception e) {
        // Any packing failure, such as an unreadable file or bad base64, becomes an AuthException.
        throw new AuthException("Salesforce", "Could not pack the batch: " + StringUtil.messageOf(e), e);
      }
      body = buffer.toByteArray();
    }
    // "ZIP_CSV" gives "zip/csv". XML and any other type send a null content type.
    String contentType = type.equals("CSV") ? "text/csv; charset=UTF-8" : type.equals("JSON") ? "application/json; charset=UTF-8"
      : type.startsWith("ZIP_") ? "zip/" + type.substring(4).toLowerCase() : null;
    JobStatusCommand.call(context, jobId + "/batch", "post", body, contentType, null);
  }
}
