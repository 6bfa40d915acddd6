package AlbeRix;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Expands the Attachment upload inputs (FullPath/Base64Data values) into rows with the sObjects
 * XML of each file.
 */
public class UploadAttachmentCommand extends BaseCommand implements BatchAware
{
  /**
   * One row whose XMLBatchContent holds an sObject per file: the FullPath values, the files of
   * each FolderPath, then the Base64Data values with their names.
   */
  @Override
  public void execute(CommandContext context) throws AuthException
  {
    // Paths are gathered in a fixed order: the FullPath values, then each folder's files, then the
    // Base64Data values. The shared index follows that order, so per-file inputs such as ObjectId
    // are matched by it.
    ArrayList<String> paths = new ArrayList<String>();
    for (int i = 0; i < context.getInputCount("fullpath"); i++)
      paths.add(context.getInputValue("fullpath", i));
    for (int i = 0; i < context.getInputCount("folderpath"); i++)
    {
      // listFiles returns null when the path is not a readable directory. Subdirectories are
      // skipped, and folders are not searched recursively.
      File[] files = new File(context.getInputValue("folderpath", i)).listFiles();
      if (files == null)
        throw new SoapFaultException("Could not locate the folder specified in the FolderPath.");
      for (File f : files)
        if (f.isFile())
          paths.add(f.getPath());
    }
    List<FieldValue> values = new ArrayList<FieldValue>();
    int index = 0;
    for (String path : paths)
    {
      // Every path, folder entries included, is checked before it is read. The first missing file
      // fails the command, and no row is written.
      if (!new File(path).exists())
        throw new SoapFaultException("Could not locate the file specified in the FullPath.");
      // index keeps counting into the Base64Data loop, so those files continue the numbering after
      // the paths.
      addFile(context, values, index++, new File(path).getName(), StringUtil.toBase64(FileContents.readFile(context, path, 2)));
    }
    for (int i = 0; i < context.getInputCount("base64data"); i++)
      addFile(context, values, index++, base64Name(context, i), context.getInputValue("base64data", i));
    // All files go into this single output row.
    context.setOutput("XMLBatchContent", buildSObjectsXml(values, objectName()));
    context.commitRow();
  }

  protected String objectName()
  {
    return "Attachment";
  }

  /** The name of the i-th file given as Base64Data. */
  protected String base64Name(CommandContext context, int i)
  {
    return context.getInputValue("FileName", i);
  }

  /** The fields of the file at the index. */
  protected void addFile(CommandContext context, List<FieldValue> values, int index, String name, String body) throws AuthException
  {
    addRow(values, "ParentId", valueAt(context, "ObjectId", index), index);
    addRow(values, "Name", name, index);
    addRow(values, "Body", body, index);
    addRow(values, "ContentType", getMimeType(name), index);
  }

  /** The value of the input for the file at the index; a single value serves every file. */
  static String valueAt(CommandContext context, String input, int index)
  {
    // With fewer values than files, the first value is used. For example, with 3 files and 2
    // ObjectId values, file 2 gets value 0.
    return context.getInputValue(input, (context.getInputCount(input) > index) ? index : 0);
  }

  /** The MIME type of a file by its extension; application/octet-stream when unknown. */
  public static String getMimeType(String fileName)
  {
    // The type is guessed from the file-name extension only. A null name gets the default.
    String type = (fileName == null) ? null : URLConnection.guessContentTypeFromName(fileName);
    return (type == null) ? "application/octet-stream" : type;
  }
}
