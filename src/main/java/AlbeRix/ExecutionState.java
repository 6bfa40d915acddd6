package AlbeRix;

/** State of a running statement that can describe the tables it uses. */
public interface ExecutionState
{
    /**
     * Both lookups take catalog, schema and table, return column metadata and may throw.
     */
    ColumnMeta[] describe(String catalog, String schema, String table) throws Exception;

    ColumnMeta[] getColumnMetas(String catalog, String schema, String table) throws Exception;
}
