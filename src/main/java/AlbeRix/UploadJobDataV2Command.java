package AlbeRix;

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
    // A non-empty CSVFilePath wins, and Content is read only when it is empty.
    UploadContentCommand.upload(context, StringUtil.isEmpty(path) ? context.getInput("Content") : readFile(context, path));
  }

  static String readFile(CommandContext context, String path) throws AuthException
  {
    // The file bytes are decoded as UTF-8.
    return new String(FileContents.readFile(context, path, 2), StandardCharsets.UTF_8);
  }
}
