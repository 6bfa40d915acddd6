package AlbeRix;

/**
 * Serves the views of one schema: their names, columns and the tables they expand to.
 */
abstract class SchemaProxy {
    public abstract void setSchemaName(String schemaName);

    public abstract String[] getViewNames(String name) throws Exception;

    public abstract ColumnMeta[] getViewColumns(String catalog, String schema, String view) throws Exception;

    /**
     * Callers call isSubquery on the result to tell a view from a plain table.
     */
    public abstract TableRef expandNestedView(TableRef table, boolean forUpdate) throws Exception;

    public abstract boolean isLoaded();

    public abstract boolean canRead(String tableName, QueryDefinition userContext) throws Exception;

    public abstract boolean canWrite(String tableName, QueryDefinition userContext) throws Exception;

    /**
     * Unlike canRead and canWrite, canDelete takes no user context.
     */
    public abstract boolean canDelete(String tableName) throws Exception;
}
