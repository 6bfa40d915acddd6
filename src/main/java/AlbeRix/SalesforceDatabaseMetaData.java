/*
 * Answers JDBC metadata questions for a SalesforceJdbcConnection. Fixed facts such as the product
 * name, driver version, JDBC 4.2, quoting, forward-only read-only cursors and no transactions are
 * returned directly. Each catalog call asks the connection config's DataAccess (see source()) for
 * metadata objects, turns every object into an Object[] row, filters names with matches(), and
 * wraps the rows in an in-memory SalesforceResultSet through result(). Any exception from the
 * source becomes a SQLException with state HY000. The getters for other capabilities and limits
 * throw the exception that SalesforceDriver.unsupported builds for their name.
 */
package AlbeRix;

import static AlbeRix.SalesforceDriver.unsupported;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * What the driver tells about itself and the Salesforce connection. The catalog calls give what the
 * system tables give: tables, columns, keys, indexes and procedures.
 */
public class SalesforceDatabaseMetaData implements DatabaseMetaData
{
    /**
     * Holds the connection whose config supplies the data access, catalog, schema and properties,
     * and which the result sets returned here are attached to.
     */
    private final SalesforceJdbcConnection connection;

    /**
     * Package-private, so the metadata object is created by driver code, which hands it the
     * connection it describes.
     */
    SalesforceDatabaseMetaData(SalesforceJdbcConnection connection)
    {
        this.connection = connection;
    }

    /**
     * Returns the connection this object was built with, not a new one.
     */
    @Override
    public Connection getConnection() throws SQLException
    {
        return this.connection;
    }

    @Override
    public String getURL() throws SQLException
    {
        // The URL comes from the connection as it was opened; nothing is rebuilt here.
        return this.connection.getUrl();
    }

    @Override
    public String getUserName() throws SQLException
    {
        // Reads the User property of the connection config, so the value is whatever was set
        // there.
        return this.connection.getConfig().getProperty("User");
    }

    @Override
    public String getDatabaseProductName() throws SQLException
    {
        return "Salesforce";
    }

    /** The API version the driver uses. */
    @Override
    public String getDatabaseProductVersion() throws SQLException
    {
        try
        {
            // Uses the config to choose the API version; an AuthException raised while working it
            // out is rethrown as a SQLException with state HY000.
            return SessionLoader.defaultApiVersion(this.connection.getConfig());
        }
        catch (AuthException e)
        {
            throw SalesforceDriver.toSqlException(e, "HY000");
        }
    }

    @Override
    public String getDriverName() throws SQLException
    {
        return "AlbeRix Salesforce JDBC Driver";
    }

    @Override
    public String getDriverVersion() throws SQLException
    {
        // Joins the two numbers with a dot; with a major version of 1 and a minor version of 0 the
        // result would be "1.0". The two getters below return the same numbers separately.
        return SalesforceDriver.MAJOR_VERSION + "." + SalesforceDriver.MINOR_VERSION;
    }

    @Override
    public int getDriverMajorVersion()
    {
        return SalesforceDriver.MAJOR_VERSION;
    }

    @Override
    public int getDriverMinorVersion()
    {
        return SalesforceDriver.MINOR_VERSION;
    }

    @Override
    public int getJDBCMajorVersion() throws SQLException
    {
        // Together with the minor version below, this reports JDBC 4.2.
        return 4;
    }

    @Override
    public int getJDBCMinorVersion() throws SQLException
    {
        return 2;
    }

    @Override
    public String getIdentifierQuoteString() throws SQLException
    {
        // A double quote is the character for quoting identifiers, such as a field name that
        // clashes with a keyword.
        return "\"";
    }

    @Override
    public boolean isReadOnly() throws SQLException
    {
        // Reports the connection's own read-only flag, so a change made through the connection
        // shows up here.
        return this.connection.isReadOnly();
    }

    @Override
    public boolean supportsTransactions() throws SQLException
    {
        // Matches getDefaultTransactionIsolation below, which reports TRANSACTION_NONE.
        return false;
    }

    @Override
    public int getDefaultTransactionIsolation() throws SQLException
    {
        return Connection.TRANSACTION_NONE;
    }

    @Override
    public boolean supportsResultSetType(int type) throws SQLException
    {
        // Only TYPE_FORWARD_ONLY gives true; scrollable types give false.
        return type == ResultSet.TYPE_FORWARD_ONLY;
    }

    @Override
    public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException
    {
        // Both conditions must hold; a forward-only but updatable request gives false.
        return type == ResultSet.TYPE_FORWARD_ONLY && concurrency == ResultSet.CONCUR_READ_ONLY;
    }

    /** The tables and views (sys_tables) whose names match the LIKE pattern. */
    @Override
    public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException
    {
        // Rows are gathered first and wrapped at the end, so a failure part way through throws
        // instead of returning a partial result set.
        List<Object[]> rows = new ArrayList<Object[]>();
        try
        {
            // The catalog and schema arguments are not used: the connection's own catalog and
            // schema are passed to the source and echoed into every row. Only the name pattern and
            // the types reach the source.
            for (TableMetadata table : source().getTables(catalog(), schema(), tableNamePattern, types))
                rows.add(new Object[] { catalog(), schema(), table.getName(), table.getColumnType() == TableMetadata.VIEW ? "VIEW" : "TABLE", table.getDescription() });
        }
        catch (Exception e)
        {
            throw SalesforceDriver.toSqlException(e, "HY000");
        }
        // The empty string names no integer columns for ResultBuilder; all five values are
        // strings.
        return result(new String[] { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE", "REMARKS" }, "", rows);
    }

    /** The columns of the tables (sys_tablecolumns), pseudo columns left out. */
    @Override
    public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException
    {
        // One row per matching column of every table that matches the table pattern.
        List<Object[]> rows = new ArrayList<Object[]>();
        try
        {
            // Only type TABLE is requested from the source. As in getTables, the connection's
            // catalog and schema are used in place of the arguments.
            for (TableMetadata table : source().getTables(catalog(), schema(), tableNamePattern, new String[] { "TABLE" }))
            {
                // The position restarts at zero for each table.
                int position = 0;
                // A null filter is passed so the source returns every column; the column pattern
                // is applied below, after the position has been counted.
                for (ColumnMeta c : source().getColumns(catalog(), schema(), table.getName(), null))
                {
                    // Columns flagged IsPseudoColumn are skipped before the counter moves, so they
                    // take no ordinal position.
                    if (StringUtil.toBoolean(c.getAttribute("IsPseudoColumn"), false))
                        continue;
                    // The position is counted before the pattern test, so ORDINAL_POSITION is the
                    // column's place among the table's non-pseudo columns and not its place in
                    // this result. With columns Id, Name, a pseudo column, then Phone and the
                    // pattern "Ph%", Phone is the only row and has position 3.
                    position++;
                    // The row has twelve values in the order of the column names below. The type,
                    // size, scale and position are written as strings; NULLABLE is "1" or "0" and
                    // IS_NULLABLE is "YES" or "NO", both from the same isNullable flag.
                    if (matches(columnNamePattern, c.getName()))
                        rows.add(new Object[] { catalog(), schema(), table.getName(), c.getName(), String.valueOf(c.getType()),
                            TypeMapper.getTypeName(c.getType()), String.valueOf(c.getSize()), String.valueOf(c.getScale()),
                            c.isNullable() ? "1" : "0", c.getDescription(), String.valueOf(position), c.isNullable() ? "YES" : "NO" });
                }
            }
        }
        catch (Exception e)
        {
            // A failure on any table ends the whole call; rows gathered so far are dropped.
            throw SalesforceDriver.toSqlException(e, "HY000");
        }
        // The space-separated list names the columns that ResultBuilder is told are integer
        // columns.
        return result(new String[] { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE",
            "DECIMAL_DIGITS", "NULLABLE", "REMARKS", "ORDINAL_POSITION", "IS_NULLABLE" }, "DATA_TYPE COLUMN_SIZE DECIMAL_DIGITS NULLABLE ORDINAL_POSITION", rows);
    }

    /** The key column of the table (IsKey of sys_tablecolumns). */
    @Override
    public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException
    {
        // Unlike getTables, this passes the caller's catalog, schema and table to the source and
        // echoes them into the rows.
        List<Object[]> rows = new ArrayList<Object[]>();
        try
        {
            // Each key becomes one six-value row. KEY_SEQ is written as a string, and the name of
            // that column is passed to ResultBuilder as an integer column.
            for (PrimaryKeyMetadata key : source().getPrimaryKeys(catalog, schema, table))
                rows.add(new Object[] { catalog, schema, key.tableName, key.columnName, String.valueOf(key.keySeq), key.name });
        }
        catch (Exception e)
        {
            throw SalesforceDriver.toSqlException(e, "HY000");
        }
        return result(new String[] { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "KEY_SEQ", "PK_NAME" }, "KEY_SEQ", rows);
    }

    /** The reference fields of the table, one row per object they can point to. */
    @Override
    public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException
    {
        // IMPORTED is the relationship value passed to getForeignKeys for the keys this table
        // holds.
        List<Object[]> rows = new ArrayList<Object[]>();
        try
        {
            // The caller's catalog and schema fill both the primary-key and foreign-key sides of
            // each row, because the referenced object and the referencing table are described in
            // the same place.
            for (ForeignKeyMetadata key : source().getForeignKeys(catalog, schema, table, IMPORTED))
                rows.add(new Object[] { catalog, schema, key.pkTable, key.pkColumn, catalog, schema, key.fkTable, key.fkColumn,
                    String.valueOf(key.keySeq), key.name });
        }
        catch (Exception e)
        {
            // As elsewhere, any exception from the source becomes a SQLException with state HY000.
            throw SalesforceDriver.toSqlException(e, "HY000");
        }
        // The ten names follow the order of the values built above: the referenced side first,
        // then the referencing side.
        return result(new String[] { "PKTABLE_CAT", "PKTABLE_SCHEM", "PKTABLE_NAME", "PKCOLUMN_NAME", "FKTABLE_CAT", "FKTABLE_SCHEM",
            "FKTABLE_NAME", "FKCOLUMN_NAME", "KEY_SEQ", "FK_NAME" }, "KEY_SEQ", rows);
    }

    /** The catalog of the connection. */
    @Override
    public ResultSet getCatalogs() throws SQLException
    {
        // One single-column row per catalog the source lists.
        List<Object[]> rows = new ArrayList<Object[]>();
        try
        {
            for (CatalogMetadata catalog : source().listCatalogs())
                rows.add(new Object[] { catalog.name });
        }
        catch (Exception e)
        {
            // Source failures are converted here as in the other catalog calls.
            throw SalesforceDriver.toSqlException(e, "HY000");
        }
        return result(new String[] { "TABLE_CAT" }, "", rows);
    }

    @Override
    public ResultSet getSchemas() throws SQLException
    {
        // Passing null for both arguments means no catalog is asked for and every schema name
        // matches.
        return getSchemas(null, null);
    }

    /** The schema of the connection when it matches the pattern. */
    @Override
    public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException
    {
        // Rows hold the schema name, then its catalog, in the order of TABLE_SCHEM and
        // TABLE_CATALOG.
        List<Object[]> rows = new ArrayList<Object[]>();
        try
        {
            // The catalog argument goes to the source unchanged and may be null.
            for (SchemaMetadata schema : source().getSchemas(catalog))
            {
                // The null test comes first, so a schema without a name is kept and matches() is
                // never called with a null name, which would fail on toLowerCase.
                if (schema.name == null || matches(schemaPattern, schema.name))
                    rows.add(new Object[] { schema.name, schema.catalog });
            }
        }
        catch (Exception e)
        {
            // A failure from the source ends the call with state HY000.
            throw SalesforceDriver.toSqlException(e, "HY000");
        }
        return result(new String[] { "TABLE_SCHEM", "TABLE_CATALOG" }, "", rows);
    }

    /** The key and indexed fields of the table (sys_indexes); with unique only the unique ones. */
    @Override
    public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException
    {
        // Every entry the source gives becomes one row, and each row names one column of an index.
        List<Object[]> rows = new ArrayList<Object[]>();
        try
        {
            // The caller's catalog, schema and table are passed through and echoed into the rows.
            for (IndexMetadata index : source().getIndexes(catalog, schema, table))
            {
                // With unique set, only unique entries are kept; with it clear, all are.
                // NON_UNIQUE is the string "true" or "false" of the inverted flag, INDEX_QUALIFIER
                // is null, TYPE is tableIndexOther, ORDINAL_POSITION is always "1" and ASC_OR_DESC
                // is always "A".
                if (index.unique || !unique)
                    rows.add(new Object[] { catalog, schema, index.tableName, String.valueOf(!index.unique), null, index.name,
                        String.valueOf(tableIndexOther), "1", index.columnName, "A" });
            }
        }
        catch (Exception e)
        {
            // A failure here is converted like the other catalog calls.
            throw SalesforceDriver.toSqlException(e, "HY000");
        }
        // TYPE and ORDINAL_POSITION are the columns named as integers; NON_UNIQUE stays a string.
        return result(new String[] { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "NON_UNIQUE", "INDEX_QUALIFIER", "INDEX_NAME", "TYPE",
            "ORDINAL_POSITION", "COLUMN_NAME", "ASC_OR_DESC" }, "TYPE ORDINAL_POSITION", rows);
    }

    /** The stored procedures whose names match the pattern. */
    @Override
    public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException
    {
        // The connection's catalog and schema replace the arguments; only the name pattern reaches
        // the source.
        List<Object[]> rows = new ArrayList<Object[]>();
        try
        {
            // Every procedure is reported with procedureReturnsResult as its type, written as a
            // string.
            for (ProcedureMetadata procedure : source().getProcedures(catalog(), schema(), procedureNamePattern))
                rows.add(new Object[] { catalog(), schema(), procedure.getName(), String.valueOf(procedureReturnsResult) });
        }
        catch (Exception e)
        {
            // A failure from the source is rethrown with state HY000.
            throw SalesforceDriver.toSqlException(e, "HY000");
        }
        return result(new String[] { "PROCEDURE_CAT", "PROCEDURE_SCHEM", "PROCEDURE_NAME", "PROCEDURE_TYPE" }, "PROCEDURE_TYPE", rows);
    }

    /** The inputs (In) and output columns (Result) of the procedures. */
    @Override
    public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException
    {
        // One row per parameter of every procedure whose name matches.
        List<Object[]> rows = new ArrayList<Object[]>();
        try
        {
            // The source is asked with the procedure pattern only; the column pattern is applied
            // to each parameter in the loop.
            for (ProcedureParamMetadata p : source().getProcedureParameters(catalog(), schema(), procedureNamePattern))
            {
                // The filter runs before the type is mapped, so skipped parameters cost no type
                // lookup.
                if (!matches(columnNamePattern, p.param.getName()))
                    continue;
                // The JDBC type comes from the parameter's xs:type attribute, mapped by
                // TypeMapper.
                int type = TypeMapper.toJdbcType(p.param.getAttribute("xs:type"));
                // Direction 1 is reported as procedureColumnIn and any other direction as
                // procedureColumnResult. REMARKS uses the desc attribute, falling back to
                // description.
                rows.add(new Object[] { catalog(), schema(), p.procedureName, p.param.getName(),
                    String.valueOf(p.param.getDirection() == 1 ? procedureColumnIn : procedureColumnResult), String.valueOf(type),
                    TypeMapper.getTypeName(type), StringUtil.firstNonEmpty(p.param.getAttribute("desc"), p.param.getAttribute("description")) });
            }
        }
        catch (Exception e)
        {
            // A failure from the source is rethrown with state HY000.
            throw SalesforceDriver.toSqlException(e, "HY000");
        }
        // COLUMN_TYPE and DATA_TYPE are named as integer columns for ResultBuilder.
        return result(new String[] { "PROCEDURE_CAT", "PROCEDURE_SCHEM", "PROCEDURE_NAME", "COLUMN_NAME", "COLUMN_TYPE", "DATA_TYPE", "TYPE_NAME",
            "REMARKS" }, "COLUMN_TYPE DATA_TYPE", rows);
    }

    // the relationship of getForeignKeys for the keys a table imports
    private static final int IMPORTED = 0;

    /** The connection's data access: the exec model over the Salesforce data access. */
    private DataAccess source()
    {
        // Looked up from the config on every call rather than stored, so each catalog call uses
        // whatever data access the config holds at that moment.
        return this.connection.getConfig().getDataAccess();
    }

    private String catalog()
    {
        // The catalog reported by the calls that ignore the caller's catalog argument.
        return this.connection.getConfig().getCatalog();
    }

    private String schema()
    {
        // The schema those same calls report.
        return this.connection.getConfig().getSchema();
    }

    /** A null pattern matches every name; % and _ as in LIKE, ignoring case. */
    static boolean matches(String pattern, String name)
    {
        // Both sides are lower-cased before comparing. The pattern is turned into a wildcard form
        // by StringUtil.convertLikePattern and tested with Wildcards.matches, so "Acc%" matches
        // "Account". When a pattern is given, the name must not be null.
        return pattern == null || Wildcards.matches(name.toLowerCase(), StringUtil.convertLikePattern(pattern.toLowerCase()));
    }

    private ResultSet result(String[] names, String intColumns, List<Object[]> rows)
    {
        // Each call builds a new SalesforceStatement on this connection to own the result set. The
        // rows are held in memory by ResultBuilder, with intColumns naming the integer columns.
        return new SalesforceResultSet(new SalesforceStatement(this.connection), new ResultBuilder(names, intColumns, rows), null);
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        // The rules for what can be unwrapped are left to SalesforceDriver.unwrap.
        return SalesforceDriver.unwrap(this, iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        // True only when this object is an instance of the requested type.
        return iface.isInstance(this);
    }

    // not supported by the driver
    @Override
    public boolean allProceduresAreCallable() throws SQLException { throw unsupported("allProceduresAreCallable"); }
    /**
     * Like every getter from here to the end of the class, this throws the exception
     * SalesforceDriver.unsupported builds from the method name instead of returning a value.
     */
    @Override
    public boolean allTablesAreSelectable() throws SQLException { throw unsupported("allTablesAreSelectable"); }
    @Override
    public boolean autoCommitFailureClosesAllResultSets() throws SQLException { throw unsupported("autoCommitFailureClosesAllResultSets"); }
    @Override
    public boolean dataDefinitionCausesTransactionCommit() throws SQLException { throw unsupported("dataDefinitionCausesTransactionCommit"); }
    @Override
    public boolean dataDefinitionIgnoredInTransactions() throws SQLException { throw unsupported("dataDefinitionIgnoredInTransactions"); }
    @Override
    public boolean deletesAreDetected(int value) throws SQLException { throw unsupported("deletesAreDetected"); }
    @Override
    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException { throw unsupported("doesMaxRowSizeIncludeBlobs"); }
    @Override
    public boolean generatedKeyAlwaysReturned() throws SQLException { throw unsupported("generatedKeyAlwaysReturned"); }
    @Override
    public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException { throw unsupported("getAttributes"); }
    @Override
    public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException { throw unsupported("getBestRowIdentifier"); }
    @Override
    public String getCatalogSeparator() throws SQLException { throw unsupported("getCatalogSeparator"); }
    @Override
    public String getCatalogTerm() throws SQLException { throw unsupported("getCatalogTerm"); }
    @Override
    public ResultSet getClientInfoProperties() throws SQLException { throw unsupported("getClientInfoProperties"); }
    @Override
    public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException { throw unsupported("getColumnPrivileges"); }
    @Override
    public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException { throw unsupported("getCrossReference"); }
    /**
     * getDatabaseProductVersion above gives the API version as a string, while the numeric major
     * and minor getters throw.
     */
    @Override
    public int getDatabaseMajorVersion() throws SQLException { throw unsupported("getDatabaseMajorVersion"); }
    @Override
    public int getDatabaseMinorVersion() throws SQLException { throw unsupported("getDatabaseMinorVersion"); }
    /**
     * Only imported keys are served (see getImportedKeys); the exported direction throws.
     */
    @Override
    public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException { throw unsupported("getExportedKeys"); }
    @Override
    public String getExtraNameCharacters() throws SQLException { throw unsupported("getExtraNameCharacters"); }
    @Override
    public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException { throw unsupported("getFunctionColumns"); }
    @Override
    public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException { throw unsupported("getFunctions"); }
    @Override
    public int getMaxBinaryLiteralLength() throws SQLException { throw unsupported("getMaxBinaryLiteralLength"); }
    @Override
    public int getMaxCatalogNameLength() throws SQLException { throw unsupported("getMaxCatalogNameLength"); }
    @Override
    public int getMaxCharLiteralLength() throws SQLException { throw unsupported("getMaxCharLiteralLength"); }
    @Override
    public int getMaxColumnNameLength() throws SQLException { throw unsupported("getMaxColumnNameLength"); }
    @Override
    public int getMaxColumnsInGroupBy() throws SQLException { throw unsupported("getMaxColumnsInGroupBy"); }
    @Override
    public int getMaxColumnsInIndex() throws SQLException { throw unsupported("getMaxColumnsInIndex"); }
    @Override
    public int getMaxColumnsInOrderBy() throws SQLException { throw unsupported("getMaxColumnsInOrderBy"); }
    @Override
    public int getMaxColumnsInSelect() throws SQLException { throw unsupported("getMaxColumnsInSelect"); }
    @Override
    public int getMaxColumnsInTable() throws SQLException { throw unsupported("getMaxColumnsInTable"); }
    @Override
    public int getMaxConnections() throws SQLException { throw unsupported("getMaxConnections"); }
    @Override
    public int getMaxCursorNameLength() throws SQLException { throw unsupported("getMaxCursorNameLength"); }
    @Override
    public int getMaxIndexLength() throws SQLException { throw unsupported("getMaxIndexLength"); }
    @Override
    public int getMaxProcedureNameLength() throws SQLException { throw unsupported("getMaxProcedureNameLength"); }
    @Override
    public int getMaxRowSize() throws SQLException { throw unsupported("getMaxRowSize"); }
    @Override
    public int getMaxSchemaNameLength() throws SQLException { throw unsupported("getMaxSchemaNameLength"); }
    @Override
    public int getMaxStatementLength() throws SQLException { throw unsupported("getMaxStatementLength"); }
    @Override
    public int getMaxStatements() throws SQLException { throw unsupported("getMaxStatements"); }
    @Override
    public int getMaxTableNameLength() throws SQLException { throw unsupported("getMaxTableNameLength"); }
    @Override
    public int getMaxTablesInSelect() throws SQLException { throw unsupported("getMaxTablesInSelect"); }
    @Override
    public int getMaxUserNameLength() throws SQLException { throw unsupported("getMaxUserNameLength"); }
    @Override
    public String getNumericFunctions() throws SQLException { throw unsupported("getNumericFunctions"); }
    @Override
    public String getProcedureTerm() throws SQLException { throw unsupported("getProcedureTerm"); }
    @Override
    public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException { throw unsupported("getPseudoColumns"); }
    @Override
    public int getResultSetHoldability() throws SQLException { throw unsupported("getResultSetHoldability"); }
    @Override
    public RowIdLifetime getRowIdLifetime() throws SQLException { throw unsupported("getRowIdLifetime"); }
    @Override
    public String getSQLKeywords() throws SQLException { throw unsupported("getSQLKeywords"); }
    @Override
    public int getSQLStateType() throws SQLException { throw unsupported("getSQLStateType"); }
    @Override
    public String getSchemaTerm() throws SQLException { throw unsupported("getSchemaTerm"); }
    @Override
    public String getSearchStringEscape() throws SQLException { throw unsupported("getSearchStringEscape"); }
    @Override
    public String getStringFunctions() throws SQLException { throw unsupported("getStringFunctions"); }
    @Override
    public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException { throw unsupported("getSuperTables"); }
    @Override
    public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException { throw unsupported("getSuperTypes"); }
    @Override
    public String getSystemFunctions() throws SQLException { throw unsupported("getSystemFunctions"); }
    @Override
    public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException { throw unsupported("getTablePrivileges"); }
    /**
     * The table types are not listed here, but getTables writes either TABLE or VIEW in
     * TABLE_TYPE.
     */
    @Override
    public ResultSet getTableTypes() throws SQLException { throw unsupported("getTableTypes"); }
    @Override
    public String getTimeDateFunctions() throws SQLException { throw unsupported("getTimeDateFunctions"); }
    @Override
    public ResultSet getTypeInfo() throws SQLException { throw unsupported("getTypeInfo"); }
    @Override
    public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException { throw unsupported("getUDTs"); }
    @Override
    public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException { throw unsupported("getVersionColumns"); }
    @Override
    public boolean insertsAreDetected(int value) throws SQLException { throw unsupported("insertsAreDetected"); }
    @Override
    public boolean isCatalogAtStart() throws SQLException { throw unsupported("isCatalogAtStart"); }
    @Override
    public boolean locatorsUpdateCopy() throws SQLException { throw unsupported("locatorsUpdateCopy"); }
    @Override
    public boolean nullPlusNonNullIsNull() throws SQLException { throw unsupported("nullPlusNonNullIsNull"); }
    @Override
    public boolean nullsAreSortedAtEnd() throws SQLException { throw unsupported("nullsAreSortedAtEnd"); }
    @Override
    public boolean nullsAreSortedAtStart() throws SQLException { throw unsupported("nullsAreSortedAtStart"); }
    @Override
    public boolean nullsAreSortedHigh() throws SQLException { throw unsupported("nullsAreSortedHigh"); }
    @Override
    public boolean nullsAreSortedLow() throws SQLException { throw unsupported("nullsAreSortedLow"); }
    @Override
    public boolean othersDeletesAreVisible(int value) throws SQLException { throw unsupported("othersDeletesAreVisible"); }
    @Override
    public boolean othersInsertsAreVisible(int value) throws SQLException { throw unsupported("othersInsertsAreVisible"); }
    @Override
    public boolean othersUpdatesAreVisible(int value) throws SQLException { throw unsupported("othersUpdatesAreVisible"); }
    @Override
    public boolean ownDeletesAreVisible(int value) throws SQLException { throw unsupported("ownDeletesAreVisible"); }
    @Override
    public boolean ownInsertsAreVisible(int value) throws SQLException { throw unsupported("ownInsertsAreVisible"); }
    @Override
    public boolean ownUpdatesAreVisible(int value) throws SQLException { throw unsupported("ownUpdatesAreVisible"); }
    @Override
    public boolean storesLowerCaseIdentifiers() throws SQLException { throw unsupported("storesLowerCaseIdentifiers"); }
    @Override
    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException { throw unsupported("storesLowerCaseQuotedIdentifiers"); }
    @Override
    public boolean storesMixedCaseIdentifiers() throws SQLException { throw unsupported("storesMixedCaseIdentifiers"); }
    @Override
    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException { throw unsupported("storesMixedCaseQuotedIdentifiers"); }
    @Override
    public boolean storesUpperCaseIdentifiers() throws SQLException { throw unsupported("storesUpperCaseIdentifiers"); }
    @Override
    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException { throw unsupported("storesUpperCaseQuotedIdentifiers"); }
    @Override
    public boolean supportsANSI92EntryLevelSQL() throws SQLException { throw unsupported("supportsANSI92EntryLevelSQL"); }
    @Override
    public boolean supportsANSI92FullSQL() throws SQLException { throw unsupported("supportsANSI92FullSQL"); }
    @Override
    public boolean supportsANSI92IntermediateSQL() throws SQLException { throw unsupported("supportsANSI92IntermediateSQL"); }
    @Override
    public boolean supportsAlterTableWithAddColumn() throws SQLException { throw unsupported("supportsAlterTableWithAddColumn"); }
    @Override
    public boolean supportsAlterTableWithDropColumn() throws SQLException { throw unsupported("supportsAlterTableWithDropColumn"); }
    @Override
    public boolean supportsBatchUpdates() throws SQLException { throw unsupported("supportsBatchUpdates"); }
    @Override
    public boolean supportsCatalogsInDataManipulation() throws SQLException { throw unsupported("supportsCatalogsInDataManipulation"); }
    @Override
    public boolean supportsCatalogsInIndexDefinitions() throws SQLException { throw unsupported("supportsCatalogsInIndexDefinitions"); }
    @Override
    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException { throw unsupported("supportsCatalogsInPrivilegeDefinitions"); }
    @Override
    public boolean supportsCatalogsInProcedureCalls() throws SQLException { throw unsupported("supportsCatalogsInProcedureCalls"); }
    @Override
    public boolean supportsCatalogsInTableDefinitions() throws SQLException { throw unsupported("supportsCatalogsInTableDefinitions"); }
    @Override
    public boolean supportsColumnAliasing() throws SQLException { throw unsupported("supportsColumnAliasing"); }
    @Override
    public boolean supportsConvert() throws SQLException { throw unsupported("supportsConvert"); }
    /**
     * This overload passes the same name to unsupported as the one without arguments, so their
     * messages are identical.
     */
    @Override
    public boolean supportsConvert(int fromType, int toType) throws SQLException { throw unsupported("supportsConvert"); }
    @Override
    public boolean supportsCoreSQLGrammar() throws SQLException { throw unsupported("supportsCoreSQLGrammar"); }
    @Override
    public boolean supportsCorrelatedSubqueries() throws SQLException { throw unsupported("supportsCorrelatedSubqueries"); }
    @Override
    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException { throw unsupported("supportsDataDefinitionAndDataManipulationTransactions"); }
    @Override
    public boolean supportsDataManipulationTransactionsOnly() throws SQLException { throw unsupported("supportsDataManipulationTransactionsOnly"); }
    @Override
    public boolean supportsDifferentTableCorrelationNames() throws SQLException { throw unsupported("supportsDifferentTableCorrelationNames"); }
    @Override
    public boolean supportsExpressionsInOrderBy() throws SQLException { throw unsupported("supportsExpressionsInOrderBy"); }
    @Override
    public boolean supportsExtendedSQLGrammar() throws SQLException { throw unsupported("supportsExtendedSQLGrammar"); }
    @Override
    public boolean supportsFullOuterJoins() throws SQLException { throw unsupported("supportsFullOuterJoins"); }
    @Override
    public boolean supportsGetGeneratedKeys() throws SQLException { throw unsupported("supportsGetGeneratedKeys"); }
    @Override
    public boolean supportsGroupBy() throws SQLException { throw unsupported("supportsGroupBy"); }
    @Override
    public boolean supportsGroupByBeyondSelect() throws SQLException { throw unsupported("supportsGroupByBeyondSelect"); }
    @Override
    public boolean supportsGroupByUnrelated() throws SQLException { throw unsupported("supportsGroupByUnrelated"); }
    @Override
    public boolean supportsIntegrityEnhancementFacility() throws SQLException { throw unsupported("supportsIntegrityEnhancementFacility"); }
    @Override
    public boolean supportsLikeEscapeClause() throws SQLException { throw unsupported("supportsLikeEscapeClause"); }
    @Override
    public boolean supportsLimitedOuterJoins() throws SQLException { throw unsupported("supportsLimitedOuterJoins"); }
    @Override
    public boolean supportsMinimumSQLGrammar() throws SQLException { throw unsupported("supportsMinimumSQLGrammar"); }
    @Override
    public boolean supportsMixedCaseIdentifiers() throws SQLException { throw unsupported("supportsMixedCaseIdentifiers"); }
    @Override
    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException { throw unsupported("supportsMixedCaseQuotedIdentifiers"); }
    @Override
    public boolean supportsMultipleOpenResults() throws SQLException { throw unsupported("supportsMultipleOpenResults"); }
    @Override
    public boolean supportsMultipleResultSets() throws SQLException { throw unsupported("supportsMultipleResultSets"); }
    @Override
    public boolean supportsMultipleTransactions() throws SQLException { throw unsupported("supportsMultipleTransactions"); }
    @Override
    public boolean supportsNamedParameters() throws SQLException { throw unsupported("supportsNamedParameters"); }
    @Override
    public boolean supportsNonNullableColumns() throws SQLException { throw unsupported("supportsNonNullableColumns"); }
    @Override
    public boolean supportsOpenCursorsAcrossCommit() throws SQLException { throw unsupported("supportsOpenCursorsAcrossCommit"); }
    @Override
    public boolean supportsOpenCursorsAcrossRollback() throws SQLException { throw unsupported("supportsOpenCursorsAcrossRollback"); }
    @Override
    public boolean supportsOpenStatementsAcrossCommit() throws SQLException { throw unsupported("supportsOpenStatementsAcrossCommit"); }
    @Override
    public boolean supportsOpenStatementsAcrossRollback() throws SQLException { throw unsupported("supportsOpenStatementsAcrossRollback"); }
    @Override
    public boolean supportsOrderByUnrelated() throws SQLException { throw unsupported("supportsOrderByUnrelated"); }
    @Override
    public boolean supportsOuterJoins() throws SQLException { throw unsupported("supportsOuterJoins"); }
    @Override
    public boolean supportsPositionedDelete() throws SQLException { throw unsupported("supportsPositionedDelete"); }
    @Override
    public boolean supportsPositionedUpdate() throws SQLException { throw unsupported("supportsPositionedUpdate"); }
    /**
     * Holdability questions throw, as getResultSetHoldability does.
     */
    @Override
    public boolean supportsResultSetHoldability(int value) throws SQLException { throw unsupported("supportsResultSetHoldability"); }
    @Override
    public boolean supportsSavepoints() throws SQLException { throw unsupported("supportsSavepoints"); }
    @Override
    public boolean supportsSchemasInDataManipulation() throws SQLException { throw unsupported("supportsSchemasInDataManipulation"); }
    @Override
    public boolean supportsSchemasInIndexDefinitions() throws SQLException { throw unsupported("supportsSchemasInIndexDefinitions"); }
    @Override
    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException { throw unsupported("supportsSchemasInPrivilegeDefinitions"); }
    @Override
    public boolean supportsSchemasInProcedureCalls() throws SQLException { throw unsupported("supportsSchemasInProcedureCalls"); }
    @Override
    public boolean supportsSchemasInTableDefinitions() throws SQLException { throw unsupported("supportsSchemasInTableDefinitions"); }
    @Override
    public boolean supportsSelectForUpdate() throws SQLException { throw unsupported("supportsSelectForUpdate"); }
    @Override
    public boolean supportsStatementPooling() throws SQLException { throw unsupported("supportsStatementPooling"); }
    @Override
    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException { throw unsupported("supportsStoredFunctionsUsingCallSyntax"); }
    /**
     * Procedures are still listed by getProcedures and getProcedureColumns even though this
     * capability getter throws.
     */
    @Override
    public boolean supportsStoredProcedures() throws SQLException { throw unsupported("supportsStoredProcedures"); }
    @Override
    public boolean supportsSubqueriesInComparisons() throws SQLException { throw unsupported("supportsSubqueriesInComparisons"); }
    @Override
    public boolean supportsSubqueriesInExists() throws SQLException { throw unsupported("supportsSubqueriesInExists"); }
    @Override
    public boolean supportsSubqueriesInIns() throws SQLException { throw unsupported("supportsSubqueriesInIns"); }
    @Override
    public boolean supportsSubqueriesInQuantifieds() throws SQLException { throw unsupported("supportsSubqueriesInQuantifieds"); }
    @Override
    public boolean supportsTableCorrelationNames() throws SQLException { throw unsupported("supportsTableCorrelationNames"); }
    /**
     * supportsTransactions above returns false, while this per-level question throws.
     */
    @Override
    public boolean supportsTransactionIsolationLevel(int value) throws SQLException { throw unsupported("supportsTransactionIsolationLevel"); }
    @Override
    public boolean supportsUnion() throws SQLException { throw unsupported("supportsUnion"); }
    @Override
    public boolean supportsUnionAll() throws SQLException { throw unsupported("supportsUnionAll"); }
    @Override
    public boolean updatesAreDetected(int value) throws SQLException { throw unsupported("updatesAreDetected"); }
    @Override
    public boolean usesLocalFilePerTable() throws SQLException { throw unsupported("usesLocalFilePerTable"); }
    /**
     * The last of the unsupported getters; adding support for one means replacing its throw with a
     * real value.
     */
    @Override
    public boolean usesLocalFiles() throws SQLException { throw unsupported("usesLocalFiles"); }
}
