/*
 * Runs a SOQL query command and passes its rows to the command context. execute first lets a
 * tabular or object handler serve described objects, then resumes a saved iterator if there is
 * one. Otherwise it builds one cursor: a standard fetch, a query-locator continuation, a bulk
 * reader, a bulk executor, or a passthrough cursor that also emits schema rows. Building the
 * cursor writes the query text, batch size and flags into the shared settings, and sets fields
 * that fillRow later reads for each row. When a chunker exists, rows go to it instead of being
 * committed directly. Error messages are mapped to specific exceptions before the original error
 * is rethrown.
 */
package AlbeRix;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

public class SoqlQueryCursor extends BaseCommand implements BatchAware, ContentAware
{
  /**
   * Set by buildQueryCursor from hasRelationships. Later read when aliases are registered in
   * fillRow and when chunker column names are qualified.
   */
  private boolean isJoin = false;
  private boolean hasAggregates = false;
  private boolean excludeBinaryFields = false;
  private boolean isC2pInnerJoin = false;
  /**
   * Table whose IsAllDayEvent value decides whether fillRow trims date-time fields to dates. Null
   * turns the trimming off.
   */
  private TableRef allDayEventRelation = null;
  /**
   * Filled from the first row's column map, and only when hasNameMapping is set. It is built once
   * and reused for later rows.
   */
  private HashMap fieldAliasMap;
  /**
   * Set only when the PhantomTables property is true. fillRow then registers aliases from this
   * table alone instead of every table in the select.
   */
  private String phantomTableName;
  /**
   * Continuation token read from "rows@next". A value here means a later page is being fetched
   * rather than the first.
   */
  private String nextRowsLocator;
  /**
   * When non-null, fillRow adds each row here instead of committing it. execute flushes it in its
   * finally block.
   */
  private BatchChunker chunker;

  @Override
  public String getPrefix() {
    return "";
  }

  @Override
  public void execute(CommandContext context)
    throws AuthException
  {
    setup(context);

    // When the connection supports tabular output and the object has a describe, the handler
    // chosen by result type does all the work, and no cursor is built.
    if (ResponseUtils.supportsTabular(connection)) {
      ColumnSet describeObject = FieldUtils.describeObject(context, query.getStatement().getName(), true);
      if (ResponseUtils.hasDescribe(describeObject)) {
        if 
          (ResponseUtils.resultType(describeObject) == ResultType.TABULAR) {
            context.run(new TabularHandler(), settings);
        }
        else {
          context.run(new ObjectHandler(), settings);
        }
        return;
      }
    }
    nextRowsLocator = this.context.getString("rows@next");
    
    // A restored queryJob means this call continues an earlier one. The locator is parsed as an
    // int, with 0 when it is not numeric, and the iterator is closed once nothing remains.
    restoreIterator();
    if (queryJob != null) {
      if (queryJob.hasMore())
        fetchNextBatch(StringUtil.parseIntOr(nextRowsLocator, 0));
      else {
        closeIterator();
      }
      return;
    }

    // Passthrough applies when the connection property is set or when the statement itself is
    // marked passthrough.
    boolean useQueryPT = StringUtil.parseBool(connection.getProperty("QueryPassthrough"), false);

    boolean isPassthrough = ((ExecutionContext)context.getAttribute("statement")).isPassthrough();
    if ((useQueryPT) || (isPassthrough)) {
      useQueryPT = true;
    }

    // Applies only to non-passthrough queries on a plain table (not derived, not virtual). A
    // missing "queryable" attribute counts as queryable, because the default passed is true.
    if (connection.getBoolean("ExposeNonQueryable", false) && (!useQueryPT))
    {
      if (query == null) {
        query = (SessionHolder)context.getAttribute("query");
      }
      QueryNode queryNode = query.getQueryNode();

      if ((queryNode != null) && (!queryNode.isDerived()) && 
        (queryNode.getTable() != null) && (!queryNode.getTable().isVirtual())) {
        ColumnSet describeResult = FieldUtils.describeObject(connection, resolveObjectName(hasNameMapping, connection, query.getQueryNode().getName()), false);
        if (!StringUtil.isTrue(describeResult.get("queryable"), true)) {
          throw new AuthException("", "The object [" + describeResult.getName() + "] is not queryable.");
        }
      }
    }

    // IncludeBinaryFieldValues defaults to true, so binary values are excluded only when the
    // property is explicitly false.
    excludeBinaryFields = !StringUtil.isTrue(connection.getProperty("IncludeBinaryFieldValues"), true);

    BatchAware cursor = !(useQueryPT) ? buildQueryCursor(context) : buildPassthroughCursor(context);
    // A null cursor means the builder already produced the output (OrderItemsRest, or a no-cursor
    // passthrough), so there is nothing left to run.
    if (cursor == null) {
      return;
    }
    try {
      execute(cursor, this);
    } catch (AuthException error) {
      String message = StringUtil.messageOf(error);
      if (StringUtil.equalsIgnoreCase(message.trim(), "[sf:UNKNOWN_EXCEPTION] UNKNOWN_EXCEPTION:.")) {
        throw new UnknownSoapException(message);
      }
      throwKnownErrors(message);
      throw error;
    } finally {
      // Runs on both the normal and the failing path, so rows already buffered are flushed either
      // way.
      if (chunker != null)
        chunker.flush();
    }
  }

  private BatchAware buildQueryCursor(CommandContext handler) throws AuthException
  {
    BatchAware cursor = null;
    // Eligibility forces bulk, and so does the usebulkapi property. V2 is used only when bulk was
    // asked for through the property without eligibility and BulkAPIVersion is "v2". For example,
    // usebulkapi=true, not eligible, v2 gives bulkAPI false and bulkV2API true.
    boolean useBulk = BulkChecks.isBulkEligible(handler, connection);
    boolean bulkAPI = (useBulk) || (StringUtil.isTrue(connection.getProperty("usebulkapi"), false));
    boolean bulkV2API = (!useBulk) && (bulkAPI) && (StringUtil.equalsIgnoreCase(connection.getProperty("BulkAPIVersion"), "v2"));
    if (bulkV2API) {
      bulkAPI = false;
    }
    if (bulkAPI) {
      // Taken after the v2 switch, so a v2 request leaves bulkRequested false and never gets a
      // chunker.
      bulkAPI = isBulkEnabled(handler, handler.getArguments().get("table"));
    }
    // Bulk may be switched off below; rows are then still chunked when it was requested.
    boolean bulkRequested = bulkAPI;

    if (query.getType() == OperationType.CREATEVIEW || query.getType() == OperationType.ALTERVIEW) {
      throw ErrorFactory.create("300", "Only Tables can be used as DDL targets.", new Object[0]);
    }

    // A SOQL option in the statement's condition overrides the SOQL argument. Either way, the text
    // is later appended after a generated SELECT clause.
    String soql = handler.getString("SOQL");
    if ((query != null) && (!StringUtil.isEmpty(FieldUtils.getOption(query.getStatement().getCondition(), "SOQL"))))
    {
      soql = FieldUtils.getOption(query.getStatement().getCondition(), "SOQL");
    }

    String tableName = query.getQueryNode().getName();
    // Tables with this prefix are resolved to their base table.
    if (tableName.startsWith("mj1234567890")) {
      TableRef baseTable = query.getQueryNode().getTable().getBaseTable();
      if ((baseTable != null) && (baseTable.getName() != null)) {
        tableName = baseTable.getName();
      }
    }

    if (StringUtil.equalsIgnoreCase(tableName, "OrderItemsRest"))
    {
      // The table's own field names become the chunk columns, in batches of 2000. The flush here
      // is followed by another in execute's finally block.
      if (bulkRequested) {
        ColumnSet orderItemFields = FieldUtils.findFields(handler, "OrderItemsRest");
        String[] fieldNames = new String[orderItemFields.getCount()];
        for (int index = 0; index < fieldNames.length; index++) {
          fieldNames[index] = orderItemFields.getFieldName(index);
        }
        chunker = new BatchChunker(context, fieldNames, 2000);
        handler.run(new OrderItemsHandler(), settings, chunker);
        chunker.flush();
      } else {
        handler.execute(new OrderItemsHandler(), settings);
      }
      // Null tells execute that the rows were already produced by the handler.
      return null;
    }

    if (StringUtil.parseBool(connection.getProperty("PhantomTables"), false)) {
      try {
        // Only the first describe result is checked. ArchiveMode is set when its
        // "other:usequeryall" attribute is true.
        ColumnSet[] describeResults = connection.describeTables(connection.getCatalog(), connection.getSchema(), tableName);
        if ((describeResults.length > 0) && (StringUtil.isTrue(describeResults[0].get("other:usequeryall"), false))) {
          settings.set("ArchiveMode", "true");
        }
      }
      catch (Exception ignored)
      {
        // archive mode is optional; describe failures are ignored
      }

      // Set even when the describe failed, so fillRow still uses this table for aliases.
      phantomTableName = tableName;
    }

    allDayEventRelation = findEventRelation();
    if (allDayEventRelation != null) {
      resolveAllDayEvent();
    }

    isJoin = hasRelationships();
    if (isJoin)
    {
      // Only asked when the query has relationships, so it stays false for single-table queries.
      isC2pInnerJoin = retrieveQuery.isInnerJoin();
    }
    String selectList = retrieveQuery.getSelectList();
    String aliasMap = retrieveQuery.getAliasMap();
    if (isJoin) {
      // A non-empty join table name replaces the table name for field lookup and for the generated
      // query.
      tableName = StringUtil.firstNonEmpty(retrieveQuery.getJoinTableName(), tableName);
      settings.set("IsJoin", "true");
      settings.set("IsC2pInnerJoin", "" + isC2pInnerJoin);
      String joinTables = retrieveQuery.getJoinTables();
      settings.set("JoinTables", joinTables);
      connection.getLogger().log(4, LogCategory.SOQL, 
        "Parsing State: JoinRelations='" + joinTables + "'AliasMap='" + aliasMap + "'" + "IsC2pInnerJoin='" + isC2pInnerJoin + "'");
    }
    else
    {
      connection.getLogger().log(4, LogCategory.SOQL, 
        "Parsing State: AliasMap='" + aliasMap + "'");
      settings.set("IsJoin", "false");
    }

    String filterScope = connection.getProperty("FilterScope");

    // Fields are looked up with the name before mapping. The name used in the query text then
    // comes from the originaltablename argument, or else from the resolved object name.
    ColumnSet columns = FieldUtils.findFields(connection, tableName);
    tableName = StringUtil.firstNonEmpty(handler.getString("originaltablename"), resolveObjectName(hasNameMapping, connection, tableName));
    String fullQuery;
    if ((soql == null) || (soql.equals("")))
    {
      fullQuery = retrieveQuery.buildQuery(tableName);
      boolean hasAggregateFunction = false;

      // Aggregate detection looks for a listed function name directly followed by "(" in the
      // upper-cased query, skipping CONVERTCURRENCY and TOLABEL. For example, if MAX is listed,
      // "SELECT MAX(Amount) FROM Opportunity" matches.
      String upperQuery = fullQuery.toUpperCase();
      for (String function : AggregateFunctions.NAMES)
      {
        if ((!function.equals("CONVERTCURRENCY")) && (!function.equals("TOLABEL")) && (upperQuery.contains(function + "("))) {
          hasAggregateFunction = true;
          break;
        }
      }

      // Also true when the concatenated GROUP BY and HAVING text is non-empty, even if no function
      // matched.
      hasAggregates = ((!StringUtil.isEmpty(retrieveQuery.getGroupByClause() + retrieveQuery.getHavingClause())) || (hasAggregateFunction));

      boolean idAggregatable = isAggregatable(columns.getField(getIdColumnNameFromTable(hasNameMapping, columns)));

      // The repeat element path is switched to the query result only for a Count() aggregate when
      // the Id field is not aggregatable.
      if ((hasAggregateFunction) && (StringUtil.containsText(fullQuery, "Count()", true)) && (!idAggregatable))
      {
        settings.set("RepeatElementPath", "/Envelope/Body/queryResponse/result");
      }
    }
    else {
      // For example, select list "Id, Name", table Account, FilterScope "Mine" and SOQL "WHERE
      // Name='x'" give "SELECT Id, Name FROM Account USING SCOPE Mine WHERE Name='x'".
      String selectPart = appendUsingScope("SELECT " + selectList + " FROM " + tableName, null, filterScope);
      fullQuery = selectPart + " " + soql;
    }

    // Page size comes from the pagesize property, with 2000 when it is empty.
    settings.set("batchsize", StringUtil.firstNonEmpty(connection.getProperty("pagesize"), "2000"));
    settings.set("query", fullQuery);
    if (!StringUtil.isEmpty(aliasMap)) {
      settings.set("aliasmapping", aliasMap);
    }

    addAggregatedFields(columns, settings, "xmlcompoundfieldname", "xmlaggregatedfields");
    // The xml form is always added; the plain compound form only when aggregateCompoundFields is
    // set.
    if (aggregateCompoundFields) {
      addAggregatedFields(columns, settings, "compoundfieldname", "aggregatedfields");
    }

    if ((isJoin) || (hasAggregates)) {
      // When eligibility forced bulk, a join or aggregate is an error. When bulk was only
      // requested, the query silently falls back to the non-bulk path.
      if (useBulk) {
        throw ErrorFactory.create("500", "The BulkAPI cannot handle joins and aggregate functions.", new Object[0]);
      }
      bulkAPI = false;
      bulkV2API = false;
    }
    else if ((bulkAPI) || (bulkV2API))
    {
      ExpressionList selectedColumns = query.getQueryNode().getColumns();
      // canUseBulkApi can still rule bulk out, based on the selected columns and the binary-field
      // setting.
      if (!canUseBulkApi(selectedColumns, columns, excludeBinaryFields, useBulk))
      {
        bulkAPI = false;
        bulkV2API = false;
      }
    }

    if ((useDisplayNames) || (stripCustomSuffix)) {
      ExpressionList<TableRef> tables = QueryUtil.collectTables(retrieveQuery.getSelect());
      // Replaces any alias mapping set above with one that also maps internal names to display
      // names.
      settings.set("aliasmapping", buildAliasMapping(aliasMap, tables, connection));
    }

    // Bulk was requested but neither bulk path remains, so rows are still chunked. The array has
    // one slot per selected column.
    if (!bulkAPI && !bulkV2API && bulkRequested) {
      ExpressionList selectedColumns = query.getQueryNode().getColumns();
      String[] columnNames = new String[selectedColumns.size()];
      int index = 0;
      for (FieldExpression column : (ExpressionList<FieldExpression>) selectedColumns) {
        // In a join, a column becomes alias.column when its table alias differs from the table
        // name, and table.column otherwise. Columns outside a join keep their qualified name.
        if ((isJoin) && (!StringUtil.isEmpty(column.getTableName()))) {
          if (!StringUtil.equalsIgnoreCase(column.getTableRef().getAlias(), column.getTableName()))
          {
            columnNames[index] = (column.getTableRef().getAlias() + "." + column.getColumnName());
          }
          else {
            columnNames[index] = (column.getTableName() + "." + column.getColumnName());
          }
        }
        else
        {
          columnNames[index] = column.getQualifiedName();
        }
        index++;
      }

      int batchSize = 2000;
      if (!StringUtil.isEmpty(connection.getProperty("batchsize")))
      {
        // An unparsable batchsize property keeps the default of 2000.
        batchSize = StringUtil.parseIntOr(connection.getProperty("batchsize"), batchSize);
      }
      chunker = new BatchChunker(context, columnNames, batchSize);
    }

    // Bulk v1 reads through a prepared request, and v2 uses the executor. Otherwise a non-null
    // locator (even an empty string) continues through the locator cursor, and no locator starts a
    // fresh fetch.
    if ((bulkAPI) || (bulkV2API)) {
      settings.set("rows@next", nextRowsLocator);
      if (bulkAPI)
        cursor = new BulkQueryReader(buildBulkCursor(fullQuery, tableName, useBulk));
      else
        cursor = new BulkQueryExecutor();
    }
    else
    {
      if (nextRowsLocator != null) {
        settings.set("querylocator", nextRowsLocator);
        cursor = new QueryLocatorCursor();
      } else {
        cursor = new FetchCommand();
      }
    }
    return cursor;
  }

  private BatchAware buildPassthroughCursor(CommandContext context)
    throws AuthException
  {
    boolean isNoCursor = BehaviorUtils.isNoCursor((Integer)context.getAttribute("behavior"));
    String soql = query.getText();

    // Schema rows are emitted only on the first page, when no locator is present.
    boolean isSchema = (StringUtil.isEmpty(nextRowsLocator));

    SoqlSchemaParser explicitSelectParser = new SoqlSchemaParser();
    SelectQuery explicitSelect = explicitSelectParser.parse(soql);
    
    if(session != null) {
    	session.log(2, LogCategory.SOQL, "Extracted projection from input SOQL.");
    	session.log(2, LogCategory.SOQL, "Input: "+soql);
    	session.log(2, LogCategory.SOQL, "Output: "+explicitSelect.toString());
    }
    
    
    ArrayList namedColumns = explicitSelectParser.resolveOutputs(explicitSelect, new ConnectionScope(connection));

    // Parameters are bound into the text after the outputs are resolved from the unbound parse.
    soql = explicitSelectParser.bindParameters(soql, explicitSelect, (ParameterList)context.getAttribute("parameters"));

    boolean useQueryAll = explicitSelectParser.hasQueryAllFrom(explicitSelect);

    boolean isParentQuery = explicitSelect.isParentQuery();

    // A lone basic COUNT produces a single long-typed COUNT schema row, whatever the page, and
    // records no output columns.
    if ((namedColumns.size() == 1) && (((ResultColumn)namedColumns.get(0)).isBasicCount()))
    {
      settings.set("passthroughbasiccount", "true");
      context.setValue("@isschema", "true");
      context.setValue("ColumnName", "COUNT");
      context.setValue("DataTypeName", "long");
      context.commitRow();
    }
    else {
      int col = 0;
      ArrayList boundParams = new ArrayList();
      for (ResultColumn resultColumn : (ArrayList<ResultColumn>) namedColumns)
      {
        if (isSchema)
        {
          context.setValue("@isschema", "true");
          context.setValue("ColumnName", resultColumn.name);
          context.setValue("DataTypeName", resultColumn.typeName);
          if (resultColumn.field != null) {
            // Key and generated flags are left out for parent queries, while description and size
            // details are still written.
            if (!isParentQuery) {
              context.setValue("IsKey", (resultColumn.field.isKey()) ? "true" : "false");
              context.setValue("IsDBGenerated", (resultColumn.field.isDbGenerated()) ? "true" : "false");
            }
            if (!StringUtil.isEmpty(resultColumn.field.getDescription())) {
              context.setValue("Description", resultColumn.field.getDescription());
            }
            context.setValue("NumericPrecision", "" + resultColumn.field.getPrecision());
            context.setValue("NumericScale", "" + resultColumn.field.getScale());
            context.setValue("ColumnSize", "" + resultColumn.field.getLength());
          }
          context.commitRow();
        }
        // Unlike the schema rows, these settings are recorded on every page. Each parameter name
        // is bound only once, and output columns keep their select position.
        if (resultColumn.aggregateName != null) {
          settings.add("aggregateresultname", resultColumn.aggregateName + "=" + resultColumn.name);
        }
        if ((resultColumn.paramName != null) && 
          (!boundParams.contains(resultColumn.paramName))) {
          settings.add("passthroughpmbindings", resultColumn.paramName);
          boundParams.add(resultColumn.paramName);
        }
        settings.set("passthroughoutputcols", resultColumn.name, col);
        col++;
      }

    }

    // With no-cursor behavior, only the schema rows written above are returned to the caller.
    if (isNoCursor) {
      return null;
    }

    if (useQueryAll) {
      settings.set("ArchiveMode", "true");
    }
    settings.set("query", soql);
    // Passthrough always uses 2000 rows per batch and ignores the pagesize property.
    settings.set("batchsize", "2000");
    settings.set("querypassthrough", "true");

    BatchAware cursor = null;
    if (StringUtil.isEmpty(nextRowsLocator)) {
      cursor = new FetchCommand();
    } else {
      settings.set("querylocator", nextRowsLocator);
      cursor = new QueryLocatorCursor();
    }
    return cursor;
  }

  @Override
  public void fillRow(DataRow row)
    throws AuthException
  {
    // The alias map is built from the first row only. Every table in the select registers its
    // fields under its alias, unless a phantom table was set.
    if ((hasNameMapping) && (fieldAliasMap == null)) {
      fieldAliasMap = row.getColumnMap();
      if (StringUtil.isEmpty(phantomTableName)) {
        for (TableRef table : QueryUtil.collectTables(retrieveQuery.getSelect()))
          registerFieldAliases(fieldAliasMap, FieldUtils.findFields(connection, table.getName()), "internal", isJoin, table.getAlias());
      }
      else {
        registerFieldAliases(fieldAliasMap, FieldUtils.findFields(connection, phantomTableName), "internal", isJoin, phantomTableName);
      }
    }

    if (allDayEventRelation != null) {
      // The top-level IsAllDayEvent flag is checked first. Only when it is not "true" is the
      // relation-qualified flag used, with alias-prefixed field names.
      if ("true".equals(row.get("IsAllDayEvent"))) {
        formatDateTimeField(row, "StartDateTime");
        formatDateTimeField(row, "EndDateTime");
      } else if ("true".equals(row.get(allDayEventRelation.getAlias() + ".IsAllDayEvent"))) {
        formatDateTimeField(row, allDayEventRelation.getAlias() + ".StartDateTime");
        formatDateTimeField(row, allDayEventRelation.getAlias() + ".EndDateTime");
      }
    }
    if (chunker == null)
      context.commitRow(row);
    else
      chunker.add(row);
  }

  private static String appendUsingScope(String query, String scope, String defaultScope)
  {
    // An explicit scope wins over the default. An empty scope or "NONE" (any case) leaves the
    // query unchanged, while "Mine" appends " USING SCOPE Mine".
    String effectiveScope = StringUtil.firstNonEmpty(scope, defaultScope);
    if (!StringUtil.isEmpty(effectiveScope)) {
      if (!StringUtil.equalsIgnoreCase(effectiveScope, "NONE")) {
        query = query + " USING SCOPE " + effectiveScope;
      }

    }

    return query;
  }

  private static void formatDateTimeField(DataRow row, String fieldName)
    throws AuthException
  {
    // A non-empty value must contain 'T'. The text before it is parsed as yyyy-MM-dd, so the time
    // part is dropped.
    String value = row.get(fieldName);
    if (!StringUtil.isEmpty(value)) {
      row.set(fieldName, DateParser.parse(value.substring(0, value.indexOf('T')), "yyyy-MM-dd", false).toString());
    }
  }

  private static String buildAliasMapping(String aliasMap, ExpressionList<TableRef> tables, ConnectionConfig sessionContext)
    throws AuthException
  {
    // Starts from the given mapping and makes sure it ends with ';'. It then appends internal=name
    // for each field whose internal name differs, ignoring case, and finally drops the last
    // character. For example, "a=b" with a field Name whose internal name is x gives "a=b;x=Name".
    StringBuilder builder = new StringBuilder(aliasMap);
    if ((builder.length() > 0) && (builder.charAt(builder.length() - 1) != ';')) {
      builder.append(";");
    }
    Iterator iterator = tables.iterator();
    while (iterator.hasNext())
    {
      for (ColumnMeta field : FieldUtils.findFields(sessionContext, ((TableRef)iterator.next()).getName()).getFields()) {
        String internalName = getInternalName(field);
        if ((!StringUtil.isEmpty(internalName)) && (!StringUtil.equalsIgnoreCase(field.getName(), internalName)))
          builder.append(internalName).append("=").append(field.getName()).append(";");
      }
    }
    return builder.length() > 0 ? builder.substring(0, builder.length() - 1) : "";
  }

  private static void addAggregatedFields(ColumnSet columns, DataRow row, String nameAttribute, String targetKey)
    throws AuthException
  {
    StringBuilder builder = new StringBuilder();
    // The map only removes duplicates. Each distinct attribute value is written once, followed by
    // ';'. When no field has the attribute, the row is left untouched.
    HashMap names = new HashMap();
    Object marker = new Object();
    for (ColumnMeta field : columns.getFields()) {
      if (!StringUtil.isEmpty(field.getAttribute(nameAttribute)))
        names.put(field.getAttribute(nameAttribute), marker);
    }
    if (names.size() > 0) {
      Enumeration keys = StringUtil.keyEnumeration(names);
      while (keys.hasMoreElements())
      {
        String name = (String)keys.nextElement();
        builder.append(name).append(";");
      }
      row.set(targetKey, builder.toString());
    }
  }

  private TableRef findEventRelation()
  {
    // Returns the main table when it is named event, or the base table of a prefixed table when
    // that base is event. Otherwise it returns the first relation to an event table, and null when
    // none exists.
    QueryFilter filter = (QueryFilter)query.getQueryNode();

    if (StringUtil.equalsIgnoreCase(filter.getName(), "event")) {
      return filter.getTable();
    }
    if (filter.getName().startsWith("mj1234567890")) {
      TableRef baseTable = filter.getTable().getBaseTable();
      if ((baseTable != null) && (StringUtil.equalsIgnoreCase(baseTable.getName(), "event"))) {
        return baseTable;
      }
    }

    for (RelationRef relation : filter.getRelations()) {
      if (StringUtil.equalsIgnoreCase(relation.getTable().getName(), "event")) {
        return relation.getTable();
      }
    }

    return null;
  }

  public static void registerFieldAliases(HashMap aliasMap, ColumnSet columns, String attribute, boolean qualify, String tableAlias)
  {
    Hashtable pending = new Hashtable();
    for (ColumnMeta field : columns.getFields()) {
      String fieldName = field.getName().toLowerCase();

      // Slashes in the attribute become underscores. When qualify is true, the alias carries the
      // table alias and a dot, so it is never empty.
      String alias = (qualify ? tableAlias + "." : "") + StringUtil.replaceAll(field.getAttribute(attribute), "/", "_");
      if (!StringUtil.isEmpty(alias)) {
        String aliasKey = alias.toLowerCase();
        // An existing alias entry keeps its column position but is moved to the lower-case field
        // name, table-rooted when qualified. For example, unqualified "Acc/Name" finds
        // "acc_name"→3 and, if "name" is free, replaces it with "name"→3.
        if (aliasMap.containsKey(aliasKey)) {
          Integer position = (Integer)aliasMap.get(aliasKey);
          String newKey = (qualify ? StringUtil.tableRoot(tableAlias) + "." : "") + fieldName;
          if (!aliasMap.containsKey(newKey)) {
            aliasMap.remove(aliasKey);
            aliasMap.put(newKey, position);
          } else {
            // When the new key is already taken, the entry is deferred and written after the loop,
            // where it overwrites that key.
            pending.put(newKey, position);
          }
        }
      }
    }
    Enumeration keys = pending.keys();
    while (keys.hasMoreElements()) {
      String key = (String)keys.nextElement();
      aliasMap.put(key, (Integer)pending.get(key));
    }
  }

  private void resolveAllDayEvent() throws AuthException {
    ColumnSet eventFields = FieldUtils.findFields(context, "event");
    int allDayIndex = eventFields.indexOf("IsAllDayEvent", null);
    String[] dateTimeFields = { "StartDateTime", "EndDateTime" };

    // The relation is kept only when the event table has IsAllDayEvent and the select holds a
    // plain StartDateTime or EndDateTime column. In that case, IsAllDayEvent is added to the
    // select so fillRow can read it.
    if (allDayIndex > -1) {
      boolean found = false;
      ExpressionList selectedColumns = retrieveQuery.getSelect().getColumns();
      for (FieldExpression column : (ExpressionList<FieldExpression>) selectedColumns)
      {
        String columnName = column.getColumnName();

        if (((column instanceof ColumnRef)) && (StringUtil.containsValue(dateTimeFields, columnName, true))) {
          found = true;
          break;
        }
      }
      if (found)
        retrieveQuery.getSelect().getColumns().add(new ColumnRef(allDayEventRelation, "IsAllDayEvent"));
      else
        allDayEventRelation = null;
    }
    else {
      allDayEventRelation = null;
    }
  }

  private BulkQueryRequest buildBulkCursor(String queryText, String tableName, boolean useBulk) throws AuthException
  {
    BulkQueryRequest bulkRequest = new BulkQueryRequest(queryText, tableName, context);

    boolean hasWhere = (query.getStatement() != null) && (query.getStatement().getWhereClause() != null);
    boolean hasOrderBy = (query.getStatement() != null) && (query.getStatement().getOrderByList() != null) && (query.getStatement().getOrderByList().size() != 0);

    bulkRequest.setOptions(BulkOptions.resolveOptions(connection, tableName, hasOrderBy, hasWhere));

    bulkRequest.setSessionId(SessionUtil.getSessionId(context));

    String tempDirectory = connection.getProperty("temporarydirectory");
    if (StringUtil.isEmpty(tempDirectory)) {
      tempDirectory = StringUtil.tempDirectory();
    }
    // Each request gets its own randomly named folder under the configured or system temp
    // directory. The folder is recorded in the settings and created before use.
    String workDirectory = StringUtil.joinPath(tempDirectory, "cdata-sf-" + StringUtil.randomId());
    bulkRequest.setTempDirectory(workDirectory);
    settings.set("batchdownloaddir", workDirectory);
    StringUtil.createDirectory(workDirectory);
    // Eligible bulk uses chunking and limits chosen by BulkChecks. Requested bulk uses batch mode
    // only without ORDER BY, and a ChunkSize property that defaults to 100000.
    if (useBulk) {
      bulkRequest.setChunked(true);

      bulkRequest.setBatchMode((!hasOrderBy) && (BulkChecks.isSinglePass(connection, BulkChecks.modeOf(context))));

      bulkRequest.setFilterKey(BulkChecks.filterKey(connection, BulkChecks.modeOf(context)));

      bulkRequest.setChunkSize(BulkChecks.chunkLimit(context, connection));
    }
    else {
      bulkRequest.setBatchMode(!hasOrderBy);
      bulkRequest.setChunkSize(StringUtil.parseIntOr(connection.getProperty("ChunkSize"), 100000));

      if (excludeBinaryFields) {
        ArrayList binaryFields = retrieveQuery.getBinaryFields();
        // Each binary field is recorded as a dummy field at its list index.
        for (int index = 0; index < binaryFields.size(); index++)
          settings.set("bulkquerydummyfields", "" + binaryFields.get(index), index);
      }
    }
    return bulkRequest;
  }

  private void throwKnownErrors(String message)
    throws AuthException
  {
    int malformedIndex = message.indexOf("[sf:MALFORMED_QUERY]");
    int externalIndex = message.indexOf("[sf:EXTERNAL_OBJECT_UNSUPPORTED_EXCEPTION]");

    if (malformedIndex >= 0) {
      int requiredIndex = message.indexOf("column is required");
      if (requiredIndex >= 0) {
        String tail = message.substring(requiredIndex);
        // Takes the text between the first brackets after the match, so "column is required [A,B]"
        // yields A and B.
        String requiredColumns = tail.substring(tail.indexOf("[") + 1, tail.indexOf("]"));
        throw new MalformedQueryException("500", StringUtil.splitList(requiredColumns, ","));
      }
      if (StringUtil.containsText(message, "Implementation restriction: When querying the Vote object, you must filter using the following syntax", true))
      {
        throw new MalformedQueryException("500", new String[] { "ParentId", "ParentType", "Id" });
      }
    }
    else if (externalIndex >= 0) {
      int clauseIndex = message.indexOf("Where clauses should contain");
      if (clauseIndex >= 0) {
        // 29 is the length of "Where clauses should contain " including its space. The last two
        // characters of the message are cut off.
        String requiredColumns = message.substring(clauseIndex + 29, message.length() - 2);
        throw new MalformedQueryException("500", StringUtil.splitList(requiredColumns, ","));
      }

      int whereIndex = message.indexOf("The WHERE clause must contain a ");
      if (whereIndex >= 0) {
        // 32 is the length of "The WHERE clause must contain a ". The list runs up to "field
        // expression". Messages that match nothing return normally, and the caller rethrows them.
        String requiredColumns = message.substring(whereIndex + 32, message.indexOf("field expression"));
        throw new MalformedQueryException("500", StringUtil.splitList(requiredColumns, ","));
      }
    }
  }

}
