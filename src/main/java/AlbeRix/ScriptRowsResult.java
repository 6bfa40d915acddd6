package AlbeRix;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a SELECT as the GET script of its table returns them, one page at a time: when a
 * page is read, the script runs again for the next page (its rows@next locator) until none is
 * left. The columns are the select items, typed by the describe of their objects; values are the
 * texts Salesforce returned (null for a field it left empty).
 */
public class ScriptRowsResult implements CursorDataResult, ContentAware
{
  private final SalesforceDataAccess access;
  private final ExecutionContext statement;
  private final ParameterList params;
  // names the query across its pages
  private final String iteratorKey = StringUtil.randomId();
  private final List<DataRow> page = new ArrayList<DataRow>();
  private final List<DataRow> schema = new ArrayList<DataRow>();
  private ColumnMeta[] columns;
  private String[] keys;
  private String nextPage;
  private int position = -1;
  private int limit;
  private int count;
  private boolean closed;

  /** Reads the first page; limit > 0 stops after that many rows. */
  public ScriptRowsResult(SalesforceDataAccess access, ExecutionContext statement, ParameterList params, int limit) throws Exception
  {
    this.access = access;
    this.statement = statement;
    this.params = params;
    this.limit = limit;
    // The first page is read here. Its rows arrive through processRow, and the return value is the
    // next-page locator, or null when there is none.
    this.nextPage = access.select(statement, params, null, this.iteratorKey, this);
    // Columns are fixed from the first page: schema rows on later pages are collected but do not
    // change them.
    if (!this.schema.isEmpty())
      describeSchemaRows();
    else
      describeSelect(statement.getQueryInfo().getSession().getSelect());
  }

  /** A row of the script: a schema row (@isschema) names a column, any other is a data row. */
  @Override
  public void processRow(DataRow row) throws AuthException
  {
    // A row with no @isschema is a data row.
    if (StringUtil.toBoolean(row.get("@isschema"), false))
      this.schema.add(row);
    else
      this.page.add(row);
  }

  public ColumnMeta[] getColumns()
  {
    return this.columns;
  }

  public boolean next() throws Exception
  {
    // limit counts rows across all pages, not within one page.
    if (this.closed || (this.limit > 0 && this.count >= this.limit))
      return false;
    // This is a loop because a page may come back with no rows; fetching goes on until a row
    // arrives or no locator is left.
    while (this.position + 1 >= this.page.size()) {
      if (this.nextPage == null)
        return false;
      // The page is cleared before the call, because select refills it through processRow.
      this.page.clear();
      this.position = -1;
      this.nextPage = this.access.select(this.statement, this.params, this.nextPage, this.iteratorKey, this);
    }
    this.position++;
    this.count++;
    return true;
  }

  public Object getValue(int index) throws Exception
  {
    // This holds before the first next and after close, which empties the page.
    if (this.position < 0 || this.position >= this.page.size())
      throw new AuthException("Salesforce", "The result is not on a row.");
    if (index < 0 || index >= this.keys.length)
      throw new AuthException("Salesforce", "The column index " + index + " is out of range.");
    return this.page.get(this.position).get(this.keys[index]);
  }

  /** A SELECT changes no rows. */
  public int getUpdateCount()
  {
    return -1;
  }

  public void setLimit(int limit)
  {
    // The new limit is compared with the rows already returned, so a limit at or below that count
    // ends the result.
    this.limit = limit;
  }

  /** Drops the rows; a query with more pages is not read further. */
  public void close() throws Exception
  {
    this.closed = true;
    this.page.clear();
    // With no locator left, next returns no further pages even if the flag were ignored.
    this.nextPage = null;
  }

  // columns

  /** The columns named by the schema rows of a SOQL pass-through. */
  private void describeSchemaRows()
  {
    this.columns = new ColumnMeta[this.schema.size()];
    this.keys = new String[this.schema.size()];
    for (int i = 0; i < this.columns.length; i++) {
      DataRow row = this.schema.get(i);
      String name = row.get("ColumnName");
      // A missing or unreadable ColumnSize becomes 0.
      this.columns[i] = new ColumnMeta(name, TypeMapper.toJdbcType(row.get("DataTypeName")), StringUtil.toInt(row.get("ColumnSize"), 0));
      this.keys[i] = name;
    }
  }

  /**
   * The select items: * stands for the columns of the tables; a column takes the type of the
   * described field; an aggregate or other expression is named by its alias. In a relationship
   * query the rows name the columns alias.column.
   */
  private void describeSelect(QueryFilter select) throws AuthException
  {
    ConnectionConfig connection = this.access.getConnection();
    // In a relationship query the keys are qualified: table alias "a" and column Name give
    // "a.Name"; without an alias the table name is used.
    boolean join = select.getRelations() != null && select.getRelations().size() > 0;
    List<ColumnMeta> cols = new ArrayList<ColumnMeta>();
    List<String> names = new ArrayList<String>();
    for (FieldExpression item : select.getColumns()) {
      if (item instanceof AllColumnsRef) {
        ExpressionList<TableRef> tables = new ExpressionList<TableRef>();
        // "a.*" expands only table a; a bare "*" expands every table of the select.
        if (item.getTable() != null)
          tables.add(item.getTable());
        else
          tables = QueryUtil.collectTables(select);
        for (TableRef table : tables) {
          TableRef physical = QueryUtil.resolveParentTable(table);
          for (ColumnMeta field : FieldUtils.getColumns(connection, physical.getName()).getColumns()) {
            // Pseudo columns are left out of "*" expansion.
            if (StringUtil.toBoolean(field.getAttribute("IsPseudoColumn"), false))
              continue;
            cols.add(field);
            names.add(join ? qualifier(table) + "." + field.getName() : field.getName());
          }
        }
      } else if (item instanceof ColumnRef) {
        TableRef table = QueryUtil.resolveTable(item, select.getTable());
        String column = item.getColumnName();
        ColumnMeta field = FieldUtils.findColumn(connection, QueryUtil.resolveParentTable(table).getName(), column);
        if (field == null)
          throw new AuthException("Salesforce", "The column " + column + " was not found in " + table.getName() + ".");
        // The column takes the alias as its name, but the row is still read by the column name:
        // for "Name n", the label is "n" and the key is "Name".
        cols.add(renamed(field, item.getAlias()));
        names.add(join ? qualifier(table) + "." + column : column);
      } else {
        String alias = item.getAlias();
        // Expressions are both labelled and read by their alias, with size 0.
        cols.add(new ColumnMeta(alias, expressionType(connection, select, item), 0));
        names.add(alias);
      }
    }
    this.columns = cols.toArray(new ColumnMeta[cols.size()]);
    this.keys = names.toArray(new String[names.size()]);
  }

  private static String qualifier(TableRef table)
  {
    return StringUtil.isEmpty(table.getAlias()) ? table.getName() : table.getAlias();
  }

  /** The field as a result column known by the alias. */
  private static ColumnMeta renamed(ColumnMeta field, String alias)
  {
    // With no alias, or one equal to the field name, the described field is returned unchanged.
    if (StringUtil.isEmpty(alias) || alias.equals(field.getName()))
      return field;
    return ColumnMeta.copyWith(field, "Salesforce", field.getCatalog(), field.getSchema(), field.getTableName(),
      field.getTableName(), alias, field.getName(), field.getType(), field.getSize(), field.getPrecision(), field.getScale(),
      field.isNullable(), field.isCalculated(), false, field.getDefaultValue(), field.getDescription(),
      field.isCaseSensitive(), field.getReference(), field.getRelationship(), field.getPicklistValues(), field.getRawType());
  }

  /** COUNT gives an integer, SUM and AVG a double, MIN and MAX the type of their column; others text. */
  private static int expressionType(ConnectionConfig connection, QueryFilter select, FieldExpression item) throws AuthException
  {
    if (!(item instanceof FunctionExpression))
      return java.sql.Types.VARCHAR;
    FunctionExpression fn = (FunctionExpression) item;
    // Function names are compared in upper case, so "count" is COUNT.
    String name = fn.getName().toUpperCase();
    if (name.equals("COUNT") || name.equals("COUNT_DISTINCT"))
      return java.sql.Types.INTEGER;
    if (name.equals("SUM") || name.equals("AVG"))
      return java.sql.Types.DOUBLE;
    // MIN and MAX take their column's type only for a single column argument whose field is found;
    // otherwise the result is VARCHAR.
    if ((name.equals("MIN") || name.equals("MAX")) && fn.getArguments().size() == 1 && fn.getArguments().get(0) instanceof ColumnRef) {
      ColumnRef arg = (ColumnRef) fn.getArguments().get(0);
      TableRef table = QueryUtil.resolveParentTable(QueryUtil.resolveTable(arg, select.getTable()));
      ColumnMeta field = FieldUtils.findColumn(connection, table.getName(), arg.getColumnName());
      if (field != null)
        return field.getType();
    }
    return java.sql.Types.VARCHAR;
  }
}
