package AlbeRix;

import java.sql.Types;
import java.util.Vector;

/**
 * The ops salesforceadoAdd, salesforceadoUpdate and salesforceadoDelete of SYS_DATA: the rows of
 * the statement (its VALUES, the rows of its SELECT, or the ids its WHERE clause selects with the
 * SET values) are put in a table of the target's name and sent by executeDml in SOAP batches.
 * LastResultInfo#TEMP gets one row per record; the op's row gives @affectedrows.
 */
public class DmlCommand extends BaseCommand implements BatchAware, ContentAware
{
  @Override
  public void execute(CommandContext context) throws AuthException
  {
    setup(context);
    OperationType type = getDmlType();
    // Any type other than INSERT, UPSERT or UPDATE is sent as a delete.
    String opName = (type == OperationType.INSERT) ? "salesforceAddRow" : (type == OperationType.UPSERT) ? "salesforceUpsertRow"
      : (type == OperationType.UPDATE) ? "salesforceUpdateRow" : "salesforceDeleteRow";
    // as executeDml sends it, so that the result rows tell CREATED from UPDATED
    if ((type == OperationType.INSERT) && this.query.getSql().toLowerCase().contains("[externalidcolumn]"))
      opName = "salesforceUpsertRow";
    String target = getDmlTarget();
    ParamRegistry reg = this.connection.getRegistry();
    // The target table is created empty, filled, and always dropped in the finally below, even
    // when sending fails.
    reg.createTable(target, new ColumnMeta[0]);
    int affected = 0;
    try {
      fillRows(reg, target);
      // Bulk API 2.0 loads a bulk table's rows as ingest jobs, Bulk API 1.0 as the batches of a job
      boolean v2 = StringUtil.equalsIgnoreCase(this.connection.getProperty("BulkAPIVersion"), "v2");
      // Bulk needs UseBulkAPI; with v2 it also needs bulk upload to be enabled for the context.
      boolean bulk = StringUtil.toBoolean(this.connection.getProperty("UseBulkAPI"), false) && (!v2 || BulkUploadOperation.isBulkEnabled(context));
      // Bulk results have their own columns; SOAP results get one row per record with these seven.
      createTempTable(ParamRegistry.RESULT_TABLE, bulk ? ParamRegistry.bulkResultColumns() : new ColumnMeta[] { new ColumnMeta("Success", Types.VARCHAR, 5), new ColumnMeta("ErrorCode", Types.VARCHAR, 255),
        new ColumnMeta("ErrorMessage", Types.VARCHAR, 2000), new ColumnMeta("Status", Types.VARCHAR, 255), new ColumnMeta("RowsAffected", Types.INTEGER, 0),
        new ColumnMeta("Action", Types.VARCHAR, 20), new ColumnMeta("Id", Types.VARCHAR, 18) }, reg);
      if (bulk) {
        // the result rows count the records of each batch, or say whether each record succeeded
        if (v2)
          executeBulkUpload();
        else
          executeBulkDml(this);
        // Only successful batch rows add their RowsAffected; a missing count adds 0.
        for (DataRow row : reg.getRows(ParamRegistry.RESULT_TABLE)) {
          if (StringUtil.toBoolean(row.get("Success"), false))
            affected += StringUtil.toInt(row.get("RowsAffected"), 0);
        }
      } else {
        executeDml(opName, this);
        processResultRows(this.batchResults, opName);
        // In SOAP mode each successful record counts as one affected row.
        for (int i = 0; i < this.batchResults.size(); i++) {
          if (StringUtil.toBoolean(((Record)this.batchResults.get(i)).get("success"), false))
            affected++;
        }
      }
    } finally {
      reg.dropTable(target);
    }
    // Set only when no exception got through; a failure leaves @affectedrows unset.
    context.setOutput("@affectedrows", "" + affected);
    context.commit();
  }

  /** The rows to send, in the table of the target's name. */
  private void fillRows(ParamRegistry reg, String target) throws AuthException
  {
    Criteria statement = this.query.getStatement();
    if (statement instanceof InsertStatement) {
      InsertStatement insert = (InsertStatement)statement;
      // An empty list means the INSERT had no column list.
      String[] names = insert.getColumnNames().toArray(new String[0]);
      if (insert.getSelect() != null) {
        // the selected columns in order, under the names of the column list when there is one
        for (DataRow row : QueryRunner.run(new SessionHolder(insert.getSelect()), this.connection)) {
          String[] selected = row.getNames();
          // The count check applies only with a column list; without one the selected names are
          // used as they are.
          if ((names.length > 0) && (selected.length != names.length))
            throw new UserInputException("The number of values does not match the number of columns of " + target + ".");
          String[] values = new String[selected.length];
          for (int i = 0; i < values.length; i++)
            values[i] = row.get(selected[i]);
          reg.appendRow(target, (names.length > 0) ? names : selected, values);
        }
        return;
      }
      for (ValueList row : insert.getRows())
        reg.appendRow(target, names, insert.valuesOf(row));
      return;
    }
    // UPDATE and DELETE: the ids the condition selects, with the SET values
    String idName = getIdColumnName(this.hasNameMapping, this.connection, target);
    QueryFilter select = new QueryFilter(statement.getTable());
    ExpressionList<FieldExpression> idColumn = new ExpressionList<FieldExpression>();
    idColumn.add(new ColumnRef(statement.getTable(), idName));
    select.setColumns(idColumn);
    select.setCondition(statement.getCondition());
    ExpressionList<FieldExpression> set = (statement instanceof UpdateStatement) ? ((UpdateStatement)statement).getAssignments() : new ExpressionList<FieldExpression>();
    // Column 0 is the id, then one per SET assignment; a DELETE sends the id alone.
    String[] columns = new String[set.size() + 1];
    String[] values = new String[columns.length];
    columns[0] = idName;
    for (int i = 0; i < set.size(); i++) {
      columns[i + 1] = set.get(i).getColumnName();
      // SET values are turned to text once, before the query, and are the same for every row.
      values[i + 1] = InsertStatement.textOf(set.get(i).getValueExpression());
    }
    for (DataRow row : QueryRunner.run(new SessionHolder(select), this.connection)) {
      // The same array goes to every appendRow call; only its id slot changes.
      values[0] = row.get(idName);
      reg.appendRow(target, columns, values);
    }
  }

  /** A record result of a batch. */
  @Override
  public void processRow(DataRow row) throws AuthException
  {
    String[] names = row.getNames();
    Vector values = new Vector();
    for (int i = 0; i < names.length; i++)
      values.add(row.get(names[i]));
    // Each result is kept as a record with an empty name, in the order the rows arrive.
    this.batchResults.add(new Record("", new RowData(false, row.getColumnMap(), values, null)));
  }
}
