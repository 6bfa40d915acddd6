package AlbeRix;

import java.util.List;

/**
 * The execution state and data context of a statement that runs straight on a connection:
 * table describes come from the connection's object metadata.
 */
public class ConnectionScope implements ExecutionState, DbConnection, QueryScope {
  private final ConnectionConfig connection;

  public ConnectionScope(ConnectionConfig connection)
  {
    this.connection = connection;
  }

  public ConnectionConfig getConnection()
  {
    return this.connection;
  }

  public ColumnMeta[] describe(String catalog, String schema, String table) throws Exception
  {
    // Columns come from the connection's metadata for the table; the array is a new copy of the
    // list.
    List<ColumnMeta> columns = SchemaHelper.getColumnSet(this.connection, catalog, schema, table).getColumns();
    return columns.toArray(new ColumnMeta[columns.size()]);
  }

  public ColumnMeta[] getColumnMetas(String catalog, String schema, String table) throws Exception
  {
    // Same as describe.
    return describe(catalog, schema, table);
  }
}
