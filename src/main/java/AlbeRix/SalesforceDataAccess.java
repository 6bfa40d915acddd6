package AlbeRix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Salesforce org as the data source of SalesforceExecModel: opening logs in and tests the
 * connection, statements run through the scripts of SalesforceSchemas and their operations.
 * Salesforce commits every call at once, so there are no transactions.
 */
public class SalesforceDataAccess implements DataAccess, NativeExecutor
{
    private final ConnectionConfig connection;
    // job state of the cursors, kept between the pages of a query
    private final StateStore stateStore = new StateStore();

    public SalesforceDataAccess(ConnectionConfig connection)
    {
        this.connection = connection;
    }

    public ConnectionConfig getConnection()
    {
        return this.connection;
    }

    /** A context for the operations of one call: the connection's services and the inputs. */
    public CommandContext createContext(DataRow inputs)
    {
        CommandContext context = new CommandContext(inputs);
        context.setAttribute("connection", this.connection);
        // Every context gets this one store, which is how a cursor's job state outlives a single
        // page call.
        context.setAttribute("statestore", this.stateStore);
        return context;
    }

    /** Logs in (operation salesforceAuth) and tests the session (script SYS_CONNECT). */
    @Override
    public void open() throws Exception
    {
        CommandContext context = createContext(new DataRow());
        // Login comes first so the SYS_CONNECT test has a session to use; a failure in either
        // propagates out of open().
        context.run(BaseCommand.createOperation("salesforceAuth"), new DataRow());
        ScriptEngine.load("SYS_CONNECT.RSD").run("GET", new DataRow(), context);
    }

    /** Forgets the session. */
    @Override
    public void close() throws Exception
    {
        // Only the session properties are cleared; the state store and other settings stay. open()
        // always logs in again.
        this.connection.setProperty("_sessionid", null);
        this.connection.setProperty("_serverurl", null);
        this.connection.setProperty("_metadataserverurl", null);
        this.connection.setProperty("_sandbox", null);
    }

    @Override
    public ExecutionContext createStatement(QueryInfo statementInfo) throws Exception
    {
        return new SimpleExecutionContext(this.connection, statementInfo);
    }

    /** No prepared-statement information is kept: statements are sent as they come. */
    @Override
    public ExecutionInfo getStatementInfo(ExecutionContext stmt) throws Exception
    {
        // Null means the caller gets no prepared-statement metadata.
        return null;
    }

    /**
     * How much of a SELECT Salesforce runs: ServerSideQueryBuilder asks the SOQL builders clause by
     * clause; what they cannot translate is left to the client side (Partial). The driver's own
     * tables, views and derived tables give their rows; the client side does the rest.
     */
    @Override
    public QueryResult evaluate(ExecutionContext stmt) throws Exception
    {
        // With no query definition there is nothing for the client side to finish, so it counts as
        // Complete.
        if (stmt.getQuery().getQueryDefinition() == null)
            return new QueryResult(ResultState.Complete, null);
        // Driver tables answer with their own rows; filters and the rest run on the client side.
        if (SchemaTables.isDriverTable(this, stmt))
            return new QueryResult(ResultState.Partial, null);
        ServerSideQueryBuilder planner = new ServerSideQueryBuilder();
        // The planner needs the connection before execute().
        planner.connection = this.connection;
        return planner.execute(stmt);
    }

    /** An UPDATE with joins or a sub-select in SET is partial: the exec model resolves them first. */
    @Override
    public QueryResult evaluateUpdate(QueryInfo info) throws Exception
    {
        UpdateStatement update = info.getSession().getUpdateStatement();
        // A join alone makes the update partial; `|=` then keeps it partial once any SET value is
        // an ExpressionWrapper.
        boolean partial = update.getJoins().size() > 0;
        for (FieldExpression assignment : update.getAssignments())
            partial |= assignment.getValueExpression() instanceof ExpressionWrapper;
        return new QueryResult(partial ? ResultState.Partial : ResultState.Complete, null);
    }

    /** A SELECT reads its rows page by page through the GET script of SYS_DATA; limit > 0 caps them. */
    @Override
    public DataResult executeStatement(ExecutionContext stmt, ParameterList params, int limit) throws Exception
    {
        SessionHolder query = stmt.getQueryInfo().getSession();
        // DDL is checked first because its target is a TableCommand and it has no SELECT.
        if (query.getTarget() instanceof TableCommand)
            return executeDdl(stmt, query);
        // Everything that is not a SELECT leaves before binding, so executeUpdate binds its own
        // parameters.
        if (query.getType() != OperationType.SELECT || query.getSelect() == null)
            return executeUpdate(stmt, params);
        // Binds only when values were given and the query has placeholders.
        if (params != null && query.getParameters().size() > 0)
            query.bindParameters(params);
        String table = QueryUtil.getTableName(query.getSelect());
        // #TEMP tables are read from the connection's registry and never reach Salesforce.
        if (isTemp(table))
            return readTemp(query.getSelect(), table);
        // Views are expanded before the rows result is built, because that result runs the GET
        // script page by page.
        SchemaTables.expandView(this, stmt);
        return new ScriptRowsResult(this, stmt, params, limit);
    }

    /** CREATE, ALTER and DROP TABLE through the POST, MERGE and DELETE scripts of SYS_TABLES. */
    private DataResult executeDdl(ExecutionContext stmt, SessionHolder query) throws Exception
    {
        Criteria table = query.getTarget();
        // Any table command that is neither CREATE nor ALTER is taken as DROP and runs DELETE.
        String method = (table instanceof CreateTableStatement) ? "POST" : (table instanceof AlterTableStatement) ? "MERGE" : "DELETE";
        runTableScript("SYS_TABLES.RSD", method, table.getTableName(), stmt, null);
        // DDL always reports 0 rows whatever the script returns.
        return new UpdateCountResult(0);
    }

    /** Runs the method of the table script for the statement, with the table as its input. */
    private DataRow[] runTableScript(String script, String method, String table, ExecutionContext stmt, ParameterList params) throws Exception
    {
        DataRow inputs = new DataRow();
        inputs.set("Table", table);
        CommandContext context = createContext(inputs);
        context.setAttribute("query", stmt.getQueryInfo().getSession());
        context.setAttribute("statement", stmt);
        // A script always gets a parameter list, empty when none was given.
        context.setAttribute("parameters", params == null ? new ParameterList() : params);
        return ScriptEngine.load(script).run(method, inputs, context);
    }

    /**
     * INSERT, UPDATE, DELETE and UPSERT through the POST, MERGE and DELETE scripts of SYS_DATA
     * (the count is the @affectedrows of their row); INSERT INTO a #TEMP table fills the
     * connection's table; EXEC runs the procedure's script.
     */
    private DataResult executeUpdate(ExecutionContext stmt, ParameterList params) throws Exception
    {
        SessionHolder query = stmt.getQueryInfo().getSession();
        // Needed here because executeStatement sends non-SELECTs on before its own binding step.
        if (params != null && query.getParameters().size() > 0)
            query.bindParameters(params);
        Criteria statement = query.getStatement();
        if (statement instanceof ExecStatement)
            return executeProcedure((ExecStatement)statement);
        String table = statement.getTableName();
        // A temp INSERT goes only to the registry; no script runs.
        if (statement instanceof InsertStatement && isTemp(table))
            return new UpdateCountResult(insertTemp(table, (InsertStatement)statement));
        // Everything that is not INSERT or DELETE, that is UPDATE and UPSERT, runs MERGE.
        String method = (statement instanceof InsertStatement) ? "POST" : (statement instanceof DeleteStatement) ? "DELETE" : "MERGE";
        DataRow[] rows = runTableScript("SYS_DATA.RSD", method, table, stmt, params);
        // Only the first row's @affectedrows counts: "3" gives 3, while no rows or a value toInt
        // cannot read gives 0.
        return new UpdateCountResult(rows.length == 0 ? 0 : StringUtil.toInt(rows[0].get("@affectedrows"), 0));
    }

    static boolean isTemp(String table)
    {
        // Ends with #TEMP in any case: "Orders#temp" counts, and a null name never does.
        return table != null && table.toUpperCase().endsWith("#TEMP");
    }

    /** Appends the VALUES rows to the temp table; returns their count. */
    private int insertTemp(String table, InsertStatement insert) throws AuthException
    {
        String[] names = insert.getColumnNames().toArray(new String[0]);
        for (ValueList row : insert.getRows())
            this.connection.getRegistry().appendRow(table, names, insert.valuesOf(row));
        // The count is the number of VALUES rows, not a figure from the registry.
        return insert.getRows().size();
    }

    /** The named columns (all for *) of a temp table's rows. */
    private DataResult readTemp(QueryFilter select, String table) throws AuthException
    {
        ParamRegistry registry = this.connection.getRegistry();
        // A temp table is only readable after an INSERT has created it in the registry.
        if (!registry.hasTable(table))
            throw new AuthException("500", "The table '" + table + "' does not exist.");
        RowReader reader = registry.openReader(table);
        List<String> names = new ArrayList<String>();
        for (FieldExpression item : select.getColumns()) {
            // * expands to every registry column in table order; a named item adds its name, so a
            // repeated name stays repeated.
            if (item instanceof AllColumnsRef) {
                for (int i = 0; i < reader.getColumnCount(); i++)
                    names.add(reader.getColumnName(i));
            } else
                names.add(item.getColumnName());
        }
        // Rows are not filtered here: every row of the table goes into the result.
        return new DataRowsResult(names.toArray(new String[names.size()]), registry.getRows(table));
    }

    /** Runs the .RSB script of the procedure with the parameters as inputs; its rows are the result. */
    private DataResult executeProcedure(ExecStatement exec) throws Exception
    {
        ScriptEngine script = ScriptEngine.load(exec.getTableName() + ".RSB");
        DataRow inputs = new DataRow();
        for (FieldExpression param : exec.getColumns())
            inputs.set(param.getColumnName(), InsertStatement.textOf(param.getValueExpression()));
        // an input left out takes the default its script declares
        for (StoredProcedureParam p : script.describe().getParams()) {
            // Direction 1 marks an input; it takes its default only when the EXEC left it out and
            // the script declares one.
            if (p.getDirection() == 1 && inputs.get(p.getName()) == null && p.getAttribute("default") != null)
                inputs.set(p.getName(), p.getAttribute("default"));
        }
        // Runs in a fresh context with the same inputs, so the script sees the defaults just
        // filled.
        DataRow[] rows = script.run("EXECUTE", inputs, createContext(inputs));
        List<String> names = new ArrayList<String>();
        List<String> internalNames = new ArrayList<String>();
        for (StoredProcedureParam p : script.describe().getParams()) {
            // Every parameter that is not an input becomes an output column, in declared order.
            if (p.getDirection() == 1)
                continue;
            names.add(p.getName());
            // an output the rows carry under its other:internalname
            String internal = p.getAttribute("other:internalname");
            if (internal != null)
                internalNames.add(internal);
            // The internal name's value is copied only when the row has nothing under the public
            // name.
            for (int r = 0; internal != null && r < rows.length; r++) {
                if (rows[r].get(p.getName()) == null)
                    rows[r].set(p.getName(), rows[r].get(internal));
            }
        }
        // the columns a row brings beyond the declared ones (the rows of a query) follow them
        for (int i = 0; rows.length > 0 && i < rows[0].getNames().length; i++) {
            if (!StringUtil.listContains(names, rows[0].getNames()[i], true) && !StringUtil.listContains(internalNames, rows[0].getNames()[i], true))
                names.add(rows[0].getNames()[i]);
        }
        return new DataRowsResult(names.toArray(new String[names.size()]), rows);
    }

    /**
     * Runs the GET script of SYS_DATA for the SELECT of the statement; its rows go to sink. With
     * pageLocator the script reads the page it names. Returns the locator of the next page, or
     * null after the last one.
     */
    String select(ExecutionContext stmt, ParameterList params, String pageLocator, String iteratorKey, ContentAware sink) throws Exception
    {
        // Only the first page can be answered by the driver's own tables, with no next page. Later
        // pages always go to the script.
        if (pageLocator == null && SchemaTables.select(this, stmt, params, sink))
            return null;
        SessionHolder query = stmt.getQueryInfo().getSession();
        DataRow inputs = new DataRow();
        inputs.set("Table", QueryUtil.getTableName(query.getSelect()));
        // The key lets the script find the cursor's job state in the shared state store.
        inputs.set("iterator@key", iteratorKey);
        if (pageLocator != null)
            inputs.set(FetchCommand.NEXT_PAGE, pageLocator);
        CommandContext context = createContext(inputs);
        context.setAttribute("query", query);
        context.setAttribute("statement", stmt);
        context.setAttribute("parameters", params == null ? new ParameterList() : params);
        context.setAttribute("behavior", Integer.valueOf(0));
        // The page provider hands the script's rows to sink as they arrive.
        context.setAttribute("pageprovider", new PageProvider(context, sink));
        ScriptEngine.load("SYS_DATA.RSD").run("GET", inputs, context, sink);
        // Null when the script sets no locator, which ends the paging.
        return (String) context.getAttribute(FetchCommand.NEXT_PAGE);
    }

    @Override
    public void finishStatement(ExecutionContext stmt) throws Exception
    {
        // Closing the context ends the statement.
        stmt.close();
    }

    /** The catalog and schema of the connection, as sys_tables names them. */
    @Override
    public CatalogMetadata[] listCatalogs() throws Exception
    {
        // There is only the connection's one catalog, whatever was asked for.
        return new CatalogMetadata[] { new CatalogMetadata(this.connection.getCatalog()) };
    }

    @Override
    public SchemaMetadata[] getSchemas(String catalog) throws Exception
    {
        // One schema, with the connection's catalog, whatever catalog is passed.
        return new SchemaMetadata[] { new SchemaMetadata(this.connection.getCatalog(), this.connection.getSchema()) };
    }

    /** The tables and views (SYS_TABLES) whose names match the LIKE pattern. */
    @Override
    public TableMetadata[] getTables(String catalogName, String schemaName, String tableName, String[] tableTypes) throws Exception
    {
        TableQueryOptions options = new TableQueryOptions();
        options.includeTables = true;
        options.includeViews = true;
        options.sortTables = true;
        List<TableMetadata> tables = new ArrayList<TableMetadata>();
        // No name filter goes to listTables; the LIKE pattern is applied below, ignoring case.
        for (TableRecord table : this.connection.listTables(catalogName, schemaName, null, tableTypes, options)) {
            if (!SalesforceDatabaseMetaData.matches(tableName, table.getTableName()))
                continue;
            // Any type other than VIEW, in any case, is reported as a table.
            TableMetadata meta = new TableMetadata(table.getTableName(), "VIEW".equalsIgnoreCase(table.getTableType()) ? TableMetadata.VIEW : TableMetadata.TABLE);
            meta.setDescription(table.getDescription());
            tables.add(meta);
        }
        return tables.toArray(new TableMetadata[tables.size()]);
    }

    @Override
    public ColumnMeta[] getColumns(String catalogName, String schemaName, String tableName, String filter) throws Exception
    {
        List<ColumnMeta> columns = new ArrayList<ColumnMeta>();
        for (ColumnMeta c : FieldUtils.describeObject(this.connection, tableName, false).getColumns()) {
            // A null filter keeps every column.
            if (SalesforceDatabaseMetaData.matches(filter, c.getName()))
                columns.add(c);
        }
        return columns.toArray(new ColumnMeta[columns.size()]);
    }

    @Override
    public PrimaryKeyMetadata[] getPrimaryKeys(String catalogName, String schemaName, String tableName) throws Exception
    {
        List<PrimaryKeyMetadata> keys = new ArrayList<PrimaryKeyMetadata>();
        for (ColumnMeta c : getColumns(catalogName, schemaName, tableName, null)) {
            if (c.isKey())
                keys.add(new PrimaryKeyMetadata(tableName, c.getName(), 1, "PK_" + tableName + "_" + c.getName()));
        }
        return keys.toArray(new PrimaryKeyMetadata[keys.size()]);
    }

    /** The reference fields of the table, one key per object they can point to (relationship is not told apart). */
    @Override
    public ForeignKeyMetadata[] getForeignKeys(String catalogName, String schemaName, String tableName, int relationship) throws Exception
    {
        List<ForeignKeyMetadata> keys = new ArrayList<ForeignKeyMetadata>();
        for (ColumnMeta c : getColumns(catalogName, schemaName, tableName, null)) {
            // referenceto is a comma list and empty entries are skipped. WhoId referring to
            // Contact,Lead gives WhoId_Contact and WhoId_Lead, both pointing at Id.
            for (String referenced : StringUtil.split(StringUtil.valueOrDefault(c.getAttribute("referenceto"), ""), ",")) {
                if (!StringUtil.isEmpty(referenced))
                    keys.add(new ForeignKeyMetadata(referenced, "Id", tableName, c.getName(), 1, c.getName() + "_" + referenced));
            }
        }
        return keys.toArray(new ForeignKeyMetadata[keys.size()]);
    }

    /** The key and the indexed fields of the table (SYS_INDEXES). */
    @Override
    public IndexMetadata[] getIndexes(String catalogName, String schemaName, String tableName) throws Exception
    {
        DataRow inputs = new DataRow();
        inputs.set("TableName", tableName);
        List<IndexMetadata> indexes = new ArrayList<IndexMetadata>();
        for (DataRow row : ScriptEngine.load("SYS_INDEXES.RSD").run("GET", inputs, createContext(inputs)))
            indexes.add(new IndexMetadata(tableName, row.get("IndexName"), row.get("ColumnName"), StringUtil.toBoolean(row.get("IsUnique"), false)));
        return indexes.toArray(new IndexMetadata[indexes.size()]);
    }

    /** The stored procedures (the .RSB scripts of SalesforceSchemas) whose names match the LIKE pattern. */
    @Override
    public ProcedureMetadata[] getProcedures(String catalogName, String schemaName, String procedureName) throws Exception
    {
        String[] names = SalesforceSchemas.getSalesforce().getDefinitionNames();
        // Sorted so the procedures come back in name order.
        Arrays.sort(names);
        List<ProcedureMetadata> procedures = new ArrayList<ProcedureMetadata>();
        for (String name : names) {
            // Only names ending in upper-case .RSB are procedures; their name drops those 4
            // characters, so GetUser.RSB gives GetUser.
            String procedure = name.endsWith(".RSB") ? name.substring(0, name.length() - 4) : null;
            if (procedure != null && SalesforceDatabaseMetaData.matches(procedureName, procedure)) {
                ProcedureMetadata metadata = this.connection.describeProcedure(catalogName, schemaName, procedure);
                // The listed name overrides the name the describe returned.
                metadata.setName(procedure);
                procedures.add(metadata);
            }
        }
        return procedures.toArray(new ProcedureMetadata[procedures.size()]);
    }

    /** The inputs and output columns of the procedures. */
    @Override
    public ProcedureParamMetadata[] getProcedureParameters(String catalogName, String schemaName, String procedureName) throws Exception
    {
        List<ProcedureParamMetadata> params = new ArrayList<ProcedureParamMetadata>();
        for (ProcedureMetadata procedure : getProcedures(catalogName, schemaName, procedureName)) {
            // The name pattern is applied by getProcedures, so parameters come from the matching
            // procedures only.
            for (StoredProcedureParam param : procedure.getParams())
                params.add(new ProcedureParamMetadata(procedure.getName(), param));
        }
        return params.toArray(new ProcedureParamMetadata[params.size()]);
    }

    @Override
    public ProcedureMetadata[] getFunctions(String catalogName, String schemaName, String functionName) throws Exception
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public ProcedureParamMetadata[] getFunctionParameters(String catalogName, String schemaName, String functionName) throws Exception
    {
        throw new UnsupportedOperationException();
    }

    /** Nothing is buffered: every call is sent to Salesforce at once. */
    @Override
    public void flush() throws Exception
    {
    }

    @Override
    public boolean getAutoCommit() throws Exception
    {
        return true;
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws Exception
    {
        // Turning autocommit on is accepted, because every call commits anyway; only turning it
        // off fails.
        if (!autoCommit)
            throw new AuthException("NotSupported", "Salesforce does not support transactions.");
    }

    @Override
    public void beginTransaction() throws Exception
    {
        throw new AuthException("NotSupported", "Salesforce does not support transactions.");
    }

    /** Every call is committed when it runs, so nothing is pending. */
    @Override
    public void commitTransaction() throws Exception
    {
    }

    @Override
    public void rollbackTransaction() throws Exception
    {
        throw new AuthException("NotSupported", "Salesforce does not support transactions.");
    }

    @Override
    public void setIsolationLevel(int level) throws Exception
    {
        // Only TRANSACTION_NONE is accepted; every other level throws.
        if (level != java.sql.Connection.TRANSACTION_NONE)
            throw new AuthException("NotSupported", "Salesforce does not support transactions.");
    }
}
