package AlbeRix;

import java.util.Hashtable;

/** The open driver connection: its options and its logger. */
public class ConnectionConfig
{
    /**
     * Hashtable: a null key or value throws.
     */
    private final Hashtable<SessionKey, Object> options = new Hashtable<SessionKey, Object>();
    private TraceLogger logger;

    public Object get(SessionKey key)
    {
        return this.options.get(key);
    }

    // connection properties by name, ignoring case
    private final java.util.TreeMap<String, String> properties = new java.util.TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    private final java.util.ArrayList<Object> translators = new java.util.ArrayList<Object>();
    private DataAccess dataAccess;
    private NativeExecutor nativeExecutor;
    private Object bindingContext;
    /**
     * Created during construction, so SessionSettings receives this connection before any property
     * is set.
     */
    public final SessionSettings settings = new SessionSettings(this);

    public String getProperty(String name)
    {
        return this.properties.get(name);
    }

    public boolean getBoolean(String name, boolean defaultValue)
    {
        String value = getProperty(name);
        // Absent or blank gives the default; text other than "true" in any case is false, e.g. "1"
        // gives false.
        return value == null || value.trim().length() == 0 ? defaultValue : "true".equalsIgnoreCase(value.trim());
    }

    public void setProperty(String name, String value)
    {
        // A null value removes the property, so getProperty then returns null.
        if (value == null)
            this.properties.remove(name);
        else
            this.properties.put(name, value);
    }

    public String getStringProperty(ConnectionProperties key, String defaultValue)
    {
        // Looked up by the enum constant's name, ignoring case.
        String value = getProperty(key.name());
        return (value == null) ? defaultValue : value;
    }

    public int getIntProperty(ConnectionProperties key, int defaultValue)
    {
        // A value that is not a number gives the default.
        return getInt(key.name(), defaultValue);
    }

    /** A setting given as "true"/"false" (or 1/0); the default when absent or other text. */
    public boolean getProperty(ConfigKey key, boolean defaultValue)
    {
        String value = getProperty(key.name());
        // Unlike getBoolean, "1" and "0" count, and other text such as "yes" gives the default,
        // not false.
        if (value == null)
            return defaultValue;
        value = value.trim();
        if (value.equalsIgnoreCase("true") || value.equals("1"))
            return true;
        if (value.equalsIgnoreCase("false") || value.equals("0"))
            return false;
        return defaultValue;
    }

    public boolean isQueryPassthrough()
    {
        String value = getProperty("QueryPassthrough");
        // Absent or other text is false; "true" in any case or "1" is true.
        return value != null && (value.trim().equalsIgnoreCase("true") || value.trim().equals("1"));
    }

    public DataAccess getDataAccess()
    {
        return this.dataAccess;
    }

    public void setDataAccess(DataAccess dataAccess)
    {
        this.dataAccess = dataAccess;
    }

    /** Tells the SQL engine what the source can run. */
    public NativeExecutor getNativeExecutor()
    {
        return this.nativeExecutor;
    }

    /** Context handed to SessionHolder.bind for statements built by the engine. */
    public Object getBindingContext()
    {
        return this.bindingContext;
    }

    public void addTranslator(Object translator)
    {
        this.translators.add(translator);
    }

    /** The tables of the source matching the names (null matches all) and types. */
    public java.util.List<TableRecord> listTables(String catalog, String schema, String table, String[] tableTypes, TableQueryOptions options) throws Exception
    {
        CommandContext context = new CommandContext();
        // The connection goes into the context under "connection" for the script run.
        context.setAttribute("connection", this);
        // Keyed by name ignoring case: a later row with the same name replaces an earlier one
        // here, while the unsorted list keeps both.
        java.util.TreeMap<String, TableRecord> sorted = new java.util.TreeMap<String, TableRecord>(String.CASE_INSENSITIVE_ORDER);
        java.util.List<TableRecord> tables = new java.util.ArrayList<TableRecord>();
        for (DataRow row : ScriptEngine.load("SYS_TABLES.RSD").run("GET", new DataRow(), context))
        {
            String name = row.get("TableName");
            String type = row.get("TableType");
            // Only type VIEW counts as a view; every other type is filtered as a table.
            boolean view = "VIEW".equalsIgnoreCase(type);
            // Skips rows whose name differs ignoring case, whose type is not listed, or that the
            // options exclude; a null table or tableTypes matches all. options must not be null.
            if ((table != null && !table.equalsIgnoreCase(name)) || (tableTypes != null && StringUtil.indexOf(tableTypes, type) < 0)
                || (view ? !options.includeViews : !options.includeTables))
                continue;
            TableRecord record = new TableRecord(row.get("CatalogName"), row.get("SchemaName"), name, type, row.get("Description"));
            record.setField("IsUpdateable", row.get("IsUpdateable"));
            tables.add(record);
            sorted.put(name, record);
        }
        // sortTables orders by name ignoring case; otherwise rows stay in script order.
        return options.sortTables ? new java.util.ArrayList<TableRecord>(sorted.values()) : tables;
    }

    private SchemaProxy views;

    /** The user-defined views of the file the UserDefinedViews property names. */
    public SchemaProxy getViews()
    {
        // Created on first use and cached; the schema is taken then, so a later "schema" change
        // does not reach it.
        if (this.views == null)
        {
            this.views = new UserViewSchemaProxy(this);
            this.views.setSchemaName(getSchema());
        }
        return this.views;
    }

    // session members read by the Salesforce operations
    private final SharedState sharedState = new SharedState();
    private final SessionInfo sessionInfo = new SessionInfo();

    /** The named connection property. */
    public String get(String name)
    {
        return getProperty(name);
    }

    public String[] getPropertyNames()
    {
        // Sorted ignoring case; a name keeps the spelling it was first set with.
        return this.properties.keySet().toArray(new String[0]);
    }

    public SharedState getSharedState()
    {
        return this.sharedState;
    }

    public SessionInfo getSessionInfo()
    {
        return this.sessionInfo;
    }

    public String getCatalog()
    {
        return getProperty("catalog");
    }

    public String getSchema()
    {
        return getProperty("schema");
    }

    /** The procedure with its parameters (output columns have direction 6). */
    public ProcedureMetadata describeProcedure(String catalog, String schema, String name) throws Exception
    {
        // Only name is used: name X loads "X.rsb".
        return ScriptEngine.load(name + ".rsb").describe();
    }

    public TraceLogger getLogger()
    {
        return this.logger;
    }

    // members read by the SQL-to-SOQL translation
    private ValueConverter converter;
    private final FunctionRegistry functionRegistry = new FunctionRegistry();
    private QueryEvaluator queryEvaluator;

    public String getValue(String name)
    {
        return getProperty(name);
    }

    public boolean getBooleanProperty(String name, boolean defaultValue)
    {
        return getBoolean(name, defaultValue);
    }

    /** Locale of the "culture" property. */
    public java.util.Locale getLocale()
    {
        return SessionSettings.getLocale(getProperty("culture"));
    }

    public ValueConverter getConverter()
    {
        // Created lazily from settings and cached; not synchronized, unlike getSession.
        if (this.converter == null)
            this.converter = new ValueConverter(this.settings);
        return this.converter;
    }

    /** The functions known to the connection; the criteria is the statement that uses them. */
    public FunctionRegistry getFunctionRegistry(Criteria criteria)
    {
        // criteria is not used; all statements share one registry.
        return this.functionRegistry;
    }

    public QueryEvaluator getQueryEvaluator()
    {
        return this.queryEvaluator;
    }

    public void setLogger(TraceLogger logger)
    {
        this.logger = logger;
    }

    // temp tables, result table and call parameters of the connection
    private final ParamRegistry registry = new ParamRegistry();
    private final TypeInfoProvider typeInfoProvider = new TypeInfoProvider();
    private Session session;

    /**
     * getRegistry, getParamRegistry, getTempTables and getService all return this same registry.
     */
    public ParamRegistry getRegistry()
    {
        return this.registry;
    }

    public ParamRegistry getParamRegistry()
    {
        return this.registry;
    }

    public ParamRegistry getTempTables()
    {
        return this.registry;
    }

    public ParamRegistry getService()
    {
        return this.registry;
    }

    // reusable Bulk API v1 jobs by JobKeys key
    private final JobStore jobStore = new JobStore();

    public JobStore getJobStore()
    {
        return this.jobStore;
    }

    public TypeInfoProvider getTypeInfoProvider()
    {
        return this.typeInfoProvider;
    }

    public synchronized Session getSession()
    {
        // Synchronized so concurrent callers share one Session; it takes the logger set at that
        // moment, so set the logger first.
        if (this.session == null)
            this.session = new Session(this.logger);
        return this.session;
    }

    public String getCatalogName()
    {
        return getCatalog();
    }

    public String getSchemaName()
    {
        return getSchema();
    }

    /** The describe of the table (catalog and schema name the connection's own). */
    public ColumnSet[] describeTables(String catalog, String schema, String table) throws AuthException
    {
        // catalog and schema are not used; the result always holds exactly one ColumnSet.
        return new ColumnSet[] { SchemaHelper.describeObject(this, table, false) };
    }

    /**
     * Checks that the connection's constraints allow the operation the constraint names
     * ("insert,update", "diskio", ...); throws when they do not.
     */
    public void checkFeature(String constraint, String operationName) throws AuthException
    {
        // no connection setting restricts an operation, so every one is allowed
    }

    public void requireCapability(String constraint, String operationName) throws AuthException
    {
        // Same check as checkFeature.
        checkFeature(constraint, operationName);
    }

    public String getSetting(String name)
    {
        return getProperty(name);
    }

    /** An integer property; the default when absent or not a number. */
    public int getInt(String name, int defaultValue)
    {
        return StringUtil.toInt(getProperty(name), defaultValue);
    }

    /** Runs queries on this connection through the driver. */
    public QueryExecutor getExecutor()
    {
        // A new executor on each call, bound to this connection.
        QueryExecutor executor = new QueryExecutor();
        executor.setConnection(this);
        return executor;
    }

    public void log(String constraint, String operationName) throws AuthException
    {
        // Runs the feature check only; nothing is logged here.
        checkFeature(constraint, operationName);
    }
}
