/*
 * Declares the operations of a data source: opening and closing it, running statements, reading
 * catalog metadata, and controlling transactions. A statement goes through an ExecutionContext.
 * createStatement builds one from a QueryInfo, and getStatementInfo, executeStatement and
 * finishStatement each take that context. The metadata methods take catalog, schema and object
 * names and return arrays of metadata records.
 */
package AlbeRix;

/**
 * A data source: statement execution, metadata and transactions.
 */
public interface DataAccess {
    void open() throws Exception;

    void close() throws Exception;

    ExecutionContext createStatement(QueryInfo statementInfo) throws Exception;

    ExecutionInfo getStatementInfo(ExecutionContext stmt) throws Exception;

    /**
     * Runs a context made by createStatement with the given parameter values. The returned
     * DataResult holds either rows with their columns or an update count.
     */
    DataResult executeStatement(ExecutionContext stmt, ParameterList params, int limit) throws Exception;

    void finishStatement(ExecutionContext stmt) throws Exception;

    CatalogMetadata[] listCatalogs() throws Exception;

    SchemaMetadata[] getSchemas(String catalog) throws Exception;

    TableMetadata[] getTables(String catalogName, String schemaName, String tableName, String[] tableTypes) throws Exception;

    ColumnMeta[] getColumns(String catalogName, String schemaName, String tableName, String filter) throws Exception;

    PrimaryKeyMetadata[] getPrimaryKeys(String catalogName, String schemaName, String tableName) throws Exception;

    ForeignKeyMetadata[] getForeignKeys(String catalogName, String schemaName, String tableName, int relationship) throws Exception;

    IndexMetadata[] getIndexes(String catalogName, String schemaName, String tableName) throws Exception;

    ProcedureMetadata[] getProcedures(String catalogName, String schemaName, String procedureName) throws Exception;

    ProcedureParamMetadata[] getProcedureParameters(String catalogName, String schemaName, String procedureName) throws Exception;

    ProcedureMetadata[] getFunctions(String catalogName, String schemaName, String functionName) throws Exception;

    ProcedureParamMetadata[] getFunctionParameters(String catalogName, String schemaName, String functionName) throws Exception;

    void flush() throws Exception;

    boolean getAutoCommit() throws Exception;

    void setAutoCommit(boolean autoCommit) throws Exception;

    void beginTransaction() throws Exception;

    void commitTransaction() throws Exception;

    void rollbackTransaction() throws Exception;

    void setIsolationLevel(int level) throws Exception;
}
