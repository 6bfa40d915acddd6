package AlbeRix;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Uploads one or more ContentVersion records and then reports or links their ContentDocument ids.
 */
public class ContentVersionUploadCommand extends BaseCommand implements BatchAware, ContentAware {

  private boolean batchMode = false;
  private boolean batchSent = false;

  StringBuilder pendingIds = new StringBuilder();
  LinkedHashMap<String, String> documentIds = new LinkedHashMap<>();

  @Override
  public void execute(CommandContext context) throws AuthException {
    String operationName = context.getParameter("operationName");
    ConnectionConfig conn = (ConnectionConfig) context.getAttribute("connection");
    conn.log(context.getParameter("ConstraintType"), operationName);

    // query the table by the temporary table name and return the values
    DataRow[] documents = new DataRow[0];

    try {
      // Any failure reading the temp table is ignored, and processing falls back to the context
      // row.
      documents = conn.getService().queryTable(context.getParameter("ContentDocumentTempTable"));
    } catch(Exception e) {}

    DataRow settings = context.getRow();
    // A single temp-table row replaces the context row as the settings.
    if (documents.length == 1) {
      // get the input document
      settings = documents[0];
    }

    // check if we have more than one ContentDocuments
    if (documents.length > 1) {

      // Batch mode makes processRow send one XML batch insert and collect ids instead of linking
      // each row.
      batchMode = true;

      DataRow updateData = context.newRow();

      for (int i=0; i<documents.length; i++) {

        DataRow document = documents[i];

        if (document.getCount("folderpath")>0 || document.getCount("fullpath")>0) {
          conn.log("diskio", operationName);
        }

        for (String field : document.fieldNames()) {
          // Each document is written at row index i, so field values stay aligned by position
          // across documents.
          updateData.set(field, document.get(field), i);
        }
      }


      // now we don't care about the incoming temporary table: if we want to perform the upload
      // we are just using the XMLBatchContent feature of the insert
      setup(context);

      // execute the command and wait while the batch gets submitted. the rows are submitted from the
      // processRow callback.
      RequestDispatcher dispatcher = (RequestDispatcher) context;
      dispatcher.dispatch(new UploadContentVersionCommand(), updateData, this);

      // now all we have to do is the linking of the ContentVersions to the ContentDocuments
      queryDocumentIds(context, this.settings);

      if (updateData.getCount("objectId")>0) {
        // well it seems that we have objectIds. then we have to copy the values from the update data
        StringUtil.copyFields(updateData, this.settings, false);
      }

      createDocumentLinks(context);

    } else {

      // Several path or data values, or a folder path, send the upload through the batch path;
      // fullpath and base64data need more than one value, but folderpath needs only one.
      if (settings.getCount("folderpath")>0 || settings.getCount("fullpath")>1 || settings.getCount("base64data")>1) {


        if (settings.getCount("folderpath")>0 || settings.getCount("fullpath")>0) {
          conn.log("diskio", operationName);
        }

        batchMode = true;

        // now we don't care about the incoming temporary table: if we want to perform the upload
        // we are just using the XMLBatchContent feature of the insert
        setup(context);

        // execute the command and wait while the batch gets submitted. the rows are submitted from the
        // processRow callback.
        RequestDispatcher dispatcher = (RequestDispatcher) context;
        dispatcher.dispatch(new UploadContentVersionCommand(), settings, this);

        // now all we have to do is the linking of the ContentVersions to the ContentDocuments
        queryDocumentIds(context, this.settings);

        // create the document links
        createDocumentLinks(context);

      } else {

        String fileExtension = "";
        String title = "";
        StringBuilder fileContents = new StringBuilder();

        // content stream, if one was supplied
        InputStream stream = (InputStream) context.getAttribute("stream:Content");

        // Inline base64 data takes precedence over a stream, and a stream over a local file.
        if (!StringUtil.isEmpty(settings.get("base64data")) && !StringUtil.isEmpty(settings.get("title")) && !StringUtil.isEmpty(settings.get("fileextension"))) {
          fileContents.append(settings.get("base64data"));
          title = settings.get("title");
          fileExtension = settings.get("fileextension");

        } else if (stream!=null && !StringUtil.isEmpty(settings.get("title")) && !StringUtil.isEmpty(settings.get("fileextension"))) {

          fileContents.append(StringUtil.encodeBase64(StringUtil.readAll(stream)));

          title = settings.get("title");
          fileExtension = settings.get("fileextension");

        } else if (!StringUtil.isEmpty(settings.get("fullpath"))) {

          conn.log("diskio", operationName);

          String filePath = settings.get("fullpath");
          File localFile = new File(filePath);

          if (!localFile.exists()) {
            throw new UserInputException("Could not locate the file specified in the FullPath.");
          }

          fileExtension = localFile.getName();
          // get the extension...
          fileExtension = fileExtension.substring(fileExtension.lastIndexOf('.') + 1, fileExtension.length()).toLowerCase();

          if (StringUtil.isEmpty(settings.get("title"))) {
            // seems the title parameter is empty. try to extract the title from the path
            title = localFile.getName();
            title = (title.lastIndexOf('.') < 0) ? title : title.substring(0, title.lastIndexOf('.'));
          } else {
            title = settings.get("title");
          }

          // the file contents
          fileContents.append(StringUtil.encodeBase64(FileContents.readFile(context, filePath, 2)));

        } else {
          throw new UserInputException("You must specify either the Base64Data, Title and the FileExtension or the FullPath to the file.");
        }

        setup(context);

        // check if we are in batch mode...
        if (!StringUtil.isEmpty(settings.get("isBatchUpload")) && StringUtil.toBoolean(settings.get("isBatchUpload"), true)) {

          // we are dealing with a XML Batch Upload request
          context.setParameter("title", title);
          context.setParameter("versiondata", fileContents.toString());
          context.setParameter("pathonclient", title + "." + fileExtension);

          context.submit();

        } else {

          DataRow insertData = context.newRow();
          StringUtil.copyFields(this.settings, insertData, false);
          insertData.put("timeout", "0");
          insertData.put("objectname", "ContentVersion");
          insertData.put("new:title", title);
          insertData.put("datatype:title", "String");
          insertData.put("new:versiondata", fileContents.toString());
          insertData.put("datatype:versiondata", "String");
          insertData.put("new:pathonclient", title + "." + fileExtension);
          insertData.put("datatype:pathonclient", "String");
          insertData.put("new:description", settings.get("description"));
          insertData.put("datatype:description", "String");

          RequestDispatcher dispatcher = (RequestDispatcher) context;
          dispatcher.dispatch(new InsertCommand(), insertData, this);

          // create the document links
          createDocumentLinks(context);
        }

      }
    }
  }

  private void linkDocumentId(CommandContext context, DataRow settings, String targetId) throws AuthException {

    // add a query parameter
    settings.put("query", StringUtil.format("SELECT ContentDocumentId FROM ContentVersion WHERE Id = '{0}'", escapeSoqlLiteral(targetId)));

    DataRow[] results = context.runCommand(new FetchCommand(), settings);

    // just make sure that the document id is not empty...
    if (!StringUtil.isEmpty(results[0].get("contentDocumentId"))) {
      documentIds.put(targetId, results[0].get("contentDocumentId"));
    }
  }

  private void queryDocumentIds(CommandContext context, DataRow settings) throws AuthException {
    // The query runs only when batch rows returned ids; pendingIds already holds quoted and
    // escaped literals.
    if (batchMode && pendingIds.length()>0) {
      // get all the content document ids
      settings.put("query", StringUtil.format("SELECT Id, ContentDocumentId FROM ContentVersion WHERE Id IN ({0})", pendingIds.toString()));

      DataRow[] docids = context.runCommand(new FetchCommand(), settings);
      // fill the needed document IDs
      for (int i=0;i<docids.length;i++) {
        //link the key to the row
        documentIds.put(docids[i].get("Id"), docids[i].get("contentDocumentId"));
      }
    }
  }

  private void createDocumentLinks(CommandContext context) throws AuthException {

    context.addColumn("*");

    if (settings.getCount("objectId")>0) {
      // use the batch link feature
      linkBatchDocuments(context, settings);
    } else {
      // Without objectId values, the links are not created; each version id and its document id
      // are output instead.
      for (String versionId : StringUtil.keysOf(documentIds)) {

        String ownerId = documentIds.get(versionId);

        // output the version and document ids
        context.setParameter("Id", versionId);
        context.setParameter("ContentDocumentId", ownerId);

        // submit the result
        context.submit();
      }
    }
  }

  @Override
  public void processRow(DataRow row) throws AuthException {

    // check if we are in batch mode
    if (!batchMode) {
      if (!StringUtil.isEmpty(row.get("id"))) {
        linkDocumentId(context, settings, row.get("id"));
      }
    } else {
      // The batch insert is dispatched once, on the first row, using that row's XMLBatchContent;
      // later rows only add ids.
      if (!batchSent) {

        // set the batch flag now
        batchSent = true;

        // we need to submit the batch command
        settings.put("timeout", "0");
        settings.put("objectname", "ContentVersion");
        settings.put("XMLBatchContent", row.get("XMLBatchContent"));

        // here we're using the dispatcher to execute the sub command
        RequestDispatcher dispatcher = (RequestDispatcher) context;
        dispatcher.dispatch(new InsertCommand(), settings, this);

      }

      if (!StringUtil.isEmpty(row.get("id"))) {
        if (pendingIds.length()>0) {
          pendingIds.append(",");
        }
        pendingIds.append("'" + escapeSoqlLiteral(row.get("id")) + "'");
        // keeps the upload order, which pairs each document with its objectId
        documentIds.put(row.get("id"), null);
      }
    }
  }

  private void linkBatchDocuments(CommandContext context, DataRow settings) throws AuthException {

    DataRow batchData = context.newRow();

    StringUtil.copyFields(settings, batchData, false);

    int i = 0;

    ArrayList links = new ArrayList<>();

    for (String versionId : StringUtil.keysOf(documentIds)) {

      String ownerId = documentIds.get(versionId);

      addRow(links, "Contentdocumentid", ownerId, i);
      // Links pair each document with the objectId at the same index, in upload order; a single
      // objectId serves every document.
      addRow(links, "Linkedentityid", batchData.getAt("objectId", (batchData.getCount("objectId") > i) ? i : 0), i);
      addRow(links, "Sharetype", "I", i);

      i++;
    }

    batchData.put("XMLBatchContent", buildSObjectsXml(links, "ContentDocumentLink"));
    batchData.put("objectname", "ContentDocumentLink");
    batchData.put("timeout", "0");

    // execute the sub command
    DataRow[] linkedDocuments = context.runCommand(new InsertCommand(), batchData);
    // An empty insert result is treated as a failure.
    if (linkedDocuments.length != 0) {
      for (int j=0; j<linkedDocuments.length; j++) {
        context.setParameter("Id", linkedDocuments[j].get("id"));
        // submit the link id
        context.submit();
      }
    } else {
      throw new UserInputException("Unexpected error. Could not create the documentLink. Please make sure you specified correct inputs, otherwise contact our support team.");
    }

  }

  @Override
  public String getCommandName() {
    return null;
  }

  private static String escapeSoqlLiteral(String value) {
    if (value == null) {
      return null;
    }
    // Backslashes are escaped before quotes so the backslash added for a quote is not doubled: a'b
    // becomes a\'b.
    return value.replace("\\", "\\\\").replace("'", "\\'");
  }
}
