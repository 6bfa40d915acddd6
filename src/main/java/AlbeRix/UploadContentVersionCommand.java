package AlbeRix;

import java.util.List;

/**
 * Expands the ContentVersion upload inputs into rows carrying the sObjects XML of each file.
 */
public class UploadContentVersionCommand extends UploadAttachmentCommand
{
  @Override
  protected String objectName()
  {
    return "ContentVersion";
  }

  @Override
  protected String base64Name(CommandContext context, int i)
  {
    // For example, Title "Report" and FileExtension "pdf" give "Report.pdf".
    return context.getInputValue("Title", i) + "." + context.getInputValue("FileExtension", i);
  }

  /** The title is the name without its extension. */
  @Override
  protected void addFile(CommandContext context, List<FieldValue> values, int index, String name, String body) throws AuthException
  {
    // Only the last extension is cut: "a.b.txt" gives "a.b". A name without a dot is kept whole.
    addRow(values, "Title", (name.lastIndexOf('.') < 0) ? name : name.substring(0, name.lastIndexOf('.')), index);
    addRow(values, "PathOnClient", name, index);
    addRow(values, "VersionData", body, index);
  }
}
