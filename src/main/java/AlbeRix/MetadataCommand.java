/*
 * Runs one Metadata API operation chosen by the action given at construction: cache clearing,
 * deploy, deploy details, retrieve, schema script creation, or otherwise a table create, alter or
 * drop. Each request is SOAP XML built as text with escaped values and posted by send; deploy and
 * retrieve start an asynchronous job and poll its status until done. Results leave through context
 * outputs and committed rows, and each table change clears the object's described metadata
 * afterwards. send and write are static, and write is also called by LicenseInstaller.
 */
package AlbeRix;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The Metadata API ops of the scripts: CREATE / ALTER / DROP TABLE of SYS_TABLES (a CustomObject
 * and the CustomField payloads of BaseCommand), MetadataDeploy, MetadataDeployDetails,
 * MetadataRetrieve, and the clearing of the connection's metadata cache.
 */
public class MetadataCommand extends BaseCommand implements BatchAware
{
  /**
   * Namespace of every request element and of the session header.
   */
  static final String NS = "http://soap.sforce.com/2006/04/metadata";
  /**
   * Each name is both the input read and the DeployOptions element written, in this order; an
   * option with no input values adds nothing.
   */
  private static final String[] DEPLOY_OPTIONS = { "allowMissingFiles", "autoUpdatePackage", "ignoreWarnings",
    "rollbackOnError", "runAllTests", "runTests", "singlePackage", "testLevel" };
  /**
   * Output names; each is read from the result element whose name has a lowercased first letter,
   * so NumberComponentErrors reads numberComponentErrors.
   */
  private static final String[] DEPLOY_OUTPUTS = { "Success", "Status", "IgnoreWarnings", "NumberComponentErrors",
    "numberComponentsDeployed", "numberComponentsTotal", "numberTestErrors", "numberTestsCompleted", "numberTestsTotal" };
  private final String action;

  public MetadataCommand(String action)
  {
    this.action = action;
  }

  @Override
  public void execute(CommandContext context) throws AuthException
  {
    // Stored first because deploy, retrieve, changeTable and the other helpers read this.context
    // rather than the parameter.
    this.context = context;
    if (this.action.equals("ClearMetadataCache"))
      clearCache(context, context.getInput("Name"));
    else if (this.action.equals("Deploy"))
      deploy();
    else if (this.action.equals("DeployDetails"))
      deployDetails();
    else if (this.action.equals("Retrieve"))
      retrieve();
    else if (this.action.equals("CreateSchema"))
      createSchema();
    else
    {
      // Only this branch runs setup, immediately before changeTable reads this.query and
      // this.retrieveQuery.
      setup(context);
      changeTable();
    }
  }

  /** Forgets the described objects (all of them when name is empty), so the next use describes them again. */
  static void clearCache(CommandContext context, String name)
  {
    ConnectionConfig conn = (ConnectionConfig) context.getAttribute("connection");
    // The name is lowercased into the key, so Invoice__c and invoice__c clear the same entry.
    conn.getSharedState().clear(FieldUtils.DESCRIBE_KEY + (StringUtil.isEmpty(name) ? "" : name.toLowerCase()));
  }

  private void changeTable() throws AuthException
  {
    String object = this.query.getTarget().getTableName();
    // A name without the custom-object suffix gets it, e.g. Invoice becomes Invoice__c.
    if (!StringUtil.endsWith(object, "__c", false))
      object += "__c";
    if (this.action.equals("DropTable"))
      send(this.context, "<deleteMetadata xmlns=\"" + NS + "\"><type>CustomObject</type><fullNames>"
        + StringUtil.escapeXml(object) + "</fullNames></deleteMetadata>", "deleteMetadata");
    else if (this.action.equals("CreateTable"))
    {
      // Drops the last three characters, the suffix ensured above: Invoice__c gives the label
      // Invoice, plural Invoices and name field Invoice Name.
      String label = StringUtil.escapeXml(object.substring(0, object.length() - 3));
      send(this.context, "<createMetadata xmlns=\"" + NS + "\"><metadata xsi:type=\"CustomObject\"><fullName>"
        + StringUtil.escapeXml(object) + "</fullName><label>" + label + "</label><pluralLabel>" + label
        + "s</pluralLabel><nameField><label>" + label + " Name</label><type>Text</type></nameField>"
        + "<deploymentStatus>Deployed</deploymentStatus><sharingModel>ReadWrite</sharingModel></metadata></createMetadata>",
        "createMetadata");
      // Fields go in a second call, after the object's own createMetadata.
      addFields(object, this.retrieveQuery.getCreateTableColumns());
    }
    else if (this.retrieveQuery.getAlterTableInfo().getAction().equals("ADD"))
      addFields(object, this.retrieveQuery.getAlterTableColumns());
    else
    {
      // Any ALTER action other than ADD deletes the listed columns as CustomFields in one
      // deleteMetadata call.
      StringBuilder xml = new StringBuilder("<deleteMetadata xmlns=\"" + NS + "\"><type>CustomField</type>");
      for (ColumnDefinition column : this.retrieveQuery.getAlterTableColumns())
      {
        // Field full names are object.column with the suffix added if absent: column Amount of
        // Invoice__c becomes Invoice__c.Amount__c.
        String name = object + "." + column.name;
        xml.append("<fullNames>").append(StringUtil.escapeXml(StringUtil.endsWith(name, "__c", false) ? name : name + "__c"))
          .append("</fullNames>");
      }
      send(this.context, xml.append("</deleteMetadata>").toString(), "deleteMetadata");
    }
    // Runs after drop, create and alter alike, so the next use describes the object anew.
    clearCache(this.context, object);
  }

  /** The columns as custom fields of the object; the nullable ones are made editable for the Admin profile. */
  private void addFields(String object, ExpressionList<ColumnDefinition> columns) throws AuthException
  {
    // Copies each column definition field by field into a CustomFieldDef, keeping the column
    // order.
    ExpressionList<CustomFieldDef> fields = new ExpressionList<CustomFieldDef>();
    for (ColumnDefinition column : columns)
    {
      CustomFieldDef field = new CustomFieldDef();
      field.name = column.name;
      field.dataType = column.dataType;
      field.length = column.length;
      field.scale = column.scale;
      field.defaultValue = column.defaultValue;
      field.nullable = column.nullable;
      field.primaryKey = column.primaryKey;
      fields.add(field);
    }
    // Handed empty to buildCreateMetadata and read afterwards; the profile update is sent only
    // when it then holds names.
    ArrayList<String> nullable = new ArrayList<String>();
    send(this.context, buildCreateMetadata(fields, object, nullable), "createMetadata");
    if (!nullable.isEmpty())
      send(this.context, buildUpdateProfile(nullable), "updateMetadata");
  }

  private void deploy() throws AuthException
  {
    // The package zip from FullPath is sent inline as base-64 in ZipFile.
    StringBuilder xml = new StringBuilder("<deploy xmlns=\"" + NS + "\"><ZipFile>")
      .append(StringUtil.toBase64(FileContents.readFile(this.context, this.context.getInput("FullPath"), 2)))
      .append("</ZipFile><DeployOptions>");
    for (String option : DEPLOY_OPTIONS)
      appendInputs(xml, option, option);
    xml.append("</DeployOptions></deploy>");
    // The deploy call returns the job id; its status is polled without details, and the id is then
    // given out as JobId, the input deployDetails reads.
    String id = text(send(this.context, xml.toString(), "deploy"), "id");
    Element result = poll("<checkDeployStatus xmlns=\"" + NS + "\"><asyncProcessId>" + StringUtil.escapeXml(id)
      + "</asyncProcessId><includeDetails>false</includeDetails></checkDeployStatus>", "checkDeployStatus");
    this.context.setOutput("JobId", id);
    for (String name : DEPLOY_OUTPUTS)
      this.context.setOutput(name, text(result, Character.toLowerCase(name.charAt(0)) + name.substring(1)));
    this.context.commitRow();
  }

  /** One row per component of the deploy, with the test totals. */
  private void deployDetails() throws AuthException
  {
    Element result = send(this.context, "<checkDeployStatus xmlns=\"" + NS + "\"><asyncProcessId>"
      + StringUtil.escapeXml(this.context.getInput("JobId")) + "</asyncProcessId><includeDetails>true</includeDetails></checkDeployStatus>",
      "checkDeployStatus");
    // details may be absent, in which case the loop below starts at null and runs no times.
    Element details = SoapClient.child(result, "details");
    Element tests = SoapClient.child(details, "runTestResult");
    boolean any = false;
    for (Node c = (details == null) ? null : details.getFirstChild(); c != null; c = c.getNextSibling())
    {
      String kind = XPathReader.localName(c);
      // Only componentSuccesses and componentFailures children make rows; each element child
      // becomes an output named after both, e.g. fileName under componentFailures gives
      // ComponentFailures_fileName.
      if (!kind.equals("componentSuccesses") && !kind.equals("componentFailures"))
        continue;
      for (Node f = c.getFirstChild(); f != null; f = f.getNextSibling())
        if (f.getNodeType() == Node.ELEMENT_NODE)
          this.context.setOutput(Character.toUpperCase(kind.charAt(0)) + kind.substring(1) + "_" + XPathReader.localName(f), f.getTextContent());
      // Every component row also carries the test totals.
      commitTestRow(tests);
      any = true;
    }
    // With no components, one row of test totals is still committed.
    if (!any)
      commitTestRow(tests);
  }

  private void commitTestRow(Element tests) throws AuthException
  {
    this.context.setOutput("NumTestsRun", text(tests, "numTestsRun"));
    this.context.setOutput("NumFailures", text(tests, "numFailures"));
    this.context.setOutput("TotalTime", text(tests, "totalTime"));
    this.context.commitRow();
  }

  /** Retrieves the packages, files or manifest types (all custom objects by default) into a zip under DownloadLocation. */
  private void retrieve() throws AuthException
  {
    String url = SessionUtil.getMetadataServerUrl(this.context);
    // The API version is the path segment right after /m/ in the metadata server URL, up to the
    // next slash.
    String version = url.substring(url.indexOf("/m/") + 3);
    StringBuilder xml = new StringBuilder("<retrieve xmlns=\"" + NS + "\"><retrieveRequest><apiVersion>")
      .append(version.substring(0, version.indexOf('/'))).append("</apiVersion>");
    appendInputs(xml, "PackageNames", "packageNames");
    appendInputs(xml, "SinglePackage", "singlePackage");
    appendInputs(xml, "SpecificFiles", "specificFiles");
    // An unpackaged block is built only when no PackageNames were given.
    if (this.context.getInputCount("PackageNames") == 0)
    {
      xml.append("<unpackaged>");
      String manifest = this.context.getInput("ManifestLocation");
      // Without a manifest, every custom object is retrieved through the * wildcard.
      if (StringUtil.isEmpty(manifest))
        xml.append("<types><members>*</members><name>CustomObject</name></types>");
      else
      {
        // Each types element of the manifest is copied; its element children are written again
        // under their local names with escaped text, so namespace prefixes are dropped.
        Document doc = SoapClient.read(new String(FileContents.readFile(this.context, manifest, 2), java.nio.charset.StandardCharsets.UTF_8));
        for (Node t = doc.getDocumentElement().getFirstChild(); t != null; t = t.getNextSibling())
        {
          if (!"types".equals(XPathReader.localName(t)))
            continue;
          xml.append("<types>");
          for (Node m = t.getFirstChild(); m != null; m = m.getNextSibling())
            if (m.getNodeType() == Node.ELEMENT_NODE)
              xml.append('<').append(XPathReader.localName(m)).append('>').append(StringUtil.escapeXml(m.getTextContent()))
                .append("</").append(XPathReader.localName(m)).append('>');
          xml.append("</types>");
        }
      }
      xml.append("</unpackaged>");
    }
    String id = text(send(this.context, xml.append("</retrieveRequest></retrieve>").toString(), "retrieve"), "id");
    // Polled with includeZip, so the finished result carries the archive in zipFile.
    Element result = poll("<checkRetrieveStatus xmlns=\"" + NS + "\"><asyncProcessId>" + StringUtil.escapeXml(id)
      + "</asyncProcessId><includeZip>true</includeZip></checkRetrieveStatus>", "checkRetrieveStatus");
    // With no DownloadLocation the working directory is used; the file is named after the job id,
    // as id.zip.
    String dir = StringUtil.firstNonEmpty(this.context.getInput("DownloadLocation"), System.getProperty("user.dir"));
    String path = StringUtil.joinPath(dir, id + ".zip");
    // The MIME decoder skips line breaks inside the base-64 text.
    write(this.context, path, java.util.Base64.getMimeDecoder().decode(text(result, "zipFile")));
    this.context.setOutput("Success", text(result, "success"));
    this.context.setOutput("FullPath", path);
    this.context.commitRow();
  }

  /**
   * The schema script of the table, as the scripts of SalesforceSchemas are written: its columns,
   * and the SYS_DATA ops for each method. It goes to FileName, or to FileData as base-64 when
   * WriteToFile is false.
   */
  private void createSchema() throws AuthException
  {
    String table = this.context.getInput("TableName");
    StringUtil.requireNonEmpty(table, "The input 'TableName' is required.");
    ColumnSet columns = FieldUtils.describeObject(this.context, table, false);
    // The internal attribute of the described object, when set, names the script; otherwise the
    // TableName input does.
    String name = StringUtil.escapeXml(StringUtil.firstNonEmpty(columns.getAttribute("internal"), table));
    StringBuilder rsd = new StringBuilder("<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\"><rsb:info title=\"")
      .append(name).append("\" desc=\"").append(StringUtil.escapeXml(StringUtil.firstNonEmpty(this.context.getInput("TableDescription"),
      "The Salesforce object " + name + "."))).append("\">");
    // the pseudo columns are inputs
    for (ColumnMeta c : columns.getColumns())
      rsd.append("true".equalsIgnoreCase(c.getAttribute("IsPseudoColumn")) ? "<input" : "<attr").append(" name=\"")
        .append(StringUtil.escapeXml(c.getName())).append("\" xs:type=\"").append(TypeMapper.toSoqlType(c.getType()))
        .append("\" key=\"").append(c.isKey()).append("\" readonly=\"").append(c.isReadOnly()).append("\" columnsize=\"").append(c.getSize())
        .append("\" desc=\"").append(StringUtil.escapeXml(StringUtil.firstNonEmpty(c.getDescription(), c.getName()))).append("\" />");
    rsd.append("</rsb:info><rsb:set attr=\"Table\" value=\"").append(name).append("\" />");
    // Pairs of HTTP method and op: the loop steps by two, so GET maps to salesforceadoSelect, POST
    // to salesforceadoAdd, MERGE to salesforceadoUpdate and DELETE to salesforceadoDelete.
    String[] methods = { "GET", "salesforceadoSelect", "POST", "salesforceadoAdd", "MERGE", "salesforceadoUpdate", "DELETE", "salesforceadoDelete" };
    for (int i = 0; i < methods.length; i += 2)
      rsd.append("<rsb:script method=\"").append(methods[i]).append("\"><rsb:push op=\"").append(methods[i + 1]).append("\" /></rsb:script>");
    byte[] bytes = rsd.append("</rsb:script>").toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
    // Result is Success on both paths; when writing to a file, SchemaFile echoes the FileName
    // path.
    if (StringUtil.toBoolean(this.context.getInput("WriteToFile"), true))
    {
      String path = this.context.getInput("FileName");
      write(this.context, path, bytes);
      this.context.setOutput("SchemaFile", path);
    }
    else
      this.context.setOutput("FileData", StringUtil.toBase64(bytes));
    this.context.setOutput("Result", "Success");
    this.context.commitRow();
  }

  /**
   * Opens the path through FileContents, writes every byte, closes the stream, and turns an I/O
   * failure into an AuthException with code 500 naming the path.
   */
  static void write(CommandContext context, String path, byte[] bytes) throws AuthException
  {
    OutputStream out = FileContents.openOutputStream(context, path, 2);
    try
    {
      out.write(bytes);
      out.close();
    }
    catch (IOException ex)
    {
      throw new AuthException("500", "Could not write the file '" + path + "': " + ex.getMessage(), ex);
    }
  }

  /** Each value of the input as an element of that name. */
  private void appendInputs(StringBuilder xml, String input, String element)
  {
    // An input with no values adds nothing; each value is XML-escaped.
    for (int i = 0; i < this.context.getInputCount(input); i++)
      xml.append('<').append(element).append('>').append(StringUtil.escapeXml(this.context.getInputValue(input, i)))
        .append("</").append(element).append('>');
  }

  /** Repeats the status call until the job is done. */
  private Element poll(String request, String op) throws AuthException
  {
    // Asks again every second; the loop ends only when done is exactly "true", when send throws,
    // or when the wait is interrupted.
    while (true)
    {
      Element result = send(this.context, request, op);
      if ("true".equals(text(result, "done")))
        return result;
      try
      {
        Thread.sleep(1000);
      }
      catch (InterruptedException ex)
      {
        throw new AuthException("500", "The wait for the metadata job was interrupted.", ex);
      }
    }
  }

  /** Posts the Metadata API call of the session; the result of its answer, or the fault as an error. */
  static Element send(CommandContext context, String body, String op) throws AuthException
  {
    SoapRequestWriter writer = new SoapRequestWriter(context);
    // The header is a template whose {0} slot is where the session id goes.
    writer.setSessionHeader("<SessionHeader xmlns=\"" + NS + "\"><sessionId>{0}</sessionId></SessionHeader>");
    writer.writeSoapBody(body);
    // Posted to the session's metadata server URL; op names the call whose answer
    // FieldDescribeCommand.call returns.
    return FieldDescribeCommand.call(context, SessionUtil.getMetadataServerUrl(context), writer.endRequest(), op);
  }

  static String text(Element parent, String name)
  {
    return FieldDescribeCommand.childText(parent, name);
  }
}
