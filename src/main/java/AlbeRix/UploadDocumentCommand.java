/*
 * Supplies the Document hooks for the inherited upload flow, whose execute collects the files and
 * calls addFile once per file with a running index, using objectName for the sObject type and
 * base64Name (the Name input) for Base64Data entries.
 */
package AlbeRix;

import java.util.List;

/**
 * Expands the Document upload inputs (FolderPath/FullPath/Base64Data values) into rows with the sObjects XML of each file.
 */
public class UploadDocumentCommand extends UploadAttachmentCommand
{
  @Override
  protected String objectName()
  {
    return "Document";
  }

  @Override
  protected String base64Name(CommandContext context, int i)
  {
    return context.getInputValue("Name", i);
  }

  @Override
  protected void addFile(CommandContext context, List<FieldValue> values, int index, String name, String body) throws AuthException
  {
    addRow(values, "FolderId", valueAt(context, "FolderId", index), index);
    addRow(values, "Name", name, index);
    addRow(values, "Body", body, index);
    addRow(values, "ContentType", getMimeType(name), index);
    String description = valueAt(context, "Description", index);
    // An empty Description adds no field at all rather than an empty one.
    if (!StringUtil.isNullOrEmpty(description))
      addRow(values, "Description", description, index);
  }
}
