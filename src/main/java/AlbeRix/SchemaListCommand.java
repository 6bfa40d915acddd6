/*
 * Writes listing rows to the command context's output, chosen by the kind given at construction.
 * Tables come from a describeGlobal SOAP call, and views join the connection's view names with the
 * view rows of SalesforceSchemas. The other kinds need a TableName or ObjectName input: picklists
 * run FieldDescribeCommand over that table, while indexes and formulas walk the columns of its
 * describe. Every row is filled through getOutputRow and then committed with commitRow.
 */
package AlbeRix;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The listings of the schema scripts: salesforceadoListTables (describeGlobal), ListViews (the
 * user-defined views and the views of SalesforceSchemas), ListIndexes, GetFormulas and
 * PickListValues (from the describe of the TableName input).
 */
public class SchemaListCommand implements BatchAware
{
  private final String kind;

  /** kind: tables, views, indexes, formulas or picklists. */
  public SchemaListCommand(String kind)
  {
    this.kind = kind;
  }

  @Override
  public void execute(CommandContext context) throws AuthException
  {
    ConnectionConfig connection = (ConnectionConfig) context.getAttribute("connection");
    if (this.kind.equals("tables")) {
      SoapRequestWriter writer = new SoapRequestWriter(context);
      writer.setSessionHeader(SessionUtil.sessionHeaderXml(context));
      writer.setNamespace(SessionUtil.currentNamespace(context));
      writer.startOperation("describeGlobal");
      // Each sobjects child of the result becomes one TABLE row with its name, label and
      // updateable flag; other children are skipped.
      Element result = FieldDescribeCommand.call(context, writer.endRequest(), "describeGlobal");
      for (Node c = result.getFirstChild(); c != null; c = c.getNextSibling()) {
        if (c.getNodeType() == Node.ELEMENT_NODE && "sobjects".equals(XPathReader.localName(c)))
          table(context, connection, FieldDescribeCommand.childText((Element) c, "name"), "TABLE",
            FieldDescribeCommand.childText((Element) c, "label"), FieldDescribeCommand.childText((Element) c, "updateable"));
      }
      return;
    }
    if (this.kind.equals("views")) {
      String[] names;
      try {
        names = connection.getViews().getViewNames(null);
      } catch (Exception e) {
        // Any failure of the view lookup is rethrown as an AuthException with code SchemaProxy, so
        // callers see a single exception type.
        throw new AuthException("SchemaProxy", StringUtil.describe(e), e);
      }
      for (int i = 0; i < names.length; i++)
        table(context, connection, names[i], "VIEW", null, "false");
      // Each SalesforceSchemas view row gives the name at index 2, the table type at index 0 and
      // the description at index 4; every view is listed as not updateable.
      for (String[] view : SalesforceSchemas.getSalesforce().getViewRows())
        table(context, connection, view[2], view[0], view[4], "false");
      return;
    }
    // TableName wins over ObjectName; with neither given, the command fails with code 500 before
    // any describe is made.
    String table = StringUtil.firstNonEmpty(context.getInput("TableName"), context.getInput("ObjectName"));
    if (StringUtil.isEmpty(table))
      throw new AuthException("500", "The input 'TableName' is required.");
    String columnName = context.getInput("ColumnName");
    if (this.kind.equals("picklists")) {
      DataRow settings = new DataRow();
      settings.set("tableName", table);
      for (DataRow field : context.run(new FieldDescribeCommand(), settings)) {
        String name = field.get("name");
        // A ColumnName input keeps only that field, compared ignoring case; without it every field
        // of the table is listed.
        if (columnName != null && !columnName.equalsIgnoreCase(name))
          continue;
        for (int i = 0; i < field.getCount("picklist_value"); i++) {
          String value = field.getAt("picklist_value", i);
          DataRow row = context.getOutputRow();
          // The ID joins field and value, e.g. field Industry with value Banking gives
          // Industry|Banking.
          row.set("ID", name + "|" + value);
          row.set("TableName", table);
          row.set("ColumnName", name);
          row.set("PickList_Value", value);
          row.set("PickList_Label", field.getAt("picklist_label", i));
          row.set("PickList_IsActive", field.getAt("picklist_active", i));
          row.set("PickList_IsDefault", field.getAt("picklist_defaultValue", i));
          context.commitRow();
        }
      }
      return;
    }
    for (ColumnMeta column : FieldUtils.describeObject(connection, table, false).getColumns()) {
      boolean key = column.isKey();
      String formula = column.getAttribute("calculatedformula");
      // For indexes, a column is kept when it is a key or its isindexed attribute is true, and a
      // missing value counts as false; for formulas, it is kept only when calculatedformula is
      // non-empty.
      if (this.kind.equals("indexes") ? !key && !StringUtil.toBoolean(column.getAttribute("isindexed"), false) : StringUtil.isEmpty(formula))
        continue;
      DataRow row = context.getOutputRow();
      row.set("TableName", table);
      row.set("ColumnName", column.getName());
      if (this.kind.equals("formulas")) {
        row.set("Formula", formula);
      } else {
        // For example, key Id on Account gives PK_Account_Id, and an indexed non-key Name gives
        // IX_Account_Name.
        row.set("IndexName", (key ? "PK_" : "IX_") + table + "_" + column.getName());
        // Key columns always count as unique, whatever their isunique attribute says.
        row.set("IsUnique", String.valueOf(key || StringUtil.toBoolean(column.getAttribute("isunique"), false)));
        row.set("IsPrimary", String.valueOf(key));
        row.set("Type", column.getAttribute("sf_type"));
        row.set("SortOrder", "A");
      }
      context.commitRow();
    }
  }

  /**
   * Each row takes its catalog and schema from the connection, so every listed table reports the
   * same pair.
   */
  private static void table(CommandContext context, ConnectionConfig connection, String name, String type, String description, String updateable) throws AuthException
  {
    DataRow row = context.getOutputRow();
    row.set("CatalogName", connection.getCatalog());
    row.set("SchemaName", connection.getSchema());
    row.set("TableName", name);
    row.set("TableType", type);
    row.set("Description", description);
    row.set("IsUpdateable", updateable);
    context.commitRow();
  }
}
