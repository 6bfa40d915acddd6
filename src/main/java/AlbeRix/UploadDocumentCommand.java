package AlbeRix;

/**
 * Expands the Document upload inputs (FolderPath/FullPath/Base64Data values) into rows with the sObjects XML of each file.
 */
public class UploadDocumentCommand implements BatchAware
{
  @Override
  public void execute(CommandContext context) throws AuthException
  {
    throw new UnsupportedOperationException();
  }
}
