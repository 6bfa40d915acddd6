/*
 * Turns a parsed SQL statement and the connection's settings into calls against a remote record
 * API, and holds the helpers its command subclasses share. setup must run first: it fills
 * connection, query, session and a settings row that later methods both read and change before
 * passing it to every executed operation. executeDml sends the rows of a registry table as SOAP
 * bodies of up to 200 records through runBulkDml. executeBulkDml streams those rows as XML or CSV
 * batches into one Bulk API job, keeps several batches in flight, and then writes batch or
 * per-record outcomes to the registry's result table. Other members build custom-field metadata
 * XML, map display names to internal names, and tie a bulk query job to a state-store iterator.
 */
package AlbeRix;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Most methods read connection, query or settings without null checks, so setup(context) has to
 * run before any other instance method.
 */
public class BaseCommand {
  /**
   * Cleared before each operation runs. createBulkJob reads its first element as the created job
   * record, so executing an operation is expected to append its result records here.
   */
  protected Vector batchResults = new Vector();
  protected CommandContext context = null;
  protected DataRow settings = null;
  /**
   * Passed to CreateBatchCommand and to formatValue for ZIP content types. formatValue appends
   * binary attachments to it, either as file paths or as "name||base64" entries.
   */
  protected ArrayList<String> columnNames = new ArrayList<String>();
  protected SessionHolder query = null;
  protected ConnectionConfig connection = null;
  protected QueryMetadata retrieveQuery = null;
  /**
   * Handle of the running bulk query. startBulkQuery or restoreIterator sets it, and
   * fetchNextBatch and closeIterator use it.
   */
  protected BatchHandle queryJob;
  protected String connectionObject = null;
  protected boolean stripCustomSuffix = false;
  protected boolean useDisplayNames = false;
  /**
   * True when either stripcustomsuffix or usedisplaynames is on. It gates every lookup of internal
   * object and field names in this class.
   */
  protected boolean hasNameMapping = false;
  protected boolean aggregateCompoundFields;
  protected Session session;
  /**
   * Set by executeBulkDml before its one retry after an InvalidJobState failure, so a second
   * failure of that kind is rethrown instead of retried again.
   */
  protected boolean retried = false;

  protected void setup(CommandContext context) throws AuthException
  {
    this.context = context;

    // The connection service is read first because the connection object name, the session and the
    // passthrough flag all come from it.
    this.connection = ((ConnectionConfig)context.getService("connection"));
    this.connectionObject = this.connection.getProperty("connectionobject");
    this.session = this.connection.getSession();
    this.query = ((SessionHolder)this.context.getService("query"));
    ExecutionContext statement = (ExecutionContext)context.getService("statement");

    boolean statementPassthrough = false;
    if (statement != null)
      statementPassthrough = statement.isPassthrough();
    boolean queryPassthrough = StringUtil.isTrue(this.connection.getProperty("QueryPassthrough"), false);

    // Passthrough from either the connection property or the statement turns off query resolution.
    // In that case retrieveQuery stays null and query is used exactly as given.
    if ((queryPassthrough) || (statementPassthrough)) {
      queryPassthrough = true;
    }
    if ((this.query != null) && (!queryPassthrough)) {
      if ((this.query.getType() == OperationType.SELECT) && 
        (this.query.getSelect().needsResolve())) {
        // resolveQuery swallows its own errors and returns the input, so a failed resolution
        // leaves query unchanged rather than failing setup.
        this.query = resolveQuery(this.query);
      }

      this.retrieveQuery = new QueryMetadata(this.connection, this.query.getTable(), false);
    }

    // Everything this class later puts (soapbody, jobid, ObjectName and so on) goes into this row,
    // which starts from the context's settings and is then configured by SessionLoader.
    this.settings = context.newSettings();

    StringUtil.copySettings(context.getSettings(), this.settings, false);
    SessionLoader.configure(context, this.settings);

    this.stripCustomSuffix = StringUtil.toBoolean(this.settings.get("stripcustomsuffix"), false);
    this.useDisplayNames = StringUtil.toBoolean(this.settings.get("usedisplaynames"), false);
    this.hasNameMapping = ((this.stripCustomSuffix) || (this.useDisplayNames));

    this.aggregateCompoundFields = StringUtil.toBoolean(this.settings.get("aggregatecompoundfields"), false);

    // PushTableNameAs names a settings key. When it is set, TableName is not, and the statement is
    // not passthrough, the table's TableName property is stored under that key. For example,
    // PushTableNameAs=ObjName gives settings["ObjName"] = TableName of the table expression.
    if (!StringUtil.isNullOrEmpty(this.settings.get("PushTableNameAs")))
    {
      String as = this.settings.get("PushTableNameAs");

      if ((this.query != null) && (!queryPassthrough)) {
        Expression exp = this.query.getTable() != null ? this.query.getTable().getExpression() : null;
        if (StringUtil.isNullOrEmpty(this.settings.get("TableName"))) {
          this.settings.put(as, SchemaHelper.resolveProperty((ConditionExpression)exp, "TableName"));
        }
      }
    }
  }

  /**
   * Checks the sf_type attribute, ignoring case, for "id" or "reference". A null column yields
   * false.
   */
  public static boolean isIdOrReference(ColumnMeta attribute) {
    if (attribute == null) {
      return false;
    }
    return (StringUtil.equalsIgnoreCase(attribute.getAttribute("sf_type"), "id")) || (StringUtil.equalsIgnoreCase(attribute.getAttribute("sf_type"), "reference"));
  }

  /**
   * Each call returns a new command for an exact, case-sensitive operation name. Both
   * salesforceAuth and salesforceRefreshSession map to SamlBuilder. Any other name throws an
   * AuthException saying it has not been mapped.
   */
  public static BatchAware createOperation(String opName)
    throws AuthException
  {
    Object operation = null;

    if (opName.equals("salesforceQuery"))
    {
      operation = new FetchCommand();
    }
    else if (opName.equals("salesforceQueryMore"))
    {
      operation = new QueryMoreCommand();
    }
    else if (opName.equals("salesforceUpdateRow"))
    {
      operation = new UpdateRowCommand();
    }
    else if (opName.equals("salesforceDeleteRow"))
    {
      operation = new DeleteRowCommand();
    }
    else if (opName.equals("salesforceAddRow"))
    {
      operation = new InsertCommand();
    }
    else if (opName.equals("salesforceUpsertRow"))
    {
      operation = new UpsertCommand();
    }
    else if (opName.equals("salesforceGetUserInfo"))
    {
      operation = new UserInfoLogin();
    }
    else if (opName.equals("salesforceAuth"))
    {
      operation = new SamlBuilder();
    }
    else if (opName.equals("salesforceGetUserAuthorizationURL"))
    {
      operation = new GetUserAuthUrlCommand();
    }
    else if (opName.equals("salesforceAbortJob"))
    {
      operation = new AbortJobCommand();
    }
    else if (opName.equals("salesforceCloseJob"))
    {
      operation = new CloseJobCommand();
    }
    else if (opName.equals("salesforceCloseJobV2"))
    {
      operation = new CloseJobV2Command();
    }
    else if (opName.equals("salesforceDeleteJobV2"))
    {
      operation = new IngestJobDeleter();
    }
    else if (opName.equals("salesforceCreateBatch"))
    {
      operation = new CreateBatchCommand();
    }
    else if (opName.equals("salesforceCreateJob"))
    {
      operation = new CreateJobCommand();
    }
    else if (opName.equals("salesforceCreateJobV2"))
    {
      operation = new CreateJobV2Command();
    }
    else if (opName.equals("salesforceUploadJobDataV2"))
    {
      operation = new UploadJobDataV2Command();
    }
    else if (opName.equals("salesforceJobRecordResultsV2"))
    {
      operation = new IngestResultsAction();
    }
    else if (opName.equals("salesforceGetBatch"))
    {
      operation = new GetBatchCommand();
    }
    else if (opName.equals("salesforceGetBatchResults"))
    {
      operation = new GetBatchResultsCall();
    }
    else if (opName.equals("salesforceGetJob"))
    {
      operation = new JobStatusCommand();
    }
    else if (opName.equals("salesforceGetJobInfoV2"))
    {
      operation = new GetJobCommand();
    }
    else if (opName.equals("salesforceCreateCustomField"))
    {
      operation = new CreateCustomFieldCommand();
    }
    else if (opName.equals("salesforceQueryResultsV2"))
    {
      operation = new QueryResultsV2Command();
    }
    else if (opName.equals("salesforceRefreshSession"))
    {
      operation = new SamlBuilder();
    }
    else if (opName.equals("salesforceDescribeObject"))
    {
      operation = new DescribeObjectCommand();
    }
    else if (opName.equals("salesforceGetJobBatchIds"))
    {
      operation = new GetJobBatchIdsCommand();
    }
    else if (opName.equals("salesforceConvertLead"))
    {
      operation = new ConvertLeadCommand();
    }
    else if (opName.equals("salesforceGetDeleted"))
    {
      operation = new GetDeletedCommand();
    }
    else if (opName.equals("salesforceGetUpdated"))
    {
      operation = new GetUpdatedCommand();
    }
    else if (opName.equals("salesforceUploadDocument"))
    {
      operation = new AttachmentUploader();
    }
    else if (opName.equals("salesforceMerge"))
    {
      operation = new MergeCall();
    }
    else if (opName.equals("salesforceUndelete"))
    {
      operation = new UndeleteCommand();
    }
    else if (opName.equals("salesforceGetLimitInfo"))
    {
      operation = new GetLimitInfoCommand();
    }
    else if (opName.equals("salesforceGetPolymorphicColumnsRelations"))
    {
      operation = new GetPolymorphicRelationsCommand();
    }
    else if (opName.equals("salesforceadoQueryBatch"))
    {
      operation = new AdoQueryBatchCommand();
    } else {
      throw new AuthException("operation", "The operation [" + opName + "] has not been mapped.");
    }
    return (BatchAware)operation;
  }

  /**
   * Normalizes a setting to the literal text "true" or "false". A missing value takes
   * defaultValue.
   */
  public static String toBoolString(DataRow settings, String property, boolean defaultValue)
    throws AuthException
  {
    return StringUtil.toBoolean(settings.get(property), defaultValue) ? 
      "true" : "false";
  }

  /**
   * A BulkQueryReader is not run inline. It is submitted as a background job and the first page is
   * requested with size 0, which requestPage sends as 1. Every other operation runs synchronously
   * with the current settings, and content is passed on only when it is not null.
   */
  public void execute(BatchAware operation, ContentAware content)
    throws AuthException
  {
    if ((operation instanceof BulkQueryReader)) {
      startBulkQuery(operation);
      requestPage(0);
    } else if (content == null) {
      this.context.execute(operation, this.settings);
    } else {
      this.context.execute(operation, this.settings, content);
    }
  }

  /**
   * Copies each relation field of the query's table into settings under the key "new:" + column,
   * with its expression as the value.
   */
  protected void addNewFieldsFromQuery()
    throws AuthException
  {
    QueryMetadata retrieveBuilder = new QueryMetadata(this.connection, this.query.getTable(), false);
    Hashtable map = retrieveBuilder.getRelationFields();
    Enumeration keys = map.keys();

    while (keys.hasMoreElements()) {
      String column = (String)keys.nextElement();
      String exp = (String)map.get(column);
      this.settings.put("new:" + column, exp);
    }
  }

  /**
   * For each polymorphic field, removes its three "new:" keys (the column, its Type and its
   * ExternalFieldName) and sets the four polymorphic* settings. Those settings are overwritten on
   * every pass, so afterwards they hold the last field's values.
   */
  protected void addPolymorphicFields()
    throws AuthException
  {
    QueryMetadata retrieveBuilder = new QueryMetadata(this.connection, this.query.getTable(), false);
    for (PolymorphicRelation pField : retrieveBuilder.getPolymorphicFields()) {
      this.settings.remove("new:" + pField.columnName);
      this.settings.remove("new:" + pField.columnName + "Type");
      this.settings.remove("new:" + pField.columnName + "ExternalFieldName");
      this.settings.set("polymorphicRelationshipName", pField.relationshipName);
      this.settings.set("polymorphicFieldValue", pField.value);
      this.settings.set("polymorphicFieldType", pField.typeValue);
      this.settings.set("polymorphicExternalFieldName", pField.externalFieldValue);
    }
  }

  /**
   * Returns false without sending anything when the statement is not an insert, delete, update or
   * upsert, or has no target table. Otherwise it sends the rows and returns true.
   */
  public boolean executeDml(String OperationName, ContentAware content) throws AuthException {
    boolean processed = false;

    OperationType op = getDmlType();
    String object = getDmlTarget();
    if ((op != OperationType.UNKNOWN) && (!StringUtil.isNullOrEmpty(object))) {
      // an INSERT that carries an external id column is sent as an upsert
      if ((op == OperationType.INSERT) && (this.query.getSql().toLowerCase().contains("[externalidcolumn]"))) {
        OperationName = "salesforceUpsertRow";
        op = OperationType.UPSERT;
      }
      runBulkDml(object, op, OperationName, content);
      processed = true;
    }
    return processed;
  }

  /**
   * action is used in error text and in the update/delete checks. actionVerb names the SOAP
   * element that wraps each batch, for example create for INSERT.
   */
  public void runBulkDml(String object, OperationType type, String OperationName, ContentAware content) throws AuthException {
    String action = "";
    String actionVerb = "";

    if (type == OperationType.INSERT) {
      action = "insert";
      actionVerb = "create";
    } else if (type == OperationType.UPDATE) {
      action = "update";
      actionVerb = "update";
    } else if (type == OperationType.UPSERT) {
      action = "upsert";
      actionVerb = "upsert";
    } else if (type == OperationType.DELETE) {
      action = "delete";
      actionVerb = "delete";
    }
    ConnectionConfig conn = this.connection;
    RowReader table = null;
    ParamRegistry reg = conn.getRegistry();
    try {
      // Rows come from the registry reader opened on the table part of the target name. Any
      // failure to open it becomes an AuthException carrying the described cause.
      table = reg.openReader(TableRef.parse(object).getName());
    }
    catch (Exception ex) {
      throw new AuthException("", StringUtil.describe(ex));
    }
    boolean allornone = StringUtil.toBoolean(this.connection.getProperty("allornone"), false);
    // 200 is a hard cap. batchsize can only lower it: 50 gives 50 rows per call, while 500, 0 or a
    // negative value all keep 200.
    int maxRows = 200;

    if (!StringUtil.isNullOrEmpty(this.connection.getProperty("batchsize"))) {
      int batchSize = StringUtil.parseInt(this.connection.getProperty("batchsize"));
      if ((batchSize > 0) && (batchSize < 200)) {
        maxRows = batchSize;
      }
    }
    int batchRows = 0;

    // Under AllOrNone, SOAP errors are raised instead of collected, so one failing record fails
    // the call.
    this.settings.put("throwsoaperrors", (allornone + "").toLowerCase());

    // Results are cleared and the operation is created before the empty-table check. An unknown
    // operation name therefore throws even when there are no rows.
    this.batchResults.clear();
    BatchAware operation = createOperation(OperationName);

    if (table.size() <= 0) {
      return;
    }

    boolean addEmptyId = false;
    String extField = "";
    ColumnMapping mapping = new ColumnMapping(table, this.query, this.connection);
    StringBuilder sb = new StringBuilder();
    StringBuilder toolingFields = new StringBuilder();

    String objectname = resolveObjectName(this.hasNameMapping, this.connection, this.query.getTable().getName());
    String idName = getIdColumnName(this.hasNameMapping, this.connection, this.query.getTable().getName());
    String namespace = SessionUtil.toolingNamespace(StringUtil.toBoolean(this.connection.getProperty("usetoolingapi"), false));

    boolean wroteExtIdName = false;
    while (table.next()) {
      // The check depends only on table.size(), so with more than 200 rows it throws on the first
      // row, before any batch is sent.
      if ((allornone) && (table.size() > 200))
      {
        throw new UserInputException("The AllOrNone connection property cannot be used when " + action + "ing more than 200 records at a time. Please set AllOrNone to false.");
      }
      // The external id field is read from the first row only, because extField is no longer empty
      // afterwards. An empty value means "id" and sets addEmptyId, so empty Id cells are later
      // left out rather than sent as fieldsToNull.
      if (type == OperationType.UPSERT)
      {
        if (extField.equals("")) {
          int col = table.indexOf("externalidcolumn");

          String val = null;
          try {
            val = table.getValue(col);
          } catch (Exception ex) {
            throw new AuthException("BulkRowsManger", StringUtil.messageOf(ex), ex);
          }

          if (StringUtil.isNullOrEmpty(val)) {
            addEmptyId = true;
            extField = "id";
          } else {
            extField = val;
          }
        }
      }
      // toolingFields is emptied after each send, so this writes the opening verb element at the
      // start of every batch.
      if (toolingFields.length() == 0) {
        toolingFields.append("<" + actionVerb + " xmlns=\"" + namespace + "\">");
      }

      // Update and delete need a non-empty Id on every row. A missing one throws, but batches sent
      // before that row have already gone out.
      if ((action.equals("update")) || (action.equals("delete"))) {
        int col = table.indexOf(idName);
        String val = null;
        try {
          val = table.getValue(col);
        } catch (Exception ex) {
          throw new AuthException("BulkRowsManager", StringUtil.messageOf(ex), ex);
        }

        if (StringUtil.isNullOrEmpty(val)) {
          throw new AuthException("IdNotFound", "The Id column was not specified for all the rows to be updated or deleted.");
        }

      }

      // Deletes send only <ids> elements. Every other type sends full sObjects.
      if (type == OperationType.DELETE)
      {
        int col = table.indexOf(idName);
        String recordid = null;
        try {
          recordid = table.getValue(col);
        } catch (Exception ex) {
          throw new AuthException("BulkRowsManager", StringUtil.messageOf(ex), ex);
        }

        toolingFields.append("<ids>" + StringUtil.escapeXml(recordid) + "</ids>");
      }
      else {
        // externalIDFieldName is written once per batch, before its first sObject. "id" is written
        // as is, and any other field is mapped to its internal name when name mapping is on.
        if ((!wroteExtIdName) && (type == OperationType.UPSERT)) {
          if (!extField.equals(""))
          {
            toolingFields.append("<externalIDFieldName>" + (StringUtil.equalsIgnoreCase(extField, "id") ? extField : resolveFieldName(this.hasNameMapping, this.connection, object, extField)) + "</externalIDFieldName>");
            wroteExtIdName = true;
          }
        }
        appendSObjectXml(toolingFields, sb, objectname, table, type, mapping, addEmptyId);
      }

      batchRows++;

      // Full batch: close the element, send it, and reset for the next one. For example, 450 rows
      // with maxRows 200 are sent as 200, then 200, then 50 after the loop.
      if (batchRows == maxRows) {
        toolingFields.append("</" + actionVerb + ">");
        this.settings.put("soapbody", toolingFields.toString());
        execute(operation, content);

        toolingFields.setLength(0);
        batchRows = 0;
        wroteExtIdName = false;
      }

    }

    if (batchRows > 0) {
      toolingFields.append("</" + actionVerb + ">");
      this.settings.put("soapbody", toolingFields.toString());
      execute(operation, content);
    }
  }

  /**
   * Writes one sObjects element for the current row. Columns with neither field metadata nor a
   * relationship are skipped, as is externalidcolumn. Empty values are collected in fldsToNull and
   * written after all the values. fldsToNull is only scratch space and is reset on entry.
   */
  private static void appendSObjectXml(StringBuilder toolingFields, StringBuilder fldsToNull, String objectname, RowReader table, OperationType type, ColumnMapping mapping, boolean addEmptyId)
    throws AuthException
  {
    fldsToNull.setLength(0);
    toolingFields.append("<sObjects xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:type='ns:" + objectname + "' xmlns:ns='urn:sobject.enterprise.soap.sforce.com'>");

    for (int ii = 0; ii < mapping.sourceColumns.length; ii++) {
      ColumnMeta columnInfo = mapping.columns[ii];
      if (((columnInfo == null) && (mapping.relationships[ii] == null)) || (mapping.fieldNames[ii].equalsIgnoreCase("externalidcolumn")))
      {
        continue;
      }
      // A read-only non-key column, or a non-createable column on INSERT, fails the whole row.
      if (isNotWritable(columnInfo, type)) {
        throw ErrorFactory.create("500", "The column '{0}' is readonly or not createable.", new Object[] { columnInfo
          .getName() });
      }
      String val = null;
      try {
        val = table.getValue(mapping.readerIndexes[ii]);
      } catch (Exception ex) {
        throw new AuthException("BulkRowsManager", StringUtil.messageOf(ex), ex);
      }

      if (StringUtil.isNullOrEmpty(val)) {
        // Only an upsert row whose external id is "id" (addEmptyId) leaves an empty Id out. Every
        // other empty column is listed in fieldsToNull.
        if ((type != OperationType.UPSERT) || (!addEmptyId) || (!StringUtil.equalsIgnoreCase("id", mapping.fieldNames[ii])))
        {
          fldsToNull.append("<ns:fieldsToNull>" + mapping.fieldNames[ii] + "</ns:fieldsToNull>");
        }
      }
      else if ((mapping.relationships[ii] == null) && (columnInfo != null)) {
        // Plain fields pass through formatValue, which handles dates and times, and are
        // XML-escaped. Relationship values skip formatValue and are nested, so relationships[ii] =
        // {Account, ExtKey} gives <ns:Account><ExtKey>v</ExtKey></ns:Account>.
        toolingFields.append("<ns:" + mapping.fieldNames[ii] + ">" + StringUtil.escapeXml(formatValue(columnInfo, val, null)) + "</ns:" + mapping.fieldNames[ii] + ">");
      } else if (mapping.relationships[ii] != null) {
        toolingFields.append(StringUtil.format("<ns:{0}><{1}>{2}</{1}></ns:{0}>", new String[] { mapping.relationships[ii][0], mapping.relationships[ii][1], StringUtil.escapeXml(val) }));
      }

    }

    if (fldsToNull.length() > 0) {
      toolingFields.append(fldsToNull.toString());
    }
    toolingFields.append("</sObjects>");
  }

  /**
   * Writes one seven-value result row per returned record: success, status code, message, remark
   * or status code, 1/0, remark, and id. The remark comes from the operation name. Upsert decides
   * it per record from "created", which counts as created when absent. Unrecognized names leave it
   * null.
   */
  public void processResultRows(Vector rows, String OperationName)
    throws AuthException
  {
    ConnectionConfig conn = this.connection;
    ParamRegistry reg = conn.getRegistry();

    String addRemark = null;
    if (StringUtil.equalsIgnoreCase("salesforceAddRow", OperationName)) {
      addRemark = "CREATED";
    } else if (StringUtil.equalsIgnoreCase("salesforceUpdateRow", OperationName)) {
      addRemark = "UPDATED";
    } else if (StringUtil.equalsIgnoreCase("salesforceDeleteRow", OperationName)) {
      addRemark = "DELETED";
    }

    for (int ii = 0; ii < rows.size(); ii++) {
      Vector values = new Vector();

      Record row = (Record)rows.get(ii);

      if (StringUtil.equalsIgnoreCase("salesforceUpsertRow", OperationName)) {
        addRemark = StringUtil.toBoolean(row.get("created"), true) ? "CREATED" : "UPDATED";
      }

      boolean successful = StringUtil.toBoolean(row.get("success"), false);
      String id = row.get("id");

      values.add(successful ? "True" : "False");
      values.add(row.get("errors_statuscode"));
      values.add(row.get("errors_message"));
      if (successful)
        values.add(addRemark);
      else {
        values.add(row.get("errors_statuscode"));
      }
      values.add(successful ? "1" : "0");
      values.add(addRemark);
      values.add(id);
      try
      {
        reg.insertRow(ParamRegistry.RESULT_TABLE, values);
      } catch (Exception ex) {
        throw new AuthException("BulkRowsManager", StringUtil.messageOf(ex), ex);
      }
    }
  }

  /**
   * Each field's full name is object + "." + its lowercased name, with __c appended when missing.
   * For a name already ending in __c, the suffix is removed from fieldDef.name itself so the label
   * omits it. For example, object Acct and name Rank__c give Acct.rank__c with label Rank. Full
   * names of nullable fields are added to the caller's nullableFields list.
   */
  public String buildCreateMetadata(ExpressionList<CustomFieldDef> fields, String object, ArrayList<String> nullableFields) throws AuthException {
    StringBuilder xml = new StringBuilder();
    xml.append("<createMetadata xmlns=\"http://soap.sforce.com/2006/04/metadata\">");

    for (CustomFieldDef fieldDef : fields) {
      xml.append("<metadata xsi:type=\"CustomField\">");
      String fieldName = object + "." + fieldDef.name.toLowerCase();

      if (!StringUtil.endsWith(fieldName, "__c", false))
        fieldName = fieldName + "__c";
      else {
        fieldDef.name = fieldDef.name.substring(0, fieldDef.name.length() - 3);
      }
      if (fieldDef.nullable) {
        nullableFields.add(fieldName);
      }
      appendCustomField(fieldName, fieldDef, xml);
      xml.append("</metadata>");
    }

    xml.append("</createMetadata>");
    return xml.toString();
  }

  /**
   * Builds one updateMetadata body that grants read and edit on every named field to the profile
   * named Admin.
   */
  public String buildUpdateProfile(ArrayList<String> fieldnames) {
    StringBuilder xml = new StringBuilder();
    xml.append("<updateMetadata xmlns=\"http://soap.sforce.com/2006/04/metadata\">");
    xml.append("<metadata xsi:type=\"Profile\">");
    xml.append("<fullName>Admin</fullName>");

    for (String name : fieldnames) {
      xml.append("<fieldPermissions>");
      xml.append("<editable>true</editable>");
      xml.append("<field>" + name + "</field>");
      xml.append("<readable>true</readable>");
      xml.append("</fieldPermissions>");
    }

    xml.append("</metadata>");
    xml.append("</updateMetadata>");
    return xml.toString();
  }

  /**
   * Writes fullName, label and type, then optional elements that depend on the mapped type. The
   * primary-key check comes first, so a primary-key definition throws before any XML is written.
   */
  public void appendCustomField(String fullName, CustomFieldDef fieldDef, StringBuilder xml) throws AuthException {
    if (fieldDef.primaryKey) throw new AuthException("500", "You can not deifine a column as Primary Key for a custom object.Instead you can use the 'Id column autogenerated by Salesforce.");

    String dataType = null;
    try {
      dataType = mapFieldType(fieldDef);
    } catch (Exception ex) {
      throw new AuthException("500", StringUtil.messageOf(ex));
    }
    xml.append("<fullName>" + fullName + "</fullName>");
    xml.append("<label>" + fieldDef.name + "</label>");
    xml.append("<type>" + dataType + "</type>");

    // Long text areas always get 10 visible lines.
    if (StringUtil.equalsIgnoreCase(dataType, "LongTextArea")) {
      xml.append("<visibleLines>10</visibleLines>");
    }
    // A Checkbox without a default value throws. Every other type simply omits defaultValue.
    if (!StringUtil.isNullOrEmpty(fieldDef.defaultValue)) {
      xml.append("<defaultValue>" + fieldDef.defaultValue + "</defaultValue>");
    }
    else if (StringUtil.equalsIgnoreCase(dataType, "Checkbox")) {
      throw ErrorFactory.create("500", "Specifying the default value for the boolean custom fields is required by Salesforce. Field: {0}.", new Object[] { fieldDef.name });
    }

    if (!fieldDef.nullable) {
      xml.append("<required>true</required>");
    }
    if (fieldDef.primaryKey) {
      xml.append("<externalId>true</externalId>");
    }

    // Number takes precision from length (default 18) and scale from scale (default 0), so DECIMAL
    // with length 10 and scale 2 gives precision 10 and scale 2. Other types write an explicit
    // length, and Text without one gets 255.
    if (dataType.equals("Number")) {
      String precision = StringUtil.isNullOrEmpty(fieldDef.length) ? "18" : fieldDef.length;
      String scale = StringUtil.isNullOrEmpty(fieldDef.scale) ? "0" : fieldDef.scale;
      xml.append("<precision>" + precision + "</precision>");
      xml.append("<scale>" + scale + "</scale>");
    } else if (!StringUtil.isNullOrEmpty(fieldDef.length)) {
      xml.append("<length>" + fieldDef.length + "</length>");
    }
    else if (StringUtil.equalsIgnoreCase(dataType, "text")) {
      xml.append("<length>255</length>");
    }
  }

  /**
   * May change fieldDef: longtext and clob map to LongTextArea, and their length is set to 131072
   * when it is absent or not numeric (toInt gives -1). Other names go through their JDBC type.
   * VARCHAR with length above 255, for example 1000, becomes LongTextArea, and any unlisted type
   * falls back to Text.
   */
  public String mapFieldType(CustomFieldDef fieldDef) throws AuthException {
    String type = fieldDef.dataType;
    int length = StringUtil.toInt(fieldDef.length, -1);

    if ((StringUtil.equalsIgnoreCase(type, "longtext")) || (StringUtil.equalsIgnoreCase(type, "clob")))
    {
      if (length == -1) {
        fieldDef.length = "131072";
      }
      return "LongTextArea";
    }
    int jdbcType = TypeMapper.toJdbcType(type);
    switch (jdbcType) {
    case Types.TINYINT:
    case Types.BIGINT:
    case Types.NUMERIC:
    case Types.DECIMAL:
    case Types.INTEGER:
    case Types.SMALLINT:
    case Types.FLOAT:
    case Types.DOUBLE:
      return "Number";
    case Types.VARCHAR:
      if (length > 255)
        return "LongTextArea";
      return "Text";
    case Types.BOOLEAN:
      return "Checkbox";
    case Types.DATE:
      return "Date";
    case Types.TIME:
      return "Time";
    case Types.TIMESTAMP:
      return "DateTime";
    }

    return "Text";
  }

  /**
   * The batch is submitted on a single thread. With waitForBatch set, it blocks on waitFor(0) after
   * submission.
   */
  private BatchHandle createBatch(String jobId, String dmlXml, String contentType, String directory, int pageSize, String batchGroup, boolean waitForBatch) throws AuthException
  {
    // Batch arguments start from a copy of the current settings plus the job id, the payload under
    // "aggregate", the content type, the temporary directory and a logging id. The timeout comes
    // from the Timeout setting, default 60.
    DataRow batchArgs = this.context.newSettings();
    StringUtil.copySettings(this.settings, batchArgs, true);
    batchArgs.put("id", jobId);
    batchArgs.put("aggregate", dmlXml);
    batchArgs.put("contenttype", contentType);
    batchArgs.put("temporarydirectory", directory);
    batchArgs.put("loggingbatchid", batchGroup);
    int timeout = StringUtil.toInt(this.settings.get("Timeout"), 60);

    // The batch command shares columnNames, which formatValue filled with attachment entries while
    // the payload was built.
    BatchHandle job = this.context.submit(new CreateBatchCommand(this.columnNames), batchArgs);
    job.setPageSize(pageSize);
    job.setThreadCount(1);
    job.setTimeout(timeout);

    if (waitForBatch) {
      job.waitFor(0);
    }
    return job;
  }

  /**
   * Sets the job parameters in the shared settings and runs CreateJobCommand synchronously.
   * ObjectName and ExternalIdColumn are mapped to internal names, and ReuseJob is always "true".
   * The job id is the id of the first record in batchResults, and an empty list throws. The mode
   * is Serial only when BulkAPIConcurrencyMode equals serial ignoring case, otherwise Parallel.
   */
  private String createBulkJob(ConnectionConfig batchProperties, ContentAware statement, String object, String action, String contentType, String externalIdField) throws AuthException
  {
    String concurrencyMode = "Parallel";
    if ((!StringUtil.isNullOrEmpty(batchProperties.getProperty("BulkAPIConcurrencyMode"))) && 
      ("serial".equals(batchProperties.getProperty("BulkAPIConcurrencyMode").toLowerCase()))) {
      concurrencyMode = "Serial";
    }

    this.settings.put("ObjectName", resolveObjectName(this.hasNameMapping, this.connection, object));
    this.settings.put("Action", action);
    this.settings.put("ConcurrencyMode", concurrencyMode);
    this.settings.put("ContentType", contentType);
    this.settings.put("ExternalIdColumn", resolveFieldName(this.hasNameMapping, this.connection, object, externalIdField));
    this.settings.put("ReuseJob", "true");

    this.batchResults.clear();
    BatchAware job = new CreateJobCommand();
    execute(job, statement);

    if (this.batchResults.size() == 0) {
      throw new UserInputException("Unable to create a job for the batch!");
    }

    Record result = (Record)this.batchResults.elementAt(0);
    return result.get("id");
  }

  // Polls the running batches until one of them finishes, then stores its batch id.
  private void waitForAnyBatch(ArrayList<BatchHandle> jobs, ArrayList<String> batchIds)
    throws AuthException
  {
    // Scans every slot, waiting up to 10 on each live handle. The first one that finishes has its
    // result id stored at the same index in batchIds, and its slot is nulled and closed. Callers
    // call this only while available is above zero, which matches the number of non-null handles.
    do
    {
      for (int ii = 0; ii < jobs.size(); ii++) {
        BatchHandle job = jobs.get(ii);
        if (job != null) {
          if (!job.waitFor(10))
            continue;
          DataRow result = job.getResult();

          batchIds.set(ii, result.get("id"));
          jobs.set(ii, null);
          job.close();
          return;
        }

      }

    }
    while (true);
  }

  /**
   * Stores batch id, job id and table in Info#TEMP. With addResultRows it also inserts a
   * nine-value result row: "true", three nulls, the row count as text, batch id, job id, table and
   * a null id. Only non-AuthException errors are wrapped.
   */
  private void recordBatchInfo(String batchId, int rowCount, String jobId, String object, ParamRegistry reg, boolean addResultRows) throws AuthException
  {
    try
    {
      DataRow args = this.context.newSettings();
      args.put("batchid", batchId);
      args.put("jobid", jobId);
      args.put("TableName", object);
      reg.putRow("Info#TEMP", args);

      if (addResultRows) {
        Vector values = new Vector();

        values.add("true");
        values.add(null);
        values.add(null);
        values.add(null);
        values.add(rowCount + "");
        values.add(batchId);
        values.add(jobId);
        values.add(object);
        values.add(null);

        reg.insertRow(ParamRegistry.RESULT_TABLE, values);
      }
    } catch (AuthException ae) { throw ae; } catch (Exception ex)
    {
      throw new AuthException("Salesforce", StringUtil.messageOf(ex), ex);
    }
  }

  /**
   * For each batch, in order, records its Info#TEMP row, puts jobid, batchid and contenttype into
   * settings, and queries its per-record results. Each record whose success is "true", ignoring
   * case, adds one to the returned count. With useDisplayNames a tenth value, the id again, fills
   * the id column that executeBulkDml added to the registry schema.
   */
  private int recordBatchResults(ArrayList<String> batchIds, String jobId, String contentType, String object, ParamRegistry reg, boolean addResultRows)
    throws Exception
  {
    int affected = 0;

    for (String batchId : batchIds) {
      DataRow args = this.context.newSettings();
      args.put("batchid", batchId);
      args.put("jobid", jobId);
      args.put("TableName", object);

      reg.putRow("Info#TEMP", args);

      this.settings.put("jobid", jobId);
      this.settings.put("batchid", batchId);
      this.settings.put("contenttype", contentType);

      for (DataRow row : this.context.query(new GetBatchResultsCall(), this.settings))
      {
        Vector values = new Vector();

        boolean successful = StringUtil.equalsIgnoreCase(row.get("success"), "true");

        if (successful)
          affected++;
        if (addResultRows) {
          values.add(successful ? "true" : "false");
          values.add(successful ? "1" : "0");
          // The code column falls back to the error message when the status code is empty.
          values.add(StringUtil.coalesce(row.get("errors_statuscode"), row
            .get("errors_message")));
          values.add(row.get("errors_message"));
          values.add(successful ? "1" : "0");
          values.add(batchId);
          values.add(jobId);
          values.add(object);
          values.add(row.get("id"));
          if (this.useDisplayNames) {
            values.add(row.get("id"));
          }
          reg.insertRow(ParamRegistry.RESULT_TABLE, values);
        }
      }
    }
    return affected;
  }

  /**
   * A null column is treated as writable. Read-only columns are not writable unless they are keys,
   * and on INSERT a column whose iscreateable is false is not writable either. For example, a
   * read-only key column on UPDATE passes.
   */
  public static boolean isNotWritable(ColumnMeta column, OperationType type)
    throws AuthException {
    return (column != null) && ((((column.isReadOnly()) && (!column.isKey())) || (
      (type == OperationType.INSERT) && 
      (!StringUtil.toBoolean(column.getAttribute("iscreateable"), true)))));
  }

  /**
   * The returned flag tells the caller whether BulkUploadOperation ran.
   */
  protected boolean executeBulkUpload()
    throws AuthException {
    boolean bulkEnabled = BulkUploadOperation.isBulkEnabled(this.context);

    if (bulkEnabled) {
      this.context.run(new BulkUploadOperation());
    }

    return bulkEnabled;
  }

  /**
   * Returns false and sends nothing for non-DML statements. Otherwise rows are cut into batches of
   * maxRows, each submitted to one job created on demand, with at most maxThreads in flight. The
   * method then either records batch info or polls for per-record results, depending on
   * WaitForBulkResults.
   */
  protected boolean executeBulkDml(ContentAware content)
    throws AuthException {
    boolean bulkDone = false;
    String sql = this.query.getSql();
    String action = "";
    OperationType type = getDmlType();
    String destName = getDmlTarget();

    if ((type != OperationType.UNKNOWN) && (!StringUtil.isNullOrEmpty(destName))) {
      if (type == OperationType.INSERT) {
        action = "insert";
        // Only action becomes upsert here; type stays INSERT. The writability checks therefore use
        // insert rules, and the per-row external id branch, which tests type, is not taken in this
        // case.
        if (sql.toLowerCase().contains("[externalidcolumn]"))
          action = "upsert";
      }
      else if (type == OperationType.UPDATE) {
        action = "update";
      } else if (type == OperationType.DELETE) {
        action = "delete";
      } else if (type == OperationType.UPSERT) {
        action = "upsert";
      }
      ConnectionConfig conn = (ConnectionConfig)this.context.getService("connection");
      ConnectionConfig connConfig = this.connection;
      boolean addResultRows = false;
      ParamRegistry reg = connConfig.getRegistry();
      try
      {
        // When the registry has a LastResultInfo table, results go there as rows and @affectedrows
        // is not set.
        addResultRows = reg.hasTable("LastResultInfo");
      } catch (Exception ex) {
        throw new AuthException("Salesforce", StringUtil.messageOf(ex), ex);
      }

      // 10000 is the cap. batchsize only lowers it, so 2500 gives 2500 and 20000 keeps 10000.
      int maxRows = 10000;
      if (!StringUtil.isNullOrEmpty(conn.getProperty("batchsize"))) {
        int batchSize = StringUtil.parseInt(conn.getProperty("batchsize"));
        if ((batchSize > 0) && (batchSize < 10000)) {
          maxRows = batchSize;
        }
      }
      bulkDone = true;
      String table = this.query.getTable().getName();
      ColumnSet columnSet = SchemaHelper.getColumnSet(this.connection, table);
      String extField = "";

      // For upsert the external id field starts as "id". The first row's externalidcolumn value
      // replaces it, since the check only runs while it is still "id".
      if (action.equals("upsert")) {
        extField = "id";
      }
      RowReader reader = null;
      try {
        reader = reg.openReader(TableRef.parse(destName).getName());
      }
      catch (Exception ex) {
        throw new AuthException("", StringUtil.describe(ex));
      }
      ColumnMapping mapping = new ColumnMapping(reader, this.query, conn);

      StringBuffer httpBuffer = new StringBuffer();
      // BulkAPIContentType is matched ignoring case against xml, zip_xml, csv and zip_csv, and any
      // other value keeps ZIP_XML. The wire format is CSV for CSV and ZIP_CSV, and XML otherwise.
      String batchContentType = "ZIP_XML";
      String wireFormat = "XML";

      if (!StringUtil.isNullOrEmpty(conn.getProperty("BulkAPIContentType")))
        if (conn.getProperty("BulkAPIContentType").toLowerCase().equals("xml")) {
          batchContentType = "XML";
        } else {
          if (conn.getProperty("BulkAPIContentType").toLowerCase()
            .equals("zip_xml")) {
            batchContentType = "ZIP_XML";
          }
          else {
            if (conn.getProperty("BulkAPIContentType").toLowerCase()
              .equals("csv")) {
              batchContentType = "CSV";
            } else if (conn.getProperty("BulkAPIContentType")
              .toLowerCase()
              .equals("zip_csv"))
              batchContentType = "ZIP_CSV";
          }
        }
      if (batchContentType.equals("XML"))
        wireFormat = "XML";
      else if (batchContentType.contains("CSV")) {
        wireFormat = "CSV";
      }
      // IgnoreEmptyValue changes how empty cells are sent (see the value handling below).
      // WaitForBulkResults chooses between recording batch info only and polling for per-record
      // results.
      boolean waitForResponses = StringUtil.toBoolean(this.settings.get("WaitForBulkResults"), false);
      boolean ignoreNullValues = StringUtil.equalsIgnoreCase(this.settings.get("EmptyValueBehavior"), "IgnoreEmptyValue");
      StringBuilder csvHeader = new StringBuilder();
      // The CSV header lists writable mapped columns in mapping order and skips pseudo columns. A
      // comma goes in only once something has been written, so a skipped first column leaves no
      // leading comma. Unmapped columns are only validated.
      if (wireFormat.equals("CSV")) {
        for (int ii = 0; ii < mapping.sourceColumns.length; ii++) {
          ColumnMeta columnInfo = mapping.columns[ii];
          if ((columnInfo != null) || (mapping.relationships[ii] != null)) {
            if ((columnInfo == null) || (!StringUtil.toBoolean(columnInfo.getAttribute("ispseudocolumn"), false)))
            {
              if (isNotWritable(columnInfo, type)) {
                throw ErrorFactory.create("500", "The column '{0}' is readonly or not createable.", new Object[] { columnInfo.getName() });
              }
              if ((ii > 0) && (csvHeader.length() != 0)) {
                csvHeader.append(",");
              }

              csvHeader.append(getColumnName(this.hasNameMapping, columnInfo, mapping.fieldNames[ii]));
            }
          }
          else
          {
            validateColumn(table, columnSet, mapping.sourceColumns[ii]);
          }
        }

        httpBuffer.append(csvHeader);
        httpBuffer.append("\r\n");
      }
      this.batchResults.clear();
      String directory = conn.getProperty("temporarydirectory");
      String jobId = null;
      // threads, completedThreads and batchRowCounts are parallel lists in submission order.
      // threadIndex counts submitted batches, completedBatches is the next index whose info is
      // still to be recorded, and available counts batches in flight.
      ArrayList threads = new ArrayList();
      ArrayList completedThreads = new ArrayList();
      ArrayList batchRowCounts = new ArrayList();
      int threadIndex = 0;
      int resetLen = -1;

      int batchRows = 0;
      // Each batch's logging id is this prefix followed by its 1-based submission number.
      String loggingBatchGroup = conn.getProperty("_userconnection") + ":batch-";
      int completedBatches = 0;
      int available = 0;
      int maxThreads = StringUtil.toInt(conn.getProperty("MaxThreads"), 5);
      boolean waitForBatch = true;
      // Serial mode forces a single batch in flight. It also stops createBatch from blocking on
      // submit, since waitForBatch becomes false.
      if ((!StringUtil.isNullOrEmpty(conn.getProperty("BulkAPIConcurrencyMode"))) && 
        ("serial".equals(conn.getProperty("BulkAPIConcurrencyMode").toLowerCase()))) {
        waitForBatch = false;
        maxThreads = 1;
      }
      // Info#TEMP holds one batch id, job id and table name triple per recorded batch.
      ColumnMeta[] cols = new ColumnMeta[3];
      cols[0] = new ColumnMeta("BatchId", Types.VARCHAR, 30);
      cols[1] = new ColumnMeta("JobId", Types.VARCHAR, 30);
      cols[2] = new ColumnMeta("TableName", Types.VARCHAR, 255);

      createTempTable("Info#TEMP", cols, reg);

      // With no rows nothing is submitted and no job is created, and the later wait loop has
      // nothing to wait for.
      if (reader.size() > 0)
      {
        int rowCount = 0;
        if (wireFormat.equals("XML")) {
          httpBuffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><sObjects xmlns=\"http://www.force.com/2009/06/asyncapi/dataload\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");
        }
        boolean wroteField = false;
        while (reader.next()) {
          rowCount++;
          if (wireFormat.equals("XML")) {
            httpBuffer.append("<sObject>");
          }
          for (int ii = 0; ii < mapping.sourceColumns.length; ii++)
          {
            // The externalidcolumn cell is not sent as a field. It only supplies the external id
            // field name, taken from the first row.
            if ((type == OperationType.UPSERT) && (mapping.fieldNames[ii] != null) && 
              (mapping.fieldNames[ii].toLowerCase().equals("externalidcolumn")))
            {
              if (extField.equals("id"))
                extField = reader.getValue(reader.indexOf("externalidcolumn"));
            }
            else {
              ColumnMeta columnInfo = mapping.columns[ii];
              if ((columnInfo != null) || (mapping.relationships[ii] != null)) {
                if (isNotWritable(columnInfo, type)) {
                  throw ErrorFactory.create("500", "The column '{0}' is readonly or not createable.", new Object[] { columnInfo.getName() });
                }
                String val = null;
                try {
                  val = reader.getValue(mapping.readerIndexes[ii]);
                } catch (Exception ex) {
                  throw new AuthException("BulkRowsManager", StringUtil.messageOf(ex), ex);
                }
                // Non-empty values are formatted. With ZIP content types columnNames is passed, so
                // binary values become "#name" references to attachments. Empty values become null
                // here.
                if (!StringUtil.isNullOrEmpty(val))
                {
                  if (batchContentType.contains("ZIP"))
                    val = formatValue(columnInfo, val, this.columnNames);
                  else {
                    val = formatValue(columnInfo, val, null);
                  }
                } else {
                  val = null;
                }
                // An empty relationship value without field metadata, or an empty non-nullable
                // boolean, writes nothing in XML and only a separator in CSV, so the field is left
                // out rather than nulled.
                boolean needsForceNull = (val == null) && (mapping.relationships[ii] != null) && (columnInfo == null);
                boolean needsMissingField = (!needsForceNull) && (val == null) && (!columnInfo.isNullable()) && (columnInfo.getType() == Types.BOOLEAN);

                if (needsForceNull) {
                  if (wireFormat.equals("CSV"))
                    httpBuffer.append(",");
                }
                else if (needsMissingField) {
                  if (wireFormat.equals("CSV"))
                    httpBuffer.append(",");
                } else {
                  // Without IgnoreEmptyValue an empty cell becomes nil in XML or #N/A in CSV,
                  // which nulls the field. With it, empty becomes "" and is omitted in XML or left
                  // blank in CSV, while a literal "#N/A" turns into a null.
                  if ((ignoreNullValues) && (StringUtil.equalsIgnoreCase(val, "#N/A"))) {
                    val = null;
                  } else if ((ignoreNullValues) && (val == null)) {
                    val = "";
                  }
                  if (wireFormat.equals("XML"))
                  {
                    if (val == null) {
                      httpBuffer.append("<" + mapping.fieldNames[ii] + " xsi:nil=\"true\"/>");
                    } else if (!StringUtil.isNullOrEmpty(val)) {
                      if (mapping.relationships[ii] == null) {
                        String name = mapping.fieldNames[ii];

                        httpBuffer.append("<" + name + ">" + StringUtil.escapeXml(val) + "</" + name + ">");
                      }
                      else {
                        httpBuffer.append("<" + mapping.relationships[ii][0] + "><sObject><" + mapping.relationships[ii][1] + ">" + 
                          StringUtil.escapeXml(val) + "</" + mapping.relationships[ii][1] + ">" + "</sObject></" + mapping.relationships[ii][0] + ">");
                      }
                    }
                  }
                  else if (wireFormat.equals("CSV")) {
                    // wroteField is reset at the end of each row, so commas go only between
                    // written fields and never before the first.
                    if ((ii > 0) && (wroteField)) {
                      httpBuffer.append(",");
                    }

                    if (val == null)
                      httpBuffer.append("#N/A");
                    else if (!StringUtil.isNullOrEmpty(val)) {
                      httpBuffer.append(StringUtil.escapeCsv(val, ",", false));
                    }
                    wroteField = true;
                  }
                }
              } else {
                validateColumn(table, columnSet, mapping.sourceColumns[ii]);
              }
            }
          }
          if (wireFormat.equals("XML")) {
            httpBuffer.append("</sObject>");
          } else {
            wroteField = false;
            httpBuffer.append("\r\n");
          }

          // Full batch. The job is created on the first batch. When every slot is busy, wait for
          // one, then record finished batches strictly in submission order, stopping at the first
          // still pending. For example, with batches 1 and 2 running and batch 2 done first,
          // nothing is recorded until batch 1 finishes.
          if (rowCount == maxRows) {
            if (wireFormat.equals("XML")) {
              httpBuffer.append("</sObjects>");
            }
            if (jobId == null) {
              jobId = createBulkJob(conn, content, table, action, batchContentType, extField);
            }
            if (available == maxThreads) {
              waitForAnyBatch(threads, completedThreads);
              available--;
              for (; (!waitForResponses) && 
                (completedBatches < threadIndex) && 
                (completedThreads.get(completedBatches) != null); completedBatches++)
              {
                recordBatchInfo((String)completedThreads.get(completedBatches), ((Integer)batchRowCounts
                  .get(completedBatches)).intValue(), jobId, table, reg, addResultRows);

                completedThreads.set(completedBatches, null);
              }
            }

            // threadIndex is incremented before submission, so the logging ids and the count used
            // by the recording loop both include this batch.
            threadIndex++;
            BatchHandle currentBatch = createBatch(jobId, httpBuffer.toString(), batchContentType, directory, maxRows, loggingBatchGroup + threadIndex, waitForBatch);

            threads.add(currentBatch);
            completedThreads.add(null);
            batchRowCounts.add(Integer.valueOf(rowCount));

            batchRows += rowCount;
            available++;

            // The buffer restarts with the XML prolog or the CSV header. resetLen marks that
            // length so the check after the loop can tell whether rows are left over.
            httpBuffer.setLength(0);
            if (wireFormat.equals("XML")) {
              httpBuffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><sObjects xmlns=\"http://www.force.com/2009/06/asyncapi/dataload\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");

              resetLen = httpBuffer.length();
            } else if (wireFormat.equals("CSV")) {
              httpBuffer.append(csvHeader)
                .append("\n");
              resetLen = httpBuffer.length();
            }
            rowCount = 0;
          }
        }

        // Anything beyond the reset header is a partial last batch. For example, with maxRows
        // 10000, 25000 rows give a third batch of 5000, while exactly 20000 leave only the header
        // and send no third batch. Before any flush resetLen is -1, so the first buffer is always
        // sent.
        if (httpBuffer.length() > resetLen) {
          if (wireFormat.equals("XML")) {
            httpBuffer.append("</sObjects>");
          }
          if (jobId == null) {
            jobId = createBulkJob(conn, content, table, action, batchContentType, extField);
          }
          if (available == maxThreads) {
            waitForAnyBatch(threads, completedThreads);
            available--;
            for (; (!waitForResponses) && 
              (completedBatches < threadIndex) && 
              (completedThreads.get(completedBatches) != null); completedBatches++)
            {
              recordBatchInfo((String)completedThreads.get(completedBatches), ((Integer)batchRowCounts
                .get(completedBatches)).intValue(), jobId, table, reg, addResultRows);

              completedThreads.set(completedBatches, null);
            }
          }
          threadIndex++;
          BatchHandle currentBatch = createBatch(jobId, httpBuffer.toString(), batchContentType, directory, maxRows, loggingBatchGroup + threadIndex, waitForBatch);

          threads.add(currentBatch);
          completedThreads.add(null);
          batchRowCounts.add(Integer.valueOf(rowCount));

          batchRows += rowCount;
          available++;
        }

      }

      // Drains every batch still in flight. On failure all remaining handles are closed before the
      // error is examined.
      while (available > 0) {
        try
        {
          waitForAnyBatch(threads, completedThreads);
          available--;
        } catch (AuthException ae) {
          for (Object h : threads)
            if (h != null) ((BatchHandle)h).close();
          // a reused job that is no longer open is dropped once and the whole load is retried
          if ((!this.retried) && (StringUtil.messageOf(ae).contains("InvalidJobState")))
          {
            // The key combines action, table, external id field, concurrency mode (default
            // Parallel) and content type. The retry happens only when the job store holds an entry
            // for this key.
            String key = JobKeys.build(action, table, extField, StringUtil.coalesce(this.connection
              .getProperty("BulkAPIConcurrencyMode"), "Parallel"), batchContentType);

            ConnectionConfig config = conn;
            if (config.getJobStore().find(key) != null) {
              config.getJobStore().remove(key);
              this.batchResults.clear();
              this.retried = true;

              return executeBulkDml(content);
            }
            throw ae;
          }
          throw ae;
        }
      }
      // Without waiting, each batch is recorded in order and @affectedrows is the number of rows
      // submitted, not the number confirmed.
      if (!waitForResponses) {
        try{
          while (completedBatches < completedThreads.size()) {
            recordBatchInfo((String)completedThreads.get(completedBatches), ((Integer)batchRowCounts.get(completedBatches)).intValue(), jobId, table, reg, addResultRows);

            completedThreads.set(completedBatches, null);
            completedBatches++;
          }
        } catch (Exception ex) {
          throw new AuthException("Salesforce", StringUtil.messageOf(ex), ex);
        }
          this.batchResults.clear();
          if (!addResultRows) {
          this.context.setOutput("@affectedrows", "" + batchRows);
          this.context.commit();
        }

      }
      else
      {
        // Polls every BulkPollingInterval milliseconds (default 500) until each submitted batch is
        // Completed, Failed or Not Processed.
        int pollDelay = StringUtil.toInt(conn.getProperty("BulkPollingInterval"), 500);

        // The recording loops above run only when not waiting, so in this branch every entry still
        // holds its batch id.
        Hashtable pendingBatches = new Hashtable();
        for (Iterator id = completedThreads.iterator(); id.hasNext(); ) {
          String batchId = (String)id.next();
          pendingBatches.put(batchId, batchId);
        }

        this.settings.put("jobid", jobId);

        while (pendingBatches.size() > 0) {
          sleep(pollDelay);
          for (DataRow row : this.context.query(new GetJobBatchIdsCommand(), this.settings)) {
            String id = row.get("id");
            if (pendingBatches.containsKey(id)) {
              String state = row.get("state");
              boolean complete = (state.equals("Completed")) || (state.equals("Failed")) || (state.equals("Not Processed"));

              if (complete) {
                pendingBatches.remove(id);
              }
            }
          }
        }

        int affected;
        try
        {
          // With display names, the registry schema gets an extra id column so the tenth value
          // written by recordBatchResults has a place.
          if (this.useDisplayNames) {
            List<ColumnMeta> cols2 = reg.getColumns();
            String idField = getIdColumnName(this.useDisplayNames, this.connection, this.query
              .getTable().getName());

            cols2.add(new ColumnMeta(idField, Types.VARCHAR, 255));
            reg.getSchema().createTable(cols2.toArray(new ColumnMeta[0]));
          }

          affected = recordBatchResults(completedThreads, jobId, wireFormat, table, reg, addResultRows); } catch (Exception ex) {
            throw new AuthException("Salesforce", StringUtil.messageOf(ex), ex);
        }
        this.batchResults.clear();
        // Here @affectedrows is the count of records reported as successful, not the number of
        // rows sent.
        if (!addResultRows) {
          this.context.setOutput("@affectedrows", "" + affected);
          this.context.commit();
        }
      }
    }
    return bulkDone;
  }

  /**
   * Opens a reader on the name and then creates the table with the given columns. Either failure
   * becomes an AuthException carrying the described cause.
   */
  protected static void createTempTable(String name, ColumnMeta[] columns, ParamRegistry reg) throws AuthException {
    try {
      reg.openReader(name);
    } catch (Exception ex) {
      throw new AuthException("", StringUtil.describe(ex));
    }

    try
    {
      reg.createTable(name, columns);
    } catch (Exception ex) {
      throw new AuthException("", StringUtil.describe(ex));
    }
  }

  /**
   * Checks insert, delete, update and upsert in that order, and the first with a table wins.
   * getDmlTarget uses the same order, so the two always agree on which clause they read.
   */
  protected OperationType getDmlType() {
    OperationType type = OperationType.UNKNOWN;

    if ((this.query.getInsert() != null) && (this.query.getInsert().getTable() != null)) {
      type = OperationType.INSERT;
    } else if ((this.query.getDelete() != null) && (this.query.getDelete().getTable() != null)) {
      type = OperationType.DELETE;
    } else if ((this.query.getUpdate() != null) && (this.query.getUpdate().getTable() != null)) {
      type = OperationType.UPDATE;
    } else if ((this.query.getUpsert() != null) && (this.query.getUpsert().getTable() != null)) {
      type = OperationType.UPSERT;
    }
    return type;
  }

  protected String getDmlTarget() throws AuthException {
    String name = null;

    if ((this.query.getInsert() != null) && (this.query.getInsert().getTable() != null)) {
      name = this.query.getInsert().getTable().getName();
    } else if ((this.query.getDelete() != null) && (this.query.getDelete().getTable() != null)) {
      name = this.query.getDelete().getTable().getName();
    } else if ((this.query.getUpdate() != null) && (this.query.getUpdate().getTable() != null)) {
      name = this.query.getUpdate().getTable().getName();
    } else if ((this.query.getUpsert() != null) && (this.query.getUpsert().getTable() != null)) {
      name = this.query.getUpsert().getTable().getName();
    }
    return name;
  }

  protected String getConnectionObjectName()
    throws AuthException {
    return this.connection.getProperty("connectionobject");
  }

  /**
   * Timestamps are formatted with the pattern yyyy-MM-dd'T'HH:mm:ss plus a zone, dates as
   * yyyy-MM-dd, and times through toTimeString. Binary fields change only when attachments is
   * given. A file path is added to the list and replaced by "#" and its file name, so
   * C:/docs/a.pdf becomes #a.pdf. Other values must be base64 and are stored as
   * "requestN.txt||data", where N is the list size, so the first becomes #request0.txt. A null
   * field returns the value unchanged.
   */
  public static String formatValue(ColumnMeta field, String value, ArrayList<String> attachments) throws AuthException {
    if (field != null) {
      int type = field.getType();
      if (type == Types.TIMESTAMP) {
        value = DateParser.parse(value, false, true).format("yyyy-MM-dd'T'HH:mm:sszzz");
      }
      else if (type == Types.DATE) {
        value = DateParser.parse(value, false, true).format("yyyy-MM-dd");
      }
      else if (type == Types.TIME) {
        value = toTimeString(value);
      } else if ((attachments != null) && (field.getAttribute("int_dstype").equals("xsd:base64Binary")))
      {
        if (StringUtil.isFilePath(value)) {
          attachments.add(value);
          value = "#" + value.substring(value.replace("/", "\\").lastIndexOf("\\") + 1);
        }
        else
        {
          StringUtil.checkBase64(value);
          String name = "request" + attachments.size() + ".txt";
          attachments.add(name + "||" + value);
          value = "#" + name;
        }
      }
    }
    return value;
  }

  /**
   * Formats with HH:mm:ss.SSS and appends Z when the parsed value is not flagged as UTC.
   */
  public static String toTimeString(String text)
    throws AuthException
  {
    DateTimeValue.Builder builder = DateTimeValue.newBuilder();
    builder.pattern = "HH:mm:ss.SSS";
    DateTimeValue value = DateTimeValue.parse(text);
    String formatted = value.format(builder);
    if (!value.isUtc()) {
      formatted = formatted + "Z";
    }
    return formatted;
  }

  /**
   * True only when the query has a select with at least one relation.
   */
  protected boolean hasRelationships()
  {
    if ((this.query.getSelect() != null) && (this.query.getSelect().getRelations() != null) && 
      (this.query.getSelect().getRelations().size() > 0)) {
      return true;
    }
    return false;
  }

  /**
   * A missing attribute falls back to the same name prefixed with "OTHER:".
   */
  public static String getFieldAttribute(ColumnMeta column, String attribute)
  {
    String val = column.getAttribute(attribute);
    if (val == null) {
      val = column.getAttribute("OTHER:" + attribute);
    }
    return val;
  }

  /**
   * Merges the resolver's query into the original. Any exception is swallowed and the original
   * query is returned.
   */
  private SessionHolder resolveQuery(SessionHolder query) {
    SessionHolder resolvedQuery = query;
    try {
      QueryResolver resolver = new QueryResolver();
      SessionHolder retrieveQuery = resolver.resolve(this.connection, query);
      resolvedQuery = QueryMerger.merge(query, retrieveQuery);
    } catch (Exception ignored) {
    }
    return resolvedQuery;
  }

  /**
   * Waits on the wall clock in pauses of 50 until maxWait has passed. Zero or a negative value
   * returns at once.
   */
  public void sleep(int maxWait) throws AuthException {
    long endTime = System.currentTimeMillis() + maxWait;

    while (System.currentTimeMillis() < endTime)
      StringUtil.pause(this, 50, true);
  }

  /**
   * Looks up the internal name only with name mapping, with PhantomTables set and a phantom
   * object, or with ExposeConceptualEntities. It falls back to the given name when there is no
   * description, no internal attribute, or any exception. Null and empty names are returned as
   * given.
   */
  public static String resolveObjectName(boolean hasNameMapping, ConnectionConfig connection, String object)
  {
    boolean writebackView = StringUtil.isTrue(connection.getProperty("PhantomTables"), false);
    if (StringUtil.isNullOrEmpty(object)) {
      return object;
    }
    try {
      if ((hasNameMapping) || 
        ((writebackView) && (PhantomTables.isPhantom(object))) || 
        (StringUtil.toBoolean(connection.getProperty("ExposeConceptualEntities"), false))) {
        ColumnSet objectInfo = SchemaHelper.describeObject(connection, object, true);

        if ((objectInfo == null) || (objectInfo.getAttribute("internal") == null)) {
          return object;
        }
        return objectInfo.getAttribute("internal");
      }
    }
    catch (Exception ignored) {
    }
    return object;
  }

  /**
   * Maps the field to its internal name only with name mapping and when the object has that
   * column. Otherwise, or when no internal name is stored, the given name is returned.
   */
  public static String resolveFieldName(boolean hasNameMapping, ConnectionConfig connection, String object, String externalIdColumn) throws AuthException
  {
    if (hasNameMapping) {
      ColumnSet columnSet = SchemaHelper.getColumnSet(connection, null, null, object);

      int col = columnSet.indexOf(externalIdColumn, null);

      if (col > -1) {
        ColumnMeta column = columnSet.getColumn(externalIdColumn);
        return StringUtil.coalesce(getInternalName(column), externalIdColumn);
      }
    }
    return externalIdColumn;
  }

  /**
   * Prefixes the table only when the expression has no dot, so ("Name", "Account") normalizes
   * "Account.Name" and "Owner.Name" is left unprefixed.
   */
  public static String qualifyColumn(String columnExp, String tableName)
  {
    if ((!columnExp.contains(".")) && (!StringUtil.isNullOrEmpty(tableName))) {
      columnExp = tableName + "." + columnExp;
    }
    return StringUtil.normalizeName(columnExp);
  }

  /**
   * Names that need no quoting come back untouched and unqualified. Others are qualified first and
   * then quoted with quoteChar.
   */
  public static String quoteIdentifier(String idExp, String tableName, String quoteChar) throws AuthException
  {
    try {
      if (!StringUtil.needsQuoting(idExp)) {
        return idExp;
      }
      return StringUtil.quote(qualifyColumn(idExp, tableName), quoteChar);
    } catch (Exception ex) {
      throw new AuthException("500", StringUtil.messageOf(ex), ex);
    }
  }

  public static String processText(String text)
    throws AuthException
  {
    try {
      return StringUtil.processText(text);
    } catch (Exception ex) {
      throw new AuthException("500", StringUtil.messageOf(ex), ex);
    }
  }

  /**
   * With name mapping, returns the display name of the first column whose internal name is id.
   * Without it, or when none matches, returns "id".
   */
  public static String getIdColumnName(boolean hasNameMapping, ConnectionConfig config, String object) throws AuthException
  {
    if (hasNameMapping) {
      ColumnSet cols = SchemaHelper.getColumnSet(config, object);
      for (ColumnMeta column : cols.getColumns()) {
        if (isIdField(column)) {
          return column.getName();
        }
      }
    }

    return "id";
  }

  /**
   * Same rule as getIdColumnName, applied to a column set the caller already has.
   */
  public static String getIdColumnNameFromTable(boolean hasNameMapping, ColumnSet cols) {
    if (hasNameMapping) {
      for (ColumnMeta column : cols.getColumns()) {
        if (isIdField(column)) {
          return column.getName();
        }
      }
    }

    return "id";
  }

  /**
   * Matches only on the internal name, ignoring case, never on the display name.
   */
  public static boolean isIdField(ColumnMeta column) {
    return StringUtil.equalsIgnoreCase(getInternalName(column), "id");
  }

  public static boolean isCustomField(ColumnMeta column) throws AuthException {
    return StringUtil.toBoolean(getFieldAttribute(column, "custom"), false);
  }

  /**
   * Prefers the "internal" attribute and falls back to "other:internalname".
   */
  public static String getInternalName(ColumnMeta field) {
    return StringUtil.coalesce(field.getAttribute("internal"), field.getAttribute("other:internalname"));
  }

  /**
   * other:filterable takes precedence. When it is absent the plain filterable attribute decides,
   * and false is the default.
   */
  public static boolean isFilterable(ColumnMeta field) throws AuthException {
    return StringUtil.toBoolean(
      field.getAttribute("other:filterable"), 
      StringUtil.toBoolean(field.getAttribute("filterable"), false));
  }

  public static boolean isAggregatable(ColumnMeta field) throws AuthException {
    return isAggregatableDefault(field, false);
  }

  /**
   * other:aggregate takes precedence over aggregatable, and defaultValue applies only when both
   * are missing.
   */
  public static boolean isAggregatableDefault(ColumnMeta field, boolean defaultValue) throws AuthException {
    return StringUtil.toBoolean(
      field.getAttribute("other:aggregate"), 
      StringUtil.toBoolean(field.getAttribute("aggregatable"), defaultValue));
  }

  /**
   * Maps to the internal name only with name mapping and a column set that contains the name.
   * Otherwise the name is returned unchanged.
   */
  public static String getInternalColumnName(boolean hasNameMapping, ColumnSet columnSet, String columnName) throws AuthException {
    if ((hasNameMapping) && (columnSet != null) && 
      (columnSet.indexOf(columnName, null) > -1)) {
      ColumnMeta colInfo = columnSet.getColumn(columnName);
      return StringUtil.coalesce(getInternalName(colInfo), columnName);
    }

    return columnName;
  }

  /**
   * With metadata, returns the internal name when mapping, else the column's own name. alternate
   * is used only when colInfo is null.
   */
  public static String getColumnName(boolean hasNameMapping, ColumnMeta colInfo, String alternate) {
    if (colInfo != null) {
      if (hasNameMapping) {
        return StringUtil.coalesce(getInternalName(colInfo), colInfo.getName());
      }
      return colInfo.getName();
    }

    return alternate;
  }

  /**
   * Throws when there is no query or no table, and otherwise resolves the table's name through
   * resolveObjectName.
   */
  public static String getObjectName(ConnectionConfig connection, SessionHolder query, boolean hasNameMapping)
    throws AuthException
  {
    if ((query == null) || (query.getTable() == null)) {
      throw new AuthException("500", "Object name could not be resolved due to missing table input.");
    }

    return resolveObjectName(hasNameMapping, connection, query.getTable().getName());
  }

  /**
   * Case-sensitive suffix test, so "Invoice__c" is true, "Invoice__C" is false, and null is false.
   */
  public static boolean hasCustomSuffix(String objectName)
  {
    String[] customSuffix = { "__c", "__s", "__r" };
    if (objectName != null) {
      for (String suffix : customSuffix) {
        if (objectName.endsWith(suffix))
          return true;
      }
    }
    return false;
  }

  /**
   * The address compound flag wins over compoundfieldtype.
   */
  public static String getCompoundFieldType(ColumnMeta field)
  {
    if ("true".equals(field.getAttribute("isaddresscompoundfield")))
      return "address";
    return field.getAttribute("compoundfieldtype");
  }

  public static String makeUniqueName(List<String> fields, String name) {
    return makeUniqueNameWithFallback(fields, name, name);
  }

  /**
   * fields are expected in lowercase, since each test lowercases the candidate. A taken name is
   * replaced by fallBack, and if that is taken too, numbers are added to the original. For
   * example, fields [id] with name Id and fallback RecordId give RecordId, while fields [id,
   * recordid] give Id1.
   */
  public static String makeUniqueNameWithFallback(List<String> fields, String name, String fallBack) {
    int i = 1;
    String original = name;

    if (fields.contains(name.toLowerCase())) {
      name = fallBack;
    }

    while (fields.contains(name.toLowerCase())) {
      name = original + i++;
    }

    return name;
  }

  /**
   * Maps each lowercased column to a value. IS NULL gives "". A literal gives its text, with
   * DOUBLE and DECIMAL columns going through formatDouble. Anything else gives null. Each column
   * is validated first, so an unknown column throws.
   */
  protected HashMap<String, String> buildFieldDefaults(Criteria query) throws AuthException {
    HashMap data = new HashMap();

    String table = query.getName();
    ColumnSet cols = SchemaHelper.getColumnSet(this.connection, table);
    for (FieldExpression col : query.getColumns()) {
      String name = col.getName().toLowerCase();
      validateColumn(table, cols, name);

      if (col.isNull())
        data.put(name, "");
      else if (col.getOperand() != null) {
        if (col.getOperand().isLiteral()) {
          if (cols.hasColumn(name, "")) {
            ColumnMeta column = cols.getColumn(name);
            if (((column.getType() == Types.DOUBLE) || (column.getType() == Types.DECIMAL)) && 
              (!StringUtil.isNullOrEmpty(col.getOperand().getValue().asString("")))) {
              data.put(name, formatDouble(col.getOperand().getValue()));
              continue;
            }
          }
          data.put(name, col.getOperand().getValue().asString(""));
        } else {
          data.put(name, null);
        }
      }
      else {
        data.put(name, null);
      }
    }

    return data;
  }

  /**
   * With a culture set, the text is parsed with that locale and defaults to 0.0. Without one,
   * asDouble is used, and its failure becomes an AuthException quoting the value.
   */
  private String formatDouble(Value val)
    throws AuthException {
    if (!StringUtil.isNullOrEmpty(this.connection.getProperty("culture")))
      return StringUtil.parseDouble(val.asString(""), 0.0D, 
        SessionSettings.getLocale(this.connection.getProperty("culture"))) + "";
    try {
      return val.asDouble(0.0D) + "";
    } catch (Exception ex) {
      throw new AuthException("", "Error parsing double value '" + val.asString("") + "'");
    }
  }
  /**
   * One name and value pair tagged with the input record it belongs to. buildSObjectsXml starts a
   * new sObjects element whenever inputIndex changes.
   */
  public class FieldValue {
    public String name;
    public String value;
    public Integer inputIndex;

    public FieldValue(String name, String value, Integer inputIndex) { this.name = name;
      this.value = value;
      this.inputIndex = inputIndex;
    }

  }

  /**
   * Stored in the state store under the iterator id. Closing it closes the bulk query job and then
   * deletes its download directory.
   */
  static class BatchCleanup
    implements Cleanup
  {
    public final BatchHandle job;
    public final String directory;

    public BatchCleanup(BatchHandle job, String directory)
    {
      this.job = job;
      this.directory = directory;
    }

    @Override
    public void close() throws Exception {
      this.job.close();

      StringUtil.deleteDirectory(this.directory);
    }
  }

  /**
   * externalidcolumn and known columns pass. An undotted unknown name throws. A two-part dotted
   * name passes whether or not its prefix is the table, so "Owner.Name" on Account passes while
   * "Bogus" throws.
   */
  public static void validateColumn(String table, ColumnSet cols, String column)
    throws AuthException {
    if (StringUtil.equalsIgnoreCase(column, "externalidcolumn")) {
      return;
    }

    if (cols.hasColumn(column, "")) {
      return;
    }

    if (column.indexOf(".") > 0) {
      String[] colInfo = StringUtil.split(column, ".");
      if ((colInfo.length == 2) && (!StringUtil.equalsIgnoreCase(colInfo[0], table)))
        return;
      if ((colInfo.length == 2) && (StringUtil.equalsIgnoreCase(colInfo[0], table))) {
        if (cols.hasColumn(colInfo[1], "")) {
          return;
        }
        return;
      }
    } else {
      throw new AuthException("", "Invalid column '" + column + "'.");
    }
  }

  /**
   * Collects record ids from a WHERE tree. It descends only through AND nodes, so OR branches add
   * nothing, and only = and IN comparisons count. EQUAL values are split on commas, so "a,b" adds
   * two ids.
   */
  protected void collectIdValues(List<String> values, String table, ConditionExpression criteria)
    throws AuthException
  {
    if ((criteria instanceof LogicalExpression)) {
      LogicalExpression exp = (LogicalExpression)criteria;

      if (exp.getOperator() == LogicalOperator.And) {
        collectIdValues(values, table, exp.getLeft());
        collectIdValues(values, table, exp.getRight());
      }

    }
    else if ((criteria instanceof Comparison)) {
      Comparison exp = (Comparison)criteria;
      ComparisonResult left = new ComparisonResult();
      ComparisonResult right = new ComparisonResult();
      ComparisonOperator op = exp.getOperator();
      if ((op != ComparisonOperator.IN) && (op != ComparisonOperator.EQUAL)) {
        return;
      }
      ColumnSet columnSet = SchemaHelper.getColumnSet(this.context, table);

      boolean match = SchemaHelper.matchComparison(exp, left, right, columnSet, op, "");
      // Without a match, the comparison still counts when its left column is id. With name mapping
      // the internal name is used, after removing the table name followed by a space.
      if (!match) {
        String colName = left.getColumn().getName();
        if (this.hasNameMapping)
        {
          colName = getInternalName(left.getColumn());
          colName = StringUtil.replace(colName, table + " ", ""); }
        if (!StringUtil.equalsIgnoreCase(colName, "id")) {
          return;
        }
      }
      if (op == ComparisonOperator.IN) {
        values.addAll(right.getValues());
      } else {
        String[] valArr = StringUtil.split(right.getValue(), ",");
        if ((values != null) && (valArr.length > 0)) {
          StringUtil.addAll(values, valArr);
        }
      }
    }
  }

  /**
   * Puts the computed iterator id into settings and reattaches the job from an earlier call when
   * the state store has one. startBulkQuery and closeIterator later read this id from settings.
   */
  protected void restoreIterator() throws AuthException {
    StateReader reader = (StateReader)this.context.getService("statestore");

    String id = SchemaHelper.resolveIteratorId(this.context, this.settings);
    this.settings.put("iteratorid", id);

    BatchCleanup cleanup = (BatchCleanup)reader.get(id);
    if (cleanup != null)
      this.queryJob = cleanup.job;
  }

  /**
   * Runs the query on a single thread with a page size of 15. The timeout is BulkQueryTimeout
   * minutes converted to seconds, so the default 20 gives 1200. A cleanup entry is registered
   * under iteratorid, which must already be in settings.
   */
  protected void startBulkQuery(BatchAware operation)
    throws AuthException
  {
    String directory = this.settings.get("batchdownloaddir");

    this.queryJob = this.context.submit(operation, this.settings);
    this.queryJob.setThreadCount(1);

    int timeout = StringUtil.toInt(this.settings.get("BulkQueryTimeout"), 20) * 60;
    this.queryJob.setTimeout(timeout);

    this.queryJob.setPageSize(15);

    StateWriter writer = (StateReader)this.context.getService("statestore");
    BatchCleanup cleanup = new BatchCleanup(this.queryJob, directory);

    writer.put(this.settings.get("iteratorid"), cleanup);
  }

  /**
   * While the job is active it waits for its result. On failure it closes the iterator and removes
   * the state entry, ignoring errors from both, then rethrows the original error. On success it
   * commits before requesting the next page.
   */
  protected void fetchNextBatch(int size)
    throws AuthException
  {
    BatchHandle job = this.queryJob;
    if (job.isActive()) {
      try {
        job.getResult();
      } catch (AuthException ae) {
        try {
          closeIterator();
        }
        catch (AuthException ignored) {
        }
        try {
          String id = this.settings.get("iteratorid");
          StateWriter writer = (StateWriter)this.context.getService("statestore");
          writer.remove(id);
        } catch (AuthException ignored) {
        }
        throw ae;
      }
      this.context.commit();
    }
    requestPage(size);
  }

  /**
   * Asks the page provider for one more row than size, so 0 requests 1.
   */
  protected void requestPage(int size) throws AuthException {
    PageProvider provider = (PageProvider)this.context.getService("pageprovider");
    provider.request(StringUtil.toText(size + 1));
  }

  /**
   * Prefers the stored cleanup, which also deletes the download directory, and ignores its errors.
   * Without one, only queryJob is closed.
   */
  protected void closeIterator()
    throws AuthException
  {
    StateReader reader = (StateReader)this.context.getService("statestore");
    String id = this.settings.get("iteratorid");

    BatchCleanup cleanup = (BatchCleanup)reader.get(id);
    if (cleanup != null) {
      try {
        cleanup.close();
      } catch (Exception ignored) {
      }
    }
    else
      this.queryJob.close();
  }

  public static boolean isBulkEnabled(CommandContext context, String object)
    throws AuthException
  {
    ConnectionConfig conn = (ConnectionConfig)context.getService("connection");
    return supportsBulk(conn, object);
  }

  /**
   * An object supports bulk only when its description has other:supportsBulk set to true.
   */
  public static boolean supportsBulk(ConnectionConfig connection, String object) throws AuthException
  {
    ColumnSet objectInfo = SchemaHelper.describeObject(connection, object, true);

    return StringUtil.toBoolean(objectInfo.getAttribute("other:supportsBulk"), false);
  }

  /**
   * Only plain column references are checked. Binary fields are refused unless UseBinaryFields is
   * true, and complex value fields are always refused. verbose throws a descriptive error instead
   * of returning false.
   */
  public static boolean canUseBulkApi(ExpressionList<FieldExpression> selectColumns, ColumnSet columnSet, boolean UseBinaryFields, boolean verbose) throws AuthException {
    for (FieldExpression exp : selectColumns) {
      if ((exp instanceof ColumnRef)) {
        ColumnMeta colInfo = columnSet.getColumn(exp.getName());
        // a relationship path (Account.Name) is not a field of the table; the Bulk API reads it
        if (colInfo == null) {
          continue;
        }

        if ((!UseBinaryFields) && (StringUtil.equalsIgnoreCase(colInfo.getAttribute("int_DSType"), "xsd:base64Binary")))
        {
          if (verbose) {
            throw ErrorFactory.create("500", "The BulkAPI cannot handle binary fields. " + "To continue query using simple SELECT query or set IncludeBinaryFieldValues to false.", new Object[0]);
          }

          return false;
        }
        if (StringUtil.equalsIgnoreCase(colInfo.getAttribute("sf_type"), "complexvalue")) {
          if (verbose) {
            throw ErrorFactory.create("500", "The BulkAPI cannot handle complex value fields: {0}. To continue, use simple SELECT query (UseBulkAPI = false) or remove the complex fields from the projection.", new Object[] { colInfo.getName() });
          }

          return false;
        }
      }
    }
    return true;
  }

  /**
   * The connection-level counterpart of the hasNameMapping flag that setup computes from the
   * settings.
   */
  public static boolean usesNameMapping(ConnectionConfig connection) {
    return (connection.getBoolean("UseDisplayNames", false)) || (
      (connection.getBoolean("StripCustomSuffix", false)));
  }

  /**
   * Writes nothing when either the name or the value is empty, so empty values drop out of the
   * sObject.
   */
  public void appendElement(String name, String value, StringBuilder buffer)
  {
    if ((!StringUtil.isNullOrEmpty(name)) && (!StringUtil.isNullOrEmpty(value)))
      buffer.append("<ns:").append(name).append(">").append(value)
        .append("</ns:").append(name).append(">");
  }

  /**
   * Groups consecutive entries with the same inputIndex into one sObjects element. For example,
   * indexes 0, 0 and 1 give two elements, the first with two fields.
   */
  public String buildSObjectsXml(List<FieldValue> values, String objectName)
  {
    StringBuilder xml = new StringBuilder();
    int inputIndex = -1;
    for (int ii = 0; ii < values.size(); ii++) {
      if (values.get(ii).inputIndex.intValue() != inputIndex) {
        inputIndex = values.get(ii).inputIndex.intValue();
        if (xml.length() > 0)
          xml.append("</sObjects>");
        xml.append("<sObjects xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:type='ns:" + objectName + "' xmlns:ns='http://www.force.com/2009/06/asyncapi/dataload'>");
      }

      appendElement(values.get(ii).name, values.get(ii).value, xml);
    }
    xml.append("</sObjects>");
    return xml.toString();
  }

  /**
   * Empty values are rejected here, which keeps appendElement from silently dropping a field.
   */
  public void addRow(List<FieldValue> values, String name, String value, Integer inputIndex) throws UserInputException {
    if (StringUtil.isNullOrEmpty(value))
      throw new UserInputException("There was an error reading your request, make sure there an no empty files in the request.");
    values.add(new FieldValue(name, value, inputIndex));
  }

  private static final String[] pickListTypes = { "picklist", "multipicklist" };

  /**
   * True only for a VARCHAR column whose sf_type is picklist or multipicklist, ignoring case. An
   * empty field name or an unknown column yields false.
   */
  public static boolean isPicklistField(ColumnSet columns, String object, String field) throws AuthException { if (StringUtil.isNullOrEmpty(field)) {
      return false;
    }
    ColumnMeta column = columns.getColumn(field);
    if (column == null) {
      return false;
    }
    return (StringUtil.contains(pickListTypes, column.getAttribute("sf_type"), true)) && (
      (column.getType() == Types.VARCHAR));
  }
}
