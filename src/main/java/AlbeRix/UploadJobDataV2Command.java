package AlbeRix;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Bulk API 2.0: PUTs CSV job data to an ingest job: the file CSVFilePath, else the Content input.
 */
public class UploadJobDataV2Command implements BatchAware
{
  @Override
  public void execute(CommandContext context) throws AuthException
  {
    String path = context.getInput("CSVFilePath");
    UploadContentCommand.upload(context, StringUtil.isEmpty(path) ? context.getInput("Content") : readFile(path));
  }

  static String readFile(String path) throws AuthException
  {
    try {
      InputStream in = new FileInputStream(path);
      try {
        return new String(StringUtil.readAll(in), StandardCharsets.UTF_8);
      } finally {
        in.close();
      }
    } catch (IOException e) {
      throw new AuthException("500", "The file " + path + " cannot be read: " + e.getMessage(), e);
    }
  }
}
