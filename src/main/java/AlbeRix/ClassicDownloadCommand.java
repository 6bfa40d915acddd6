/*
 * Builds a SOQL query from the filter inputs, runs it through FetchCommand and emits one output
 * row for each record found. The base64 Body of each record is decoded and then written to a file
 * or to the FileStream, or returned as FileData text. A write failure becomes an AuthException
 * with code 500.
 */
package AlbeRix;

import java.io.OutputStream;

/**
 * Downloads the Body of Attachment or Document records (op salesforceadoDownloadClassicObject)
 * as FileDownloadAction does for Salesforce Files: into files under LocalPath, into the
 * FileStream, or as FileData. Attachments in LightningMode are Salesforce Files of the object.
 */
public class ClassicDownloadCommand implements BatchAware
{
  @Override
  public void execute(CommandContext context) throws AuthException
  {
    String operationName = context.getInput("operationname");
    boolean document = StringUtil.equalsIgnoreCase(operationName, "DownloadDocument");
    // LightningMode only redirects attachment downloads; documents always take the classic path.
    if (!document && StringUtil.toBoolean(context.getInput("LightningMode"), false))
    {
      new FileDownloadAction().execute(context);
      return;
    }
    String localPath = context.getInput("LocalPath");
    // Writing under LocalPath needs the connection's diskio capability, which is checked before
    // any query runs.
    if (!StringUtil.isEmpty(localPath))
      ((ConnectionConfig) context.getAttribute("connection")).requireCapability("diskio", operationName);
    // the inputs that filter the records, and their fields
    String[] filters = { "Id", "Id", "Name", "Name", document ? "FolderId" : "ObjectId", document ? "FolderId" : "ParentId" };
    StringBuilder soql = new StringBuilder("SELECT Id, Name, Body FROM " + (document ? "Document" : "Attachment"));
    String where = " WHERE ";
    // Empty inputs are skipped. The first value opens WHERE and later ones are joined with AND, so
    // Id and ObjectId give WHERE Id = 'x' AND ParentId = 'y'.
    for (int i = 0; i < filters.length; i += 2)
    {
      String value = context.getInput(filters[i]);
      if (StringUtil.isEmpty(value))
        continue;
      soql.append(where).append(filters[i + 1]).append(" = '").append(FileDownloadAction.escapeSoqlLiteral(value)).append("'");
      where = " AND ";
    }
    DataRow settings = context.newSettings();
    settings.put("query", soql.toString());
    DataRow[] rows = context.runCommand(new FetchCommand(), settings);
    // An empty result is raised as an error instead of producing zero output rows.
    if (rows.length == 0)
      throw ErrorFactory.create("500", "No available files were found for the specified inputs.", new Object[0]);
    OutputStream stream = (OutputStream) context.getObject("stream:FileStream");
    for (DataRow row : rows)
    {
      // The MIME decoder allows line breaks in the Body, and a missing Body decodes to zero bytes.
      byte[] data = java.util.Base64.getMimeDecoder().decode(StringUtil.valueOrDefault(row.get("Body"), ""));
      context.setOutput("FileId", row.get("Id"));
      context.setOutput("FileName", row.get("Name"));
      if (!StringUtil.isEmpty(localPath) || stream != null)
      {
        // LocalPath takes priority over the FileStream when both are set, and path stays null when
        // the output goes to the stream.
        String path = StringUtil.isEmpty(localPath) ? null : FilePaths.buildPath(localPath, FileDownloadAction.toFileNamePart(row.get("Name")), null);
        OutputStream out = (path == null) ? stream : FileContents.openOutputStream(context, path, 2);
        try
        {
          out.write(data);
          out.close();
        }
        catch (java.io.IOException ex)
        {
          throw new AuthException("500", StringUtil.getErrorMessage(ex), ex);
        }
        context.setOutput("FullPath", path);
      }
      else
        context.setOutput("FileData", StringUtil.equalsIgnoreCase(context.getInput("encoding"), "base64")
          ? StringUtil.toBase64(data) : StringUtil.toDisplayString(data));
      context.setOutput("Success", "true");
      // Each record becomes its own output row.
      context.nextRow();
    }
  }
}
