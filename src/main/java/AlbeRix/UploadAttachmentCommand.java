package AlbeRix;

import java.net.URLConnection;

/**
 * Expands the Attachment upload inputs (FullPath/Base64Data values) into rows with the sObjects
 * XML of each file.
 */
public class UploadAttachmentCommand implements BatchAware
{
  @Override
  public void execute(CommandContext context) throws AuthException
  {
    throw new UnsupportedOperationException();
  }

  /** The MIME type of a file by its extension; application/octet-stream when unknown. */
  public static String getMimeType(String fileName)
  {
    String type = (fileName == null) ? null : URLConnection.guessContentTypeFromName(fileName);
    return (type == null) ? "application/octet-stream" : type;
  }
}
